/*
 * Plays background music and sound clips from jar resources through a single MMAPI Player, and
 * vibrates the display on request. initTrackList must run before playTrack, which indexes
 * trackPaths by track number. playTrack closes any existing player, builds a new one and starts
 * it, while pausePlayback and resumePlayback stop and restart that same player. The enabled flag
 * gates only new playback; vibrate has its own flag. Media exceptions are logged through DebugLog
 * and never propagate.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Static music and sound effect player manager
public final class MusicPlayer {
    private static boolean enabled;
    /**
     * -1 when no player is held; resumePlayback refuses to restart track 0.
     */
    private static int currentTrack = -1;
    private static boolean vibrateEnabled;
    private static Player currentPlayer;
    private static String[] trackPaths;

    public MusicPlayer() {
    }

    // Initializes the list of audio file paths
    public static void initTrackList() {
        trackPaths = new String[20];
        trackPaths[0] = "/sfx_validation.mid";
        trackPaths[1] = "/m_title.mid";
        trackPaths[2] = "/m_map.mid";
        trackPaths[3] = "/m_daily_news.mid";
        trackPaths[4] = "/sfx_girlspeaking.mid";
        trackPaths[5] = "/m_levelclear01.mid";
        trackPaths[6] = "/m_levelclear02.mid";
        trackPaths[7] = "/m_levelclear03.mid";
        trackPaths[8] = "/m_levelfail.mid";
        trackPaths[9] = "/m_normal.mid";
        trackPaths[10] = "/m_crazy.mid";
        trackPaths[11] = "/m_relapser.mid";
        trackPaths[12] = "/m_puzzle.mid";
        trackPaths[13] = "/m_scroller.mid";
        trackPaths[14] = "/m_strategy.mid";
        trackPaths[15] = "/m_slider.mid";
        trackPaths[16] = "/m_countdown.mid";
        trackPaths[17] = "/m_endless.mid";
        trackPaths[18] = "/m_boss.mid";
        trackPaths[19] = "/m_bossFinal.mid";
    }

    // Returns true if music is currently enabled
    public static boolean isEnabled() {
        return enabled;
    }

    // Stops music if disabling
    public static void setEnabled(boolean enabled) {
        // Disabling closes the player before the flag changes; enabling does not restart any
        // track.
        if (!enabled) {
            stopMusic();
        }
        MusicPlayer.enabled = enabled;
    }

    // Plays the track at the given index with optional looping (30 loops)
    public static void playTrack(int trackIndex, boolean loop) {
        // While disabled, the call returns without touching the current player or currentTrack.
        if (!enabled) {
            return;
        }
        // Closing the previous player first keeps at most one Player open.
        stopCurrentPlayer();
        // createPlayer returns null for a missing resource; then nothing plays.
        currentPlayer = createPlayer(trackPaths[trackIndex]);
        if (loop && currentPlayer != null) {
            // Under MMAPI a loop count of 30 plays the clip 30 times in total; non-looping tracks
            // keep the default single play.
            currentPlayer.setLoopCount(30);
        }
        // Recorded even when createPlayer returned null, so currentTrack can name a track that has
        // no player.
        currentTrack = trackIndex;
        startPlayer(currentPlayer);
    }

    private static void stopCurrentPlayer() {
        if (currentPlayer != null) {
            stopPlayer(currentPlayer);
            // close releases the player's resources, so unlike pausePlayback's stop it cannot be
            // restarted.
            currentPlayer.close();
            currentPlayer = null;
            currentTrack = -1;
        }
    }

    // Resumes paused audio playback (returns true on success)
    public static boolean resumePlayback() {
        // Returns false when no player is held or the held track is 0; a start that throws is
        // logged and also yields false.
        if (currentPlayer == null || currentTrack == 0) {
            return false;
        }
        try {
            currentPlayer.start();
            return true;
        } catch (Exception e) {
            DebugLog.logException(e);
            return false;
        }
    }

    // Pauses audio playback temporarily
    public static void pausePlayback() {
        if (currentPlayer == null) {
            return;
        }
        try {
            // An MMAPI stop keeps the media position, so resumePlayback continues from the same
            // point.
            currentPlayer.stop();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    // Stops all audio playback completely
    public static void stopMusic() {
        stopCurrentPlayer();
    }

    // Returns true if vibration is enabled
    public static boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public static void setVibrateEnabled(boolean enabled) {
        vibrateEnabled = enabled;
    }

    public static void vibrate() {
        if (!vibrateEnabled) {
            return;
        }
        // Needs BaseScreen.midlet to be set; the vibration lasts 200 ms.
        Display display = Display.getDisplay(BaseScreen.midlet);
        display.vibrate(200);
    }

    // Creates a media player for the given file path
    private static Player createPlayer(String resourcePath) {
        if (resourcePath == null) {
            return null;
        }
        Player player = null;
        InputStream stream = null;
        try {
            // Uses the String class to reach getResourceAsStream, so the leading "/" resolves the
            // path from the jar root.
            stream = "".getClass().getResourceAsStream(resourcePath);
            if (stream == null) {
                return null;
            }
            String contentType = "audio/midi";
            // The type is chosen by suffix, and anything not ending in wav or amr is treated as
            // MIDI, e.g. "/m_map.mid".
            if (resourcePath.endsWith("wav")) {
                contentType = "audio/x-wav";
            } else if (resourcePath.endsWith("amr")) {
                contentType = "audio/amr";
            }
            player = Manager.createPlayer(stream, contentType);
            // If realize or prefetch fails, the error is logged and the player is still returned,
            // so a later start may fail and be logged too.
            try {
                player.realize();
                player.prefetch();
            } catch (Exception e3) {
                DebugLog.logException(e3);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        } finally {
            // The stream is closed on every path out of the try, including the early null return,
            // where it is skipped because it is null.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        }
        return player;
    }

    private static void startPlayer(Player player) {
        if (player == null) {
            return;
        }
        try {
            player.start();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private static void stopPlayer(Player player) {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }
}
