/*
 * Checks that each options item flips both its setting and its label, and that the settings take
 * effect. Vibration is checked by whether switching slots moves MusicPlayer.nextVibrateTime. Hard
 * difficulty is checked by the mission fall speed and the score. Shadow and backgrounds are
 * checked by painting a frame offscreen and reading single pixels, and both are turned back on
 * from the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class OptionsTest extends MidletTest {
    /**
     * Paints the whole canvas into an offscreen image and returns one pixel, with the alpha byte
     * masked off.
     */
    static int pixel(int x, int y) {
        Image frame = Image.createImage(game.screenWidth, game.screenHeight);
        game.paint(frame.getGraphics());
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static void switchModes(boolean vibrates) throws Exception {
        // A later vibrate time after the switch means a vibration was asked for.
        long before = MusicPlayer.nextVibrateTime;
        press(game.renderer.selectedSlot == 0 ? RIGHT : LEFT);
        Thread.sleep(400);
        assertEquals(vibrates, MusicPlayer.nextVibrateTime > before);
    }

    @Test
    public void eachOptionTogglesAndShowsItsLabel() throws Exception {
        answerSound(false);
        // vibration is on at first: switching modes on the slot screen vibrates
        pick("new game");
        waitForScreen(2);
        switchModes(true);
        press(SOFT_RIGHT);
        waitForScreen(1);

        pick("options");
        waitForScreen(5);
        pick("difficulty: normal");
        // Picking the item sets difficulty 0 and changes the label to hard, and labels show the
        // current state, as the later items show, so 0 is hard here.
        assertEquals(0, game.difficulty);
        assertEquals("difficulty: hard", current());
        pick("vibration: on");
        assertFalse(GameCanvas2.vibrationOn);
        assertEquals("vibration: off", current());
        pick("shadow: on");
        assertFalse(GameCanvas2.shadowOn);
        assertEquals("shadow: off", current());
        pick("backgrounds: on");
        assertFalse(game.backgroundsOn);
        assertEquals("backgrounds: off", current());
        press(SOFT_RIGHT);
        waitForScreen(1);

        pick("new game");
        waitForScreen(2);
        switchModes(false);
        press(SOFT_RIGHT);
        waitForScreen(1);

        // hard: a mission level falls faster (18 against 20) and rows score twice
        startGame(1);
        assertEquals(18, game.fallSpeed);
        fillRows(4, -1);
        hardDrop();
        assertEquals(32, game.scoreValue);

        // off, no shadow marks the landing row and no picture lies behind the well; the pause menu turns both on
        int x = game.boardX + (game.shadowStartCol) * game.cellWidth + 1;
        // x and y pick a pixel one in from the left edge and on the bottom pixel row of the
        // shadow's first cell, which is white when the shadow is drawn.
        int y = game.boardY - game.shadowRows[0] * game.cellHeight + game.cellHeight - 1;
        // A point half a cell into the well and three cells down, which reads black while
        // backgrounds are off.
        int wellX = game.boardX + game.cellWidth / 2, wellY = game.cellHeight * 3;
        assertTrue(pixel(x, y) != 0xffffff);
        assertEquals(0, pixel(wellX, wellY));
        press(POUND);
        waitForScreen(8);
        pick("shadow: off");
        pick("backgrounds: off");
        pick("resume");
        waitForPlay();
        // Recomputed from the shadow fields as they stand after the pause menu.
        x = game.boardX + (game.shadowStartCol) * game.cellWidth + 1;
        y = game.boardY - game.shadowRows[0] * game.cellHeight + game.cellHeight - 1;
        assertEquals(0xffffff, pixel(x, y));
        assertTrue(pixel(wellX, wellY) != 0);
    }
}
