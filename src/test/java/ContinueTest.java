/*
 * Checks that a classic game left through the pause menu comes back unchanged through continue. A
 * mission game is started and left in between. The slot screen is then stepped back to slot 0, and
 * the score, rows, level and every board row must match the copies taken before leaving.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends MidletTest {
    @Test
    public void aLeftGameIsRestoredFromItsRecordStore() throws Exception {
        answerSound(false);
        startGame(0);
        fillRows(6, -1);
        hardDrop();
        hardDrop();
        int score = game.scoreValue, rows = game.totalRows, level = game.level;
        byte[][] board = new byte[game.rowCount][];
        // Each row is cloned so the copy does not change when boardCells changes later.
        for (int r = 0; r < board.length; r++) board[r] = game.boardCells[r].clone();
        leaveToMainMenu();

        // another mode's game takes the board before the classic one is continued
        startGame(1);
        leaveToMainMenu();
        pick("continue");
        waitForScreen(3);
        press(LEFT);
        Thread.sleep(400);
        assertEquals(0, game.renderer.selectedSlot);
        press(FIRE);
        waitForPlay();
        assertEquals(0, game.gameMode);
        assertEquals(score, game.scoreValue);
        assertEquals(rows, game.totalRows);
        assertEquals(level, game.level);
        assertArrayEquals(board, game.boardCells);
    }
}
