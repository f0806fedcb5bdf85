/*
 * Checks the slot screen and the start of a new game. Right and left move the selection, held
 * between 0 and 2, with a 400 ms wait after each step. Fire and the start game? popup then start
 * that mode and show help text that opens with the decoded help_ text for mode + 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends MidletTest {
    @Test
    public void theSlotScreenStartsTheChosenModeWithItsHelpText() throws Exception {
        answerSound(false);
        pick("new game");
        waitForScreen(2);
        int first = game.renderer.selectedSlot;
        press(RIGHT);
        Thread.sleep(400);
        // The selection stops at 2, so right from slot 2 leaves it at 2.
        assertEquals(Math.min(first + 1, 2), game.renderer.selectedSlot);
        press(LEFT);
        Thread.sleep(400);
        press(LEFT);
        Thread.sleep(400);
        assertEquals(Math.max(first - 1, 0), game.renderer.selectedSlot);
        int mode = game.renderer.selectedSlot;
        press(FIRE);
        waitFor("start game?", new Check() {
            public boolean ok() { return game.renderer.popupOpen && game.renderer.dialogKind == 4; }
        });
        assertEquals("start game?", game.renderer.dialogLines[0]);
        press(FIRE);
        waitFor("the help text", new Check() {
            public boolean ok() { return game.renderer.alertOpen; }
        });
        assertEquals(mode, game.gameMode);
        String help = GameUtils.instance.decodeText("help_" + (mode + 1));
        // Only the first popup line is compared, as a prefix of the whole help text.
        assertTrue(help.startsWith(game.renderer.popupLines[0]));
    }
}
