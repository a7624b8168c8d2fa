/*
 * Shows a list of audio tracks and drives a bound AudioService that plays them, with transport,
 * seek, shuffle and repeat controls, a track-info dialog and per-track actions for sharing,
 * caching and setting a system sound. onStart binds the service and registers receivers, and
 * onStop undoes both; playerConnection then either hands the activity's playlist to the service or
 * adopts the service's matching one. Expandable playlists are loaded or expanded by
 * Audio258586_PlaylistManager, which answers through PlaylistManagerReceiver. Shuffle and repeat
 * modes persist in shared preferences, and permission flows carry their action and track in
 * pendingRequestCode and pendingPosition.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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
import android.text.format.DateUtils;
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

/**
 * The activity is its own click listener, track click listener and context-menu builder, and
 * passes itself to PlaylistAdapter in all three roles.
 */
public class Audio258586 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuBuilder {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether a parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * A value of -1 means unset, and onCreate replaces it with AppColors.getDefaultIndex. The
     * share actions pass it to AppColors.getSourceName when they have no track text.
     */
    int swatchIndex = -1;
    /**
     * The trackInfo fields hold what dialog 2 shows. onSaveInstanceState saves them and onCreate
     * restores them, so an open track-info dialog comes back with the same text and scroll
     * position after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set while a track-info fetch is in progress behind progress dialog 3, and cleared when the
     * fetch finishes, fails or is cancelled. If it is still set when state is saved, onCreate
     * treats the info as in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch. Cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose status-page message was downloaded; isNewHtml skips refetching
     * that uri. It is volatile because the fetch listener writes it, so a write from another
     * thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource-defined tracks must be expanded by the playlist manager. This flag
     * decides how onCreate obtains the playlist, whether onRestart reloads it and whether onStop
     * saves it.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A refresh spinner can be requested before the options menu exists. In that case
     * showRefreshProgress remembers the request until onCreateOptionsMenu stores refreshItem, and
     * needRefreshAction decides whether the refresh entry stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean showRefreshProgress;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It stays null while the playlist manager is still loading.
     * When the service already holds a matching playlist, this field is replaced by the service's
     * own instance, so both share index and state.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;
    /**
     * The views are looked up lazily and cached. onStop clears titleView and seekBar, and
     * playTrack clears titleView, so the next lookup finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both fields are -1 when no action is pending. Otherwise they hold the set-as-sound action (1
     * ringtone, 2 notification, 3 alarm) and the track index while a permission dialog or system
     * screen is open.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start at a fixed value and are replaced by applyToolbarColors at the end of
     * onCreate, and again when the toolbar swatch arrives.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBinding is set before bindService is called, so onStart does not bind twice while a
     * connection is pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context-menu entries and the share item in the options menu. All of
     * them are true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built it. The fetch callbacks use
     * it to change fields and dialogs.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver setRingtoneReceiver;
    private int rotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * Connects the activity to AudioService. On connection it stores the service and refreshes the
     * seek bar, then reconciles playlists. A service with no playlist gets this one. A service
     * whose playlist matches has that instance adopted. Any other playlist is left alone. The
     * shuffle and repeat indicators are then redrawn from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
            // The binder is cast to ServiceBinder and the service is taken from its
            // serviceReference, so this connection works only with a service that returns that
            // binder type.
            Audio258586.this.audioService = (AudioService) ((ServiceBinder) paramAnonymousIBinder).serviceReference.get();
            Audio258586.this.serviceBound = true;
            Audio258586.this.updateSeekBar();
            // A service found already paused on this playlist makes the current time blink, just as
            // a Paused broadcast would.
            if (isPlayingCurrent() && Audio258586.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio258586.this.blinkTimer != null) {
                    Audio258586.this.blinkTimer.start();
                }
            }
            if ((Audio258586.this.playlist != null) && (Audio258586.this.audioService != null)) {
                Playlist servicePlaylist = Audio258586.this.audioService.getPlaylist();
                // There are three outcomes: a missing or empty service playlist, a matching one,
                // or an unrelated one that stays as it is.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Each handover resets retryCount to 0 and switches autostart off. playTrack
                    // and the pause and stop context actions use the same pair of calls.
                    Audio258586.this.audioService.setPlaylist(Audio258586.this.playlist);
                    Audio258586.this.audioService.retryCount = 0;
                    Audio258586.this.audioService.setAutoStart(false);
                } else if (Audio258586.this.playlist.matches(servicePlaylist)) {
                    // Adopting the service's own instance means that index and mode changes made
                    // here land in the object the service plays, and the adapter is pointed at
                    // that same object.
                    Audio258586.this.playlist = servicePlaylist;
                    Audio258586.this.audioService.retryCount = 0;
                    Audio258586.this.audioService.setAutoStart(false);
                    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) Audio258586.this.recyclerView.getAdapter();
                    if (localPlaylistAdapter != null) {
                        localPlaylistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-play starts the first track as soon as the service is available,
                // then is cleared.
                if (Audio258586.this.pendingAutoPlay) {
                    Audio258586.this.playTrack(0);
                    Audio258586.this.pendingAutoPlay = false;
                }
            }
            Audio258586.this.updateShuffleIndicator(Audio258586.this.getPlaylistMode());
            Audio258586.this.updateRepeatIndicator(Audio258586.this.getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
            Audio258586.this.serviceBound = false;
        }
    };
    /**
     * On connection it stores the cache service and asks it to load its state from
     * Audio258586_cache.dat. On disconnection the controller reference is dropped. The cache
     * context actions call cacheService directly when it is set and fall back to intents
     * otherwise.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
            Audio258586.this.cacheService = (AudioCacheService) ((ServiceBinder) paramAnonymousIBinder).serviceReference.get();
            Audio258586.this.cacheServiceBound = true;
            Audio258586.this.cacheService.requestLoad("Audio258586_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
            Audio258586.this.cacheServiceBound = false;
            Audio258586.this.cacheController = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible. blinkVisible starts
     * false, so the first tick hides the label. The Paused state starts the timer; stopBlinking
     * and onStop stop it and leave the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (Audio258586.this.currentTimeView != null) {
                if (Audio258586.this.blinkVisible) {
                    Audio258586.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio258586.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio258586.this.blinkVisible = !Audio258586.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service while it plays. Each run copies the position into the seek bar and label,
     * then reposts itself one second later only if isPlaying is still true, so pausing or stopping
     * ends the loop on the next run. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (Audio258586.this.audioService != null) {
                if (Audio258586.this.seekBar != null) {
                    int i = Audio258586.this.audioService.getCurrentPosition();
                    if (i != -1) {
                        Audio258586.this.seekBar.setProgress(i);
                        Audio258586.this.setCurrentTime(TimeFormatter.format(i));
                    } else {
                        Audio258586.this.seekBar.setProgress(i);
                        Audio258586.this.setCurrentTime("0:00");
                    }
                    if (Audio258586.this.audioService.isPlaying()) {
                        Audio258586.this.seekBar.postDelayed(Audio258586.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text for sharing one track and wraps it in the listening_to string. With a title,
     * whichever of album, artist and year are present follow in brackets, comma-separated. For
     * example, title T, no album, artist A and year 2001 give "T (A, 2001)". Without a title the
     * uri alone is used, and a null item gives an empty argument.
     */
    private String listeningToText(AudioItem paramAudioItem) {
        String str = "";
        if (paramAudioItem != null) {
            if ((paramAudioItem.title != null) && (paramAudioItem.title.length() > 0)) {
                str = paramAudioItem.title;
                String strAlbumX = paramAudioItem.album;
                String strArtistX = paramAudioItem.artist;
                String strYearX = paramAudioItem.year;
                int hasAlbumX;
                if ((strAlbumX != null) && (strAlbumX.length() > 0)) {
                    hasAlbumX = 1;
                } else {
                    hasAlbumX = 0;
                }
                int hasArtistX;
                if ((strArtistX != null) && (strArtistX.length() > 0)) {
                    hasArtistX = 1;
                } else {
                    hasArtistX = 0;
                }
                int hasYearX;
                if ((strYearX != null) && (strYearX.length() > 0)) {
                    hasYearX = 1;
                } else {
                    hasYearX = 0;
                }
                if ((hasAlbumX != 0) || (hasArtistX != 0) || (hasYearX != 0)) {
                    str = str + " (";
                    if (hasAlbumX != 0) {
                        str = str + strAlbumX;
                        if (hasArtistX != 0) {
                            str = str + ", " + strArtistX;
                        }
                        if (hasYearX != 0) {
                            str = str + ", " + strYearX;
                        }
                    } else if (hasArtistX != 0) {
                        str = str + strArtistX;
                        if (hasYearX != 0) {
                            str = str + ", " + strYearX;
                        }
                    } else if (hasYearX != 0) {
                        str = str + strYearX;
                    }
                    str = str + ")";
                }
                // Remote items also carry their uri after a space, so the shared text says where
                // the track is; local items add nothing.
                if (paramAudioItem.isRemote()) {
                    if (str.length() > 0) {
                        str = str + " ";
                    }
                    str = str + paramAudioItem.uri;
                }
            } else if ((paramAudioItem.uri != null) && (paramAudioItem.uri.length() > 0)) {
                str = paramAudioItem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{str});
    }

    /**
     * The storage step of setting a track as a system sound. It records the action code and track
     * index. If storage write is already granted, it acts at once. Otherwise it requests the
     * permission, first through an explanation dialog when the platform says a rationale should be
     * shown. A later grant arrives in onRequestPermissionsResult, which reads the recorded index.
     */
    private void requestStoragePermission(final int paramInt1, final int paramInt2) {
        pendingRequestCode = paramInt1;
        pendingPosition = paramInt2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                        // Only the positive button goes on to the system request. The negative
                        // button, any other value and cancelling all reset the pending pair to -1.
                        switch (paramAnonymousInt) {
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the recorded action, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio258586.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, paramInt1);
            }
        } else {
            // The permission is already granted, so the action runs now and the pending pair is
            // cleared. Codes other than 1, 2 and 3 only clear it.
            switch (paramInt1) {
                default:
                    break;
                case 3:
                    setAsSound(paramInt2, RingtoneManager.TYPE_ALARM);
                    break;
                case 2:
                    setAsSound(paramInt2, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 1:
                    setAsSound(paramInt2, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio258586_playlist.json, passing paramLong as
     * the maximum age in milliseconds. Callers pass one day normally, and 0 when a track-info
     * dialog is being restored. The outcome comes back as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void startPlaylistLoad(long paramLong) {
        Intent localIntent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.action.LOAD", null, this, Audio258586_PlaylistManager.class);
        localIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME", "Audio258586_playlist.json");
        localIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
        startService(localIntent);
    }

    /**
     * Ends the track-info flow for live streams and for failed file reads. It clears the fetch
     * state at once. The rest is posted to handler, so it runs on the handler's thread even when
     * called from a fetch callback: progress dialog 3 is removed, the trackInfo fields are filled
     * and dialog 2 is shown, which onPrepareDialog then fills from those fields.
     */
    private void showTrackInfo(final AudioItem paramAudioItem, final PlaybackResult paramPlaybackResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    Audio258586.this.removeDialog(3);
                    String str = System.getProperty("line.separator");
                    // A null result, or the empty() result itself, means there is no stream data,
                    // so only the item's title is shown and the listener section is empty.
                    if ((paramPlaybackResult == null) || (paramPlaybackResult == PlaybackResult.empty())) {
                        trackInfoTitle = paramAudioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (paramPlaybackResult.getSongTitle().length() > 0) {
                            // With a song title, the dialog title becomes the item title, two line
                            // separators, then the song. For example, "Station" and "Song" give
                            // "Station", a blank line, then "Song".
                            trackInfoTitle = (paramAudioItem.title + str + str + paramPlaybackResult.getSongTitle());
                        } else {
                            trackInfoTitle = paramAudioItem.title;
                        }
                        // The stream section has five lines joined by the line separator: online
                        // or offline (a non-zero status means online), then current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from its
                        // own format string.
                        trackInfoShoutcast = (Audio258586.this.getString(paramPlaybackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + str + Audio258586.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(paramPlaybackResult.currentListeners), Integer.valueOf(paramPlaybackResult.uniqueListeners)}) + str + Audio258586.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(paramPlaybackResult.peakListeners)}) + str + Audio258586.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(paramPlaybackResult.maxListeners)}) + str + Audio258586.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(paramPlaybackResult.bitrate)}));
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections for streams, and the scroll position restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = paramAudioItem.description;
                    trackInfoScrollY = 0;
                    Audio258586.this.showingTrackInfo = true;
                    Audio258586.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Reflects the playlist mode on the shuffle button. SHUFFLE keeps the current drawable and
     * tints it with accentColor. SEQUENTIAL and any other mode reset the shuffle drawable and tint
     * it with iconColor. Nothing happens when the layout has no such button.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode paramPlaylistMode) {
        ImageButton localImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (localImageButton != null) {
            switch (paramPlaylistMode) {
                default:
                    localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    localImageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    localImageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    localImageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, stores it, and
     * shows toastText when it is non-empty. The activity's playlist is shuffled whenever SHUFFLE
     * is chosen. The service's playlist is shuffled only when it is not found to hold the same
     * items, so a list that was just shuffled here is not shuffled a second time.
     */
    private void setPlaylistMode(Playlist.PlaylistMode paramPlaylistMode, String toastText) {
        if (playlist != null) {
            playlist.playlistMode = paramPlaylistMode;
            if (paramPlaylistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = paramPlaylistMode;
            if ((paramPlaylistMode == Playlist.PlaylistMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.hasSameItems(playlist)))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(paramPlaylistMode);
        // The modes live in the preferences file named after AudioActivity, which getPlaylistMode
        // and getRepeatMode read back. commit writes synchronously, so the next read sees the new
        // value.
        SharedPreferences localSharedPreferences = getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.AudioActivity", MODE_PRIVATE);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("PLAYLIST_MODE", paramPlaylistMode.name());
                localEditor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Shows the repeat mode. OFF uses the repeat icon in iconColor, ONE_TRACK the repeat-one icon
     * in accentColor, and ALL_TRACKS the repeat icon in accentColor. Any other value gets the same
     * look as OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode) {
        ImageView localImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (localImageView != null) {
            switch (paramRepeatMode) {
                case OFF:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    localImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    localImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity's playlist, redraws the indicator,
     * stores the mode under REPEAT_MODE and shows toastText when it is non-empty. Menu callers
     * pass null to skip the toast; the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(paramRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = paramRepeatMode;
        }
        updateRepeatIndicator(paramRepeatMode);
        SharedPreferences localSharedPreferences = getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.AudioActivity", MODE_PRIVATE);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
                localEditor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, so each caller switches on the button constant.
     * Cancelling goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the argument is true and the
     * service holds this activity's playlist. Otherwise play appears, so a service busy with
     * another playlist still shows play here.
     */
    private void updatePlayButtons(boolean paramBoolean) {
        boolean bool = (paramBoolean) && (isPlayingCurrent());
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (bool) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (bool) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a cache service is set, the uri is non-empty and the path the service maps it
     * to exists on disk. Because the checks short-circuit, getItemPath is never called with a null
     * or empty uri.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * A null uri counts as not new. Any other stream is refetched unless its uri equals
     * lastBadHtml; for that uri, onPrepareDialog shows plain info instead.
     */
    private boolean isNewHtml(String paramString) {
        return (paramString != null) && (!paramString.equals(lastBadHtml));
    }

    /**
     * Used when the app may not yet modify system settings. It records the action and track, then
     * asks in a confirm dialog whether to open the system write-settings screen for this package
     * with request code 50. onActivityResult continues from there. The negative button, other
     * buttons and cancel clear the pending pair.
     */
    private void requestWriteSettingsPermission(final int paramInt1, final int paramInt2) {
        pendingRequestCode = paramInt1;
        pendingPosition = paramInt2;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                switch (paramAnonymousInt) {
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        localIntent.setData(Uri.parse("package:com.peltabex.misharirashid.surahdanterjemahan"));
                        startActivityForResult(localIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Makes the service play the given playlist, keeping its current track selected
     * when both playlists contain it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service still holds the playlist this activity showed before (isEqualTo), it is
        // replaced outright. If it holds some other playlist, it is replaced only when matches says
        // it matches the new one; otherwise the method returns and the service keeps what it has.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise that current item is looked up in the
                    // new playlist, first as an item and then by its uri. Without a current item
                    // the index is -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so after the swap it
                // reports the state the service is actually in.
                newPlaylist.playerState = audioService.getState();
            }
            // A service without a playlist gets the new one directly. Every path that reaches here
            // also resets retryCount to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is created on first use and reused, with its text replaced each time. Null or
     * empty text shows nothing.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Sets accentColor and iconColor and tints the controls with them. A paramInt of -1 takes the
     * accent from the primary text colour of the toolbar theme, keeping the old accent when no
     * theme attribute exists; any other value is used as given. iconColor starts as the accent and
     * becomes the theme's secondary text colour when a toolbar theme exists. The shuffle and
     * repeat indicators switch to the accent when their mode is on.
     */
    private void applyToolbarColors(int paramInt) {
        int i2;
        TextView localTextView1;
        if (paramInt == -1) {
            int i1 = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (i1 != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, i1));
            }
        } else {
            accentColor = paramInt;
        }
        iconColor = accentColor;
        i2 = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (i2 != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, i2), accentColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        localTextView1 = (TextView) findViewById(R.id.track_title);
        if (localTextView1 != null) {
            localTextView1.setTextColor(accentColor);
        }
        TextView localTextView2 = (TextView) findViewById(R.id.time_current);
        if (localTextView2 != null) {
            localTextView2.setTextColor(accentColor);
        }
        ImageView localImageView1 = (ImageView) findViewById(R.id.prev);
        if (localImageView1 != null) {
            localImageView1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView localImageView2 = (ImageView) findViewById(R.id.next);
        if (localImageView2 != null) {
            localImageView2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView localImageView3 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (localImageView3 != null) {
            localImageView3.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView localImageView4 = (ImageView) findViewById(R.id.indicator_repeat);
        if (localImageView4 != null) {
            localImageView4.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView localTextView3 = (TextView) findViewById(R.id.time_total);
        if (localTextView3 != null) {
            localTextView3.setTextColor(accentColor);
        }
    }

    /**
     * The last step of the set-as-sound actions. paramInt1 is the track index and paramInt2 a
     * RingtoneManager type. The checks run in order: external storage mounted, a playlist, a valid
     * item, not a live stream, and telephony for ringtones. Each failure shows its own long toast.
     * Otherwise SetRingtoneService receives the item, the playlist's audio folder and the type.
     */
    private void setAsSound(int paramInt1, int paramInt2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem currentItem = null;
                if (playlist.isValidIndex(paramInt1)) {
                    currentItem = playlist.getItem(paramInt1);
                }
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                (Object[]) new String[]{getSoundTypeName(paramInt2)}),
                                Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (paramInt2 == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.AUDIO_ITEM", currentItem);
                        intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.RINGTONE_TYPE", paramInt2);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    (Object[]) new String[]{getSoundTypeName(paramInt2)}),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts track i on the service. The item comes from the adapter, so nothing plays before
     * refreshPlaylistView has installed one, or while there is no service. The playlist is handed
     * over with retries and autostart reset, and the play action carries the index. titleView is
     * cleared so the next updateSeekBar reads the now-playing text again. An unbound service is
     * bound; otherwise the seek bar is refreshed at once.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem localAudioItem = null;
        if (localPlaylistAdapter != null) {
            localAudioItem = localPlaylistAdapter.getItem(i);
        }
        if ((localAudioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            localIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.TRACK_INDEX", i);
            startService(localIntent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(localIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the ringtone, notification and alarm
     * constants.
     */
    private String getSoundTypeName(int paramInt) {
        String str;
        switch (paramInt) {
            default:
                throw new IllegalArgumentException("Invalid type: " + paramInt);
            case RingtoneManager.TYPE_RINGTONE:
                str = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                str = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                str = getString(R.string.alarm_sound);
        }
        return str;
    }

    /**
     * The last text put in the title label. It is saved and restored across recreation, and the
     * broadcast handlers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = ((TextView) findViewById(R.id.track_title));
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save the
     * result to Audio258586_playlist.json. Before the intent is sent, a playlist built with only
     * its id, expand mode, current modes and this class name becomes the manager's current
     * playlist. The refresh spinner starts here and stops on PLAYLIST_EXPANDED or on an
     * ERROR_EXPANDING error broadcast.
     */
    private void expandPlaylist() {
        Intent localIntent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio258586_PlaylistManager.class);
        Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
        localPlaylistBuilder.playlistId = "Audio258586/playlist_739678_417767_258586";
        localPlaylistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        localPlaylistBuilder.playlistMode = getPlaylistMode();
        localPlaylistBuilder.repeatMode = getRepeatMode();
        localPlaylistBuilder.activityClassName = getClass().getName();
        Audio258586_PlaylistManager.setCurrentPlaylist(localPlaylistBuilder.build());
        localIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258586_track_files);
        localIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258586_track_titles);
        localIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258586_track_descriptions);
        localIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258586_track_types);
        localIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME", "Audio258586_playlist.json");
        localIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        startRefreshProgress();
    }

    /**
     * Puts the current playlist into the list. The first call creates the adapter, with this
     * activity as click listener and context-menu builder; later calls swap the playlist. The list
     * then scrolls to the row that savePreferences stored under listIndex, or to 0 when nothing is
     * stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio258586));
            } else {
                PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (localPlaylistAdapter != null) {
                    localPlaylistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
            if (localSharedPreferences != null) {
                int i = localSharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(i);
                }
            }
            // A pending auto-play plays track 0 only when the service is stopped, or paused on
            // a different playlist. It is cleared either way.
            if ((pendingAutoPlay) && (playlist != null) && (audioService != null)) {
                boolean bool = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool))) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, OFF when none was saved. The fallbacks to the playlist, then
     * the service, then OFF apply only when no preferences object is returned. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode localRepeatMode = null;
        SharedPreferences localSharedPreferences = getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.AudioActivity", MODE_PRIVATE);
        if (localSharedPreferences != null) {
            localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (localRepeatMode == null) {
            if (playlist != null) {
                localRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                localRepeatMode = audioService.getRepeatMode();
            } else {
                localRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return localRepeatMode;
    }

    /**
     * Follows the same pattern as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the
     * default.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode localPlaylistMode = null;
        SharedPreferences localSharedPreferences = getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.AudioActivity", MODE_PRIVATE);
        if (localSharedPreferences != null) {
            localPlaylistMode = Playlist.PlaylistMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (localPlaylistMode == null) {
            if (playlist != null) {
                localPlaylistMode = playlist.playlistMode;
            } else if (audioService != null) {
                localPlaylistMode = audioService.getPlaylistMode();
            } else {
                localPlaylistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return localPlaylistMode;
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when no row is fully visible. For
     * example, with rows 4 to 10 fully on screen, 4 is stored and refreshPlaylistView later
     * scrolls back to it. With a playlist present, its player state name and current index are
     * stored as well. These go to the activity's own preferences, not the shared modes file.
     */
    private void savePreferences() {
        int i;
        if (layoutManager != null) {
            i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) {
                i = 0;
            }
            SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
            if (localSharedPreferences != null) {
                SharedPreferences.Editor localEditor = localSharedPreferences.edit();
                if (localEditor != null) {
                    localEditor.putInt("listIndex", i);
                    if (playlist != null) {
                        localEditor.putString("playerState", playlist.playerState.name());
                        localEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    localEditor.commit();
                }
            }
        }
    }

    /**
     * True only when a bound service holds a playlist that matches this activity's. It says
     * nothing about whether audio is actually playing.
     */
    private boolean isPlayingCurrent() {
        boolean bool;
        if ((audioService == null) || (playlist == null) || (!playlist.matches(audioService.getPlaylist()))) {
            bool = false;
        } else {
            bool = true;
        }
        return bool;
    }

    /**
     * Settings.System.canWrite exists from API level M. On older versions the method reports true.
     */
    private boolean canWriteSettings() {
        boolean bool = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bool = Settings.System.canWrite(this);
        }
        return bool;
    }

    /**
     * Stops blinking and forces the label visible, so a cycle cut off midway cannot leave the time
     * hidden. It does nothing before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports telephony unless the device's phone type is NONE. A missing TelephonyManager also
     * counts as telephony. The ringtone entry and action depend on this.
     */
    private boolean hasTelephony() {
        boolean bool = true;
        TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService("phone");
        if ((localTelephonyManager != null) && (localTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            bool = false;
        }
        return bool;
    }

    /**
     * Shows the spinner on the refresh menu item when that item exists. Before the menu is built,
     * showRefreshProgress records the request so that onCreateOptionsMenu can apply it.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        showRefreshProgress = false;
    }

    /**
     * Returns the seek bar and current time to zero; the Stopped state uses it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Re-syncs the seek bar with the service. The bar is enabled only while the service holds this
     * activity's playlist. For a loaded track it sets the maximum to the duration, fills the title
     * only when titleView was cleared, shows position and total (with -1 shown as 0:00) and starts
     * progressRunnable while playing. An unloaded track just shows zero.
     */
    private void updateSeekBar() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrent())) {
                seekBar.setEnabled(true);
                int i;
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    i = audioService.getCurrentPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    i = audioService.getDuration();
                    if (i != -1) {
                        setTotalTime(TimeFormatter.format(i));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist. The label
                // follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean) {
                        if ((paramAnonymousBoolean) && (Audio258586.this.audioService != null)) {
                            if (Audio258586.this.isPlayingCurrent()) {
                                Audio258586.this.audioService.seekTo(paramAnonymousInt);
                            }
                            Audio258586.this.setCurrentTime(TimeFormatter.format(paramAnonymousInt));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {
                    }
                });
                // The play and pause buttons follow the service's isPlaying at the moment of the
                // sync.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Makes the activity's playlist the manager's current one and asks the manager to write
     * Audio258586_playlist.json. PlaylistManagerReceiver does nothing with the PLAYLIST_SAVED
     * reply.
     */
    private void savePlaylist() {
        Intent localIntent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.action.SAVE", null, this, Audio258586_PlaylistManager.class);
        localIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME", "Audio258586_playlist.json");
        Audio258586_PlaylistManager.setCurrentPlaylist(playlist);
        startService(localIntent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int paramInt) {
        if (paramInt >= 0) {
            playTrack(paramInt);
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id encodes the action and its item
     * id the track index, so onContextItemSelected recovers both: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. Track info appears only for a non-null item,
     * ringtone also needs telephony, and an invalid index gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu paramContextMenu, int paramInt) {
        AudioItem audioItem;
        if ((playlist != null) && (playlist.isValidIndex(paramInt))) {
            audioItem = playlist.getItem(paramInt);
            if (audioItem != null) {
                paramContextMenu.setHeaderTitle(audioItem.title);
                paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
            } else {
                paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && (hasTelephony())) {
                paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The title and type returned by this method and the next one are what the base activity
     * reports to analytics.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio258586_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static parentChecker with the key "material".
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen that
     * requestWriteSettingsPermission opens. If access is now granted and an action is pending, the
     * flow continues to the storage step; otherwise the pending pair is cleared. The base class
     * sees every result afterwards.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and starts its current
     * index (0 without a playlist) with player type 0; pause and stop only send their actions.
     * Previous and next go to the service when it holds this playlist; otherwise they move the
     * local current index and redraw the list. Shuffle toggles SEQUENTIAL and SHUFFLE. Repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
     */
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        i = playlist.getCurrentIndex();
                    } else {
                        i = 0;
                    }
                    localIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.TRACK_INDEX", i);
                    localIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.PLAYER_TYPE", 0);
                    startService(localIntent);
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.prev) {
                // isPlayingCurrent being true means audioService is non-null here.
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (i == R.id.indicator_repeat) {
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                switch (localRepeatMode) {
                    default:
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the track index and the group id the action.
     * An id of -1 or an unknown group goes to the base class. Every handled group returns true,
     * even when its checks end up doing nothing. Groups 1 to 3 need write-settings access before
     * the storage step. Group 4 shares, 6 shows track info, 11 to 13 and 19 manage the cache, 14
     * and 15 play, and 16 to 18 pause, stop or restart a track.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int i = item.getItemId();
        boolean bool;
        if (i != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // When write access is already granted, the break skips the write-settings
                    // request.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, i);
                            break;
                        }
                        requestWriteSettingsPermission(1, i);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, i);
                            break;
                        }
                        requestWriteSettingsPermission(2, i);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, i);
                            break;
                        }
                        requestWriteSettingsPermission(3, i);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent localIntent = null;
                        if (playlist != null) {
                            AudioItem localAudioItem = playlist.getItem(i);
                            if (localAudioItem != null) {
                                String str1 = listeningToText(localAudioItem);
                                // When the listening text is empty, the share falls back to
                                // listening_to filled with AppColors.getSourceName for swatchIndex.
                                if (str1.length() == 0) {
                                    str1 = getString(R.string.listening_to, new Object[]{AppColors.getSourceName(this, swatchIndex)});
                                }
                                localIntent = new Intent("android.intent.action.SEND");
                                localIntent.setType("text/plain");
                                localIntent.putExtra("android.intent.extra.TEXT", str1);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (localIntent != null) {
                            startActivity(localIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem localAudioItem = playlist.getItem(i);
                        if (localAudioItem != null) {
                            // Recording the item and showing progress dialog 3 is enough to start
                            // the fetch, because onPrepareDialog begins it when the dialog is
                            // prepared.
                            pendingTrackInfoItem = localAudioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads and plays, and 12 only downloads; the last startDownload
                // flag matches the AUTOPLAY extra of the intent path. A bound cache service is
                // called directly; otherwise the intent starts the service.
                case 11:
                    if (playlist != null) {
                        AudioItem localAudioItem = playlist.getItem(i);
                        if ((localAudioItem != null) && (localAudioItem.isCacheable() && !localAudioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.startDownload(localAudioItem.uri, false, true);
                            } else {
                                Intent localIntent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                localIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI", localAudioItem.uri);
                                localIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.AUTOPLAY", true);
                                startService(localIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem localAudioItem = playlist.getItem(i);
                        if ((localAudioItem != null) && (localAudioItem.isCacheable() && !localAudioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.startDownload(localAudioItem.uri, false, false);
                                break;
                            }
                            Intent localIntent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            localIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI", localAudioItem.uri);
                            localIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.AUTOPLAY", false);
                            startService(localIntent);
                        }
                    }
                    break;
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem localAudioItem = playlist.getItem(i);
                        if (localAudioItem != null) {
                            cacheService.cancelDownload(localAudioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(i);
                    break;
                case 15:
                    playTrack(i);
                    break;
                case 16:
                    // Pause and stop act only on the current track of a service playlist that
                    // matches this one; any other row is ignored.
                    if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(i))) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(i))) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        // Restart. For the current track the service seeks to 0 and any cache
                        // progress is reset. For another track only the cache progress is reset,
                        // which needs a cache service. The list is redrawn only when one of these
                        // happened.
                        boolean bool3 = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
                        boolean bool4 = false;
                        if (bool3) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(i), 0);
                            }
                            bool4 = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(i), 0);
                            bool4 = true;
                        }
                        if (bool4) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem localAudioItem = playlist.getItem(i);
                        if (localAudioItem != null) {
                            if (cacheService != null) {
                                // A bound cache service deletes the item directly; otherwise a
                                // DELETE intent with the uri starts the service.
                                cacheService.deleteItem(localAudioItem.uri);
                                break;
                            }
                            Intent localIntent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            localIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI", localAudioItem.uri);
                            startService(localIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            bool = true;
        } else {
            bool = super.onContextItemSelected(item);
        }
        return bool;
    }

    /**
     * Sets up the screen in order: controls, list, restored state, then the playlist. The playlist
     * either comes straight from resource arrays or, when it is expandable, from the playlist
     * manager by broadcast. In the second case playlist stays null until PlaylistManagerReceiver
     * sets it. Volume keys are tied to the music stream, and colours come from the toolbar theme
     * last.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio258586_activity_title);
        ViewStub localViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (localViewStub != null) {
            localViewStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            localViewStub.setInflatedId(View.NO_ID);
            // When inflation yields no view, the stub is hidden.
            if (localViewStub.inflate() == null) {
                localViewStub.setVisibility(View.GONE);
            }
        }
        ImageButton localImageButton;
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        localImageButton = (ImageButton) findViewById(R.id.prev);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        localImageButton = (ImageButton) findViewById(R.id.next);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        localImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        localImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (swatchIndex == -1) {
            swatchIndex = AppColors.getDefaultIndex(this);
        }
        // bool1 is true when a track-info fetch or dialog was in progress before recreation; it
        // makes the saved playlist load with a maximum age of 0.
        boolean bool1 = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            if (pendingTrackInfoItem != null) {
                bool1 = true;
            } else {
                bool1 = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // pendingAutoPlay always starts false in a new instance.
        pendingAutoPlay = false;
        // While the manager is already loading or expanding, no new request is sent, because its
        // broadcast will deliver the playlist. On a fresh start the expandable flag is computed
        // here, and the spinner comes back if an expansion is running.
        if (!Audio258586_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio258586_track_types, R.array.Audio258586_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long l;
                if ((!showingTrackInfo) && (!bool1)) {
                    l = DateUtils.DAY_IN_MILLIS;
                } else {
                    l = 0L;
                }
                startPlaylistLoad(l);
            } else {
                Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
                localPlaylistBuilder.playlistId = "Audio258586/playlist_739678_417767_258586";
                localPlaylistBuilder = localPlaylistBuilder.fromResources(this, R.array.Audio258586_track_files, R.array.Audio258586_track_titles, R.array.Audio258586_track_descriptions, R.array.Audio258586_track_types);
                localPlaylistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                localPlaylistBuilder.playlistMode = getPlaylistMode();
                localPlaylistBuilder.repeatMode = getRepeatMode();
                localPlaylistBuilder.activityClassName = getClass().getName();
                playlist = localPlaylistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio258586_track_types, R.array.Audio258586_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio258586_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAdLayout(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is stored when a display is returned.
        WindowManager localWindowManager = (WindowManager) getSystemService("window");
        Display localDisplay = localWindowManager.getDefaultDisplay();
        if (localDisplay != null) {
            rotation = localDisplay.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows track info, and its inflated view is kept in
     * trackInfoView for onPrepareDialog. Dialog 3 is an indeterminate progress dialog shown while
     * information is fetched. Closing dialog 2 in either way clears showingTrackInfo. Cancelling
     * dialog 3 cancels a running fetch, clears its state and removes the dialog.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialogResult;
        switch (id) {
            default:
                dialogResult = super.onCreateDialog(id);
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialogResult = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                        Audio258586.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        Audio258586.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialogResult = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
        }
        return dialogResult;
    }

    /**
     * When sharing is enabled, the share item is forced into the action bar with its icon;
     * otherwise it is removed. The refresh item exists only when needRefreshAction is set, and
     * storing it lets a spinner requested earlier appear now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem localMenuItem = menu.findItem(R.id.share);
            if (localMenuItem != null) {
                localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (localMenuItem != null) {
                    localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(localMenuInflater, menu, false);
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding has already
     * happened in onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Refresh saves the list position, then re-expands the playlist. The
     * repeat items need a playlist and otherwise fall to the base class. Share prefers the
     * service's now-playing text for a loaded track, skipping the no_track text and appending a
     * remote item's uri; next it tries the playlist's current item, then the source-name text. The
     * shuffle items return false, so the base class also handles them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bool;
        switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bool = true;
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                bool = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bool = true;
                    break;
                }
                bool = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bool = true;
                    break;
                }
                bool = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bool = true;
                    break;
                }
                bool = false;
                break;
            case R.id.share: {
                String str3 = "";
                if ((audioService != null) && (audioService.isTrackLoaded())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        str3 = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem localAudioItem = audioService.getCurrentItem();
                    if ((localAudioItem != null) && (localAudioItem.isRemote())) {
                        if (str3.length() > 0) {
                            str3 = str3 + " ";
                        }
                        str3 = str3 + localAudioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    str3 = listeningToText(playlist.getCurrentItem());
                }
                if (str3.length() == 0) {
                    str3 = getString(R.string.listening_to, new Object[]{AppColors.getSourceName(this, swatchIndex)});
                }
                Intent localIntent = new Intent("android.intent.action.SEND");
                localIntent.setType("text/plain");
                localIntent.putExtra("android.intent.extra.TEXT", str3);
                startActivity(localIntent);
                bool = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                bool = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                bool = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                bool = true;
                break;
            default:
                bool = false;
                break;
        }
        return bool || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback index each time the screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Fills or starts the managed dialogs each time they are shown. For dialog 2, each section
     * shows its heading, divider and text only when its value is non-empty, and the title falls
     * back to track_has_no_title. For dialog 3 it starts the fetch for pendingTrackInfoItem. Live
     * streams use MetadataFetchTask unless their uri was recorded as bad; assets use AssetInfoTask
     * and other items FileInfoTask.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView localTextView1 = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (localTextView1 != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        localTextView1.setText(trackInfoTitle);
                    } else {
                        localTextView1.setText(getString(R.string.track_has_no_title));
                    }
                }
                View localView1 = trackInfoView.findViewById(R.id.artist_heading);
                View localView3 = trackInfoView.findViewById(R.id.artist_line);
                TextView localTextView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (localView1 != null) {
                        localView1.setVisibility(View.VISIBLE);
                    }
                    if (localView3 != null) {
                        localView3.setVisibility(View.VISIBLE);
                    }
                    if (localTextView2 != null) {
                        localTextView2.setText(trackInfoArtist);
                        localTextView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (localView1 != null) {
                        localView1.setVisibility(View.GONE);
                    }
                    if (localView3 != null) {
                        localView3.setVisibility(View.GONE);
                    }
                    if (localTextView2 != null) {
                        localTextView2.setVisibility(View.GONE);
                    }
                }
                View localView4 = trackInfoView.findViewById(R.id.album_heading);
                View localView5 = trackInfoView.findViewById(R.id.album_line);
                TextView localTextView3 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (localView4 != null) {
                        localView4.setVisibility(View.VISIBLE);
                    }
                    if (localView5 != null) {
                        localView5.setVisibility(View.VISIBLE);
                    }
                    if (localTextView3 != null) {
                        localTextView3.setText(trackInfoAlbum);
                        localTextView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (localView4 != null) {
                        localView4.setVisibility(View.GONE);
                    }
                    if (localView5 != null) {
                        localView5.setVisibility(View.GONE);
                    }
                    if (localTextView3 != null) {
                        localTextView3.setVisibility(View.GONE);
                    }
                }
                View localView6 = trackInfoView.findViewById(R.id.year_heading);
                View localView7 = trackInfoView.findViewById(R.id.year_line);
                TextView localTextView4 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (localView6 != null) {
                        localView6.setVisibility(View.VISIBLE);
                    }
                    if (localView7 != null) {
                        localView7.setVisibility(View.VISIBLE);
                    }
                    if (localTextView4 != null) {
                        localTextView4.setText(trackInfoYear);
                        localTextView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (localView6 != null) {
                        localView6.setVisibility(View.GONE);
                    }
                    if (localView7 != null) {
                        localView7.setVisibility(View.GONE);
                    }
                    if (localTextView4 != null) {
                        localTextView4.setVisibility(View.GONE);
                    }
                }
                View localView8 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View localView9 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView localTextView5 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (localView8 != null) {
                        localView8.setVisibility(View.VISIBLE);
                    }
                    if (localView9 != null) {
                        localView9.setVisibility(View.VISIBLE);
                    }
                    if (localTextView5 != null) {
                        localTextView5.setText(trackInfoShoutcast);
                        localTextView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (localView8 != null) {
                        localView8.setVisibility(View.GONE);
                    }
                    if (localView9 != null) {
                        localView9.setVisibility(View.GONE);
                    }
                    if (localTextView5 != null) {
                        localTextView5.setVisibility(View.GONE);
                    }
                }
                View localView10 = trackInfoView.findViewById(R.id.description_heading);
                View localView11 = trackInfoView.findViewById(R.id.description_line);
                TextView localTextView6 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (localView10 != null) {
                        localView10.setVisibility(View.VISIBLE);
                    }
                    if (localView11 != null) {
                        localView11.setVisibility(View.VISIBLE);
                    }
                    if (localTextView6 != null) {
                        localTextView6.setText(trackInfoDescription);
                        localTextView6.setVisibility(View.VISIBLE);
                        final ScrollView localScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (localScrollView != null) {
                            // The scroll is posted so that it runs after the dialog has laid out
                            // its text; trackInfoScrollY carries the position saved before
                            // recreation.
                            localScrollView.post(new Runnable() {
                                public final void run() {
                                    localScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (localView10 != null) {
                        localView10.setVisibility(View.GONE);
                    }
                    if (localView11 != null) {
                        localView11.setVisibility(View.GONE);
                    }
                    if (localTextView6 != null) {
                        localTextView6.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem localAudioItem = pendingTrackInfoItem;
            if (localAudioItem != null) {
                if (localAudioItem.type.isLiveStream()) {
                    if (isNewHtml(localAudioItem.uri)) {
                        pendingTrackInfoItem = localAudioItem;
                        TrackInfoStatusListener metadataCallback = new TrackInfoStatusListener() {
                            // Stream results go through showTrackInfo, which adds the listener
                            // section.
                            public final void infoFetched(PlaybackResult result) {
                                Audio258586.this.showTrackInfo(localAudioItem, result);
                            }

                            public final void messageDownloaded(String streamUri) {
                                // Remember the stream whose status page could not be read.
                                lastBadHtml = localAudioItem.uri;
                            }

                            // A stream error ends the flow with a toast instead of a dialog.
                            public final void errorOccurred(String errorMessage) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                                Toast.makeText(Audio258586.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        MetadataFetchTask localMetadataFetchTask = new MetadataFetchTask(metadataCallback);
                        trackInfoTask = localMetadataFetchTask;
                        localMetadataFetchTask.execute(new String[]{localAudioItem.uri});
                    } else {
                        showTrackInfo(localAudioItem, PlaybackResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = localAudioItem;
                    TrackInfoStatusListener infoCallback = new TrackInfoStatusListener() {
                        // File and asset results fill title, album, artist and year, and a missing
                        // title falls back to the item's own. The field and dialog changes are
                        // posted to handler.
                        public final void infoFetched(PlaybackResult result) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            String extractedTitle = result.title;
                            final String title = extractedTitle != null ? extractedTitle : localAudioItem.title;
                            final String album = result.album;
                            final String artist = result.artist;
                            final String year = result.year;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = localAudioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        public final void messageDownloaded(String streamUri) {
                        }

                        // A failed file or asset read still shows the dialog, with only the item's
                        // title and description.
                        public final void errorOccurred(String errorMessage) {
                            Audio258586.this.showTrackInfo(localAudioItem, PlaybackResult.empty());
                        }
                    };
                    if (localAudioItem.isAsset()) {
                        AssetInfoTask localAssetInfoTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = localAssetInfoTask;
                        try {
                            String str5 = localAudioItem.uri;
                            String str6 = str5;
                            // A non-empty audioFolder is prefixed to asset paths; for example,
                            // folder tracks and uri a.mp3 open tracks/a.mp3.
                            if ((playlist != null) && (playlist.audioFolder != null) && (!"".equals(playlist.audioFolder))) {
                                str6 = playlist.audioFolder + "/" + str5;
                            }
                            AssetFileDescriptor localAssetFileDescriptor = getAssets().openFd(str6);
                            localAssetInfoTask.execute(new AssetFileDescriptor[]{localAssetFileDescriptor});
                        } catch (IOException localIOException) {
                            localIOException.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        Audio258586.this.showTrackInfo(localAudioItem, PlaybackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask localFileInfoTask = new FileInfoTask(infoCallback);
                        trackInfoTask = localFileInfoTask;
                        localFileInfoTask.execute(new String[]{localAudioItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, the progress dialog is simply removed.
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any repeat
     * value other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode localPlaylistMode = getPlaylistMode();
                int i;
                if (localPlaylistMode == Playlist.PlaylistMode.SEQUENTIAL)
                    i = R.id.shuffle_mode_off;
                else
                    i = R.id.shuffle_mode_on;
                MenuItem localMenuItem1 = subMenu.findItem(i);
                if (localMenuItem1 != null) {
                    localMenuItem1.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                int i;
                switch (localRepeatMode) {
                    default:
                        i = R.id.repeat_mode_off;
                        break;
                    case OFF:
                        i = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                }
                MenuItem localMenuItem2 = subMenu.findItem(i);
                if (localMenuItem2 != null) {
                    localMenuItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the actions that requestStoragePermission recorded. A grant in the
     * first result runs setAsSound on the recorded track; a denial does nothing. The pending pair
     * is cleared after every result, including those passed to the base class.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Applies only to expandable playlists. Coming back to the screen refreshes the ads and,
     * depending on the manager's status, re-expands the playlist (EXPANDED) or reloads it with a
     * one-day maximum age (SAVED). Other statuses do nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus localPlaylistManagerStatus = Audio258586_PlaylistManager.getStatus(this);
            if (localPlaylistManagerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (localPlaylistManagerStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is kept across a configuration change; onPause clears the flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys, so renaming a key here needs the same
     * change there. The dialog's scroll position is measured and written only while the track-info
     * dialog is showing; otherwise it is not written, and onCreate falls back to 0.
     */
    public void onSaveInstanceState(Bundle paramBundle) {
        super.onSaveInstanceState(paramBundle);
        if (pendingTrackInfoItem != null) {
            paramBundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        paramBundle.putString("LastBad7Html", lastBadHtml);
        paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View localView;
        if ((showingTrackInfo) && (trackInfoView != null)) {
            localView = trackInfoView.findViewById(R.id.scrollview);
            if (localView != null) {
                trackInfoScrollY = localView.getScrollY();
                paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        paramBundle.putString("TrackInfoTitle", trackInfoTitle);
        paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        paramBundle.putString("TrackInfoArtist", trackInfoArtist);
        paramBundle.putString("TrackInfoYear", trackInfoYear);
        paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        paramBundle.putString("TrackInfoDescription", trackInfoDescription);
        paramBundle.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        paramBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        paramBundle.putString("StatusText", statusText);
    }

    /**
     * Binds the service unless it is bound or already binding. BIND_AUTO_CREATE creates the
     * service if needed, and the connection callback finishes the setup. Each receiver is
     * registered only if it is not already, and onStop unregisters and nulls them all. The final
     * updateSeekBar uses whatever service reference is held; with a null reference the bar is
     * disabled until the connection arrives.
     */
    protected void onStart() {
        super.onStart();
        // The default play mode is read from PodcastPreferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent localIntent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.audio.action.START", null, this, AudioService.class);
                localIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.PLAYER_TYPE", 0);
                bindService(localIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter localIntentFilter1 = new IntentFilter("com.peltabex.misharirashid.surahdanterjemahan.broadcast.STATE_CHANGED");
            localIntentFilter1.addAction("com.peltabex.misharirashid.surahdanterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter1.addAction("com.peltabex.misharirashid.surahdanterjemahan.broadcast.POSITION_CHANGED");
            localIntentFilter1.addAction("com.peltabex.misharirashid.surahdanterjemahan.broadcast.TRACK_CHANGED");
            localIntentFilter1.addAction("com.peltabex.misharirashid.surahdanterjemahan.broadcast.ERROR");
            localIntentFilter1.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, localIntentFilter1);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter localIntentFilter2 = new IntentFilter("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.RINGTONE_SET");
            localIntentFilter2.addAction("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.ERROR");
            localIntentFilter2.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, localIntentFilter2);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter localIntentFilter4 = new IntentFilter("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter4.addAction("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter4.addAction("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter4.addAction("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter4.addAction("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.broadcast.ERROR");
            localIntentFilter4.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, localIntentFilter4);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache status task, and unbinds when bound or binding. It then ends
     * blinking with the label visible, unregisters the three receivers, forgets cached views so
     * they are looked up again, and clears the refresh spinner.
     */
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Audio258586_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The blinking stops with the screen. onServiceConnected starts it again while the
        // service is paused on this playlist.
        blinkTimer.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    private int toolbarColor;

    /**
     * Receives the toolbar colours. A background other than -1 also colours the music controls
     * bar. The text colour goes to applyToolbarColors, where -1 means the colour is derived from
     * the theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        LinearLayout localLinearLayout;
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            localLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (localLinearLayout != null) {
                localLinearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling on this screen.
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with playback, in the background, and
     * returns whether anything changed so that onPostExecute can redraw the list. All data is
     * reached through activity, which must be set before execute. Each pass visits the playlist
     * items in order until it is cancelled.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio258586 activity;

        protected final Object doInBackground(Object[] paramArrayOfObject) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands for the
                    // current item, so no track here counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String fromUri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameItem(currentItem);
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // An entry marked as downloaded loses that mark when storage is
                                // unavailable or its file is missing.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(fromUri))) {
                                    activity.cacheService.setItemDownloaded(fromUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is on.
                                // Otherwise, a PLAYING or STREAMING mark on a track that is not
                                // current here is reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(trackItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. Other states leave the
                            // mark as it is.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded marks are checked.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String fromUri = trackItem.uri;
                            if (activity.cacheService.hasItem(fromUri) && activity.cacheService.getItem(fromUri).downloaded
                                    && !(cacheEnabled && activity.cachedFileExists(fromUri))) {
                                activity.cacheService.setItemDownloaded(fromUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object paramObject) {
            Boolean localBoolean = (Boolean) paramObject;
            // The list is redrawn only after a pass that was not cancelled and changed something.
            if ((!isCancelled()) && (localBoolean.booleanValue()) && (activity.recyclerView != null)) {
                RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service holds this
     * activity's playlist. STATE_CHANGED drives the buttons, title, progress and blinking, then
     * redraws the list. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the
     * title, ERROR shows its message as the title, and TRACK_CHANGED is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            if (isPlayingCurrent()) {
                if ("com.peltabex.misharirashid.surahdanterjemahan.broadcast.STATE_CHANGED".equals(str)) {
                    String str1 = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.STATE");
                    // The state extra must name a PlaybackState constant, or valueOf throws.
                    switch (AudioService.PlaybackState.valueOf(str1)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            stopBlinking();
                            // A stopped service blanks the title unless the title already shows
                            // the no_track text.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                    if (localAdapter != null) {
                        localAdapter.notifyDataSetChanged();
                    }
                } else if ("com.peltabex.misharirashid.surahdanterjemahan.broadcast.POSITION_CHANGED".equals(str)) {
                    if (seekBar != null) {
                        int i = intent.getIntExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    }
                } else if ("com.peltabex.misharirashid.surahdanterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str)) {
                    String str2 = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped and the title is not no_track, matching the Stopped case above; for
                    // example, a title that arrives for a stopped track leaves the label empty.
                    if (str2 != null && str2.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            str2 = "";
                        }
                    } else {
                        str2 = getString(R.string.no_track);
                    }
                    setTrackTitle(str2);
                } else if (!"com.peltabex.misharirashid.surahdanterjemahan.broadcast.TRACK_CHANGED".equals(str)
                        && "com.peltabex.misharirashid.surahdanterjemahan.broadcast.ERROR".equals(str)) {
                    String errorMessage = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }


    /**
     * Applies results from the playlist manager. LOADED and EXPANDED install the manager's
     * playlist with the stored modes, sync it into the service and redraw the list and indicators.
     * They also hand it to the service when the service had no playlist or was on the previous
     * one. LOADED then saves it, resyncs the seek bar and resumes blinking if paused, while
     * EXPANDED stops the spinner. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // playIfSame is measured against the playlist that is about to be replaced, so it
                // must be computed before the assignment below.
                boolean playIfSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio258586_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playIfSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playIfSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio258586_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playIfSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent
                        .getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING changes anything here: it stops the spinner.
                    PlaylistStatus pmStatus = PlaylistStatus.valueOf(statusString);
                    switch (pmStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            // Neither broadcast changes anything on this screen.
        }
    }
}
