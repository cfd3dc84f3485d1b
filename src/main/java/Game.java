/*
 * Runs the whole game as a state machine. runLoop steps through splash screens, resource loading,
 * the title menu, level play and a result screen, and paint draws whatever screen drawMode
 * selects. setState changes state and drawMode together and clears frameReady, so paint stays
 * blank until the new state marks its first frame ready. In a level, each tick reads keys to drive
 * the player actor, then animates, steers, moves and collides every active actor and rebuilds the
 * sprite list; paint then draws the scrolling tile cache, sprites, HUD and overlays. Everything
 * lives in static fields shared with TileMap, GameResources, MainCanvas and Actor, and levelResult
 * picks the next state when a level ends.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * All members are static, so the class holds one global game state, and its methods pass most data
 * to each other through the fields below rather than through arguments or return values.
 */
public final class Game
{
    /**
     * Set by updateSequence once every key in sequence has been pressed in order on the title
     * screen; nothing here clears it again. During a level it lets cheatHoldTime grow while key 10
     * is held.
     */
    public static boolean sequenceComplete = false;
    /**
     * Copied from DieHard.canvas when runLoop starts. The splash, loader, title and result states
     * drive their frames through its tick and flushFrame, while the level loop paints and flushes
     * directly.
     */
    private static MainCanvas canvas;
    /**
     * The outer loop of runLoop repeats while this is true. Only state 7 clears it, after which
     * runLoop drops the loaded resource tables and returns.
     */
    private static boolean runningGame;
    /**
     * Keeps the inner loops of the title state and the level state running. Inside a level it is
     * cleared when transitionTimer counts down to zero, which ends the level and lets levelResult
     * choose what follows.
     */
    public static boolean levelActive;
    /**
     * paint returns without drawing while this is false. setState sets it from its ready argument,
     * and each state sets it to true only once its images are loaded, so a half-prepared screen is
     * not drawn.
     */
    private static boolean frameReady;
    /**
     * Reset by every setState call. The first paint in draw mode 5 afterwards only fetches the
     * direct graphics and clears the screen to black; later frames draw the level.
     */
    private static boolean directGraphicsReady;
    /**
     * While true, level ticks skip all input and actor simulation and only update the menu and map
     * scroll, and paint draws the menu instead of the playfield overlays. pauseGame sets it and
     * resumeGame clears it.
     */
    public static boolean paused;
    /**
     * When set, level ticks read no player keys and only keep the camera on focusSprite; paint
     * then hides the bottom arrows and draws black bands over the top 8 pixels and the lower part
     * of the playfield.
     */
    public static boolean hudHidden;
    /**
     * Opened together with the pause menu only when mapAvailable is true. With mapImage present it
     * enables map scrolling while paused and map drawing in paint; resumeGame closes it.
     */
    private static boolean mapOpen;
    /**
     * Set instead of loading a map when levelNumber is 127, and cleared on the first unpaused tick
     * of the level loop.
     */
    private static boolean pendingLevelEndFlag;
    /**
     * While true, paint overlays the falling bars from drawBars and suppresses the floating text
     * over floatActor.
     */
    public static boolean showBars;
    /**
     * While true, paint draws only a one-line banner with texts[137]. runLoop sets it around a
     * single frame when leaving the title screen and when level 0 ends.
     */
    private static boolean loading;
    /**
     * Vertical pixel offset into mapImage, kept by the scroll keys between 0 and the image height
     * minus the 66-pixel map window; pauseGame resets it to 0.
     */
    private static short mapScroll;
    /**
     * Bitmask built from the flag constants below. Only level 0 resets it fully; every level start
     * clears just flagHint and flagExtra and recomputes flagBombs and flagHostages.
     */
    public static short playerFlags;
    /**
     * Selects which case of the switch in runLoop runs on the next pass of the outer loop.
     */
    public static int state;
    /**
     * Selects which case paint draws. It is kept apart from state so that a state can keep running
     * while showing another screen, as setState(-1, 2, true) does.
     */
    private static int drawMode;
    /**
     * In draw mode 0, paint raises progress by one per painted frame while it is below
     * maxProgress, and progress sets how much of the logo strip is filled. Both start at 0 when
     * the loader state begins.
     */
    public static int maxProgress;
    private static int progress = 0;
    
    /**
     * Splash images are loaded by the state that shows them. Apart from logoImage and titleImage,
     * each is dropped again with a System.gc call when that state ends, so only one splash image
     * is held at a time.
     */
    private static Image logoImage;
    private static Image titleImage;
    private static Image mosImage;
    private static Image dmImage;
    private static Image foxImage;
    private static Image titleScreen;
    /**
     * Minimap shown in a 66-pixel window while the map is open; rebuilt every time the map key
     * pauses the game.
     */
    private static Image mapImage;
    
    /**
     * healthScale is the byte at frameData[dataRow][dataCol] as loaded. changeHealth(0) later
     * writes displayedHealth scaled by it into that same byte, so full health 200 writes back the
     * loaded value and health 100 writes half of it.
     */
    private static byte healthScale;
    private static byte dataRow;
    private static byte dataCol;
    
    /**
     * Counts down once per unpaused level tick, and reaching zero ends the level. While it is
     * nonzero, movement and action input is ignored, levelResult 3 or 4 spawn monsters every 32
     * ticks, and levelResult 0 narrows the view with drawVignette.
     */
    public static short transitionTimer;
    /**
     * Map-pixel top-left corner of the vignette window used by drawVignette, set at the start of
     * levels above 1 from the player position. These are separate from TileMap.scrollX and
     * TileMap.scrollY.
     */
    public static short vignetteX;
    public static short vignetteY;
    /**
     * -1 means idle. Level 0 counts it down from 50 and then floats text 28 over the player.
     * Levels above 1 start it at 0, and paint counts it up to 80 while the vignette opens; player
     * input waits until it is back at -1. Level 1 starts at -1 and skips both.
     */
    public static short vignetteStep;
    /**
     * Temporary shared by paint, drawVignette and updateTargeting; no value in it is meant to last
     * from one call to the next.
     */
    private static int scratch;
    /**
     * stateTime is -1 while no timer runs. Otherwise every pause or in-game menu adds the time
     * since pauseStart to it, so time spent there is not counted.
     */
    public static long stateTime;
    public static long pauseStart;
    /**
     * Outcome read when the level loop ends. 0 advances to the next level, 1 and 4 replay the same
     * level, 2, 3 and 6 go to the result screen, 5 returns to the title, and 7 jumps to the last
     * unlocked level through the title.
     */
    public static int levelResult;
    /**
     * -1 at level start. While it is above zero, paint counts it down, drawing texts[1] in the
     * corner while it is above 10, and shows message 35 when it reaches zero.
     */
    private static int messageTimer;
    /**
     * floatTimer counts the paint frames left for texts[floatText], drawn 24 pixels above
     * floatActor; showFloatingText sets all three.
     */
    public static short floatTimer;
    public static short floatText;
    public static Actor floatActor;
    /**
     * The actor the camera follows when no target point is set and while hudHidden is on; from
     * each level start it is the player.
     */
    public static Actor focusSprite;
    
    /**
     * Distinct single bits of playerFlags. flagBombs and flagHostages start set when bombsLeft or
     * hostagesLeft is zero, and together they let the alert schedule advance. flagNoAmmoShown is set
     * the first time the empty-ammo message 41 is shown, so that message is not repeated.
     */
    public static short flagBombs = 1;
    public static short flagHostages = 2;
    public static short flagThird = 4;
    public static short flagFourth = 16;
    public static short flagFifth = 32;
    private static short flagNoAmmoShown = 64;
    private static short flagHint = 128;
    private static short flagExtra = 256;
    
    /**
     * Checked by the title loop each frame. When set, it is cleared and menu 10 opens with
     * menuDepth 1.
     */
    public static boolean jumpRequested = false;
    /**
     * Index into the per-level tables LEVEL_BONUSES, LEVEL_ALERTS and levelGoals, which cover
     * levels 0 to 9. For the value 127, state 5 loads no map and skips the unload afterwards.
     */
    public static byte levelNumber;
    /**
     * shotDamage, maxAmmo, bonusG and bonusF are copied at level start into savedShotDamage,
     * savedAmmo, savedBonusG and savedBonusF. They are copied back when a level ends with any
     * result other than 0 or 7, so a failed attempt does not keep changes made during it.
     */
    public static short shotDamage;
    public static byte maxAmmo;
    public static short savedShotDamage;
    private static byte savedAmmo;
    /**
     * Health value the HUD shows. changeHealth(0) moves it step by step toward player.health
     * instead of letting it jump.
     */
    public static short displayedHealth;
    /**
     * Set to 64 when a state-16 actor touches the player, and no further touch sets it while it is
     * nonzero. Its bit 4 makes the player skip updates in alternating runs of four ticks.
     */
    public static short hurtTimer;
    /**
     * bombsLeft, hostagesLeft, bonusF and bonusG are reloaded from LEVEL_BONUSES at every level
     * start. grenades counts throws: it drops by one each time action 6 launches actor kind 11, and
     * a throw can only start while it is above zero.
     */
    public static byte bombsLeft;
    public static byte hostagesLeft;
    public static byte bonusC;
    public static byte grenades;
    /**
     * Spent one at a time by fireShot. Fire input only starts an action while it is above zero,
     * and each level start raises it to at least 25.
     */
    public static short ammo;
    public static byte lives;
    /**
     * Counts ticks that key 0 is held while the player stands idle. It starts at 1 on the press
     * and switches to aiming action 5 once it passes 16; releasing the key earlier throws at once
     * with action 6.
     */
    public static byte throwCharge;
    public static byte bonusF;
    private static byte savedBonusF;
    public static byte bonusG;
    private static byte savedBonusG;
    /**
     * Lowered by one each unpaused tick while above zero, and reset to 0 at level start.
     */
    public static short attackCooldown;
    public static boolean hasFlashlight;
    public static boolean hasKey;
    public static boolean mapAvailable;
    /**
     * Counts the times fireShot acted at actionStep 1; reset at level start.
     */
    private static short shotsFired;
    
    /**
     * Reset to zero at every level start. isGoalMet compares them with per-condition thresholds,
     * and goalText shows them as value/max, capped at max.
     */
    public static byte kills;
    public static byte blastKills;
    public static byte rescues;
    public static byte flashlightsFound;
    public static byte timesSpotted;
    public static byte itemsCollected;
    public static byte hitsTaken;
    
    /**
     * Set by the alert schedule when LEVEL_ALERTS has an entry for the level. While set, paint
     * blinks an icon, and the next press of key 13 shows message alertMessage instead of opening
     * the in-game menu.
     */
    public static boolean pendingAlert;
    public static short alertMessage;
    /**
     * -1 means idle. Otherwise it counts down on ticks that reach the idle-input branch and shows
     * message 0 when it reaches -1.
     */
    public static byte doorTimer;
    public static byte doorFlag;
    /**
     * showProgressBar makes paint draw a 50-pixel bar under the player, filled to progressValue in
     * units of progressMax. showCursor makes paint draw the crosshair; startAim sets it.
     */
    public static boolean showProgressBar;
    public static boolean showCursor;
    public static int progressValue;
    public static int progressMax;
    /**
     * TileMap.actors[0] while a level runs and null between levels. The level loop and paint read
     * it directly, so level setup assigns it before either runs.
     */
    public static Actor player = null;
    
    /**
     * Four bytes per level, read at index levelNumber * 4: offset 0 goes to hostagesLeft, 1 to
     * bombsLeft, 2 to bonusF and 3 to bonusG. For level 2 the bytes at 8 to 11 are 2, 2, 2, 1,
     * giving hostagesLeft 2, bombsLeft 2, bonusF 2 and bonusG 1.
     */
    private static final byte[] LEVEL_BONUSES = new byte[] { 2, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 3, 1, 2, 2, 2, 4, 3, 2, 10, 0, 3, 2, 1, 1, 3, 2, 2, 1, 3, 3, 0, 10, 5, 5, 1, 0, 5, 5 };
    
    /**
     * Counts ticks with key 10 held after sequenceComplete is set. Releasing the key after more
     * than 150 such ticks sets both flag bits, makes the map available and raises bonusC, bonusF,
     * bonusG, ammo and grenades.
     */
    private static int cheatHoldTime;
    /**
     * Map-pixel aim point. updateTargeting sets it to the nearest target or a fallback point, and
     * in player state 5 the direction keys move it 2 pixels per tick, no more than 64 pixels from
     * the player.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Position where the crosshair is drawn. paint moves it halfway toward cursorX and cursorY
     * each frame, so it trails the aim point instead of jumping.
     */
    private static int aimDisplayX;
    private static int aimDisplayY;
    /**
     * -1 means no point. Once a throw sets them, the camera centres midway between the player and
     * this point instead of following focusSprite; level start resets them to -1.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Set by updateTargeting when no target is found and the aim point cannot be reached, and
     * cleared when a target is found.
     */
    private static boolean targetOutOfRange;
    /**
     * Nearest attackable actor chosen by updateTargeting, or null. The player turns toward it
     * during action 3, and fireShot hurts it.
     */
    private static Actor aimTarget;
    
    /**
     * dialogOpen makes paint draw the scrolling text box and sends up, down and keys 12 and 13 to
     * it. inMenu shows the status panel and stops actor simulation. menuToggle picks which of the
     * panel's two pages is shown.
     */
    static boolean dialogOpen = false;
    static boolean inMenu = false;
    static boolean menuToggle = false;
    
    /**
     * Checked at level start: level 5 shows text page 7 while statC is 0, and level 9 shows text
     * page 5 while statA is 0.
     */
    public static byte statA = 0;
    public static byte statB = 0;
    public static byte statC = 0;
    
    /**
     * Maps label ids from GameResources to the values paint uses. For the left label the value
     * indexes texts; for the right label it is passed to drawBoxFooter.
     */
    public static final byte[] iconIds = new byte[] { 57, 58, 59, 60, 62, 58, 57, 58, 58, 57, 57, 57, 57, 57, 58, 57 };
    
    public static byte[][] messageTable = new byte[][] {
        { -1, 67, -1, 1, 0 },
        { 1, 68, -1, 5, 0 },
        { 0, 69, -1, 0, 0 },
        { 1, 71, -1, 8, 0 },
        { -1, 39, -1, 0, 48 },
        { -1, 40, -1, 0, 48 },
        { -1, 41, -1, 0, 48 },
        { -1, 42, -1, 0, 48 },
        { -1, 43, -1, 0, 48 },
        { -1, 44, -1, 0, 48 },
        { -1, 123, -1, 0, 48 },
        { -1, 45, -1, 0, 48 },
        { -1, 72, -1, 0, 0 },
        { -1, 73, -1, 0, 0 },
        { -1, 74, -1, 6, 0 },
        { -1, -1, -1, -1, 0 },
        { -1, -118, -1, -1, 0 },
        { 0, 75, -1, 0, 0 },
        { 0, 76, -1, 0, 0 },
        { 0, 108, -1, 0, 0 },
        { -1, 77, -1, 1, 0 },
        { -1, 78, -1, 1, 0 },
        { 0, 79, -1, 0, 0 },
        { 0, 80, -1, 0, 0 },
        { -1, 46, -1, 0, 48 },
        { 1, 81, -1, 0, 0 },
        { 1, 82, -1, 9, 0 },
        { 0, 86, -1, 0, 0 },
        { 0, 87, -1, 0, 0 },
        { 1, 83, -1, 10, 0 },
        { 1, 84, -1, 11, 0 },
        { 1, 85, -1, 12, 0 },
        { -1, 88, -1, 0, 0 },
        { 2, 81, -1, 0, 0 },
        { 0, 70, -1, 13, 0 },
        { -1, 109, -1, 14, 0 },
        { 0, 113, -1, 15, 0 },
        { 0, 114, -1, 0, 0 },
        { 0, 115, -1, 0, 0 },
        { 0, 116, -1, 0, 0 },
        { 0, 117, -1, 0, 0 },
        { -1, 118, -1, 0, 0 } };
    
    /**
     * alertStep walks through 0, 1, 2, 3 and 4 once per level, and alertTimer counts ticks within a
     * step. The first alert for the level is raised 256 ticks after the level starts, the second
     * 160 ticks after flagBombs and flagHostages are both set.
     */
    private static byte alertStep;
    private static short alertTimer;
    /**
     * Two alert message ids per level, at index levelNumber * 2 and levelNumber * 2 + 1; -1 skips
     * that alert. Level 1 uses 22 and 23.
     */
    private static final byte[] LEVEL_ALERTS = new byte[] { -1, 17, 22, 23, 27, 28, 40, 37, 39, 28, -1, 19, 40, 37, 39, 28, -1, 28, -1, -1 };
    
