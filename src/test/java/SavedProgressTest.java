import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SavedProgressTest {
    // A first run of the MIDlet, in a JVM of its own with the file record store: it clears level
    // 0, turns music off and quits. The map of level 1 is bought by test code alone.
    public static void main(String[] args) {
        Phone.start("--rms", "file");
        Phone.atTitle();
        Phone.press(Phone.FIRE);
        Phone.enterLevel(0);
        Phone.finishLevel();
        Phone.enterLevel(1);
        Phone.quitLevel();
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the options", 5, () -> Phone.menu() == 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("music off", 5, () -> (Integer) Phone.field(GameResources.class, "musicOff") == 1);
        Settings.setValue("mapopen", 2);
        System.exit(0);
    }

    // After a restart, the cleared level, its score, the options and the bought map are back.
    @Test
    public void progressAndSettingsSurviveARestart() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
        Process first = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "--patch-module", "java.base=" + new File("src/main/resources").getAbsolutePath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "SavedProgressTest").redirectErrorStream(true)
                .redirectOutput(new File(home, "first-run.log")).start();
        assertEquals(0, first.waitFor());
        System.setProperty("user.home", home.getPath());
        Phone.start("--rms", "file");
        Phone.atTitle();
        assertTrue(GameResources.unlocked);
        assertEquals(1, GameResources.stage);
        assertTrue(GameResources.progress[0] >= 70);
        assertEquals(1, Phone.field(GameResources.class, "musicOff"));
        assertEquals(1, Phone.menu());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level list", 5, () -> Phone.menu() == 10);
        Phone.press(Phone.FIRE);
        Phone.enterLevel(1);
        assertTrue(Game.mapAvailable);
    }
}
