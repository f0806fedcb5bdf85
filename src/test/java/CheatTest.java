/*
 * Checks the credits-screen cheat. In classic play, 9 and 7 first change neither level nor score.
 * Pound, 2 and 5 on the credits set GameCanvas2.cheatUnlocked and return to the main menu. After
 * that, select level lists every level, 9 and 3 step the level up and down, and 7 adds 10 points
 * without opening a menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CheatTest extends MidletTest {
    @Test
    public void poundTwoFiveOnTheCreditsUnlocksTheLevelKeys() throws Exception {
        answerSound(false);
        startGame(0);
        // These keys are pressed before the unlock so the later changes in level and score can
        // only come from it.
        press(Canvas.KEY_NUM9, Canvas.KEY_NUM7);
        assertEquals(0, game.level);
        assertEquals(0, game.scoreValue);
        leaveToMainMenu();

        pick("credits");
        waitForScreen(7);
        press(POUND, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        assertTrue(GameCanvas2.cheatUnlocked);
        waitForScreen(1);

        // unlocked, every mission level is listed
        pick("select level");
        waitForScreen(22);
        // The list holds lastLevel + 1 levels plus two other entries, so with lastLevel 4 it has 7
        // entries.
        assertEquals(game.lastLevel + 1 + 2, game.renderer.menuText[22].length);
        press(SOFT_RIGHT);
        waitForScreen(1);

        startGame(0);
        press(Canvas.KEY_NUM9, Canvas.KEY_NUM9);
        assertEquals(2, game.level);
        press(Canvas.KEY_NUM3);
        assertEquals(1, game.level);
        press(Canvas.KEY_NUM7);
        assertEquals(10, game.scoreValue);
        assertFalse(game.menuOn);
    }
}
