/*
 * Checks that answering no at start leaves sound off with no players made. The sound option then
 * turns sound on and starts track 4 through a player, and picking it again turns sound off and
 * stops that player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest extends MidletTest {
    @Test
    public void noLeavesSoundOffAndTheOptionPlaysTrack4ThroughAPlayer() throws Exception {
        answerSound(false);
        assertFalse(GameCanvas2.soundOn);
        assertNull(MusicPlayer.players);

        pick("options");
        waitForScreen(5);
        pick("sound: off");
        // The label is polled, because the change can take longer than the press.
        waitFor("the new label", new Check() {
            public boolean ok() { return "sound: on".equals(current()); }
        });
        assertTrue(GameCanvas2.soundOn);
        assertEquals(4, MusicPlayer.currentTrack);
        assertEquals(Player.STARTED, MusicPlayer.players[4].getState());

        // The cursor is still on the sound item, so fire picks it again.
        press(FIRE);
        assertFalse(GameCanvas2.soundOn);
        assertEquals("sound: off", current());
        assertTrue(MusicPlayer.players[4].getState() != Player.STARTED);
    }
}
