package com.peltabex.misharirashid.surahdanterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that handles management of playlist data,
 * including loading, expanding and saving.
 */
public class Audio258575_PlaylistManager extends IntentService
{
	/**
	 * Current playlist, shared with other components.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Intent action to load a playlist from a file.
	 */
	private static final String LOAD_PLAYLIST = 
		"com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.action.LOAD";
	
	/**
	 * Intent action to expand a playlist after it was loaded
	 * with LOAD_PLAYLIST.  Tracks will be expanded from the
	 * partial list.
	 */
	private static final String EXPAND_PLAYLIST = 
		"com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.action.EXPAND";
	
	/**
	 * Intent action to save the playlist to serailized form.
	 */
	private static final String SAVE_PLAYLIST = 
		"com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.action.SAVE";
	
	/**
	 * Intent action to cancel any running action and stop the service.
	 */
	private static final String CANCEL = 
		"com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.action.CANCEL";
	
	/**
	 * Receivers match on these action strings. Every broadcast also adds CATEGORY_DEFAULT.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST = 
		"com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = 
		"com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST = 
		"com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = 
		"com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_BROADCAST = 
		"com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.broadcast.ERROR";
	
	// Extra and bundle data mapping keys.
	private static final String FILENAME_EXTRA = 
		"com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME";
	private static final String FILES_RES_ID_EXTRA = 
		"com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = 
		"com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = 
		"com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = 
		"com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String MAX_AGE_MILLISECS_EXTRA = 
		"com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = 
		"com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID_EXTRA = 
		"com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS_EXTRA = 
		"com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.STATUS";

	// Current status of the playlist manager.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Object to load and save a playlist.
	private volatile Playlist.PlaylistLoader playlistStore;

	// Object to incrementally expand a playlist.
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	// Flag that if set will indicate some action has requested cancellation
	// of the persistence task.
	private volatile boolean cancelled;

	public Audio258575_PlaylistManager ()
	{
		// The name given to IntentService is used for its worker thread.
		super ("Audio258575_PlaylistManager");
	}

	/**
	 * Get the current playlist.
	 * @return	Current playlist object.
	 */
	static Playlist getCurrentPlaylist ()
	{
		// Only successful load and expand replace this, and they do so on the worker thread.
		return currentPlaylist;
	}

	/**
	 * Set the current playlist.
	 * @param playlist	Playlist object to set as current.
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Determine if the playlist manager is expanding a playlist.
	 * @param context	Context of the application.
	 * @return	True if a playlist is currently being expanded, false otherwise.
	 */
	static boolean isExpanding (ContextWrapper context)
	{
		PlaylistStatus runningStatus = getStatus (context);
		return (runningStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determine if the playlist manager is loading a playlist.
	 * @param context	Context of the application.
	 * @return	True if a playlist is appearing to load currently, false otherwise.
	 */
	static boolean isLoading (ContextWrapper context)
	{
		PlaylistStatus runningStatus = getStatus (context);
		// Also true while EXPANDING.
		boolean loading = 
			(runningStatus == PlaylistStatus.LOADING ||
			runningStatus == PlaylistStatus.EXPANDING);
		return loading;
	}

	/**
	 * Determine if the playlist manager is saving a playlist.
	 * @param context	Context of the application.
	 * @return	True if a playlist is currently being saved, false otherwise.
	 */
	static boolean isSaving (ContextWrapper context)
	{
		PlaylistStatus runningStatus = getStatus (context);
		// Also true while EXPANDING, because an expand may be followed by a save.
		boolean saving = 
			(runningStatus == PlaylistStatus.SAVING ||
			runningStatus == PlaylistStatus.EXPANDING);
		return saving;
	}

	/**
	 * Get the persisted status of the PlaylistManager.
	 * @param context	Context of the application.
	 * @return	Current status of the PlaylistManager.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		// The status is read from preferences so callers can see it without a reference to the
		// service. If it was never written, UNKNOWN is returned. valueOf throws
		// IllegalArgumentException for a stored name that is not a constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences (
			"com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager",
			MODE_PRIVATE
			);
		if (prefs != null && prefs.contains ("STATUS"))
		{
			status = PlaylistStatus.valueOf (
				prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name ())
				);
		}
		return status;
	}

	/**
	 * Persist the status of the PlaylistManager.
	 * @param status Playlist status to set.
	 */
	private void setStatus (PlaylistStatus status)
	{
		// The in-memory field is what broadcasts report. commit() writes synchronously, so
		// getStatus sees the new value as soon as this returns.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences (
			"com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager",
			MODE_PRIVATE
			);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null)
			{
				editor.putString ("STATUS", status.name ());
				editor.commit ();
			}
		}
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		// A null intent returns without changing the status.
		if (intent == null)
		{
			// Unknown intent.
			return;
		}
		final String action = intent.getAction();
		Intent broadcastIntent = null;
		Playlist playlist = null;

