import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * All state is static. Slots 0..soundLimit-1 hold "/<index>.mid" and slot soundLimit holds
 * "/mm.mid". The array is sized on first use, and later changes to soundLimit do not resize it.
 */
public final class MusicPlayer implements Runnable {
    static int pendingTrack; // Track ID to play next (set by play(), consumed in loop)
    static int requestedTrack = -1; // Track ID explicitly requested (switched to while nothing plays)
    static int currentTrack = -1; // Currently playing track ID (-1 = none)
    static boolean running = true; // Thread loop control (true = continue, false = stop)
    static boolean threaded = false; // Play tracks from the background thread

    // ── Music config ──
    // lockPlay: a request for the track that is already playing is ignored.
    // pauseEnabled: tracks are not prefetched and idle tracks are deallocated.
    // fastMode: limits the track count to 6 plus the menu track.
    static boolean lockPlay = false;
    static boolean pauseEnabled = false;
    static boolean fastMode = false;

    static long nextVibrateTime = 0L;
    static Player[] players; // One Player instance per track
    static GameCanvas2 owner; // The game instance (for getResourceAsStream)
    static boolean paused = false; // With pauseEnabled, the idle track is released while set
    static Thread thread; // The music management thread
    static MusicPlayer instance;
    /**
     * Sets the shared static owner used to open resources.
     */
    private MusicPlayer(final GameCanvas2 owner) {
        this.owner = owner;
        if (this.fastMode) {
            GameCanvas2.soundLimit = 6;
        }
    }

    // ── On-demand track loading ──

