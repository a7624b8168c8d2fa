package com.peltabex.misharirashid.surahdanterjemahan;

import static android.content.Intent.CATEGORY_DEFAULT;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.peltabex.misharirashid.surahdanterjemahan.Playlist.PlaylistBuilder;
import com.peltabex.misharirashid.surahdanterjemahan.Playlist.PlaylistLoader;
import com.peltabex.misharirashid.surahdanterjemahan.Playlist.PlaylistLoader.LoaderCommand;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, save, and expand a playlist asynchronously.
 */
public class Audio258598_PlaylistManager extends IntentService {


    /** 
     * Intent action to load a playlist.
     * Playlist will be cached once it's loaded. 
     */
    public static final String ACTION_LOAD = "com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.action.LOAD";

    /** 
     * Intent action to save a playlist.
     * To be used after a playlist has been loaded using ACTION_LOAD.
     */
    public static final String ACTION_SAVE = "com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.action.SAVE";

    /** Intent action to expand a playlist. Expanded playlist will be cached instead of the one that has just been expanded. */
    public static final String ACTION_EXPAND = "com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.action.EXPAND";

    /** Cancel any running asynchronous operations to manage playlists. */
    public static final String ACTION_CANCEL = "com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.action.CANCEL";

    // Extras
    /** File name of the playlist to load or save. */
    public static final String EXTRA_FILENAME = "com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME";

    /** 
     * Maximum age of a playlist to considered fresh. 
     * If the age of a fresh playlist is over this limit then the status is set accordingly and the playlist is not loaded. 
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Resource ID of the string array of files used to expand a playlist. */
    public static final String EXTRA_FILES_RES_ID = "com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILES_RES_ID";

    /** Resource ID of the string array of titles used to expand a playlist. */
    public static final String EXTRA_TITLES_RES_ID = "com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TITLES_RES_ID";

    /** Resource ID of the string array of descriptions used to expand a playlist. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Resource ID of the string array of track types used to expand a playlist. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Save the expanded version of a playlist to a file with the given name. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Last status of this manager, sent with error and not-loaded broadcasts. */
    public static final String EXTRA_STATUS = "com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.STATUS";

    /** ID of the playlist concerned by a broadcast. */
    public static final String EXTRA_PLAYLIST_ID = "com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.PLAYLIST_ID";
    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.broadcast.ERROR";
    // Preferences
    private static final String PREFS_FILE = "com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    // Cached playlist
    /** Cache for the most recently managed playlist. */
    private static Playlist loadedPlaylist = null;

    /**
     * Mirrors the value setStatus writes to preferences. Broadcasts read this field, not the
     * preferences, so it must be set before any broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent. It
     * is only ever set to true, so one cancel lasts for the life of this service instance.
     */
    private volatile boolean cancelled; 

    /**
     * Each operation replaces storage and expander. onStartCommand and onDestroy read them on the
     * main thread to cancel whatever is running.
     */
    private volatile PlaylistLoader storage;
    private volatile PlaylistBuilder expander;

    /**
     * The name labels the IntentService worker thread.
     */
    public Audio258598_PlaylistManager() {
        super("Audio258598_PlaylistManager");
    }

    /** Get the last playlist that was successfully managed by this manager. */
    static Playlist getLoadedPlaylist() {
        // Static, so the cache outlives any single service instance while the process lives. It is
        // shared with every caller in the package.
        return loadedPlaylist;
    }

    // Sets status to 'stale' if playlist was saved too long ago. 
    // Status should be checked after a call to this method.
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        storage = new PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                storage.load(this, fileName);
                if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;

