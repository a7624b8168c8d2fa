/*
 * Runs playlist jobs on a background worker: LOAD reads a saved playlist from a file, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, and SAVE writes the
 * current playlist to a file. Each job reports its progress through setStatus. That method keeps
 * the status in a field and in private shared preferences, so other components can poll it through
 * readStatus and the isLoading, isExpanding and isSaving helpers. Each job ends by sending a
 * broadcast with its result. A loaded or expanded playlist is kept in a static field that the rest
 * of the package reads through getCurrentPlaylist. A CANCEL intent is caught in onStartCommand,
 * before it is queued, and flags the loader and builder of the running job.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio262931_PlaylistManager extends IntentService {
    // *************************************************************************
    // * FIELDS
    // *************************************************************************
    private static Playlist currentPlaylist;
    /**
     * Loader and builder of the job in progress; volatile because onStartCommand and onDestroy
     * read them on the main thread while onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Mirrors the value last written by setStatus; broadcasts read this field, not the stored
     * preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and checked by the LOAD and
     * EXPAND branches on the worker thread.
     */
    private volatile boolean cancelled;


    // *************************************************************************
    // * PRIVATE METHODS
    // *************************************************************************
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long currentTime = System.currentTimeMillis();

                this.loader.load(this, filename);
                // A failed load is marked here, and the check below then skips the age test, so
                // the status stays ERROR_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the load was cancelled or failed, this returns null. A cancel leaves the
                // status as the caller set it.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with the default one-day limit of 86,400,000 ms: a file stamped
                    // 90,000,000 ms before currentTime gives a delta above the limit and becomes
                    // STALE. A timestamp later than currentTime makes delta negative, which is
                    // also STALE. A maxAgeMillis of zero or less accepts any age.
                    long delta = currentTime - loader.timestamp;
                    // A saved playlist older than maxAgeMillis is treated as stale
                    if ((maxAgeMillis <= 0) || ((delta >= 0) && (delta <= maxAgeMillis))) {
                        playlist = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success, writes playlist to filename through a loader that wraps it, sends PLAYLIST_SAVED
     * with the filename and returns early. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The new loader replaces this.loader, so a CANCEL arriving during the write can reach
            // it; onDestroy, though, leaves a loader alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, so a broadcast built right after reads the new value. The stored
     * copy is written with commit, which writes synchronously, so readStatus from another
     * component sees it once this returns.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        SharedPreferences prefs = getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString("STATUS", value.name());
            editor.commit();
        }
    }

    /**
     * Callers set the status before calling, since the STATUS extra is taken from the field.
     * Filename and playlistId are added only when non-null, so load and save errors carry a
     * filename and expand errors a playlist id when one is known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    // *************************************************************************
    // * PACKAGE-PRIVATE METHODS
    // *************************************************************************
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A SAVE intent saves whatever playlist was last set here or by the last load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * True while a LOAD or EXPAND job is underway. It is judged from the stored status, so any
     * component holding a context can ask.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * An EXPAND job with SAVE_AFTER_EXPANDING moves from EXPANDING to EXPANDED and only then to
     * SAVING, so this answers true through both stages except the short EXPANDED step between
     * them.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when no job has stored a status yet. A stored name is turned back into the
     * enum by valueOf, which throws IllegalArgumentException for a name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    // *************************************************************************
    // * CONSTRUCTOR(S)
    // *************************************************************************
    public Audio262931_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super("Audio262931_PlaylistManager");
    }

    // *************************************************************************
    // * SERVICE LIFECYCLE
    // *************************************************************************
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Stops work still running when the service goes away: the loader gets a CANCEL command unless
     * the status is SAVING, and a running or pending builder is cancelled.
     */
    @Override
    public void onDestroy() {
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
        }
        if ((this.builder != null) && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs one queued intent at a time on the worker thread and dispatches on its action. Each
     * branch sets a starting status first, so readStatus shows the job as underway before any work
     * begins.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Handle Intents...
            final String action = intent.getAction();
            if ("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME");
                // Without a MAX_AGE_MILLISECS extra, a saved playlist up to one day old is
                // accepted.
                long maxAge = intent.getLongExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result: even if a playlist was read, it is
                    // dropped and currentPlaylist is left as it was.
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.builder != null) && this.builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loaded != null) {
                        // Broadcast: PLAYLIST_LOADED
                        if (loaded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist gets the new one.
                            currentPlaylist = loaded;
                            broadcast.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Broadcast: PLAYLIST_NOT_LOADED
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The status here may be STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
                else {
                    // A missing or empty filename is treated as a load error, and the error
                    // broadcast omits the filename when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the shared playlist once, so the rest of the branch works on one object
                // even if setCurrentPlaylist is called meanwhile.
                Playlist existing = currentPlaylist;
                String playlistId = ((existing != null) ? existing.id : null);
                Playlist expanded = null;
                boolean save = false;

                if (existing != null) {
                    // All four resource ids are required: a missing extra gives 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME");

                    // A null filename still passes this test, since only the empty string is
                    // compared; savePlaylist later rejects it and reports ERROR_SAVING.
                    save = (!"".equals(filename) && intent.getBooleanExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Expand...
                    if (cancelled) {
                        // Broadcast: CANCELLED_EXPANDING
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existing.id);
                        return;
                    }
                    else if (existing != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder keeps the existing id and title, and the lines below
                            // copy its description, album, artist and genre. Tracks come from four
                            // arrays passed in the order files, titles, descriptions, track types.
                            this.builder = new Playlist.PlaylistBuilder(existing.id, existing.title);
                            if (this.builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder playlistBuilder = this.builder;
                                playlistBuilder.description = existing.description;
                                playlistBuilder.album = existing.album;
                                playlistBuilder.artist = existing.artist;
                                playlistBuilder.genre = existing.genre;
                                expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A builder cancelled during the build takes precedence, so any playlist it
                    // returned is discarded.
                    if ((this.builder != null) && this.builder.isCancelled()) {
                        // Broadcast: CANCELLED_EXPANDING
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        // Broadcast: PLAYLIST_EXPANDED
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcast);
                        }

                        // Saving runs after the PLAYLIST_EXPANDED broadcast, so receivers get that
                        // first and then PLAYLIST_SAVED or an error.
                        if (save) {
                            // Broadcast: (SAVING) + (PLAYLIST_SAVED or ERROR_SAVING)
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        // Broadcast: ERROR_EXPANDING
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, and the error carries a
                    // null playlist id, so it has no PLAYLIST_ID extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE always uses the shared playlist; savePlaylist sets SAVING again and reports
                // an error if no playlist is set.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * reaches the job already running on the worker thread instead of waiting behind it. It flags
     * cancellation, tells the loader and builder to stop, and stops the service, which leads to
     * onDestroy. The CANCEL intent is still passed to the superclass and then does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && "com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
            if (builder != null) builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
