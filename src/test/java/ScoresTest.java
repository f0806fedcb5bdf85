/*
 * Checks that left and right on the scores screen step only between modes that have a score. With
 * scores only in classic (0) and extended (2), the mission table is skipped, and each end stops
 * instead of wrapping.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoresTest extends MidletTest {
    static String table() throws Exception {
        return game.renderer.menuText[18][(Integer) field(game.renderer, "scoresMode")];
    }

    @Test
    public void leftAndRightStepBetweenTheModesThatHaveScores() throws Exception {
        game.scoreTable[0][0] = 30;
        game.scoreTable[2][0] = 50;
        answerSound(false);
        pick("scores");
        waitForScreen(4);
        assertEquals("classic", table());
        press(RIGHT);
        assertEquals("extended", table());
        press(RIGHT);
        assertEquals("extended", table());
        press(LEFT);
        assertEquals("classic", table());
        press(LEFT);
        assertEquals("classic", table());
        press(FIRE);
        waitForScreen(1);
    }
}