                    // A maxAge of 0 or less disables the age check. A negative age, with the saved
                    // time ahead of now, counts as stale. Example: maxAge 86400000 (one day) and a
                    // save 90000000 ms ago give STALE. A cancelled store sets no status here, so
                    // the caller's status is kept; a failed one gives ERROR_LOADING above.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must stay before the IOException catch, since FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Get the last status from this manager. If no status is stored the status is unknown. */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Gives UNKNOWN when no status has ever been stored.
            if (prefs.contains(PREFS_KEY_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored text is not a current enum
                // name. Renaming a PlaylistStatus constant therefore breaks reading older stored
                // values.
                status = PlaylistStatus.valueOf(prefs.getString(
                        PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /** Set a playlist to be cached for subsequent use. */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // Sets status to error if playlist cannot be saved
    // Sets status to error if an IOException is thrown when saving.
    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist or a null or empty file name falls through to ERROR_SAVING, and the
        // error broadcast carries that file name.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            storage = new PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent saved = new Intent();
                    saved.setAction(BROADCAST_PLAYLIST_SAVED);
                    saved.addCategory(CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, fileName);
                    this.sendBroadcast(saved);
                    // Skips the error path below, which runs on invalid input or an IOException.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);

    }
    // Sets the status in the preferences file.
    private void setStatus(PlaylistStatus status) {
        // The field is updated first so that broadcastError and the not-loaded broadcast see the
        // new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                // commit writes synchronously on the worker thread, so getStatus and the isLoading
                // family see the value as soon as this returns.
                editor.commit();
            }       
        }
    }

    // Broadcast an error.
    // The last status will be used.
    // The file name and playlist names are used to provide additional diagnostics. 
    // If valid values are not provide the extras will simply not be broadcasted. 
    private void broadcastError(String fileName, String playlistName) {
        final Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(CATEGORY_DEFAULT);
        // Uses the status field, so setStatus must be called before this method.
        error.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            error.putExtra(EXTRA_FILENAME, fileName);    
        } 
        if (playlistName != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistName);    
        } 
        this.sendBroadcast(error);        
    }

    /** Check if any playlist is currently being expanded */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /** Check if any playlist is currently being loaded */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    /** Check if any playlist is currently being saved */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    /****************************************************************************
     * Service
     ****************************************************************************/   
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Make sure file IO is cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
            storage.command = LoaderCommand.CANCEL;
        }

        // Cancel playlist expansion if running
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents one at a time on a worker thread, so a new action waits
        // until the current one finishes.
        if (intent != null) {
            final String action = intent.getAction();

            /****************************************************************************
             * Load playlist
             ****************************************************************************/            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day, DateUtils.DAY_IN_MILLIS (86400000 ms). Pass 0 or less to
                // accept a playlist of any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);            

                // Make sure a valid file name is provided.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);

                    // A cancel may come from the flag, the store, or an expander left over from an
                    // earlier expand. Any of them turns the result into CANCELLED_LOADING.
                    if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Successfully loaded
                            if (playlist != null) {
                                // Broadcast that the playlist was loaded.
                                final Intent loaded = new Intent();
                                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                loaded.addCategory(CATEGORY_DEFAULT);
                                // The playlist is cached before the broadcast, so receivers
                                // calling getLoadedPlaylist get this playlist.
                                setLoadedPlaylist(playlist);
                                loaded.putExtra(Audio258598_PlaylistManager.EXTRA_FILENAME, fileName);
                                this.sendBroadcast(loaded);
                            }
                        } else {
                            // Loading failed, perhaps because either the file couldn't be found, 
                            // couldn't load properly or was too old.
                            final Intent notLoaded = new Intent();
                            notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(CATEGORY_DEFAULT);
                            // Carries the reason: NOT_FOUND, STALE or ERROR_LOADING.
                            notLoaded.putExtra(EXTRA_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, fileName);
                            this.sendBroadcast(notLoaded);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);                 
                    }
                } else {
                    // Reached when the file name extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);                 
                }

            } else 
                /****************************************************************************
                 * Expand playlist
                 ****************************************************************************/    
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist result = null;
                    // Expansion works on the cached playlist, so a load must have succeeded first.
                    // Otherwise this ends in ERROR_EXPANDING.
                    Playlist playlist = getLoadedPlaylist();
                    if (playlist != null) {
                        final String playlistName = playlist.id;
                        // A missing extra gives ID 0, which getStringArray rejects with
                        // Resources.NotFoundException.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                        // A null file name passes this check, and savePlaylist then reports
                        // ERROR_SAVING.
                        final boolean saveAfterExpanding = !"".equals(fileName)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        // Don't continue if the service has been asked to cancel.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        } else if (playlist != null) {

                            Resources res = getResources();
                            if (res != null) {
                                expander = new PlaylistBuilder(playlist.id, playlist.title);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.description = playlist.description;
                                    expander.genre = playlist.genre;
                                    expander.author = playlist.author;
                                    expander.info = playlist.info;

                                    // Runs synchronously on the worker thread. A cancel from
                                    // onStartCommand can stop it midway.
                                    result = expander.addTracks(files, titles, descriptions, trackTypes).build();                               

                                }
                            }
                        } 
                        // Did the user cancel the expansion?
                        if (expander == null || !expander.isCancelled()) {
                            if (result != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                // Successfully expanded. Let listeners decide what to do.
                                if (result != null) {

                                    final Intent expanded = new Intent();
                                    expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    expanded.addCategory(CATEGORY_DEFAULT);
                                    // The expanded playlist replaces the cached one before
                                    // listeners are told.
                                    setLoadedPlaylist(result);
                                    expanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                    this.sendBroadcast(expanded);
                                }
                                if (saveAfterExpanding) {
                                    // Runs after the EXPANDED broadcast. Its SAVED or ERROR_SAVING
                                    // status then overwrites EXPANDED.
                                    savePlaylist(result, fileName);
                                }
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistName);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);            
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);            
                    }
                } else 
                    /****************************************************************************
                     * Save playlist
                     ****************************************************************************/    
                    if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        // Saves whichever playlist is cached, whether loaded or expanded. An empty
                        // cache gives ERROR_SAVING.
                        savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                    } else 
                        /****************************************************************************
                         * Cancel playlist expander and service
                         ****************************************************************************/    
                        if (ACTION_CANCEL.equals(action)) {
                            // Cancellation is handled in onStartCommand.
                        }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the worker while an operation is in
        // progress rather than waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.command = LoaderCommand.CANCEL;
            }
            if (expander != null) {
                expander.cancel();      
            }
            stopSelf();
        }
        // Passing to super still queues the intent. ACTION_CANCEL itself does nothing in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
