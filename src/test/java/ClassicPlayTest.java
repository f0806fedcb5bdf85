import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ClassicPlayTest extends MidletTest {
    /**
     * Each row is cloned as well, because a copy of the outer array alone would share the rows
     * that turning rewrites.
     */
    static int[][] copy(int[][] shape) {
        int[][] c = new int[shape.length][];
        for (int i = 0; i < shape.length; i++) c[i] = shape[i].clone();
        return c;
    }

    @Test
    public void classicPiecesMoveTurnDropAndClearRows() throws Exception {
        answerSound(false);
        startGame(0);
        assertEquals(7, game.shapeCount);

        int col = game.pieceCol;
        press(Canvas.KEY_NUM4);
        assertEquals(col - 1, game.pieceCol);
        press(RIGHT, RIGHT);
        assertEquals(col + 1, game.pieceCol);

        // the next piece in the side panel is the one that falls next; the square (shape 0) never turns
        game.pieceQueue[1] = 0;
        int next = game.pieceQueue[2];
        hardDrop();
        assertEquals(0, game.pieceQueue[0]);
        assertEquals(next, game.pieceQueue[1]);
        int[][] square = copy(game.pieceShape);
        press(UP, Canvas.KEY_NUM5);
        assertArrayEquals(square, game.pieceShape);
        game.pieceQueue[1] = 2;
        hardDrop();
        int[][] t = copy(game.pieceShape);
        press(Canvas.KEY_NUM2);
        assertFalse(java.util.Arrays.deepEquals(t, game.pieceShape));

        // held, 8 falls faster than the piece falls by itself (a step each 400 ms)
        int y = game.pieceY;
        game.keyPressed(Canvas.KEY_NUM8);
        Thread.sleep(400);
        game.keyReleased(Canvas.KEY_NUM8);
        // More than three cells in 400 ms, while falling by itself covers only one step in that
        // time.
        assertTrue(y - game.pieceY > 3 * game.cellSize);

        // two full rows clear with their animation: rows 2, score 2 * 2
        hardDrop();
        // A hole of -1 leaves no gap, so every row laid here is full.
        fillRows(2, -1);
        final boolean[] animated = {false};
        press(Canvas.KEY_NUM0);
        waitFor("the rows to clear", new Check() {
            public boolean ok() {
                // The flag stays set once phase 3 or 4 is seen, so the wait ends only after the
                // clear animation has played and play is back at phase 0.
                animated[0] |= game.phase == 3 || game.phase == 4;
                return animated[0] && game.phase == 0;
            }
        });
        assertEquals(2, game.totalRows);
        assertEquals(4, game.scoreValue);
        assertEquals(0, game.level);

        // the level rises once 6 rows are cleared at level 0
        fillRows(4, -1);
        hardDrop();
        assertEquals(6, game.totalRows);
        // Four rows in one drop score 4 * 4 = 16, just as the two rows before scored 2 * 2 = 4.
        assertEquals(4 + 16, game.scoreValue);
        assertEquals(1, game.level);
    }
}
