/*
 * Checks that finishing mission level 0 makes it selectable. Five cleared rows end the level, the
 * level list then has three entries, and picking level - 1 starts mission mode at level 0 with
 * line1Count back at 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SelectLevelTest extends MidletTest {
    @Test
    public void aPassedMissionLevelCanBeSelected() throws Exception {
        answerSound(false);
        startGame(1);
        // Before any level is passed, item 5 of the main menu is disabled.
        assertEquals(0, game.renderer.itemEnabled[1][5]);
        fillRows(5, -1);
        press(javax.microedition.lcdui.Canvas.KEY_NUM0);
        waitFor("the level-complete popup", new Check() {
            public boolean ok() { return game.renderer.popupOpen && game.renderer.dialogKind == 1; }
        });
        press(FIRE);
        waitForPlay();
        leaveToMainMenu();

        pick("select level");
        waitForScreen(22);
        assertEquals(3, game.renderer.menuText[22].length);
        pick("level - 1");
        waitForPlay();
        assertEquals(1, game.gameMode);
        assertEquals(0, game.level);
        assertEquals(5, field(game, "line1Count"));
    }
}