		if (LOAD_PLAYLIST.equals (action))
		{
			setStatus (PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra (FILENAME_EXTRA);
			// Defaults to one day.
			final long maxAge = intent.getLongExtra (
				MAX_AGE_MILLISECS_EXTRA,
				DateUtils.DAY_IN_MILLIS
				);
			// A missing or empty filename is reported as ERROR_LOADING.
			if (filename != null && !"".equals (filename))
			{
				playlist = loadPlaylist (filename, maxAge);
				// Cancellation takes priority even when a playlist was loaded. The check covers
				// the flag, the loader and the expander.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled ()) || 
					(playlistExpander != null && playlistExpander.isCancelled ()))
				{
					// Cancelled.
					setStatus (PlaylistStatus.CANCELLED_LOADING);
					broadcastError (filename, null);
				}
				else if (playlist != null)
				{
					// The status stays FRESH, as set by loadPlaylist.
					broadcastIntent = new Intent ();
					broadcastIntent.setAction (PLAYLIST_LOADED_BROADCAST);
					broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

					// Store the playlist for access via other components.
					currentPlaylist = playlist;

					broadcastIntent.putExtra (FILENAME_EXTRA, filename);
					sendBroadcast (broadcastIntent);
				}
				else {
					broadcastIntent = new Intent ();
					broadcastIntent.setAction (PLAYLIST_NOT_LOADED_BROADCAST);
					broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
					// This carries the status loadPlaylist left behind: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra (STATUS_EXTRA, status.name ());
					broadcastIntent.putExtra (FILENAME_EXTRA, filename);
					sendBroadcast (broadcastIntent);
				}
			}
			else
			{
				setStatus (PlaylistStatus.ERROR_LOADING);
				broadcastError (filename, null);
			}
		}
		else if (EXPAND_PLAYLIST.equals (action))
		{
			setStatus (PlaylistStatus.EXPANDING);

			// Track data arrays are passed as resource ids and resolved here.
			playlist = currentPlaylist;
			if (playlist != null)
			{
				final String playlistId = playlist.id;
				// A missing id defaults to 0, and getStringArray(0) throws
				// Resources.NotFoundException. All four ids must be supplied.
				int filesResId = intent.getIntExtra (FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra (TITLES_RES_ID_EXTRA, 0);
				int descsResId = intent.getIntExtra (DESCRIPTIONS_RES_ID_EXTRA, 0);
				int typesResId = intent.getIntExtra (TRACK_TYPES_RES_ID_EXTRA, 0);
				final String filename = intent.getStringExtra (FILENAME_EXTRA);
				boolean save = false;
				// A null filename still reads the save flag. savePlaylist then reports
				// ERROR_SAVING.
				if (!"".equals (filename))
				{
					save = intent.getBooleanExtra (SAVE_AFTER_EXPANDING_EXTRA, false);
				}
				if (cancelled)
				{
					// Cancelled.
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, playlistId);
					playlist = null;
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources ();
					if (resources != null)
					{
						// A new builder replaces the previous one, so a cancel reaches the
						// expansion now running.
						playlistExpander = new Playlist.PlaylistBuilder (
							playlist.id,
							playlist.title
							);
						if (playlistExpander != null)
						{
							final String[]
								files = resources.getStringArray (filesResId),
								titles = resources.getStringArray (titlesResId),
								descriptions = resources.getStringArray (descsResId),
								trackTypes = resources.getStringArray (typesResId);
							// Seed the playlist with the current attributes of the playlist.
							playlistExpander.annotation = playlist.annotation;
							playlistExpander.info = playlist.info;
							playlistExpander.creator = playlist.creator;
							playlistExpander.location = playlist.location;
							// Now expand it from our data source.
							playlist = playlistExpander.addTracks (
								files, titles, descriptions, trackTypes
								).build ();
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
				}
				// A cancel that reaches the builder wins over any result it built.
				if (playlistExpander != null && playlistExpander.isCancelled ())
				{
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, playlistId);
				}
				else if (playlist != null)
				{
					setStatus (PlaylistStatus.EXPANDED);

					broadcastIntent = new Intent ();
					broadcastIntent.setAction (PLAYLIST_EXPANDED_BROADCAST);
					broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

					// Store the playlist for access via other components.
					currentPlaylist = playlist;

					// Only the id is broadcast, so currentPlaylist must be set before sending.
					// Receivers read the playlist through getCurrentPlaylist.
					broadcastIntent.putExtra (PLAYLIST_ID_EXTRA, playlist.id);
					sendBroadcast (broadcastIntent);

					// The save runs after the broadcast. The status then moves from EXPANDED to
					// SAVING and on to SAVED or ERROR_SAVING.
					if (save)
					{
						// Persist the playlist.
						savePlaylist (playlist, filename);
					}
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, playlistId);
				}
			}
			else
			{
				// Nothing to expand.
				setStatus (PlaylistStatus.ERROR_EXPANDING);
				broadcastError (null, null);
			}
		}
		else if (SAVE_PLAYLIST.equals (action))
		{
			setStatus (PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra (FILENAME_EXTRA);
			// A null current playlist or filename ends in ERROR_SAVING and an error broadcast.
			savePlaylist (currentPlaylist, filename);
		}
		else if (CANCEL.equals (action))
		{
			// Handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// True only for a non-null intent whose action is CANCEL. This runs on the main thread
		// while onHandleIntent may be busy on the worker thread, which is why the shared fields
		// are volatile. The intent is still queued afterwards, and onHandleIntent ignores it.
		if (!(intent == null || !CANCEL.equals (intent.getAction ())))
		{
			// Mark the current task as cancelled.
			cancelled = true;

			// Cancel loading if possible.
			if (playlistStore != null)
			{
				playlistStore.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
			}

			// Cancel expanding if possible.
			if (playlistExpander != null)
			{
				playlistExpander.cancel ();
			}
			stopSelf ();
		}
		return super.onStartCommand (intent, flags, startId);
	}

	/**
	 * Load the playlist from the given filename.
	 * @param filename	Filename to load.
	 * @param maxAge	Maximum age of playlist to load, in milliseconds.
	 * Set to 0 to accept any age.
	 * @return Loaded playlist, or null if none could be loaded.
	 */
	private Playlist loadPlaylist (final String filename, final long maxAge)
	{
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader ();
		if (playlistStore != null)
		{
			// Load playlist from storage.
			try
			{
				// The time is taken before the read, so the read's duration does not add to the
				// age.
				final long now = System.currentTimeMillis ();
				playlistStore.load (this, filename);

				// A read that failed without an exception is an error too. A cancelled or failed
				// read returns null.
				if (playlistStore.hasFailed ())
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
				if (!playlistStore.isCancelled () && !playlistStore.hasFailed ())
				{
					final long age = now - playlistStore.timestamp;
					// A maxAge of 0 or less accepts any age. A negative age, meaning a timestamp
					// in the future, counts as stale. Example: with maxAge 86400000, a file saved
					// 25 h ago has age 90000000 and is stale.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						// Age was bad so treat it as stale.
						setStatus (PlaylistStatus.STALE);
					}
					else
					{
						// Not stale, can be used.
						playlist = playlistStore.createPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// No file saved.
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// Problem reading file.
				e.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save the given playlist to persistent storage.
	 * @param playlist	Playlist to save.
	 */
	private void savePlaylist (Playlist playlist, final String filename)
	{
		// The save counts as failed until write returns. A null playlist or an empty filename
		// skips straight to the error path.
		boolean saveError = true;

		if (playlist != null && filename != null && !"".equals (filename))
		{
			setStatus (PlaylistStatus.SAVING);

			// The writer replaces playlistStore, so onDestroy checks the write now in progress.
			playlistStore = new Playlist.PlaylistLoader (playlist);
			if (playlistStore != null)
			{
				try
				{
					playlistStore.save (this, filename);
					saveError = false;
					setStatus (PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent ();
					broadcastIntent.setAction (PLAYLIST_SAVED_BROADCAST);
					broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra (FILENAME_EXTRA, filename);
					sendBroadcast (broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace ();
				}
			}
		}
		if (saveError)
		{
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
	}

	/**
	 * Send broadcast for an error.
	 * @param filename	Filename, if related to load or save.
	 * @param playlistId	Playlist id, if related to expand.
	 */
	private void broadcastError (final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent ();

		broadcastIntent.setAction (ERROR_BROADCAST);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		// The broadcast carries the in-memory status, so setStatus must run before this.
		broadcastIntent.putExtra (STATUS_EXTRA, status.name ());
		if (filename != null)
		{
			broadcastIntent.putExtra (FILENAME_EXTRA, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra (PLAYLIST_ID_EXTRA, playlistId);
		}
		sendBroadcast (broadcastIntent);
	}

	@Override
	public void onCreate ()
	{
		super.onCreate ();
	}

	@Override
	public void onDestroy ()
	{
		// A write is not cancelled while the status is SAVING. Any other read or write is told to
		// cancel.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading () || playlistStore.isSaving ()))
		{
			// Stop reading or writing of the playlist unless saving.
			playlistStore.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
		}
		if (playlistExpander != null && (playlistExpander.isPending () || playlistExpander.isRunning ()))
		{
			playlistExpander.cancel ();
		}
		super.onDestroy();
	}
}
