/*
 * Checks that settings, best levels and scores survive a restart when MicroEmulator keeps record
 * stores in files. Options and game results are set, exit writes them, and a second start in the
 * same home reads them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class SavedSettingsTest extends MidletTest {
    /** Record stores on disk, as MicroEmulator keeps them, in a home of this test's own. */
    @BeforeClass
    public static void startMidlet() throws Exception {
        // user.home points at a fresh temporary directory, so the file record stores start empty
        // and belong to this test alone.
        File home = Files.createTempDirectory("blocks-home").toFile();
        home.deleteOnExit();
        System.setProperty("user.home", home.getPath());
        start("--rms", "file");
    }

    @Test
    public void settingsBestLevelsAndScoresAreThereAfterARestart() throws Exception {
        answerSound(false);
        pick("options");
        waitForScreen(5);
        pick("difficulty: normal");
        pick("shadow: on");
        pick("vibration: on");
        press(SOFT_RIGHT);
        waitForScreen(1);
        // what games leave behind: a best mission level and a row of the score table
        game.bestLevel[1] = 3;
        game.scoreTable[2][0] = 42;
        System.arraycopy("ann".toCharArray(), 0, game.nameBuffer[2][0], 0, 3);
        pick("exit");
        waitForScreen(9);
        pick("yes");
        waitFor("the MIDlet to end", new Check() {
            public boolean ok() { return MainMidlet.app == null; }
        });

        // Starting again makes game refer to the new canvas, which must load every value from the
        // files.
        start("--rms", "file");
        assertEquals(0, game.difficulty);
        assertFalse(GameCanvas2.shadowOn);
        assertFalse(GameCanvas2.vibrationOn);
        assertEquals(3, game.bestLevel[1]);
        assertEquals(42, game.scoreTable[2][0]);
        assertEquals("ann", new String(game.nameBuffer[2][0]).trim());
        answerSound(false);
        // The options label reads hard again, as difficulty 0 was loaded.
        assertEquals("difficulty: hard", game.renderer.menuText[5][2]);
    }
}
