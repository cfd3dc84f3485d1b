import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless phone, in this JVM, so tests
 * share the game's classes and statics, then presses its keys and reads its screen.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    // Starts DieHard; extra emulator arguments (such as "--rms", "file") go before the MIDlet.
    static void start(String... extra) {
        System.setProperty("java.awt.headless", "true");
        String[] args = new String[extra.length + 6];
        args[0] = "--appclassloader";
        args[1] = "system";
        System.arraycopy(extra, 0, args, 2, extra.length);
        args[extra.length + 2] = "--resizableDevice";
        args[extra.length + 3] = "128";
        args[extra.length + 4] = "128";
        args[extra.length + 5] = "DieHard";
        Headless.main(args);
    }

    interface Condition {
        boolean holds();
    }

    // Waits up to seconds for the condition, failing the test when it never holds.
    static void waitFor(String what, double seconds, Condition condition) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(DieHard.instance).getDisplayAccess();
    }

    // Holds a key for ms milliseconds, long enough for the game's ticks to see it.
    static void hold(int keyCode, long ms) {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        sleep(ms);
        display.keyReleased(keyCode);
        sleep(100);
    }

    static void press(int keyCode) {
        hold(keyCode, 120);
    }

    // The screen as the phone shows it outside a level: the canvas painted into an image.
    static Image screen() {
        Image shot = Image.createImage(128, 128);
        display().paint(shot.getGraphics());
        return shot;
    }

    // The level's frame, which the level loop draws into the canvas's own buffer.
    static Image levelScreen() throws Exception {
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        return (Image) buffer.get(DieHard.canvas);
    }

    // A private static field of the game, read for checks.
    static Object field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int menu() {
        return (Integer) field(GameResources.class, "menuId");
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // Holds a key until the condition holds, failing after seconds.
    static void walk(int keyCode, double seconds, Condition until) {
        display().keyPressed(keyCode);
        try {
            waitFor("a walk to end", seconds, until);
        } finally {
            display().keyReleased(keyCode);
            sleep(100);
        }
    }

    // Walks the player along one axis until he is within 2 pixels of the map coordinate.
    static void walkX(int x) {
        walk(x > Game.player.posX ? RIGHT : LEFT, 15, () -> Math.abs(Game.player.posX - x) <= 2);
    }

    static void walkY(int y) {
        walk(y > Game.player.posY ? DOWN : UP, 15, () -> Math.abs(Game.player.posY - y) <= 2);
    }

    // The first active actor spawned from map type t, or null.
    static Actor actorOfType(int type) {
        for (int i = 0; i < 48; i++) {
            Actor actor = TileMap.actors[i];
            if (actor.active && (actor.spawnValue & 0xFF) == type) {
                return actor;
            }
        }
        return null;
    }

    // Presses a key n times.
    static void press(int keyCode, int n) {
        for (int i = 0; i < n; i++) {
            press(keyCode);
        }
    }

    // Starts the game and waits for the title menu.
    static void toTitle() {
        start();
        atTitle();
    }

    static void atTitle() {
        waitFor("the title menu", 20, () -> Game.state == 4 && Game.levelActive && GameResources.menuKind == 50
                && !TextPainter.active);
        sleep(300);
    }

    // Waits for a level's hint screen, closes it, and waits until the level runs.
    static void enterLevel(int level) {
        waitFor("the hint of level " + level, 10, () -> MainCanvas.showHelp && Game.levelNumber == level);
        sleep(200);
        press(FIRE);
        waitFor("level " + level, 10, () -> Game.player != null && Game.levelActive && !MainCanvas.showHelp
                && Game.state == 5 && MainCanvas.tickCount > 5);
    }

    // From the title menu of a first start: new game, then into level 0.
    static void newGame() {
        toTitle();
        press(FIRE);
        enterLevel(0);
    }

    // Presses key 1, which ends the level running or the one whose hint shows once the title's
    // key sequence is in (KeySequenceTest types it), until the hint of the given level shows.
    static void skipTo(int level) {
        Game.sequenceComplete = true;
        while (!(MainCanvas.showHelp && Game.levelNumber == level)) {
            int next = Game.levelNumber + 1;
            press('1');
            waitFor("the hint of level " + next, 10, () -> MainCanvas.showHelp && Game.levelNumber == next);
        }
    }

    // Key 1 ends the level running; waits for the next one's hint.
    static void finishLevel() {
        skipTo(Game.levelNumber + 1);
    }

    // From a level: pause menu, its exit entry (third), back to the title menu.
    static void quitLevel() {
        press(LEFT_SOFT);
        press(RIGHT, 2);
        press(FIRE);
        atTitle();
    }
}
