/*
 * Owns one MediaPlayer for the service's whole life and drives it from four sources: intents
 * through onStartCommand, calls over the binder, the player's prepared, completion, error and seek
 * callbacks, and the playlist's next and previous moves. A playlist must be handed over through
 * setPlaylist before any command has an effect, since play returns at once without one and next
 * and previous do nothing. Every state change goes through setState, which copies it into the
 * playlist and broadcasts it, so the screens follow Preparing, Playing, Paused and Stopped without
 * polling.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.peltabex.misharirashid.surahdanterjemahan.Playlist.AdvanceReason;
import com.peltabex.misharirashid.surahdanterjemahan.Playlist.PlaylistMode;
import com.peltabex.misharirashid.surahdanterjemahan.Playlist.RepeatMode;

import java.io.IOException;

/**
 * Plays the playlist the screens hand over. Commands arrive as intents (getPlayAction() and the
 * other action getters); the state goes back through the getters and through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.peltabex.misharirashid.surahdanterjemahan.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /** Written by the screens whenever the user takes control; this service makes no retries. */
    public int retryCount;

    /**
     * Created in onCreate and released only in onDestroy; load and stop reuse it through reset
     * rather than making a new one.
     */
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    // The item loaded in the player; the playlist's current index may point elsewhere.
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * MediaPlayer does not allow position, duration or seek calls before it is prepared, so the
     * getters and seekTo check this flag first; load and stop clear it.
     */
    private boolean prepared;
    /**
     * Set by pause while a track is preparing and read once in onPrepared; load, stop and a PLAY
     * of the same item clear it.
     */
    private boolean pauseWhenPrepared;
    // Would gate starts the service makes on its own; it makes none, and PLAY always plays.
    private boolean autoStart;

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this same service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action. START_NOT_STICKY below keeps the system from
        // restarting a killed service just to deliver a null intent.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing TRACK_INDEX extra gives -1, which play turns into the playlist's current
            // track.
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // next reports whether the playlist moved; false makes advanceTo stop the player.
                advanceTo(playlist.next(AdvanceReason.MANUAL));
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            // On the first track (repeat off) the index stays, so that track starts again.
            if (playlist != null) {
                playlist.previous();
                advanceTo(true);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The very object given to setPlaylist; the screens share it with their list rows. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist without touching what is loaded in the player. */
    public void setPlaylist(Playlist playlist) {
        // Nothing is stopped or reloaded: the loaded track keeps playing, and the next state
        // change is written into the new playlist.
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            // The mode lives in the playlist, so with no playlist the call is dropped and
            // getRepeatMode answers OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : PlaylistMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True once the player is prepared, so position and duration can be asked. */
    public boolean isTrackLoaded() {
        return prepared;
    }

    /** True while the current item plays from its uri rather than from the app's assets. */
    public boolean isStreaming() {
        // Counts remote files and live streams, including while preparing; after stop the item is
        // still set but the state is Stopped, so this is false.
        return state != PlaybackState.Stopped && currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position in ms, -1 when no track is loaded. */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is loaded or the source has none (live streams). */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /** Ignored while no track is loaded. */
    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // For example, a pause during Preparing sets pauseWhenPrepared, so here the track stays at
        // its start and the state becomes Paused; a later PLAY of the same item then resumes it
        // through mediaPlayer.start in play.
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
        }
        else {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist applies its repeat mode: ONE_TRACK keeps the index, ALL_TRACKS wraps.
        advanceTo(playlist != null && playlist.next(AdvanceReason.AUTOMATIC));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion, which would move the playlist on.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Sent after each seekTo completes, carrying the position read from the player at that
        // moment.
        sendBroadcast(broadcast("POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", mediaPlayer.getCurrentPosition()));
    }

    // -1 plays the playlist's current index, or the first track when none is current. Paused on
    // the same item, playback resumes where it was.
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // For example, with a valid current index of 3, -1 plays track 3; with no valid
            // current index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // An index with no item returns before the current index is changed.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Only a Paused or Preparing player on the same item is resumed in place; the same item
        // while Playing or Stopped is reloaded from its start by load.
        if (AudioItem.areSame(item, currentItem)
                && (state == PlaybackState.Paused || state == PlaybackState.Preparing)) {
            if (state == PlaybackState.Preparing) {
                // Clearing the flag cancels an earlier pause, so onPrepared will start playback.
                pauseWhenPrepared = false;
            }
            else {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        load(item);
    }

    // Plays the playlist's current item if the playlist moved to one, else stops.
    private void advanceTo(boolean moved) {
        // moved is always false when there is no playlist, so the playlist is never read here
        // without one.
        AudioItem item = moved ? playlist.getCurrentItem() : null;
        if (item != null) {
            load(item);
        }
        else {
            stop();
        }
    }

    private void load(AudioItem item) {
        // reset returns the player to its idle state, the only state in which setDataSource is
        // accepted, and drops any track still preparing.
        mediaPlayer.reset();
        prepared = false;
        pauseWhenPrepared = false;
        currentItem = item;
        // Falls back to the uri when the title is empty; AudioItem turns a null title into "".
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Broadcasts go out in this order: NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, then
        // STATE_CHANGED with Preparing, all before the data source is set.
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        sendBroadcast(broadcast("TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                // folder uses the uri alone.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                // openFd works only on assets stored uncompressed in the package; otherwise it
                // throws a FileNotFoundException, an IOException, which goes to fail.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally {
                    afd.close();
                }
            }
            else {
                mediaPlayer.setDataSource(item.uri);
            }
            // Preparation finishes later, ending in onPrepared or onError.
            mediaPlayer.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // Covers a missing asset, a bad uri and the player's IllegalStateException; each ends
            // Stopped with an ERROR broadcast.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void pause() {
        // Paused and Stopped are left as they are; during Preparing the pause is held until
        // onPrepared.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void stop() {
        // currentItem is kept, so getCurrentItem still names the last track after a stop.
        mediaPlayer.reset();
        prepared = false;
        pauseWhenPrepared = false;
        setState(PlaybackState.Stopped);
    }

    private void fail(String message) {
        // stop runs first, so receivers get STATE_CHANGED with Stopped before the ERROR message.
        stop();
        sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    // The playlist shows the state in its rows, so it is kept in step with every change.
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // CURRENT_ITEM is null when a STOP or an error arrives before the first load.
        sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private Intent broadcast(String name) {
        // For example, "ERROR" becomes the action PREFIX + "broadcast.ERROR"; because of the
        // DEFAULT category, a receiver's filter must list CATEGORY_DEFAULT to match.
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
