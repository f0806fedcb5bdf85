import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends MidletTest {
    @Test
    public void answeringTheSoundQuestionOpensTheMainMenu() throws Exception {
        press(DOWN, FIRE);
        waitFor("the main menu", new Check() {
            public boolean ok() { return game.renderer.screenId == 1; }
        });
        assertEquals("new game", game.renderer.menuText[1][1]);
        assertEquals("without SiteURL there is no site item", 0, game.renderer.itemEnabled[1][3]);
    }
}
