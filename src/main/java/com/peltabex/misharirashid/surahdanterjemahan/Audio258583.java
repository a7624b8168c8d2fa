/*
 * Shows one fixed playlist of audio tracks with playback, seek, shuffle and repeat controls, while
 * services do the work: AudioService plays, Audio258583_PlaylistManager loads, expands and saves
 * the playlist file, AudioCacheService handles downloads, and SetRingtoneService stores sounds.
 * onStart binds AudioService and registers three broadcast receivers, and onStop undoes both, so
 * service updates reach the screen only in between. The playlist field is the shared hub: it is
 * built from resource arrays, or replaced when a loaded or expanded playlist is broadcast, then
 * handed to the service and the list adapter. Track information goes from the context menu through
 * pendingItem and onPrepareDialog's fetch task to showTrackInfo.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio258583
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ContextMenuBuilder {
    /**
     * Preference keys under MODE_PREFS_NAME; each stores an enum constant's name(), which
     * loadShuffleMode and loadRepeatMode turn back with valueOf, so a stored value must stay a
     * valid constant name or valueOf throws.
     */
    public static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle key for lastBadHtml; it and the keys below are written by onSaveInstanceState and
     * read back in onCreate.
     */
    public static final String LAST_BAD_7HTML = "LastBad7Html";
    /**
     * Bundle key under which the AudioItem still waiting for its track info is stored as a
     * Parcelable; finding it in onCreate sets wasProcessing, which forces a fresh playlist load.
     */
    public static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    public static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    public static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    public static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    public static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    public static final String TRACK_INFO_YEAR = "TrackInfoYear";
    public static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    public static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    public static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Bundle key for refreshActionStarted, a progress request made before the refresh menu item
     * existed.
     */
    public static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    public static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    public static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    public static final String STATUS_TEXT = "StatusText";
    /**
     * Keys in the activity's own getPreferences store, written by savePlaybackState; refreshList
     * reads LIST_INDEX back to restore the list's scroll position.
     */
    public static final String CURRENT_TRACK = "currentTrack";
    public static final String PLAYER_STATE = "playerState";
    public static final String LIST_INDEX = "listIndex";
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls:
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the fetch, and
     * DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Identifier given to the PlaylistBuilder in both onCreate and expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio258583/playlist_739678_417767_258583";
    /**
     * Maximum age of the saved playlist file passed with a load request: 24 * 60 * 60 * 1000 =
     * 86,400,000 ms. onCreate passes 0 instead when track info was on screen or being fetched,
     * forcing a load regardless of age.
     */
    private static final long PLAYLIST_EXPIRATION_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hours
    private static final String ACTIVITY_EVENT_PREFIX = "Audio";
    /**
     * File names sent to the services: PLAYLIST_SAVE_FILENAME with load, expand and save requests
     * to the playlist manager, CACHE_SAVE_FILENAME with requestLoad to the cache service.
     */
    private final static String PLAYLIST_SAVE_FILENAME = "Audio258583_playlist.json";
    private final static String CACHE_SAVE_FILENAME = "Audio258583_cache.dat";
    /**
     * SharedPreferences file for the shuffle and repeat modes, shared by setShuffleMode,
     * setRepeatMode and the two load methods.
     */
    private static final String MODE_PREFS_NAME = "com.peltabex.misharirashid.surahdanterjemahan.AudioActivity";
    /**
     * Intent extra names shared with the playback and cache services; senders and receivers must
     * use identical strings.
     */
    private static final String PLAYER_TYPE = "com.peltabex.misharirashid.surahdanterjemahan.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.peltabex.misharirashid.surahdanterjemahan.extra.TRACK_INDEX";
    private static final String EXTRA_STATE = "com.peltabex.misharirashid.surahdanterjemahan.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.peltabex.misharirashid.surahdanterjemahan.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.peltabex.misharirashid.surahdanterjemahan.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.peltabex.misharirashid.surahdanterjemahan.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.peltabex.misharirashid.surahdanterjemahan.extra.AUTOPLAY";
    /**
     * Intent actions sent to services: ACTION_AUDIO_START in the bind intent of onStart, the cache
     * actions when no cache service is bound.
     */
    private static final String ACTION_AUDIO_START = "com.peltabex.misharirashid.surahdanterjemahan.audio.action.START";
    private static final String ACTION_CACHE_DOWNLOAD = "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.DELETE";
    /**
     * Broadcast actions from AudioService, all added to the filter of AudioServiceReceiver in
     * onStart.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.peltabex.misharirashid.surahdanterjemahan.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.peltabex.misharirashid.surahdanterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.peltabex.misharirashid.surahdanterjemahan.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.peltabex.misharirashid.surahdanterjemahan.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.peltabex.misharirashid.surahdanterjemahan.broadcast.ERROR";
    /**
     * Broadcast actions from SetRingtoneService, registered for SetRingtoneReceiver.
     */
    private static final String RINGTONE_SET = "com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.ERROR";
    /**
     * Actions started on Audio258583_PlaylistManager and the broadcasts it answers with, which
     * PlaylistManagerReceiver dispatches on.
     */
    private static final String PLAYLIST_ACTION_LOAD = "com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_EXPAND = "com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE = "com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_EXTRA_FILENAME = "com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_LOADED = "com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager.broadcast.ERROR";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound save.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Sentinel meaning no pending save request; both pending fields return to it after a grant,
     * denial or cancel. A track index equal to it is also rejected by onContextItemSelected.
     */
    private static final int UNDEFINED_REQUEST_CODE = -1;
    /**
     * Context-menu group ids, each naming one track action. The three sound groups double as
     * request codes for requestPermissions, so onRequestPermissionsResult can switch on them to
     * know which sound type was asked for.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
    private static final int ALARM_SOUND_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_TRACK_MENU_GROUP = 14;
    private static final int PLAY_ASSET_TRACK_MENU_GROUP = 15;
    private static final int PAUSE_TRACK_MENU_GROUP = 16;
    private static final int STOP_TRACK_MENU_GROUP = 17;
    private static final int RESET_PROGRESS_MENU_GROUP = 18;
    private static final int DELETE_CACHED_TRACK_MENU_GROUP = 19;
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this activity; used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar color other than -1 received by onToolbarSwatchReady, used as the background of
     * the controls bar.
     */
    private int toolbarColor;
    /**
     * Text last put in the title area by setTrackTitle; it is saved in the bundle and compared
     * with the no_track text when playback stops.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected only resets
     * serviceBound, so code here tests this reference for null rather than testing the flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound flag and reference for AudioCacheService, set by cacheConnection; code using
     * cacheService checks it for null and mostly falls back to starting the service with an
     * intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache synchronization task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /* track information shown in the track info dialog */
    int trackInfoScrollY;
    /**
     * Section texts for the track info dialog, filled by loadTrackInfo or restored from the
     * bundle; onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; set before the progress dialog is shown and cleared
     * when a result or error arrives, on cancel of a running task, and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, kept so the progress dialog's cancel and onDestroy can call cancel(true)
     * on it.
     */
    TrackInfoTask currentTask;
    /**
     * Stream URI reported by messageDownloaded; a later request for the same live stream skips the
     * fetch and shows the empty result. Being volatile, a write from any thread is visible to the
     * next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist; it chooses loading through
     * the playlist manager over building in place, and gates the reload in onRestart and the save
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or service connection plays track 0 and clears it; onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set when a configuration-change instance is retained, cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The track list and its layout manager; savePlaybackState reads the first fully visible row
     * and refreshList scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu is created or when the refresh action was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made while refreshMenuItem was null, so onCreateOptionsMenu
     * can show the progress view once the item exists.
     */
    private boolean refreshActionStarted;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set in onCreate when the playlist is
     * expandable and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True if the track info dialog is being shown.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the list; after onServiceConnected adopts the service's matching playlist,
     * it is the very same object the service holds.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheController cacheController;
    /**
     * Seek bar control that shows the playback progress.
     */
    private SeekBar seekBar;
    /**
     * Text view showing elapsed playback time.
     */
    private TextView currentTimeView;
    /**
     * Text view showing total track time.
     */
    private TextView totalTimeView;
    /**
     * Text view showing title of track being played.
     */
    private TextView titleView;
    /**
     * Play button located below the currently playing track.
     */
    private ImageButton playButton;
    /**
     * Pause button located below the currently playing track.
     */
    private ImageButton pauseButton;
    /**
     * -1 until onCreate replaces it with AppColors.getDefaultIndex; used to name the source in
     * default share messages.
     */
    int themeIndex = -1;
    /**
     * Type of the save request pending while a permission is requested.
     */
    private int pendingRequestType = UNDEFINED_REQUEST_CODE;
    /**
     * Track index of the save request pending while a permission is requested.
     */
    private int pendingRequestSlot = UNDEFINED_REQUEST_CODE;
    /**
     * Preference that specifies the player to use.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single lazily created Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Color of the play button, etc.
     */
    private int primaryColor = Integer.MIN_VALUE | 0xDFFFFFFF;
    /**
     * Color for inactive shuffle and repeat indicators, derived from primaryColor in
     * applyThemeColors.
     */
    private int secondaryColor = Integer.MIN_VALUE | 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected;
     * serviceStartRequested is true from a bindService call until onStop. onStart binds only when
     * both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Feature switches checked when building the context menu and again when handling its choices.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether onCreateOptionsMenu keeps the share item as an action button or removes it.
     */
    private boolean showShareAction = true;
    /**
     * Controls whether time text is visible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor on the thread that constructs the activity, and
     * used to post dialog changes from fetch callbacks onto that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connects to the Audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder serviceBinder) {
            // get the AudioService object
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // Unwraps the service from the binder's serviceReference; the binder must be a
            // ServiceBinder or the cast throws.
            audioService = (AudioService) binder.serviceReference.get();
            // Marks the connection live; onStop unbinds because of this flag.
            serviceBound = true;

            // initialize the UI with data from the service
            updateSeekBar();
            // A service paused on this playlist makes the elapsed time blink, so the paused cue
            // returns whenever the activity rebinds.
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // The playlist is handed over only when the service has none or an empty one; when the
            // service holds a matching playlist, the activity switches to the service's object
            // instead, and a different non-empty service playlist is left alone.
            if (playlist != null &&
                    audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    // the service does not have a playlist; give it one
                    audioService.setPlaylist(playlist);
                    // Resets the service's retry counter and disables auto start for the playlist
                    // just given to it.
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // service has an equivalent playlist
                    playlist = servicePlaylist;
                    // From here on the activity and the service share one playlist object, so a
                    // change made through either reference is seen by the other.
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    // The adapter is switched to the same object so the rows show the shared
                    // playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // if the refresh action had started, play the first track
                if (refreshPending) {
                    // A refresh that finished before the service connected left refreshPending
                    // set; it is consumed here by playing the first track.
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators come from the saved preferences, not from the service, so they show the
            // user's last choice.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy, so
            // calls guarded by audioService != null can still reach it.
            serviceBound = false;
        }
    };
    /**
     * Connects to the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // Same unwrap as for the player; the cache load is requested as soon as the service is
            // available.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // load the cache
            cacheService.requestLoad(CACHE_SAVE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // The controller is dropped together with the connection.
            cacheController = null;
        }
    };
    /**
     * Each tick toggles the elapsed time between visible and invisible, giving the paused cue. It
     * is started when playback pauses on this playlist and stopped by stopBlinking and onStop,
     * both of which leave the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Before the view has been looked up the tick does nothing, and blinkVisible keeps its
            // value.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays: each run draws the position and reschedules
     * itself on the seek bar, and stops rescheduling as soon as isPlaying returns false.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getCurrentPosition();
                    // -1 means no known position; the label then reads 0:00.
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeFormatter.format(trackPosition));
                    } else {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // check the position again in a second while it is playing
                        seekBar.postDelayed(Audio258583.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Formats and returns a status message describing the specified track information.
     *
     * @param item The AudioItem whose track information will be obtained.
     * @return The formatted string.
     */
    private String describeItem(AudioItem item) {
        // For example, title "T", artist "A", year "2001" and no album give "T (A, 2001)",
        // followed by a space and the URI when isRemote() is true. A blank title falls back to the
        // URI alone. A null item, or a blank title and URI, leaves an empty name inside the
        // listening_to text.
        String itemTitle = "";
        if (item != null) {
            itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                // combine the title and metadata
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // A field counts only when it is non-null and non-empty.
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis appears only when at least one field is present.
                if (hasArtist ||
                        hasAlbum ||
                        hasYear) {
                    itemTitle += " (";

                    // Fields are joined by ", " in the fixed order artist, album, year, skipping
                    // absent ones: artist "A" and album "B" give "T (A, B)".
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        // With no artist the album leads: album "B" and year "1999" give "T (B,
                        // 1999)"; a year alone gives "T (1999)".
                        itemTitle += album;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }

                    itemTitle += ")";
                }

                // append the URI if the item wants it shown
                if (item.isRemote()) {
                    // Remote items get their URI appended after one space, so the shared text
                    // carries the item's address.
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            } else {
                String itemUri = item.uri;
                if (itemUri != null &&
                        itemUri.length() > 0) {
                    // the name is blank; just use the URI
                    itemTitle = item.uri;
                } else {
                    itemTitle = "";
                }
            }
        }

        // The name is formatted into the listening_to resource string, so the result is that
        // template's text rather than the bare name.
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Saves a file using the specified permission.
     *
     * @param requestType The type of save request (ringtone, etc.).
     * @param requestSlot The playlist slot being saved.
     */
    private void saveWithPermission(final int requestType, final int requestSlot) {
        // The request is recorded before asking, because the permission answer arrives later in
        // onRequestPermissionsResult, which reads the slot from pendingRequestSlot.
        pendingRequestType = requestType;
        pendingRequestSlot = requestSlot;

        // Storage permission is the second gate; the callers in this class have already checked
        // canWriteSettings.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user first sees a
            // confirmation, and only OK goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int clickedButton) {
                                switch (clickedButton) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // cancel the save request
                                        pendingRequestType = UNDEFINED_REQUEST_CODE;
                                        pendingRequestSlot = UNDEFINED_REQUEST_CODE;
                                        break;

                                    // The request code is the menu group, so
                                    // onRequestPermissionsResult knows which sound type to set.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // ask for permission to save the file
                                        ActivityCompat.requestPermissions(
                                                Audio258583.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    // Any other button id also cancels, so no stale request is
                                    // left behind.
                                    default:
                                        // cancel the save request
                                        pendingRequestType = UNDEFINED_REQUEST_CODE;
                                        pendingRequestSlot = UNDEFINED_REQUEST_CODE;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back clears the request just as Cancel
                            // does.
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // cancel the save request
                                pendingRequestType = UNDEFINED_REQUEST_CODE;
                                pendingRequestSlot = UNDEFINED_REQUEST_CODE;
                            }
                        });
            } else {
                // ask for permission to save the file
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // permission already granted; save the file
            switch (requestType) {
                // Already granted: the sound is saved at once with the matching RingtoneManager
                // type; other groups, such as SHARE, fall to default and save nothing.
                case RINGTONE_MENU_GROUP:
                    setRingtoneFromItem(requestSlot, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_MENU_GROUP:
                    setRingtoneFromItem(requestSlot, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_MENU_GROUP:
                    setRingtoneFromItem(requestSlot, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // clear the pending save request
            pendingRequestType = UNDEFINED_REQUEST_CODE;
            pendingRequestSlot = UNDEFINED_REQUEST_CODE;
        }
    }

    /**
     * Starts the service that loads the playlist from a file.
     *
     * @param maxCacheMillisecs Maximum cache age of the playlist file. Use 0 to force load,
     *                          regardless of the age of the playlist file.
     */
    private void startPlaylistLoad(final long maxCacheMillisecs) {
        // Explicit intent to the playlist manager; the answer comes back as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, on which PlaylistManagerReceiver falls back to expandPlaylist.
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD,
                null,
                this,
                Audio258583_PlaylistManager.class);
        // The file name must match the one savePlaylist and expandPlaylist send, so the load reads
        // what they wrote.
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_SAVE_FILENAME);
        intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxCacheMillisecs);
        startService(intent);
    }

    /**
     * Fills the track information fields from the item and its stream metadata.
     *
     * @param item   The track.
     * @param result Stream metadata, or null if there is none.
     */
    private void loadTrackInfo(final AudioItem item,
                               final PlaybackResult result) {
        // PlaybackResult.empty() is compared by reference, so only that exact object is treated
        // like null as no data; any other result fills the stream lines.
        if (result != null &&
                result != PlaybackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title, the dialog title stacks it under the item title with a blank line
            // between: title "Radio" and song "News" give "Radio", an empty line, then "News".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The stream section is built line by line: online or offline from status, where any
            // non-zero value counts as online, then current and unique listeners, peak, maximum
            // and bitrate, each formatted by a string resource.
            trackInfoShoutcast = (result.status != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) + lineSeparator +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            // No stream data: only the item's own title, and an empty stream section that
            // onPrepareDialog hides.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are emptied here, so their sections are hidden for any info built
        // by this method; the description comes straight from the item and may be null.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a fetch: forgets the task and pending item at once, then posts the dialog switch to
     * mainHandler so it runs on that handler's thread whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item,
                               final PlaybackResult result) {
        currentTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next request
                    // builds it fresh.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    loadTrackInfo(item, result);
                    // A newly shown dialog starts at the top; only a dialog restored after
                    // recreation uses a saved scroll offset.
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE keeps the current drawable and uses primaryColor, while
     * SEQUENTIAL and any other value reset the drawable and use secondaryColor. Nothing happens if
     * the button is absent from the layout.
     */
    private void updateShuffleIndicator(final Playlist.PlaylistMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode.
     *
     * @param mode    The desired shuffle mode.
     * @param message Message to display.
     */
    private void setShuffleMode(final Playlist.PlaylistMode mode,
                                final String message) {
        // The mode is applied to the activity's playlist, which is reshuffled on every switch to
        // SHUFFLE, including a repeated choice of the same mode.
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // synchronize shuffle mode in playlist
            servicePlaylist.playlistMode = mode;
            // With no activity playlist, the service's copy is always shuffled. Otherwise it is
            // shuffled only when hasSameItems reports a difference, so the object shared since
            // onServiceConnected is not shuffled a second time.
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // shuffle the playlist if it's different from the one the activity is using
                if (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator follows the requested mode whether or not any playlist exists yet.
        updateShuffleIndicator(mode);

        // remember the current shuffle mode so we can use it as the default again
        SharedPreferences prefs = getSharedPreferences(MODE_PREFS_NAME, MODE_PRIVATE);
        // commit writes synchronously; the saved name is what loadShuffleMode returns next, and
        // the shuffle button toggles from that value rather than from the playlist.
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        // display user notification
        if (message != null) {
            // Menu choices pass null, so only the button toggles show a toast.
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted primaryColor,
     * while OFF and anything else get the plain drawable and secondaryColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later setColorFilter call replaces this one, so the icon ends up tinted
                    // with primaryColor in SRC_IN mode.
                    repeat.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Sets the repeat mode.
     *
     * @param mode    The desired repeat mode.
     * @param message Message to display.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode,
                               final String message) {
        // The service is told the mode directly and the activity's playlist keeps its own copy;
        // either may be absent, and the indicator and preference are updated regardless.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // remember the current repeat mode so we can use it as the default again
        SharedPreferences prefs = getSharedPreferences(MODE_PREFS_NAME, MODE_PRIVATE);
        // Saved like the shuffle mode; the repeat button cycles from this stored value.
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        // display user notification
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Displays a message in a popup, with OK and Cancel buttons.
     *
     * @param message                The message to display.
     * @param okCancelListener       Function that gets called when OK or Cancel button is clicked.
     * @param onCancelDialogListener Function that gets called when back is tapped.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener okCancelListener,
                                   final DialogInterface.OnCancelListener onCancelDialogListener) {
        // Both buttons share one listener, which tells them apart by the BUTTON_POSITIVE or
        // BUTTON_NEGATIVE value it receives; dismissal with back goes to the cancel listener
        // instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelListener)
                .setNegativeButton(android.R.string.cancel, okCancelListener)
                .setOnCancelListener(onCancelDialogListener)
                .create()
                .show();
    }

    /**
     * Sets the content and visibility of the play and pause buttons.
     *
     * @param isPlaying True if the track is playing, false otherwise.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // The pause button shows only when playing and the service's playlist matches this one; if
        // the service plays another screen's playlist, this screen keeps showing play.
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        // Buttons are looked up lazily and cached; afterwards exactly one of the two found buttons
        // is visible.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks if the cached file of the specified track exists.
     *
     * @param uri The URI of the track.
     * @return True if the cache service is available and the cached file exists.
     */
    private boolean hasCachedFile(final String uri) {
        // getItemPath is reached only with a bound cache service and a non-empty URI.
        return cacheService != null &&
                uri != null &&
                uri.length() > 0 &&
                new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * Checks if a web data track has not previously failed to get its track info.
     *
     * @param uri The URI of the track to check.
     * @return True if the track has not previously failed to get its track info.
     */
    private boolean hasNewHtml(final String uri) {
        // A null URI counts as not new, so the caller shows the empty result without fetching.
        return (uri != null) && (uri.equals(lastBadHtml) == false);
    }

    /**
     * Requests permission to edit the device settings.
     *
     * @param requestType The type of ringtone being requested.
     * @param requestSlot The playlist slot being saved.
     */
    private void requestWriteSettingsPermission(final int requestType,
                                                final int requestSlot) {
        // The request is stored first; the answer comes back through onActivityResult, which
        // reruns saveWithPermission with these values.
        pendingRequestType = requestType;
        pendingRequestSlot = requestSlot;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int clickedButton) {
                        switch (clickedButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // cancel the request
                                pendingRequestType = UNDEFINED_REQUEST_CODE;
                                pendingRequestSlot = UNDEFINED_REQUEST_CODE;
                                break;

                            // Opens the system screen for this package's write-settings grant;
                            // REQUEST_WRITE_SETTINGS routes the return to onActivityResult.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.peltabex.misharirashid.surahdanterjemahan"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            // Any other button drops the request.
                            default:
                                // cancel the request
                                pendingRequestType = UNDEFINED_REQUEST_CODE;
                                pendingRequestSlot = UNDEFINED_REQUEST_CODE;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // cancel the request
                        pendingRequestType = UNDEFINED_REQUEST_CODE;
                        pendingRequestSlot = UNDEFINED_REQUEST_CODE;
                    }
                });
    }

    /**
     * Attaches the current playlist to the AudioService.
     *
     * @param newPlaylist The playlist to attach to the service.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null &&
                newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist skips the checks and simply receives the new one.
            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                // decide if the new playlist should take over the service's current track
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service's playlist differs from the activity's current one, so the new
                    // playlist takes over only if it matches the service's; otherwise the service
                    // is playing something else and is left unchanged.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // the service is playing another playlist; leave it alone
                        return;
                    }
                    // The service's current index is trusted only when it points at the item the
                    // service reports as current. Otherwise the playing item is looked up in the
                    // new playlist, first as an item, then by its URI: a track the service lists
                    // at 4 but the new list holds at 2 sets index 2.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(playingItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(playingItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the service's playback state into the new playlist.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service's playlist equals the activity's, in which case the
            // service's object is replaced by the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Displays a message in a transient popup.
     *
     * @param message The message to display.
     */
    private void showToast(final String message) {
        // Null or empty messages show nothing; one Toast is created lazily and reused, its text
        // replaced each time.
        if (message != null &&
                message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the theme colors for the specified toolbar color.
     *
     * @param themeColor The new toolbar color, or -1 to use the theme's color.
     */
    private void applyThemeColors(final int themeColor) {
        // -1 asks for the toolbar theme's primary text color; if the toolbar_theme attribute
        // resolves to 0, primaryColor keeps its previous value.
        if (themeColor == -1) {
            // use the color of the toolbar theme
            int themeAttr = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeAttr));
            }
        } else {
            primaryColor = themeColor;
        }

        /* set the secondary color based on the primary color */

        // set default secondary color to primary color
        secondaryColor = primaryColor;

        // change secondary color in a theme-based manner
        int themeAttr = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        // The secondary color starts equal to the primary and is replaced by the theme's secondary
        // text color, derived from the primary, when the toolbar theme exists.
        if (themeAttr != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeAttr), primaryColor);
        }

        // set colors of buttons, etc.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        // Playback controls, title and times get the primary color; views missing from the layout
        // are skipped.
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start with the secondary color; updateShuffleIndicator and
        // updateRepeatIndicator switch an active mode to the primary color.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Saves the specified track as a ringtone, notification sound or alarm sound on the device
     * by starting the SetRingtoneService.
     *
     * @param trackIndex The array index of the track to save.
     * @param type       The ringtone type.
     */
    private void setRingtoneFromItem(final int trackIndex,
                                     final int type) {
        // External storage must be mounted first; otherwise a long toast names the requested sound
        // type through getRingtoneTypeName.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams have no file to save, so only a toast is shown.
                    if (item.type.isLiveStream()) {
                        // a live stream cannot be saved
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone; notification and alarm sounds skip
                        // this check.
                        if (!isTelephonyAvailable() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                            // the device is not a phone; don't try to set a ringtone
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // start the service that saves a ringtone on the device
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item, the playlist's audio folder and the
                            // RingtoneManager type; its outcome is broadcast as RINGTONE_SET or
                            // RINGTONE_ERROR.
                            intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.audioFolder);
                            intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the message displayed next to the seek bar.
     *
     * @param timeText The new message to display.
     */
    private void setTotalTimeText(final String timeText) {
        // Looked up lazily; onStop does not clear this view, unlike titleView and seekBar.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts playing the track whose row was tapped.
     *
     * @param itemIndex The array index of the track to play.
     */
    private void playTrackAt(final int itemIndex) {
        // set up playback parameters
        if (playlist != null) {
            // The selection moves even when the adapter has no item at that index, in which case
            // nothing is played.
            playlist.setCurrentIndex(itemIndex);
        }

        AudioItem result = null;
        // recyclerView must already be set, as onCreate does, and its adapter must be a
        // PlaylistAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            result = adapter.getItem(itemIndex);
        }

        // begin playing the track
        if (result != null) {
            // start the background service
            if (audioService != null) {
                // The activity's playlist becomes the service's before the play intent, so
                // EXTRA_TRACK_INDEX indexes that same list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                // The action comes from the service itself and the intent targets the service's
                // class.
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                serviceIntent.putExtra(EXTRA_TRACK_INDEX, itemIndex);
                startService(serviceIntent);
                // Dropping the cached title view makes updateSeekBar re-read the now-playing text,
                // since it sets the title only when titleView is null.
                titleView = null;
                // If the connection is gone, a new bind is requested and flagged so onStop unbinds
                // it; otherwise the bar is refreshed at once.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Displays the elapsed time message.
     *
     * @param timeText The new message to display.
     */
    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns the text that describes the specified ringtone type.
     *
     * @param type The ringtone type.
     */
    private String getRingtoneTypeName(final int type) {
        String rtnVal;
        // Maps the three RingtoneManager types to their names; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                rtnVal = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                rtnVal = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                rtnVal = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return rtnVal;
    }

    /**
     * Displays the status text. This text can be a track title or error message.
     *
     * @param titleText The new text to display.
     */
    private void setTrackTitle(final String titleText) {
        // statusText is stored even when the view is missing, so it still reaches the saved
        // bundle.
        this.statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Expands the playlist file.
     */
    private void expandPlaylist() {
        // start the service that expands the playlist
        Intent intent = new Intent(PLAYLIST_ACTION_EXPAND,
                null,
                getApplicationContext(),
                Audio258583_PlaylistManager.class);
        // A playlist built without resource items, carrying only the id, expand mode, saved modes
        // and this activity's class name, is handed over through setLoadedPlaylist before the
        // service starts.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = PLAYLIST_ID;
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.playlistMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.activityClassName = this.getClass().getName();
        Audio258583_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        // The service receives the four resource arrays by id: track files, titles, descriptions
        // and track types.
        intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio258583_track_files);
        intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio258583_track_titles);
        intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio258583_track_descriptions);
        intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio258583_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_SAVE_FILENAME);
        // With this flag set, the expand request also asks for the expanded playlist to be saved
        // to PLAYLIST_SAVE_FILENAME.
        intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // The refresh spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status, or until onStop hides it.
        showRefreshAction();
    }

    /**
     * Rebuilds the list of tracks and starts playing the first track if a refresh was pending.
     */
    private void refreshList() {
        // Nothing happens before onCreate sets recyclerView.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The first call creates the adapter with this activity as context and as both
                // listeners; later calls only swap its playlist.
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio258583));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore the previous position in the list
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls to the row saved by savePlaybackState, or to row 0 when none was saved.
                int firstCompletelyVisibleItem = preferences.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstCompletelyVisibleItem);
                }
            }

            // if the refresh action had started, play the first track
            if (refreshPending &&
                    playlist != null &&
                    audioService != null) {
                // Track 0 starts only if the service is stopped, or paused on a different
                // playlist; a paused matching playlist stays paused. Either way the flag is
                // cleared, while without a service it stays set for onServiceConnected.
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Loads the playlist repeat mode from preferences data.
     *
     * @return The repeat mode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode oldMode = null;

        SharedPreferences prefs = getSharedPreferences(MODE_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // A missing key defaults to OFF; valueOf throws IllegalArgumentException if the stored
            // name is no longer a constant.
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            oldMode = Playlist.RepeatMode.valueOf(modeName);
        }
        // Reached only if getSharedPreferences returned null: the playlist's mode is used, else
        // the service's, else OFF.
        if (oldMode == null) {
            oldMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                oldMode = playlist.repeatMode;
            } else if (audioService != null) {
                oldMode = audioService.getRepeatMode();
            }
        }

        return oldMode;
    }

    /**
     * Loads the playlist shuffle mode from preferences data.
     *
     * @return The shuffle mode.
     */
    private Playlist.PlaylistMode loadShuffleMode() {
        Playlist.PlaylistMode oldMode = null;

        SharedPreferences prefs = getSharedPreferences(MODE_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // Same scheme as loadRepeatMode, defaulting to SEQUENTIAL.
            String modeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            oldMode = Playlist.PlaylistMode.valueOf(modeName);
        }
        if (oldMode == null) {
            oldMode = Playlist.PlaylistMode.SEQUENTIAL;
            if (playlist != null) {
                oldMode = playlist.playlistMode;
            } else if (audioService != null) {
                oldMode = audioService.getPlaylistMode();
            }
        }

        return oldMode;
    }

    /**
     * Saves the current playback state.
     */
    private void savePlaybackState() {
        // Nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is saved as row 0.
            if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItem = 0;
            }

            // save playback state
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt(LIST_INDEX, firstCompletelyVisibleItem);
                    // The player state name and current index are added only when a playlist
                    // exists.
                    if (playlist != null) {
                        preferencesEditor.putString(PLAYER_STATE, playlist.playerState.name());
                        preferencesEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the calling
                    // lifecycle method returns.
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Checks if the current playlist is being played.
     *
     * @return True if the current playlist is being played, false otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Playback state is not looked at, so a paused or stopped service holding a matching
        // playlist also counts.
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Checks if this app has permission to edit device settings.
     *
     * @return True if this app has permission to edit device settings.
     */
    private boolean canWriteSettings() {
        boolean rtnVal = true;

        // Before API 23 there is no separate grant to check, so the answer stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23+ can check if the app has permission to edit settings
            rtnVal = Settings.System.canWrite(this);
        }

        return rtnVal;
    }

    /**
     * Stops blinking the elapsed time and leaves it visible.
     */
    private void stopBlinking() {
        // Needs both the timer and the view; the text is forced visible because the timer may have
        // stopped on an invisible tick.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks if the device has telephony.
     *
     * @return True if the phone type is unknown or the device is a phone.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE rules telephony
        // out.
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts displaying the progress indicator of the Refresh action. If the
     * MenuItem for the Refresh action is not available yet, it is displayed once the menu is ready.
     */
    private void showRefreshAction() {
        // Replaces the refresh icon with the indeterminate progress layout; without the item yet,
        // the request is remembered in refreshActionStarted and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshActionStarted = false;
        } else {
            refreshActionStarted = true;
        }
    }

    /**
     * Stops displaying the progress indicator of the Refresh action.
     */
    private void hideRefreshAction() {
        // Restores the icon and forgets any remembered request.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshActionStarted = false;
    }

    /**
     * Updates seek bar to current position in playing audio file.
     */
    private void updateSeekBar() {
        // The bar is looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service's playlist matches this one; otherwise it
            // is disabled and its values left as they were.
            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    // The maximum is set from getDuration, and positions from getCurrentPosition
                    // are set against it.
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when no title view is cached, which playTrackAt
                    // and onStop arrange by clearing it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int trackPosition = audioService.getCurrentPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeFormatter.format(trackPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Polling starts only while playing; progressRunnable stops rescheduling
                    // itself once playback ends.
                    if (audioService.isPlaying()) {
                        // start a timer to look for position changes
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also fires this callback and
                        // is ignored. The label follows the thumb whenever a service reference
                        // exists, but seeking happens only for this playlist.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Starts the service that saves the playlist to a file.
     */
    private void savePlaylist() {
        // The current playlist is handed to the manager through setLoadedPlaylist just before the
        // SAVE request; the resulting PLAYLIST_SAVED broadcast causes no UI change in
        // PlaylistManagerReceiver.
        Intent intent = new Intent(PLAYLIST_ACTION_SAVE,
                null,
                this,
                Audio258583_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_SAVE_FILENAME);
        Audio258583_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(final int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu,
                                       final int trackIndex) {
        // Items encode the action as the group id and the track index as the item id, which
        // onContextItemSelected decodes; an invalid index gets no items at all.
        if (playlist != null &&
                playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; without one the header falls
                // back to a generic title.
                contextMenu.add(TRACK_INFO_MENU_GROUP,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone choice also requires telephony, matching the check in
            // setRingtoneFromItem.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                contextMenu.add(RINGTONE_MENU_GROUP,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(NOTIFICATION_SOUND_MENU_GROUP,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(ALARM_SOUND_MENU_GROUP,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(SHARE_MENU_GROUP,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Analytics use the activity title and the Audio prefix.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio258583_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_EVENT_PREFIX;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Candidate parent activities come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // On return from the write-settings screen, a still-pending save is retried through
        // saveWithPermission, which may go on to ask for storage permission; if settings are still
        // not writable the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // called with result after returning from the permission activity
            if (canWriteSettings()) {
                if (pendingRequestType != UNDEFINED_REQUEST_CODE &&
                        pendingRequestSlot != UNDEFINED_REQUEST_CODE) {
                    // save pending ringtone
                    saveWithPermission(pendingRequestType, pendingRequestSlot);
                }
            } else {
                // cancel the save request
                pendingRequestType = UNDEFINED_REQUEST_CODE;
                pendingRequestSlot = UNDEFINED_REQUEST_CODE;
            }
        }

        // super runs for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // follow normal Android behavior
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            // Play hands the activity's playlist to the service and asks it to play the current
            // index, or 0 with no playlist; PLAYER_TYPE is sent as 0.
            if (viewId == R.id.play) {
                /* play button pushed */

                // start the service
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
                    } else {
                        intent.putExtra(EXTRA_TRACK_INDEX, 0);
                    }
                    intent.putExtra(PLAYER_TYPE, 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                /* pause button pushed */
                if (audioService != null) {
                    // Pause and stop send the service's own actions and change nothing locally;
                    // the UI updates when the state broadcast arrives.
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                /* stop button pushed */
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                /* previous button pushed */
                if (isPlayingCurrentPlaylist()) {
                    // let the service go to the previous track
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // only move the selection in the playlist
                    if (playlist != null) {
                        // Not playing this playlist: only the selection moves back and the list is
                        // redrawn, and nothing plays.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                /* next button pushed */
                if (isPlayingCurrentPlaylist()) {
                    // let the service go to the next track
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // only move the selection in the playlist
                    if (playlist != null) {
                        // Moves the selection forward with MANUAL as the reason and redraws;
                        // nothing plays.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // toggle shuffle mode
                Playlist.PlaylistMode oldMode = loadShuffleMode();
                // Toggles from the saved mode, not from the playlist field, so the button works
                // before a playlist exists.
                if (oldMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // toggle repeat mode
                Playlist.RepeatMode oldMode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
                switch (oldMode) {
                    case OFF:
                        // allow repeating the current track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // allow repeating all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // turn off repeating
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean rtnVal = false;
        // The context menu stores the action in the group id and the track index in the item id
        // (see onCreateTrackContextMenu). So the id read here is a playlist index, and -1 is reserved to
        // mean no usable request.
        int trackIndex = menuItem.getItemId();
        if (trackIndex != UNDEFINED_REQUEST_CODE) {
            switch (menuItem.getGroupId()) {
                case RINGTONE_MENU_GROUP:
                    // A disabled feature still consumes the selection. With write-settings granted
                    // the save goes on to the storage check; otherwise the user is first sent to
                    // grant it.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(RINGTONE_MENU_GROUP, trackIndex);
                        } else {
                            // ask for permission to edit device settings
                            requestWriteSettingsPermission(RINGTONE_MENU_GROUP, trackIndex);
                        }
                    }
                    rtnVal = true;
                    break;

                case NOTIFICATION_SOUND_MENU_GROUP:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(NOTIFICATION_SOUND_MENU_GROUP, trackIndex);
                        } else {
                            // ask for permission to edit device settings
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_MENU_GROUP, trackIndex);
                        }
                    }
                    rtnVal = true;
                    break;

                case ALARM_SOUND_MENU_GROUP:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(ALARM_SOUND_MENU_GROUP, trackIndex);
                        } else {
                            // ask for permission to edit device settings
                            requestWriteSettingsPermission(ALARM_SOUND_MENU_GROUP, trackIndex);
                        }
                    }
                    rtnVal = true;
                    break;

                case SHARE_MENU_GROUP:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            // describeItem wraps the name in the listening_to text; the fallback
                            // below names the source instead.
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                // generate a text that describes the track
                                String trackText = describeItem(item);

                                // if the track info text could not be obtained, generate a default message
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, AppColors.getSourceName(this, themeIndex));
                                }

                                // start an activity that displays the standard sharing dialog
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        // The sharing activity starts only when a message was built.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    rtnVal = true;
                    break;

                case TRACK_INFO_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // Storing the item and showing the progress dialog is all that happens
                            // here; onPrepareDialog reads pendingItem and starts the fetch.
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    rtnVal = true;
                    break;

                case DOWNLOAD_AND_PLAY_MENU_GROUP:
                    rtnVal = true;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        // Only cacheable items that are not live streams are downloaded; the third
                        // startDownload argument and the EXTRA_AUTOPLAY extra are true here and
                        // false for the plain download below.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // A bound cache service is called directly; otherwise the service is
                            // started with an intent carrying the URI.
                            if (cacheService != null) {
                                // use the cache service to download the file
                                cacheService.startDownload(item.uri, false, true);
                            } else {
                                // start the cache service
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, item.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case DOWNLOAD_MENU_GROUP:
                    rtnVal = true;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                // use the cache service to download the file
                                cacheService.startDownload(item.uri, false, false);
                            } else {
                                // start the cache service
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, item.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CANCEL_DOWNLOAD_MENU_GROUP:
                    rtnVal = true;
                    // Cancelling needs a bound cache service; there is no intent path for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case DELETE_CACHED_TRACK_MENU_GROUP:
                    rtnVal = true;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // Deletion falls back to starting the service with a DELETE intent
                            // when unbound.
                            if (cacheService != null) {
                                // use the cache service to delete the file
                                cacheService.deleteItem(item.uri);
                            } else {
                                // start the cache service to delete the file
                                Intent intent = new Intent(ACTION_CACHE_DELETE,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case PLAY_TRACK_MENU_GROUP:
                    // Plays the row directly; asset tracks take the same path.
                    playTrackAt(trackIndex);
                    rtnVal = true;
                    break;

                case PLAY_ASSET_TRACK_MENU_GROUP:
                    playTrackAt(trackIndex);
                    rtnVal = true;
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; the selection is consumed either way.
                case PAUSE_TRACK_MENU_GROUP:
                    // pause the track if it is the one in the service
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    rtnVal = true;
                    break;

                case STOP_TRACK_MENU_GROUP:
                    // stop the track if it is the one in the service
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    rtnVal = true;
                    break;

                case RESET_PROGRESS_MENU_GROUP:
                    if (audioService != null &&
                            playlist != null) {
                        boolean shouldRefreshList = false;
                        // For the service's current track, playback seeks to 0 and cached progress
                        // is zeroed too; for any other row only cached progress is zeroed, and
                        // only with a bound cache service. The list is redrawn when either
                        // happened.
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            // reset playback progress for the item
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            shouldRefreshList = true;
                        } else if (cacheService != null) {
                            // reset cached progress for the item
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            shouldRefreshList = true;
                        }
                        /* tell the list to redraw itself */
                        if (shouldRefreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    rtnVal = true;
                    break;

                default:
                    // Unknown groups go to the superclass.
                    rtnVal = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            rtnVal = super.onContextItemSelected(menuItem);
        }
        return rtnVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toolbar title is set before the layout is wired.
        setToolbarTitle(R.string.Audio258583_activity_title);

        /* instantiate the UI and add event handlers */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated from music_controls; NO_ID lets the inflated root keep the
        // id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // All controls route their clicks to onClick; buttons missing from the layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler view is required: it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppColors.getDefaultIndex(this);
        }

        // restore the saved state, if any
        boolean wasProcessing = false;
        // Restores the dialog state, status text and refresh flags saved by onSaveInstanceState; a
        // saved pending item means a fetch was interrupted.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                wasProcessing = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // Shows the restored status text right away.
                setTrackTitle(statusText);
            }

            refreshActionStarted = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        refreshPending = false;
        // When the playlist manager is idle, the playlist source is decided now; when it is busy,
        // the playlist arrives later through PlaylistManagerReceiver.
        if (Audio258583_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // the PlaylistManager service is not loading the playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio258583_track_types,
                    R.array.Audio258583_track_files);
            // Expandable playlists are loaded from the saved file and keep the refresh item;
            // others are built at once from the resource arrays.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxage = PLAYLIST_EXPIRATION_MILLISECS;
                if (showingTrackInfo ||
                        wasProcessing) {
                    // force loading the playlist file if track information was being shown
                    maxage = 0;
                }
                startPlaylistLoad(maxage);
            } else {
                // build the playlist from the resource arrays
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = PLAYLIST_ID;
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio258583_track_files,
                        R.array.Audio258583_track_titles,
                        R.array.Audio258583_track_descriptions,
                        R.array.Audio258583_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.playlistMode = loadShuffleMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.activityClassName = this.getClass().getName();
                // The built playlist is shown immediately, without any service round trip.
                playlist = playlistBuilder.build();

                // update UI with playlist
                refreshList();
            }
        } else {
            // the PlaylistManager service is loading or expanding the playlist
            if (savedInstanceState == null) {
                // While the manager is busy, expandability is recomputed only on a fresh start;
                // after recreation the bundle values stand.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio258583_track_types,
                        R.array.Audio258583_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the spinner again.
            if (Audio258583_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // display the banner ad
        AdManager.setupAdLayout(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the starting display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colors first come from the toolbar theme; onToolbarSwatchReady may replace them
        // later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // track information dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position; OK and cancel both clear
                // showingTrackInfo.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // progress dialog shown while the track information is obtained
                ProgressDialog pdialog = new ProgressDialog(this);
                // Indeterminate progress dialog; cancelling it stops a running fetch and removes
                // the dialog. With no task running, cancelling only dismisses it and pendingItem
                // stays set.
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;

                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu resource into the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // show the share action if enabled
        if (showShareAction) {
            // With sharing on, the share item becomes an action button with the share icon;
            // otherwise it is removed.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set; a spinner requested earlier
        // is shown now that the item exists.
        if (needRefreshAction) {
            // keep the refresh action
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionStarted) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running fetch, clears the pending item and drops the service reference;
        // unbinding is done in onStop.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean didSomething = true;

        int itemId = menuItem.getItemId();
        switch (itemId) {
            // Only shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // regenerate the playlist
                savePlaybackState();
                // The list position is saved first, then the playlist is regenerated through the
                // manager service.
                expandPlaylist();
                break;

            case R.id.repeat_mode_all:
                // repeat all tracks
                if (playlist != null) {
                    // Repeat choices need a playlist; without one the item falls through to the
                    // superclass.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    didSomething = false;
                }
                break;

            case R.id.repeat_mode_off:
                // don't repeat tracks
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    didSomething = false;
                }
                break;

            case R.id.repeat_mode_single:
                // repeat the current track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    didSomething = false;
                }
                break;

            case R.id.share:
                // displays the standard sharing dialog
                String trackText = "";
                // Prefers the service's now-playing text while a track is loaded, skipping it when
                // it equals the no_track text, and remote items add their URI; otherwise the
                // selected track of this playlist is described.
                if (audioService != null &&
                        audioService.isTrackLoaded()) {
                    // get currently playing track information
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null &&
                            itemTitle.length() > 0 &&
                            !itemTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.isRemote()) {
                            if (trackText.length() > 0) {
                                trackText += " ";
                            }
                            trackText += item.uri;
                        }
                    }
                } else {
                    // get selected track information
                    if (playlist != null) {
                        int selectedTrackIndex = playlist.getCurrentIndex();
                        if (selectedTrackIndex != -1) {
                            AudioItem item = playlist.getCurrentItem();
                            // generate a text that describes the track
                            trackText = describeItem(item);
                        }
                    }
                }

                // if the track title could not be obtained, send a default message
                if (trackText.length() == 0) {
                    // An empty text falls back to naming the source for the current theme index.
                    trackText = getString(R.string.listening_to, AppColors.getSourceName(this, themeIndex));
                }

                // create an intent which starts an activity that displays the standard sharing dialog
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_off:
                // don't shuffle playlist
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                // didSomething is false after changing the mode, so the superclass also receives
                // these items.
                didSomething = false;
                break;

            case R.id.shuffle_mode_on:
                // shuffle playlist
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                didSomething = false;
                break;

            // The menu's stop sends the service's stop action, like the stop button.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            default:
                didSomething = false;
                break;
        }
        // Items not handled here go to the superclass.
        boolean returnValue = didSomething;
        if (!returnValue) {
            returnValue = super.onOptionsItemSelected(menuItem);
        }
        return returnValue;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are saved on every pause.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // initialize track information view
            if (showingTrackInfo && trackInfoView != null) {
                // Each section's heading, separator and text are shown together when its text is
                // non-empty and hidden together otherwise.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position after the layout pass
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Reads the item queued by onContextItemSelected or restored from the bundle.
            final AudioItem requestedItem = pendingItem;
            if (requestedItem != null) {
                // Live streams fetch stream metadata unless their URI equals lastBadHtml, in which
                // case the empty result is shown without fetching.
                if (requestedItem.type.isLiveStream()) {
                    if (hasNewHtml(requestedItem.uri)) {
                        pendingItem = requestedItem;

                        TrackInfoStatusListener listener = new TrackInfoStatusListener() {
                            @Override
                            public final void infoFetched(PlaybackResult result) {
                                // callback from async task
                                showTrackInfo(requestedItem,
                                        result);
                            }

                            @Override
                            public final void messageDownloaded(String streamUri) {
                                // The reported URI is remembered so the next request for it skips
                                // the fetch.
                                lastBadHtml = streamUri;
                            }

                            @Override
                            public final void errorOccurred(String errorMessage) {
                                // On failure the task and item are forgotten, the progress dialog
                                // removed and a toast shown; no info dialog follows.
                                currentTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio258583.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };

                        // The task is recorded before execute so cancelling the progress dialog
                        // can stop it.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{requestedItem.uri});
                    } else {
                        showTrackInfo(requestedItem, PlaybackResult.empty());
                    }
                } else {
                    // Files and assets go through a tag-reading task whose result is not passed
                    // on, so the dialog shows the item's own title and description only.
                    pendingItem = requestedItem;

                    TrackInfoStatusListener listener = new TrackInfoStatusListener() {
                        @Override
                        public final void infoFetched(PlaybackResult result) {
                            // callback from async task; a file's tags are no stream data
                            showTrackInfo(requestedItem,
                                    null);
                        }

                        @Override
                        public final void messageDownloaded(String streamUri) {
                        }

                        @Override
                        public final void errorOccurred(String errorMessage) {
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio258583.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    };

                    // Assets are opened under the playlist's audio folder when one is set: folder
                    // "audio" and uri "a.mp3" give "audio/a.mp3"; an empty or absent folder uses
                    // the uri as is.
                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;
                        try {
                            String uri = requestedItem.uri;
                            String folder = playlist != null ? playlist.audioFolder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException for a missing asset; the catch then shows
                            // the info dialog from the item alone.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        loadTrackInfo(requestedItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are read by their URI.
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        currentTask = fileTask;
                        fileTask.execute(new String[]{requestedItem.uri});
                    }
                }
            } else {
                // tell the user the operation could not be performed
                if (mainHandler != null) {
                    // Without a pending item the progress dialog is removed and an error toast
                    // shown.
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            Toast.makeText(
                                    Audio258583.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the shuffle submenu to the current shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu items that match the saved modes, so the menu reflects preferences
        // even before a playlist exists.
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem;
                Playlist.PlaylistMode oldMode = loadShuffleMode();
                if (oldMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    modeItem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeItem = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // set the repeat submenu to the current repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem;
                Playlist.RepeatMode oldMode = loadRepeatMode();
                // Unknown repeat values check the Off item.
                switch (oldMode) {
                    case OFF:
                        modeItem = submenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        modeItem = submenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        modeItem = submenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        modeItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // process permission request results
        switch (requestCode) {
            // The request code is the sound menu group passed to requestPermissions; on a grant
            // the saved slot is set as that sound type. A denial, an empty result array or an
            // unknown code sets nothing.
            case RINGTONE_MENU_GROUP:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneFromItem(pendingRequestSlot, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_MENU_GROUP:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneFromItem(pendingRequestSlot, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_MENU_GROUP:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneFromItem(pendingRequestSlot, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // process request results normally
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clear the pending save request
        pendingRequestType = UNDEFINED_REQUEST_CODE;
        pendingRequestSlot = UNDEFINED_REQUEST_CODE;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload. The manager's last status decides: EXPANDED runs the
        // expansion again, SAVED reloads the file if younger than 24 hours, and any other status
        // leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio258583_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // the playlist has been expanded; expand it again
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // the playlist has been saved; load it
                startPlaylistLoad(PLAYLIST_EXPIRATION_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A pending item is saved so onCreate knows a fetch was under way.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString(LAST_BAD_7HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise no offset
        // is written and onCreate reads 0.
        if (showingTrackInfo &&
                trackInfoView != null) {
            View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                trackInfoScrollY = trackInfoScroll.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Dialog texts are saved even when no dialog is open.
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Refresh flags and expandability are saved so onCreate can restore them without asking
        // the manager again.
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshActionStarted);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        /* get the default player preference */
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The default play mode is reread on every start. Binding happens only when no connection
        // exists or is pending; BIND_AUTO_CREATE creates the service if needed, and
        // onServiceConnected does the rest.
        if (!serviceBound &&
                !serviceStartRequested) {
            // make sure the service is running
            serviceStartRequested = true;
            Intent intent = new Intent(ACTION_AUDIO_START,
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        /* register broadcast event receivers */
        if (audioServiceReceiver == null) {
            // Each receiver is registered once per start; onStop unregisters it and nulls the
            // field so the next start registers a new one.
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the seek bar from the current service reference; onServiceConnected redraws it
        // once bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (Audio258583_PlaylistManager.isSavingOrExpanding(this) == false) {
                // save the playlist to its file
                savePlaylist();
            }
        }
        // A running cache sync is cancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // flags are checked first.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        // The blinking stops with the screen. onServiceConnected starts it again while the
        // service is paused on this playlist.
        blinkTimer.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Receivers are unregistered, so broadcasts sent while stopped are not received; onStart
        // and onServiceConnected redraw the state.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookups fetch them again, which also makes
        // updateSeekBar reset the title.
        titleView = null;
        seekBar = null;

        // Also forgets a spinner requested before the menu existed.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
                                        int borderColor) {
        // A toolbar color of -1 leaves the controls' background unchanged; a border color of -1
        // makes applyThemeColors use the toolbar theme.
        if (toolbarColor != -1) {
            // use the toolbar color as the background of the music controls
            this.toolbarColor = toolbarColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(borderColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout to the base class.
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for broadcast messages of the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    /**
     * Listens for broadcast messages that report the status of the playlist manager service
     * and updates the UI accordingly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            // update the UI based on the action being broadcast
            final String action = intent.getAction();
            // playlistsMatch is computed against the previous playlist before the field is
            // replaced; it is true when the service has no playlist or one matching the old list.
            if (PLAYLIST_LOADED.equals(action)) {
                // generate a table of the playlist on the screen
                boolean playlistsMatch = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // The saved modes override whatever the loaded file holds.
                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.PlaylistMode oldShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio258583_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playlistMode = oldShuffleMode;

                    // attachPlaylist runs while the activity field already holds the new list,
                    // letting it carry over the service's current track; the list is then redrawn.
                    attachPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The freshly loaded playlist is written back to the file at once.
                    savePlaylist();

                    // If the service was idle or on the old list, it now gets the new object.
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();

                    // Restores the paused blink when the service is paused on this playlist.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        // blink the message next to the seek bar
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable file: the playlist is regenerated from the resource arrays.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                // load the list based on the expanded playlist
                boolean playlistsMatch = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // Same handoff as for a loaded playlist, except no save is requested here, because
                // the expand request already asked the manager to save.
                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.PlaylistMode oldShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio258583_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playlistMode = oldShuffleMode;

                    attachPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops whether or not a playlist came with the broadcast.
                hideRefreshAction();
            } else if (!PLAYLIST_SAVED.equals(action) &&
                    PLAYLIST_ERROR.equals(action)) {
                String statusLabel = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.STATUS");
                if (statusLabel != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the UI, by stopping the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusLabel);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcast messages of the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    /**
     * Listens for broadcast messages that report the status of the playback service
     * and updates the UI accordingly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            final String action = intent.getAction();

            // only respond to broadcast messages while the service is playing the current playlist
            if (isPlayingCurrentPlaylist()) {
                // Broadcasts are ignored unless the service's playlist matches this one; the state
                // extra must be a PlaybackState name or valueOf throws.
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    // update playback controls
                    String playbackStateText = intent.getStringExtra(EXTRA_STATE);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateText);
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button and resets the time
                        // to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the bar and time, shows play, and clears the title unless
                        // it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            stopBlinking();

                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        // Playing redraws the bar, which also restarts position polling.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            stopBlinking();
                            break;

                        // Paused shows play and starts blinking the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);

                            // blink the message next to the seek bar
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // update Now Playing icon in the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws the rows so the now-playing marker follows.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    // update seek position
                    if (seekBar != null) {
                        // A missing position extra moves the bar to 0.
                        int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    // update title of the track that is now playing
                    String titleText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // Empty text becomes no_track; non-empty text is blanked when the service is
                    // stopped, unless the title already shows no_track.
                    if (titleText == null ||
                            titleText.length() == 0) {
                        titleText = getString(R.string.no_track);
                    } else {
                        // erase track title text if service is stopped
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    titleText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(titleText);
                } else if (!BROADCAST_TRACK_CHANGED.equals(action) &&
                        BROADCAST_ERROR.equals(action)) {
                    // show the error in the track title area
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // Errors replace the title; TRACK_CHANGED broadcasts cause no update here.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the files and the playback service.
     */
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Back reference to the activity; it must be set before execute, because doInBackground
         * reads it without a null check.
         */
        Audio258583 activity;

        /**
         * Runs off the main thread and returns whether any cache state was written.
         */
        @Override
        protected final Object doInBackground(Object[] items) {
            boolean changed;

            // Nothing is synchronized without both a playlist and a cache service.
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                // When storage is unavailable every downloaded item fails confirmation: with
                // validateAllCacheFiles false, downloaded && !(false && ...) is true, so each
                // downloaded item is marked not downloaded.
                boolean validateAllCacheFiles = CacheSettings.isStorageAvailable();
                boolean resumeQueuedDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // synchronize the cache with the current state of the playback service
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead; the playback checks below also require isCurrentPlaylist.
                    AudioItem playbackItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so a cancel stops it between
                    // items.
                    for (int i = 0;
                         i < itemCount &&
                                 !isCancelled();
                         i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaybackItem = item.isSameItem(playbackItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cachedItem = activity.cacheService.getItem(uri);
                                if (cachedItem.downloaded &&
                                        !(validateAllCacheFiles && activity.hasCachedFile(uri))) {
                                    // the cached file cannot be confirmed; mark the item as not downloaded
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cachedItem.state;
                                // A queued download restarts only when the preference allows it
                                // and the item is downloadable and not live. This does not set
                                // changed, because no state is written here.
                                if (resumeQueuedDownloads &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() &&
                                            !item.type.isLiveStream()) {
                                        // the item is on the download queue
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist ||
                                                !isPlaybackItem)) {
                                    // the audio service is no longer playing the item
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row the service is playing gets STREAMING or PLAYING according
                            // to isStreaming, or PAUSED when paused; a stopped service writes
                            // nothing.
                            if (isCurrentPlaylist &&
                                    isPlaybackItem) {
                                // check playback status of the item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file check runs.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0;
                         i < itemCount &&
                                 !isCancelled();
                         i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) &&
                                    activity.cacheService.getItem(uri).downloaded &&
                                    !(validateAllCacheFiles && activity.hasCachedFile(uri))) {
                                // the cached file cannot be confirmed; mark the item as not downloaded
                                activity.cacheService.setItemDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            // The flag is boxed because the untyped AsyncTask returns an Object.
            return (new Boolean(changed));
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // redraw the list if any cache state changed
            Boolean changed = (Boolean) result;
            // The list is redrawn only for an uncancelled run that changed something.
            if (!isCancelled() &&
                    changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
