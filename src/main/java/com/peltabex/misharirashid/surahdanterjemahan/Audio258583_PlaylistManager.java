/*
 * Runs as a background service that loads a stored playlist, expands it with tracks from
 * string-array resources, and saves it, each on request by an intent action handled one at a time
 * on the worker thread. Results go out as broadcasts, while the current step is kept in the status
 * field and also written to private shared preferences, which the static query methods read from
 * any context. The loaded or expanded playlist is held in a static field, so an EXPAND or SAVE
 * request works on whatever the last LOAD or EXPAND left there. CANCEL is intercepted in
 * onStartCommand on the main thread, which flags the running loader or builder while the worker is
 * still busy.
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

public class Audio258583_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is visible to other classes through
     * getLoadedPlaylist; this class sets it only after a successful load or expansion.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
     * volatile; its name is also copied into error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand on a CANCEL intent; nothing in this class clears it, so it holds
     * for the rest of this service instance.
     */
    private volatile boolean cancelled = false;
    /**
     * The loader of the latest load or save; CANCEL and onDestroy signal it by setting its command
     * field.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    /**
     * The builder of the latest expansion; it stays here after the expansion ends, so a cancelled
     * builder makes a later LOAD on this instance take the CANCELLED_LOADING path.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander = null;

    public Audio258583_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio258583_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Returns a playlist only when the stored copy opens cleanly and is fresh. Otherwise it
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING, which a loader error gives too.
     * If the loader reports cancel, status stays as it was.
     */
    private Playlist loadPlaylist( String filename, long max_age_msecs ) {
        Playlist p = null;
        
        playlistStore = new Playlist.PlaylistLoader();
        if ( playlistStore != null ) {
            try {
                // Taken before load(), so time spent opening does not count toward the playlist's
                // age.
                long now_time = System.currentTimeMillis();
                
                playlistStore.load(Audio258583_PlaylistManager.this, filename);
                // A failure sets ERROR_LOADING but does not return; the next test excludes failed
                // loads, so p stays null. On cancel no status is set here, leaving LOADING for
                // onHandleIntent to replace.
                if ( playlistStore.hasFailed() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
                if(!playlistStore.isCancelled()&&
                        !playlistStore.hasFailed()) {
                    // Age in milliseconds between the saved timestamp and the time taken above.
                    long age = now_time - playlistStore.timestamp;
                    
                    // A max age of zero or less turns the check off. A negative age, a timestamp
                    // ahead of the clock, counts as stale. With a max of 86,400,000, an age of
                    // 90,000,000 gives STALE and an age of 3,600,000 gives FRESH.
                    if ( max_age_msecs > 0 &&
                            ( age < 0 ||
                              age > max_age_msecs ) ) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        p = playlistStore.createPlaylist(Audio258583_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch ( FileNotFoundException notFoundEx ) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch ( IOException ioex ) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING );
            }
        }
        
        return p;
    }

    static PlaylistStatus readStatus( ContextWrapper context ) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager", MODE_PRIVATE);

        if ( prefs != null &&
             prefs.contains( "STATUS" ) ) {
            // Only setStatus writes this key, and always an enum name, so valueOf can map it back;
            // a string that is not a constant name would throw IllegalArgumentException. A missing
            // key leaves UNKNOWN.
            ps = PlaylistStatus.valueOf( prefs.getString( "STATUS", 
                                                                       PlaylistStatus.UNKNOWN.name() ) );
        }

        return ps;
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    private void savePlaylist( Playlist p, String filename ) {
        boolean saved = false;
        
        if ( p != null &&
             filename != null &&
             !"".equals( filename ) ) {
            // Set again here even when SAVE already set it, since EXPAND calls this method
            // straight after EXPANDED.
            setStatus( PlaylistStatus.SAVING );
            
            playlistStore = new Playlist.PlaylistLoader( p );
            if ( playlistStore != null ) {
                try {
                    playlistStore.save( Audio258583_PlaylistManager.this, filename );
                    // Status becomes SAVED before the broadcast, so a receiver that calls
                    // readStatus sees SAVED.
                    setStatus( PlaylistStatus.SAVED );
                    
                    Intent msg = new Intent();
                    msg.setAction( "com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                    msg.addCategory( Intent.CATEGORY_DEFAULT );
                    msg.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME", filename );
                    sendBroadcast( msg );
                    
                    saved = true;
                }
                catch ( IOException ioex ) {
                    ioex.printStackTrace();
                }
            }
            
        }

        // Reached for a null playlist, a null or empty filename, or an IOException from save; the
        // error broadcast then carries ERROR_SAVING.
        if ( !saved ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }
    
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        
        SharedPreferences prefs =  getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager", MODE_PRIVATE);
        
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("STATUS", status.name() );
                // commit blocks until the value is stored, so the static readers see the new
                // status once setStatus returns.
                editor.commit();
            }
        }
    }
    
    private void broadcastError( String filename, String playlistId ) {
        Intent msg = new Intent();
        msg.setAction( "com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager.broadcast.ERROR" );
        msg.addCategory( Intent.CATEGORY_DEFAULT );
        // The status is read from the field, so callers must call setStatus before this method.
        msg.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.STATUS", status.name() );
        if ( filename != null ) {
            msg.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME", filename );
        }
        if ( playlistId != null ) {
            msg.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        sendBroadcast( msg );
    }
    
    /**
     * True only when the stored status is EXPANDING; false when no status has been stored yet.
     */
    static boolean isExpanding( ContextWrapper context ) {
        boolean b = false;
        
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager", MODE_PRIVATE);

        if ( prefs != null &&
             prefs.contains( "STATUS" ) ) {
            ps = PlaylistStatus.valueOf( prefs.getString( "STATUS", 
                                                          PlaylistStatus.UNKNOWN.name() ) );
            if ( ps == PlaylistStatus.EXPANDING ) {
                b = true;
            }
        }

        return b;
    }

    /**
     * True for a stored LOADING or EXPANDING, false otherwise or when nothing is stored.
     */
    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        boolean b = false;
        
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager", MODE_PRIVATE);

        if ( prefs != null &&
             prefs.contains( "STATUS" ) ) {
            ps = PlaylistStatus.valueOf( prefs.getString( "STATUS", 
                                                          PlaylistStatus.UNKNOWN.name() ) );
            if ( ps == PlaylistStatus.LOADING ||
                 ps == PlaylistStatus.EXPANDING ) {
                b = true;
            }
        }

        return b;
    }

    /**
     * True for a stored SAVING or EXPANDING, false otherwise or when nothing is stored.
     */
    static boolean isSavingOrExpanding( ContextWrapper context ) {
        boolean b = false;
        
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager", MODE_PRIVATE);

        if ( prefs != null &&
             prefs.contains( "STATUS" ) ) {
            ps = PlaylistStatus.valueOf( prefs.getString( "STATUS", 
                                                          PlaylistStatus.UNKNOWN.name() ) );
            if ( ps == PlaylistStatus.SAVING ||
                 ps == PlaylistStatus.EXPANDING ) {
                b = true;
            }
        }

        return b;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        
        // While a save is under way the loader is left alone; in any other state a loader still
        // loading or saving is told to cancel.
        if ( status != PlaylistStatus.SAVING ) {
            if ( playlistStore != null ) {
               if ( playlistStore.isLoading() ||
                    playlistStore.isSaving() ) {
                  playlistStore.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
               }
            }
        }
        
        if ( playlistExpander != null ) {
            if ( playlistExpander.isPending() ||
                 playlistExpander.isRunning() ) {
                playlistExpander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {    
        // Runs on the worker thread, handling queued intents one at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so the static queries report it for the whole load.
                setStatus( PlaylistStatus.LOADING );

                String filename = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME");
                // Without the extra, a playlist older than one day is treated as stale.
                long max_age_msecs = intent.getLongExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS );

                if ( filename != null &&
                     !"".equals( filename ) ) {

                    Playlist p = loadPlaylist( filename, max_age_msecs );

                    // Any of the three cancel sources, the flag, the loader or the builder, sends
                    // the request down the CANCELLED_LOADING path, even when p was loaded.
                    if ( !cancelled &&
                         ( playlistStore == null || !playlistStore.isCancelled() ) &&
                         ( playlistExpander == null || !playlistExpander.isCancelled() ) ) {
                        if ( p != null ) {
                            if ( p != null ) {
                                Intent msg = new Intent();
                                msg.setAction( "com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                                msg.addCategory( Intent.CATEGORY_DEFAULT );
                                // Stored before sending, so a receiver that calls
                                // getLoadedPlaylist gets this playlist.
                                setLoadedPlaylist(p);
                                msg.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME", filename );
                                sendBroadcast( msg );
                            }
                        } else {
                            // Receivers tell the cause from the STATUS extra: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent msg = new Intent();
                            msg.setAction( "com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                            msg.addCategory( Intent.CATEGORY_DEFAULT );
                            msg.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.STATUS", status.name() );
                            msg.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME", filename );
                            sendBroadcast( msg );
                        }
                    }
                    else {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                }
                else {
                    // A missing or empty filename is reported as ERROR_LOADING without trying to
                    // load.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            }
            else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus( PlaylistStatus.EXPANDING );

                // Needs an earlier LOAD or EXPAND to have set the static playlist; otherwise the
                // request fails below.
                Playlist playlist = getLoadedPlaylist();
                if ( playlist != null ) {
                    Playlist expandedPlaylist = null;

                    // Kept from the source playlist so the cancel and error broadcasts below can
                    // still carry its id when no expanded playlist exists.
                    String playlistId = playlist.id;

                    // Each of the four ids must name a string-array resource; an extra left out
                    // gives 0.
                    final int files_resid = intent.getIntExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles_resid = intent.getIntExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptions_resid = intent.getIntExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int track_types_resid = intent.getIntExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, since "".equals(null) is false, so with
                    // the flag set savePlaylist runs and reports ERROR_SAVING with no filename
                    // extra.
                    final boolean save_after_expanding = !("".equals(filename)) &&
                            intent.getBooleanExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked once before building; a CANCEL that arrives during the build reaches
                    // the builder through its cancel call and is caught after build.
                    if (cancelled)
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                        return;
                    }
                    else if ( playlist != null ) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] filenames = res.getStringArray(files_resid);
                                String[] titles = res.getStringArray(titles_resid);
                                String[] descriptions = res.getStringArray(descriptions_resid);
                                String[] track_types = res.getStringArray(track_types_resid);

                                // Metadata is copied from the loaded playlist, so the expanded one
                                // keeps its id, title, description, image, author and language.
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.language = playlist.language;

                                expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, track_types).build();
                            }
                        }
                    }

                    // Cancellation takes priority over a result, so a playlist built after cancel
                    // is dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent msg = new Intent();
                            msg.setAction("com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(expandedPlaylist);
                            msg.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(msg);
                        }
                        // Saving follows the expanded broadcast, so status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else {
                    // No loaded playlist: the error broadcast carries neither a filename nor a
                    // playlist id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager.action.SAVE".equals(action)) {
                setStatus( PlaylistStatus.SAVING );

                // Saves whatever the static field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME"));
            }
            else if ( "com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager.action.CANCEL".equals( action ) ) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker thread may still be inside a load, build or save.
        if (intent != null) {
            final String action = intent.getAction();
        
            if ( "com.peltabex.misharirashid.surahdanterjemahan.Audio258583.PlaylistManager.action.CANCEL".equals( action ) ) {
                cancelled = true;
            
                if ( playlistStore != null ) {
                    playlistStore.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
            
                // super still queues the CANCEL intent afterwards, and onHandleIntent does nothing
                // with it.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
