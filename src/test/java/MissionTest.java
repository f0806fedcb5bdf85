/*
 * Checks mission mode against its level data. Each level starts with that level's rows from
 * t2levels on the board and with its goal counters set. Clearing rows lowers the counters, and
 * meeting them opens the level-complete popup, records the level in bestLevel and starts the next
 * level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MissionTest extends MidletTest {
    /** Level n's rows of t2levels, bottom row first, as the board holds them. */
    static byte[][] levelRows(int level) {
        // t2levels is a flat run of 10-byte rows, and a row starting with -1 closes a level; the
        // loop skips whole rows until it has passed level such closing rows.
        byte[] data = GameUtils.instance.loadBytes("t2levels");
        int start = 0;
        for (int n = 0; n < level; start += 10) if (data[start] == -1) n++;
        int end = start;
        while (end < data.length && data[end] != -1) end += 10;
        byte[][] rows = new byte[(end - start) / 10][10];
        // Rows are copied from the level's end backwards, so the last data row becomes board row
        // 0; with 3 rows, rows[0] takes bytes end-10 to end-1.
        for (int r = 0; r < rows.length; r++) System.arraycopy(data, end - 10 * (r + 1), rows[r], 0, 10);
        return rows;
    }

    static void assertBoardHolds(byte[][] rows) {
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < 10; c++) assertEquals("row " + r + " col " + c, rows[r][c], game.boardCells[r][c]);
        // The row just above the level's rows must be empty.
        for (int c = 0; c < 10; c++) assertEquals(0, game.boardCells[rows.length][c]);
    }

    @Test
    public void missionLevelsComeFromT2levelsAndEndWhenTheirGoalsAreMet() throws Exception {
        answerSound(false);
        startGame(1);
        assertEquals(0, game.level);
        assertBoardHolds(levelRows(0));
        assertEquals(5, field(game, "line1Count"));
        assertEquals(0, (Integer) field(game, "line2Count") + (Integer) field(game, "line3Count") + (Integer) field(game, "line4Count"));

        fillRows(4, -1);
        hardDrop();
        // Clearing four rows takes the level-0 counter from 5 to 1.
        assertEquals(1, field(game, "line1Count"));

        fillRows(1, -1);
        press(javax.microedition.lcdui.Canvas.KEY_NUM0);
        waitFor("the level-complete popup", new Check() {
            public boolean ok() { return game.renderer.popupOpen && game.renderer.dialogKind == 1; }
        });
        assertEquals(1, game.bestLevel[1]);
        press(FIRE);
        waitForPlay();
        assertEquals(1, game.level);
        assertBoardHolds(levelRows(1));
        // Level 1 starts with a count of 2 in line2Count, and the next clear of two rows lowers it
        // to 1.
        assertEquals(2, field(game, "line2Count"));

        fillRows(2, -1);
        hardDrop();
        assertEquals(1, field(game, "line2Count"));
    }
}
