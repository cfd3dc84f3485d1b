/*
 * Runs the whole game as one static state machine. run() loops on the shared state value through
 * image screens, a loading step, the title menu, a level loop and an end screen, and paint() draws
 * whichever screen paintState selects. Inside a level, each frame reads keys and drives the player
 * through numbered states. It then updates the actor slots with steering, velocity easing and tile
 * collision, moves far actors back into the spawn table, and queues sprites and covering
 * foreground tiles into LevelMap's linked draw list. A 3x3 pipe-turning puzzle shares the level
 * loop: its keys are read in run(), but its clock and flow propagation run in updatePuzzle(),
 * which paint() calls once per drawn frame. Level counters, goals and saved stats sit in static
 * fields that both loops read and write, and setState() switches screens and resets screenCleared
 * so the first level frame only clears the display.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameMain {

  /**
   * Set once the title-menu key sequence in cheatCode is completed; inside a level it lets holding
   * key 10 build up cheatHoldTime.
   */
  public static boolean cheatsEnabled = false;
  /**
   * Shared game canvas fetched at the start of run(); its frameTime, waitFrame() and refresh()
   * pace the image screens, the title menu and the end screen.
   */
  private static GameScreen canvas;
  /**
   * Cleared only when state 7 is handled; the next pass of run() then drops GameCore's image and
   * data tables and returns.
   */
  private static boolean running;
  /**
   * Keeps the title-menu loop and the level loop running, and clearing it ends the current loop.
   * Here endTimer reaching zero and endPuzzle() in puzzle mode clear it.
   */
  public static boolean stateActive;
  /**
   * Gate for paint(): while false, only the loading bar can be drawn. setState() overwrites it on
   * every call.
   */
  private static boolean visible;
  /**
   * Reset by setState(); paintState 5 uses it so that its first frame only clears the whole screen
   * to black.
   */
  private static boolean screenCleared;
  /**
   * Freezes level updates: the level loop then only runs GameCore.updateMenu(), and paint() draws
   * the menu instead of the playfield.
   */
  public static boolean paused;
  /**
   * While set, the player gets no input and the camera follows cameraTarget, and paint() adds
   * black bars at the top and bottom.
   */
  public static boolean cutscene;
  /**
   * Set by the minimap key when the level's map is available; resumeGame() clears it.
   */
  private static boolean showMap;
  /**
   * Request read by the level loop, which clears it and calls initPuzzle() once. Entering level
   * 127 sets it straight away.
   */
  public static boolean puzzleRequested;
  public static boolean showWaves;
  /**
   * When set, paint() draws only the centred loading bar; it is raised for a single frame when
   * leaving the title menu or level 0.
   */
  private static boolean showLoading;
  /**
   * Bit set of level progress. flagTerminals and flagTargets start set when their counts are zero,
   * and both must be set before the second tip is scheduled.
   */
  public static short flags;
  /**
   * Current step of run()'s switch: 0 loading, 1 and 7 the first image screen, 2 and 3 further
   * image screens, 4 title menu, 5 level, 6 end screen.
   */
  public static int state;
  /**
   * Selects the screen paint() draws. It is set apart from state so that setState(-1, n, ...) can
   * change the picture while keeping the state.
   */
  private static int paintState;
  /**
   * logoStep climbs by one per painted frame until it reaches logoTarget. paint() turns it into
   * the height of the logo wipe, where 49 steps give the full half-height.
   */
  public static int logoTarget;
  private static int logoStep = 0;
  private static Image logoImage;
  private static Image titleImage;
  private static Image mosImage;
  private static Image dmImage;
  private static Image foxImage;
  private static Image mapImage;
  /**
   * barMax is the full-health value of the HUD cell hudBars[barRow][barColumn]. It is read once
   * during loading, before adjustPower() starts overwriting that cell.
   */
  private static byte barMax;
  private static byte barRow;
  private static byte barColumn;
  /**
   * Frames left before the level loop ends. It counts down only while not paused and ends the loop
   * when it reaches zero, and movement and firing are ignored while it runs.
   */
  public static int endTimer;
  /**
   * World position of the top-left corner of the 54x83 window kept open by drawIris(), placed 35
   * pixels left of and 51 above the player at level start.
   */
  public static int irisX;
  public static int irisY;
  /**
   * -1 when idle. On levels above 1 it counts 0..79 in paint() to open the iris; on level 0 it is
   * set to 50 and counted down in run() as a delay before the first hint.
   */
  public static int irisStep;
  private static int tempValue;
  /**
   * Absolute time in milliseconds when the level timer runs out, or -1 for no timer. Paused and
   * menu time is added back, so pauses do not use it up.
   */
  public static long deadline;
  /**
   * Moment the game was last paused or the menu opened; it is used to push deadline forward by the
   * paused span.
   */
  public static long pauseTime;
  /**
   * Full length of the level timer in milliseconds. The 40% warning compares the time left with
   * timeLimit * 40 / 100.
   */
  public static long timeLimit = 1L;
  /**
   * How the level ended, read after the level loop: 0 next level, 1 or 4 restart, 2 or 3 end
   * screen, 5 title menu, 6 save score then end screen, 7 leave puzzle mode. Results 3 and 4 also
   * set off explosions while endTimer runs.
   */
  public static int levelResult;
  /**
   * -1 while unused. It is set to 50 when the level 5 deadline passes, drawn by paint() while
   * above 10, and shows message 35 when it reaches 0.
   */
  private static int timeUpTimer;
  /**
   * Frames that the speech bubble with text hintText stays over hintActor; showHint() sets 48.
   */
  public static short hintTimer;
  public static short hintText;
  public static Actor hintActor;
  public static Actor cameraTarget;
  /**
   * Single-bit masks for the flags field. flagNoAmmoShown shows the out-of-ammo message only until
   * flags is reset, and flag128 and flag256 are cleared at every level start.
   */
  public static short flagTerminals = 1;
  public static short flagTargets = 2;
  public static short flag4 = 4;
  public static short flag8 = 8;
  public static short flag16 = 16;
  public static short flag32 = 32;
  private static short flagNoAmmoShown = 64;
  private static short flag128 = 128;
  private static short flag256 = 256;
  /**
   * When set, the title-menu loop clears it and switches GameCore to menu mode 1 with music 10.
   */
  public static boolean menuRequest = false;
  /**
   * Key indices compared in order by checkCheatCode(); cheatIndex holds the position of the next
   * one expected.
   */
  private static byte[] cheatCode = {3, 9, 6, 2, 6, 4, 8, 3};
  private static byte cheatIndex = 0;
  public static byte level;
  public static short damage;
  public static byte defense;
  /**
   * Copies taken at level start and written back when a level ends with any result other than 0 or
   * 7, so a retry starts from the same values.
   */
  public static short savedDamage;
  private static byte savedDefense;
  /**
   * Health as shown on the HUD; adjustPower(0) moves it towards player.health a step at a time.
   */
  public static short shownHealth;
  /**
   * Frames of player invulnerability after contact with a state-16 actor; its bit 4 also makes the
   * player sprite blink.
   */
  public static short hurtCooldown;
  public static byte terminalsLeft;
  public static byte targetsLeft;
  public static byte keys;
  public static byte grenades;
  public static short ammo;
  public static byte lives;
  /**
   * 0 when no throw is charging. It becomes 1 when key 0 starts a throw, counts the frames the key
   * is held, and switches to manual aim above 16.
   */
  public static byte throwCharge;
  public static byte supplies;
  private static byte savedSupplies;
  public static byte keycards;
  private static byte savedKeycards;
  /**
   * Counted down once per frame in normal play, stopping at 0.
   */
  public static short cooldown;
  public static boolean hasKey;
  public static boolean bonusFlag;
  public static boolean mapAvailable;
  private static short shotsFired;
  public static byte kills;
  public static byte headshots;
  public static byte rescues;
  public static byte secretsFound;
  public static byte timesSpotted;
  public static byte itemsCollected;
  public static byte damageTaken;
  /**
   * pendingTip marks a tip that key 13 will open; tipText holds its message index.
   */
  public static boolean pendingTip;
  public static short tipText;
  /**
   * Frames until message 0 is shown, or -1 when none is waiting.
   */
  public static byte tipDelay;
  public static byte tipIndex;
  /**
   * Draws a bar under the player showing progressValue out of progressMax.
   */
  public static boolean showProgressBar;
  public static boolean showCursor;
  public static int progressValue;
  public static int progressMax;
  /**
   * Player actor, set to actor slot 0 at level start and cleared to null when a real level ends.
   */
  public static Actor player = null;
  // four values per level: targets, terminals, supplies, keycards
  private static final byte[] levelTimeLimits = {2, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 3, 1, 2, 2, 2, 4, 3, 2, 10, 0,
      3, 2, 1, 1, 3, 2, 2, 1, 3, 3, 2, 3, 4, 3, 6, 5, 4, 4, 0, 10, 5, 5, 6, 3, 5, 5, 1, 0, 6, 6};
  /**
   * Frames key 10 has been held with cheats enabled; releasing it after more than 100 frames
   * grants the full inventory.
   */
  private static int cheatHoldTime;
  /**
   * Current aim point in world pixels, written by updateTargeting() or moved by the direction keys
   * in player state 5.
   */
  private static int targetX;
  private static int targetY;
  /**
   * Drawn crosshair position, which trails targetX/targetY by half the remaining distance each
   * frame.
   */
  private static int cursorX;
  private static int cursorY;
  /**
   * World point a grenade is thrown at. -1 in throwTargetX means none and lets the camera follow
   * cameraTarget.
   */
  public static int throwTargetX;
  public static int throwTargetY;
  /**
   * True when the aim line stops at a wall, so a shot spawns an impact at Actor.hitX/hitY instead
   * of hurting an actor.
   */
  private static boolean targetOnGround;
  /**
   * Nearest visible actor chosen by updateTargeting(), or null.
   */
  private static Actor targetActor;
  /**
   * dialogOpen blocks normal input and world updates while a message box is up and not closing.
   * menuOpen does the same for the pause menu, and showGoals picks its goal page.
   */
  static boolean dialogOpen = false;
  static boolean menuOpen = false;
  static boolean showGoals = false;
  /**
   * Puzzle panel geometry in screen pixels, set by initPuzzle() and used by paint() to place the
   * frame, cells, arrows and lights.
   */
  private static int panelWidth;
  private static int panelHeight;
  private static int cellSize;
  private static int arrowOffset;
  private static int puzzleTime;
  private static int panelX;
  private static int panelY;
  private static int panelMargin;
  private static int innerWidth;
  private static int cellSpacing;
  /**
   * Frames since the current grid was connected or the time ran out; 0 means the grid is still
   * being played.
   */
  private static int solvedTimer;
  private static int arrowFrame;
  private static int sideWidth;
  private static int lightsX;
  private static int bottomTileWidth;
  /**
   * Lit cells per grid column, kept in step by markOn() and markOff().
   */
  private static int leftColumnLit = 0;
  private static int middleColumnLit = 0;
  private static int rightColumnLit = 0;
  /**
   * solvedCount grids have been connected out of requiredCount needed; bestTime is the puzzle-mode
   * record in seconds.
   */
  private static int solvedCount;
  private static int requiredCount;
  private static int bestTime;
  public static boolean puzzleActive = false;
  public static boolean puzzleHelp = false;
  public static byte bestMinutes;
  public static byte bestSeconds;
  public static byte level12IntroSeen = 0;
  public static byte tutorialSeen = 0;
  public static byte level5IntroSeen = 0;
  /**
   * Selected cell 0..8, numbered row * 3 + column, starting at the centre cell.
   */
  private static short cursor = 4;
  // first nine entries are the pipe pieces, the next nine mark lit pieces
  private static byte[] tiles = {0, 1, 2, 3, 4, 5, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  /**
   * Grid rows, 0 to 2, where the flow enters on the left and must leave on the right.
   */
  private static byte entryRow;
  private static byte exitRow;
  /**
   * Ten coordinates for the cell being drawn, as x,y pairs in the order centre, top, bottom, right
   * and left edge point.
   */
  private static int[] pipeEnds;
  /**
   * Screen x of each grid column and screen y of each grid row, built in initPuzzle().
   */
  private static int[] columnX;
  private static int[] rowY;
  /**
   * Eight layouts, each a list of (entry row, exit row) pairs read from an even index.
   */
  private static int[][] levelPuzzleTypes = {
      {0, 1, 1, 1, 2, 0, 2, 2},
      {0, 2, 1, 1, 2, 2, 2, 2},
      {0, 0, 0, 2, 1, 1, 2, 1},
      {0, 0, 1, 1, 1, 2, 2, 0},
      {0, 2, 1, 1, 2, 1, 2, 1},
      {0, 0, 1, 1, 1, 2, 1, 2},
      {0, 1, 1, 1, 2, 0, 2, 2},
      {0, 2, 1, 1, 1, 0, 2, 2}};
  /**
   * Time of the next puzzle clock tick; pausing or closing help pushes it one second ahead.
   */
  private static long nextSecond = 0L;
  /**
   * Counts 0..10 to flash the final puzzle time, which is drawn while the count is below 5.
   */
  private static int blinkCounter = 0;
  /**
   * Forces a redraw of the puzzle's static frame. Any cell change sets it, and paint() clears it
   * after drawing.
   */
  static boolean redrawPanel = true;
  /**
   * Maps GameCore.leftSoftkey and rightSoftkey values to string indexes for the dialog's softkey
   * labels.
   */
  public static final byte[] softkeyLabels = {58, 58, 59, 60, 62, 58, 57, 58, 58, 57, 57, 57, 57, 57, 58, 57};
  public static byte[][] eventTable = {
      {-1, 67, -1, 1, 0},
      {1, 68, -1, 5, 0},
      {0, 69, -1, 0, 0},
      {1, 71, -1, 8, 0},
      {-1, 39, -1, 0, 48},
      {-1, 40, -1, 0, 48},
      {-1, 41, -1, 0, 48},
      {-1, 42, -1, 0, 48},
      {-1, 43, -1, 0, 48},
      {-1, 44, -1, 0, 48},
      {-1, 123, -1, 0, 48},
      {-1, 45, -1, 0, 48},
      {-1, 72, -1, 0, 0},
      {-1, 73, -1, 0, 0},
      {-1, 74, -1, 6, 0},
      {-1, -1, -1, -1, 0},
      {-1, -118, -1, -1, 0},
      {0, 75, -1, 0, 0},
      {0, 76, -1, 0, 0},
      {0, 108, -1, 0, 0},
      {-1, 77, -1, 1, 0},
      {-1, 78, -1, 1, 0},
      {0, 79, -1, 0, 0},
      {0, 80, -1, 0, 0},
      {-1, 46, -1, 0, 48},
      {1, 81, -1, 0, 0},
      {1, 82, -1, 9, 0},
      {0, 86, -1, 0, 0},
      {0, 87, -1, 0, 0},
      {1, 83, -1, 10, 0},
      {1, 84, -1, 11, 0},
      {1, 85, -1, 12, 0},
      {-1, 88, -1, 0, 0},
      {2, 81, -1, 0, 0},
      {0, 70, -1, 13, 0},
      {-1, 109, -1, 14, 0},
      {0, 113, -1, 15, 0},
      {0, 114, -1, 0, 0},
      {0, 115, -1, 0, 0},
      {0, 116, -1, 0, 0},
      {0, 117, -1, 0, 0},
      {-1, 118, -1, 0, 0}};
  /**
   * Progress through the two tips of a level: 0 start, 1 first delay, 2 wait for both objectives,
   * 3 second delay, 4 done.
   */
  private static byte tipStage;
  private static short tipTimer;
  // two tip messages per level, -1 for none
  private static final byte[] levelTips = {-1, 17, 22, 23, 27, 28, 40, 37, 39, 28, -1, 19, 40, 37, 39, 28, 40, 37,
      39, 28, -1, 28, 39, 38, -1, -1};
  /**
   * Fill height and speed of each wave column, in 8-bit fixed point. Both are null until
   * drawWave() first runs and are dropped after the end screen.
   */
  private static int[] waveOffsets;
  private static short[] waveSpeeds;
  /**
   * Goal ids for this level taken from levelGoals, or -1 for an unused slot; goalCount is how many
   * the level defines.
   */
  public static byte goal1;
  public static byte goal2;
  public static byte goal3;
  private static byte goalCount;
  /**
   * One to three goal ids per level, indexed by level number and checked by isGoalMet().
   */
  private static byte[][] levelGoals = {{7}, {8, 9, 7}, {11}, {4, 10, 12}, {10, 13}, {9, 16}, {5, 18, 4},
      {9, 17, 19}, {14, 15, 20}, {21}, {17, 15}, {5, 18, 19}, {19}};

  static {
    // Asks for the system face, bold style, small size font once when the class loads; the
    // returned font is not stored.
    Font.getFont(0, 1, 8);
  }

  /**
   * Body of the game thread, running until state 7 is handled. Each pass gives a visible popup
   * screen priority, updating it every 100 ms; otherwise it runs the current state's own loop.
   * States hand over to each other through setState().
   */
  public static void run() {
    showLoading = false;
    canvas = DieHard.canvas;
    running = true;
    setState(1, 1, false);
    while (true) {
      if (!running) {
        visible = false;
        // Clearing these references lets the loaded images and tables be collected before the
        // method returns.
        GameCore.images = null;
        GameCore.imageOffsets = null;
        GameCore.hudBars = null;
        GameCore.hudLayout = null;
        GameCore.frameData = null;
        GameCore.animData = null;
        GameCore.tileData = null;
        GameCore.soundData = null;
        GameCore.extraImages = null;
        GameCore.digitsImage = null;
        return;
      }
      // While a popup screen is visible, it alone is updated and the state machine waits.
      if (PopupScreen.visible) {
        if (DieHard.currentScreen != null) {
          DieHard.currentScreen.update();
        }
        canvas.refresh();
        try {
          Thread.sleep(100L);
        } catch (Exception exception) {
        }
        continue;
      }
      switch (state) {
        // Loading: shows the logo, starts the canvas thread, initializes GameCore and loads the
        // three actor scripts into a fresh 4096-byte resource buffer.
        case 0: {
          try {
            logoImage = Image.createImage("/logo.png");
            titleImage = Image.createImage("/titlede.png");
          } catch (Exception exception) {
          }
          visible = true;
          logoTarget = 0;
          logoStep = 0;
          // The canvas runs on its own thread at priority 10, which is Thread.MAX_PRIORITY.
          Thread thread = new Thread(canvas);
          thread.setPriority(10);
          thread.start();
          GameCore.init();
          // The old buffers are released before System.gc() so their memory can be reclaimed
          // before the new ones are allocated.
          ResourceLoader.buffer = null;
          ResourceLoader.offsets = null;
          System.gc();
          ResourceLoader.buffer = new byte[4096];
          ResourceLoader.offsets = new short[255];
          ResourceLoader.count = 0;
          ResourceLoader.position = 0;
          (Actor.scripts = new int[Actor.scriptCount])[0] = ResourceLoader.loadScript("bruce.scr");
          Actor.scripts[1] = ResourceLoader.loadScript("objects.scr");
          Actor.scripts[2] = ResourceLoader.loadScript("baddies.scr");
          // The HUD bar's row comes from hudLayout entry 18, and its column is hudLayout entry 19
          // * 6 + 2.
          barRow = GameCore.hudLayout[18];
          barColumn = (byte) (GameCore.hudLayout[19] * 6 + 2);
          barMax = GameCore.hudBars[barRow][barColumn];
          // The title menu comes next; canvas.loading is cleared only after that switch.
          setState(4, 4, false);
          canvas.loading = false;
          // Blocks until the canvas thread's run() returns.
          while (thread.isAlive()) {
          }
          continue;
        }
        // Shows the first image screen for one second in state 1, which also loads the settings.
        // In state 7 it skips the wait and stops run().
        case 1:
        case 7: {
          try {
            foxImage = Image.createImage("/fox.png");
          } catch (Exception exception) {
            exception.printStackTrace();
          }
          long endTime;
          if (state == 7) {
            endTime = System.currentTimeMillis();
          } else {
            GameCore.loadSettings();
            endTime = System.currentTimeMillis() + 1000L;
          }
          visible = true;
          // Frames are drawn until the canvas frame time passes endTime; state 7 leaves at once.
          while (canvas.frameTime < endTime && state != 7) {
            canvas.waitFrame();
            canvas.refresh();
          }
          foxImage = null;
          if (state == 7) {
            stateActive = false;
            running = false;
          } else {
            setState(2, 2, false);
          }
          System.gc();
          continue;
        }
        // Second image screen for two seconds; setState(-1, 2, true) keeps the state but makes the
        // screen visible.
        case 2: {
          try {
            mosImage = Image.createImage("/mos.png");
          } catch (Exception exception) {
          }
          long endTime = System.currentTimeMillis() + 2000L;
          setState(-1, 2, true);
          while (canvas.frameTime < endTime) {
            canvas.waitFrame();
            canvas.refresh();
          }
          setState(3, 3, false);
          mosImage = null;
          System.gc();
          continue;
        }
        // Third image screen, also two seconds, followed by loading.
        case 3: {
          try {
            dmImage = Image.createImage("/dm.png");
          } catch (Exception exception) {
          }
          long endTime = System.currentTimeMillis() + 2000L;
          setState(-1, 3, true);
          while (canvas.frameTime < endTime) {
            canvas.waitFrame();
            canvas.refresh();
          }
          setState(0, 0, false);
          dmImage = null;
          System.gc();
          continue;
        }
        // Title menu: sets the menu box geometry, loads the title images and runs the menu until
        // stateActive is cleared.
        case 4: {
          stateActive = true;
          visible = true;
          GameCore.playMusic(0);
          GameCore.menuMode = 0;
          // Menu rows are the font's line height plus 4 pixels.
          GameCore.menuItemHeight = GameCore.font.lineHeight + 4;
          GameCore.menuX = 4;
          GameCore.menuY = 12;
          GameCore.menuWidth = 90;
          GameCore.menuHeight = 102;
          GameCore.menuPadX = 12;
          GameCore.menuPadY = 12;
          GameCore.buildMenu();
          GameCore.loadImage("title", (byte) 0);
          GameCore.loadImage("titlehi", (byte) 0);
          GameCore.playMusic(0);
          GameCore.resetMenu();
          GameCore.playSound(0);
          while (stateActive) {
            if (PopupScreen.visible) {
              if (DieHard.currentScreen != null) {
                DieHard.currentScreen.update();
              }
              canvas.refresh();
              try {
                Thread.sleep(100L);
              } catch (Exception exception) {
              }
              continue;
            }
            // Input and animation advance only while the game screen is active.
            if (GameScreen.active) {
              // The cheat sequence is checked before the key states are refreshed for this frame.
              checkCheatCode();
              canvas.waitFrame();
              GameScreen.updateKeys();
              GameCore.updateMenu();
              GameCore.updateEffects();
              canvas.refresh();
              if (menuRequest) {
                menuRequest = false;
                GameCore.menuMode = 1;
                GameCore.playMusic(10);
              }
            }
          }
          // Draws one loading-bar frame before the title images are unloaded.
          showLoading = true;
          canvas.refresh();
          showLoading = false;
          GameCore.unloadImage("title");
          GameCore.unloadImage("titlehi");
          GameCore.resetMenu();
          continue;
        }
        // Level: sets up the map, player and counters, except in level 127, which only requests
        // the puzzle. It then waits for the start screen, runs the frame loop until stateActive is
        // cleared, and picks the next state from levelResult.
        case 5:
          if (level != 127) {
            byte levelNumber = level;
            LevelMap.timeWarning = true;
            // Seven GameCore item slots are placed at x 176 and y 160, 140, down to 40, each with
            // speed 4.
            GameCore.itemX = new int[7];
            GameCore.itemY = new int[7];
            GameCore.itemSpeed = new int[7];
            GameCore.itemState = new int[7];
            GameCore.itemOffsetX = new int[7];
            GameCore.itemOffsetY = new int[7];
            GameCore.itemStep = new int[7];
            GameCore.boxX = 24;
            GameCore.boxY = 32;
            for (int i = 0; i < GameCore.itemX.length; i++) {
              GameCore.itemX[i] = 176;
              GameCore.itemY[i] = 160 - 20 * i;
              GameCore.itemSpeed[i] = 4;
              GameCore.itemOffsetX[i] = 0;
              GameCore.itemOffsetY[i] = 0;
              GameCore.itemState[i] = 0;
              GameCore.itemStep[i] = 2;
            }
            System.gc();
            System.out.println("Load level:" + levelNumber);
            // Map files are named after the level number, so level 3 loads "m3".
            LevelMap.load("m" + levelNumber);
            LevelMap.initActors();
            // Actor slot 0 becomes the player: legs and a new weapon animation, 200 health, facing
            // direction 4, and under direct control.
            LevelMap.actors[0].active = true;
            LevelMap.actors[0].legs.setAnimation((byte) 0, (byte) 0);
            LevelMap.actors[0].weapon = new ResourceLoader(ResourceLoader.defaultScript);
            LevelMap.actors[0].weapon.setAnimation((byte) 7, (byte) 0);
            LevelMap.actors[0].controlled = true;
            LevelMap.actors[0].direction = 4;
            LevelMap.actors[0].health = 200;
            LevelMap.actors[0].flags = 20865;
            // Positions are 8-bit fixed point on 16-pixel tiles: start column 5 gives x 80 pixels
            // and fixedX 20480.
            LevelMap.actors[0].fixedX = LevelMap.startColumn << 4 << 8;
            LevelMap.actors[0].fixedY = LevelMap.startRow << 4 << 8;
            LevelMap.actors[0].posX = LevelMap.actors[0].fixedX >> 8;
            LevelMap.actors[0].posY = LevelMap.actors[0].fixedY >> 8;
            // Levels above 1 open with the iris near the player. Level 1 starts without it, and
            // level 0 reuses irisStep as a delay further down.
            if (levelNumber > 1) {
              irisStep = 0;
              irisX = (short) (LevelMap.actors[0].posX - 35);
              irisY = (short) (LevelMap.actors[0].posY - 51);
            } else {
              irisStep = -1;
            }
            // The camera jumps straight to its target instead of scrolling there.
            LevelMap.centerOn(LevelMap.actors[0]);
            LevelMap.cameraX = LevelMap.targetCameraX;
            LevelMap.cameraY = LevelMap.targetCameraY;
            LevelMap.drawCount = 0;
            LevelMap.drawHead = 0;
            // The draw list holds up to 64 entries, linked through drawNext.
            LevelMap.drawX = new short[64];
            LevelMap.drawY = new short[64];
            LevelMap.drawDepth = new short[64];
            LevelMap.drawImage = new byte[64];
            LevelMap.drawSourceX = new short[64];
            LevelMap.drawSourceY = new short[64];
            LevelMap.drawWidth = new byte[64];
            LevelMap.drawHeight = new byte[64];
            LevelMap.drawFlags = new byte[64];
            LevelMap.drawNext = new byte[64];
            LevelMap.spawnObjects(true);
            // Level 0 starts a new game with fresh stats; later levels carry damage, defense,
            // lives and grenades over from the previous level.
            if (level == 0) {
              flags = 0;
              damage = 25;
              defense = 18;
              ammo = 15;
              lives = 3;
              keys = 0;
              grenades = 0;
              hasKey = false;
              supplies = 0;
              keycards = 0;
              bonusFlag = false;
            } else if (level == 1) {
              keycards = 1;
            }
            hintTimer = 0;
            hintText = 0;
            hintActor = null;
            cameraTarget = null;
            // Bits 128 and 256 are cleared per level; other flag bits carry over between levels.
            flags &= ~(flag128 | flag256);
            GameScreen.tickCount = 0;
            cooldown = 0;
            shotsFired = 0;
            kills = 0;
            headshots = 0;
            rescues = 0;
            secretsFound = 0;
            itemsCollected = 0;
            timesSpotted = 0;
            damageTaken = 0;
            tipStage = 0;
            tipTimer = 0;
            hurtCooldown = 0;
            Actor.lockedTarget = -1;
            puzzleRequested = false;
            paused = false;
            showWaves = false;
            stateActive = true;
            showMap = false;
            cutscene = false;
            endTimer = 0;
            // shownHealth is copied before health is reset to 200, so the HUD bar refills from the
            // previous value.
            shownHealth = (player = LevelMap.actors[0]).health;
            cameraTarget = player;
            player.health = 200;
            keys = 0;
            mapAvailable = false;
            cheatHoldTime = 0;
            levelResult = 0;
            throwTargetX = -1;
            throwTargetY = -1;
            // Four counts per level starting at index level * 4. Level 3 reads entries 12..15 = 3,
            // 1, 2, 2, giving 3 targets, 1 terminal, 2 supplies and 2 keycards.
            terminalsLeft = levelTimeLimits[(level << 2) + 1];
            targetsLeft = levelTimeLimits[level << 2];
            supplies = levelTimeLimits[(level << 2) + 2];
            keycards = levelTimeLimits[(level << 2) + 3];
            // Saved so that a failed or restarted level can restore them.
            savedDamage = damage;
            savedDefense = defense;
            savedKeycards = keycards;
            savedSupplies = supplies;
            // A count of zero means the objective is already done, so its flag bit starts set.
            if (terminalsLeft == 0) {
              flags |= flagTerminals;
            } else {
              flags &= ~flagTerminals;
            }
            if (targetsLeft == 0) {
              flags |= flagTargets;
            } else {
              flags &= ~flagTargets;
            }
            showProgressBar = false;
            showCursor = false;
            progressMax = 100;
            progressValue = -1;
            pendingTip = false;
            throwCharge = 0;
            tipDelay = -1;
            tipIndex = 0;
            // Level 1 has goals {8, 9, 7}: 3 kills, 2 headshots and 2 items. Unused goal slots
            // stay -1.
            goalCount = (byte) levelGoals[level].length;
            goal3 = -1;
            goal2 = -1;
            goal1 = -1;
            if (goalCount != 0) {
              if (goalCount >= 1) {
                goal1 = levelGoals[level][0];
              }
              if (goalCount >= 2) {
                goal2 = levelGoals[level][1];
              }
              if (goalCount == 3) {
                goal3 = levelGoals[level][2];
              }
            }
            hasKey = false;
            // Each level starts with at least 25 rounds.
            if (ammo < 25) {
              ammo = 25;
            }
            if (level == 0) {
              irisStep = 50;
            }
            GameScreen.showStartScreen = true;
            // Bit n of the stored "mapopen" value makes the minimap available on level n.
            if ((EventLogger.readInt("mapopen") & 1 << level) != 0) {
              mapAvailable = true;
            }
          } else {
            // Puzzle mode (level 127) skips map loading and opens the puzzle at once.
            puzzleRequested = true;
            stateActive = true;
          }
          setState(5, 5, false);
          // Waits, redrawing every 100 ms, until the start screen is dismissed.
          while (GameScreen.showStartScreen) {
            canvas.refresh();
            try {
              Thread.sleep(100L);
            } catch (Exception exception) {
            }
          }
          // Levels 5 and 12 show an intro popup unless their seen flag is set.
          if (level == 5 && level5IntroSeen == 0) {
            DieHard.currentScreen = null;
            PopupScreen.visible = true;
            (DieHard.currentScreen = new PopupScreen()).open(7, null, null, null, false, 0);
          }
          if (level == 12 && level12IntroSeen == 0) {
            DieHard.currentScreen = null;
            PopupScreen.visible = true;
            (DieHard.currentScreen = new PopupScreen()).open(5, null, null, null, false, 0);
          }
          // No deadline until one is set; timeUpTimer -1 means the time-up countdown has not
          // started.
          deadline = -1L;
          timeUpTimer = -1;
          while (stateActive) {
            // A popup freezes the level the same way it freezes run().
            if (PopupScreen.visible) {
              if (DieHard.currentScreen != null) {
                DieHard.currentScreen.update();
              }
              canvas.refresh();
              try {
                Thread.sleep(100L);
              } catch (Exception exception) {
              }
              continue;
            }
            try {
              // While the screen is inactive, the loop waits 100 ms and updates nothing.
              if (!GameScreen.active) {
                try {
                  Thread.sleep(100L);
                } catch (Exception exception) {
                }
                continue;
              }
              // Each frame waits for the canvas frame clock and then samples the keys.
              canvas.waitFrame();
              GameScreen.updateKeys();
              if (!paused) {
                // endTimer counts the level out; reaching zero ends the loop at once, with
                // levelResult already set.
                if (endTimer > 0) {
                  if (--endTimer == 0) {
                    stateActive = false;
                    break;
                  }
                  // For results 3 and 4, an explosion appears every 32 frames within 64 pixels of
                  // the player.
                  if ((levelResult == 3 || levelResult == 4) && (endTimer & 0x1f) == 0) {
                    LevelMap.spawnExplosion(player.posX + GameCore.random(-64, 64),
                        player.posY + GameCore.random(0, 64));
                  }
                }
                // Within the last 800 ms before the deadline, popup 4 opens and pauseTime is
                // recorded.
                if (endTimer == 0 && deadline != -1L && deadline > System.currentTimeMillis()
                    && deadline < 800L + System.currentTimeMillis()) {
                  pauseTime = System.currentTimeMillis();
                  DieHard.currentScreen = null;
                  PopupScreen.visible = true;
                  (DieHard.currentScreen = new PopupScreen()).open(4, null, null, null, false, 0);
                }
                // After the deadline, level 5 starts the time-up countdown once, and level 10
                // kills the player unless player flag 0x40 is set. Other levels do nothing here.
                if (endTimer == 0 && deadline != -1L && deadline < System.currentTimeMillis()) {
                  if (level == 5) {
                    if (timeUpTimer == -1) {
                      timeUpTimer = 50;
                    }
                  } else if (level == 10 && (player.flags & 0x40) == 0) {
                    player.setState((byte) 10);
                    player.health = 0;
                  }
                }
                // A single warning when the time left drops under 40% of timeLimit: with timeLimit
                // 100000 it fires at 40 s left, and clearing timeWarning keeps it from repeating.
                if (endTimer == 0 && deadline != -1L && deadline > System.currentTimeMillis()
                    && deadline < System.currentTimeMillis() + timeLimit * 40L / 100L && LevelMap.timeWarning) {
                  LevelMap.timeWarning = false;
                  pauseTime = System.currentTimeMillis();
                  DieHard.currentScreen = null;
                  PopupScreen.visible = true;
                  (DieHard.currentScreen = new PopupScreen()).open(4, null, null, null, false, 0);
                }
                // initPuzzle() does nothing when a puzzle is already open.
                if (puzzleRequested) {
                  puzzleRequested = false;
                  initPuzzle();
                }
                // While the puzzle is open only its keys are read, and neither the world nor the
                // player is updated.
                if (puzzleActive) {
                  if (!puzzleHelp) {
                    if (solvedTimer == 0) {
                      // Cursor moves: keys 15 and 16 step up or down a row (3 slots), keys 17 and
                      // 18 left or right within the row. Slots 2, 5 and 8 are the right edge.
                      if (GameScreen.isHeld(15)) {
                        if (cursor > 2) {
                          cursor -= 3;
                        }
                        redrawPanel = true;
                      } else if (GameScreen.isHeld(16)) {
                        if (cursor < 6) {
                          cursor += 3;
                        }
                        redrawPanel = true;
                      }
                      if (GameScreen.isHeld(17)) {
                        if (cursor % 3 > 0) {
                          cursor--;
                        }
                        redrawPanel = true;
                      } else if (GameScreen.isHeld(18)) {
                        if (cursor != 2 && cursor != 5 && cursor != 8) {
                          cursor++;
                        }
                        redrawPanel = true;
                      }
                      // Key 19 turns the selected cell, and keys 1 to 9 turn cells 0 to 8
                      // directly, matching the numbers drawn on the cells.
                      if (GameScreen.isHeld(19)) {
                        toggleSlot(cursor);
                      }
                      if (GameScreen.isHeld(1)) {
                        toggleSlot(0);
                      }
                      if (GameScreen.isHeld(2)) {
                        toggleSlot(1);
                      }
                      if (GameScreen.isHeld(3)) {
                        toggleSlot(2);
                      }
                      if (GameScreen.isHeld(4)) {
                        toggleSlot(3);
                      }
                      if (GameScreen.isHeld(5)) {
                        toggleSlot(4);
                      }
                      if (GameScreen.isHeld(6)) {
                        toggleSlot(5);
                      }
                      if (GameScreen.isHeld(7)) {
                        toggleSlot(6);
                      }
                      if (GameScreen.isHeld(8)) {
                        toggleSlot(7);
                      }
                      if (GameScreen.isHeld(9)) {
                        toggleSlot(8);
                      }
                    }
                    // In puzzle mode, key 13 quits, which endPuzzle() turns into a result-7 exit.
                    if (level == 127 && GameScreen.isHeld(13)) {
                      solvedTimer = 0;
                      endPuzzle();
                    }
                  }
                } else {
                  // Tips advance only while the pause menu is closed.
                  if (!menuOpen) {
                    switch (tipStage) {
                      case 0:
                        tipStage++;
                        tipTimer = 256;
                        break;
                      case 1:
                        // After 256 frames the level's first tip, levelTips[level * 2], is queued;
                        // for level 2 that is message 27.
                        if (--tipTimer == 0) {
                          tipStage++;
                          if (levelTips[level << 1] != -1) {
                            pendingTip = true;
                            tipText = levelTips[level << 1];
                          }
                        }
                        break;
                      case 2:
                        // Stage 2 waits for both the terminal and target bits before starting the
                        // 160-frame countdown to the second tip.
                        if ((flags & (flagTerminals | flagTargets)) == (flagTerminals | flagTargets)) {
                          tipStage++;
                          tipTimer = 160;
                          break;
                        }
                        // falls through to the countdown
                      case 3:
                        if (--tipTimer == 0) {
                          tipStage++;
                          if (levelTips[(level << 1) + 1] != -1) {
                            pendingTip = true;
                            tipText = levelTips[(level << 1) + 1];
                          }
                        }
                        break;
                      default:
                        break;
                    }
                  }
                  // cooldown is counted down once per frame in normal play, stopping at 0.
                  if (cooldown > 0) {
                    cooldown--;
                  }
                  // Breaking out of this block skips all player input for the frame.
                  playerInput: {
                    if (level == 0) {
                      // On level 0, irisStep counts 50 frames down to -1 and then shows hint 28.
                      // On other levels, input waits until the iris has finished.
                      if (irisStep >= 0 && --irisStep == -1) {
                        showHint((byte) 28);
                      }
                    } else if (irisStep != -1) {
                      break playerInput;
                    }
                    // Player input runs only while player flag 0x40 is clear.
                    if ((player.flags & 0x40) == 0) {
                      if (cutscene) {
                        LevelMap.centerOn(cameraTarget);
                      } else {
                        // isHeld(10) restarts the hold count, and each frame with isPressed(10)
                        // and cheats enabled adds one.
                        if (GameScreen.isHeld(10)) {
                          cheatHoldTime = 0;
                        }
                        if (GameScreen.isPressed(10)) {
                          if (cheatsEnabled) {
                            cheatHoldTime++;
                          }
                        } else {
                          // Released after more than 100 frames: both objectives count as done,
                          // the map is enabled, and the player gets 5 keys, supplies and keycards,
                          // 100 ammo and 15 grenades.
                          if (cheatHoldTime > 100) {
                            flags = (short) ((flags |= flagTerminals) | flagTargets);
                            mapAvailable = true;
                            keys = 5;
                            supplies = 5;
                            keycards = 5;
                            ammo = 100;
                            grenades = 15;
                          }
                          cheatHoldTime = 0;
                        }
                        // Input branches are exclusive, checked in order: open menu, dialog,
                        // pending tip, then the menu and map keys, and only then movement and
                        // firing.
                        if (menuOpen) {
                          if (GameScreen.isHeld(10)) {
                            showGoals = !showGoals;
                          }
                          if (GameScreen.isHeld(13)) {
                            // Closing the menu adds the time it was open to the deadline.
                            if (deadline != -1L) {
                              deadline += System.currentTimeMillis() - pauseTime;
                            }
                            showGoals = false;
                            menuOpen = false;
                          }
                        } else if (dialogOpen && !GameCore.messageClosing) {
                          if (GameScreen.isAnyPressed(GameScreen.leftKeys)) {
                            GameCore.scrollMessage((byte) 0);
                          } else if (GameScreen.isAnyPressed(GameScreen.rightKeys)) {
                            GameCore.scrollMessage((byte) 1);
                          }
                          if (GameScreen.isHeld(12)) {
                            GameCore.activateButton((byte) 0);
                          }
                          if (GameScreen.isHeld(13)) {
                            GameCore.activateButton((byte) 1);
                          }
                        } else if (pendingTip && GameScreen.isHeld(13)) {
                          // Key 13 with a waiting tip opens it as a message instead of the pause
                          // menu.
                          pendingTip = false;
                          GameCore.showMessageSimple(tipText, 144, 72, 5);
                        } else if (GameScreen.isHeld(13)) {
                          pauseTime = System.currentTimeMillis();
                          menuOpen = true;
                          GameCore.animateMenuItem(3, false);
                          GameCore.animateMenuItem(4, false);
                          GameCore.animateMenuItem(2, false);
                          GameCore.animateMenuItem(1, false);
                          GameCore.animateMenuItem(0, false);
                          PopupScreen.visible = true;
                          DieHard.currentScreen = null;
                          (DieHard.currentScreen = new PopupScreen()).open(0, null, null, null, false, 1);
                        } else if (GameScreen.isHeld(12)) {
                          // Key 12 pauses and renders a fresh minimap, which is shown only when
                          // the level's map is available.
                          pauseGame();
                          mapImage = null;
                          mapImage = LevelMap.renderMinimap();
                          if (mapAvailable) {
                            showMap = true;
                          }
                        } else {
                          // tipDelay counts down to -1 and then shows message 0.
                          if (tipDelay >= 0 && --tipDelay == -1) {
                            GameCore.showMessageSimple(0, 144, 72, 5);
                          }
                          if (hurtCooldown > 0) {
                            hurtCooldown--;
                          }
                          // Movement and firing are ignored while the level is ending.
                          if (endTimer == 0) {
                            if (player.state != 5) {
                              int direction;
                              // Keys give direction 0..7 going round from left: 0 left, 1
                              // left+down, 2 down, 3 right+down, 4 right, 5 right+up, 6 up, 7
                              // left+up, or -1 for none. Left wins over right, and up over down.
                              if ((direction = GameScreen.isAnyPressed(GameScreen.leftKeys)
                                  ? GameScreen.isAnyPressed(GameScreen.upKeys) ? 7
                                      : GameScreen.isAnyPressed(GameScreen.downKeys) ? 1 : 0
                                  : GameScreen.isAnyPressed(GameScreen.rightKeys)
                                      ? GameScreen.isAnyPressed(GameScreen.upKeys) ? 5
                                          : GameScreen.isAnyPressed(GameScreen.downKeys) ? 3 : 4
                                      : GameScreen.isAnyPressed(GameScreen.upKeys) ? 6
                                          : GameScreen.isAnyPressed(GameScreen.downKeys) ? 2 : -1) == -1) {
                                // With no direction held, state 1 drops to 0 and state 4 to 3,
                                // stopping the walk.
                                if (player.state == 1) {
                                  player.weapon.play((byte) 7);
                                  player.legs.play((byte) 0);
                                  player.state = 0;
                                } else if (player.state == 4) {
                                  player.weapon.play((byte) 7);
                                  player.state = 3;
                                }
                              } else if (direction == player.direction) {
                                // Holding the facing direction starts movement: state 0 becomes 1
                                // and state 3 becomes 4, both with velocity 640/480.
                                if (player.state == 0) {
                                  player.weapon.play((byte) 8);
                                  player.legs.play((byte) 1);
                                  player.state = 1;
                                  player.setVelocity((short) 640, (short) 480);
                                } else if (player.state == 3) {
                                  player.weapon.play((byte) 8);
                                  player.state = 4;
                                  player.setVelocity((short) 640, (short) 480);
                                } else if (player.state != 2 && player.state != 7) {
                                  player.setVelocity((short) 640, (short) 480);
                                }
                              } else {
                                // A new direction turns the player unless it is in state 2.
                                if (player.state != 2) {
                                  player.direction = (byte) direction;
                                }
                                if (player.state != 1 && player.state != 2) {
                                  player.setVelocity((short) 640, (short) 480);
                                }
                              }
                            }
                            // Per-state actions: 0 can start aiming or a grenade charge, 1 can
                            // start firing on the move, 3 and 4 fire, 5 moves the throw target, 6
                            // releases the grenade, and 7 returns to 0 or 1.
                            switch (player.state) {
                              case 0:
                                // With ammo, the fire keys start state 3 and show the crosshair;
                                // without ammo, the out-of-ammo message is shown only the first
                                // time.
                                if (GameScreen.isAnyPressed(GameScreen.fireKeys)) {
                                  if (ammo > 0) {
                                    player.setState((byte) 3);
                                    beginAim();
                                    break;
                                  }
                                  if ((flags & flagNoAmmoShown) == 0) {
                                    flags |= flagNoAmmoShown;
                                    GameCore.showMessage(41, 144, 36, 5, true);
                                  }
                                  break;
                                }
                                // While a charge is running: holding key 0 past 16 frames switches
                                // to manual aim (state 5), and releasing earlier throws at the
                                // auto-aimed point (state 6).
                                if (throwCharge != 0) {
                                  if (GameScreen.isPressed(0)) {
                                    throwCharge++;
                                    if (throwCharge > 16) {
                                      player.setState((byte) 5);
                                      throwCharge = 0;
                                    }
                                    break;
                                  }
                                  player.setState((byte) 6);
                                  updateTargeting(80);
                                  throwTargetX = targetX;
                                  throwTargetY = targetY;
                                  throwCharge = 0;
                                  break;
                                }
                                // A fresh press with grenades left starts the charge at 1.
                                if (GameScreen.isHeld(0) && grenades > 0) {
                                  throwCharge++;
                                }
                                break;
                              case 1:
                                // Firing while walking keeps the walk, as state 4, and refreshes
                                // the aim point.
                                if (GameScreen.isAnyPressed(GameScreen.fireKeys)) {
                                  if (ammo > 0) {
                                    player.setState((byte) 4);
                                    if (!showCursor) {
                                      beginAim();
                                    }
                                    updateTargeting(80);
                                  } else if ((flags & flagNoAmmoShown) == 0) {
                                    flags |= flagNoAmmoShown;
                                    GameCore.showMessage(41, 144, 36, 5, true);
                                  }
                                }
                                break;
                              case 3:
                                // Phase 4 ends the shooting state. In phase 2, releasing fire or
                                // running dry moves to phase 3 and sets flag 0x20. Any phase but 3
                                // calls fireWeapon().
                                if (player.phase == 4) {
                                  player.setState((byte) 0);
                                  break;
                                }
                                if (player.phase == 2
                                    && (!GameScreen.isAnyPressed(GameScreen.fireKeys) || ammo == 0)) {
                                  player.phase = 3;
                                  player.flags |= 0x20;
                                }
                                if (player.phase != 3) {
                                  fireWeapon();
                                  if (targetActor != null) {
                                    player.faceTowards(targetActor);
                                  }
                                }
                                break;
                              case 4:
                                // Same firing rules while walking; reaching phase 4 returns to
                                // walking state 1.
                                if (player.phase != 4) {
                                  if (player.phase == 2
                                      && (!GameScreen.isAnyPressed(GameScreen.fireKeys) || ammo == 0)) {
                                    player.phase = 3;
                                    player.flags |= 0x20;
                                  }
                                  if (player.phase != 3) {
                                    fireWeapon();
                                  }
                                  break;
                                }
                                player.setState((byte) 1);
                                break;
                              case 5:
                                // Manual aim: each direction key moves the aim point 4 pixels per
                                // frame, clamped to within 128 pixels of the player on each axis.
                                // Fire throws, and key 0 cancels.
                                player.lookAt(targetX, targetY);
                                if (GameScreen.isAnyHeld(GameScreen.fireKeys)) {
                                  player.setState((byte) 6);
                                  throwTargetX = targetX;
                                  throwTargetY = targetY;
                                  break;
                                }
                                if (GameScreen.isHeld(0)) {
                                  throwCharge = 0;
                                  player.setState((byte) 0);
                                  break;
                                }
                                if (GameScreen.isAnyPressed(GameScreen.upKeys)
                                    && (targetX -= 4) < player.posX - 128) {
                                  targetX = player.posX - 128;
                                }
                                if (GameScreen.isAnyPressed(GameScreen.downKeys)
                                    && (targetX += 4) > player.posX + 128) {
                                  targetX = player.posX + 128;
                                }
                                if (GameScreen.isAnyPressed(GameScreen.leftKeys)
                                    && (targetY -= 4) < player.posY - 128) {
                                  targetY = player.posY - 128;
                                }
                                if (GameScreen.isAnyPressed(GameScreen.rightKeys)
                                    && (targetY += 4) > player.posY + 128) {
                                  targetY = player.posY + 128;
                                }
                                break;
                              case 6:
                                if (player.phase == 1) {
                                  // At phase 1 the grenade object 11 is spawned with a velocity of
                                  // one eighteenth of the distance per step: a target 90 pixels to
                                  // the right gives 90 / 18 = 5, shifted to 1280 in fixed point.
                                  grenades--;
                                  GameCore.animateMenuItem(1, true);
                                  Actor thrown;
                                  (thrown = LevelMap.spawn(11, player.posX, player.posY, -1, -1, false)).vx =
                                      thrown.targetVx = (throwTargetX - player.posX) / 18 << 8;
                                  thrown.vy = thrown.targetVy = (throwTargetY - player.posY) / 18 << 8;
                                  player.setState((byte) 0);
                                }
                                break;
                              case 7:
                                // At phase 1, a pending target velocity resumes walking; otherwise
                                // the player stands.
                                if (player.phase == 1) {
                                  if (player.targetVx != 0 || player.targetVy != 0) {
                                    player.setState((byte) 1);
                                    break;
                                  }
                                  player.setState((byte) 0);
                                }
                                break;
                              default:
                                break;
                            }
                            // Camera: halfway between player and aim point while aiming by hand,
                            // halfway to the throw target if one is set, otherwise on
                            // cameraTarget.
                            if (player.state == 5) {
                              LevelMap.scrollTo(player.posX + targetX >> 1, player.posY + targetY >> 1);
                            } else if (throwTargetX == -1) {
                              LevelMap.centerOn(cameraTarget);
                            } else {
                              LevelMap.scrollTo(player.posX + throwTargetX >> 1, player.posY + throwTargetY >> 1);
                            }
                          }
                        }
                      }
                    }
                  }
                  // The world stands still while a dialog is open and not closing, or while the
                  // menu is open.
                  if ((!dialogOpen || GameCore.messageClosing) && !menuOpen) {
                    // Spawn-table entries are triples whose third value is a timer. Above 1 it
                    // counts down on each subFrame 0 and turns into 0 on reaching 1; values 0 and
                    // -1 are left alone.
                    if (GameScreen.subFrame == 0) {
                      // count down respawn timers of off-screen objects
                      for (int row = 0; row < LevelMap.spawnTable.length; row++) {
                        for (int entry = 0; entry < LevelMap.spawnTable[row].length; entry += 3) {
                          if (LevelMap.spawnTable[row][entry + 2] > 1) {
                            LevelMap.spawnTable[row][entry + 2]--;
                            if (LevelMap.spawnTable[row][entry + 2] == 1) {
                              LevelMap.spawnTable[row][entry + 2] = 0;
                            }
                          }
                        }
                      }
                    }
                    // The draw list is rebuilt every frame: it is reset here, then spawnObjects()
                    // and each draw() call fill it.
                    LevelMap.drawCount = 0;
                    LevelMap.drawHead = 0;
                    LevelMap.spawnObjects(false);
                    // The update loop covers the first 48 actor slots.
                    for (int index = 0; index < 48; index++) {
                      if (LevelMap.actors[index].active) {
                        Actor actor;
                        // Other targetable actors with flag 0x1000 interact with the player before
                        // they update.
                        if ((actor = LevelMap.actors[index]) != player && actor.active && actor.targetable
                            && (actor.flags & 0x1000) != 0) {
                          actor.interact(player);
                        }
                        // Brain, legs, effects and weapon update in that order. If one of them
                        // deactivates the actor, it is removed.
                        actor.brain.update(actor);
                        actor.legs.update(actor);
                        actor.effects.update(actor);
                        if (actor.weapon != null) {
                          actor.weapon.update(actor);
                        }
                        if (!actor.active) {
                          actor.remove();
                        } else {
                          // Flag 0x200 steers the actor to destX/destY. More than 2 * speed away,
                          // the target velocity is speed << 8 towards the point and easing
                          // applies. Closer in, the velocity jumps to the remaining distance
                          // shifted by 6, or 8 with flag 0x400: speed 2 and 3 pixels to the left
                          // gives -192.
                          if ((actor.flags & 0x200) != 0) {
                            // steer towards the destination point
                            Actor.stepTargetX = actor.targetVx;
                            Actor.stepTargetY = actor.targetVy;
                            Actor.stepX = actor.vx;
                            Actor.stepY = actor.vy;
                            Actor.stepShift = (actor.flags & 0x400) == 0 ? 6 : 8;
                            if (actor.posX > actor.destX) {
                              if (actor.posX - actor.destX > actor.speed << 1) {
                                Actor.stepTargetX = -actor.speed << 8;
                              } else {
                                Actor.stepTargetX = Actor.stepX = actor.destX - actor.posX << Actor.stepShift;
                              }
                            } else if (actor.posX < actor.destX) {
                              if (actor.destX - actor.posX > actor.speed << 1) {
                                Actor.stepTargetX = actor.speed << 8;
                              } else {
                                Actor.stepTargetX = Actor.stepX = actor.destX - actor.posX << Actor.stepShift;
                              }
                            } else {
                              Actor.stepTargetX = 0;
                              Actor.stepX = 0;
                            }
                            if (actor.posY > actor.destY) {
                              if (actor.posY - actor.destY > actor.speed << 1) {
                                Actor.stepTargetY = -actor.speed << 8;
                              } else {
                                Actor.stepTargetY = Actor.stepY = actor.destY - actor.posY << Actor.stepShift;
                              }
                            } else if (actor.posY < actor.destY) {
                              if (actor.destY - actor.posY > actor.speed << 1) {
                                Actor.stepTargetY = actor.speed << 8;
                              } else {
                                Actor.stepTargetY = Actor.stepY = actor.destY - actor.posY << Actor.stepShift;
                              }
                            } else {
                              Actor.stepTargetY = 0;
                              Actor.stepY = 0;
                            }
                            // Moving on both axes scales every value to 3/4, so 512 becomes 384
                            // and diagonal steps are not faster.
                            if (Actor.stepTargetX != 0 && Actor.stepTargetY != 0) {
                              Actor.stepTargetX = (Actor.stepTargetX >> 2) * 3;
                              Actor.stepTargetY = (Actor.stepTargetY >> 2) * 3;
                              Actor.stepX = (Actor.stepX >> 2) * 3;
                              Actor.stepY = (Actor.stepY >> 2) * 3;
                            }
                            actor.targetVx = Actor.stepTargetX;
                            actor.targetVy = Actor.stepTargetY;
                            actor.vx = Actor.stepX;
                            actor.vy = Actor.stepY;
                            // Reaching the point exactly sets flag 0x800; otherwise the actor
                            // turns to face it.
                            if (actor.posX == actor.destX && actor.posY == actor.destY) {
                              actor.flags |= 0x800;
                            } else {
                              actor.lookAt(actor.destX, actor.destY);
                            }
                          }
                          // Each frame, state-16 actors make the hurt(17, 13) and hurt(18, 13)
                          // calls, plus hurt(20, 13) on level 12. On touching the player outside
                          // the cooldown, they switch to state 11 and start 64 frames of player
                          // invulnerability.
                          switch (actor.state) {
                            case 16:
                              if (level == 12) {
                                actor.hurt((byte) 20, (byte) 13);
                              }
                              actor.hurt((byte) 17, (byte) 13);
                              actor.hurt((byte) 18, (byte) 13);
                              if (hurtCooldown == 0 && (LevelMap.actors[0].flags & 0x40) == 0
                                  && actor.interact(LevelMap.actors[0])) {
                                actor.setState((byte) 11);
                                hurtCooldown = 64;
                              }
                              break;
                            default:
                              break;
                          }
                          // Without flag 0x10, velocity eases towards the target by 128 (half a
                          // pixel) per frame, so going from 0 to 512 takes 4 frames.
                          if ((actor.flags & 0x10) == 0) {
                            if (actor.vx > actor.targetVx) {
                              actor.vx -= 128;
                              if (actor.vx < actor.targetVx) {
                                actor.vx = actor.targetVx;
                              }
                            } else if (actor.vx < actor.targetVx) {
                              actor.vx += 128;
                              if (actor.vx > actor.targetVx) {
                                actor.vx = actor.targetVx;
                              }
                            }
                            if (actor.vy > actor.targetVy) {
                              actor.vy -= 128;
                              if (actor.vy < actor.targetVy) {
                                actor.vy = actor.targetVy;
                              }
                            } else if (actor.vy < actor.targetVy) {
                              actor.vy += 128;
                              if (actor.vy > actor.targetVy) {
                                actor.vy = actor.targetVy;
                              }
                            }
                            // Position integrates in 8-bit fixed point; posX/posY are the
                            // whole-pixel parts.
                            actor.fixedX += actor.vx;
                            actor.fixedY += actor.vy;
                            actor.posX = actor.fixedX >> 8;
                            actor.posY = actor.fixedY >> 8;
                            // Flag 0x4000 enables tile collision. On each axis only the side the
                            // actor moves towards is tested, at radius distance. contactFlags gets
                            // 4 for down, 8 up, 1 right and 2 left, and that axis's velocity is
                            // zeroed unless bit 0x10 is set.
                            short radius = actor.radius;
                            if ((actor.flags & 0x4000) != 0) {
                              // snap to the tile edge on wall contact
                              actor.contactFlags &= ~0xf;
                              if (actor.vy > 0) {
                                if (Actor.isBlocked(actor.posX, actor.posY, 0, radius)) {
                                  // Snaps the bottom edge onto the tile boundary: posY 37 with
                                  // radius 6 gives (43 / 16) * 16 = 32, minus 6 = 26.
                                  actor.posY = (actor.posY + radius) / 16 << 4;
                                  actor.posY -= radius;
                                  actor.fixedY = actor.posY << 8;
                                  actor.flags |= 0xffff8000;
                                  actor.contactFlags |= 4;
                                  if ((actor.contactFlags & 0x10) == 0) {
                                    actor.targetVy = 0;
                                    actor.vy = 0;
                                  }
                                }
                              } else if (actor.vy < 0 && Actor.isBlocked(actor.posX, actor.posY, 0, -radius)) {
                                // Snaps the top edge below the blocking tile: posY 37 with radius
                                // 6 gives (31 / 16) * 16 = 16, plus 6 plus 16 = 38, so the top
                                // edge sits at 32.
                                actor.posY = (actor.posY - radius) / 16 << 4;
                                actor.posY += radius;
                                actor.posY += 16;
                                actor.fixedY = actor.posY << 8;
                                actor.flags |= 0xffff8000;
                                actor.contactFlags |= 8;
                                if ((actor.contactFlags & 0x10) == 0) {
                                  actor.targetVy = 0;
                                  actor.vy = 0;
                                }
                              }
                              if (actor.vx > 0) {
                                if (Actor.isBlocked(actor.posX, actor.posY, radius, 0)) {
                                  // The same snapping on the x axis.
                                  actor.posX = (actor.posX + radius) / 16 << 4;
                                  actor.posX -= radius;
                                  actor.fixedX = actor.posX << 8;
                                  actor.flags |= 0xffff8000;
                                  actor.contactFlags |= 1;
                                  if ((actor.contactFlags & 0x10) == 0) {
                                    actor.targetVx = 0;
                                    actor.vx = 0;
                                  }
                                }
                              } else if (actor.vx < 0 && Actor.isBlocked(actor.posX, actor.posY, -radius, 0)) {
                                actor.posX = (actor.posX - radius) / 16 << 4;
                                actor.posX += radius;
                                actor.posX += 16;
                                actor.fixedX = actor.posX << 8;
                                actor.flags |= 0xffff8000;
                                actor.contactFlags |= 2;
                                if ((actor.contactFlags & 0x10) == 0) {
                                  actor.targetVx = 0;
                                  actor.vx = 0;
                                }
                              }
                            }
                          }
                          // Actors more than 96 pixels left of or above the camera, or past camera
                          // x + 288 or camera y + 304, are taken off unless they have flag 0x100.
                          if (actor.posX < LevelMap.cameraX - 96 || actor.posX > LevelMap.cameraX + 288
                              || actor.posY < LevelMap.cameraY - 96 || actor.posY > LevelMap.cameraY + 304) {
                            // off screen: store the actor back into the spawn table
                            if ((actor.flags & 0x100) == 0) {
                              // The spawn-row and spawn-column bytes are masked with 0xff so they
                              // index as unsigned. Flag 0x40 without flag 4 stores timer -1.
                              // Otherwise the timer becomes 60 with flag 0x40 or 0 without it, and
                              // the actor's spawnValue goes back into the entry.
                              if ((actor.flags & 0x40) != 0 && (actor.flags & 4) == 0) {
                                LevelMap.spawnTable[(short) (actor.spawnRow & 0xff)][(short) (actor.spawnColumn
                                    & 0xff) + 2] = -1;
                              } else if (actor.spawnRow != -1) {
                                if ((actor.flags & 0x40) != 0) {
                                  LevelMap.spawnTable[(short) (actor.spawnRow & 0xff)][(short) (actor.spawnColumn
                                      & 0xff) + 2] = 60;
                                } else {
                                  LevelMap.spawnTable[(short) (actor.spawnRow & 0xff)][(short) (actor.spawnColumn
                                      & 0xff) + 2] = 0;
                                }
                                LevelMap.spawnTable[(short) (actor.spawnRow & 0xff)][(short) (actor.spawnColumn
                                    & 0xff) + 1] = actor.spawnValue;
                              }
                              actor.remove();
                            }
                          }
                        }
                      }
                    }
                    // Bit 4 of hurtCooldown hides the player for 4 frames out of every 8 while
                    // invulnerable.
                    if ((hurtCooldown & 4) == 0) {
                      LevelMap.actors[0].draw();
                    }
                    for (int index = 1; index < 48; index++) {
                      if (LevelMap.actors[index].active) {
                        LevelMap.actors[index].draw();
                      }
                    }
                    // queue foreground tiles that overlap sprites
                    for (int index = 0; index < LevelMap.drawCount; index++) {
                      // For each sprite entry with flag 1 and without flag 0x10, the tiles under
                      // its rectangle are scanned. Tiles with flag 0x20 whose base lies below the
                      // sprite's depth become extra draw entries that cover it.
                      if ((LevelMap.drawFlags[index] & 1) != 0 && (LevelMap.drawFlags[index] & 0x10) == 0) {
                        // A 16x24 sprite at screen (40, 50) with the camera at (100, 20) spans
                        // tile columns 140/16 = 8 to 156/16 = 9 and rows 70/16 = 4 to 94/16 = 5,
                        // so the scan is 2 by 2.
                        LevelMap.scanX = (LevelMap.drawX[index] + LevelMap.cameraX) / 16;
                        LevelMap.scanY = (LevelMap.drawY[index] + LevelMap.cameraY) / 16;
                        LevelMap.scanWidth = (LevelMap.drawX[index] + LevelMap.cameraX + LevelMap.drawWidth[index])
                            / 16 - LevelMap.scanX + 1;
                        LevelMap.scanHeight = (LevelMap.drawY[index] + LevelMap.cameraY
                            + LevelMap.drawHeight[index]) / 16 - LevelMap.scanY + 1;
                        // A range starting left of the map is trimmed to begin at column 0.
                        if (LevelMap.scanX < 0) {
                          LevelMap.scanWidth += LevelMap.scanX;
                          LevelMap.scanX = 0;
                        }
                        // position walks the tile array row by row and jumps ahead by mapWidth -
                        // scanWidth after each row.
                        int position = LevelMap.scanX + LevelMap.scanY * LevelMap.mapWidth;
                        for (int row = 0; row < LevelMap.scanHeight; row++) {
                          for (int column = 0; column < LevelMap.scanWidth; column++) {
                            if (LevelMap.scanX < LevelMap.mapWidth && LevelMap.scanY < LevelMap.mapHeight) {
                              LevelMap.tileIndex = LevelMap.tiles[position] & 0xff;
                              // The low two tile-flag bits give the tile's base in rows below its
                              // own; (scanY + those bits) * 16 in screen space is compared with
                              // the sprite's depth.
                              if ((LevelMap.tileFlags[LevelMap.tileIndex] & 0x20) != 0
                                  && (LevelMap.scanY + (LevelMap.tileFlags[LevelMap.tileIndex] & 3) << 4)
                                      - LevelMap.cameraY > LevelMap.drawDepth[index]) {
                                // Tile index to tileset: the local index is tile minus the set's
                                // first tile, source x is local % columns * 16 and source y is
                                // local / columns * 16. With 8 columns, local 19 gives (48, 32).
                                int tile = LevelMap.tileIndex;
                                LevelMap.tilesetIndex = LevelMap.tilesetOf[tile];
                                LevelMap.tileSourceY = (LevelMap.tileLocal = tile
                                    - LevelMap.tilesetFirst[LevelMap.tilesetIndex])
                                    / LevelMap.tilesetColumns[LevelMap.tilesetIndex] << 4;
                                LevelMap.tileSourceX = LevelMap.tileLocal
                                    % LevelMap.tilesetColumns[LevelMap.tilesetIndex] << 4;
                                int screenX = (LevelMap.scanX << 4) - LevelMap.cameraX;
                                int screenY = (LevelMap.scanY << 4) - LevelMap.cameraY;
                                // Draw flag 2 marks an entry whose image comes from the tilesets
                                // rather than GameCore.images.
                                LevelMap.addDraw((short) screenX, (short) screenY,
                                    (short) (screenY + ((LevelMap.tileFlags[tile] & 3) << 4)),
                                    (byte) LevelMap.tilesetIndex, (short) LevelMap.tileSourceX,
                                    (short) LevelMap.tileSourceY, (byte) 16, (byte) 16, -1, (byte) 2);
                              }
                            }
                            position++;
                            LevelMap.scanX++;
                          }
                          position += LevelMap.mapWidth - LevelMap.scanWidth;
                          LevelMap.scanX -= LevelMap.scanWidth;
                          LevelMap.scanY++;
                        }
                      }
                    }
                  }
                }
              } else {
                // While paused, only the menu is updated.
                GameCore.updateMenu();
              }
              GameCore.updateEffects();
              visible = true;
              // Each frame is drawn straight into the game screen's graphics and flushed. An
              // exception inside a frame is swallowed and the loop carries on.
              paint(GameScreen.graphics);
              ((GameCanvas) DieHard.canvas).flushGraphics();
            } catch (Exception exception) {
            }
          }
          // Leaving level 0 shows the loading bar for one frame.
          if (level == 0) {
            showLoading = true;
            paint(GameScreen.graphics);
            ((GameCanvas) DieHard.canvas).flushGraphics();
            showLoading = false;
          }
          // Real levels release their map and actor references; puzzle mode has none to release.
          if (level < 127) {
            hintActor = null;
            cameraTarget = null;
            GameCore.closeDialog();
            LevelMap.unload();
            targetActor = null;
            player = null;
          }
          // Level won: a better score is kept and the level number advances. A newly reached level
          // loads right away, while finishing an earlier one returns to the title menu, and
          // progress is saved either way.
          if (levelResult == 0) {
            GameCore.hasProgress = true;
            byte score;
            if ((score = computeScore()) > GameCore.itemProgress[level]) {
              GameCore.itemProgress[level] = score;
            }
            level++;
            System.out.println(level + " " + GameCore.currentLevel);
            if (level >= GameCore.currentLevel) {
              GameCore.currentLevel = level;
              setState(5, 5, false);
            } else {
              paused = false;
              setState(4, 4, true);
            }
            GameCore.saveProgress();
          } else if (levelResult == 1 || levelResult == 4) {
            // Restarts the same level with at least 25 rounds.
            if (ammo < 25) {
              ammo = 25;
            }
            setState(5, 5, false);
          } else if (levelResult == 2 || levelResult == 3) {
            // Results 2 and 3 go to the end screen.
            setState(6, 6, false);
          } else if (levelResult == 5) {
            // Result 5 goes back to the title menu.
            paused = false;
            setState(4, 4, true);
          } else if (levelResult == 6) {
            // Result 6 keeps a better score and saves before the end screen.
            byte score;
            if ((score = computeScore()) > GameCore.itemProgress[level]) {
              GameCore.itemProgress[level] = score;
            }
            GameCore.saveProgress();
            setState(6, 6, false);
          }
          // Any result except 0 and 7 restores the stats saved at level start.
          if (levelResult != 0 && levelResult != 7) {
            damage = savedDamage;
            defense = savedDefense;
            keycards = savedKeycards;
            supplies = savedSupplies;
          }
          // Leaving puzzle mode returns to the furthest level reached and to the title menu.
          if (levelResult == 7) {
            level = GameCore.currentLevel;
            GameCore.saveProgress();
            GameCore.playMusic(0);
            setState(4, 4, true);
          }
          continue;
        case 6: {
          // End screen lasting 6 seconds; each frame with a fire key held takes 3 seconds off.
          long endTime = System.currentTimeMillis() + 6000L;
          visible = true;
          while (canvas.frameTime < endTime) {
            canvas.waitFrame();
            canvas.refresh();
            if (GameScreen.isAnyHeld(GameScreen.fireKeys)) {
              endTime -= 3000L;
            }
          }
          // Wave arrays are dropped so that the next wave starts fresh.
          paused = false;
          waveSpeeds = null;
          waveOffsets = null;
          setState(4, 4, false);
          continue;
        }
        default:
          continue;
      }
    }
  }

  /**
   * Steps through cheatCode using the keys held this frame. A frame with no held key changes
   * nothing, and the expected key advances cheatIndex; finishing the sequence enables cheats. Any
   * other held key restarts from the first entry.
   */
  private static void checkCheatCode() {
    // Counts the entries whose bit 2 is set in keyStates.
    int heldKeys = 0;
    for (int i = 0; i < GameScreen.keyStates.length; i++) {
      if ((GameScreen.keyStates[i] & 2) != 0) {
        heldKeys++;
      }
    }
    if (heldKeys == 0) {
      return;
    }
    if (GameScreen.isHeld(cheatCode[cheatIndex])) {
      if (++cheatIndex != cheatCode.length) {
        return;
      }
      GameCore.cheatsUnlocked = true;
      cheatsEnabled = true;
    }
    cheatIndex = 0;
  }

  /**
   * Draws the screen chosen by paintState; the loading bar overrides everything, and nothing is
   * drawn while visible is false. In a level, the tile map and draw list or the puzzle panel come
   * first. Overlays follow for progress, dialog, menu, messages, crosshair, timer, hint, map,
   * iris, letterbox and waves.
   */
  public static void paint(Graphics graphics) {
    // A black strip with red lines above and below it, and strings[137] centred at (176 - width) /
    // 2.
    if (showLoading) {
      GameScreen.clipPlayfield(graphics);
      graphics.setColor(-16777216);
      graphics.fillRect(0, 97, 176, GameCore.font.lineHeight + 2);
      graphics.setColor(-65536);
      graphics.drawLine(0, 96, 176, 96);
      graphics.drawLine(0, 96 + GameCore.font.lineHeight + 3, 176, 96 + GameCore.font.lineHeight + 3);
      GameCore.font.drawString(graphics, GameCore.strings[137],
          176 - FontRenderer.baseFont.stringWidth(GameCore.strings[137]) >> 1, 97, 0);
      return;
    }
    if (!visible) {
      return;
    }
    switch (paintState) {
      // Logo screen: the lower half of logo.png is drawn in a band centred on the 208-pixel
      // screen. Its upper half then wipes in from the bottom of the band as logoStep grows, with
      // the title image under the band.
      case 0: {
        graphics.setColor(0);
        graphics.setClip(0, 0, 1000, 1000);
        graphics.fillRect(0, 0, 176, 208);
        if (logoStep < logoTarget) {
          logoStep++;
        }
        // For an 80-pixel logo: half = 40 and top = (208 - 40) / 2 = 84, and drawing at y 44
        // places the image's second half inside the clip 84..124.
        int half = logoImage.getHeight() >> 1;
        int top = 208 - half >> 1;
        graphics.setClip(0, top, 176, half);
        graphics.drawImage(logoImage, 88, top - half, 17);
        // Revealed rows in 8.8 fixed point: half 40 gives 10240 / 49 = 208 per step, and at step
        // 49, 208 * 49 >> 8 = 39 rows.
        int revealed = (half << 8) / 49 * logoStep >> 8;
        graphics.setClip(0, top + (half - revealed), 176, revealed);
        graphics.drawImage(logoImage, 88, top, 17);
        GameScreen.clipFullScreen(graphics);
        if (titleImage != null) {
          graphics.drawImage(titleImage, 88, top + half + 8, 17);
          return;
        }
        break;
      }
      // Image screens on white, centred with anchor 3 (HCENTER | VCENTER).
      case 1:
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(foxImage, 88, 104, 3);
        GameScreen.clipFullScreen(graphics);
        return;
      case 2:
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(mosImage, 88, 104, 3);
        return;
      case 3:
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(dmImage, 88, 104, 3);
        return;
      // Title menu with the upper half of the logo at y 120 and the title image below it.
      case 4:
        GameCore.drawMenu(graphics);
        if (titleImage == null) {
          graphics.setClip(0, 120, 176, logoImage.getHeight() >> 1);
          graphics.drawImage(logoImage, 88, 120, 17);
        } else {
          graphics.setClip(0, 120, 176, logoImage.getHeight() >> 1);
          graphics.drawImage(logoImage, 88, 121, 17);
          GameScreen.clipFullScreen(graphics);
          graphics.drawImage(titleImage, 88, 123 + (logoImage.getHeight() >> 1) + 3, 17);
        }
        GameScreen.clipFullScreen(graphics);
        return;
      case 5:
        // First frame after setState(): the screen is only cleared to black.
        if (!screenCleared) {
          DirectUtils.getDirectGraphics(graphics);
          GameScreen.clipFullScreen(graphics);
          graphics.setColor(-16777216);
          graphics.fillRect(0, 0, 176, 208);
          screenCleared = true;
          return;
        }
        GameScreen.clipFullScreen(graphics);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 176, 0);
        graphics.fillRect(0, 192, 176, 0);
        graphics.translate(0, 0);
        GameScreen.clipPlayfield(graphics);
        if (!paused) {
          // On the last end-timer frame, the playfield is blanked.
          if (endTimer == 1) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 176, 192);
          }
          if (!puzzleActive) {
            GameScreen.clipPlayfield(graphics);
            int cameraX = LevelMap.cameraX;
            int cameraY = LevelMap.cameraY;
            // Screen shake: the offset alternates sign and shrinks as shakeTimer falls, so 4 gives
            // -2, 3 gives 1, 2 gives -1 and 1 gives 0. The scene is shifted vertically by it and
            // shifted back afterwards.
            if (LevelMap.shakeTimer > 0) {
              if ((--LevelMap.shakeTimer & 1) == 1) {
                LevelMap.shakeOffset = (byte) (LevelMap.shakeTimer - 1 >> 1);
              } else {
                LevelMap.shakeOffset = (byte) (-(LevelMap.shakeTimer - 1) >> 1);
              }
            }
            LevelMap.scrollDirectionX = -1;
            LevelMap.scrollDirectionY = -1;
            graphics.translate(0, -LevelMap.shakeOffset);
            // The camera is split into a tile position and a negative fine offset: camera x 37
            // gives column 2 and fineX -5.
            LevelMap.tileColumn = cameraX / 16;
            LevelMap.tileRow = cameraY / 16;
            LevelMap.fineX = -(cameraX % 16);
            LevelMap.fineY = -(cameraY % 16);
            // A full redraw fills the off-screen buffer from the camera's tile, 13 columns by 14
            // rows clipped to the buffer size. Empty tiles (index 255) are painted black, and the
            // wrap origin resets to 0,0.
            if (LevelMap.fullRedraw) {
              // rebuild the whole tile buffer
              LevelMap.fullRedraw = false;
              LevelMap.lastColumn = LevelMap.tileColumn;
              LevelMap.lastRow = LevelMap.tileRow;
              LevelMap.bufferY = 0;
              LevelMap.bufferX = 0;
              Graphics buffer = LevelMap.bufferGraphics;
              int drawY = 0;
              int drawX = 0;
              buffer.setColor(-16777216);
              LevelMap.tilePosition = LevelMap.tileColumn + LevelMap.tileRow * LevelMap.mapWidth;
              int width;
              int height;
              if (buffer == LevelMap.bufferGraphics) {
                LevelMap.bufferColumns = 13;
                LevelMap.bufferRows = 14;
                width = LevelMap.bufferImage.getWidth();
                height = LevelMap.bufferImage.getHeight();
              } else {
                LevelMap.bufferColumns = 12;
                LevelMap.bufferRows = 13;
                width = 176;
                height = 192;
              }
              for (int row = 0; row < LevelMap.bufferRows; row++) {
                int rowStart = LevelMap.tilePosition;
                if (LevelMap.tilePosition > LevelMap.tiles.length) {
                  break;
                }
                for (int column = 0; column < LevelMap.bufferColumns; column++) {
                  // Clipping: row 0 reaches down to its bottom edge, the last two rows reach the
                  // buffer height, and other rows get one tile.
                  if (row == 0) {
                    buffer.setClip(drawX, 0, 16, drawY + 16);
                  } else if (row >= LevelMap.bufferRows - 2) {
                    if (drawY >= height) {
                      break;
                    }
                    buffer.setClip(drawX, drawY, 16, height - drawY);
                  } else {
                    buffer.setClip(drawX, drawY, 16, 16);
                  }
                  tile: {
                    // Tiles past the right edge of the buffer are clipped or skipped.
                    if (drawX > width - 16) {
                      if (drawX >= width) {
                        break tile;
                      }
                      buffer.clipRect(drawX, drawY, width - column, 16);
                    }
                    if ((LevelMap.tileIndex = LevelMap.tiles[LevelMap.tilePosition] & 0xff) != 255) {
                      LevelMap.tilesetIndex = LevelMap.tilesetOf[LevelMap.tileIndex];
                      LevelMap.tileSourceY = (LevelMap.tileLocal = LevelMap.tileIndex
                          - LevelMap.tilesetFirst[LevelMap.tilesetIndex])
                          / LevelMap.tilesetColumns[LevelMap.tilesetIndex] << 4;
                      LevelMap.tileSourceX = LevelMap.tileLocal % LevelMap.tilesetColumns[LevelMap.tilesetIndex] << 4;
                      buffer.drawRegion(LevelMap.tilesetImages[LevelMap.tilesetIndex], LevelMap.tileSourceX,
                          LevelMap.tileSourceY, 16, 16, 0, drawX, drawY, 20);
                    } else {
                      buffer.fillRect(drawX, drawY, 16, 16);
                    }
                  }
                  LevelMap.tilePosition++;
                  drawX += 16;
                }
                // rowStart brings the index back to the row's first tile before it steps down one
                // map row.
                drawX = 0;
                LevelMap.tilePosition = rowStart;
                LevelMap.tilePosition += LevelMap.mapWidth;
                drawY += 16;
              }
              graphics.drawImage(LevelMap.bufferImage, LevelMap.fineX, LevelMap.fineY, 20);
            } else if (LevelMap.tileColumn != LevelMap.lastColumn || LevelMap.tileRow != LevelMap.lastRow) {
              // the buffer wraps around; refill only the new row or column
              if (LevelMap.lastColumn < LevelMap.tileColumn) {
                // Crossing a tile boundary moves the wrap origin by 16 pixels, modulo 192
                // horizontally and 208 vertically, the buffer's size. scrollDirection records the
                // new edge: 1 for right or bottom, 0 for left or top, -1 for none.
                if ((LevelMap.bufferX += 16) >= 192) {
                  LevelMap.bufferX -= 192;
                }
                LevelMap.scrollDirectionX = 1;
              } else if (LevelMap.lastColumn > LevelMap.tileColumn) {
                if ((LevelMap.bufferX -= 16) < 0) {
                  LevelMap.bufferX += 192;
                }
                LevelMap.scrollDirectionX = 0;
              }
              if (LevelMap.lastRow < LevelMap.tileRow) {
                if ((LevelMap.bufferY += 16) >= 208) {
                  LevelMap.bufferY -= 208;
                }
                LevelMap.scrollDirectionY = 1;
              } else if (LevelMap.lastRow > LevelMap.tileRow) {
                if ((LevelMap.bufferY -= 16) < 0) {
                  LevelMap.bufferY += 208;
                }
                LevelMap.scrollDirectionY = 0;
              }
              LevelMap.lastColumn = LevelMap.tileColumn;
              LevelMap.lastRow = LevelMap.tileRow;
              // The new tile row is redrawn into the buffer: 12 tiles below the top when moving
              // down, or the top row when moving up. It goes to bufferY + 192, wrapped into 208.
              if (LevelMap.scrollDirectionY > -1) {
                int column = LevelMap.tileColumn;
                int row = LevelMap.tileRow + 12 * LevelMap.scrollDirectionY;
                int bufferX = LevelMap.bufferX;
                int bufferY = LevelMap.bufferY + 192 * LevelMap.scrollDirectionY;
                if (bufferY >= 208) {
                  bufferY -= 208;
                }
                LevelMap.tilePosition = column + row * LevelMap.mapWidth;
                for (int i = 0; i < 12; i++) {
                  LevelMap.drawTile(LevelMap.tilePosition, bufferX, bufferY);
                  bufferX += 16;
                  if (bufferX >= 192) {
                    bufferX -= 192;
                  }
                  LevelMap.tilePosition++;
                }
              }
              // The new column is redrawn the same way: 11 tiles right when moving right, or the
              // left column when moving left. It is 13 tiles tall and goes to bufferX + 176,
              // wrapped into 192.
              if (LevelMap.scrollDirectionX > -1) {
                int column = LevelMap.tileColumn + 11 * LevelMap.scrollDirectionX;
                int row = LevelMap.tileRow;
                int bufferX = LevelMap.bufferX + 176 * LevelMap.scrollDirectionX;
                int bufferY = LevelMap.bufferY;
                if (bufferX >= 192) {
                  bufferX -= 192;
                }
                LevelMap.tilePosition = column + row * LevelMap.mapWidth;
                for (int i = 0; i < 13; i++) {
                  LevelMap.drawTile(LevelMap.tilePosition, bufferX, bufferY);
                  bufferY += 16;
                  if (bufferY >= 208) {
                    bufferY -= 208;
                  }
                  LevelMap.tilePosition += LevelMap.mapWidth;
                }
              }
            }
            // The wrapped buffer is shown in four pieces around the split point. With bufferX 48,
            // source x 48..191 lands at fineX and 0..47 at fineX + 144, and y works the same way.
            LevelMap.splitX = 192 - LevelMap.bufferX;
            LevelMap.splitY = 208 - LevelMap.bufferY;
            GameScreen.clipPlayfield(graphics);
            graphics.drawRegion(LevelMap.bufferImage, LevelMap.bufferX, LevelMap.bufferY, LevelMap.splitX,
                LevelMap.splitY, 0, LevelMap.fineX, LevelMap.fineY, 20);
            graphics.drawRegion(LevelMap.bufferImage, 0, LevelMap.bufferY, LevelMap.bufferX, LevelMap.splitY, 0,
                LevelMap.fineX + LevelMap.splitX, LevelMap.fineY, 20);
            graphics.drawRegion(LevelMap.bufferImage, LevelMap.bufferX, 0, LevelMap.splitX, LevelMap.bufferY, 0,
                LevelMap.fineX, LevelMap.splitY + LevelMap.fineY, 20);
            graphics.drawRegion(LevelMap.bufferImage, 0, 0, LevelMap.bufferX, LevelMap.bufferY, 0,
                LevelMap.splitX + LevelMap.fineX, LevelMap.splitY + LevelMap.fineY, 20);
            // Walks the list from drawHead through drawNext for drawCount entries. Flag 2 picks a
            // tileset image, and flag 8 mirrors the sprite with transform 2.
            byte entry = LevelMap.drawHead;
            for (int i = 0; i < LevelMap.drawCount; i++) {
              Image image = (LevelMap.drawFlags[entry] & 2) == 0 ? GameCore.images[LevelMap.drawImage[entry]]
                  : LevelMap.tilesetImages[LevelMap.drawImage[entry]];
              graphics.setClip(0, 0, 176, 192);
              if ((LevelMap.drawFlags[entry] & 8) == 0) {
                graphics.drawRegion(image, LevelMap.drawSourceX[entry], LevelMap.drawSourceY[entry],
                    LevelMap.drawWidth[entry], LevelMap.drawHeight[entry], 0, LevelMap.drawX[entry],
                    LevelMap.drawY[entry], 20);
              } else {
                graphics.drawRegion(image, LevelMap.drawSourceX[entry], LevelMap.drawSourceY[entry],
                    LevelMap.drawWidth[entry], LevelMap.drawHeight[entry], 2, LevelMap.drawX[entry],
                    LevelMap.drawY[entry], 20);
              }
              entry = LevelMap.drawNext[entry];
            }
            graphics.translate(0, LevelMap.shakeOffset);
            GameScreen.clipFullScreen(graphics);
            graphics.setColor(-16777216);
            // Softkey strip along the bottom with two red labels, one left-aligned and one
            // right-aligned.
            graphics.fillRect(0, 192, 176, 16);
            GameCore.font.drawString(graphics, "\u83dc\u5355", 0, 193, 16711680);
            GameCore.font.drawString(graphics, "\u6682\u505c",
                176 - FontRenderer.baseFont.stringWidth("\u6682\u505c"), 193, 16711680);
          } else {
            // Puzzle panel; slot counts the cells 0..8 row by row.
            short slot = 0;
            // The static frame is redrawn only when redrawPanel is set, and puzzle mode clears the
            // screen first.
            if (redrawPanel) {
              if (level == 127) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
              }
              GameCore.drawFrame(graphics, 59, 0, panelX, panelY - GameCore.imageHeight(59));
              GameCore.drawFrame(graphics, 59, 0, panelX + 24, panelY - GameCore.imageHeight(59));
              GameCore.drawFrame(graphics, 61, 0, panelX + panelWidth - GameCore.imageWidth(61),
                  panelY - GameCore.imageHeight(61));
              GameCore.drawFrame(graphics, 61, 0, panelX + panelWidth - GameCore.imageWidth(61) - 24,
                  panelY - GameCore.imageHeight(61));
              GameCore.drawFrame(graphics, 60, 0, panelX + panelWidth / 2 - GameCore.imageWidth(60) / 2,
                  panelY - GameCore.imageHeight(60) + 1);
              graphics.setColor(2236962);
              graphics.setClip(panelX + 16, panelY, 88, 104);
              graphics.fillRect(panelX + 16, panelY, 88, 104);
              GameScreen.clipFullScreen(graphics);
              for (int y = panelY; y < panelY + panelHeight; y++) {
                GameCore.drawFrame(graphics, 63, 0, panelX, y);
                GameCore.drawFrame(graphics, 63, 0, panelX + panelWidth - sideWidth, y);
              }
            }
            // Each cell gets a background frame (174 under the cursor, 68 otherwise) and then the
            // two pipe halves of its piece.
            for (int row = 0; row < 3; row++) {
              for (int column = 0; column < 3; column++) {
                int x = columnX[column];
                int y = rowY[row];
                byte piece = tiles[slot];
                byte lit = tiles[slot + 9];
                graphics.setClip(0, 0, 176, 208);
                // Cell edge points: with cell x 52, y 60 and size 22, the centre is (63, 71), top
                // (63, 59), bottom (63, 83), right (75, 71) and left (51, 71).
                pipeEnds[0] = x + cellSize / 2;
                pipeEnds[1] = y + cellSize / 2;
                pipeEnds[2] = x + cellSize / 2;
                pipeEnds[3] = y - 1;
                pipeEnds[4] = x + cellSize / 2;
                pipeEnds[5] = y + cellSize + 1;
                pipeEnds[6] = x + cellSize + 1;
                pipeEnds[7] = y + cellSize / 2;
                pipeEnds[8] = x - 1;
                pipeEnds[9] = y + cellSize / 2;
                if (cursor == slot) {
                  GameCore.drawFrame(graphics, 174, 0, x + 2, y + 3);
                } else {
                  GameCore.drawFrame(graphics, 68, 0, x + 2, y + 3);
                }
                GameScreen.clipFullScreen(graphics);
                // Pieces 0..3 are corners (0 top and right, 1 bottom and right, 2 bottom and left,
                // 3 top and left), 4 is a vertical straight and 5 a horizontal one.
                switch (piece) {
                  case 0:
                    drawPipeSegment(graphics, x, y, (byte) 0, lit);
                    drawPipeSegment(graphics, x, y, (byte) 2, lit);
                    break;
                  case 1:
                    drawPipeSegment(graphics, x, y, (byte) 1, lit);
                    drawPipeSegment(graphics, x, y, (byte) 2, lit);
                    break;
                  case 2:
                    drawPipeSegment(graphics, x, y, (byte) 1, lit);
                    drawPipeSegment(graphics, x, y, (byte) 3, lit);
                    break;
                  case 3:
                    drawPipeSegment(graphics, x, y, (byte) 0, lit);
                    drawPipeSegment(graphics, x, y, (byte) 3, lit);
                    break;
                  case 4:
                    drawPipeSegment(graphics, x, y, (byte) 0, lit);
                    drawPipeSegment(graphics, x, y, (byte) 1, lit);
                    break;
                  case 5:
                    drawPipeSegment(graphics, x, y, (byte) 2, lit);
                    drawPipeSegment(graphics, x, y, (byte) 3, lit);
                    break;
                  default:
                    break;
                }
                // A lit left-column cell that opens left gets a stub towards the entry arrow;
                // right-column cells do the same towards the exit.
                if ((slot == 0 || slot == 3 || slot == 6) && isOn(slot) && hasLeft(slot)) {
                  drawPipeConnector(graphics, pipeEnds[8], pipeEnds[9], slot);
                }
                if ((slot == 2 || slot == 5 || slot == 8) && isOn(slot) && hasRight(slot)) {
                  drawPipeConnector(graphics, pipeEnds[6], pipeEnds[7], slot);
                }
                // Cells are labelled 1..9 to match the number keys.
                String label = "" + (slot + 1);
                GameCore.font.drawString(graphics, label, x, y, 0);
                graphics.setClip(0, 0, 176, 208);
                slot++;
              }
              // The entry and exit arrows switch between frames 67 and 66 on the parity of the
              // current millisecond; other rows show 66.
              if (entryRow == row && System.currentTimeMillis() % 2L != 1L) {
                arrowFrame = 67;
              } else {
                arrowFrame = 66;
              }
              if (redrawPanel) {
                GameCore.drawFrame(graphics, 62, 0, panelX + 2 - 2, rowY[row] + arrowOffset - 2);
              }
              GameCore.drawFrame(graphics, arrowFrame, 0, panelX + 2, rowY[row] + arrowOffset);
              if (exitRow == row && System.currentTimeMillis() % 2L != 1L) {
                arrowFrame = 67;
              } else {
                arrowFrame = 66;
              }
              if (redrawPanel) {
                GameCore.drawFrame(graphics, 62, 0, panelX + panelWidth - sideWidth, rowY[row] + arrowOffset - 2);
              }
              GameCore.drawFrame(graphics, arrowFrame, 0, panelX + panelWidth - sideWidth + 1,
                  rowY[row] + arrowOffset);
            }
            if (redrawPanel) {
              for (int x = panelX; x < panelX + panelWidth - bottomTileWidth; x += bottomTileWidth) {
                GameCore.drawFrame(graphics, 58, 0, x, panelY + panelHeight);
              }
              GameCore.drawFrame(graphics, 58, 0, panelX + panelWidth - bottomTileWidth, panelY + panelHeight);
            }
            GameScreen.clipFullScreen(graphics);
            // One light per grid needed. Solved ones are lit and flash on odd solvedTimer frames
            // while a result is showing.
            for (int i = 0; i < requiredCount; i++) {
              GameCore.drawFrame(graphics, 64, 0, lightsX + i * GameCore.imageWidth(64), 166);
              if (solvedCount > i && (solvedTimer <= 0 || solvedTimer % 2 == 0)) {
                GameCore.drawFrame(graphics, 65, 0, lightsX + i * GameCore.imageWidth(65), 166);
              }
            }
            GameScreen.clipFullScreen(graphics);
            // Timer display: once all grids are done with time left, it blinks through
            // blinkCounter. When the time has reached 0 it shows on even solvedTimer frames.
            if (solvedTimer > 0) {
              if (puzzleTime > 0) {
                if (solvedCount >= requiredCount) {
                  if (blinkCounter < 5) {
                    drawTime(graphics, puzzleTime, 73, 34);
                  }
                  if (blinkCounter < 10) {
                    blinkCounter++;
                  } else {
                    blinkCounter = 0;
                  }
                } else {
                  drawTime(graphics, puzzleTime, 73, 34);
                }
              } else if (solvedTimer % 2 == 0) {
                drawTime(graphics, puzzleTime, 73, 34);
              }
            } else {
              drawTime(graphics, puzzleTime, 73, 34);
            }
            GameScreen.clipFullScreen(graphics);
            if (redrawPanel) {
              redrawPanel = false;
            }
            // Puzzle mode draws a top bar with the best time. After the last grid it shows
            // strings[133] or [135] (beaten best time or not) for 12 frames, then the time for 12
            // more, and then stores the record and ends the puzzle.
            if (level == 127) {
              GameScreen.clipFullScreen(graphics);
              graphics.setColor(6710886);
              graphics.fillRect(2, 2, 174, 20);
              String best = GameCore.strings[134] + " " + formatTime(bestTime);
              GameCore.font.drawString(graphics, best, 88 - (FontRenderer.baseFont.stringWidth(best) >> 1), 4, 0);
              if (solvedCount >= requiredCount) {
                if (solvedTimer < 12) {
                  GameScreen.clipFullScreen(graphics);
                  graphics.setColor(6710886);
                  graphics.fillRect(20, 60, 136, 40);
                  graphics.setColor(16777215);
                  if (puzzleTime < bestTime) {
                    GameCore.font.drawString(graphics, GameCore.strings[133],
                        88 - (FontRenderer.baseFont.stringWidth(GameCore.strings[133]) >> 1), 64, 0);
                  } else {
                    GameCore.font.drawString(graphics, GameCore.strings[135],
                        88 - (FontRenderer.baseFont.stringWidth(GameCore.strings[135]) >> 1), 64, 0);
                  }
                  solvedTimer++;
                } else if (solvedTimer >= 12 && solvedTimer < 24) {
                  GameScreen.clipFullScreen(graphics);
                  graphics.setColor(6710886);
                  graphics.fillRect(20, 60, 136, 40);
                  graphics.setColor(16777215);
                  String time = GameCore.strings[136] + " " + formatTime(puzzleTime);
                  GameCore.font.drawString(graphics, time, 88 - (FontRenderer.baseFont.stringWidth(time) >> 1), 70, 0);
                  solvedTimer++;
                } else if (solvedTimer >= 24) {
                  solvedTimer = 0;
                  if (puzzleTime < bestTime) {
                    // bestTime 95 is stored as 1 minute and 35 seconds.
                    bestMinutes = (byte) ((bestTime = puzzleTime) / 60);
                    bestSeconds = (byte) (bestTime % 60);
                  }
                  endPuzzle();
                }
              }
            }
            // Help text stays over the panel until updatePuzzle() dismisses it.
            if (puzzleHelp) {
              GameCore.font.drawString(graphics, GameCore.strings[95],
                  88 - (FontRenderer.baseFont.stringWidth(GameCore.strings[95]) >> 1), 96, 0);
            }
            // The puzzle logic runs from paint(), so it advances once per drawn frame.
            updatePuzzle();
            GameScreen.clipFullScreen(graphics);
            graphics.setColor(-16777216);
            graphics.fillRect(0, 192, 176, 16);
            // Puzzle mode writes strings[50] at the bottom-right corner, anchor 40 (RIGHT |
            // BOTTOM).
            if (level == 127) {
              graphics.setClip(0, 0, 1000, 1000);
              graphics.setColor(16777215);
              graphics.drawString("" + GameCore.strings[50], 176, 208, 40);
            }
          }
          GameScreen.clipPlayfield(graphics);
          // The overlays below apply only to real levels.
          if (level < 127) {
            if (showProgressBar) {
              int barX = player.posX - LevelMap.cameraX - 25;
              int barY = player.posY - LevelMap.cameraY + 8;
              // Fill on a 0..256 scale: max 100 and value 50 give 65536 / 100 = 655, times 50 =
              // 32750, >> 8 = 127. That is drawn 127 * 50 >> 8 = 24 pixels wide, in red 129 and
              // green 127.
              int fill = 65536 / progressMax * progressValue >> 8;
              GameScreen.clipPlayfield(graphics);
              graphics.setColor(-16777216);
              graphics.drawRect(barX - 1, barY - 1, 50, 8);
              graphics.setColor(0xff000020 | 256 - fill << 16 & 0xff0000 | fill << 8 & 0xff00);
              graphics.fillRect(barX, barY, fill * 50 >> 8, 7);
            }
            GameScreen.clipPlayfield(graphics);
            // Dialog box centred at x 88 and placed at y 104 - height / 2 - 17, with an optional
            // 16-pixel title row and icon.
            dialog: {
              if (dialogOpen) {
                int titleHeight = 0;
                int boxHeight = GameCore.dialogHeight;
                GameCore.dialogX = 16;
                GameCore.dialogY = 64;
                // A closing dialog counts closeTimer frames and closes once the count passes
                // closeDelay.
                if (GameCore.messageClosing) {
                  if (GameCore.closeTimer > GameCore.closeDelay) {
                    GameCore.closeTimer = 0;
                    GameCore.closeDialog();
                    break dialog;
                  }
                  GameCore.closeTimer++;
                }
                if (GameCore.dialogTitle != -1) {
                  titleHeight = 16;
                  boxHeight = GameCore.dialogHeight + 16;
                  GameCore.dialogY -= 16;
                }
                GameCore.dialogX = 88 - (GameCore.dialogWidth >> 1);
                GameCore.dialogY = 104 - (GameCore.dialogHeight >> 1) - 17;
                graphics.setColor(2236962);
                graphics.fillRect(GameCore.dialogX, GameCore.dialogY, GameCore.dialogWidth, boxHeight);
                graphics.setColor(13421772);
                graphics.drawRect(GameCore.dialogX, GameCore.dialogY, GameCore.dialogWidth, boxHeight);
                // drawText returns the bottom of the text; reaching the lower margin means more
                // lines can scroll into view.
                int textBottom = GameCore.font.drawText(graphics, GameCore.dialogText,
                    GameCore.dialogX + GameCore.textPadding + GameCore.iconWidth,
                    GameCore.dialogY + 9 + titleHeight + GameCore.scrollOffset, GameCore.dialogY + 9 + titleHeight,
                    GameCore.dialogY + boxHeight - 9);
                GameCore.scrollDownPressed = false;
                GameCore.scrollUpPressed = false;
                if (textBottom >= GameCore.dialogY + boxHeight - 9) {
                  GameCore.canScrollDown = true;
                } else {
                  GameCore.canScrollDown = false;
                }
                GameScreen.clipFullScreen(graphics);
                if (GameCore.dialogTitle != -1) {
                  graphics.setColor(13421772);
                  graphics.drawLine(GameCore.dialogX + GameCore.iconWidth, GameCore.dialogY,
                      GameCore.dialogX + GameCore.iconWidth, GameCore.dialogY + boxHeight);
                  graphics.drawLine(GameCore.dialogX + GameCore.iconWidth, GameCore.dialogY + titleHeight,
                      GameCore.dialogX + GameCore.iconWidth + (GameCore.dialogWidth - GameCore.iconWidth),
                      GameCore.dialogY + titleHeight);
                  GameCore.font.drawString(graphics, GameCore.strings[GameCore.dialogTitle],
                      GameCore.dialogX + GameCore.iconWidth + GameCore.textPadding, GameCore.dialogY + 2, 0);
                  if (GameCore.dialogIcon != -1) {
                    GameCore.drawFrame(graphics, GameCore.dialogIcon, 0, GameCore.dialogX + 3, GameCore.dialogY + 3);
                    GameScreen.clipFullScreen(graphics);
                  }
                }
                // scrollOffset is 0 at the top and negative once scrolled.
                if (GameCore.scrollOffset == 0) {
                  GameCore.canScrollUp = false;
                }
                if (GameCore.scrollOffset < 0) {
                  GameCore.canScrollUp = true;
                }
                if (GameCore.canScrollUp) {
                  GameCore.drawArrow(graphics, 0, 8,
                      GameCore.dialogX + (GameCore.dialogWidth >> 1) + (GameCore.iconWidth >> 1),
                      GameCore.dialogY + titleHeight, 13421772);
                }
                if (GameCore.canScrollDown) {
                  GameCore.drawArrow(graphics, 1, 8,
                      GameCore.dialogX + (GameCore.dialogWidth >> 1) + (GameCore.iconWidth >> 1),
                      GameCore.dialogY + titleHeight, 13421772);
                }
                // The left softkey box has its label centred in 80 pixels; the right softkey is
                // drawn by GameCore.drawSoftkey.
                if (GameCore.leftSoftkey != -1) {
                  byte label = softkeyLabels[GameCore.leftSoftkey];
                  if (!GameCore.messageClosing) {
                    GameScreen.clipFullScreen(graphics);
                    graphics.setColor(2236962);
                    graphics.fillRect(0, 175, 80, 17);
                    graphics.setColor(13421772);
                    graphics.drawRect(0, 175, 80, 17);
                    GameCore.font.drawString(graphics, GameCore.strings[label],
                        80 - FontRenderer.baseFont.stringWidth(GameCore.strings[label]) >> 1, 193, 0);
                  }
                }
                if (GameCore.rightSoftkey != -1 && !GameCore.messageClosing) {
                  GameCore.drawSoftkey(graphics, softkeyLabels[GameCore.rightSoftkey]);
                }
              }
            }
            // Pause-menu box of 128x144 at (8, 8). It shows either inventory counters (supplies,
            // keycards, targets, terminals, and the key icon when held) or the goal list.
            if (menuOpen && !dialogOpen) {
              GameCore.boxX = 8;
              GameCore.boxY = 8;
              graphics.setColor(2236962);
              graphics.fillRect(GameCore.boxX, GameCore.boxY, 128, 144);
              graphics.setColor(13421772);
              graphics.drawRect(GameCore.boxX, GameCore.boxY, 128, 144);
              graphics.drawRect(GameCore.boxX + 2, GameCore.boxY + 2, 124, 140);
              GameCore.boxY += 4;
              graphics.translate(GameCore.boxX + 8, GameCore.boxY);
              if (!showGoals) {
                drawCounter(graphics, 0, 60, supplies, 21);
                drawCounter(graphics, 64, 60, keycards, 23);
                drawCounter(graphics, 0, 20, targetsLeft, 14);
                drawCounter(graphics, 64, 20, terminalsLeft, 15);
                if (hasKey) {
                  drawCounter(graphics, 0, 80, -1, 19);
                }
                GameScreen.clipFullScreen(graphics);
                GameCore.font.drawString(graphics, GameCore.strings[101], 0, 20 - (GameCore.font.lineHeight + 4), 0);
                GameCore.font.drawString(graphics, GameCore.strings[100], 0, 60 - (GameCore.font.lineHeight + 4), 0);
                GameScreen.clipFullScreen(graphics);
                GameCore.font.drawText(graphics, GameCore.strings[132], 0, 100, 0, 144);
              } else {
                GameScreen.clipFullScreen(graphics);
                GameCore.font.drawText(graphics, GameCore.strings[122], 0, 20 - (GameCore.font.lineHeight + 4), 0,
                    144);
                // The goal labels are joined with '|' and wrapped to 112 pixels.
                String goals = goalLabel(goal1) + "|" + goalLabel(goal2) + "|" + goalLabel(goal3);
                String wrapped = GameCore.wrapText(goals, 112);
                GameCore.font.drawText(graphics, wrapped, 0, 40, 0, 128);
              }
              graphics.translate(-(GameCore.boxX + 8), -GameCore.boxY);
              GameCore.drawSoftkey(graphics, 58);
            }
            GameCore.drawMessages(graphics);
            // A waiting tip shows softkey 61 and a blinking frame 16 near the top right.
            if (pendingTip && !dialogOpen && !puzzleActive) {
              GameCore.messageClosing = false;
              GameCore.drawSoftkey(graphics, 61);
              if ((GameScreen.tickCount & 4) == 0) {
                GameCore.drawFrame(graphics, 16, 0, 176 - (GameCore.imageWidth(16) + 16), 16);
              }
            }
            // Crosshair: while throwing by hand it sits on the target. Otherwise it moves half the
            // way to the target each frame (100 towards 120 gives 110), jittered by -2..8 every
            // fourth tick. It uses frame 25 when an actor is locked and 24 otherwise.
            if (showCursor) {
              if (player.state == 5) {
                cursorX = targetX;
                cursorY = targetY;
                GameCore.drawFrame(graphics, 25, 0, cursorX - LevelMap.cameraX, cursorY - LevelMap.cameraY);
              } else {
                GameCore.drawFrame(graphics, targetActor == null ? 24 : 25, 0, cursorX - LevelMap.cameraX,
                    cursorY - LevelMap.cameraY);
                if ((GameScreen.tickCount & 3) == 0) {
                  cursorX += targetX + GameCore.random(-2, 8) - cursorX >> 1;
                  cursorY += targetY + GameCore.random(-2, 8) - cursorY >> 1;
                } else {
                  cursorX += targetX - cursorX >> 1;
                  cursorY += targetY - cursorY >> 1;
                }
              }
            }
            // Seconds left, never shown below 0, drawn at the top of the screen.
            if (deadline != -1L && !menuOpen) {
              if ((tempValue = (int) (deadline - System.currentTimeMillis()) / 1000) < 0) {
                tempValue = 0;
              }
              drawTime(graphics, tempValue, 72, 0);
            }
          }
        } else {
          GameCore.drawMenu(graphics);
        }
        if (level < 127) {
          // hintActor must be set whenever hintTimer is positive, since the bubble is placed
          // relative to it.
          if (hintTimer > 0 && !menuOpen) {
            GameScreen.clipPlayfield(graphics);
            hintTimer--;
            GameCore.font.drawBubble(graphics, GameCore.strings[hintText], hintActor.posX - LevelMap.cameraX,
                hintActor.posY - LevelMap.cameraY - 48, 0, 192);
          }
          // The time-up text stays while the count is above 10, and message 35 appears when it
          // reaches 0.
          if (timeUpTimer > 0) {
            if (timeUpTimer > 10) {
              GameScreen.clipPlayfield(graphics);
              GameCore.font.drawString(graphics, GameCore.strings[1], 16, 16, 0);
            }
            if (--timeUpTimer == 0) {
              GameCore.showMessageSimple(35, 144, 72, 5);
            }
          }
          if (showMap && mapImage != null) {
            graphics.drawImage(mapImage, 88, 96, 3);
          }
          // Opening iris: steps 0..79 pass sizes -16..63, and sizes below 0 count as 0, so the
          // window stays at its base size for 16 frames. A won level closes it again with endTimer
          // - 32.
          if (irisStep > -1 && irisStep < 80 && level != 0) {
            drawIris(graphics, irisStep - 16);
            if (++irisStep == 80) {
              irisStep = -1;
            }
          } else {
            if (level != 0) {
              irisStep = -1;
            }
            if (endTimer != 0 && levelResult == 0) {
              drawIris(graphics, endTimer - 32);
            }
          }
          // Cutscene letterbox: black bars over the top 16 rows and from row 176 down.
          if (cutscene) {
            GameScreen.clipFullScreen(graphics);
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 176, 16);
            graphics.fillRect(0, 176, 176, 208);
          }
          if (showWaves) {
            drawWave(graphics);
          }
        }
        graphics.translate(0, 0);
        return;
      // End screen: the waves, plus strings[133] for result 6 or otherwise strings[112] raised by
      // two lines.
      case 6: {
        graphics.translate(0, 0);
        GameScreen.clipPlayfield(graphics);
        if (showWaves) {
          drawWave(graphics);
        }
        tempValue = levelResult == 6 ? 133 : 112;
        int textY = 96;
        if (tempValue == 112) {
          textY = 96 - (GameCore.font.lineHeight << 1);
        }
        GameCore.font.drawString(graphics, GameCore.strings[tempValue],
            176 - FontRenderer.baseFont.stringWidth(GameCore.strings[tempValue]) >> 1, textY, 0);
        graphics.translate(0, 0);
        break;
      }
      case 7:
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(foxImage, 88, 104, 3);
        GameScreen.clipFullScreen(graphics);
        return;
      default:
        break;
    }
  }

  /**
   * Blacks out everything except a 54x83 window at irisX/irisY, widened by 2 * size on every side,
   * so size 10 opens it 20 pixels wider on each side. The softkey strip is blacked out too.
   */
  private static void drawIris(Graphics graphics, int size) {
    int left = irisX - LevelMap.cameraX;
    int top = irisY - LevelMap.cameraY;
    GameScreen.clipPlayfield(graphics);
    graphics.setColor(-16777216);
    tempValue = size;
    if (size < 0) {
      tempValue = 0;
    }
    tempValue <<= 1;
    graphics.fillRect(0, 0, 176, irisY - LevelMap.cameraY - tempValue);
    graphics.fillRect(0, top + 83 + tempValue, 176, 192 - (top + 83) - tempValue);
    graphics.fillRect(0, 0, left - tempValue, 192);
    graphics.fillRect(left + 54 + tempValue, 0, 176 - (left + 54) - tempValue, 192);
    graphics.setClip(0, 0, 176, 208);
    graphics.fillRect(0, 192, 176, 16);
  }

  /**
   * Inside the puzzle, only pushes the next clock tick a second ahead. Otherwise it records the
   * pause time once, sets paused and switches to music 7.
   */
  public static void pauseGame() {
    if (puzzleActive) {
      nextSecond = System.currentTimeMillis() + 1000L;
      return;
    }
    if (!paused) {
      pauseTime = System.currentTimeMillis();
      paused = true;
      GameCore.playMusic(7);
    }
  }

  /**
   * Ends a pause: hides the map and adds the paused span to the deadline, so 5 s of pause moves it
   * 5 s later.
   */
  public static void resumeGame() {
    if (paused) {
      showMap = false;
      paused = false;
      if (deadline != -1L) {
        deadline += System.currentTimeMillis() - pauseTime;
      }
      nextSecond = System.currentTimeMillis() + 1000L;
    }
  }

  /**
   * -1 for newState or newPaintState leaves that value as it is; visible is always replaced and
   * screenCleared reset.
   */
  public static void setState(int newState, int newPaintState, boolean newVisible) {
    if (newPaintState != -1) {
      paintState = newPaintState;
    }
    if (newState != -1) {
      state = newState;
    }
    visible = newVisible;
    screenCleared = false;
  }

  /**
   * amount 0 is the per-frame HUD update: shownHealth moves an eighth of the gap plus one (200
   * towards 120 gives 189), and the bar cell gets shownHealth * barMax / 200. Other amounts change
   * player health, clamped to 0..200, and going below 0 starts state 9. They are ignored while
   * player flag 0x40 is set.
   */
  public static void adjustPower(int amount) {
    if (amount == 0) {
      // ease the displayed health towards the real value
      if (shownHealth > player.health) {
        shownHealth -= (shownHealth - player.health >> 3) + 1;
      } else if (shownHealth < player.health) {
        shownHealth += (player.health - shownHealth >> 3) + 1;
      }
      GameCore.hudBars[barRow][barColumn] = (byte) (shownHealth * barMax / 200);
      return;
    }
    if ((player.flags & 0x40) != 0) {
      return;
    }
    player.health += amount;
    if (player.health < 0) {
      player.health = 0;
      player.setState((byte) 9);
    } else if (player.health > 200) {
      player.health = 200;
    }
    GameCore.animateMenuItem(0, true);
  }

  /**
   * Refreshes the aim, but a shot is spent only on weapon phase 1. That resets the phase to 0,
   * uses one round and spawns shot object 12. The locked actor is then hurt by damage, or an
   * impact object 9 appears 12 pixels below a wall hit.
   */
  private static void fireWeapon() {
    updateTargeting(80);
    if (player.phase == 1) {
      shotsFired++;
      GameCore.playSound(1);
      player.phase = 0;
      ammo--;
      GameCore.animateMenuItem(2, false);
      Actor.emitShot(player.posX, player.posY);
      Actor shot;
      (shot = LevelMap.spawn(12, player.posX, player.posY, -1, -1, false)).direction = player.direction;
      if (targetActor != null) {
        targetActor.hurt((byte) 14, damage);
        return;
      }
      if (targetOnGround) {
        Actor impact;
        (impact = LevelMap.spawn(9, targetX, targetY + 12, -1, -1, false)).direction = 0;
        player.recoil();
        impact.setVelocity(Actor.impactVx, Actor.impactVy);
      }
    }
  }

  /**
   * Places the crosshair on the current aim point before showing it, so it does not slide in from
   * an old position.
   */
  private static void beginAim() {
    updateTargeting(80);
    cursorX = targetX;
    cursorY = targetY;
    showCursor = true;
  }

  /**
   * Starts from the point set by player.aim(range), then picks the nearest actor by squared
   * distance that is active, has flag 8, is targetable, lacks flag 0x40, passes inRange(7) and can
   * be seen. With no actor, the point moves to the wall hit if the line is blocked; with one, it
   * becomes the actor's position.
   */
  public static void updateTargeting(int range) {
    int bestDistance = 10000000;
    targetActor = null;
    player.aim(range);
    targetX = Actor.aimX;
    targetY = Actor.aimY;
    for (int i = 0; i < LevelMap.actors.length; i++) {
      if (LevelMap.actors[i].active && (LevelMap.actors[i].flags & 8) != 0 && LevelMap.actors[i].targetable
          && (LevelMap.actors[i].flags & 0x40) == 0 && player.inRange(LevelMap.actors[i], 7)
          && player.canSee(LevelMap.actors[i])) {
        tempValue = Actor.distanceX * Actor.distanceX + Actor.distanceY * Actor.distanceY;
        if (bestDistance > tempValue) {
          targetActor = LevelMap.actors[i];
          bestDistance = tempValue;
        }
      }
    }
    if (targetActor == null) {
      targetOnGround = false;
      if (!player.canReach(targetX, targetY)) {
        targetOnGround = true;
        targetX = Actor.hitX;
        targetY = Actor.hitY;
        return;
      }
    } else {
      targetOnGround = false;
      targetX = targetActor.posX;
      targetY = targetActor.posY;
    }
  }

  /**
   * Draws an icon with a number 16 pixels to its right. The digits strip is clipped to one digit
   * and shifted up by digit * digitHeight, so 42 draws 2 at x + 16 + digitWidth and 4 at x + 16. A
   * negative value draws the icon alone.
   */
  public static void drawCounter(Graphics graphics, int x, int y, int value, int icon) {
    GameCore.drawFrame(graphics, icon, 0, x, y);
    x += 16;
    if (value >= 0) {
      int remaining = value;
      int digitX = x;
      // Values over 99 start 4 pixels further left.
      if (remaining > 99) {
        digitX -= 4;
      }
      if (remaining >= 10) {
        if (remaining < 100) {
          digitX += GameCore.digitWidth;
        } else if (remaining < 1000) {
          digitX += GameCore.digitWidth << 1;
        } else {
          digitX += GameCore.digitWidth * 3;
        }
      }
      // digits are drawn right to left
      do {
        int digit = remaining % 10;
        graphics.setClip(digitX, y, GameCore.digitWidth, GameCore.digitHeight);
        graphics.drawImage(GameCore.digitsImage, digitX, y - digit * GameCore.digitHeight, 20);
        digitX -= GameCore.digitWidth;
      } while ((remaining /= 10) != 0);
    }
  }

  /**
   * Sets up a puzzle unless one is open. The best time defaults to 1:30, 1 + level / 2 grids are
   * needed, and the time is (31 - level) * grids seconds, plus level * 10 below level 3 and fixed
   * at 59 on level 1. Level 4 gets 3 grids in 81 s and level 2 two grids in 78 s; puzzle mode
   * needs 7 and counts up from 0.
   */
  public static void initPuzzle() {
    if (!puzzleActive) {
      if (bestMinutes == 0 && bestSeconds == 0) {
        bestMinutes = 1;
        bestSeconds = 30;
      }
      bestTime = bestMinutes * 60 + bestSeconds;
      nextSecond = System.currentTimeMillis() + 1000L;
      if (level == 127) {
        requiredCount = 7;
        puzzleTime = 0;
      } else {
        requiredCount = 1 + (level >> 1);
        puzzleTime = (31 - level) * requiredCount;
        if (level < 3) {
          puzzleTime += level * 10;
        }
        if (level == 1) {
          puzzleTime = 59;
        }
      }
      // Keeps the time under 10 minutes.
      if (puzzleTime >= 600) {
        puzzleTime = 599;
      }
      cellSize = 22;
      arrowOffset = 22 / 3;
      try {
        randomizePuzzle();
      } catch (Exception exception) {
      }
      panelWidth = 120;
      panelHeight = 104;
      panelX = 88 - panelWidth / 2;
      panelY = 104 - panelHeight / 2;
      panelMargin = cellSize / 2;
      // cellSpacing = (120 - 22) / 4 = 24, which puts the columns at x 52, 76 and 100 and the rows
      // at y 60, 84 and 108 for a panel at (28, 52).
      cellSpacing = (innerWidth = panelWidth - (panelMargin << 1)) / 4;
      columnX = new int[3];
      rowY = new int[3];
      pipeEnds = new int[10];
      for (int i = 0; i < 3; i++) {
        columnX[i] = panelX + panelMargin + cellSpacing * (i + 1) - cellSize / 2;
        rowY[i] = panelY + 8 + cellSpacing * i;
      }
      solvedCount = 0;
      solvedTimer = 0;
      arrowFrame = 66;
      sideWidth = GameCore.imageWidth(63);
      // The lights row is centred on (panelX + panelWidth + 32) / 2.
      lightsX = (panelX + (panelWidth + 32)) / 2 - requiredCount * GameCore.imageWidth(64) / 2;
      bottomTileWidth = GameCore.imageWidth(58);
      redrawPanel = true;
      puzzleActive = true;
      return;
    }
  }

  /**
   * Closes the puzzle once. On success, puzzle mode ends with result 7, while a level counts down
   * terminalsLeft and sets flagTerminals at zero. On failure, puzzle mode also ends with result 7,
   * while in a level the player goes to state 10 with 0 health and message 16 is shown.
   */
  private static void endPuzzle() {
    if (puzzleActive) {
      puzzleActive = false;
      if (solvedCount >= requiredCount) {
        if (level >= 127) {
          levelResult = 7;
          stateActive = false;
          return;
        }
        if (--terminalsLeft == 0) {
          flags |= flagTerminals;
          return;
        }
      } else {
        if (level == 127) {
          levelResult = 7;
          stateActive = false;
          return;
        }
        player.setState((byte) 10);
        player.health = 0;
        System.out.println("SGF!!!");
        GameCore.showMessageSimple(16, 144, 74, 5);
      }
    }
  }

  /**
   * Picks a layout. Below 8, an (entry, exit) pair comes from levelPuzzleTypes at an even index
   * and two fixed cells get straight pieces. Other layouts roll random rows with no straights,
   * then re-roll the exit until it differs from the entry and is not the opposite corner row.
   * Every cell starts unlit.
   */
  private static void randomizePuzzle() {
    int layout = GameCore.random(0, 10);
    int pair = GameCore.random(0, 7);
    if (layout < 8) {
      if (pair % 2 == 1) {
        pair--;
      }
      entryRow = (byte) levelPuzzleTypes[layout][pair];
      exitRow = (byte) levelPuzzleTypes[layout][pair + 1];
    } else {
      entryRow = (byte) GameCore.random(0, 3);
      exitRow = (byte) GameCore.random(0, 3);
    }
    int straightA;
    int straightB;
    // Layout 0 puts its straights in cells 0 and 4, and layout 4 in cells 1 and 3.
    switch (layout) {
      case 0:
        straightA = 0;
        straightB = 4;
        break;
      case 1:
        straightA = 2;
        straightB = 4;
        break;
      case 2:
        straightA = 6;
        straightB = 4;
        break;
      case 3:
        straightA = 8;
        straightB = 4;
        break;
      case 4:
        straightA = 1;
        straightB = 3;
        break;
      case 5:
        straightA = 1;
        straightB = 5;
        break;
      case 6:
        straightA = 3;
        straightB = 7;
        break;
      case 7:
        straightA = 5;
        straightB = 7;
        break;
      case 8:
        straightA = -1;
        straightB = -1;
        break;
      default:
        straightA = -1;
        straightB = -1;
        break;
    }
    // toggleSlot() never turns a corner into a straight or back, so a layout's straights stay
    // straights however the player turns them.
    for (int i = 0; i < 9; i++) {
      if (i != straightA && i != straightB) {
        tiles[i] = (byte) GameCore.random(0, 3);
      } else {
        tiles[i] = (byte) GameCore.random(4, 5);
      }
      tiles[i + 9] = 0;
    }
    if (layout > 7) {
      while (entryRow == exitRow || entryRow == 0 && exitRow == 2 || entryRow == 2 && exitRow == 0) {
        exitRow = (byte) GameCore.random(0, 3);
      }
      return;
    }
  }

  /**
   * Turns a cell: straights swap between 4 and 5, and corners cycle 0, 1, 2, 3, 0.
   */
  private static void toggleSlot(int slot) {
    redrawPanel = true;
    if (tiles[slot] == 4) {
      tiles[slot] = 5;
      return;
    }
    if (tiles[slot] == 5) {
      tiles[slot] = 4;
      return;
    }
    if (tiles[slot] == 3) {
      tiles[slot] = 0;
      return;
    }
    tiles[slot]++;
  }

  private static void drawNumber(Graphics graphics, int digit, int x, int y) {
    GameCore.drawFrame(graphics, 48 + digit, 0, x, y);
  }

  /**
   * Draws m:ss using digit frames 48 + n and separator frame 47, spaced one frame width apart; 95
   * s gives minutes 1 and digits 3 and 5. A tens-of-minutes digit is drawn left of x when minutes
   * reach 10 or when y is 0, as for the level timer.
   */
  private static void drawTime(Graphics graphics, int seconds, int x, int y) {
    byte[] secondDigits = new byte[2];
    int digitWidth = GameCore.imageWidth(48);
    int minutes = seconds / 60;
    int rest = seconds % 60;
    for (int i = secondDigits.length - 1; i >= 0; i--) {
      secondDigits[i] = (byte) (rest % 10);
      rest /= 10;
    }
    if (minutes >= 10 || y == 0) {
      drawNumber(graphics, minutes / 10, x - digitWidth, y);
      if (minutes >= 10) {
        minutes -= 10;
      }
    }
    drawNumber(graphics, minutes, x, y);
    GameCore.drawFrame(graphics, 47, 0, x + digitWidth, y);
    drawNumber(graphics, secondDigits[0], x + (digitWidth << 1), y);
    drawNumber(graphics, secondDigits[1], x + digitWidth * 3, y);
  }

  /**
   * 95 gives "1:35", and 65 gives "1:05".
   */
  private static String formatTime(int seconds) {
    int minutes = seconds / 60;
    int rest = seconds % 60;
    String text = minutes + ":" + rest;
    if (rest < 10) {
      text = minutes + ":0" + rest;
    }
    return text;
  }

  /**
   * Stub from a lit edge cell to its arrow: 8 pixels left from cells 0, 3 and 6 when that row is
   * the entry, or 8 right from 2, 5 and 8 when it is the exit. It is three lines with the middle
   * one in light grey.
   */
  private static void drawPipeConnector(Graphics graphics, int x, int y, short slot) {
    int visibleLink = 0;
    int endX = x;
    switch (slot) {
      case 0:
        if (entryRow == 0) {
          visibleLink = 1;
          endX = x - 8;
        }
        break;
      case 2:
        if (exitRow == 0) {
          visibleLink = 1;
          endX = x + 8;
        }
        break;
      case 3:
        if (entryRow == 1) {
          visibleLink = 1;
          endX = x - 8;
        }
        break;
      case 5:
        if (exitRow == 1) {
          visibleLink = 1;
          endX = x + 8;
        }
        break;
      case 6:
        if (entryRow == 2) {
          visibleLink = 1;
          endX = x - 8;
        }
        break;
      case 8:
        if (exitRow == 2) {
          visibleLink = 1;
          endX = x + 8;
        }
        break;
      default:
        visibleLink = 0;
        break;
    }
    if (visibleLink != 0) {
      graphics.setColor(6710886);
      graphics.drawLine(x, y, endX, y);
      graphics.drawLine(x, y + 2, endX, y + 2);
      graphics.setColor(13421772);
      graphics.drawLine(x, y + 1, endX, y + 1);
    }
  }

  /**
   * Draws one half of a pipe from the cell's edge points: 0 top to centre, 1 centre to bottom, 2
   * from the centre rightwards, 3 from the left edge. Horizontal frames are used when both ends
   * share a y, vertical ones otherwise. Lit pipes use frames 180/179, switching to 182/181 on some
   * frames while a solved grid with time left is shown.
   */
  private static void drawPipeSegment(Graphics graphics, int x, int y, byte segment, byte lit) {
    int fromX = x;
    int fromY = y;
    int toY = y;
    int horizontalFrame = 178;
    int verticalFrame = 177;
    if (lit > 0) {
      if (solvedTimer > 0 && puzzleTime > 0) {
        if (solvedTimer % 2 != 0 && solvedTimer % 4 != 0) {
          horizontalFrame = 182;
          verticalFrame = 181;
        } else {
          horizontalFrame = 180;
          verticalFrame = 179;
        }
      } else {
        horizontalFrame = 180;
        verticalFrame = 179;
      }
    }
    switch (segment) {
      case 0:
        fromX = pipeEnds[0];
        fromY = pipeEnds[3];
        toY = pipeEnds[1];
        break;
      case 1:
        fromX = pipeEnds[0];
        fromY = pipeEnds[1];
        toY = pipeEnds[5];
        break;
      case 2:
        fromX = pipeEnds[0];
        fromY = pipeEnds[1];
        toY = pipeEnds[1];
        break;
      case 3:
        fromX = pipeEnds[8];
        fromY = pipeEnds[1];
        toY = pipeEnds[1];
        break;
      default:
        break;
    }
    if (fromY == toY) {
      GameCore.drawFrame(graphics, horizontalFrame, 0, fromX, fromY);
    } else {
      GameCore.drawFrame(graphics, verticalFrame, 0, fromX, fromY);
    }
    GameScreen.clipPlayfield(graphics);
  }

  /**
   * Per frame, it closes help on keys 5, 12, 13 or 19, ticks the clock once a second, relights the
   * cells, and then handles running out of time and connecting. Cells are visited 0..8, each
   * reading its neighbours' lit flags, some from this pass and some from the last, so the flow can
   * take a few frames to spread.
   */
  private static void updatePuzzle() {
    if (puzzleHelp) {
      if (GameScreen.isHeld(5) || GameScreen.isHeld(12) || GameScreen.isHeld(13) || GameScreen.isHeld(19)) {
        puzzleHelp = false;
        nextSecond = System.currentTimeMillis() + 1000L;
        redrawPanel = true;
      }
      return;
    }
    if (System.currentTimeMillis() > nextSecond) {
      nextSecond += 1000L;
      // Levels count down and puzzle mode counts up, both only while grids remain.
      if (level < 127) {
        if (solvedCount < requiredCount) {
          puzzleTime--;
        }
      } else if (solvedCount < requiredCount) {
        puzzleTime++;
      }
    }
    // propagate the flow through the grid
    for (int slot = 0; slot < 9; slot++) {
      // A cell lights when a lit neighbour opens towards it and it opens back, or when it lies on
      // the entry row and opens left. Middle- and right-column cells also need pathReaches() to
      // confirm a chain from the entry.
      switch (slot) {
        case 0:
          // Cell 0 takes flow from cell 3 below when it opens downwards (pieces 1, 2, 4), or from
          // the entry on row 0.
          if (isOn(3) && hasTop(3)) {
            if (!isSlotOne(0) && !isSlotTwo(0) && !isSlotFour(0)) {
              markOff(0);
              break;
            }
            markOn(0);
            break;
          }
          if (entryRow == 0) {
            if (hasLeft(0)) {
              markOn(0);
              break;
            }
            markOff(0);
            break;
          }
          markOff(0);
          break;
        case 1:
          // Cell 1 takes flow from cell 0 when that is piece 1 or 5, or from cell 4 below.
          if (isOn(0) && (isSlotOne(0) || isSlotFive(0))) {
            if (hasLeft(1) && pathReaches(1)) {
              markOn(1);
            } else {
              markOff(1);
            }
          } else if (isOn(4) && hasTop(4)) {
            if (hasBottom(1) && pathReaches(1)) {
              markOn(1);
            } else {
              markOff(1);
            }
          } else {
            markOff(1);
          }
          if (!pathReaches(1)) {
            markOff(1);
          }
          break;
        case 2:
          if (isOn(1) && hasRight(1)) {
            if (hasLeft(2) && pathReaches(2)) {
              markOn(2);
              break;
            }
            markOff(2);
            break;
          }
          if (isOn(5) && hasTop(5)) {
            if (hasBottom(2) && pathReaches(2)) {
              markOn(2);
              break;
            }
            markOff(2);
            break;
          }
          markOff(2);
          break;
        case 3:
          if (isOn(6) && hasTop(6)) {
            if (hasBottom(3)) {
              markOn(3);
              break;
            }
            markOff(3);
            break;
          }
          // Cell 3 takes flow from cell 6 below, from cell 0 as piece 2 when the entry is row 0,
          // or from the entry on row 1.
          if (isOn(0) && isSlotTwo(0) && entryRow == 0) {
            if (hasTop(3)) {
              markOn(3);
              break;
            }
            markOff(3);
            break;
          }
          if (entryRow == 1) {
            if (hasLeft(3)) {
              markOn(3);
              break;
            }
            markOff(3);
            break;
          }
          markOff(3);
          break;
        case 4:
          if (isOn(3) && hasRight(3)) {
            if (hasLeft(4) && pathReaches(1)) {
              markOn(4);
            } else {
              markOff(4);
            }
          } else if (isOn(7) && hasTop(7)) {
            if (hasBottom(4) && pathReaches(1)) {
              markOn(4);
            } else {
              markOff(4);
            }
          } else if (isOn(0) && isOn(1) && isSlotTwo(1)) {
            if (hasTop(4) && pathReaches(1)) {
              markOn(4);
            } else {
              markOff(4);
            }
          } else {
            markOff(4);
          }
          if (!pathReaches(1)) {
            markOff(4);
          }
          break;
        case 5:
          if (isOn(4) && hasRight(4)) {
            if (hasLeft(5) && pathReaches(2)) {
              markOn(5);
              break;
            }
            markOff(5);
            break;
          }
          if (isOn(8) && hasTop(8)) {
            if (hasBottom(5) && pathReaches(2)) {
              markOn(5);
              break;
            }
            markOff(5);
            break;
          }
          if (isOn(2) && hasBottom(2)) {
            if (hasTop(5) && pathReaches(2)) {
              markOn(5);
              break;
            }
            markOff(5);
            break;
          }
          markOff(5);
          break;
        case 6:
          // Cell 6 takes flow from cells 0 and 3 chained downwards, from cell 3 as piece 2 when
          // the entry is row 1, or from the entry on row 2.
          if (isOn(0) && isSlotTwo(0) && isOn(3) && isSlotFour(3)) {
            if (hasTop(6)) {
              markOn(6);
              break;
            }
            markOff(6);
            break;
          }
          if (entryRow == 1) {
            if (isOn(3) && isSlotTwo(3) && hasTop(6)) {
              markOn(6);
              break;
            }
            markOff(6);
            break;
          }
          if (entryRow == 2) {
            if (hasLeft(6)) {
              markOn(6);
              break;
            }
            markOff(6);
            break;
          }
          markOff(6);
          break;
        case 7:
          // Cell 7 takes flow from cell 6 when that is piece 0 or 5, or from cell 4 above.
          if (isOn(6) && (isZero(6) || isSlotFive(6))) {
            if (hasLeft(7) && pathReaches(1)) {
              markOn(7);
            } else {
              markOff(7);
            }
          } else if (isOn(4) && hasBottom(4)) {
            if (hasTop(7) && pathReaches(1)) {
              markOn(7);
            } else {
              markOff(7);
            }
          } else {
            markOff(7);
          }
          if (!pathReaches(1)) {
            markOff(7);
          }
          break;
        case 8:
          if (isOn(7) && hasRight(7)) {
            if (hasLeft(8) && pathReaches(2)) {
              markOn(8);
              break;
            }
            markOff(8);
            break;
          }
          if (isOn(5) && hasBottom(5)) {
            if (hasTop(8) && pathReaches(2)) {
              markOn(8);
              break;
            }
            markOff(8);
            break;
          }
          markOff(8);
          break;
        default:
          break;
      }
    }
    // A negative time is held at 0.
    if (puzzleTime < 0) {
      puzzleTime = 0;
      return;
    }
    // Time up in a level: endPuzzle() runs after 13 more frames, and with grids still missing it
    // counts as a failure.
    if (puzzleTime == 0 && level < 127) {
      if (solvedTimer > 12) {
        solvedTimer = 0;
        endPuzzle();
        return;
      }
      solvedTimer++;
      return;
    }
    int connected;
    // Connected when the exit-row cell in the right column is lit and opens right: cell 2 as piece
    // 1 or 5, cell 5 with any right opening, or cell 8 as piece 0 or 5.
    if (exitRow == 0) {
      if (isOn(2) && (isSlotOne(2) || isSlotFive(2))) {
        connected = 1;
      } else {
        connected = 0;
      }
    } else if (exitRow == 1) {
      if (isOn(5) && hasRight(5)) {
        connected = 1;
      } else {
        connected = 0;
      }
    } else if (isOn(8) && (isZero(8) || isSlotFive(8))) {
      connected = 1;
    } else {
      connected = 0;
    }
    // The first connected frame counts the grid. 13 frames later the next grid is dealt, or a
    // level's puzzle ends once all are done; puzzle mode finishes through paint().
    if (connected != 0) {
      redrawPanel = true;
      if (solvedTimer == 0) {
        solvedCount++;
      }
      if (solvedTimer > 12) {
        if (solvedCount < requiredCount) {
          solvedTimer = 0;
          randomizePuzzle();
          return;
        }
        if (level < 127) {
          endPuzzle();
          return;
        }
      } else {
        solvedTimer++;
      }
    }
  }

  /**
   * Lights a cell and counts it in its column; an already lit cell changes nothing.
   */
  private static void markOn(int slot) {
    if (tiles[slot + 9] == 0) {
      tiles[slot + 9] = 1;
      if (slot == 0 || slot == 3 || slot == 6) {
        leftColumnLit++;
      }
      if (slot == 1 || slot == 4 || slot == 7) {
        middleColumnLit++;
      }
      if (slot == 2 || slot == 5 || slot == 8) {
        rightColumnLit++;
      }
    }
  }

  /**
   * Unlights a cell and lowers its column count, only if it was lit.
   */
  private static void markOff(int slot) {
    if (tiles[slot + 9] == 1) {
      tiles[slot + 9] = 0;
      if (slot == 0 || slot == 3 || slot == 6) {
        leftColumnLit--;
      }
      if (slot == 1 || slot == 4 || slot == 7) {
        middleColumnLit--;
      }
      if (slot == 2 || slot == 5 || slot == 8) {
        rightColumnLit--;
      }
    }
  }

  /**
   * The second half of tiles holds the lit flags, so cell n's flag is tiles[n + 9].
   */
  private static boolean isOn(int slot) {
    if (tiles[slot + 9] == 1) {
      return true;
    }
    return false;
  }

  /**
   * The piece tests read tiles[slot], the first half of the array.
   */
  private static boolean isZero(int slot) {
    if (tiles[slot] == 0) {
      return true;
    }
    return false;
  }

  private static boolean isSlotOne(int slot) {
    if (tiles[slot] == 1) {
      return true;
    }
    return false;
  }

  private static boolean isSlotTwo(int slot) {
    if (tiles[slot] == 2) {
      return true;
    }
    return false;
  }

  private static boolean isSlotThree(int slot) {
    if (tiles[slot] == 3) {
      return true;
    }
    return false;
  }

  private static boolean isSlotFive(int slot) {
    if (tiles[slot] == 5) {
      return true;
    }
    return false;
  }

  private static boolean isSlotFour(int slot) {
    if (tiles[slot] == 4) {
      return true;
    }
    return false;
  }

  /**
   * Openings per piece: top for 0, 3 and 4; bottom for 1, 2 and 4; right for 0, 1 and 5; left for
   * 2, 3 and 5.
   */
  private static boolean hasTop(int slot) {
    if (tiles[slot] != 0 && tiles[slot] != 3 && tiles[slot] != 4) {
      return false;
    }
    return true;
  }

  private static boolean hasBottom(int slot) {
    if (tiles[slot] != 1 && tiles[slot] != 2 && tiles[slot] != 4) {
      return false;
    }
    return true;
  }

  private static boolean hasRight(int slot) {
    if (tiles[slot] != 0 && tiles[slot] != 1 && tiles[slot] != 5) {
      return false;
    }
    return true;
  }

  private static boolean hasLeft(int slot) {
    if (tiles[slot] != 3 && tiles[slot] != 2 && tiles[slot] != 5) {
      return false;
    }
    return true;
  }

  /**
   * Checks whether one of the listed chains of lit cells links the entry row to the given column,
   * 1 or 2. Column-1 chains start at the entry cell of column 0, and column-2 chains need a lit
   * column-0 cell with pathReaches(1) and continue through column 1. Any other column gives false.
   */
  private static boolean pathReaches(int column) {
    switch (column) {
      case 1:
        if (entryRow == 0) {
          if (isOn(0) && isSlotFive(0)) {
            return true;
          }
          if (isOn(0) && isSlotTwo(0) && isOn(3) && isZero(3)) {
            return true;
          }
          if (isOn(0) && isSlotTwo(0) && isOn(3) && hasTop(3) && isOn(6) && isZero(6)) {
            return true;
          }
          break;
        }
        if (entryRow == 1) {
          if (isOn(3) && isSlotFive(3)) {
            return true;
          }
          if (isOn(0) && isSlotOne(0) && isOn(3) && isSlotThree(3)) {
            return true;
          }
          if (isOn(3) && isSlotTwo(3) && isOn(6) && isZero(6)) {
            return true;
          }
          break;
        }
        if (isOn(6) && isSlotFive(6)) {
          return true;
        }
        if (isOn(3) && (isSlotOne(3) || isSlotFour(3)) && isOn(6) && isSlotThree(6)) {
          return true;
        }
        break;
      case 2:
        if (isOn(0) && pathReaches(1)) {
          if (isOn(1) && isSlotFive(1)) {
            return true;
          }
          if (isOn(1) && isSlotTwo(1) && isOn(4) && isZero(4)) {
            return true;
          }
          if (isOn(1) && isSlotTwo(1) && isOn(4) && hasTop(4) && isOn(7) && isZero(7)) {
            return true;
          }
        }
        if (isOn(3) && pathReaches(1)) {
          if (isOn(4) && isSlotFive(4)) {
            return true;
          }
          if (isOn(1) && isSlotOne(1) && isOn(4) && isSlotThree(4)) {
            return true;
          }
          if (isOn(4) && hasBottom(4) && isOn(7) && isZero(7)) {
            return true;
          }
        }
        if (isOn(6) && pathReaches(1)) {
          if (isOn(7) && isSlotFive(7)) {
            return true;
          }
          if ((isOn(4) && isSlotOne(4) || isOn(4) && isSlotFour(4)) && isOn(7) && isSlotThree(7)) {
            return true;
          }
        }
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * Wave curtain of 11 columns, each 16 pixels wide, growing down at its own speed of 192..768,
   * which is 0.75 to 3 pixels a frame in fixed point, from -128 pixels. The rectangles begin at y
   * -16, so at speed 512 a column starts to show after about 72 frames.
   */
  private static void drawWave(Graphics graphics) {
    GameScreen.clipPlayfield(graphics);
    if (waveOffsets == null) {
      waveOffsets = new int[11];
      waveSpeeds = new short[11];
      for (int i = 0; i < 11; i++) {
        waveOffsets[i] = -32768;
        waveSpeeds[i] = (short) GameCore.random(192, 768);
      }
    }
    // setColor uses only the low 24 bits, so this draws in red 0xCF0000.
    graphics.setColor(1607401472);
    for (int i = 0; i < 11; i++) {
      waveOffsets[i] += waveSpeeds[i];
      graphics.fillRoundRect(i << 4, -16, 16, waveOffsets[i] >> 8, 8, 8);
    }
  }

  /**
   * Puts message text over the player for 48 frames.
   */
  public static void showHint(byte text) {
    hintTimer = 48;
    hintText = text;
    hintActor = player;
  }

  /**
   * Score is 70 plus 10 per met goal. An unused goal of -1 matches no case in isGoalMet() and
   * counts as met, so a level with a single goal scores 90 or 100.
   */
  private static byte computeScore() {
    byte score = 70;
    if (isGoalMet(goal1)) {
      score += 10;
    }
    if (isGoalMet(goal2)) {
      score += 10;
    }
    if (isGoalMet(goal3)) {
      score += 10;
    }
    return score;
  }

  private static boolean isGoalMet(byte goal) {
    boolean met = true;
    switch (goal) {
      case 0:
        met = (timesSpotted == 0);
        break;
      case 1:
        met = (damageTaken == 0);
        break;
      case 2:
        met = (kills >= 5);
        break;
      case 3:
        met = (rescues >= 5);
        break;
      case 4:
        met = (secretsFound != 0);
        break;
      case 5:
        met = (itemsCollected >= 10);
        break;
      case 6:
        met = (headshots >= 5);
        break;
      case 7:
        met = (itemsCollected >= 2);
        break;
      case 8:
        met = (kills >= 3);
        break;
      case 9:
        met = (headshots >= 2);
        break;
      case 10:
        met = (headshots >= 3);
        break;
      case 11:
        met = (itemsCollected >= 7);
        break;
      case 12:
        met = (rescues >= 3);
        break;
      case 13:
        met = (itemsCollected >= 5);
        break;
      case 14:
        met = (itemsCollected >= 6);
        break;
      case 15:
        met = (headshots >= 1);
        break;
      case 16:
        met = (kills >= 1);
        break;
      case 17:
        met = (kills >= 2);
        break;
      case 18:
        met = (kills >= 4);
        break;
      case 19:
        met = (rescues >= 1);
        break;
      case 20:
        met = (rescues >= 4);
        break;
      case 21:
        met = (itemsCollected >= 12);
        break;
    }

    return met;
  }

  /**
   * Builds one goal line: the label string, '|', a '{' or '}' mark for met or not, and for counted
   * goals the progress, so kills 2 of 3 gives "2/3". Other ids, including -1, give an empty
   * string.
   */
  public static String goalLabel(byte goal) {
    switch (goal) {
      case 0:
        return GameCore.strings[124] + "|" + (isGoalMet(goal) ? "{" : "}");
      case 1:
        return GameCore.strings[130] + "|" + (isGoalMet(goal) ? "{" : "}");
      case 2:
        return GameCore.strings[125] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(kills, 5);
      case 3:
        return GameCore.strings[126] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(rescues, 5);
      case 4:
        return GameCore.strings[129] + "|" + (isGoalMet(goal) ? "{" : "}");
      case 5:
        return GameCore.strings[131] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(itemsCollected, 10);
      case 6:
        return GameCore.strings[127] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(headshots, 5);
      case 7:
        return GameCore.strings[131] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(itemsCollected, 2);
      case 8:
        return GameCore.strings[125] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(kills, 3);
      case 9:
        return GameCore.strings[127] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(headshots, 2);
      case 10:
        return GameCore.strings[127] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(headshots, 3);
      case 11:
        return GameCore.strings[131] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(itemsCollected, 7);
      case 12:
        return GameCore.strings[126] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(rescues, 3);
      case 13:
        return GameCore.strings[131] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(itemsCollected, 5);
      case 14:
        return GameCore.strings[131] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(itemsCollected, 6);
      case 15:
        return GameCore.strings[127] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(headshots, 1);
      case 16:
        return GameCore.strings[125] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(kills, 1);
      case 17:
        return GameCore.strings[125] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(kills, 2);
      case 18:
        return GameCore.strings[125] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(kills, 4);
      case 19:
        return GameCore.strings[126] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(rescues, 1);
      case 20:
        return GameCore.strings[126] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(rescues, 4);
      case 21:
        return GameCore.strings[131] + "|" + (isGoalMet(goal) ? "{" : "}") + " " + fraction(itemsCollected, 12);
    }
    return "";
  }

  /**
   * Progress above the target is capped, so 7 of 5 reads "5/5".
   */
  private static String fraction(int value, int total) {
    if (value > total) {
      return new StringBuffer().append(Integer.toString(total)).append("/").append(Integer.toString(total)).toString();
    }
    return new StringBuffer().append(Integer.toString(value)).append("/").append(Integer.toString(total)).toString();
  }
}
