/*
 * Checks startup two ways. In this JVM, answering the sound question opens the main menu, with the
 * site item disabled because no SiteURL is set. In a separate JVM, MicroEmulator runs a copy of
 * the classes without m4.png, and its log must show notifyDestroyed within 30 seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest extends MidletTest {
    @Test
    public void answeringTheSoundQuestionOpensTheMainMenu() throws Exception {
        // Down then fire answers no, as answerSound(false) does.
        press(DOWN, FIRE);
        waitFor("the main menu", new Check() {
            public boolean ok() { return game.renderer.screenId == 1; }
        });
        assertEquals("new game", game.renderer.menuText[1][1]);
        assertEquals("without SiteURL there is no site item", 0, game.renderer.itemEnabled[1][3]);
    }

    /** The host runs the MIDlet from a copy of its classes without the frame picture m4, which setup cannot do without. */
    @Test
    public void aPictureThatFailsToLoadEndsTheMidlet() throws Exception {
        // The directory the test classes and their resources are loaded from.
        File classes = new File(GameCanvas2.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File copy = Files.createTempDirectory("blocks").toFile();
        copy.deleteOnExit();
        for (File file : classes.listFiles()) {
            // Only m4.png is left out of the copy.
            if (file.getName().equals("m4.png")) continue;
            File copied = new File(copy, file.getName());
            Files.copy(file.toPath(), copied.toPath());
            copied.deleteOnExit();
        }
        File log = File.createTempFile("blocks", ".log");
        log.deleteOnExit();
        Process host = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", Headless.class.getProtectionDomain().getCodeSource().getLocation().getPath(),
                "org.microemu.app.Headless", "--rms", "memory", "--resizableDevice", "240", "320",
                "--appclasspath", copy.getPath(), "MainMidlet").redirectErrorStream(true).redirectOutput(log).start();
        try {
            String output = "";
            // The log is read again every 200 ms until it mentions notifyDestroyed or 30 seconds
            // pass.
            for (long end = System.currentTimeMillis() + 30000; !output.contains("notifyDestroyed") && System.currentTimeMillis() < end; ) {
                Thread.sleep(200);
                output = new String(Files.readAllBytes(log.toPath()));
            }
            assertTrue(output, output.contains("notifyDestroyed"));
        } finally {
            // The host process is ended even when the assertion fails.
            host.destroy();
        }
    }
}
