import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MissionEndTest extends MidletTest {
    @Test
    public void theCreditsRollPastTheLastLevel() throws Exception {
        // a player who has reached every level of t2levels: the last one (lastLevel) can be selected
        assertEquals(4, game.lastLevel);
        // A best level of lastLevel + 1 = 5 makes every mission level selectable.
        game.bestLevel[1] = (byte) (game.lastLevel + 1);
        answerSound(false);
        pick("select level");
        waitForScreen(22);
        // Items count from 1, so "level - 5" starts level index 4.
        pick("level - " + (game.lastLevel + 1));
        waitForPlay();
        assertEquals(game.lastLevel, game.level);

        // the last level's goals X1-1 X2-2 X3-3 X4-4, met by clears of 16, 15, 6 and 1 rows
        int[] clears = {16, 15, 6, 1};
        for (int rows : clears) {
            fillRows(rows, -1);
            press(javax.microedition.lcdui.Canvas.KEY_NUM0);
            // Only the multi-row clears are waited through. The last, single row meets the final
            // goal, and the popup follows.
            if (rows > 1) {
                waitFor("the rows to clear", new Check() {
                    public boolean ok() { return game.phase == 3; }
                });
                waitForPlay();
            }
        }
        waitFor("the level-complete popup", new Check() {
            public boolean ok() { return game.renderer.popupOpen && game.renderer.dialogKind == 1; }
        });
        press(FIRE);
        waitForScreen(7);
        // Past the last level, the credits screen (7) opens and advances by itself.
        assertTrue(game.renderer.autoAdvance);
    }
}
