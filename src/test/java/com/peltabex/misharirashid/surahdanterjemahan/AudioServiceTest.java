/*
 * Checks how AudioService picks the next track when one ends, under each repeat mode, by reading
 * the playlist index, the service state and its newest STATE_CHANGED broadcast. setUp gives every
 * data source a two-second duration, so a track ends only when the main looper's clock is moved
 * past it. send hands a start intent straight to onStartCommand and runs the work that is already
 * due. idle moves the simulated clock forward. assertState requires the service, the playlist's
 * playerState field and the broadcast to agree.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.peltabex.misharirashid.surahdanterjemahan.AudioService.PlaybackState;
import com.peltabex.misharirashid.surahdanterjemahan.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.List;

/** Drives AudioService with the intents the screens send; the MediaPlayer is Robolectric's shadow. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.peltabex.misharirashid.surahdanterjemahan.";
    /**
     * Milliseconds. The tests idle for DURATION + 100 so that the completion point is passed with
     * a margin.
     */
    private static final int DURATION = 2000;

    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source the service opens plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, 0));
        // The service is created but never bound, and setUp then gives it the playlist directly.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Audio258575's two asset tracks, then a remote file and a live stream.
        playlist = new Playlist.PlaylistBuilder("Audio258575/playlist_739678_417767_258575", "Surah 1")
                .addTracks(new String[] {"track1.mp3", "track2.mp3", "http://localhost:8000/a.mp3",
                        "http://localhost:8000/live"}, new String[] {"One", "Two", "Three", "Four"},
                        new String[4], new String[] {"asset", "asset", "remote", "live"}).build();
        // The four parallel arrays give indexes 0 to 3, so the last index used below is 3, the
        // live entry.
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // The explicit component addresses the intent to AudioService, and the track to act on
        // travels in the TRACK_INDEX extra.
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs the tasks the start command already posted without moving the clock, so the
        // assertions see their effects.
        idle(0);
    }

    private void idle(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due within that
        // window, including the media player's completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent lastBroadcast(String name) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks backwards so the newest matching broadcast wins. It returns null when no broadcast
        // of that name was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((PREFIX + "broadcast." + name).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private void assertState(PlaybackState expected) {
        assertEquals(expected, service.getState());
        assertEquals(expected, playlist.playerState);
        Intent stateChanged = lastBroadcast("STATE_CHANGED");
        // The broadcast must carry CATEGORY_DEFAULT and the enum constant's name as its STATE
        // extra.
        assertTrue(stateChanged.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(expected.name(), stateChanged.getStringExtra(PREFIX + "extra.STATE"));
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        int last = playlist.size() - 1;

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        idle(DURATION + 100);
        assertEquals(0, playlist.getCurrentIndex());
        assertState(PlaybackState.Playing);
        // Less than half the duration proves track 0 restarted rather than stopping at its end.
        assertTrue(service.getCurrentPosition() < DURATION / 2);

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // Starting at index 3 under ALL_TRACKS, completion wraps around to index 0.
        send(service.getPlayAction(), last);
        idle(DURATION + 100);
        assertEquals(0, playlist.getCurrentIndex());
        assertState(PlaybackState.Playing);

        service.setRepeatMode(RepeatMode.OFF);
        // Track 0, replayed under ALL_TRACKS, ends during this idle, and with OFF the service
        // simply advances to index 1.
        idle(DURATION + 100);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPlayAction(), last);
        // With OFF, finishing the last track has no next one, so playback stops.
        idle(DURATION + 100);
        assertState(PlaybackState.Stopped);
    }
}
