/*
 * Checks that answering yes to the sound question turns sound on and starts player 4 as the
 * current MusicPlayer track.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundOnStartTest extends MidletTest {
    @Test
    public void yesAtStartPlaysTrack4() throws Exception {
        answerSound(true);
        assertTrue(GameCanvas2.soundOn);
        assertEquals(4, MusicPlayer.currentTrack);
        assertEquals(Player.STARTED, MusicPlayer.players[4].getState());
    }
}
