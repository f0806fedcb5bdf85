/*
 * Plays a classic game to a loss and checks the name entry that follows. It also checks
 * GameUtils.mulSin. One cleared row scores 1, then a full stack leaves no room for the next piece,
 * which runs the particle effect and opens the game-over popup. On the name grid, fire types
 * letters, the last cell deletes, pound with an empty name is refused, and soft right stores the
 * name first in the classic table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest extends MidletTest {
    static String typed() throws Exception {
        // Reads the renderer's private typing buffer by reflection and keeps only its first
        // nameLength characters.
        return new String((char[]) field(game.renderer, "nameBuffer"), 0, (Integer) field(game.renderer, "nameLength"));
    }

    @Test
    public void aLostGameRunsTheEffectThenTakesANameForTheScoreTable() throws Exception {
        answerSound(false);
        startGame(0);
        fillRows(1, -1);
        hardDrop();
        assertEquals(1, game.scoreValue);

        // the stack reaches the top: the next piece has no room
        fillRows(20, 0);
        final boolean[] effect = {false};
        waitFor("the game-over popup", new Check() {
            public boolean ok() {
                // The effect runs only for a while, so each poll ORs in whether it is running now;
                // checking only once the popup is open would miss it.
                effect[0] |= game.phase == 9 && game.particles.isRunning() && game.particles.mode <= 2;
                return game.renderer.popupOpen && game.renderer.dialogKind == 2;
            }
        });
        assertTrue("the particle effect ran over the board", effect[0]);
        press(FIRE);
        waitForScreen(10);

        // grid letters, the last cell deletes, an empty name is refused
        press(FIRE, RIGHT, FIRE);
        assertEquals("ab", typed());
        press(RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE, FIRE);
        assertEquals("", typed());
        press(POUND);
        assertEquals(10, game.renderer.screenId);
        assertEquals("", typed());
        press(UP, UP, UP, FIRE, SOFT_RIGHT);

        waitForScreen(4);
        assertEquals(1, game.scoreTable[0][0]);
        assertEquals("x", new String(game.nameBuffer[0][0]).trim());
        assertEquals("classic", game.renderer.menuText[18][(Integer) field(game.renderer, "scoresMode")]);
    }

    /** The effect sways its cells by mulSin: a sine that rises to 90 degrees and falls back alike, negative past 180. */
    @Test
    public void theSwayingSineIsSymmetric() {
        assertEquals(500, GameUtils.mulSin(30, 1000));
        for (int angle = 1; angle < 180; angle++) {
            assertEquals("sin " + angle, GameUtils.mulSin(180 - angle, 1000), GameUtils.mulSin(angle, 1000));
            assertEquals("sin " + (180 + angle), -GameUtils.mulSin(angle, 1000), GameUtils.mulSin(180 + angle, 1000));
        }
    }
}
