/*
 * Runs an Android service that keeps an in-memory audio cache map, drives downloads, deletions,
 * saves and loads of that map through other services, and reports each outcome as an app
 * broadcast. Requests arrive as start intents or as direct calls from bound clients. The service
 * starts FileDownloader, AudioCacheSaver or AudioCacheLoader and learns their results through
 * three receivers registered in onCreate. Those receivers update the shared map, whose listener
 * rebroadcasts each status change and forwards it to the client listener. Switching cache files
 * works as save-then-load: the current file is saved first, and the queued name is loaded once
 * that save ends, with the pending and queued name fields tying the steps together.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.peltabex.misharirashid.surahdanterjemahan.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Also implements AudioCacheController itself, so bound clients can use the service as the cache;
 * each controller call is passed on to the current map held in cache.
 */
public class AudioCacheService extends Service implements AudioCacheController
{
	/**
	 * Current map; it is replaced as a whole when a load finishes and set to null in onDestroy,
	 * which is why nearly every method checks it for null first.
	 */
	private AudioCacheController cache = null;
	/**
	 * Client listener that gets each status change after it has been broadcast; may be null.
	 */
	private CacheListener listener = null;
	/**
	 * Each receiver is non-null only while it is registered; onCreate and onDestroy rely on that
	 * to register and unregister each one once.
	 */
	private FileDownloaderReceiver downloaderReceiver = null;
	private AudioCacheSaverReceiver saverReceiver = null;
	private AudioCacheLoaderReceiver loaderReceiver = null;
	private final Handler handler = new Handler();
	/**
	 * Name of the save in flight, empty or null when idle; results naming another file are
	 * ignored, and startSave skips a repeat request for this name.
	 */
	private String pendingSaveFileName;
	/**
	 * Name of the load in flight, empty or null when idle; it plays the same matching and
	 * de-duplicating role for loads.
	 */
	private String pendingLoadFileName;
	/**
	 * Name to load once the running save of the loaded file ends; empty when nothing is waiting.
	 */
	private String queuedFileName = "";
	/**
	 * Name of the last cache file whose load succeeded; this is the file saved before a switch and
	 * again on destroy.
	 */
	private String loadedFileName = "";
	private boolean saving = false;
	private boolean loading = false;
	
	public AudioCacheService()
	{	
		// Gives the getters a map to use even before onCreate runs.
		cache = new AudioCacheMap();
	}
	
	/**
	 * Passes the whole map as a parcelable extra so AudioCacheSaver can write it under fileName;
	 * the outcome comes back to AudioCacheSaverReceiver.
	 */
	private void startSave( final String fileName )
	{
		// Skips empty names, a released cache and a second request for the save already pending;
		// for example, two SAVE_CACHE intents for x.dat start one save, and only its result clears
		// the pending name.
		if ( fileName != null && fileName.length() > 0 
			&& cache != null
			&& !fileName.equals( pendingSaveFileName ) )
		{
			Intent intent = new Intent( this,  AudioCacheSaver.class );
			intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.AUDIO_CACHE", (AudioCacheMap)cache );
			intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FILENAME", fileName );
			saving = true;
			// Recorded before the service starts so the result broadcast can be matched to this
			// request.
			pendingSaveFileName = fileName;
			startService( intent );
		}
	}
	