    /**
     * Allocated lazily by drawBars and nulled by the result state, so the bars start again from
     * the top the next time they are shown.
     */
    private static int[] barHeights;
    private static short[] barSpeeds;
    
    /**
     * Condition ids for the current level, taken from levelGoals, or -1 when the level has fewer.
     * computeScore and the item page of the in-game menu test them through isGoalMet and
     * goalText.
     */
    public static byte goalA;
    public static byte goalB;
    public static byte goalC;
    private static byte goalCount;
    /**
     * One row per level holding one to three condition ids; level 1 uses conditions 8, 9 and 7.
     */
    private static byte[][] levelGoals = new byte[][] { new byte[] { 7 }, new byte[] { 8, 9, 7 }, new byte[] { 11 }, new byte[] { 4, 10, 12 }, new byte[] { 10, 13 }, new byte[] { 9, 16 }, new byte[] { 5, 18, 4 }, new byte[] { 9, 17, 19 }, new byte[] { 17, 15 }, new byte[] { 19 } };
    /**
     * Key codes that updateSequence expects in this order; sequenceIndex is the position of the
     * next expected key.
     */
    private static byte[] sequence = new byte[] { 3, 9, 6, 2, 6, 4, 8, 3 };
    private static byte sequenceIndex = 0;
    