    /**
     * Load a single track from JAR into players[index], realize, and optionally prefetch.
     * Does NOT start playback.
     */
    private static void loadTrack(String path, final int index) {
        players[index] = null;
        InputStream is = null;
        try {
            is = owner.getClass().getResourceAsStream(path);
        } catch (Exception e) {
        }
        try {
            if (is == null && path.endsWith(".mid")) {
                path = path.substring(0, path.length() - 4) + ".amr";
                is = owner.getClass().getResourceAsStream(path);
            }
        } catch (Exception e) {
        }
        try {
            String contentType = "audio/midi";
            if (path.endsWith(".amr")) {
                contentType = "audio/amr";
            }
            players[index] = Manager.createPlayer(is, contentType);
            players[index].realize();
            if (!pauseEnabled) {
                players[index].prefetch();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * fastMode forces soundLimit to 6 before the array is sized. That gives 7 slots: "/0.mid" to
     * "/5.mid" plus "/mm.mid". Slots that are already loaded are kept.
     */
    private static void ensureTrack(final int index) {
        if (fastMode) {
            GameCanvas2.soundLimit = 6;
        }
        if (players == null) {
            players = new Player[GameCanvas2.soundLimit + 1];
        }
        if (players[index] != null) { return; }
        String path = "/" + index + ".mid";
        if (index == GameCanvas2.soundLimit) {
            path = "/mm.mid";
        }
        loadTrack(path, index);
    }
    /**
     * Preloads every track first, on the caller's thread. The thread runs at priority 1, the
     * lowest Java priority.
     */
    private static void startThread() {
        if (players == null) {
            preloadAll();
        }
        if (threaded) {
            running = true;
            if (thread == null) {
                thread = new Thread(MusicPlayer.instance);
                thread.start();
            }
            if (thread.getPriority() != 1) {
                thread.setPriority(1);
            }
        }
    }

    /**
     * Load and preallocate all tracks.
     */
    private static void preloadAll() {
        if (players == null) {
            players = new Player[GameCanvas2.soundLimit + 1];
        }
        for (int i = 0; i < players.length; ++i) {
            if (players[i] == null) {
                ensureTrack(i);
            }
        }
    }
    /**
     * Polls about every 20 ms (3 + 17 ms sleeps) until running turns false.
     */
    public final void run() {
        if (players == null) {
            preloadAll();
        }
        int lastTrack = -1;
        while (running) {
            // Switch to the requested track while the current one is not playing
            if (requestedTrack >= 0 && lastTrack >= 0 && lastTrack != requestedTrack && !isCurrentPlaying()) {
                switchTrack(requestedTrack, false);
                lastTrack = requestedTrack;
                currentTrack = requestedTrack;
            }
            // Release the last track while paused and nothing is playing
            if (pauseEnabled && paused && requestedTrack < 0 && lastTrack >= 0 && !isCurrentPlaying()) {
                deallocateTrack(lastTrack);
                lastTrack = -1;
            }
            try {
                Thread.sleep(3L);
            }
            catch (Exception ex) {}
            // Start a pending track
            if (pendingTrack >= 0) {
                lastTrack = pendingTrack;
                pendingTrack = -1;
                playNow(lastTrack);
            }
            try {
                Thread.sleep(17L);
            }
            catch (Exception ex2) {}
        }
    }
    /**
     * In threaded mode this only records the request for run(), so of several calls between polls
     * only the last is played. Otherwise the switch happens on the caller's thread.
     */
    public static final void play(final int track) {
        if (players == null) {
            startThread();
        }
        if (threaded) {
            pendingTrack = track;
            return;
        }
        playNow(track);
    }
    private static void playNow(final int track) {
        if (players == null) {
            startThread();
        }
        switchTrack(track, true);
    }
    private static void closePlayer(final int index) {
        try {
            if (players[index].getState() == Player.STARTED) {
                players[index].stop();
            }
            players[index].close();
        }
        catch (Exception ex) {}
        players[index] = null;
    }
    /**
     * Clears pending requests and waits for the thread to leave its loop, up to about one poll. It
     * then closes every player. players is nulled, so the next play() reloads all tracks.
     */
    public static void stopAll() {
        pendingTrack = -1;
        requestedTrack = -1;
        if (threaded) {
            running = false;
            try {
                thread.join();
            }
            catch (Exception ex) {}
            thread = null;
        }
        if (players != null) {
            try {
                for (int i = 0; i < players.length; ++i) {
                    closePlayer(i);
                }
            }
            catch (Exception ex3) {}
        }
        players = null;
    }
    // ── Internal ──
    /** Deallocate a loaded track to release memory. No-op unless the track is PREFETCHED. */
    private static void deallocateTrack(final int index) {
        try {
            if (players[index] != null && players[index].getState() == Player.PREFETCHED) {
                players[index].deallocate();
            }
        }
        catch (Exception ex) {}
    }
    private static void stopCurrent() {
        if (currentTrack >= 0) {
            stopTrack(currentTrack);
        }
    }
    /**
     * Brings the player up to PREFETCHED so start() has the least delay. Errors are swallowed and
     * leave the player in the state it reached.
     */
    private static void prepareTrack(final int index) {
        try {
            if (players[index] == null) {
                ensureTrack(index);
            }
            if (players[index] != null) {
                if (players[index].getState() == Player.CLOSED) {
                    ensureTrack(index);
                }
                if (players[index].getState() == Player.UNREALIZED) {
                    players[index].realize();
                }
                if (players[index].getState() == Player.REALIZED) {
                    players[index].prefetch();
                }
            }
        }
        catch (Exception ex) {}
    }
    /**
     * With lockPlay, asking for the track that is already playing does nothing. Otherwise the
     * current track is stopped first. Player.stop keeps the media time, so restarting the same
     * track resumes where it stopped.
     */
    private static void switchTrack(final int track, final boolean start) {
        if (lockPlay && isCurrentPlaying() && track == currentTrack) { return; }
        stopCurrent();
        // Deallocate the old track to free memory
        if (pauseEnabled && track != currentTrack) {
            deallocateTrack(currentTrack);
        }
        prepareTrack(track);
        try {
            if (start) {
                players[track].start();
            }
            // Recorded even when start is false, but not when start throws.
            currentTrack = track;
        }
        catch (Exception ex) {}
    }
    /**
     * Must run before play(), because startThread builds the thread from instance.
     */
    public static final void init(final GameCanvas2 owner_game) {
        instance = new MusicPlayer(owner_game);
        if (fastMode) {
            GameCanvas2.soundLimit = 6;
        }
    }
    /**
     * Any exception, such as players being null, counts as not playing.
     */
    private static boolean isCurrentPlaying() {
        try {
            return currentTrack >= 0 && players[currentTrack] != null && players[currentTrack].getState() == Player.STARTED;
        }
        catch (Exception ex) {
            return false;
        }
    }
    private static void stopTrack(final int index) {
        if (index >= 0 && players[index] != null) {
            try {
                if (players[index].getState() == Player.STARTED) {
                    players[index].stop();
                }
            }
            catch (Exception ex) {}
        }
    }
    public static void stopAllTracks() {
        if (players != null) {
            try {
                for (int i = 0; i < players.length; ++i) {
                    stopTrack(i);
                }
            }
            catch (Exception ex2) {}
        }
    }
    // Vibrates unless the previous vibration is still running
    private static void vibrate(int duration) {
        // A new request is ignored until the previous vibration plus 7 ms has passed: vibrate(110)
        // at time t blocks requests until t + 117.
        long now = System.currentTimeMillis();
        if (now < nextVibrateTime) return;
        try {
            Display.getDisplay(MainMidlet.app).vibrate(duration);
        } catch (Exception e) {
        }
        nextVibrateTime = now + duration + 7L;
    }
    public static void vibrateShort() {
        vibrate(110);
    }
}
