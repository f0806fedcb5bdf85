/*
 * Checks the exit confirmation: no returns to the main menu, and yes ends the MIDlet and writes
 * the TETRIS3 record, which is not readable before.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest extends MidletTest {
    @Test
    public void noGoesBackAndYesSavesAndEndsTheMidlet() throws Exception {
        answerSound(false);
        byte[] saved = new byte[827];
        assertFalse(GameUtils.readRecord("TETRIS3", saved));
        pick("exit");
        waitForScreen(9);
        pick("no");
        waitForScreen(1);

        pick("exit");
        waitForScreen(9);
        pick("yes");
        // MainMidlet.app is null once the MIDlet has ended, while game still refers to the old
        // canvas, so running can be checked after.
        waitFor("the MIDlet to end", new Check() {
            public boolean ok() { return MainMidlet.app == null; }
        });
        assertFalse(game.running);
        assertTrue(GameUtils.readRecord("TETRIS3", saved));
    }
}