    /**
     * Runs until state 7 ends it. Each pass of the outer loop either services an active
     * TextPainter or runs one state; most states loop internally and pick the next state with
     * setState before control returns to the outer switch. When the loop ends, the shared resource
     * tables are released.
     */
    public static void runLoop()
    {
        loading = false;
        // Every state below draws through this reference, so it is taken before the first state
        // runs.
        canvas = DieHard.canvas;
        runningGame = true;
        // Starts at state 1 with draw mode 1, the first splash. frameReady stays false until that
        // state has loaded its image.
        setState(1, 1, false);
        
        while(runningGame)
        {
            // While a TextPainter is showing, no state runs. The loop only updates the painter,
            // flushes a frame and sleeps 100 ms, giving about ten updates per second until
            // TextPainter.active is cleared.
            if(TextPainter.active)
            {
                if(DieHard.textPainter != null)
                {
                    DieHard.textPainter.update();
                }
                
                canvas.flushFrame();
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception e)
                {
                }
                continue;
            }
            
            switch(state)
            {
                // Loader state. It shows the logo while the canvas animates on its own thread,
                // loads resources and the three animation scripts, records the health-bar entry
                // and moves on to the title.
                case 0:
                {
                    try
                    {
                        // Failing to create either image is ignored, and the field keeps whatever
                        // it held before.
                        logoImage = Image.createImage("/logo.png"); //$NON-NLS-1$
                        titleImage = Image.createImage("/titlede.png"); //$NON-NLS-1$
                    }
                    catch(Exception e)
                    {
                    }
                    
                    // frameReady is set only after the images are created, because draw mode 0
                    // reads logoImage; progress starts at 0 so the logo fill starts empty.
                    frameReady = true;
                    maxProgress = 0;
                    progress = 0;
                    
                    // The canvas runs as a Runnable on a second thread at maximum priority, so
                    // frames keep appearing while GameResources.loadResources blocks this thread.
                    Thread loaderThread = new Thread(canvas);
                    loaderThread.setPriority(Thread.MAX_PRIORITY);
                    loaderThread.start();
                    GameResources.loadResources();
                    // The old script arrays are released and collected before the new 4096-byte
                    // buffer and 255-entry index are made, so the old and new arrays never need
                    // memory at the same time. Resetting scriptEnd and scriptCount makes
                    // loadScript fill them from the start.
                    Animator.scriptData = null;
                    Animator.scriptIndex = null;
                    System.gc();
                    Animator.scriptData = new byte[4096];
                    Animator.scriptIndex = new short[255];
                    Animator.scriptEnd = 0;
                    Animator.scriptCount = 0;
                    // Actor.scripts is sized by Actor.scriptCount and must hold at least three
                    // entries, because the three scripts are loaded into slots 0, 1 and 2 in this
                    // fixed order.
                    Actor.scripts = new int[Actor.scriptCount];
                    Actor.scripts[0] = Animator.loadScript("bruce.scr"); //$NON-NLS-1$
                    Actor.scripts[1] = Animator.loadScript("objects.scr"); //$NON-NLS-1$
                    Actor.scripts[2] = Animator.loadScript("baddies.scr"); //$NON-NLS-1$
                    // dataCol treats each frame entry as six bytes and picks the byte at offset 2;
                    // for an offset value of 3 that is column 20.
                    dataRow = GameResources.frameData[18];
                    dataCol = (byte)(GameResources.frameData[19] * 6 + 2);
                    healthScale = GameResources.frameSets[dataRow][dataCol];
                    // frameReady stays false here, so nothing is drawn until the title state has
                    // loaded its image; canvas.running is cleared only after the state has changed.
                    setState(4, 4, false);
                    canvas.running = false;
                    
                    // wait until the loader thread has finished
                    while(loaderThread.isAlive())
                    {
                    }
                    break;
                }
                
                // Splash state shared by state 1, which shows the image for three seconds and
                // moves to state 2, and state 7, which ends at once and stops the game loop.
                case 1:
                case 7:
                {
                    try
                    {
                        // A failed load is printed, and foxImage keeps its previous value.
                        foxImage = Image.createImage("/fox.png"); //$NON-NLS-1$
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                    // For state 7 the end time is the current time, so the frame loop below runs
                    // only until canvas.currentTime passes it, and the image is dropped almost at
                    // once.
                    long splashEnd = state == 7 ? System.currentTimeMillis() : System.currentTimeMillis() + 3000L;
                    frameReady = true;
                    
                    while(canvas.currentTime < splashEnd)
                    {
                        canvas.syncFrame();
                        canvas.flushFrame();
                    }
                    
                    // The reference is dropped and System.gc requested, so the next splash does
                    // not have to share memory with this one.
                    foxImage = null;
                    
                    if(state == 7)
                    {
                        levelActive = false;
                        runningGame = false;
                    }
                    else
                    {
                        setState(2, 2, false);
                    }
                    
                    System.gc();
                    break;
                }
                
                // Second splash: shows mosImage for two seconds, then goes to state 3.
                case 2:
                {
                    try
                    {
                        mosImage = Image.createImage("/mos.png"); //$NON-NLS-1$
                    }
                    catch(Exception e)
                    {
                    }
                    
                    long splashEnd = System.currentTimeMillis() + 2000L;
                    // -1 keeps state 2 while drawing switches to mode 2 with frameReady true, so
                    // the image shows only after it has been loaded.
                    setState(-1, 2, true);
                    while(canvas.currentTime < splashEnd)
                    {
                        canvas.syncFrame();
                        canvas.flushFrame();
                    }
                    // The state changes with frameReady false before the image is dropped, so
                    // paint stops drawing mode 2 before mosImage becomes null.
                    setState(3, 3, false);
                    
                    mosImage = null;
                    System.gc();
                    break;
                }
                
                // Third splash: works like state 2 but with dmImage, then moves to the loader in
                // state 0.
                case 3:
                {
                    try
                    {
                        dmImage = Image.createImage("/dm.png"); //$NON-NLS-1$
                    }
                    catch(Exception e)
                    {
                    }
                    
                    long splashEnd = System.currentTimeMillis() + 2000L;
                    setState(-1, 3, true);
                    while(canvas.currentTime < splashEnd)
                    {
                        canvas.syncFrame();
                        canvas.flushFrame();
                    }
                    // As in state 2, painting is switched off before dmImage is released.
                    setState(0, 0, false);
                    
                    dmImage = null;
                    System.gc();
                    break;
                }
                
                // Title state. It loads the title screen from the resource data, lays out and
                // opens menu 0, starts tune 0 and runs the menu until levelActive is cleared.
                case 4:
                    try
                    {
                        // readResource returns raw bytes, so the image is decoded from the whole
                        // array.
                        byte[] imgData = GameResources.readResource("title.png"); //$NON-NLS-1$
                        titleScreen = Image.createImage(imgData, 0, imgData.length);
                        levelActive = true;
                        frameReady = true;
                        // The layout fields are set between two setMenu(0) calls; footerH
                        // leaves 4 pixels between menu lines.
                        GameResources.setMenu(0);
                        GameResources.menuDepth = 0;
                        GameResources.footerH = GameResources.font.height + 4;
                        GameResources.panelX = 4;
                        GameResources.panelY = 12;
                        GameResources.panelW = 70;
                        GameResources.panelH = 85;
                        GameResources.textX = 4;
                        GameResources.textY = 12;
                        GameResources.setMenu(0);
                        GameResources.stopSounds();
                        GameResources.playEffect(0);
                    }
                    catch(Exception e)
                    {
                    }
                    
                    // Each pass checks the key sequence, ticks the canvas, updates keys, the menu
                    // and GameResources and then flushes a frame. Nothing is updated while the
                    // canvas is not shown.
                    while(levelActive)
                    {
                        if(TextPainter.active)
                        {
                            if(DieHard.textPainter != null)
                            {
                                DieHard.textPainter.update();
                            }
                            
                            canvas.flushFrame();
                            try
                            {
                                Thread.sleep(100L);
                            }
                            catch(Exception e)
                            {
                            }
                            continue;
                        }
                        
                        if(MainCanvas.shown)
                        {
                            updateSequence();
                            canvas.syncFrame();
                            MainCanvas.updateKeys();
                            GameResources.handleInput();
                            GameResources.startQueuedSound();
                            canvas.flushFrame();
                            // The request is cleared first, so menu 10 opens only once per
                            // request.
                            if(jumpRequested)
                            {
                                jumpRequested = false;
                                GameResources.menuDepth = 1;
                                GameResources.setMenu(10);
                            }
                        }
                    }
                    
                    // One frame is drawn with loading set, so the banner shows while the level
                    // loads; then the menu is cleared and the title image released.
                    loading = true;
                    canvas.flushFrame();
                    loading = false;
                    GameResources.stopSounds();
                    titleScreen = null;
                    break;
                
                // Level state. It sets up the level, waits for the help screen, runs the level
                // loop until levelActive is cleared, and then uses levelResult to pick the next
                // state and save progress.
                case 5:
                {
                    // For levelNumber 127 no map is loaded and none of the per-level fields are
                    // reset.
                    if(levelNumber != 127)
                    {
                        byte level = levelNumber;
                        
                        // Seven particles are reset to x 128, with y stepping down by 10 from 96
                        // (96, 86 and so on to 36), all at speed 4 and size 2.
                        GameResources.menuX = new int[7];
                        GameResources.menuY = new int[7];
                        GameResources.menuSpeed = new int[7];
                        GameResources.menuState = new int[7];
                        GameResources.menuTimer = new int[7];
                        GameResources.menuIcon = new int[7];
                        GameResources.menuValue = new int[7];
                        GameResources.panelX = 12;
                        GameResources.panelY = 20;
                        
                        for(int idx = 0; idx < GameResources.menuX.length; idx++)
                        {
                            GameResources.menuX[idx] = 128;
                            GameResources.menuY[idx] = 96 - idx * 10;
                            GameResources.menuSpeed[idx] = 4;
                            GameResources.menuTimer[idx] = 0;
                            GameResources.menuIcon[idx] = 0;
                            GameResources.menuState[idx] = 0;
                            GameResources.menuValue[idx] = 2;
                        }
                        
                        System.gc();
                        System.out.println("Load level:" + level); //$NON-NLS-1$
                        // The map resource name is "m" followed by the level number, such as "m3"
                        // for level 3.
                        TileMap.loadMap("m" + level); //$NON-NLS-1$
                        TileMap.initActors();
                        // Slot 0 is set up as the player: its legs play 0, a new arms animator
                        // from the default set plays 7, it faces direction 4 and starts with
                        // health 200.
                        TileMap.actors[0].active = true;
                        TileMap.actors[0].legsAnim.play((byte)0, (byte)0);
                        TileMap.actors[0].armsAnim = new Animator(Animator.defaultSet);
                        TileMap.actors[0].armsAnim.play((byte)7, (byte)0);
                        TileMap.actors[0].solid = true;
                        TileMap.actors[0].direction = 4;
                        TileMap.actors[0].health = 200;
                        // 20865 equals 0x5181. It includes bit 0x4000, which turns on tile
                        // collision in the movement code, and bit 0x100, which keeps the actor
                        // from being put back into the map data when it is far outside the view.
                        TileMap.actors[0].flags = 20865;
                        // Tile coordinates become pixels by shifting 3 and then 8.8 fixed point by
                        // shifting 8. Tile 10 gives 80 pixels and fixedX 20480, and posX recovers
                        // 80.
                        TileMap.actors[0].fixedX = TileMap.startTileX << 3 << 8;
                        TileMap.actors[0].fixedY = TileMap.startTileY << 3 << 8;
                        TileMap.actors[0].posX = TileMap.actors[0].fixedX >> 8;
                        TileMap.actors[0].posY = TileMap.actors[0].fixedY >> 8;
                        
                        // From level 2 on, the vignette window starts 19 pixels left of and 27
                        // pixels above the player, and vignetteStep 0 makes paint open it. Levels
                        // 0 and 1 start with it idle.
                        if(level > 1)
                        {
                            vignetteStep = 0;
                            vignetteX = (short)(TileMap.actors[0].posX - 19);
                            vignetteY = (short)(TileMap.actors[0].posY - 27);
                        }
                        else
                        {
                            vignetteStep = -1;
                        }
                        
                        // Following the player and then copying the view straight into the camera
                        // makes the first frame start on the player instead of panning there.
                        TileMap.centerOnActor(TileMap.actors[0]);
                        TileMap.cameraX = TileMap.viewX;
                        TileMap.cameraY = TileMap.viewY;
                        
                        // The sprite list is reset and given fresh 64-entry arrays before
                        // updateVisibleTiles(true) fills it for the new map.
                        TileMap.spriteCount = 0;
                        TileMap.spriteHead = 0;
                        TileMap.spriteX = new short[64];
                        TileMap.spriteY = new short[64];
                        TileMap.spriteDepth = new short[64];
                        TileMap.spriteImageIndex = new byte[64];
                        TileMap.spriteSrcX = new short[64];
                        TileMap.spriteSrcY = new short[64];
                        TileMap.spriteW = new byte[64];
                        TileMap.spriteH = new byte[64];
                        TileMap.spriteFlags = new byte[64];
                        TileMap.spriteNext = new byte[64];
                        TileMap.updateVisibleTiles(true);
                        
                        // Level 0 starts a new game, so the carried-over stats are set to their
                        // starting values here; later levels keep what the previous level left.
                        if(levelNumber == 0)
                        {
                            playerFlags = 0;
                            shotDamage = 25;
                            maxAmmo = 18;
                            ammo = 15;
                            lives = 3;
                            bonusC = 0;
                            grenades = 0;
                            hasFlashlight = false;
                            bonusF = 0;
                            bonusG = 0;
                            hasKey = false;
                        }
                        else if(levelNumber == 1)
                        {
                            bonusG = 1;
                        }
                        
                        floatTimer = 0;
                        floatText = 0;
                        floatActor = null;
                        focusSprite = null;
                        // Only these two bits are cleared on every level. flagNoAmmoShown and the
                        // other bits carry over until level 0 resets playerFlags.
                        playerFlags &= ~(flagHint | flagExtra);
                        MainCanvas.tickCount = 0;
                        attackCooldown = 0;
                        shotsFired = 0;
                        kills = 0;
                        blastKills = 0;
                        rescues = 0;
                        flashlightsFound = 0;
                        itemsCollected = 0;
                        timesSpotted = 0;
                        hitsTaken = 0;
                        alertStep = 0;
                        alertTimer = 0;
                        hurtTimer = 0;
                        Actor.pickedIndex = -1;
                        // Level flags start cleared, so no menu, map, text or transition state
                        // carries over from the previous level.
                        pendingLevelEndFlag = false;
                        paused = false;
                        showBars = false;
                        levelActive = true;
                        mapOpen = false;
                        hudHidden = false;
                        transitionTimer = 0;
                        // displayedHealth takes the player's current health, so the HUD starts at
                        // that value instead of animating from an old one.
                        displayedHealth = (player = TileMap.actors[0]).health;
                        focusSprite = player;
                        player.health = 200;
                        bonusC = 0;
                        mapAvailable = false;
                        cheatHoldTime = 0;
                        levelResult = 0;
                        targetX = -1;
                        targetY = -1;
                        // Example for level 3: the bytes at 12 to 15 are 3, 1, 2, 2, giving
                        // bombsLeft 1, hostagesLeft 3, bonusF 2 and bonusG 2.
                        bombsLeft = LEVEL_BONUSES[(levelNumber << 2) + 1];
                        hostagesLeft = LEVEL_BONUSES[levelNumber << 2];
                        bonusF = LEVEL_BONUSES[(levelNumber << 2) + 2];
                        bonusG = LEVEL_BONUSES[(levelNumber << 2) + 3];
                        // Snapshot that is restored when the level ends with any result other than
                        // 0 or 7.
                        savedShotDamage = shotDamage;
                        savedAmmo = maxAmmo;
                        savedBonusG = bonusG;
                        savedBonusF = bonusF;
                        
                        // A level whose bombsLeft or hostagesLeft is zero starts with the matching
                        // bit already set, so the second scheduled alert waits only on the bits
                        // that are still clear.
                        if(bombsLeft == 0)
                        {
                            playerFlags |= flagBombs;
                        }
                        else
                        {
                            playerFlags &= ~flagBombs;
                        }
                        
                        if(hostagesLeft == 0)
                        {
                            playerFlags |= flagHostages;
                        }
                        else
                        {
                            playerFlags &= ~flagHostages;
                        }
                        
                        // Aim, alert, combo and door state start idle: progressMax 100,
                        // progressValue -1 and doorTimer -1.
                        showProgressBar = false;
                        showCursor = false;
                        progressMax = 100;
                        progressValue = -1;
                        pendingAlert = false;
                        throwCharge = 0;
                        doorTimer = -1;
                        doorFlag = 0;
                        // Example: level 6 has conditions 5, 18 and 4, giving goalA 5, goalB 18
                        // and goalC 4. A level with one condition leaves goalB and goalC at -1.
                        goalCount = (byte)levelGoals[levelNumber].length;
                        goalC = -1;
                        goalB = -1;
                        goalA = -1;
                        
                        if(goalCount != 0)
                        {
                            if(goalCount >= 1)
                            {
                                goalA = levelGoals[levelNumber][0];
                            }
                            
                            if(goalCount >= 2)
                            {
                                goalB = levelGoals[levelNumber][1];
                            }
                            
                            // goalC is filled only when there are exactly three conditions, the
                            // longest row levelGoals holds.
                            if(goalCount == 3)
                            {
                                goalC = levelGoals[levelNumber][2];
                            }
                        }
                        
                        hasFlashlight = false;
                        
                        // Each level start guarantees at least 25 ammo; higher values carry
                        // over.
                        if(ammo < 25)
                        {
                            ammo = 25;
                        }
                        
                        // Level 0 starts its 50-tick countdown here, replacing the -1 set above.
                        if(levelNumber == 0)
                        {
                            vignetteStep = 50;
                        }
                        
                        // The loop below only flushes a frame every 100 ms until showHelp is
                        // cleared.
                        MainCanvas.showHelp = true;
                        
                        // Each bit of the stored "mapopen" value belongs to one level. For level 3
                        // the test uses bit value 8, and a set bit makes the map available from
                        // the start.
                        int openMaps = Settings.getInt("mapopen"); //$NON-NLS-1$
                        
                        if((openMaps & 1 << levelNumber) != 0)
                        {
                            mapAvailable = true;
                        }
                    }
                    else
                    {
                        pendingLevelEndFlag = true;
                        levelActive = true;
                    }
                    
                    // State 5 is kept and draw mode 5 chosen with frameReady false; the level loop
                    // sets frameReady before its first paint.
                    setState(5, 5, false);
                    
                    while(MainCanvas.showHelp)
                    {
                        canvas.flushFrame();
                        try
                        {
                            Thread.sleep(100L);
                        }
                        catch(Exception e)
                        {
                        }
                    }
                    
                    // These texts are started before the level loop begins, and the loop then
                    // services the TextPainter until it closes.
                    if(levelNumber == 5 && statC == 0)
                    {
                        DieHard.textPainter = null;
                        TextPainter.active = true;
                        DieHard.textPainter = new TextPainter();
                        DieHard.textPainter.show(7, null, null, null, false, 0);
                    }
                    
                    if(levelNumber == 9 && statA == 0)
                    {
                        DieHard.textPainter = null;
                        TextPainter.active = true;
                        DieHard.textPainter = new TextPainter();
                        DieHard.textPainter.show(5, null, null, null, false, 0);
                    }
                    
                    // -1 marks both the timer and the message countdown as idle.
                    stateTime = -1L;
                    messageTimer = -1;
                    
                    // One pass is one tick. It updates the canvas and keys, runs input and
                    // simulation unless paused, updates GameResources, then paints and flushes
                    // directly to the screen.
                    while(levelActive)
                    {
                        if(TextPainter.active)
                        {
                            if(DieHard.textPainter != null)
                            {
                                DieHard.textPainter.update();
                            }
                            
                            canvas.flushFrame();
                            try
                            {
                                Thread.sleep(100L);
                            }
                            catch(Exception e)
                            {
                            }
                            continue;
                        }
                        
                        try
                        {
                            // While the canvas is hidden, the tick is skipped after a 100 ms
                            // sleep, so the level does not advance.
                            if(!MainCanvas.shown)
                            {
                                try
                                {
                                    Thread.sleep(100L);
                                }
                                catch(Exception e)
                                {
                                }
                                continue;
                            }
                            
                            // The canvas and keys are updated even while paused, so the pause menu
                            // still sees key changes.
                            canvas.syncFrame();
                            MainCanvas.updateKeys();
                            
                            if(!paused)
                            {
                                // The decrement that reaches zero ends the level at once, before
                                // any input or simulation for that tick. With levelResult 3 or 4,
                                // monsters spawn near the player whenever the remaining count is a
                                // multiple of 32, such as 64 and 32.
                                if(transitionTimer > 0)
                                {
                                    if(--transitionTimer == 0)
                                    {
                                        levelActive = false;
                                        break;
                                    }
                                    if((levelResult == 3 || levelResult == 4) && (transitionTimer & 0x1f) == 0)
                                    {
                                        TileMap.spawnExplosion(player.posX + GameResources.randomRange(-32, 32), player.posY + GameResources.randomRange(0, 32));
                                    }
                                }
                                
                                // The flag set for level 127 is consumed on the first unpaused
                                // tick.
                                if(pendingLevelEndFlag)
                                {
                                    pendingLevelEndFlag = false;
                                }
                                
                                // Schedule that raises the level's two alerts; it is skipped
                                // entirely while the in-game menu is open.
                                stepCheck:
                                {
                                    if(!inMenu)
                                    {
                                        switch(alertStep)
                                        {
                                            // State 0 runs once per level and arms the 256-tick
                                            // wait for the first alert.
                                            case 0:
                                                alertStep++;
                                                alertTimer = 256;
                                                break stepCheck;
                                            
                                            case 1:
                                                if(--alertTimer == 0)
                                                {
                                                    alertStep++;
                                                    
                                                    // -1 in LEVEL_ALERTS means no alert, but the
                                                    // step still advances.
                                                    if(LEVEL_ALERTS[levelNumber << 1] != -1)
                                                    {
                                                        pendingAlert = true;
                                                        alertMessage = LEVEL_ALERTS[levelNumber << 1];
                                                    }
                                                }
                                                break stepCheck;
                                            
                                            case 2:
                                                // Both bits must be set together, tested with one
                                                // mask, before the 160-tick wait for the second
                                                // alert is armed.
                                                if((playerFlags & (flagBombs | flagHostages)) == (flagBombs | flagHostages))
                                                {
                                                    alertStep++;
                                                    alertTimer = 160;
                                                    break stepCheck;
                                                }
                                                // otherwise the countdown below still runs
                                                break;
                                            
                                            case 3:
                                                break;
                                            
                                            default:
                                                break stepCheck;
                                        }
                                        
                                        // Counts down the armed wait. At zero the state moves past
                                        // 3, and the second alert, if the table has one, is
                                        // raised.
                                        if(--alertTimer == 0)
                                        {
                                            alertStep++;
                                            if(LEVEL_ALERTS[(levelNumber << 1) + 1] != -1)
                                            {
                                                pendingAlert = true;
                                                alertMessage = LEVEL_ALERTS[(levelNumber << 1) + 1];
                                            }
                                        }
                                    }
                                }
                                
                                if(attackCooldown > 0)
                                {
                                    attackCooldown--;
                                }
                                
                                if(levelNumber == 0)
                                {
                                    // With vignetteStep starting at 50, the 51st tick brings it
                                    // to -1 and floats text 28 over the player for five frames.
                                    if(vignetteStep >= 0 && --vignetteStep == -1)
                                    {
                                        showFloatingText((byte)28);
                                    }
                                }
                                
                                // input is only handled once the intro zoom of later levels has finished
                                if((levelNumber == 0 || vignetteStep == -1) && (player.flags & 0x40) == 0)
                                {
                                    // Reached only while the player lacks bit 0x40, the same bit
                                    // that makes changeHealth ignore damage. With hudHidden set,
                                    // no keys are read and the camera just follows focusSprite.
                                    if(hudHidden)
                                    {
                                        TileMap.centerOnActor(focusSprite);
                                    }
                                    else
                                    {
                                        // Pressing key 10 restarts the hold count, and holding it
                                        // counts ticks only after sequenceComplete. Releasing it
                                        // after more than 150 ticks applies the values below once,
                                        // and the count is then cleared.
                                        if(MainCanvas.isJustPressed(10))
                                        {
                                            cheatHoldTime = 0;
                                        }
                                        
                                        if(MainCanvas.isHeld(10))
                                        {
                                            if(sequenceComplete)
                                            {
                                                cheatHoldTime++;
                                            }
                                        }
                                        else
                                        {
                                            if(cheatHoldTime > 150)
                                            {
                                                playerFlags |= flagBombs;
                                                playerFlags |= flagHostages;
                                                mapAvailable = true;
                                                bonusC = 5;
                                                bonusF = 5;
                                                bonusG = 5;
                                                ammo = 100;
                                                grenades = 15;
                                            }
                                            
                                            cheatHoldTime = 0;
                                        }
                                        
                                        // While the in-game menu is open, key 10 flips between its
                                        // two pages and key 13 closes it. The time since
                                        // pauseStart is added to a running timer, so time spent in
                                        // the menu is not counted.
                                        if(inMenu)
                                        {
                                            if(MainCanvas.isJustPressed(10))
                                            {
                                                menuToggle = !menuToggle;
                                            }
                                            
                                            if(MainCanvas.isJustPressed(13))
                                            {
                                                if(stateTime != -1L)
                                                {
                                                    stateTime += System.currentTimeMillis() - pauseStart;
                                                }
                                                menuToggle = false;
                                                inMenu = false;
                                            }
                                        }
                                        else if(dialogOpen && !GameResources.textTimed)
                                        {
                                            if(MainCanvas.anyHeld(MainCanvas.keysTop))
                                            {
                                                GameResources.scrollBox((byte)0);
                                            }
                                            else if(MainCanvas.anyHeld(MainCanvas.keysBottom))
                                            {
                                                GameResources.scrollBox((byte)1);
                                            }
                                            
                                            if(MainCanvas.isJustPressed(12))
                                            {
                                                GameResources.chooseOption((byte)0);
                                            }
                                            
                                            if(MainCanvas.isJustPressed(13))
                                            {
                                                GameResources.chooseOption((byte)1);
                                            }
                                        }
                                        else if(pendingAlert && MainCanvas.isJustPressed(13))
                                        {
                                            pendingAlert = false;
                                            GameResources.openBoxDefault(alertMessage, 96, 56, 5);
                                        }
                                        else if(MainCanvas.isJustPressed(13))
                                        {
                                            pauseStart = System.currentTimeMillis();
                                            inMenu = true;
                                            
                                            GameResources.resetMenuItem(3, false);
                                            GameResources.resetMenuItem(4, false);
                                            GameResources.resetMenuItem(2, false);
                                            GameResources.resetMenuItem(1, false);
                                            GameResources.resetMenuItem(0, false);
                                            TextPainter.active = true;
                                            DieHard.textPainter = null;
                                            DieHard.textPainter = new TextPainter();
                                            DieHard.textPainter.show(0, null, null, null, false, 1);
                                        }
                                        else if(MainCanvas.isJustPressed(12))
                                        {
                                            // Key 12 always pauses with menu 7. The minimap is
                                            // rebuilt each time, but it is shown only when the
                                            // level's map is available. The old reference is
                                            // cleared before the build so the old image can be
                                            // collected first.
                                            pauseGame();
                                            mapImage = null;
                                            mapImage = TileMap.buildMinimap();
                                            if(mapAvailable)
                                            {
                                                mapOpen = true;
                                            }
                                        }
                                        else
                                        {
                                            // The door countdown and the hurt cooldown run only on
                                            // ticks that reach this branch, so they stop while a
                                            // menu, text box or alert takes the tick.
                                            if(doorTimer >= 0 && --doorTimer == -1)
                                            {
                                                GameResources.openBoxDefault(0, 96, 56, 5);
                                            }
                                            
                                            if(hurtTimer > 0)
                                            {
                                                hurtTimer--;
                                            }
                                            
                                            if(transitionTimer == 0)
                                            {
                                                // Player state 5 aims with the cursor, where the
                                                // direction keys move the cursor instead, so no
                                                // direction is read.
                                                if(player.state != 5)
                                                {
                                                    // Directions run clockwise from 0 for up through 7
                                                    // for up-left, and -1 means none. Up wins over down
                                                    // and left over right when both are held.
                                                    byte dir;
                                                    if(MainCanvas.anyHeld(MainCanvas.keysTop))
                                                    {
                                                        if(MainCanvas.anyHeld(MainCanvas.keysLeft))
                                                        {
                                                            dir = 7;
                                                        }
                                                        else
                                                        {
                                                            if(MainCanvas.anyHeld(MainCanvas.keysRight))
                                                            {
                                                                dir = 1;
                                                            }
                                                            else
                                                            {
                                                                dir = 0;
                                                            }
                                                        }
                                                    }
                                                    else
                                                    {
                                                        if(MainCanvas.anyHeld(MainCanvas.keysBottom))
                                                        {
                                                            if(MainCanvas.anyHeld(MainCanvas.keysLeft))
                                                            {
                                                                dir = 5;
                                                            }
                                                            else
                                                            {
                                                                if(MainCanvas.anyHeld(MainCanvas.keysRight))
                                                                {
                                                                    dir = 3;
                                                                }
                                                                else
                                                                {
                                                                    dir = 4;
                                                                }
                                                            }
                                                        }
                                                        else
                                                        {
                                                            if(MainCanvas.anyHeld(MainCanvas.keysLeft))
                                                            {
                                                                dir = 6;
                                                            }
                                                            else
                                                            {
                                                                if(MainCanvas.anyHeld(MainCanvas.keysRight))
                                                                {
                                                                    dir = 2;
                                                                }
                                                                else
                                                                {
                                                                    dir = -1;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    
                                                    // Releasing all directions stops movement: state 1
                                                    // returns to 0 and state 4 to 3, with the matching
                                                    // animations.
                                                    if(dir == -1)
                                                    {
                                                        if(player.state == 1)
                                                        {
                                                            player.armsAnim.play((byte)7);
                                                            player.legsAnim.play((byte)0);
                                                            player.state = 0;
                                                        }
                                                        else
                                                        {
                                                            if(player.state == 4)
                                                            {
                                                                player.armsAnim.play((byte)7);
                                                                player.state = 3;
                                                            }
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // Only a direction equal to the facing starts
                                                        // walking, so a new direction first just turns the
                                                        // player, and walking starts on a later tick if the
                                                        // key still matches. State 2 never turns.
                                                        // setWalkVelocity is skipped in states 2 and 7 when
                                                        // the direction matches, and in states 1 and 2 when
                                                        // it differs.
                                                        if(dir == player.direction)
                                                        {
                                                            if(player.state == 0)
                                                            {
                                                                player.armsAnim.play((byte)8);
                                                                player.legsAnim.play((byte)1);
                                                                player.state = 1;
                                                                player.setWalkVelocity((short)320, (short)240);
                                                            }
                                                            else if(player.state == 3)
                                                            {
                                                                player.armsAnim.play((byte)8);
                                                                player.state = 4;
                                                                player.setWalkVelocity((short)320, (short)240);
                                                            }
                                                            else if(player.state != 2 && player.state != 7)
                                                            {
                                                                player.setWalkVelocity((short)320, (short)240);
                                                            }
                                                        }
                                                        else
                                                        {
                                                            if(player.state != 2)
                                                            {
                                                                player.direction = dir;
                                                            }
                                                            
                                                            if(player.state != 1 && player.state != 2)
                                                            {
                                                                player.setWalkVelocity((short)320, (short)240);
                                                            }
                                                        }
                                                    }
                                                }
                                                
                                                // Per-state player actions. They are checked after
                                                // movement, so a state changed above is handled on
                                                // the same tick.
                                                switch(player.state)
                                                {
                                                    case 0:
                                                        // With ammo, fire starts action 3 and the aim.
                                                        // Without ammo, message 41 appears only the first
                                                        // time, because flagNoAmmoShown stays set
                                                        // afterwards.
                                                        if(MainCanvas.anyHeld(MainCanvas.keysFire))
                                                        {
                                                            if(ammo > 0)
                                                            {
                                                                player.setAction((byte)3);
                                                                startAim();
                                                            }
                                                            else if((playerFlags & flagNoAmmoShown) == 0)
                                                            {
                                                                playerFlags |= flagNoAmmoShown;
                                                                System.out.println("wtf:56"); //$NON-NLS-1$
                                                                GameResources.openBoxDefault(41, 96, 56, 5);
                                                            }
                                                        }
                                                        else if(throwCharge != 0)
                                                        {
                                                            // A hold on key 0 started on an earlier tick counts
                                                            // up each tick. From 1 on the press, it passes 16
                                                            // after 16 more held ticks and switches to action 5;
                                                            // releasing earlier throws at once at the nearest
                                                            // target or aim point.
                                                            if(MainCanvas.isHeld(0))
                                                            {
                                                                throwCharge++;
                                                                
                                                                if(throwCharge > 16)
                                                                {
                                                                    player.setAction((byte)5);
                                                                    throwCharge = 0;
                                                                }
                                                            }
                                                            else
                                                            {
                                                                player.setAction((byte)6);
                                                                // The aim is refreshed first, so the throw target
                                                                // copied below is current.
                                                                updateTargeting(40);
                                                                targetX = cursorX;
                                                                targetY = cursorY;
                                                                throwCharge = 0;
                                                            }
                                                        }
                                                        else
                                                        {
                                                            if(MainCanvas.isJustPressed(0) && grenades > 0)
                                                            {
                                                                throwCharge++;
                                                            }
                                                        }
                                                        break;
                                                    
                                                    // While walking, fire starts action 4, starts the
                                                    // aim only if it is not already on, and then
                                                    // refreshes the target.
                                                    case 1:
                                                        if(MainCanvas.anyHeld(MainCanvas.keysFire))
                                                        {
                                                            if(ammo > 0)
                                                            {
                                                                player.setAction((byte)4);
                                                                if(!showCursor)
                                                                {
                                                                    startAim();
                                                                }
                                                                updateTargeting(40);
                                                            }
                                                            else if((playerFlags & flagNoAmmoShown) == 0)
                                                            {
                                                                playerFlags |= flagNoAmmoShown;
                                                                GameResources.openBoxDefault(41, 96, 56, 5);
                                                            }
                                                        }
                                                        break;
                                                    
                                                    case 3:
                                                        // actionStep 4 marks the end of the action, which
                                                        // returns the player to idle action 0.
                                                        if(player.actionStep == 4)
                                                        {
                                                            player.setAction((byte)0);
                                                        }
                                                        else
                                                        {
                                                            // At actionStep 2 the action moves to step 3 once
                                                            // fire is released or ammo runs out, and bit 0x20
                                                            // is set on the player. On steps other than 3,
                                                            // fireShot runs every tick but acts only at step
                                                            // 1.
                                                            if(player.actionStep == 2 && (!MainCanvas.anyHeld(MainCanvas.keysFire) || ammo == 0))
                                                            {
                                                                player.actionStep = 3;
                                                                player.flags |= 0x20;
                                                            }
                                                            
                                                            if(player.actionStep != 3)
                                                            {
                                                                fireShot();
                                                                
                                                                if(aimTarget != null)
                                                                {
                                                                    player.turnToActor(aimTarget);
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    
                                                    // Same as state 3 for the walking action 4, except
                                                    // that it returns to walking action 1 and does not
                                                    // turn toward the target.
                                                    case 4:
                                                        if(player.actionStep != 4)
                                                        {
                                                            if(player.actionStep == 2 && (!MainCanvas.anyHeld(MainCanvas.keysFire) || ammo == 0))
                                                            {
                                                                player.actionStep = 3;
                                                                player.flags |= 0x20;
                                                            }
                                                            
                                                            if(player.actionStep != 3)
                                                            {
                                                                fireShot();
                                                            }
                                                        }
                                                        else
                                                        {
                                                            player.setAction((byte)1);
                                                        }
                                                        break;
                                                    
                                                    case 5:
                                                        // The cursor moves 2 pixels per tick and is clamped
                                                        // to 64 pixels from the player on each axis. A fire
                                                        // click throws at it, and key 0 cancels back to
                                                        // idle.
                                                        player.turnTo(cursorX, cursorY);
                                                        if(MainCanvas.anyJustPressed(MainCanvas.keysFire))
                                                        {
                                                            player.setAction((byte)6);
                                                            targetX = cursorX;
                                                            targetY = cursorY;
                                                        }
                                                        else if(MainCanvas.isJustPressed(0))
                                                        {
                                                            throwCharge = 0;
                                                            player.setAction((byte)0);
                                                        }
                                                        else
                                                        {
                                                            if(MainCanvas.anyHeld(MainCanvas.keysLeft))
                                                            {
                                                                cursorX -= 2;
                                                                if(cursorX < player.posX - 64)
                                                                {
                                                                    cursorX = player.posX - 64;
                                                                }
                                                            }
                                                            if(MainCanvas.anyHeld(MainCanvas.keysRight))
                                                            {
                                                                cursorX += 2;
                                                                if(cursorX > player.posX + 64)
                                                                {
                                                                    cursorX = player.posX + 64;
                                                                }
                                                            }
                                                            if(MainCanvas.anyHeld(MainCanvas.keysTop))
                                                            {
                                                                cursorY -= 2;
                                                                if(cursorY < player.posY - 64)
                                                                {
                                                                    cursorY = player.posY - 64;
                                                                }
                                                            }
                                                            if(MainCanvas.anyHeld(MainCanvas.keysBottom))
                                                            {
                                                                cursorY += 2;
                                                                if(cursorY > player.posY + 64)
                                                                {
                                                                    cursorY = player.posY + 64;
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    
                                                    case 6:
                                                        // At actionStep 1 one throw is spent, and actor kind
                                                        // 11 is launched with 1/18 of the distance to the
                                                        // target per tick in 8.8 fixed point. A target 90
                                                        // pixels to the right gives 5 pixels per tick, velX
                                                        // 1280. velX and targetVelX are equal, so the easing
                                                        // below keeps that speed.
                                                        if(player.actionStep == 1)
                                                        {
                                                            grenades--;
                                                            GameResources.resetMenuItem(1, true);
                                                            Actor mortar = TileMap.spawnActor(11, player.posX, player.posY, -1, -1, false);
                                                            if(mortar != null)
                                                            {
                                                                mortar.velX = mortar.targetVelX = (targetX - player.posX) / 18 << 8;
                                                                mortar.velY = mortar.targetVelY = (targetY - player.posY) / 18 << 8;
                                                            }
                                                            player.setAction((byte)0);
                                                        }
                                                        break;
                                                    
                                                    case 7:
                                                        // The landing step picks walking action 1 if the
                                                        // player still has a target velocity, otherwise idle
                                                        // action 0.
                                                        if(player.actionStep == 1)
                                                        {
                                                            if(player.targetVelX != 0 || player.targetVelY != 0)
                                                            {
                                                                player.setAction((byte)1);
                                                            }
                                                            else
                                                            {
                                                                player.setAction((byte)0);
                                                            }
                                                        }
                                                        break;
                                                    
                                                    default:
                                                        break;
                                                }
                                                
                                                // In state 5 the camera centres halfway between the
                                                // player and the cursor. With a target point set it
                                                // centres halfway between the player and that point;
                                                // otherwise it follows focusSprite. A player at x
                                                // 100 and a point at x 160 put the centre at 130.
                                                if(player.state == 5)
                                                {
                                                    TileMap.centerCamera(player.posX + cursorX >> 1, player.posY + cursorY >> 1);
                                                }
                                                else
                                                {
                                                    if(targetX == -1)
                                                    {
                                                        TileMap.centerOnActor(focusSprite);
                                                    }
                                                    else
                                                    {
                                                        TileMap.centerCamera(player.posX + targetX >> 1, player.posY + targetY >> 1);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                
                                // Actors are simulated only when no untimed text box and no
                                // in-game menu is open.
                                if((!dialogOpen || GameResources.textTimed) && !inMenu)
                                {
                                    // On frames where frameTick is 0, every map entry (three bytes
                                    // each) whose third byte is above 1 counts down, and reaching
                                    // 1 sets it to 0. A value of 60 reaches 0 after 59 such
                                    // frames; 0, 1 and negative values stay as they are.
                                    if(MainCanvas.frameTick == 0)
                                    {
                                        for(int i = 0; i < TileMap.layerData.length; i++)
                                        {
                                            for(int j = 0; j < TileMap.layerData[i].length; j += 3)
                                            {
                                                if(TileMap.layerData[i][j + 2] > 1)
                                                {
                                                    TileMap.layerData[i][j + 2]--;
                                                    if(TileMap.layerData[i][j + 2] == 1)
                                                    {
                                                        TileMap.layerData[i][j + 2] = 0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    
                                    // The sprite list is rebuilt from scratch every tick before
                                    // actors are moved.
                                    TileMap.spriteCount = 0;
                                    TileMap.spriteHead = 0;
                                    TileMap.updateVisibleTiles(false);
                                    
                                    // The fixed 48 actor slots are walked in order, skipping
                                    // inactive ones.
                                    for(int i = 0; i < 48; i++)
                                    {
                                        if(!TileMap.actors[i].active)
                                        {
                                            continue;
                                        }
                                        
                                        Actor act = TileMap.actors[i];
                                        
                                        // Actors with bit 0x1000 check contact with the player
                                        // each tick; the player itself is excluded.
                                        if(act != player && act.active && act.visible && (act.flags & 0x1000) != 0)
                                        {
                                            act.touches(player);
                                        }
                                        
                                        // Animation updates may clear act.active, which is why the
                                        // test below follows them.
                                        act.mainAnim.update(act);
                                        act.legsAnim.update(act);
                                        act.overlayAnim.update(act);
                                        
                                        if(act.armsAnim != null)
                                        {
                                            act.armsAnim.update(act);
                                        }
                                        
                                        if(!act.active)
                                        {
                                            act.deactivate();
                                        }
                                        else
                                        {
                                            // steer towards the destination point
                                            if((act.flags & 0x200) != 0)
                                            {
                                                // accelX, accelY, speedX and speedY are shared
                                                // static fields of Actor used as scratch space:
                                                // accel holds the new target velocity and speed the
                                                // new current velocity. With bit 0x400, accelShift
                                                // is 7 instead of 5, so those actors cover the last
                                                // few pixels four times faster.
                                                Actor.accelX = act.targetVelX;
                                                Actor.accelY = act.targetVelY;
                                                Actor.speedX = act.velX;
                                                Actor.speedY = act.velY;
                                                
                                                Actor.accelShift = (act.flags & 0x400) == 0 ? 5 : 7;
                                                
                                                // Farther than twice maxSpeed from the destination,
                                                // the target velocity is maxSpeed shifted by 7.
                                                // Closer in, both velocities are set straight to the
                                                // remaining distance shifted by accelShift, so the
                                                // actor slows as it arrives. With maxSpeed 4, a
                                                // point 20 pixels away gives 512; 6 pixels away with
                                                // shift 5 gives 192.
                                                if(act.posX > act.destX)
                                                {
                                                    if(act.posX - act.destX > act.maxSpeed << 1)
                                                    {
                                                        Actor.accelX = -act.maxSpeed << 7;
                                                    }
                                                    else
                                                    {
                                                        Actor.accelX = Actor.speedX = act.destX - act.posX << Actor.accelShift;
                                                    }
                                                }
                                                else
                                                {
                                                    if(act.posX < act.destX)
                                                    {
                                                        if(act.destX - act.posX > act.maxSpeed << 1)
                                                        {
                                                            Actor.accelX = act.maxSpeed << 7;
                                                        }
                                                        else
                                                        {
                                                            Actor.accelX = Actor.speedX = act.destX - act.posX << Actor.accelShift;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        Actor.accelX = 0;
                                                        Actor.speedX = 0;
                                                    }
                                                }
                                                
                                                if(act.posY > act.destY)
                                                {
                                                    if(act.posY - act.destY > act.maxSpeed << 1)
                                                    {
                                                        Actor.accelY = -act.maxSpeed << 7;
                                                    }
                                                    else
                                                    {
                                                        Actor.accelY = Actor.speedY = act.destY - act.posY << Actor.accelShift;
                                                    }
                                                }
                                                else
                                                {
                                                    if(act.posY < act.destY)
                                                    {
                                                        if(act.destY - act.posY > act.maxSpeed << 1)
                                                        {
                                                            Actor.accelY = act.maxSpeed << 7;
                                                        }
                                                        else
                                                        {
                                                            Actor.accelY = Actor.speedY = act.destY - act.posY << Actor.accelShift;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        Actor.accelY = 0;
                                                        Actor.speedY = 0;
                                                    }
                                                }
                                                
                                                // When the actor moves on both axes, all four values
                                                // are scaled by 3/4 so that diagonal movement is not
                                                // much faster than straight movement: 512 becomes
                                                // 384.
                                                if(Actor.accelX != 0 && Actor.accelY != 0)
                                                {
                                                    Actor.accelX = (Actor.accelX >> 2) * 3;
                                                    Actor.accelY = (Actor.accelY >> 2) * 3;
                                                    Actor.speedX = (Actor.speedX >> 2) * 3;
                                                    Actor.speedY = (Actor.speedY >> 2) * 3;
                                                }
                                                
                                                // All values are halved when stored, so the 512 from
                                                // a far destination becomes a target velocity of
                                                // 256, one pixel per tick in 8.8 fixed point.
                                                act.targetVelX = Actor.accelX >> 1;
                                                act.targetVelY = Actor.accelY >> 1;
                                                act.velX = Actor.speedX >> 1;
                                                act.velY = Actor.speedY >> 1;
                                                
                                                // Bit 0x800 is set only when the actor stands
                                                // exactly on the destination; otherwise it turns to
                                                // face it.
                                                if(act.posX == act.destX && act.posY == act.destY)
                                                {
                                                    act.flags |= 0x800;
                                                }
                                                else
                                                {
                                                    act.turnTo(act.destX, act.destY);
                                                }
                                            }
                                            
                                            switch(act.state)
                                            {
                                                // Actors in state 16 call interact with 17 and 18
                                                // (and 20 on level 9), each with 13. They hit the
                                                // player on contact unless hurtTimer is still
                                                // running or the player has bit 0x40; a hit starts
                                                // action 11 and a 64-tick hurtTimer.
                                                case 16:
                                                    if(levelNumber == 9)
                                                    {
                                                        act.interact((byte)20, (byte)13);
                                                    }
                                                    
                                                    act.interact((byte)17, (byte)13);
                                                    act.interact((byte)18, (byte)13);
                                                    
                                                    if(hurtTimer == 0 && (TileMap.actors[0].flags & 0x40) == 0 && act.touches(TileMap.actors[0]))
                                                    {
                                                        act.setAction((byte)11);
                                                        hurtTimer = 64;
                                                    }
                                                    break;
                                                
                                                default:
                                                    break;
                                            }
                                            
                                            // Actors without bit 0x10 ease their velocity toward
                                            // the target by 128 per tick, half a pixel in 8.8.
                                            // From 0 toward 384 it takes three ticks (128, 256,
                                            // 384) and never overshoots.
                                            if((act.flags & 0x10) == 0)
                                            {
                                                if(act.velX > act.targetVelX)
                                                {
                                                    act.velX -= 128;
                                                    if(act.velX < act.targetVelX)
                                                    {
                                                        act.velX = act.targetVelX;
                                                    }
                                                }
                                                else if(act.velX < act.targetVelX)
                                                {
                                                    act.velX += 128;
                                                    if(act.velX > act.targetVelX)
                                                    {
                                                        act.velX = act.targetVelX;
                                                    }
                                                }
                                                
                                                if(act.velY > act.targetVelY)
                                                {
                                                    act.velY -= 128;
                                                    if(act.velY < act.targetVelY)
                                                    {
                                                        act.velY = act.targetVelY;
                                                    }
                                                }
                                                else if(act.velY < act.targetVelY)
                                                {
                                                    act.velY += 128;
                                                    if(act.velY > act.targetVelY)
                                                    {
                                                        act.velY = act.targetVelY;
                                                    }
                                                }
                                                
                                                // fixedX and fixedY are 8.8 fixed-point positions,
                                                // and posX and posY are their whole-pixel parts,
                                                // taken after each move.
                                                act.fixedX += act.velX;
                                                act.fixedY += act.velY;
                                                act.posX = act.fixedX >> 8;
                                                act.posY = act.fixedY >> 8;
                                                // The radius is the distance from the position to
                                                // each edge that is tested against the tiles.
                                                short tileSize = act.radius;
                                                // With bit 0x4000, the actor is pushed out of
                                                // blocking tiles on each axis it moves along. The
                                                // low four collision bits are cleared first, then 4
                                                // (down), 8 (up), 1 (right) or 2 (left) is set for
                                                // each side that hit. Unless collision bit 0x10 is
                                                // set, the velocity on that axis is stopped.
                                                if((act.flags & 0x4000) != 0)
                                                {
                                                    act.collisionFlags &= ~0xf;
                                                    
                                                    if(act.velY > 0)
                                                    {
                                                        if(Actor.tileBlocked(act.posX, act.posY, 0, tileSize))
                                                        {
                                                            // Moving down with posY 37 and radius 4: (37 + 4) /
                                                            // 8 = 5, times 8 is 40, minus 4 gives 36, so the
                                                            // lower edge rests on the tile boundary at 40.
                                                            act.posY = (act.posY + tileSize) / 8 << 3;
                                                            act.posY -= tileSize;
                                                            act.fixedY = act.posY << 8;
                                                            act.flags |= 0xffff8000;
                                                            act.collisionFlags |= 4;
                                                            
                                                            if((act.collisionFlags & 0x10) == 0)
                                                            {
                                                                act.targetVelY = 0;
                                                                act.velY = 0;
                                                            }
                                                        }
                                                    }
                                                    else if(act.velY < 0)
                                                    {
                                                        if(Actor.tileBlocked(act.posX, act.posY, 0, -tileSize))
                                                        {
                                                            // Moving up with posY 13 and radius 4: (13 - 4) / 8
                                                            // = 1, times 8 is 8, plus 4 and then 8 gives 20, so
                                                            // the upper edge sits at 16, the bottom of the
                                                            // blocking tile row.
                                                            act.posY = (act.posY - tileSize) / 8 << 3;
                                                            act.posY += tileSize;
                                                            act.posY += 8;
                                                            act.fixedY = act.posY << 8;
                                                            act.flags |= 0xffff8000;
                                                            act.collisionFlags |= 8;
                                                            
                                                            if((act.collisionFlags & 0x10) == 0)
                                                            {
                                                                act.targetVelY = 0;
                                                                act.velY = 0;
                                                            }
                                                        }
                                                    }
                                                    
                                                    if(act.velX > 0)
                                                    {
                                                        if(Actor.tileBlocked(act.posX, act.posY, tileSize, 0))
                                                        {
                                                            // Same rounding as the vertical case, on the x axis.
                                                            act.posX = (act.posX + tileSize) / 8 << 3;
                                                            act.posX -= tileSize;
                                                            act.fixedX = act.posX << 8;
                                                            act.flags |= 0xffff8000;
                                                            act.collisionFlags |= 1;
                                                            
                                                            if((act.collisionFlags & 0x10) == 0)
                                                            {
                                                                act.targetVelX = 0;
                                                                act.velX = 0;
                                                            }
                                                        }
                                                    }
                                                    else if(act.velX < 0)
                                                    {
                                                        if(Actor.tileBlocked(act.posX, act.posY, -tileSize, 0))
                                                        {
                                                            act.posX = (act.posX - tileSize) / 8 << 3;
                                                            act.posX += tileSize;
                                                            act.posX += 8;
                                                            act.fixedX = act.posX << 8;
                                                            act.flags |= 0xffff8000;
                                                            act.collisionFlags |= 2;
                                                            
                                                            if((act.collisionFlags & 0x10) == 0)
                                                            {
                                                                act.targetVelX = 0;
                                                                act.velX = 0;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            
                                            // actors far outside the view are put back into the map data
                                            if(act.posX < TileMap.cameraX - 48 || act.posX > TileMap.cameraX + 184 || act.posY < TileMap.cameraY - 48 || act.posY > TileMap.cameraY + 168)
                                            {
                                                // Only actors without bit 0x100 are put back. The
                                                // range is the 128 by 112 view widened by 48 pixels
                                                // on the top and left and by 56 on the right and
                                                // bottom.
                                                if((act.flags & 0x100) == 0)
                                                {
                                                    // Actors with bit 0x40 but without bit 4 mark their
                                                    // map entry with -1, which the countdown above never
                                                    // changes. Others with a spawn entry restore
                                                    // spawnValue and set the third byte to 60 with bit
                                                    // 0x40, or 0 without it. The & 0xff reads spawnLayer
                                                    // and spawnIndex as 0 to 255.
                                                    if((act.flags & 0x40) != 0 && (act.flags & 4) == 0)
                                                    {
                                                        TileMap.layerData[act.spawnLayer & 0xff][(act.spawnIndex & 0xff) + 2] = -1;
                                                    }
                                                    else if(act.spawnLayer != -1)
                                                    {
                                                        if((act.flags & 0x40) != 0)
                                                        {
                                                            TileMap.layerData[act.spawnLayer & 0xff][(act.spawnIndex & 0xff) + 2] = 60;
                                                        }
                                                        else
                                                        {
                                                            TileMap.layerData[act.spawnLayer & 0xff][(act.spawnIndex & 0xff) + 2] = 0;
                                                        }
                                                        TileMap.layerData[act.spawnLayer & 0xff][(act.spawnIndex & 0xff) + 1] = act.spawnValue;
                                                    }
                                                    
                                                    act.deactivate();
                                                }
                                            }
                                        }
                                    }
                                    
                                    // the player flickers while hurt
                                    if((hurtTimer & 4) == 0)
                                    {
                                        // From hurtTimer 64 the player updates at 64, skips at 63
                                        // to 60, updates again at 59 to 56, and so on in runs of
                                        // four ticks.
                                        TileMap.actors[0].update();
                                    }
                                    
                                    // The other 47 slots update in index order after the player.
                                    for(int i = 1; i < 48; i++)
                                    {
                                        if(TileMap.actors[i].active)
                                        {
                                            TileMap.actors[i].update();
                                        }
                                    }
                                    
                                    // tiles in front of a sprite are added again as sprites so they cover it
                                    for(int i = 0; i < TileMap.spriteCount; i++)
                                    {
                                        // Only sprites with bit 1 and without bit 0x10 are
                                        // checked. The tiles inserted below use flags 2, so they
                                        // are never scanned in turn, even though spriteCount
                                        // grows.
                                        if((TileMap.spriteFlags[i] & 1) == 0 || (TileMap.spriteFlags[i] & 0x10) != 0)
                                        {
                                            continue;
                                        }
                                        
                                        // Screen position plus camera gives map pixels, and
                                        // dividing by 8 gives tiles. A sprite at x 20 with cameraX
                                        // 100 and width 16 covers tiles 15 to 17, so scanW is 3.
                                        TileMap.scanX = (TileMap.spriteX[i] + TileMap.cameraX) / 8;
                                        TileMap.scanY = (TileMap.spriteY[i] + TileMap.cameraY) / 8;
                                        TileMap.scanW = (TileMap.spriteX[i] + TileMap.cameraX + TileMap.spriteW[i]) / 8 - TileMap.scanX + 1;
                                        TileMap.scanH = (TileMap.spriteY[i] + TileMap.cameraY + TileMap.spriteH[i]) / 8 - TileMap.scanY + 1;
                                        
                                        // A sprite reaching past the left edge of the map starts
                                        // at column 0, with its width shortened by the same
                                        // amount.
                                        if(TileMap.scanX < 0)
                                        {
                                            TileMap.scanW += TileMap.scanX;
                                            TileMap.scanX = 0;
                                        }
                                        
                                        int tileIdx = TileMap.scanX + TileMap.scanY * TileMap.mapWidth;
                                        
                                        // After each row, tileIdx jumps to the start of the next
                                        // row and scanX rewinds by the row width.
                                        for(int rowIdx = 0; rowIdx < TileMap.scanH; tileIdx += TileMap.mapWidth - TileMap.scanW, TileMap.scanX -= TileMap.scanW, TileMap.scanY++, rowIdx++)
                                        {
                                            for(int colIdx = 0; colIdx < TileMap.scanW; colIdx++, tileIdx++, TileMap.scanX++)
                                            {
                                                // Tiles beyond the right or bottom edge of the map
                                                // are skipped, while tileIdx still advances.
                                                if(TileMap.scanX >= TileMap.mapWidth || TileMap.scanY >= TileMap.mapHeight)
                                                {
                                                    continue;
                                                }
                                                
                                                TileMap.tileIndex = TileMap.tileIds[tileIdx] & 0xff;
                                                
                                                // A tile with bit 0x20 in colorData covers the
                                                // sprite when its lower edge lies below the sprite's
                                                // depth on screen. The lower edge is its row plus 0
                                                // to 3 extra rows from the low bits, times 8: row 12
                                                // with 1 extra row and cameraY 40 gives 104 - 40 =
                                                // 64.
                                                if((TileMap.colorData[TileMap.tileIndex] & 0x20) != 0 && (TileMap.scanY + (TileMap.colorData[TileMap.tileIndex] & 3) << 3) - TileMap.cameraY > TileMap.spriteDepth[i])
                                                {
                                                    int tIdx = TileMap.tileIndex;
                                                    // Tile index to source pixels in the tile image:
                                                    // with 16 tiles per row, tile 37 is at row 2, column
                                                    // 5, giving srcY 16 and srcX 40.
                                                    TileMap.srcY = (tIdx / TileMap.tilesPerRow) << 3;
                                                    TileMap.srcX = (tIdx % TileMap.tilesPerRow) << 3;
                                                    int pxs = TileMap.scanX << 3;
                                                    int pys = TileMap.scanY << 3;
                                                    int dx = pxs - TileMap.cameraX;
                                                    int dy = pys - TileMap.cameraY;
                                                    // The tile is added as an 8 by 8 sprite at its
                                                    // screen position, with the depth used in the test
                                                    // above, so it can be ordered against the sprite it
                                                    // covers.
                                                    TileMap.insertSprite((short)dx, (short)dy,
                                                        (short)(dy + ((TileMap.colorData[tIdx] & 3) << 3)),
                                                        (byte)0,
                                                        (short)TileMap.srcX, (short)TileMap.srcY,
                                                        (byte)8, (byte)8,
                                                        -1,
                                                        (byte)2);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // While paused, only the menu runs. With the map open, the up and
                                // down keys scroll it one pixel per tick within the 66-pixel
                                // window.
                                GameResources.handleInput();
                                if(mapOpen && mapImage != null)
                                {
                                    if(MainCanvas.anyHeld(MainCanvas.keysTop) && mapScroll > 0)
                                    {
                                        mapScroll--;
                                    }
                                    
                                    if(MainCanvas.anyHeld(MainCanvas.keysBottom) && mapScroll + 66 < mapImage.getHeight())
                                    {
                                        mapScroll++;
                                    }
                                }
                            }
                            
                            // GameResources.update runs every tick, paused or not. The frame is
                            // painted straight onto MainCanvas.graphics and flushed here,
                            // whereas the other states use canvas.flushFrame.
                            GameResources.startQueuedSound();
                            frameReady = true;
                            paint(MainCanvas.graphics);
                            ((GameCanvas)DieHard.canvas).flushGraphics();
                        }
                        catch(Exception e)
                        {
                            // An exception only ends the current tick: it is printed and the loop
                            // carries on.
                            System.out.println(e);
                        }
                    }
                    
                    // After level 0 a loading banner is drawn before the next state starts.
                    if(levelNumber == 0)
                    {
                        loading = true;
                        paint(MainCanvas.graphics);
                        ((GameCanvas)DieHard.canvas).flushGraphics();
                        loading = false;
                    }
                    
                    // Shared level state is released after any level except 127, so no reference
                    // to old actors remains.
                    if(levelNumber < 127)
                    {
                        floatActor = null;
                        focusSprite = null;
                        GameResources.closeBox();
                        TileMap.unload();
                        aimTarget = null;
                        player = null;
                    }
                    
                    // A cleared level keeps the better of the old and new score and advances
                    // levelNumber. If the new number reaches GameResources.stage, it becomes the
                    // new limit and the next level starts at once; finishing an earlier level again
                    // returns to the title instead.
                    if(levelResult == 0)
                    {
                        GameResources.unlocked = true;
                        byte score = computeScore();
                        if(score > GameResources.progress[levelNumber])
                        {
                            GameResources.progress[levelNumber] = score;
                        }
                        
                        levelNumber++;
                        System.out.println(levelNumber + " " + GameResources.stage); //$NON-NLS-1$
                        if(levelNumber >= GameResources.stage)
                        {
                            GameResources.stage = levelNumber;
                            setState(5, 5, false);
                        }
                        else
                        {
                            paused = false;
                            setState(4, 4, true);
                        }
                        
                        // Progress is saved after stage has been raised, whichever branch
                        // ran.
                        GameResources.saveGame();
                    }
                    else
                    {
                        // Results 1 and 4 replay the level with at least 25 ammo, 2 and 3 show
                        // the result screen, and 5 returns to the title. Result 6 keeps the better
                        // score and saves before the result screen.
                        if(levelResult == 1 || levelResult == 4)
                        {
                            if(ammo < 25)
                            {
                                ammo = 25;
                            }
                            setState(5, 5, false);
                        }
                        else if(levelResult == 2 || levelResult == 3)
                        {
                            setState(6, 6, false);
                        }
                        else if(levelResult == 5)
                        {
                            paused = false;
                            setState(4, 4, true);
                        }
                        else if(levelResult == 6)
                        {
                            byte score = computeScore();
                            if(score > GameResources.progress[levelNumber])
                            {
                                GameResources.progress[levelNumber] = score;
                            }
                            
                            GameResources.saveGame();
                            setState(6, 6, false);
                        }
                    }
                    
                    if(levelResult != 0 && levelResult != 7)
                    {
                        shotDamage = savedShotDamage;
                        maxAmmo = savedAmmo;
                        bonusG = savedBonusG;
                        bonusF = savedBonusF;
                    }
                    
                    // Result 7 moves levelNumber to the last unlocked level, saves, and reopens
                    // menu 0 on the title screen.
                    if(levelResult == 7)
                    {
                        levelNumber = GameResources.stage;
                        GameResources.saveGame();
                        GameResources.setMenu(0);
                        setState(4, 4, true);
                    }
                    
                    break;
                }
                
                case 6:
                {
                    // The result screen lasts six seconds, and each fire click takes three seconds
                    // off, so two clicks end it almost at once.
                    long endTime = System.currentTimeMillis() + 6000L;
                    
                    frameReady = true;
                    
                    while(canvas.currentTime < endTime)
                    {
                        canvas.syncFrame();
                        canvas.flushFrame();
                        if(MainCanvas.anyJustPressed(MainCanvas.keysFire))
                        {
                            endTime -= 3000L;
                        }
                    }
                    
                    paused = false;
                    // Clearing these makes drawBars start its bars afresh the next time.
                    barSpeeds = null;
                    barHeights = null;
                    setState(4, 4, false);
                    break;
                }
                
                default:
                    break;
            }
        }
        
        // Leaving the loop stops painting and drops the loaded tables and images, so their memory
        // can be reclaimed.
        frameReady = false;
        GameResources.images = null;
        GameResources.imageWidths = null;
        GameResources.frameSets = null;
        GameResources.frameData = null;
        GameResources.texts = null;
        GameResources.resNames = null;
        GameResources.resSizes = null;
        GameResources.resBins = null;
        GameResources.resSkips = null;
        GameResources.digitImage = null;
    }
    
    /**
     * Draws one frame for the current drawMode. The loading banner takes priority over everything;
     * otherwise nothing is drawn until frameReady is set. Mode 0 is the loader logo, 1 to 3 are
     * the splashes, 4 is the title, 5 is the level with all its overlays and 6 is the result text.
     */
    public static void paint(Graphics graphics)
    {
        int screenY;
        
        // The banner is a black band one font height plus 2 tall at y 57 between red lines, with
        // texts[137] centred: a text 60 pixels wide starts at (128 - 60) / 2 = 34. Colours are
        // ARGB ints whose top byte setColor ignores, so -16777216 is black and -65536 is red.
        if(loading)
        {
            screenY = 56;
            MainCanvas.clipSquare(graphics);
            graphics.setColor(-16777216);
            graphics.fillRect(0, screenY + 1, 128, GameResources.font.height + 2);
            graphics.setColor(-65536);
            graphics.drawLine(0, screenY, 128, screenY);
            graphics.drawLine(0, screenY + GameResources.font.height + 3, 128, screenY + GameResources.font.height + 3);
            GameResources.font.drawString(graphics, GameResources.texts[137], 128 - Font.systemFont.stringWidth(GameResources.texts[137]) >> 1, screenY + 1, 0);
            return;
        }
        
        if(!frameReady)
        {
            return;
        }
        
        switch(drawMode)
        {
            case 0:
            {
                // logoH is half the logo image's height, and a strip of that height is centred
                // vertically.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                
                if(progress < maxProgress)
                {
                    progress++;
                }
                
                // The first draw places the image logoH above the strip, so the strip shows the
                // image's lower half.
                int logoH = logoImage.getHeight() >> 1;
                int logoY = 128 - logoH >> 1;
                
                graphics.setClip(0, logoY, 128, logoH);
                graphics.drawImage(logoImage, 64, logoY - logoH, Graphics.TOP | Graphics.HCENTER);
                
                // the lower half of the logo is revealed with the loading progress
                screenY = (logoH << 8) / 33 * progress >> 8;
                
                // screenY rises with progress. For logoH 40, 10240 / 33 is 310, and progress 33
                // gives 310 * 33 >> 8 = 39 rows, nearly the whole strip. The second draw paints
                // that many rows from the image's upper half at the bottom of the strip.
                if(screenY > 0)
                {
                    graphics.setClip(0, logoY + (logoH - screenY), 128, screenY);
                    graphics.drawImage(logoImage, 64, logoY, Graphics.TOP | Graphics.HCENTER);
                }
                
                MainCanvas.clipSquare(graphics);
                
                // The title image is centred 8 pixels below the strip.
                if(titleImage != null)
                {
                    graphics.drawImage(titleImage, 64, logoY + logoH + 8, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            
            case 1:
                // The splash modes fill the 128 by 128 screen white and centre the image.
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(foxImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                break;
            
            case 2:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(mosImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                break;
            
            case 3:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(dmImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                break;
            
            case 4:
            {
                // Unless GameResources.menuDrawn is set, mode 4 draws the title screen
                // anchored top right at x 128 and then the menu. The logo half is drawn over
                // it on every menu except 51.
                if(!GameResources.menuDrawn)
                {
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 0, 128, 128);
                    MainCanvas.clipSquare(graphics);
                    graphics.drawImage(titleScreen, 128, 0, Graphics.TOP | Graphics.RIGHT);
                    GameResources.drawMenu(graphics);
                }
                
                if(GameResources.menuKind != 51)
                {
                    if(titleImage == null)
                    {
                        graphics.setClip(0, 56, 128, logoImage.getHeight() >> 1);
                        graphics.drawImage(logoImage, 64, 56, Graphics.TOP | Graphics.HCENTER);
                    }
                    else
                    {
                        graphics.setClip(0, 56, 128, logoImage.getHeight() >> 1);
                        graphics.drawImage(logoImage, 64, 56, Graphics.TOP | Graphics.HCENTER);
                        MainCanvas.clipSquare(graphics);
                        
                        graphics.drawImage(titleImage, 64, 64 + (logoImage.getHeight() >> 1) - 2, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
            break;
            
            case 5:
                // The first frame after setState only fetches the direct graphics and clears the
                // screen; the level is drawn from the next frame on.
                if(!directGraphicsReady)
                {
                    DirectUtils.getDirectGraphics(graphics);
                    
                    MainCanvas.clipSquare(graphics);
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 0, 128, 128);
                    directGraphicsReady = true;
                }
                else
                {
                    MainCanvas.clipSquare(graphics);
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 0, 128, 0);
                    graphics.fillRect(0, 112, 128, 0);
                    graphics.translate(0, 0);
                    MainCanvas.clipPlayfield(graphics);
                    
                    if(!paused)
                    {
                        // On the last tick of the transition the playfield is blanked.
                        if(transitionTimer == 1)
                        {
                            graphics.setColor(-16777216);
                            graphics.fillRect(0, 0, 128, 112);
                        }
                        MainCanvas.clipPlayfield(graphics);
                        
                        
                        int camX = TileMap.cameraX;
                        int camY = TileMap.cameraY;
                        
                        // screen shake
                        if(TileMap.spawnKind > 0)
                        {
                            // spawnKind counts down once per frame, and the offset alternates in
                            // sign while it shrinks: starting from 8, the frames give 3, -3, 2,
                            // -2, 1, -1, 0. The offset then stays 0 until spawnKind is raised
                            // again.
                            TileMap.spawnKind--;
                            if((TileMap.spawnKind & 1) == 1)
                            {
                                TileMap.shakeOffset = (byte)(TileMap.spawnKind - 1 >> 1);
                            }
                            else
                            {
                                TileMap.shakeOffset = (byte)(-(TileMap.spawnKind - 1) >> 1);
                            }
                        }
                        TileMap.scrollDirX = -1;
                        TileMap.scrollDirY = -1;
                        // The playfield is shifted by the shake offset until the sprites are
                        // drawn, and shifted back afterwards.
                        graphics.translate(0, -TileMap.shakeOffset);
                        // First visible tile and the pixel offset into it: cameraX 21 gives tile 2
                        // and offsetX -5.
                        TileMap.firstTileX = camX / 8;
                        TileMap.firstTileY = camY / 8;
                        TileMap.offsetX = -(camX % 8);
                        TileMap.offsetY = -(camY % 8);
                        
                        if(TileMap.mapReady)
                        {
                            // redraw the whole tile cache
                            TileMap.mapReady = false;
                            // A full redraw resets the ring position to 0 and fills the back
                            // buffer, row by row, with 18 columns and 16 rows of tiles starting at
                            // the first visible tile.
                            TileMap.cacheTileX = TileMap.firstTileX;
                            TileMap.cacheTileY = TileMap.firstTileY;
                            TileMap.scrollY = 0;
                            TileMap.scrollX = 0;
                            
                            Graphics tg = TileMap.backGraphics;
                            int rowPx = 0;
                            int colPx = 0;
                            tg.setColor(-16777216);
                            // tileCursor starts at the map index of the first visible tile, x + y
                            // * mapWidth.
                            TileMap.tileCursor = TileMap.firstTileX + TileMap.firstTileY * TileMap.mapWidth;
                            
                            int bufW;
                            int bufH;
                            
                            if(tg == TileMap.backGraphics)
                            {
                                TileMap.columns = 18;
                                TileMap.rows = 16;
                                bufW = TileMap.backBuffer.getWidth();
                                bufH = TileMap.backBuffer.getHeight();
                            }
                            else
                            {
                                TileMap.columns = 17;
                                TileMap.rows = 15;
                                bufW = 128;
                                bufH = 112;
                            }
                            
                            int rr = 0;
                            while(rr < TileMap.rows)
                            {
                                int saveD = TileMap.tileCursor;
                                // Drawing stops once a row start passes the end of the tile array.
                                if(TileMap.tileCursor > TileMap.tileIds.length)
                                {
                                    break;
                                }
                                
                                int cc = 0;
                                while(cc < TileMap.columns)
                                {
                                    // Each cell is clipped to its own 8 by 8 square. The first row
                                    // and the last two rows use clips limited to the buffer, and a
                                    // cell at or below bufH ends the row.
                                    if(rr == 0)
                                    {
                                        tg.setClip(colPx, 0, 8, rowPx + 8);
                                    }
                                    else
                                    {
                                        if(rr >= TileMap.rows - 2)
                                        {
                                            if(rowPx >= bufH)
                                            {
                                                break;
                                            }
                                            
                                            tg.setClip(colPx, rowPx, 8, bufH - rowPx);
                                        }
                                        else
                                        {
                                            tg.setClip(colPx, rowPx, 8, 8);
                                        }
                                    }
                                    
                                    drawCell:
                                    {
                                        if(colPx > bufW - 8)
                                        {
                                            if(colPx >= bufW)
                                            {
                                                break drawCell;
                                            }
                                            tg.clipRect(colPx, rowPx, bufW - cc, 8);
                                        }
                                        
                                        // Tile id 255 is empty and is filled with black. Other ids
                                        // are cut from the tile image with the same row and column
                                        // arithmetic as the covering tiles in the level loop.
                                        if((TileMap.tileIndex = TileMap.tileIds[TileMap.tileCursor] & 0xff) != 255)
                                        {
                                            TileMap.srcY = (TileMap.tileIndex / TileMap.tilesPerRow) << 3;
                                            TileMap.srcX = (TileMap.tileIndex % TileMap.tilesPerRow) << 3;
                                            tg.drawRegion(TileMap.tileImage, TileMap.srcX, TileMap.srcY, 8, 8, Sprite.TRANS_NONE, colPx, rowPx, Graphics.LEFT | Graphics.TOP);
                                        }
                                        else
                                        {
                                            tg.fillRect(colPx, rowPx, 8, 8);
                                        }
                                    }
                                    
                                    cc++;
                                    TileMap.tileCursor++;
                                    colPx += 8;
                                }
                                
                                colPx = 0;
                                // Each row restores the row start and then adds mapWidth to move
                                // one map row down.
                                TileMap.tileCursor = saveD;
                                rr++;
                                TileMap.tileCursor += TileMap.mapWidth;
                                rowPx += 8;
                            }
                            
                            graphics.drawImage(TileMap.backBuffer, TileMap.offsetX, TileMap.offsetY, Graphics.LEFT | Graphics.TOP);
                        }
                        else
                        {
                            // When the first visible tile changes, the ring offset in the 136 by
                            // 120 back buffer moves one tile, wrapping, and only the new edge row
                            // or column is drawn. scrollDirX and scrollDirY record 1 for forward,
                            // 0 for back and -1 for no move.
                            if(TileMap.firstTileX != TileMap.cacheTileX || TileMap.firstTileY != TileMap.cacheTileY)
                            {
                                if(TileMap.cacheTileX < TileMap.firstTileX)
                                {
                                    // Example: scrollX 128 plus 8 reaches 136 and wraps to 0.
                                    TileMap.scrollX += 8;
                                    
                                    if(TileMap.scrollX >= 136)
                                    {
                                        TileMap.scrollX -= 136;
                                    }
                                    
                                    TileMap.scrollDirX = 1;
                                }
                                else if(TileMap.cacheTileX > TileMap.firstTileX)
                                {
                                    TileMap.scrollX -= 8;
                                    
                                    if(TileMap.scrollX < 0)
                                    {
                                        TileMap.scrollX += 136;
                                    }
                                    
                                    TileMap.scrollDirX = 0;
                                }
                                
                                if(TileMap.cacheTileY < TileMap.firstTileY)
                                {
                                    TileMap.scrollY += 8;
                                    
                                    if(TileMap.scrollY >= 120)
                                    {
                                        TileMap.scrollY -= 120;
                                    }
                                    
                                    TileMap.scrollDirY = 1;
                                }
                                else if(TileMap.cacheTileY > TileMap.firstTileY)
                                {
                                    TileMap.scrollY -= 8;
                                    
                                    if(TileMap.scrollY < 0)
                                    {
                                        TileMap.scrollY += 120;
                                    }
                                    
                                    TileMap.scrollDirY = 0;
                                }
                                
                                // The cache position is updated before the edges are drawn, so the
                                // draws below start from the new first tile.
                                TileMap.cacheTileX = TileMap.firstTileX;
                                TileMap.cacheTileY = TileMap.firstTileY;
                                
                                // A new bottom row comes from tile row firstTileY + 14 and goes
                                // into buffer row scrollY + 112; a new top row comes from
                                // firstTileY and goes into row scrollY. With scrollY 112 the
                                // bottom row goes to 224 - 120 = 104. 17 tiles are drawn, wrapping
                                // x at 136.
                                if(TileMap.scrollDirY > -1) //redraw Y
                                {
                                    int bx = TileMap.firstTileX;
                                    int by = TileMap.firstTileY + 14 * TileMap.scrollDirY;
                                    int sx = TileMap.scrollX;
                                    int sy = TileMap.scrollY + 112 * TileMap.scrollDirY;
                                    
                                    if(sy >= 120)
                                    {
                                        sy -= 120;
                                    }
                                    
                                    TileMap.tileCursor = bx + by * TileMap.mapWidth;
                                    
                                    for(int k2 = 0; k2 < 17; k2++)
                                    {
                                        TileMap.drawTile(TileMap.tileCursor, sx, sy);
                                        sx += 8;
                                        if(sx >= 136)
                                        {
                                            sx -= 136;
                                        }
                                        TileMap.tileCursor++;
                                    }
                                }
                                
                                // A new right column comes from firstTileX + 16 and goes into
                                // buffer column scrollX + 128; a new left column comes from
                                // firstTileX and goes into column scrollX. 15 tiles are drawn
                                // downward, wrapping y at 120.
                                if(TileMap.scrollDirX > -1) //redraw X
                                {
                                    int bx = TileMap.firstTileX + 16 * TileMap.scrollDirX;
                                    int by = TileMap.firstTileY;
                                    int sx = TileMap.scrollX + 128 * TileMap.scrollDirX;
                                    int sy = TileMap.scrollY;
                                    
                                    if(sx >= 136)
                                    {
                                        sx -= 136;
                                    }
                                    
                                    TileMap.tileCursor = bx + by * TileMap.mapWidth;
                                    
                                    for(int k2 = 0; k2 < 15; k2++)
                                    {
                                        TileMap.drawTile(TileMap.tileCursor, sx, sy);
                                        sy += 8;
                                        if(sy >= 120)
                                        {
                                            sy -= 120;
                                        }
                                        TileMap.tileCursor += TileMap.mapWidth;
                                    }
                                }
                            }
                        }
                        
                        // The ring buffer is drawn in four pieces, split at scrollX and scrollY,
                        // so that buffer point (scrollX, scrollY) lands at the screen offset. With
                        // scrollX 40, wrapW is 96: columns 40 to 135 are drawn first and columns 0
                        // to 39 follow 96 pixels further right.
                        TileMap.wrapW = 136 - TileMap.scrollX;
                        TileMap.wrapH = 120 - TileMap.scrollY;
                        MainCanvas.clipPlayfield(graphics);
                        
                        graphics.drawRegion(TileMap.backBuffer, TileMap.scrollX, TileMap.scrollY, TileMap.wrapW, TileMap.wrapH, Sprite.TRANS_NONE, TileMap.offsetX, TileMap.offsetY, Graphics.LEFT | Graphics.TOP);
                        graphics.drawRegion(TileMap.backBuffer, 0, TileMap.scrollY, TileMap.scrollX, TileMap.wrapH, Sprite.TRANS_NONE, TileMap.offsetX + TileMap.wrapW, TileMap.offsetY, Graphics.LEFT | Graphics.TOP);
                        graphics.drawRegion(TileMap.backBuffer, TileMap.scrollX, 0, TileMap.wrapW, TileMap.scrollY, Sprite.TRANS_NONE, TileMap.offsetX, TileMap.wrapH + TileMap.offsetY, Graphics.LEFT | Graphics.TOP);
                        graphics.drawRegion(TileMap.backBuffer, 0, 0, TileMap.scrollX, TileMap.scrollY, Sprite.TRANS_NONE, TileMap.wrapW + TileMap.offsetX, TileMap.wrapH + TileMap.offsetY, Graphics.LEFT | Graphics.TOP);
                        
                        // Sprites are drawn over the tiles, and the shake shift is undone before
                        // the HUD is drawn, so the HUD never shakes.
                        TileMap.drawSprites(graphics);
                        graphics.translate(0, TileMap.shakeOffset);
                        MainCanvas.clipSquare(graphics);
                        graphics.setColor(-16777216);
                        // The 16-pixel bar below the 112-pixel playfield is cleared every frame,
                        // and unless the HUD is hidden, a green and a red arrow are drawn at its
                        // corners.
                        graphics.fillRect(0, 112, 128, 16);
                        
                        if(!hudHidden)
                        {
                            GameResources.drawArrow(graphics, 1, 5, 4, 123, 52224);
                            GameResources.drawArrow(graphics, 1, 5, 121, 123, 16711680);
                        }
                        
                        MainCanvas.clipPlayfield(graphics);
                        
                        if(levelNumber < 127)
                        {
                            if(showProgressBar)
                            {
                                // The bar sits 25 pixels left of and 8 pixels below the player.
                                // aimPercent scales progressValue to 0 to 256: progressMax 100 and
                                // progressValue 50 give 65536 / 100 = 655, times 50 is 32750,
                                // shifted by 8 is 127, so the bar is 127 * 50 >> 8 = 24 pixels
                                // wide.
                                int aimX = player.posX - TileMap.cameraX - 25;
                                int aimY = player.posY - TileMap.cameraY + 8;
                                int aimPercent = 65536 / progressMax * progressValue >> 8;
                                MainCanvas.clipPlayfield(graphics);
                                
                                graphics.setColor(-16777216);
                                graphics.drawRect(aimX - 1, aimY - 1, 50, 8);
                                
                                // Red falls and green rises as the bar fills, over a small fixed
                                // blue part; for 127 that is red 129 and green 127.
                                graphics.setColor(0xff000020 | 256 - aimPercent << 16 & 0xff0000 | aimPercent << 8 & 0xff00);
                                graphics.fillRect(aimX, aimY, aimPercent * 50 >> 8, 7);
                            }
                            
                            MainCanvas.clipPlayfield(graphics);
                            
                            textBox:
                            {
                                // The text box is centred horizontally, 32 pixels above the screen
                                // centre and at least 2 pixels from the top, and it is made taller
                                // by a title line when titleId is set. A timed box closes itself
                                // once textTimer passes textDuration.
                                if(dialogOpen)
                                {
                                    graphics.translate(0, -4);
                                    int titleH = 0;
                                    int boxH = GameResources.boxHeight;
                                    
                                    GameResources.boxLeft = 8;
                                    GameResources.boxTop = 37;
                                    
                                    if(GameResources.textTimed)
                                    {
                                        if(GameResources.textTimer > GameResources.textDuration)
                                        {
                                            GameResources.textTimer = 0;
                                            GameResources.closeBox();
                                            graphics.translate(0, 4);
                                            break textBox;
                                        }
                                        GameResources.textTimer++;
                                    }
                                    
                                    if(GameResources.titleId != -1)
                                    {
                                        titleH = GameResources.font.height + 4;
                                        boxH = GameResources.boxHeight + titleH;
                                        GameResources.boxTop -= titleH;
                                    }
                                    
                                    GameResources.boxLeft = 64 - (GameResources.boxWidth >> 1);
                                    GameResources.boxTop = 64 - (GameResources.boxHeight >> 1) - 32;
                                    
                                    if(GameResources.boxTop <= 0)
                                    {
                                        GameResources.boxTop = 2;
                                    }
                                    
                                    graphics.setColor(2236962);
                                    graphics.fillRect(GameResources.boxLeft, GameResources.boxTop, GameResources.boxWidth, boxH);
                                    graphics.setColor(13421772);
                                    graphics.drawRect(GameResources.boxLeft, GameResources.boxTop, GameResources.boxWidth, boxH);
                                    
                                    // drawTextBox returns where the text ended. Reaching the
                                    // bottom limit means more text lies below, and a negative
                                    // scrollOffset means the text has been scrolled, so the
                                    // matching arrows are shown.
                                    int textEnd = GameResources.font.drawClipped(graphics, GameResources.boxText, GameResources.boxLeft + GameResources.boxPadding, GameResources.boxTop + 4 + 7 + titleH + GameResources.scrollOffset, GameResources.boxTop + 7 + titleH, GameResources.boxTop + boxH - (7 + (GameResources.font.height - 2)));
                                    
                                    GameResources.showUpArrow = false;
                                    GameResources.showDownArrow = false;
                                    
                                    if(textEnd >= GameResources.boxTop + boxH - (7 - (GameResources.font.height - 2)))
                                    {
                                        GameResources.canScrollDown = true;
                                    }
                                    else
                                    {
                                        GameResources.canScrollDown = false;
                                    }
                                    
                                    if(GameResources.titleId != -1)
                                    {
                                        graphics.setColor(13421772);
                                        graphics.drawLine(GameResources.boxLeft, GameResources.boxTop, GameResources.boxLeft, GameResources.boxTop + boxH);
                                        graphics.drawLine(GameResources.boxLeft, GameResources.boxTop + titleH, GameResources.boxLeft + GameResources.boxWidth, GameResources.boxTop + titleH);
                                        GameResources.font.drawString(graphics, GameResources.texts[GameResources.titleId], GameResources.boxLeft + GameResources.boxPadding, GameResources.boxTop + 2, 0);
                                        
                                        if(GameResources.titleIcon != -1)
                                        {
                                            GameResources.drawFrame(graphics, GameResources.titleIcon, 0, GameResources.boxLeft + 3, GameResources.boxTop + 3);
                                            MainCanvas.clipSquare(graphics);
                                        }
                                    }
                                    
                                    if(GameResources.scrollOffset == 0)
                                    {
                                        GameResources.canScrollUp = false;
                                    }
                                    
                                    if(GameResources.scrollOffset < 0)
                                    {
                                        GameResources.canScrollUp = true;
                                    }
                                    
                                    if(GameResources.canScrollUp)
                                    {
                                        GameResources.drawArrow(graphics, 0, 5, GameResources.boxLeft + (GameResources.boxWidth >> 1), GameResources.boxTop + titleH, 13421772);
                                    }
                                    
                                    if(GameResources.canScrollDown)
                                    {
                                        GameResources.drawArrow(graphics, 1, 5, GameResources.boxLeft + (GameResources.boxWidth >> 1), GameResources.boxTop + titleH, 13421772);
                                    }
                                    
                                    graphics.translate(0, 4);
                                    // Option labels are drawn only for untimed boxes: the left one
                                    // as text on a cleared bottom bar, the right one through
                                    // drawBoxFooter.
                                    if(GameResources.choiceLeft != -1)
                                    {
                                        byte iconId = iconIds[GameResources.choiceLeft];
                                        
                                        if(!GameResources.textTimed)
                                        {
                                            MainCanvas.clipSquare(graphics);
                                            graphics.setColor(-16777216);
                                            graphics.fillRect(0, 112, 128, 16);
                                            GameResources.font.drawString(graphics, GameResources.texts[iconId], 0, 114, 0);
                                        }
                                    }
                                    
                                    if(GameResources.choiceRight != -1 && !GameResources.textTimed)
                                    {
                                        GameResources.drawBoxFooter(graphics, iconIds[GameResources.choiceRight]);
                                    }
                                }
                            }
                            
                            // The in-game menu panel is 104 by 88 at (4, 4) with a double frame,
                            // and drawing inside it is translated to (8, 20). Page one shows the
                            // counters and fixed texts; page two shows the level's conditions from
                            // goalText, joined by "|" and wrapped to 96 pixels.
                            if(inMenu && !dialogOpen)
                            {
                                GameResources.panelX = 4;
                                GameResources.panelY = 4;
                                
                                graphics.setColor(2236962);
                                graphics.fillRect(GameResources.panelX, GameResources.panelY, 104, 88);
                                graphics.setColor(13421772);
                                graphics.drawRect(GameResources.panelX, GameResources.panelY, 104, 88);
                                graphics.drawRect(GameResources.panelX + 2, GameResources.panelY + 2, 100, 84);
                                graphics.translate(GameResources.panelX + 4, GameResources.panelY + 16);
                                
                                if(!menuToggle)
                                {
                                    // Each drawNumber call draws an icon frame with a value beside
                                    // it; -1 draws only the icon, as for the flashlight.
                                    drawNumber(graphics, 4, 31, bonusF, 21);
                                    drawNumber(graphics, 72, 31, bonusG, 23);
                                    drawNumber(graphics, 4, 7, hostagesLeft, 14);
                                    drawNumber(graphics, 72, 8, bombsLeft, 15);
                                    if(hasFlashlight)
                                    {
                                        drawNumber(graphics, 4, 32, -1, 19);
                                    }
                                    graphics.setClip(0, -(GameResources.panelY + 16), 128, 128 + GameResources.panelY + 16);
                                    graphics.setColor(16777215);
                                    // The clip is widened to reach above the translated origin, so
                                    // texts placed at negative y stay visible.
                                    graphics.drawString(GameResources.texts[101], 4, 8 - (GameResources.font.height + 3), Graphics.TOP | Graphics.LEFT);
                                    GameResources.font.drawString(graphics, GameResources.texts[100], 4, 24 - (GameResources.font.height - 6), 0);
                                    GameResources.font.drawClipped(graphics, GameResources.texts[132], 0, 40, 0, 120);
                                }
                                else
                                {
                                    graphics.setClip(0, -(GameResources.panelY + 16), 128, 128 + GameResources.panelY + 16);
                                    
                                    String goals = GameResources.wrapText(goalText(goalA) + "|" + goalText(goalB) + "|" + goalText(goalC), 96); //$NON-NLS-1$ //$NON-NLS-2$
                                    GameResources.font.drawClipped(graphics, goals, 0, -12, -12, 104);
                                }
                                
                                graphics.translate(-(GameResources.panelX + 4), -(GameResources.panelY + 16));
                                GameResources.drawBoxFooter(graphics, 58);
                            }
                            
                            if(!dialogOpen)
                            {
                                GameResources.updateMenu(graphics);
                            }
                            
                            // The alert icon blinks four frames on and four off, using bit 4 of
                            // tickCount. Its x is 128 minus the sum of the byte at offset 2 of
                            // its frame entry and 8.
                            if(pendingAlert && !dialogOpen)
                            {
                                GameResources.textTimed = false;
                                GameResources.drawBoxFooter(graphics, 61);
                                
                                if((MainCanvas.tickCount & 4) == 0)
                                {
                                    GameResources.frameImage = GameResources.frameData[32];
                                    GameResources.frameCursor = GameResources.frameData[33] * 6;
                                    
                                    GameResources.drawFrame(graphics, 16, 0, 128 - (GameResources.frameSets[GameResources.frameImage][GameResources.frameCursor + 2] + 8), 8);
                                }
                            }
                            
                            if(showCursor)
                            {
                                
                                // In state 5 the crosshair sits exactly on the cursor. Otherwise
                                // it uses frame 25 with a target and 24 without, and moves halfway
                                // toward the cursor each frame, adding a small random offset every
                                // fourth frame. From 100 toward 120 it goes 110, 115, 117.
                                if(player.state == 5)
                                {
                                    aimDisplayX = cursorX;
                                    aimDisplayY = cursorY;
                                    GameResources.drawFrame(graphics, 25, 0, aimDisplayX - TileMap.cameraX, aimDisplayY - TileMap.cameraY);
                                }
                                else
                                {
                                    GameResources.drawFrame(graphics, aimTarget == null ? 24 : 25, 0, aimDisplayX - TileMap.cameraX, aimDisplayY - TileMap.cameraY);
                                    
                                    if((MainCanvas.tickCount & 3) == 0)
                                    {
                                        aimDisplayX += cursorX + GameResources.randomRange(-1, 4) - aimDisplayX >> 1;
                                        aimDisplayY += cursorY + GameResources.randomRange(-1, 4) - aimDisplayY >> 1;
                                    }
                                    else
                                    {
                                        aimDisplayX += cursorX - aimDisplayX >> 1;
                                        aimDisplayY += cursorY - aimDisplayY >> 1;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // While paused, the menu replaces the playfield overlays.
                        GameResources.drawMenu(graphics);
                    }
                    
                    if(levelNumber < 127)
                    {
                        // The floating text counts down once per painted frame and is hidden while
                        // a text box or the sparks are showing.
                        if(floatTimer > 0 && !inMenu)
                        {
                            MainCanvas.clipPlayfield(graphics);
                            floatTimer--;
                            
                            if(!dialogOpen && !showBars)
                            {
                                GameResources.font.drawClipped(graphics, GameResources.texts[floatText], floatActor.posX - TileMap.cameraX, floatActor.posY - TileMap.cameraY - 24, 0, 112);
                            }
                        }
                        
                        if(messageTimer > 0)
                        {
                            if(messageTimer > 10)
                            {
                                MainCanvas.clipPlayfield(graphics);
                                GameResources.font.drawString(graphics, GameResources.texts[1], 8, 8, 0);
                            }
                            
                            messageTimer--;
                            if(messageTimer == 0)
                            {
                                GameResources.openBoxDefault(35, 96, 56, 5);
                            }
                        }
                        
                        // The map is drawn in a 66-pixel window at y 4, offset by mapScroll. Small
                        // red triangles at the top and bottom, shown three frames out of four,
                        // mark that more of the map lies in that direction.
                        if(mapOpen && mapImage != null)
                        {
                            graphics.setClip(0, 4, 128, 66);
                            graphics.drawImage(mapImage, 64, 4 - mapScroll, Graphics.TOP | Graphics.HCENTER);
                            
                            if((MainCanvas.tickCount & 3) != 0)
                            {
                                graphics.setColor(-65536);
                                
                                if(mapScroll > 0)
                                {
                                    scratch = 64;
                                    graphics.drawLine(scratch, 4, scratch, 4);
                                    graphics.drawLine(scratch - 1, 5, scratch + 1, 5);
                                    graphics.drawLine(scratch - 2, 6, scratch + 2, 6);
                                    graphics.drawLine(scratch - 3, 7, scratch + 3, 7);
                                }
                                
                                if(mapScroll < mapImage.getHeight() - 66)
                                {
                                    scratch = 64;
                                    graphics.drawLine(scratch, 70, scratch, 70);
                                    graphics.drawLine(scratch - 1, 69, scratch + 1, 69);
                                    graphics.drawLine(scratch - 2, 68, scratch + 2, 68);
                                    graphics.drawLine(scratch - 3, 67, scratch + 3, 67);
                                }
                            }
                        }
                        
                        // The opening vignette uses inset vignetteStep - 16, so it stays at its
                        // smallest for 16 frames and then widens 2 pixels per side per frame until
                        // vignetteStep reaches 80 and returns to -1. After a cleared level the
                        // closing vignette narrows as transitionTimer counts down, using inset
                        // transitionTimer - 32.
                        if(vignetteStep > -1 && vignetteStep < 80 && levelNumber != 0)
                        {
                            drawVignette(graphics, vignetteStep - 16);
                            vignetteStep++;
                            if(vignetteStep == 80)
                            {
                                vignetteStep = -1;
                            }
                        }
                        else if(transitionTimer != 0)
                        {
                            if(levelResult == 0)
                            {
                                drawVignette(graphics, transitionTimer - 32);
                            }
                        }
                        
                        // With the HUD hidden, black bands cover the top 8 pixels and the
                        // playfield from y 104 down.
                        if(hudHidden && !paused)
                        {
                            MainCanvas.clipPlayfield(graphics);
                            graphics.setColor(-16777216);
                            graphics.fillRect(0, 0, 128, 8);
                            graphics.fillRect(0, 104, 128, 112);
                        }
                        
                        if(showBars)
                        {
                            drawBars(graphics);
                        }
                    }
                    
                    graphics.translate(0, 0);
                }
                break;
            
            case 6:
            {
                graphics.translate(0, 0);
                MainCanvas.clipPlayfield(graphics);
                
                if(showBars)
                {
                    drawBars(graphics);
                }
                
                // The result screen shows texts[133] for result 6 and texts[112] otherwise, the
                // latter two font heights higher; both are centred like the loading banner.
                scratch = levelResult == 6 ? 133 : 112;
                screenY = 56;
                
                if(scratch == 112)
                {
                    screenY -= GameResources.font.height << 1;
                }
                
                GameResources.font.drawString(graphics, GameResources.texts[scratch], 128 - Font.systemFont.stringWidth(GameResources.texts[scratch]) >> 1, screenY, 0);
                graphics.translate(0, 0);
            }
            break;
            
            case 7:
                break;
            
            default:
                break;
        }
    }
    
    /**
     * Blacks out everything around a window 30 pixels wide and 43 tall whose top-left corner is
     * vignetteX, vignetteY in map pixels. The window is widened by twice inset on every side, and a
     * negative inset counts as 0. With inset 10 the window spans from 20 pixels left of that
     * corner to 50 pixels right of it.
     */
    private static void drawVignette(Graphics graphics, int inset)
    {
        int leftW = vignetteX - TileMap.cameraX;
        int topH = vignetteY - TileMap.cameraY;
        
        MainCanvas.clipPlayfield(graphics);
        graphics.setColor(-16777216);
        scratch = inset;
        
        if(inset < 0)
        {
            scratch = 0;
        }
        
        scratch <<= 1;
        
        graphics.fillRect(0, 0, 128, vignetteY - TileMap.cameraY - scratch);
        graphics.fillRect(0, topH + 43 + scratch, 128, 112 - (topH + 43) - scratch);
        graphics.fillRect(0, 0, leftW - scratch, 112);
        graphics.fillRect(leftW + 30 + scratch, 0, 128 - (leftW + 30) - scratch, 112);
    }
    
    /**
     * Does nothing when already paused, so pauseStart keeps the time of the first call. Otherwise
     * it resets the map scroll and opens menu 7.
     */
    public static void pauseGame()
    {
        if(!paused)
        {
            mapScroll = 0;
            pauseStart = System.currentTimeMillis();
            paused = true;
            GameResources.setMenu(7);
        }
    }
    
    /**
     * Always closes the map and unpauses, and moves a running timer forward by the time spent
     * paused.
     */
    public static void resumeGame()
    {
        mapOpen = false;
        paused = false;
        if(stateTime != -1L)
        {
            stateTime += System.currentTimeMillis() - pauseStart;
        }
    }
    
    /**
     * -1 for newState or newDraw keeps the current value. frameReady is always set from ready, and
     * directGraphicsReady is always cleared, so draw mode 5 clears the screen once on its next
     * frame.
     */
    public static void setState(int newState, int newDraw, boolean ready)
    {
        if(newDraw != -1)
        {
            Game.drawMode = newDraw;
        }
        
        if(newState != -1)
        {
            state = newState;
        }
        
        frameReady = ready;
        directGraphicsReady = false;
    }
    
    /**
     * With delta 0 it only animates the HUD: displayedHealth moves toward player.health by an
     * eighth of the gap plus 1, so from 200 toward 120 it drops by 11 to 189, and the health-bar
     * byte becomes displayedHealth * healthScale / 200. Other deltas are ignored while the player
     * has bit 0x40, and otherwise change health, clamped to 0 to 200. Only a result below 0 starts
     * action 9, and every applied change plays sound 0.
     */
    public static void changeHealth(int delta)
    {
        if(delta == 0)
        {
            if(displayedHealth > player.health)
            {
                displayedHealth -= (displayedHealth - player.health >> 3) + 1;
            }
            else if(displayedHealth < player.health)
            {
                displayedHealth += (player.health - displayedHealth >> 3) + 1;
            }
            GameResources.frameSets[dataRow][dataCol] = (byte)(displayedHealth * healthScale / 200);
            return;
        }
        
        if((player.flags & 0x40) != 0)
        {
            return;
        }
        
        player.health += delta;
        if(player.health < 0)
        {
            player.health = 0;
            player.setAction((byte)9);
        }
        else if(player.health > 200)
        {
            player.health = 200;
        }
        
        GameResources.resetMenuItem(0, true);
    }
    
    /**
     * Re-targets with range 40 on every call but acts only at actionStep 1. It counts the use,
     * plays tune 1 and sound 2, spends one ammo, makes a puff at the player and hurts the
     * target by shotDamage. Setting actionStep to 0 makes this happen once per step.
     */
    private static void fireShot()
    {
        updateTargeting(40);
        
        if(player.actionStep == 1)
        {
            shotsFired++;
            GameResources.playEffect(1);
            player.actionStep = 0;
            ammo--;
            GameResources.resetMenuItem(2, false);
            Actor.spawnPuff(player.posX, player.posY);
            
            if(aimTarget != null)
            {
                aimTarget.hurt((byte)14, shotDamage);
            }
        }
    }
    
    /**
     * The displayed crosshair jumps straight to the new aim point, so it does not slide in from an
     * old position.
     */
    private static void startAim()
    {
        updateTargeting(40);
        aimDisplayX = cursorX;
        aimDisplayY = cursorY;
        showCursor = true;
    }
    
    /**
     * Sets cursorX and cursorY from player.aim(range), then looks for the nearest actor that is
     * active, has bit 8, is visible, lacks bit 0x40 and passes inRange with 7 and canAttack.
     * Distances are compared squared, from Actor.dxTarget and Actor.dyTarget read after those
     * checks, and the first of equal distances wins. With a target the cursor moves onto it;
     * without one, an unreachable point falls back to Actor.fallbackX and Actor.fallbackY.
     */
    public static void updateTargeting(int range)
    {
        int bestDist = 10000000;
        aimTarget = null;
        
        player.aim(range);
        
        cursorX = Actor.aimX;
        cursorY = Actor.aimY;
        
        // pick the nearest visible target in range
        for(int idx = 0; idx < TileMap.actors.length; idx++)
        {
            if(TileMap.actors[idx].active && (TileMap.actors[idx].flags & 8) != 0 && TileMap.actors[idx].visible && (TileMap.actors[idx].flags & 0x40) == 0 && player.inRange(TileMap.actors[idx], 7) && player.canAttack(TileMap.actors[idx]))
            {
                scratch = Actor.dxTarget * Actor.dxTarget + Actor.dyTarget * Actor.dyTarget;
                
                if(bestDist > scratch)
                {
                    aimTarget = TileMap.actors[idx];
                    bestDist = scratch;
                }
            }
        }
        
        if(aimTarget == null)
        {
            if(!player.isReachable(cursorX, cursorY))
            {
                targetOutOfRange = true;
                cursorX = Actor.fallbackX;
                cursorY = Actor.fallbackY;
            }
        }
        else
        {
            targetOutOfRange = false;
            cursorX = aimTarget.posX;
            cursorY = aimTarget.posY;
        }
    }
    
    /**
     * Draws frame iconFrame at (x, y), then number to its right, from the last digit leftward.
     * Each digit is cut from digitImage, which holds the digits side by side, by clipping to one
     * cell and shifting the image left by digitW times the digit. A negative number draws only
     * the frame, 0 draws "0", and a digit that would pass x 128 stops the drawing.
     */
    public static void drawNumber(Graphics graphics, int x, int y, int number, int iconFrame)
    {
        MainCanvas.clipPlayfield(graphics);
        GameResources.drawFrame(graphics, iconFrame, 0, x, y);
        
        // a negative number draws only the icon
        if(number >= 0)
        {
            // The last digit starts 8 pixels right of x (4 for numbers above 99), plus one
            // digitW per extra digit. With digitW 5, the number 47 puts 7 at x + 13 and
            // 4 at x + 8.
            int num = number > 99 ? x + 8 - 4 : x + 8;
            
            if(number >= 10)
            {
                if(number < 100)
                {
                    num += GameResources.digitW;
                }
                else if(number < 1000)
                {
                    num += GameResources.digitW << 1;
                }
                else
                {
                    num += GameResources.digitW * 3;
                }
            }
            
            do
            {
                int digit = number % 10;
                MainCanvas.clipPlayfield(graphics);
                if(num + GameResources.digitW > 128)
                {
                    break;
                }
                else
                {
                    graphics.clipRect(num, y, GameResources.digitW, GameResources.digitH);
                    graphics.drawImage(GameResources.digitImage, num - GameResources.digitW * digit, y, Graphics.TOP | Graphics.LEFT);
                    num -= GameResources.digitW;
                }
            } while((number /= 10) != 0);
        }
    }
    
    /**
     * Ten 12-pixel bars grow down from above the playfield. Each starts at -24576, which is -96
     * pixels in 8.8, and grows by a random amount of about 192 to 768 per frame, so its height
     * turns positive after roughly 32 to 128 frames. setColor ignores the top byte of 0x5fcf0000,
     * which leaves a dark red.
     */
    private static void drawBars(Graphics graphics)
    {
        MainCanvas.clipPlayfield(graphics);
        
        if(barHeights == null)
        {
            barHeights = new int[10];
            barSpeeds = new short[10];
            
            for(int idx = 0; idx < 10; idx++)
            {
                barHeights[idx] = -24576;
                barSpeeds[idx] = (short)GameResources.randomRange(192, 768);
            }
        }
        
        graphics.setColor(0x5fcf0000);
        
        for(int idx = 0; idx < 10; idx++)
        {
            barHeights[idx] += barSpeeds[idx];
            graphics.fillRoundRect(idx * 12, -12, 12, barHeights[idx] >> 8, 6, 6);
        }
    }
    
    /**
     * Floats texts[textId] over the player for five painted frames, replacing any text already
     * showing.
     */
    public static void showFloatingText(byte textId)
    {
        floatTimer = 5;
        floatText = textId;
        floatActor = player;
    }
    
    /**
     * Starts at 70, or 80 when goalA is met, and adds 10 each for goalB and goalC. Empty slots
     * hold -1, which isGoalMet counts as met, so level 0 with its single condition scores 100
     * when the condition is met and 90 when it is not.
     */
    private static byte computeScore()
    {
        byte score = 70;
        
        if(Game.isGoalMet(Game.goalA))
        {
            score = 80;
        }
        if(Game.isGoalMet(Game.goalB))
        {
            score += 10;
        }
        if(Game.isGoalMet(Game.goalC))
        {
            score += 10;
        }
        return score;
    }
    
    /**
     * Each condition id tests one level counter. Ids 0 and 1 hold while timesSpotted or hitsTaken
     * is still 0, id 4 once flashlightsFound is nonzero, and the rest once their counter reaches
     * the listed minimum. Any other id, including -1 for an empty slot, counts as met.
     */
    private static boolean isGoalMet(byte slot)
    {
        switch(slot)
        {
            case 0:
                if(Game.timesSpotted == 0)
                {
                    return true;
                }
                return false;
            case 1:
                if(Game.hitsTaken == 0)
                {
                    return true;
                }
                return false;
            case 2:
                if(Game.kills >= 5)
                {
                    return true;
                }
                return false;
            case 3:
                if(Game.rescues >= 5)
                {
                    return true;
                }
                return false;
            case 4:
                if(Game.flashlightsFound != 0)
                {
                    return true;
                }
                return false;
            case 5:
                if(Game.itemsCollected >= 10)
                {
                    return true;
                }
                return false;
            case 6:
                if(Game.blastKills >= 5)
                {
                    return true;
                }
                return false;
            case 7:
                if(Game.itemsCollected >= 2)
                {
                    return true;
                }
                return false;
            case 8:
                if(Game.kills >= 3)
                {
                    return true;
                }
                return false;
            case 9:
                if(Game.blastKills >= 2)
                {
                    return true;
                }
                return false;
            case 10:
                if(Game.blastKills >= 3)
                {
                    return true;
                }
                return false;
            case 11:
                if(Game.itemsCollected >= 7)
                {
                    return true;
                }
                return false;
            case 12:
                if(Game.rescues >= 3)
                {
                    return true;
                }
                return false;
            case 13:
                if(Game.itemsCollected >= 5)
                {
                    return true;
                }
                return false;
            case 14:
                if(Game.itemsCollected >= 6)
                {
                    return true;
                }
                return false;
            case 15:
                if(Game.blastKills >= 1)
                {
                    return true;
                }
                return false;
            case 16:
                if(Game.kills >= 1)
                {
                    return true;
                }
                return false;
            case 17:
                if(Game.kills >= 2)
                {
                    return true;
                }
                return false;
            case 18:
                if(Game.kills >= 4)
                {
                    return true;
                }
                return false;
            case 19:
                if(Game.rescues >= 1)
                {
                    return true;
                }
                return false;
            case 20:
                if(Game.rescues >= 4)
                {
                    return true;
                }
                return false;
            case 21:
                if(Game.itemsCollected >= 12)
                {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }
    
    /**
     * Builds one line per condition: a text, "|", then "{" when isGoalMet holds and "}"
     * otherwise, and for counted conditions a space and the progress from formatRatio. Condition 8
     * with kills 1 gives texts[125] + "|}" + " 1/3". Ids without a case, including -1, give
     * an empty string.
     */
    public static String goalText(byte slot)
    {
        switch(slot)
        {
            case 0:
                return GameResources.texts[124] + "|" + (isGoalMet(slot) ? "{" : "}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            
            case 1:
                return GameResources.texts[130] + "|" + (Game.isGoalMet(slot) ? "{" : "}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            
            case 2:
                return GameResources.texts[125] + "|" + (isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(kills, 5);
            case 3:
                return GameResources.texts[126] + "|" + (Game.isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(rescues, 5);
            case 4:
                return GameResources.texts[129] + "|" + (Game.isGoalMet(slot) ? "{" : "}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            
            case 5:
                return GameResources.texts[131] + "|" + (Game.isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(itemsCollected, 10);
            case 6:
                return GameResources.texts[127] + "|" + (Game.isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(blastKills, 5);
            case 7:
                return GameResources.texts[131] + "|" + (Game.isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(itemsCollected, 2);
            case 8:
                return GameResources.texts[125] + "|" + (Game.isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(kills, 3);
            case 9:
                return GameResources.texts[127] + "|" + (Game.isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(blastKills, 2);
            case 10:
                return GameResources.texts[127] + "|" + (Game.isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(blastKills, 3);
            case 11:
                return GameResources.texts[131] + "|" + (Game.isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(itemsCollected, 7);
            case 12:
                return GameResources.texts[126] + "|" + (Game.isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(rescues, 3);
            case 13:
                return GameResources.texts[131] + "|" + (Game.isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(itemsCollected, 5);
            case 14:
                return GameResources.texts[131] + "|" + (Game.isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(itemsCollected, 6);
            case 15:
                return GameResources.texts[127] + "|" + (Game.isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(blastKills, 1);
            case 16:
                return GameResources.texts[125] + "|" + (Game.isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(kills, 1);
            case 17:
                return GameResources.texts[125] + "|" + (Game.isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(kills, 2);
            case 18:
                return GameResources.texts[125] + "|" + (Game.isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(kills, 4);
            case 19:
                return GameResources.texts[126] + "|" + (Game.isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(rescues, 1);
            case 20:
                return GameResources.texts[126] + "|" + (Game.isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(rescues, 4);
            case 21:
                return GameResources.texts[131] + "|" + (Game.isGoalMet(slot) ? "{" : "}") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + formatRatio(itemsCollected, 12);
        }
        return ""; //$NON-NLS-1$
    }
    
    /**
     * Shows value over max, capping value at max: 7 of 5 gives "5/5" and 2 of 5 gives "2/5".
     */
    private static String formatRatio(int value, int max)
    {
        if(value > max)
        {
            return Integer.toString(max) + "/" + Integer.toString(max); //$NON-NLS-1$
        }
        return Integer.toString(value) + "/" + Integer.toString(max); //$NON-NLS-1$
    }
    
    /**
     * Matches key presses against sequence. Frames where no key has bit 2 in keyStates change
     * nothing. Otherwise, if the expected key is down the index advances, and any other press
     * sends it back to 0 without counting that press as a first step. After all eight keys,
     * sequenceComplete is set and the index starts over.
     */
    private static void updateSequence()
    {
        int count = 0;
        
        for(int idx = 0; idx < MainCanvas.keyStates.length; idx++)
        {
            if((MainCanvas.keyStates[idx] & 2) != 0)
            {
                count++;
            }
        }
        
        if(count == 0)
        {
            return;
        }
        
        if(MainCanvas.isJustPressed(sequence[sequenceIndex]))
        {
            if(++sequenceIndex != sequence.length)
            {
                return;
            }
            sequenceComplete = true;
        }
        sequenceIndex = 0;
    }
}
