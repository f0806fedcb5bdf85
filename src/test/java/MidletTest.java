import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator the way the host does (Headless, with the classes of this JVM),
 * once for each test class, and presses its keys as a player would.
 */
public abstract class MidletTest {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

    static GameCanvas2 game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "MainMidlet"});
        game = MainMidlet.c;
        waitFor("the sound question", new Check() {
            public boolean ok() { return game.renderer != null && game.renderer.active && game.renderer.screenId == 0; }
        });
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            game.keyPressed(key);
            Thread.sleep(40);
            game.keyReleased(key);
            Thread.sleep(160);
        }
    }
}
