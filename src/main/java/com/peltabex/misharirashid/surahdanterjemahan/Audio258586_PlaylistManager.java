/*
 * An IntentService that keeps one playlist in a static field shared by every caller. It tracks a
 * status enum both in memory and in SharedPreferences, so static helpers can query it without an
 * instance. LOAD reads a playlist file through a PlaylistLoader and rejects results older than a
 * maximum age. EXPAND rebuilds the current playlist from four string-array resources with a
 * PlaylistBuilder and can then save it. SAVE writes the current playlist to a file. Work runs one
 * intent at a time on the worker thread, while CANCEL is intercepted in onStartCommand on the main
 * thread and reaches the running loader or builder through volatile fields.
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

/*
 * Loads, expands and saves the current playlist in the background and reports the outcome by broadcast.
 */
public class Audio258586_PlaylistManager extends IntentService
{
    /**
     * SharedPreferences file that holds the persisted status, so getStatus can read it from any
     * ContextWrapper.
     */
    private static final String PREFERENCES_NAME = "com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager";

    /**
     * Key whose value is the enum constant name, written by setStatus and parsed back with
     * valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing resets it, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * The loader most recently created by loadPlaylist or savePlaylist, kept so that
     * onStartCommand and onDestroy can send it a CANCEL command.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builder from the latest EXPAND, kept so a cancel request can stop it mid-build.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Static, so it outlives service instances; successful LOAD and EXPAND replace it, and so does
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it. Each new instance starts at UNKNOWN whatever the preferences hold.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio258586_PlaylistManager()
    {
        super("Audio258586_PlaylistManager");
    }

    /**
     * Null until a load or expand has succeeded or setCurrentPlaylist was called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file is read and is young enough. Otherwise it returns
     * null, with the status set to NOT_FOUND, STALE or ERROR_LOADING, which a loader that failed
     * also gives. If the loader reports it was cancelled, the status is left unchanged.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeInMilliseconds)
    {
        Playlist playlist = null;
        // Stored in the field before load starts, so a CANCEL arriving during the read can reach
        // it.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try
        {
            // Time taken before loading, so age counts from when the request began. Example: with
            // the default one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
            // age exceeds the limit and the status becomes STALE.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return playlist;
            long loadedAt = loader.timestamp;
            long age = now - loadedAt;
            // A limit of zero or less turns the age check off. A negative age, from a timestamp
            // later than now, counts as stale.
            if (maxAgeInMilliseconds <= 0 ||
                (age >= 0 && age <= maxAgeInMilliseconds))
            {
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
            else
            {
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored. valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFERENCES_NAME,
                                             MODE_PRIVATE);
        if (prefs == null) return status;
        if (!prefs.contains(PREF_STATUS)) return status;
        String name = prefs.getString(PREF_STATUS,
                                      status.name());
        status = PlaylistStatus.valueOf(name);
        return status;
    }

    /**
     * Replaces the shared playlist without changing status or sending any broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Only a completed save sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist,
                              String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, so cancel requests now
            // target the save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME",
                                         filename);
                sendBroadcast(broadcastIntent);
                // Returning here skips the shared error path below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,
        			   null);
    }

    /**
     * Persists the status with commit, which writes synchronously, so a getStatus call made right
     * after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_NAME,
                                     MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(PREF_STATUS,
                         newStatus.name());
        editor.commit();
    }

    /**
     * STATUS comes from the status field, so callers set the error status first. FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename,
                                String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.STATUS",
                                 status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME",
                                     filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.PLAYLIST_ID",
                                     playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These predicates read the persisted status, not the in-memory field, so they work from any
     * component.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving the playlist is left to finish.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isLoading() ||
                    loader.isSaving())
                {
                    loader.command =
                            Playlist.PlaylistLoader.LoaderCommand.CANCEL;
                }
            }
        }
        // A running or pending builder is always cancelled, whether or not a save is in progress.
        if (builder != null)
        {
            if (builder.isRunning() ||
                builder.isPending())
            {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread, one queued intent at a time. Each action sets its own
     * in-progress status before doing any work.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        final String action = intent.getAction();
        if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.action.LOAD".equals(action))
        {
            // Persisted before the filename is checked, so isLoadingOrExpanding reports true at
            // once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME");
            // Defaults to one day.
            long maxAge =
                    intent.getLongExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                        DateUtils.DAY_IN_MILLIS);
            Playlist playlist;
            if ((filename == null) || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,
                			   null);
                return;
            }
            playlist = loadPlaylist(filename,
                                    maxAge);
            // A cancel that arrives during the load overrides whatever status loadPlaylist chose.
            // A cancelled builder left over from an earlier EXPAND in this instance also counts
            // here.
            if (cancelled ||
                ((loader != null) && loader.isCancelled()) ||
                ((builder != null) && builder.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename,
                			   null);
                return;
            }
            // FRESH was already set by loadPlaylist, so this branch only publishes the result.
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers can fetch it with
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME",
                    						 filename);
                    sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                // STATUS explains the failure: NOT_FOUND, STALE or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.STATUS",
                                         status.name());
                broadcastIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME",
                                         filename);
                sendBroadcast(broadcastIntent);
            }
        }
        else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.action.EXPAND".equals(action))
        {
            // EXPAND needs a playlist already held in memory, normally from an earlier LOAD.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Audio258586_PlaylistManager.getCurrentPlaylist();
            Playlist expandedPlaylist = null;
            String loadedPlaylistId;
            Resources resources;
            String[] playFiles;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            int filesResourceId;
            int titlesResourceId;
            int descriptionsResourceId;
            int trackTypesResourceId;
            boolean saveAfter = false;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,
                			   null);
                return;
            }
            // Kept so that cancel and error broadcasts after the build can still name the
            // playlist.
            loadedPlaylistId = playlist.id;
            // Each missing resource extra defaults to 0, which is not a valid resource id.
            filesResourceId = intent.getIntExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILES_RES_ID",
                                                 0);
            titlesResourceId = intent.getIntExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                                                  0);
            descriptionsResourceId = intent.getIntExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                        0);
            trackTypesResourceId = intent.getIntExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                      0);
            String filename = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME");
            // Saving is requested only when the flag is true and the filename is not empty. A null
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            if (("".equals(filename) == false) &&
                intent.getBooleanExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
            {
                saveAfter = true;
            }
            // A cancel received before building starts stops the expansion without touching
            // resources.
            if (cancelled)
            {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null,
        					   playlist.id);
        		return;
            }
            else
            {
                resources = getResources();
                if (resources != null)
                {
                    // Only id and title go to the constructor; the remaining metadata is copied
                    // from the source playlist before the tracks are added.
                    builder = new Playlist.PlaylistBuilder(playlist.id,
                                                           playlist.title);
                    if (builder != null)
                    {
                        playFiles = resources.getStringArray(filesResourceId);
                        titles = resources.getStringArray(titlesResourceId);
                        descriptions = resources.getStringArray(descriptionsResourceId);
                        trackTypes = resources.getStringArray(trackTypesResourceId);
                        builder.description = playlist.description;
                        builder.author = playlist.author;
                        builder.genre = playlist.genre;
                        builder.imageUrl = playlist.imageUrl;
                        // The four arrays are passed in this order: files, titles, descriptions,
                        // track types.
                        expandedPlaylist = builder.addTracks(playFiles,
                                                             titles,
                                                             descriptions,
                                                             trackTypes).build();
                    }
                }
            }
            // The builder may have been cancelled from the main thread during build, which
            // discards any result.
            if ((builder != null) && builder.isCancelled())
            {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null,
        					   loadedPlaylistId);
                return;
            }
            if (expandedPlaylist != null)
            {
            	setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, just as LOAD does, so the PLAYLIST_EXPANDED
                    // receiver sees the new tracks.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.PLAYLIST_ID",
                                             expandedPlaylist.id);
                    sendBroadcast(broadcastIntent);
                }
                // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                // ERROR_SAVING, and sends a second broadcast.
                if (saveAfter)
                {
                    savePlaylist(expandedPlaylist,
                                 filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,
                			   loadedPlaylistId);
            }
        }
        else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.action.SAVE".equals(action))
        {
            // SAVING is set even when savePlaylist then rejects the input and switches to
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio258586_PlaylistManager.getCurrentPlaylist(),
                         intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME"));
        }
        else
        {
            // Cancelling is handled in onStartCommand.
            if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.action.CANCEL".equals(action))
            {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL acts even while
     * onHandleIntent is busy with an earlier intent. Every intent, CANCEL included, is still
     * passed on to the queue.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
        if ((intent != null) &&
            "com.peltabex.misharirashid.surahdanterjemahan.Audio258586.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Checked by onHandleIntent before and after building and after loading.
            cancelled = true;
            if (loader != null)
            {
                loader.command =
                        Playlist.PlaylistLoader.LoaderCommand.CANCEL;
            }
            if (builder != null)
            {
                builder.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any builder that is still
            // running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
