/*
 * Checks that the help and credits text is wrapped to the text width and scrolls one page per key
 * press. It scrolls down to maxScroll and back up one, then soft right returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpCreditsTest extends MidletTest {
    static void assertWrapsAndScrolls(String item, int screen) throws Exception {
        pick(item);
        waitForScreen(screen);
        String[] lines = (String[]) field(game.renderer, "wrappedText");
        int width = (Integer) field(game.renderer, "textWrapWidth");
        // Each line is trimmed first, so spaces left at the wrap point do not count against the
        // width.
        for (String line : lines) assertTrue(line, game.renderer.font.measureWidth(line.trim()) <= width);
        int last = (Integer) field(game.renderer, "maxScroll");
        assertTrue(last > 1);
        press(DOWN, DOWN);
        assertEquals(2, field(game.renderer, "listPageIndex"));
        // These last presses start from page 2, so the final two go past the end; listPageIndex
        // must stay at maxScroll.
        for (int i = 0; i < last; i++) press(DOWN);
        assertEquals(last, field(game.renderer, "listPageIndex"));
        press(UP);
        assertEquals(last - 1, field(game.renderer, "listPageIndex"));
        press(SOFT_RIGHT);
        waitForScreen(1);
    }

    @Test
    public void helpAndCreditsWrapToTheScreenAndScroll() throws Exception {
        answerSound(false);
        assertWrapsAndScrolls("help", 6);
        assertWrapsAndScrolls("credits", 7);
    }
}
