/*
 * Runs a full-screen game canvas that gathers key events, turns them into per-frame key states,
 * paces frames and routes painting. Key callbacks only set bits in keysPressed and keysReleased at
 * the slot given by keyToIndex; updateKeys then folds those bits into keyStates once per frame,
 * and the static query methods read keyStates. While Screen.delegating is set, painting and key
 * events go to DieHard.canvas instead, and showStartScreen replaces all painting with a hint page.
 * The constructor must run before any key method, since it allocates keyStates.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    private long previousTime;
    public long currentTime;
    private long nextFrameTime;
    public static int frameIndex;
    public static int tickCount;
    public static MIDlet midlet;
    public static int keysPressed;
    private static int keysReleased;
    // per key: bit 2 = pressed this frame, bit 4 = key down
    public static int[] keyStates;
    public static boolean active;
    public static Graphics graphics;
    
    // 用来显示提示
    static boolean showStartScreen = false;
    private String [] hints={
    		"按右软键可以购买拦截者防弹衣,增加三条生命",
    		"按右软键购买沙漠之鹰.威力提升50%",
    		"按右软键可以购买手雷四颗,超大威力杀伤敌人和摧毁障碍物",
    		"按右软键可以购买GPS定位仪,显示整关的地图,和各道具敌人所在的位置.",
    		"按右软键可以购买时间 ,增加一分钟的时间",
    };
    private int hintIndex=0;
    
    private static Screen hintPanel=new Screen();
    public boolean running;
    /**
     * Number of key slots, 0 to 22 as returned by keyToIndex; each slot needs its own bit in the
     * int masks keysPressed and keysReleased, so this must stay below 32.
     */
    private static int keyCount = 23;
    /**
     * Direction groups are lists of slot indexes into keyStates, so each entry must be a value
     * keyToIndex can return.
     */
    public static final int[] leftKeys = {1, 2, 3, 15};
    public static final int[] rightKeys = {7, 8, 9, 16};
    public static final int[] upKeys = {1, 4, 7, 17};
    public static final int[] downKeys = {3, 6, 9, 18};
    public static final int[] fireKeys = {5, 19};

    static {
        int[] unusedKeys = new int[3];
        unusedKeys[0] = 13;
        unusedKeys[1] = 10;
        int[] unusedKeyCodes = new int[]{13, 12, 19, 53};
    }

    public GameScreen(MIDlet midletInstance) {
        super(false);
        this.setFullScreenMode(true);
        System.getProperty("microedition.platform");
        midlet = midletInstance;
        keyStates = new int[keyCount];
        active = true;
        Display.getDisplay(midlet).setCurrent(this);
        graphics = this.getGraphics();
    }

    public final void flushScreen() {
        this.repaint();
        this.serviceRepaints();
    }

    public final void paint(Graphics g) {
    	
    	
    	if(showStartScreen){

    		g.setClip(0, 0, this.getWidth(), this.getHeight());
    		g.setColor(0x0);
    		g.fillRect(0, 0, this.getWidth(), this.getHeight());
    		g.setColor(0xffffff);
    		// The hint is wrapped into a box inset 5 px from the left, top and right, leaving 50
    		// px at the bottom for the prompt line.
    		hintPanel.drawText(g, hints[hintIndex], 5, 5, this.getWidth()-10, this.getHeight()-50);
    		g.setClip(0, 0, this.getWidth(), this.getHeight());
    		g.drawString("按任意键进入游戏", this.getWidth()/2, this.getHeight()-20, Graphics.TOP|Graphics.HCENTER);
    		return;
    	}
    	
        // While delegating, the active flag is not checked, so the delegate paints even when
        // hidden.
        if (Screen.delegating) {
            if (DieHard.canvas != null) {
                DieHard.canvas.paint(g);
            }

        } else {
            if (!active) {
                return;
            }

            GameMain.paint(g);
        }
    }

    public final void pause() {
        hideNotify();
    }

    protected final void showNotify() {
        if (!Screen.delegating) {
           
            active = true;
            GameMain.dirtyFlag = true;
            if (GameMain.puzzleMode) {
                GameMain.showMessageBanner = true;
            }

           
        }
    }

    protected final void hideNotify() {
        if (!Screen.delegating) {
            GameCore.stopMusic();
            System.gc();
            active = false;
            GameMain.dirtyFlag = true;
            // In game state 5 the direction slots and slot 11 are zeroed, so no key is left marked
            // down when the canvas comes back.
            if (GameMain.gameState == 5) {
                GameMain.resetOnHide();
                
                clearKeys(rightKeys);
                clearKeys(leftKeys);
                clearKeys(downKeys);
                clearKeys(upKeys);
                clearKeys(upKeys);
                keyStates[11] = 0;
            }

            if (GameMain.puzzleMode) {
            	GameMain.showMessageBanner = true;
            }

        }
    }

    /**
     * Paces frames to 31 ms: if the next frame is still ahead it sleeps the gap and moves the
     * target on by 31, otherwise it restarts the schedule from now and only yields. Example:
     * current 1000, next 1020 gives a 20 ms sleep and a new target of 1051.
     */
    public final void syncFrame() {
        this.previousTime = this.currentTime;
        this.currentTime = System.currentTimeMillis();

        try {
            if (this.nextFrameTime > this.currentTime) {
                synchronized(this) {
                    Thread.currentThread();
                    Thread.sleep(this.nextFrameTime - this.currentTime);
                    this.nextFrameTime += 31L;
                }
            } else {
                this.nextFrameTime = this.currentTime + 31L;
                Thread.currentThread();
                Thread.yield();
            }
        } catch (InterruptedException ignored) {
            ;
        }

        ++frameIndex;
        ++tickCount;
        // frameIndex cycles through 0 to 31 while tickCount keeps counting.
        if (frameIndex == 32) {
            frameIndex = 0;
        }

    }

    /**
     * Repaints about every 50 ms until running is cleared; this loop does not call syncFrame or
     * updateKeys.
     */
    public final void run() {
        this.running = true;

        while(this.running) {
            this.repaint();
            this.serviceRepaints();

            try {
            	Thread.sleep(50);
            } catch (Exception ignored) {
                ;
            }
        }

    }

    /**
     * Clips use fixed sizes rather than getWidth and getHeight; the playfield clip leaves off the
     * bottom 16 rows of the 208-row area.
     */
    public static void clipFullScreen(Graphics g) {
        g.setClip(0, 0, 176, 208);
    }

    public static void clipPlayfield(Graphics g) {
        g.setClip(0, 0, 176, 192);
    }

    /**
     * Digit keys 48 to 57 map to slots 0 to 9, 42 to slot 10 and 35 to slot 11; negative device
     * codes take slots 12 to 22, and any other code gives -1 and is ignored by callers.
     */
    private static synchronized int keyToIndex(int keyCode) {
        switch(keyCode) {
        case -50:
            return 21;
        case -11:
            return 22;
        case -10:
            return 14;
        case -8:
            return 20;
        case -7:
            return 13;
        case -6:
            return 12;
        case -5:
            return 19;
        case -4:
            return 18;
        case -3:
            return 17;
        case -2:
            return 16;
        case -1:
            return 15;
        case 35:
            return 11;
        case 42:
            return 10;
        case 48:
            return 0;
        case 49:
            return 1;
        case 50:
            return 2;
        case 51:
            return 3;
        case 52:
            return 4;
        case 53:
            return 5;
        case 54:
            return 6;
        case 55:
            return 7;
        case 56:
            return 8;
        case 57:
            return 9;
        default:
            return -1;
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
   
    	if(showStartScreen){
    		showStartScreen=false;
            // The start screen is dismissed by any key, and a new hint is picked from the clock,
            // for example a time ending in 1003 gives 1003 % 5 = 3.
            hintIndex = (int)(System.currentTimeMillis() % hints.length);
    		resetKeys();
    		return;
    	}
    	
        if (Screen.delegating) {
            if (DieHard.canvas != null) {
                DieHard.canvas.keyPressed(keyCode);
            }

        } else {
            int index;
            if ((index = keyToIndex(keyCode)) != -1) {
                // Only the event is recorded here; keyStates changes at the next updateKeys.
                keysPressed |= 1 << index;
            }

        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        if (Screen.delegating) {
            if (DieHard.canvas != null) {
                DieHard.canvas.keyReleased(keyCode);
            }

        } else {
            int index;
            if ((index = keyToIndex(keyCode)) != -1) {
                keysReleased |= 1 << index;
            }

        }
    }

    /**
     * Per slot, a release clears the state; otherwise a state with bit 2 becomes 4, and a new
     * press on a slot without bit 4 becomes 6. Example: pressed in frame 1 gives 6, frame 2 gives
     * 4, a release later gives 0. A press and release in the same frame leaves 0, since the
     * release is checked first.
     */
    protected static void updateKeys() {
        int mask = 1;

        int i;
        for(i = 0; i < keyCount; ++i) {
            if ((keysReleased & mask) != 0) {
                keyStates[i] = 0;
            } else {
                if ((keyStates[i] & 2) != 0) {
                    keyStates[i] = 4;
                }

                if ((keysPressed & mask) != 0) {
                    if ((keyStates[i] & 4) == 0) {
                        keyStates[i] = 6;
                    }
                }
            }

            mask <<= 1;
        }

        // Both masks are emptied so each event is applied in exactly one call.
        keysReleased = 0;
        keysPressed = 0;
        // A fresh press in one direction zeroes the opposite group, so left and right, or up and
        // down, are never both down afterwards.
        if (isAnyHeld(leftKeys)) {
            clearKeys(rightKeys);
        }

        if (isAnyHeld(rightKeys)) {
            clearKeys(leftKeys);
        }

        if (isAnyHeld(upKeys)) {
            clearKeys(downKeys);
        }

        if (isAnyHeld(downKeys)) {
            clearKeys(upKeys);
        }

        // Slot 11 is zeroed whenever any direction slot is down.
        if (isAnyPressed(leftKeys) || isAnyPressed(rightKeys) || isAnyPressed(upKeys) || isAnyPressed(downKeys)) {
            if (isPressed(11)) {
                keyStates[11] = 0;
            }
        }
    }

    private static void clearKeys(int[] keys) {
        for(int i = 0; i < keys.length; ++i) {
            keyStates[keys[i]] = 0;
        }

    }

    public static void resetKeys() {
        for(int i = 0; i < keyCount; ++i) {
            keyStates[i] = 0;
        }

        keysReleased = 0;
        keysPressed = 0;
    }

    /**
     * Bit 4 is set from the frame of the press until release, so this and isPressed report a key
     * that is down.
     */
    public static boolean isAnyPressed(int[] keys) {
        for(int i = 0; i < keys.length; ++i) {
            if ((keyStates[keys[i]] & 4) != 0) {
                return true;
            }
        }

        return false;
    }

    public static boolean isPressed(int key) {
        if ((keyStates[key] & 4) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Bit 2 is set only in the frame the press is applied, so this and isHeld report a new press
     * once.
     */
    public static boolean isAnyHeld(int[] keys) {
        for(int i = 0; i < keys.length; ++i) {
            if ((keyStates[keys[i]] & 2) != 0) {
                return true;
            }
        }

        return false;
    }

    public static boolean isHeld(int key) {
        if ((keyStates[key] & 2) != 0) {
            return true;
        } else {
            return false;
        }
    }
}