	/**
	 * Each controller method below forwards to the current map; once onDestroy has set cache to
	 * null, getters return neutral values (an empty item, "", false, NONE) and setters do nothing.
	 */
	@Override
	public final CacheItem getItem( final String file )
	{
		return ( cache != null ) ? cache.getItem( file ) : CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirPath()
	{
		return ( cache != null ) ? cache.getCacheDirPath() : "";
	}
	
	@Override
	public final void setListener( final CacheListener listener )
	{
		this.listener = listener;		
	}
	
	@Override
	public final void setProgress( final String file, final int progress )
	{
		if ( cache != null )
		{
			cache.setProgress( file, progress );
		}
	}
	
	@Override
	public final void setItemEntry( final String file, final int size, final CacheState status )
	{
		if ( cache != null )
		{
			cache.setItemEntry( file, size, status );
		}
	}
	
	@Override
	public final void setItemStatus( final String file, final CacheState status )
	{
		if ( cache != null )
		{
			cache.setItemStatus( file, status );
		}
	}
	
	@Override
	public final void setItemPath( final String file, final String path )
	{
		if ( cache != null )
		{
			cache.setItemPath( file, path );
		}
	}
	
	@Override
	public final void setItemDownloaded( final String file, final boolean downloaded )
	{
		if ( cache != null )
		{
			cache.setItemDownloaded( file, downloaded );
		}
	}
	
	@Override
	public final boolean hasItem( final String file )
	{
		return ( cache != null ) ? cache.hasItem( file ) : false;
	}
	
	@Override
	public final boolean isCached( final String file )
	{
		return ( cache != null ) ? cache.isCached( file ) : false;
	}
	
	@Override
	public final CacheState getItemStatus( final String file )
	{
		return ( cache != null ) ? cache.getItemStatus( file ) : CacheState.NONE;
	}
	
	@Override
	public final String getItemPath( final String file )
	{
		return ( cache != null ) ? cache.getItemPath( file ) : "";
	}
	
	@Override
	public final String getItemName( final String file )
	{
		return ( cache != null ) ? cache.getItemName( file ) : "";
	}
	
	@Override
	public final String createTempPath( final String file )
	{
		return ( cache != null ) ? cache.createTempPath( file ) : ""; 
	}
	
	/**
	 * Generic error broadcast with an empty FILE extra, used when a save, a load or a download
	 * fails without a message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction( "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FILE", "" );
		sendBroadcast( intent );
	}
	
	/**
	 * Sends the state as its enum name string, so receivers can turn it back into a value with
	 * CacheState.valueOf.
	 */
	final void broadcastStatusChange( final String file, final CacheState state )
	{
		Intent intent = new Intent();
		intent.setAction( "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.broadcast.STATUS_CHANGE" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.STATUS", state.name() );
		intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FILE", file );
		sendBroadcast( intent );
	}
	
	/**
	 * Starts AudioCacheLoader for fileName; the map it reads replaces cache only when the LOADED
	 * broadcast arrives. It uses the same guards as startSave, keyed on pendingLoadFileName.
	 */
	final void startLoad( final String fileName )
	{
		if ( fileName != null && fileName.length() > 0 
			&& cache != null
			&& !fileName.equals( pendingLoadFileName ) )
		{
			Intent intent = new Intent( this,  AudioCacheLoader.class );
			intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FILENAME", fileName );
			loading = true;
			pendingLoadFileName = fileName;
			startService( intent );
			// A direct load of the queued name satisfies the queue, so the name is cleared to keep
			// a later save result from loading it a second time.
			if ( fileName.equals( queuedFileName ) )
			{
				queuedFileName = "";
			}
		}
	}
	
	/**
	 * Switches the active cache file, saving the current one first. Worked case: loadedFileName is
	 * a.dat and b.dat is requested, so b.dat is queued and a.dat is saved; the save result starts
	 * the load of b.dat, and LOADED then sets loadedFileName to b.dat. fileName must not be null,
	 * because its length is read first.
	 */
	public final void requestLoad( final String fileName )
	{
		if ( fileName.length() > 0 )
		{
			// Nothing is loaded yet, so there is nothing to save and the load can start at once.
			if ( loadedFileName == null || loadedFileName.length() == 0 )
			{
				startLoad( fileName );
			}
			else if ( !fileName.equals( loadedFileName ) )
			{
				queuedFileName = fileName;
				startSave( loadedFileName );
			}
			else
			{
				// The file is already loaded, so any name queued by an earlier request is dropped
				// and will not be loaded after a save.
				queuedFileName = "";
			}
		}
	}
	
	/**
	 * Download the file specified by /from/ to the local cache storage.
	 * If the file is already cached and /overwrite/ is false, no download is started
	 * and an ALREADY_IN_CACHE broadcast is sent instead.
	 * @param from
	 * The identifier of the file to be downloaded
	 * @param overwrite
	 * Download again even if the file is already cached
	 * @param autoplay
	 * Passed on with the resulting broadcasts
	 * @return
	 * Returns true if the file is already in cache or the download is started
	 * Returns false if from is not specified or the storage is not available
	 */
	public final boolean startDownload( final String from, final boolean overwrite, 
		final boolean autoplay )
	{
		// An empty or null identifier, or a released cache, returns false and sends no broadcast.
		if ( cache != null && from != null && from.length() > 0 )
		{
			// A cached entry counts only if its file is still on disk; a missing file falls
			// through to a fresh download.
			if ( !overwrite && cache.isCached( from ) )
			{
				final String cachedPath = cache.getItemPath( from );
				if ( new File( cachedPath ).exists() )
				{
					// Status goes to READY so the listener and STATUS_CHANGE receivers see the
					// item as usable.
					cache.setItemStatus( from, CacheState.READY );
					Intent intent = new Intent();
					intent.setAction( "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.broadcast.ALREADY_IN_CACHE" );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI", from );
					intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.TO_PATH", cachedPath );
					intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.AUTOPLAY", autoplay );
					sendBroadcast( intent );
					return true;
				}
			}
			// When storage is unavailable, nothing is changed and false is returned.
			if ( CacheSettings.isStorageAvailable() )
			{
				// The item stays QUEUED until FileDownloader reports DOWNLOADING through
				// FileDownloaderReceiver.
				cache.setItemStatus( from, CacheState.QUEUED );		
				File cacheDir = new File( cache.getCacheDirPath() );
				// Makes sure the cache directory exists before a temp path inside it is handed to
				// the downloader.
				cacheDir.mkdirs();			
				String to = cache.createTempPath( from );
				cache.setItemPath( from, to );
			
				Intent intent = new Intent( this,  FileDownloader.class  );
				intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI", from );
				// Reads back the stored path, which is the temp path just set, so the entry and
				// the downloader agree on the target.
				intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.TO_PATH", cache.getItemPath( from ) );
				intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.ACCEPT_HEADER", "audio/*" );
				intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.AUTOPLAY", autoplay );
				intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.OVERWRITE", false );
				// The list holds a single entry, text/html, and goes to FileDownloader as the
				// unacceptable response types.
				ArrayList<String> badMimeTypes = new ArrayList<String>();
				badMimeTypes.add( "text/html" );
				intent.putStringArrayListExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.UNACCEPTABLE_MIME_TYPES", 
					badMimeTypes );
				startService( intent );
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Delete the downloaded file from the cache
	 * @param from
	 * The identifier of the file to be deleted
	 * @return
	 * True if the file is deleting, false if the deleting is ineffective
	 * The return value cannot be trusted to truly indicate whether the delete request was successful.
	 * The application will receive an asynchronous broadcast intent notifying the operation's result.
	 * Still this method returns false when the operation makes no sense, as for example, the file is not
	 * already downloaded
	 */
	public final boolean deleteItem( final String from )
	{
		// Only an entry that is cached, with storage available, goes further; anything else
		// returns false. An entry with an empty path still returns true, though nothing is
		// deleted.
		if ( cache != null && from != null && from.length() > 0 
			&& CacheSettings.isStorageAvailable() && cache.isCached( from ) )
		{
			final String path = cache.getItemPath( from );
			if ( path != null && path.length() > 0 )
			{
				File file = new File( path );

				if ( file.exists() )
				{
					// Deletion runs asynchronously. The cache is updated and DELETED or ERROR is
					// broadcast only from the callback. A service destroyed meanwhile has no cache
					// left to update.
					FileDeleteTask task = new FileDeleteTask( new FileDeleteTask.DeleteCallback()
					{
						@Override
						public void onDeleteFinished( final boolean result )
						{
							if ( result )
							{
								if ( cache != null )
								{
									cache.setItemDownloaded( from, false );
									cache.setItemStatus( from, CacheState.READY );
								}
								broadcastDelete( from, path );
							}
							else
							{
								// The failure message is built from the string resource with the
								// path filled in, and it is sent together with the item
								// identifier.
								broadcastDeleteError( from, 
									getString( R.string.unable_to_delete_file, path ) );
							}
						}
					});
					task.execute( path );
				}
				else
				{
					// The file is already gone, so the entry is reset right away with no DELETED
					// broadcast; for example, a file removed from disk leaves the item not
					// downloaded and READY.
					cache.setItemDownloaded( from, false );			
					cache.setItemStatus( from, CacheState.READY );									
				}
			}
			// True means that a delete was started or the entry was reset, not that the file is
			// already gone.
			return true;		
		}
		return false;
	}
	
	/** Cancel the download of a file which is currently downloading **/
	public final void cancelDownload( final String from )
	{
		if ( cache != null && from != null && from.length() > 0 )
		{
			CacheState status = cache.getItemStatus( from );
			// Only an item in the DOWNLOADING state gets a cancel request; QUEUED items and items
			// in every other state are left alone.
			if ( status != CacheState.QUEUED && status == CacheState.DOWNLOADING )
			{
				// An explicit intent to FileDownloader carrying its CANCEL action; the later
				// CANCELLED broadcast moves the item to CANCELLED.
				Intent intent = new Intent( "com.peltabex.misharirashid.surahdanterjemahan.FileDownloader.action.CANCEL", null, getApplicationContext(), 
					FileDownloader.class );
				intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI", from );
				startService( intent );		
			}
		}
	}
	
	/**
	 * Maps FileDownloader broadcasts onto the map and resends them under this service's own action
	 * names; broadcasts for identifiers with no entry are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver 
	{		
		@Override
		public void onReceive( final Context context, final Intent intent )
		{
			final String action = intent.getAction();
			// -------------------------------------------------------------------
			if ( "com.peltabex.misharirashid.surahdanterjemahan.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
			{
				final String from = 
					intent.getStringExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI" );

				if ( from != null && from.length() > 0 
					&& cache.hasItem( from ) )
				{
					final String toPath = 
						intent.getStringExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.TO_PATH" );
					// The status is set before the rebroadcast, so clients reacting to DOWNLOADING
					// read the new status.
					cache.setItemStatus( from, CacheState.DOWNLOADING );
					broadcastDownloading( from, toPath );
				}
			}
			// -------------------------------------------------------------------
			if ( "com.peltabex.misharirashid.surahdanterjemahan.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
			{
				final String from = 
					intent.getStringExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI" );

				if ( from != null && from.length() > 0 
					&& cache.hasItem( from ) )
				{
					final String toPath = 
						intent.getStringExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.TO_PATH" );
					// The flag is set first and the status second, so code reacting to the
					// DOWNLOADED status finds the item already flagged.
					cache.setItemDownloaded( from, true );
					cache.setItemStatus( from, CacheState.DOWNLOADED );
					// The downloader's AUTOPLAY extra is passed on unchanged, or false if it is
					// missing.
					final boolean autoplay = intent.getBooleanExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.AUTOPLAY", false );
					broadcastDownloaded( from, toPath, autoplay );
				}
			}
			else if ( "com.peltabex.misharirashid.surahdanterjemahan.FileDownloader.broadcast.CANCELLED".equals( action ) )
			{
				final String from = 
					intent.getStringExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI" );
				
				if ( from != null && from.length() > 0 
					&& cache.hasItem( from ) )
				{
					// Only the status changes here; this branch sends no broadcast of its own.
					cache.setItemStatus( from, CacheState.CANCELLED );
				}
			}
			else if ( "com.peltabex.misharirashid.surahdanterjemahan.FileDownloader.broadcast.ERROR".equals( action ) )
			{
				final String from = 
					intent.getStringExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI" );
				if ( from != null && from.length() > 0 
					&& cache.hasItem( from ) )
				{
					cache.setItemStatus( from, CacheState.ERROR );
					
					final String error =
						intent.getStringExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.ERROR_MESSAGE" );
					// A message from the downloader goes out through broadcastErrorFile; otherwise
					// the generic error is sent.
					if ( error != null && error.length() > 0 )
					{
						broadcastErrorFile( error );
					}
					else
					{
						broadcastError();
					}
				}
			}			
		}
	}
	
	/**
	 * Ends a save. All three outcomes clear the pending state and start a queued load, so a failed
	 * or cancelled save still lets a requested switch go ahead.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver 
	{		
		@Override
		public void onReceive( final Context context, final Intent intent )
		{
			final String action = intent.getAction();
			// -------------------------------------------------------------------
			if ( "com.peltabex.misharirashid.surahdanterjemahan.AudioCacheSaver.broadcast.SAVED"
				.equals( action ) )
			{
				String fileName = intent.getStringExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FILENAME" );
				// Results naming any other file are ignored and leave the queue untouched.
				if ( fileName != null && fileName.equals( pendingSaveFileName ) )
				{
					broadcastSaved( fileName );
					saving = false;
					pendingSaveFileName = "";
					if ( queuedFileName != null && queuedFileName.length() > 0 )
					{
						// Continues requestLoad: the save of the old file is over, so the queued
						// file can now be loaded.
						startLoad( queuedFileName );
						queuedFileName = "";
					}
				}
			}
			// -------------------------------------------------------------------
			else if ( "com.peltabex.misharirashid.surahdanterjemahan.AudioCacheSaver.broadcast.CANCELLED"
				.equals( action ) )
			{
				String fileName = intent.getStringExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FILENAME" );
				if ( fileName != null && fileName.equals( pendingSaveFileName ) )
				{
					broadcastCancelled( fileName );
					saving = false;
					pendingSaveFileName = "";
					if ( queuedFileName != null && queuedFileName.length() > 0 )
					{
						startLoad( queuedFileName );
						queuedFileName = "";
					}
				}
			}
			// -------------------------------------------------------------------
			else if ( "com.peltabex.misharirashid.surahdanterjemahan.AudioCacheSaver.broadcast.ERROR"
				.equals( action ) )
			{
				String fileName = intent.getStringExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FILENAME" );
				if ( fileName != null && fileName.equals( pendingSaveFileName ) )
				{
					broadcastError();
					saving = false;
					pendingSaveFileName = "";
					if ( queuedFileName != null && queuedFileName.length() > 0 )
					{
						startLoad( queuedFileName );
						queuedFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Ends a load. Only LOADED changes the map or loadedFileName; CANCELLED and ERROR keep the
	 * previous map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver 
	{		
		@Override
		public void onReceive( final Context context, final Intent intent )
		{
			final String action = intent.getAction();
			// -------------------------------------------------------------------
			if ( "com.peltabex.misharirashid.surahdanterjemahan.AudioCacheLoader.broadcast.LOADED"
				.equals( action ) )
			{
				String fileName = intent.getStringExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FILENAME" );
				if ( fileName != null && fileName.equals( pendingLoadFileName ) )
				{
					loadedFileName = fileName;
					// The loaded map replaces the current one, and the old map and its listener
					// are dropped.
					cache = (AudioCacheMap)intent.getParcelableExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.AUDIO_CACHE" );
					if ( fileName.equals( queuedFileName ) )
					{
						queuedFileName = "";
					}
					// The same forwarding listener that onCreate sets is put on the new map, so
					// its status changes are broadcast and forwarded as well.
					cache.setListener( new CacheListener()
					{
						@Override
						public final void onStatusChanged( final String file, final CacheState status )
						{
							broadcastStatusChange( file, status );
							if ( listener != null )
							{
								listener.onStatusChanged( file, status );
							}
						}
					});
					// LOADED is sent only after the map and its listener are in place, so clients
					// reacting to it read the new data.
					broadcastLoaded( fileName );
					loading = false;
					pendingLoadFileName = "";
				}
			}
			// -------------------------------------------------------------------
			else if ( "com.peltabex.misharirashid.surahdanterjemahan.AudioCacheLoader.broadcast.CANCELLED"
				.equals( action ) )
			{
				String fileName = intent.getStringExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FILENAME" );
				if ( fileName != null && fileName.equals( pendingLoadFileName ) )
				{
					broadcastCancelled( fileName );
					loading = false;
					pendingLoadFileName = "";
				}
			}
			// -------------------------------------------------------------------
			else if ( "com.peltabex.misharirashid.surahdanterjemahan.AudioCacheLoader.broadcast.ERROR"
				.equals( action ) )
			{
				String fileName = intent.getStringExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FILENAME" );
				if ( fileName != null && fileName.equals( pendingLoadFileName ) )
				{
					broadcastError();
					loading = false;
					pendingLoadFileName = "";
				}
			}
		}
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		// Each bind returns a ServiceBinder holding this instance, through which bound clients
		// reach the public methods.
		return new ServiceBinder<AudioCacheService>( this );
	}

	@Override
	public void onCreate()
	{
		// A map made in the constructor is kept; only a missing map or the AudioCacheMap.EMPTY
		// marker is replaced.
		if ( cache == null || cache == AudioCacheMap.EMPTY )
		{
			cache = new AudioCacheMap();
		}
		
		// Each status change reported by the map becomes a STATUS_CHANGE broadcast and then goes
		// to the client listener, if there is one.
		cache.setListener( new AudioCacheController.CacheListener()
		{
			@Override
			public final void onStatusChanged( final String file, final CacheState status )
			{
				broadcastStatusChange( file, status );
				if ( listener != null )
				{
					listener.onStatusChanged( file, status );
				}
			}
		});

		// Each receiver is registered once; the null checks keep a repeated onCreate from
		// registering it twice.
		if ( downloaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter( 
				"com.peltabex.misharirashid.surahdanterjemahan.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.peltabex.misharirashid.surahdanterjemahan.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.peltabex.misharirashid.surahdanterjemahan.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.peltabex.misharirashid.surahdanterjemahan.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null )
			{
				registerAppReceiver( downloaderReceiver, filter );
			}
		}
		
		if ( saverReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.peltabex.misharirashid.surahdanterjemahan.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.peltabex.misharirashid.surahdanterjemahan.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.peltabex.misharirashid.surahdanterjemahan.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null )
			{
				registerAppReceiver( saverReceiver, filter );
				// Registration starts with no save pending, so no earlier result can match.
				saving = false;
				pendingSaveFileName = "";
			}
		}
		
		if ( loaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.peltabex.misharirashid.surahdanterjemahan.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.peltabex.misharirashid.surahdanterjemahan.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.peltabex.misharirashid.surahdanterjemahan.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null )
			{
				registerAppReceiver( loaderReceiver, filter );
				loading = false;
				pendingLoadFileName = "";
			}
		}
	}

	/**
	 * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from other
	 * apps do not reach it; older versions lack that flag and use the plain call.
	 */
	private void registerAppReceiver( final BroadcastReceiver receiver, final IntentFilter filter )
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
		{
			registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
		}
		else
		{
			registerReceiver( receiver, filter );
		}
	}

	@Override
	public void onDestroy()
	{
		// The receivers are removed first, so no result can update the map after it is released
		// below.
		if ( downloaderReceiver != null )
		{
			unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}
		if ( saverReceiver != null )
		{
			unregisterReceiver( saverReceiver );
			saverReceiver = null;
			saving = false;
			pendingSaveFileName = "";
		}
		if ( loaderReceiver != null )
		{
			unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loading = false;
			pendingLoadFileName = "";
		}
		// Saves the loaded file one last time. This must run before cache is cleared, because
		// startSave does nothing with a null cache, and the pending name has just been reset, so
		// an earlier save of the same name cannot block it. With nothing loaded the name is empty
		// and nothing is saved, and no result reaches this instance.
		startSave(loadedFileName);
		if ( cache != null )
		{
			// The listener is detached so the map no longer calls back into this service.
			cache.setListener( null );
		}
		cache = null;
	}

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId )
	{
		// The action is read without a null check, so each start intent must carry an action.
		final String action = intent.getAction();
		if ( action.equals( "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.START" ) )
		{
			// Starting the service is all this action does
		}
		else if ( action.equals( "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.SAVE_CACHE" ) )
		{
			String fileName = intent.getStringExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FILENAME" );
			if ( fileName == null || fileName.length() == 0 )
			{
				// Without a FILENAME extra, the same default cache file name is used for both save
				// and load.
				fileName = "com.peltabex.misharirashid.surahdanterjemahan_cache.dat";
			}
			startSave( fileName );
		}
		else if ( action.equals( "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.LOAD_CACHE" ) )
		{
			String fileName = intent.getStringExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FILENAME" );
			if ( fileName == null || fileName.length() == 0 )
			{
				fileName = "com.peltabex.misharirashid.surahdanterjemahan_cache.dat";
			}
			startLoad( fileName );
		}
		else if ( action.equals( "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.SET_ITEM" ) )
		{
			// This action is accepted but does nothing
		}
		else if ( action.equals( "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.DOWNLOAD" ) )
		{
			final String from = intent.getStringExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI" );
			final boolean overwrite = intent.getBooleanExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.OVERWRITE", false );
			final boolean autoplay = intent.getBooleanExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.AUTOPLAY", false );
			// The boolean result is dropped here; the outcome reaches clients only as broadcasts.
			startDownload( from, overwrite, autoplay );
		}
		else if ( action.equals( "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.DELETE" ) )
		{
			final String from = 
			intent.getStringExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI" );
			deleteItem( from );
		}
		// With START_NOT_STICKY, the system does not recreate the service after killing it unless
		// new start intents arrive.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind( Intent intent )
	{
		// Returning true makes the system call onRebind when clients bind again later.
		return true;
	}

	/**
	 * Shared by save and load, so receivers can tell the two apart only by the FILENAME value.
	 */
	final void broadcastCancelled( final String fileName )
	{
		Intent intent = new Intent();
		intent.setAction( "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.broadcast.CANCELLED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FILENAME", fileName );
		sendBroadcast( intent );		
	};

	private void broadcastDelete( final String from, final String path )
	{
		Intent intent = new Intent();
		intent.setAction( "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.broadcast.DELETED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI", from );
		intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.TO_PATH", path );
		sendBroadcast( intent );
	}

	/**
	 * Uses the same ERROR action as broadcastError, but carries a message in ERROR_MESSAGE and the
	 * item identifier in FILE.
	 */
	private void broadcastDeleteError( final String from, final String message )
	{
		Intent intent = new Intent();
		intent.setAction( "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.ERROR_MESSAGE", message );
		intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FILE", from );
		sendBroadcast( intent );
	}

	/**
	 * Resends the downloader's state under the service's own action, keyed by identifier and
	 * target path.
	 */
	private void broadcastDownloading( final String from, final String toPath )
	{
		Intent intent = new Intent();
		intent.setAction( "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.broadcast.DOWNLOADING" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI", from );
		intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.TO_PATH", toPath );
		sendBroadcast( intent );
	}

	private void broadcastDownloaded( final String from, final String toPath, final boolean autoplay )
	{
		Intent intent = new Intent();
		intent.setAction( "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.broadcast.DOWNLOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI", from );
		intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.TO_PATH", toPath );
		intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.AUTOPLAY", autoplay );
		sendBroadcast( intent );
	}

	/**
	 * Puts the message into the FILE extra under the shared ERROR action, so receivers read it
	 * from that key.
	 */
	private void broadcastErrorFile( final String message )
	{
		Intent intent = new Intent();
		intent.setAction( "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FILE", message );
		sendBroadcast( intent );
	}

	/**
	 * Sent from AudioCacheSaverReceiver before the queued load starts, so during a switch SAVED
	 * comes before the next load's LOADED.
	 */
	private void broadcastSaved( final String fileName )
	{
		Intent intent = new Intent();
		intent.setAction( "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.broadcast.SAVED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FILENAME", fileName );
		sendBroadcast( intent );
	}

	private void broadcastLoaded( final String fileName )
	{
		Intent intent = new Intent();
		intent.setAction( "com.peltabex.misharirashid.surahdanterjemahan.AudioCache.broadcast.LOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.peltabex.misharirashid.surahdanterjemahan.extra.FILENAME", fileName );
		sendBroadcast( intent );
	}
}
