/*
 * Checks the site menu item. The MIDlet is started with a jad that sets SiteURL, and picking the
 * item ends the MIDlet. The address must then show up in the text of MicroEmulator's messages,
 * which a listener collects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class SiteTest extends MidletTest {
    /**
     * The listener appends to this from the emulator's side while the test reads it; StringBuffer
     * synchronizes each call.
     */
    static final StringBuffer messages = new StringBuffer();

    /** The MIDlet's properties come from a jad that sets SiteURL. */
    @BeforeClass
    public static void startMidlet() throws Exception {
        File jad = File.createTempFile("blocks", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // SiteURL is the value GameCanvas2.siteUrl must read back.
        out.write("MIDlet-Name: Blocks\nSiteURL: http://localhost/blocks\n");
        out.close();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.append(text);
            }
        });
        start("--propertiesjad", jad.getPath());
    }

    @Test
    public void theSiteItemHandsTheAddressToPlatformRequest() throws Exception {
        answerSound(false);
        assertEquals("http://localhost/blocks", GameCanvas2.siteUrl);
        pick("site");
        waitFor("the MIDlet to end", new Check() {
            public boolean ok() { return MainMidlet.app == null; }
        });
        assertFalse(game.renderer.alertOpen);
        // The failure message prints everything collected, so a missing address shows what arrived
        // instead.
        assertTrue(messages.toString(), messages.indexOf("http://localhost/blocks") >= 0);
    }
}
