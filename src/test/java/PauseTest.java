/*
 * Checks the two pause keys in a classic game. Star shows a paused popup that freezes the piece,
 * and star again resumes play. Pound opens the pause menu, whose items resume play, toggle shadow
 * and backgrounds, and restart with score 0. Its main menu item saves the game to TETRIS3_0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends MidletTest {
    @Test
    public void starPausesAndPoundOpensThePauseMenu() throws Exception {
        answerSound(false);
        startGame(0);
        fillRows(1, -1);
        hardDrop();

        press(STAR);
        assertTrue(game.renderer.popupOpen);
        assertEquals("paused", game.renderer.dialogLines[0]);
        int y = game.pieceY;
        // A full second with pieceY unchanged shows the fall has stopped.
        Thread.sleep(1000);
        assertEquals(y, game.pieceY);
        press(STAR);
        assertFalse(game.renderer.popupOpen);
        waitForPlay();

        press(POUND);
        waitForScreen(8);
        assertTrue(game.pauseRender);
        pick("resume");
        waitForPlay();

        press(POUND);
        waitForScreen(8);
        pick("shadow: on");
        assertFalse(GameCanvas2.shadowOn);
        assertEquals("shadow: off", current());
        pick("backgrounds: on");
        assertFalse(game.backgroundsOn);
        pick("restart");
        waitForPlay();
        assertEquals(0, game.scoreValue);
        fillRows(1, -1);
        hardDrop();

        // the main menu item saves the game in TETRIS3_0: board, score (2 bytes), level, ...
        leaveToMainMenu();
        // The record holds one byte per board cell followed by 23 more, and the score is the
        // unsigned short right after the cells.
        byte[] saved = new byte[23 + game.colCount * game.rowCount];
        assertTrue(GameUtils.readRecord("TETRIS3_0", saved));
        assertEquals(1, GameUtils.readUnsignedShort(saved, game.colCount * game.rowCount));
        // Item 4 of the main menu is enabled once this save exists.
        assertTrue(game.renderer.itemEnabled[1][4] > 0);
    }
}
