import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator the way the host does (Headless, with the classes of this JVM),
 * once for each test class, and presses its keys as a player would.
 */
public abstract class MidletTest {
    /**
     * These are the key codes the game's handlers take for the directions, fire and the right soft
     * key.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_RIGHT = -7;
    static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

    /**
     * Each start replaces this field, so it always holds the canvas of the latest MIDlet.
     */
    static GameCanvas2 game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        start();
    }

    /** Starts the MIDlet; options go to MicroEmulator before the MIDlet's name (Headless keeps record stores in memory). */
    static void start(String... options) throws Exception {
        // --usesystemclassloader loads the MIDlet from this JVM's classes, so tests read its
        // static fields directly. The MIDlet's name must come last.
        String[] args = {"--usesystemclassloader", "--resizableDevice", "240", "320", "MainMidlet"};
        String[] all = new String[options.length + args.length];
        System.arraycopy(options, 0, all, 0, options.length);
        System.arraycopy(args, 0, all, options.length, args.length);
        Headless.main(all);
        game = MainMidlet.c;
        waitFor("the sound question", new Check() {
            // The wait also needs statsY set, not just the sound question on screen 0.
            public boolean ok() { return game.renderer != null && game.renderer.screenId == 0 && game.statsY > 0; }
        });
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check) throws Exception {
        // Waits give up after 30 s, polling every 5 ms. The failure message includes the game
        // state.
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + ": phase " + game.phase
                    + ", inputGate " + game.inputGate + ", menuOn " + game.menuOn + ", screen " + game.renderer.screenId
                    + ", popup " + game.renderer.popupOpen + ", alert " + game.renderer.alertOpen);
            Thread.sleep(5);
        }
    }

    static void waitForScreen(final int screenId) throws Exception {
        waitFor("menu screen " + screenId, new Check() {
            // The menu flag, the renderer's active flag and the screen id must all hold at once.
            public boolean ok() { return game.menuOn && game.renderer.active && game.renderer.screenId == screenId; }
        });
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Each key is held 40 ms and followed by 160 ms, so the game loop sees each press and
            // release in turn.
            game.keyPressed(key);
            Thread.sleep(40);
            game.keyReleased(key);
            Thread.sleep(160);
        }
    }

    /** The item under the cursor of the open menu, counted over its enabled items as handleKey counts them. */
    static String current() {
        MenuController menu = game.renderer;
        // The cursor counts enabled items from index 1, which is the first item counted.
        int cursor = menu.savedCursors[menu.screenId];
        for (int i = 1; i < menu.itemEnabled[menu.screenId].length; i++) {
            if (menu.itemEnabled[menu.screenId][i] > 0 && --cursor == 0) return menu.menuText[menu.screenId][i];
        }
        return null;
    }

    static void pick(String item) throws Exception {
        // At most 12 DOWNs are tried. If the item is still not under the cursor, the assert
        // reports it.
        for (int n = 0; n < 12 && !item.equals(current()); n++) press(DOWN);
        assertEquals(item, current());
        press(FIRE);
    }

    static void answerSound(boolean on) throws Exception {
        // FIRE alone answers yes. DOWN then FIRE answers no.
        press(on ? FIRE : DOWN, FIRE);
        waitForScreen(1);
    }

    /** New game from the main menu: steps the slot screen to the mode, answers "start game?" and closes the help text. */
    static void startGame(int mode) throws Exception {
        pick("new game");
        waitForScreen(2);
        while (game.renderer.selectedSlot != mode) {
            // The slot moves one step at a time, with 400 ms for each slide to settle before
            // selectedSlot is read again.
            press(game.renderer.selectedSlot < mode ? RIGHT : LEFT);
            Thread.sleep(400);
        }
        press(FIRE);
        waitFor("start game?", new Check() {
            public boolean ok() { return game.renderer.popupOpen && game.renderer.dialogKind == 4; }
        });
        press(FIRE);
        waitFor("the help text", new Check() {
            public boolean ok() { return game.renderer.alertOpen && game.renderer.animDone; }
        });
        press(FIRE);
        waitForPlay();
    }

    static void waitForPlay() throws Exception {
        waitFor("a falling piece", new Check() {
            public boolean ok() { return game.inputGate && !game.menuOn && game.phase == 0; }
        });
    }

    /** Leaves a game through the pause menu's main menu item, which saves it. */
    static void leaveToMainMenu() throws Exception {
        press(POUND);
        waitForScreen(8);
        pick("main menu");
        waitForScreen(9);
        pick("yes");
        waitForScreen(1);
    }

    /** A private field, such as the game's goals line1Count to line4Count. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Lays full rows at the bottom of the board, as landed pieces leave them. */
    static void fillRows(int rows, int hole) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < game.colCount; c++) {
                // A cell gets colour 1 to 7 by its column, or 0 in the hole column. Both
                // boardCells and blockCells are set so that they agree.
                byte colour = (byte) (c == hole ? 0 : 1 + c % 7);
                game.boardCells[r][c] = colour;
                // blockCells is flat and row-major: cell (r, c) is at r * colCount + c.
                game.blockCells[r * game.colCount + c].state = colour;
            }
        }
    }

    /** Drops the falling piece at once (0) and waits until the next one falls. */
    static void hardDrop() throws Exception {
        press(Canvas.KEY_NUM0);
        waitFor("the piece to land", new Check() {
            // The phase leaves 0 when the piece lands. waitForPlay then waits for the next piece.
            public boolean ok() { return game.phase != 0; }
        });
        waitForPlay();
    }
}
