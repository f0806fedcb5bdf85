import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExtendedPlayTest extends MidletTest {
    @Test
    public void extendedFiguresPlayWithTheirOwnShapesAndScore() throws Exception {
        answerSound(false);
        startGame(2);
        assertEquals(10, game.shapeCount);

        // the square is the second of the seven at the end of afigures, and never turns
        game.pieceQueue[1] = game.shapeCount - 6;
        hardDrop();
        // Only the first two rows of the shape are compared.
        int[][] square = {game.pieceShape[0].clone(), game.pieceShape[1].clone()};
        press(UP);
        assertArrayEquals(square, new int[][]{game.pieceShape[0], game.pieceShape[1]});

        // extended figures score rows * (rows + 1)
        fillRows(3, -1);
        hardDrop();
        assertEquals(3, game.totalRows);
        // Three rows score 3 * (3 + 1) = 12.
        assertEquals(12, game.scoreValue);
    }
}
