/*
 * Runs the game's full-screen canvas: it paces frames, paints a hint screen, the active text
 * painter or the game, and turns raw key events into per-frame key states. The key handlers set
 * bits in the pressedKeys and releasedKeys masks, and updateKeys folds them into keyStates, where
 * bit value 2 means just pressed and 4 means held. syncFrame sleeps until the next frame slot and
 * advances the frame counters. hideNotify stops sounds and, when Game.state is 5, pauses the game
 * and clears the direction and pound keys.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

// A class handling the main MIDlet canvas
public final class MainCanvas extends GameCanvas implements Runnable {
	private static final int FPS = 32; // Frames per second
	/**
	 * Integer division gives 31 ms, so the real rate is slightly above 32 frames per second.
	 */
	private static final int TICK_TIME = 1000 / FPS; // Frame length in milliseconds
	public long currentTime; // Current time in milliseconds
	private long previousTime; // Previous time in milliseconds
	private long nextFrameTime; // Time when next frame should start
	/**
	 * Runs from 0 to 31, then wraps back to 0.
	 */
	public static int frameTick; // Frame counter wrapping at FPS
	public static int tickCount; // Frames elapsed since start
	public static MIDlet midlet;
	public static int pressedKeys;
	private static int releasedKeys;
	public static int[] keyStates;
	public static boolean shown; // Whether canvas is shown or hidden
	public static DirectGraphics directGraphics;
	public static Graphics graphics;
	static boolean showHelp = false;
    private String[] hints = {
        "按右软键可以购买拦截者防弹衣,增加三条生命.",
        "按右软键购买沙漠之鹰.攻击力增加50%.",
        "按右软键可以手雷四颗,超大威力杀伤敌人和摧毁障碍物.",
        "按右软键可以购买GPS定位仪,显示整关的地图,和各道具敌人所在的位置."
    };
    private int hintIndex = 0;
	private static TextPainter textPainter = new TextPainter();

	public boolean running;

	/**
	 * Covers indices 0 to 22, the full range keyToIndex returns, so every key's bit fits in an int
	 * mask.
	 */
	private static int keyCount = 23;

	// Key index groups: digit keys and the matching direction key
	public static final int[]

	keysTop = {
		1, 2, 3, 15
	},

	keysBottom = {
		7, 8, 9, 16
	},

	keysLeft = {
		1, 4, 7, 17
	},

	keysRight = {
		3, 6, 9, 18
	};

	/**
	 * Index 5 is digit key 5 and index 19 is key code -5.
	 */
	public static final int[] keysFire = {5, 19};

	public MainCanvas(MIDlet midlet) {
		// Passing false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		setFullScreenMode(true);

		MainCanvas.midlet = midlet;

		keyStates = new int[keyCount];

		shown = true;
		Display.getDisplay(MainCanvas.midlet).setCurrent(this);
		graphics = getGraphics();
	}

	public final void flushFrame() {
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		if (showHelp) {
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xFFFFFF);
			// Leaves a 5 px margin on each side and reserves the bottom 50 px for the prompt; the
			// clip is reset afterwards in case drawText changed it.
			textPainter.drawText(g, hints[hintIndex], 5, 5, getWidth() - 10, getHeight() - 50);
			g.setClip(0, 0, getWidth(), getHeight());
			g.drawString("按任意键进入游戏", getWidth() / 2, getHeight() - 20, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		if (TextPainter.active) {
			if (DieHard.textPainter != null) {
				DieHard.textPainter.paint(g);
			}
			return;
		}

		// Refreshed on every paint, even while hidden, so it always wraps the current Graphics.
		directGraphics = DirectUtils.getDirectGraphics(g);
		if (!shown) return;
		Game.paint(g);
	}

	public final void pause() {
		hideNotify();
	}

	protected final void showNotify() {
		if (TextPainter.active) return;
		shown = true;
	}

	protected final void hideNotify() {
		if (TextPainter.active) return;
		GameResources.stopSounds();
		System.gc();
		shown = false;

		if (Game.state == 5) {
			Game.pauseGame();
			clearKeyGroup(keysBottom);
			clearKeyGroup(keysTop);
			clearKeyGroup(keysRight);
			clearKeyGroup(keysLeft);
			// Index 11 is the pound key.
			keyStates[11] = 0;
		}
	}

	public final void syncFrame() {
		previousTime = currentTime;
		currentTime = System.currentTimeMillis();

		try {
			// When early, it sleeps and advances the schedule from its old value so delays do not
			// pile up. For example, next 1031 and now 1010 sleeps 21 ms and sets next to 1062.
			// When late, for example now 1100, it only yields and restarts the schedule at 1131.
			if (nextFrameTime > currentTime) {
				synchronized(this) {
					Thread.sleep(nextFrameTime - currentTime);
					nextFrameTime += TICK_TIME;
				}
			} else {
				nextFrameTime = currentTime + TICK_TIME;
				Thread.yield();
			}
		} catch (InterruptedException ie) {}

		if ((++frameTick) == FPS) {
			frameTick = 0;
		}

		++tickCount;
	}

	/**
	 * Repaints about every 50 ms until running is cleared, independently of syncFrame pacing.
	 */
	public final void run() {
		running = true;
		while (running) {
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(50);
			} catch (Exception e) {}
		}
	}

	public static void clipSquare(Graphics g) {
		// Uses a fixed 128 by 128 region whatever the screen size is.
		g.setClip(0, 0, 128, 128);
	}

	public static void clipPlayfield(Graphics g) {
		g.setClip(0, 0, 128, 112);
	}

	// Maps a key code to its bit index in the key state tables, or -1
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
		case Canvas.KEY_POUND:
			return 11;
		case Canvas.KEY_STAR:
			return 10;
		case Canvas.KEY_NUM0:
			return 0;
		case Canvas.KEY_NUM1:
			return 1;
		case Canvas.KEY_NUM2:
			return 2;
		case Canvas.KEY_NUM3:
			return 3;
		case Canvas.KEY_NUM4:
			return 4;
		case Canvas.KEY_NUM5:
			return 5;
		case Canvas.KEY_NUM6:
			return 6;
		case Canvas.KEY_NUM7:
			return 7;
		case Canvas.KEY_NUM8:
			return 8;
		case Canvas.KEY_NUM9:
			return 9;
		}
		return -1;
	}

	protected final synchronized void keyPressed(int keyCode) {
		// Key 1 ends the current level once the key sequence has been entered on the title
		if (keyCode == Canvas.KEY_NUM1 && Game.sequenceComplete) {
			Game.resumeGame();
			Game.levelActive = false;
			Game.levelResult = 0;
			// On level 9 the result becomes 5 instead of 0.
			if (Game.levelNumber == 9) {
				Game.levelResult = 5;
				Game.levelActive = false;
			}
		}

        if (showHelp) {
            showHelp = false;
            // Picks the hint for the next time help is shown, using the clock modulo the 4 hints.
            hintIndex = (int)(System.currentTimeMillis() % hints.length);
            clearAllKeys();
            return;
        }
		if (TextPainter.active) {
			if (DieHard.textPainter != null) {
				DieHard.textPainter.keyPressed(keyCode);
			}
			return;
		}

		int keyIndex;
		if ((keyIndex = keyToIndex(keyCode)) != -1) {
			// Bits accumulate until the next updateKeys, so a press and release within one frame
			// are both kept.
			pressedKeys |= (1 << keyIndex);
		}
	}

	protected final synchronized void keyReleased(int keyCode) {
		if (TextPainter.active) {
			if (DieHard.textPainter != null) {
				DieHard.textPainter.keyReleased(keyCode);
			}
			return;
		}

		int keyIndex;
		if ((keyIndex = keyToIndex(keyCode)) != -1) {
			releasedKeys |= (1 << keyIndex);
		}
	}

	protected static void updateKeys() {
		int keyMask = 1;
		for (int i = 0; i < keyCount; ++i) {
			// A release wins over a press in the same frame and resets the key to idle.
			if ((releasedKeys & keyMask) != 0) {
				keyStates[i] = 0;
			} else {
				// A key that was just pressed (6) drops to held only (4) on the following update.
				if ((keyStates[i] & 2) != 0) {
					keyStates[i] = 4;
				}
				// A key that is already held is not re-triggered. For example: press gives 6, the
				// next frame gives 4, and a release gives 0.
				if ((pressedKeys & keyMask) != 0 && (keyStates[i] & 4) == 0) {
					keyStates[i] = 6;
				}
			}
			keyMask <<= 1;
		}

		releasedKeys = 0;
		pressedKeys = 0;

		// A fresh press in one direction clears the opposite group. Because index 1 is in both
		// keysTop and keysLeft, pressing 1 clears both keysBottom and keysRight.
		if (anyJustPressed(keysTop)) {
			clearKeyGroup(keysBottom);
		}
		if (anyJustPressed(keysBottom)) {
			clearKeyGroup(keysTop);
		}
		if (anyJustPressed(keysLeft)) {
			clearKeyGroup(keysRight);
		}
		if (anyJustPressed(keysRight)) {
			clearKeyGroup(keysLeft);
		}

		// While any direction is held, a held pound key is dropped.
		if (anyHeld(keysTop) || anyHeld(keysBottom) || anyHeld(keysLeft) || anyHeld(keysRight)) {
			if (isHeld(11)) {
				keyStates[11] = 0;
			}
		}
	}

	public static void clearKeyGroup(int[] keyGroup) {
		for (int i = 0; i < keyGroup.length; ++i) {
			keyStates[keyGroup[i]] = 0;
		}
	}

	public static void clearAllKeys() {
		for (int i = 0; i < keyCount; ++i) {
			keyStates[i] = 0;
		}
		releasedKeys = 0;
		pressedKeys = 0;
	}

	public static boolean anyHeld(int[] keyGroup) {
		for (int i = 0; i < keyGroup.length; ++i) {
			if ((keyStates[keyGroup[i]] & 4) != 0) {
				return true;
			}
		}
		return false;
	}

	public static boolean isHeld(int keyIndex) {
		if ((keyStates[keyIndex] & 4) != 0) {
			return true;
		}
		return false;
	}

	public static boolean anyJustPressed(int[] keyGroup) {
		for (int i = 0; i < keyGroup.length; ++i) {
			if ((keyStates[keyGroup[i]] & 2) != 0) {
				return true;
			}
		}
		return false;
	}

	public static boolean isJustPressed(int keyIndex) {
		if ((keyStates[keyIndex] & 2) != 0) {
			return true;
		}
		return false;
	}

}
