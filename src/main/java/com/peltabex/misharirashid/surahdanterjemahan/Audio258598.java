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
import android.text.format.DateUtils;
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

public class Audio258598 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuBuilder {

	/**
	 * The value -1 stays until onCreate() picks the default theme.
	 */
	int themeIndex = -1;

	private Playlist playlist;

	// Track info dialog
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask pendingTask;
	volatile String lastBadHtml;

	// Widgets
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;

	// Request code for requesting write permission when setting sound
	private int pendingRequestCode = -1;
	/**
	 * The value -1 means no sound request is waiting for a permission.
	 */
	private int pendingTrackIndex = -1;

	// Currently requested player type
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The toast we are showing. It is reused so that a new message replaces the one on screen.
	 */
	private Toast toast = null;

	// Colors for shuffle/repeat icons
	private int activeColor = 0xdfffffff;
	/**
	 * Both colors are placeholders until applyColorTheme() runs in onCreate().
	 */
	private int inactiveColor = 0xdfffffff;

	// Indicate whether the player service is bound
	private boolean serviceBound = false;

	// Indicates whether binding to the player service has been requested
	private boolean serviceStartRequested = false;

	// Our player service
	private AudioService playerService;

	// Indicate whether the cache service (download manager) is bound
	private boolean cacheServiceBound;

	// The cache service (download manager)
	private AudioCacheService cacheService;

	// Indicate whether the playlist can be expanded by the playlist manager
	private boolean playlistExpandable;

	// Indicate whether the first track should be played once the playlist is ready
	private boolean pendingAutoPlay;

	// Indicate whether the instance is being retained for a configuration change
	private boolean retainingInstance;

	// Refresh menu item, kept so the progress indicator can be started and stopped later
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;

	// Indicates whether Set Ringtone is enabled
	private boolean ringtoneEnabled = true;

	// Indicates whether Set Notification Sound is enabled
	private boolean notificationEnabled = true;

	// Indicates whether Set Alarm is enabled
	private boolean alarmEnabled = true;

	// Indicates whether track sharing is enabled
	private boolean shareEnabled = true;

	// Indicates whether the options menu includes Share
	private boolean shareMenuVisible = true;

	// Indicates whether a request to start a progress indicator is waiting until the refresh button
	// is available
	private boolean progressStartPending;

	// Text shown in the track title view
	private String statusText;

	// Current state of the blinking elapsed time
	private boolean blinkVisible = false;

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips the elapsed time between visible and invisible, so two ticks make one
		// blink.
		@Override
		public final void run() {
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

	// Our handler
	private final Handler uiHandler = new Handler();

	// The current toolbar color
	private int toolbarColor;

	// Display rotation when the activity was created
	private int previousRotation = -1;

	// Receiver for changes in playback state, etc. from AudioService
	private AudioServiceReceiver audioServiceReceiver;

	// Receiver for the end of a specific ringtone type being set
	private SetRingtoneReceiver setRingtoneReceiver;

	// Receiver for various events from the playlist manager
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Parent activity checker
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	private static boolean sFirstRun = true;

	private AudioCacheController cacheController;

	// Task that brings the cache states of the playlist items up to date
	private CacheSyncTask cacheCleanupTask;

	/**
	 * Returns whether the app has the necessary permission to change Settings. This is applicable
	 * only to devices on Marshmallow or above; otherwise the method always returns true.
	 *
	 * @return Whether the app can change Settings.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The value 50 is the request code used by showWriteSettingsRationale() to open the
		// write-settings screen. The stored request is retried only if both the code and the track
		// index are still set (-1 means none).
		if (requestCode == 50) {
			// We are returning from the request for necessary permissions. See if we now have the
			// permission.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds a string describing a given item for the purposes of "sharing" song information. The
	 * string includes song title, artist, and album.
	 *
	 * @param item Track whose information is described
	 * @return Formatted string including song title, artist, etc.
	 */
	private String describeTrack(AudioItem item) {
		// For example, title "T", artist "A" and year "2" give "T (A, 2)". A remote item then gets
		// " " plus its URI. An empty title gives the URI alone, and a null item gives an empty
		// description.
		String description = "";

		if (item != null) {
			description = item.title;
			if (description != null && description.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showYear = (year != null && year.length() > 0);
				if (showArtist || showAlbum || showYear) {
					description += " (";
					if (showArtist) {
						description += artist;
						if (showAlbum)
							description += ", " + album;
						if (showYear)
							description += ", " + year;
					} else if (showAlbum) {
						description += album;
						if (showYear)
							description += ", " + year;
					} else if (showYear) {
						description += year;
					}
					description += ")";
				}

				// Append the URI if this item is based on a remote file
				if (item.isRemote()) {
					if (description.length() > 0)
						description += " ";
					description += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0)
					description = item.uri;
				else
					description = "";
			}
		}

		// Even an empty description is wrapped in the listening_to string, so the result is never
		// empty.
		return getString(R.string.listening_to, description);
	}

	/**
	 * The connection to our player service
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder binder) {

			// This happens when the player service is bound
			ServiceBinder playerBinder = (ServiceBinder) binder;
			playerService = (AudioService) playerBinder.serviceReference.get();

			// Set a flag to indicate we are bound
			serviceBound = true;

			// Get the playback state, including the position and duration of the track currently being
			// played if playback is active
			updateSeekBar();
			// The elapsed time blinks while the service is paused on this playlist.
			if (isCurrentPlaylistPlaying() && playerService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// If the service has no playlist, give it ours. If it has the same playlist, use the
			// service's instance.
			if (playlist != null && playerService != null) {
				Playlist servicePlaylist = playerService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					playerService.setPlaylist(playlist);
					playerService.retryCount = 0;
					playerService.setAutoStart(false);
				} else if (playlist.matches(servicePlaylist)) {

					playlist = servicePlaylist;
					playerService.retryCount = 0;
					playerService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Playing the first track was requested before the service was bound, so it
				// happens now.
				if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// Show the current shuffle and repeat modes
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * The connection to our cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder cacheBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) cacheBinder.serviceReference.get();
			cacheServiceBound = true;

			// Load the cache data of this activity
			cacheService.requestLoad("Audio258598_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The cache controller does not outlive the cache service binding.
			cacheController = null;
		}
	};

	private boolean isNewBadHtml(String html) {
		// A null value never counts as new, so a live item with a null URI is never fetched.
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * This is true only with a bound cache service, a non-empty URI and an existing local file.
	 */
	private boolean isCachedFilePresent(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getItemPath(uri)).exists();
	}

	private void setSoundWithPermission(int requestCode, int trackIndex) {

		// Record the parameters in case we need to ask for permission and then call this method
		// again later
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE: {
										// The code is passed as pendingRequestCode, which was just
										// set to requestCode, so onRequestPermissionsResult() can
										// tell which sound type to set.
										ActivityCompat.requestPermissions(Audio258598.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case Dialog.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface i) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {

			switch (requestCode) {
				// Request codes 1, 2 and 3 are the same numbers as the context menu group ids and
				// the cases in onRequestPermissionsResult. They are not RingtoneManager types
				// (TYPE_ALARM is 4), so each code is mapped to its type explicitly.
				case 1:
					startSetSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					startSetSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startSetSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist
	 *
	 * @param maxAge the maximum age in ms that the last saved playlist file could be
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.action.LOAD",
				null, this, Audio258598_PlaylistManager.class
		);
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME",
				"Audio258598" + "_playlist.json");

		// Maximum age of a saved playlist file that may be reused
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final PlaybackResult result) {
		pendingTask = null;
		pendingTrackInfoItem = null;

		if (uiHandler != null) {
			// The work is posted to the handler so it runs on the queue of the thread that created
			// the activity, whichever thread the callback comes from. removeDialog(3) drops the
			// progress dialog before the info dialog (2) is shown.
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					// This compares by reference, so only the exact instance returned by
					// PlaybackResult.empty() counts as "no result". Any other result, even an
					// empty one, is read as metadata.
					if (result != null && result != PlaybackResult.empty()) {
						String newline = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =
								(result.status != 0 ?
										getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline))
										+ newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
										+ newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
										+ newline + getString(R.string.metadata_max_listeners, result.maxListeners)
										+ newline + getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	private void showChoiceDialog(String message,
								  DialogInterface.OnClickListener clickListener,
								  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * When playing is true and this activity's playlist is the service's, pause is shown and play
	 * hidden. In every other case play is shown.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		boolean showPause = false;
		if (playing) {
			if (isCurrentPlaylistPlaying())
				showPause = true;
		}

		// Set the play and pause buttons according to the current playback status
		if (playButton == null)
			playButton = (ImageButton) this.findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Changes the shuffle mode of the playlist in both playback service and the activity.
	 *
	 * @param mode PlaylistMode to set
	 * @param msg  Toast message to show. Pass null or empty string to show no toast message.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String msg) {

		// Set the activity's playlist mode
		if (playlist != null) {
			playlist.playlistMode = mode;
			// The activity's playlist is reshuffled each time shuffle is chosen.
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set the mode of the service's playlist too
		Playlist servicePlaylist = (playerService != null ? playerService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				// The service's playlist is shuffled only when its items differ from the
				// activity's playlist, which was shuffled above.
				if (playlist == null || !servicePlaylist.hasSameItems(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the UI
		updateShuffleIcon(mode);

		// Store the new value so it can be restored when the playlist is loaded again
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null) {
				// This uses the same preferences file and key that getShuffleMode() reads.
				preferencesEditor.putString("PLAYLIST_MODE", mode.name());
				preferencesEditor.commit();
			}
		}

		// Show a toast
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	private void updateShuffleIcon(Playlist.PlaylistMode mode) {

		// Change the shuffle button icon based on whether shuffle mode is on
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					// Treat the error like no shuffle mode
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Gets the shuffle mode, preferably from the saved preferences.
	 *
	 * @return The value of the shuffle mode
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode mode = null;

		SharedPreferences sharedPref = this.getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPref != null)
			mode = Playlist.PlaylistMode.valueOf(sharedPref.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));

		// Without preferences, get the value from whatever component has been initialized.
		if (mode == null) {
			if (playlist != null)
				mode = playlist.playlistMode;
			else if (playerService != null)
				mode = playerService.getPlaylistMode();
			else
				mode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Sets the repeat mode in both the player service and the activity.
	 *
	 * @param mode RepeatMode to set
	 * @param msg  Toast message to show. Pass null or empty string to show no toast message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

		// Set the service's mode
		if (playerService != null) {
			playerService.setRepeatMode(mode);
		}

		// Set the mode of the activity's playlist
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update the UI
		updateRepeatIcon(mode);

		// Store the new value so it can be restored when the playlist is loaded again
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null) {
				// This uses the same preferences file and key that getRepeatMode() reads.
				preferencesEditor.putString("REPEAT_MODE", mode.name());
				preferencesEditor.commit();
			}
		}

		// Show a toast
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}


	/**
	 * Gets the repeat mode, preferably from the saved preferences.
	 *
	 * @return The value of the repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences sharedPref = this.getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPref != null)
			mode = Playlist.RepeatMode.valueOf(sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		// Without preferences, get the value from whatever component has been initialized.
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (playerService != null)
				mode = playerService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// Change the repeat button icon based on the repeat mode
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (mode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
					image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					// Treat the error like repeat-off
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Common function to show a toast
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Asks the user for permission to change Settings.
	 *
	 * @param requestCode The request code of the sound type to set once permission is granted.
	 * @param trackIndex  Track index of the sound to set
	 */
	private void showWriteSettingsRationale(int requestCode, int trackIndex) {

		// Record the parameters in case we need to ask for permission and then call this method
		// again later
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the write-settings screen for this app.
								// The result comes back to onActivityResult() with code 50.
								intent.setData(Uri.parse("package:com.peltabex.misharirashid.surahdanterjemahan"));
								// The permission is checked again in onActivityResult()
								startActivityForResult(intent, 50);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface i) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void updateServicePlaylist(Playlist playlist) {
		if (playerService != null && playlist != null) {

			Playlist servicePlaylist = playerService.getPlaylist();
			if (servicePlaylist != null) {

				Playlist.checkConsistency();

				// When the service's playlist is not equivalent to this activity's, the new
				// playlist takes over the service's current track only if it matches the service's
				// playlist. Otherwise the method returns without handing the new playlist to the
				// service.
				if (!servicePlaylist.isEqualTo(this.playlist)) {

					// Only a matching playlist takes over the service's current track
					if (!servicePlaylist.matches(playlist)) {
						return;
					}

					// The service's index is kept only while it still points at the item the
					// service is playing. Otherwise the playing item is looked up in the new
					// playlist, first as an item and then by URI. An index of -1 or any other
					// invalid index leaves the current index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
						AudioItem item = playerService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}

				playlist.playerState = playerService.getState();
			}

			// Apart from the early return above, the service always receives the new playlist,
			// even when it had none before.
			playerService.setPlaylist(playlist);
			playerService.retryCount = 0;
		}
	}

	/**
	 * Checks if the playlist of this activity is the one used by the audio service.
	 *
	 * @return true if the active playlist is the one managed by this activity.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (playerService != null
				&& playlist != null
				&& playlist.matches(playerService.getPlaylist())
		);
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);

		}
	}

	/**
	 * Sets up a context menu for track in the playlist listing
	 *
	 * @param menu       The menu to populate
	 * @param trackIndex Index of the track in the list of tracks
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {

		if (playlist != null && playlist.isValidIndex(trackIndex)) {

			AudioItem item = playlist.getItem(trackIndex);
			String title;
			if (item != null) {
				title = item.title;
				menu.setHeaderTitle(title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Set Ringtone is offered only on devices with phone service
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			// Add the notification sound option
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			// Add the alarm sound option
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// The item id is the track index and the group id is the requested action
		int trackIndex;
		AudioItem item;
		boolean handled = false;

		// The item id is the track index, so -1 goes to super.
		trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {

			// Ringtone
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, trackIndex);
					} else {
						showWriteSettingsRationale(1, trackIndex);
					}
				}
				handled = true;
				break;

			// Notification sound
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, trackIndex);
					} else {
						showWriteSettingsRationale(2, trackIndex);
					}
				}
				handled = true;
				break;

			// Alarm sound
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, trackIndex);
					} else {
						showWriteSettingsRationale(3, trackIndex);
					}
				}
				handled = true;
				break;

			// Share
			case 4:
				if (shareEnabled) {

					Intent shareIntent = null;
					String message = "";
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
						if (item != null) {
							message = describeTrack(item);
							if (message.length() == 0)
								message = getString(R.string.listening_to,
										AppColors.getSourceName(this, themeIndex));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				handled = true;
				break;

			// Track info
			case 6:
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						pendingTrackInfoItem = item;
						showDialog(3);
					}
				}
				handled = true;
				break;

			// Download and play
			case 11:
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					// Live streams and items that cannot be cached are never downloaded. Before
					// the cache service is bound, the request goes out as an intent instead, with
					// AUTOPLAY true here.
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(item.uri, false, true);
						} else {
							Intent intent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class
							);
							intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI", item.uri);
							intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.AUTOPLAY", true);
							startService(intent);
						}

					}
				}
				handled = true;
				break;

			// Download only
			case 12:
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							// The third argument matches the AUTOPLAY extra of the intent
							// fallback, which is false for download-only.
							cacheService.startDownload(item.uri, false, false);
						} else {
							Intent intent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class
							);
							intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI", item.uri);
							intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.AUTOPLAY", false);
							startService(intent);
						}

					}
				}
				handled = true;
				break;

			// Cancel download
			case 13:
				if (playlist != null && cacheService != null) {

					// Cancel the active download associated with the item
					item = playlist.getItem(trackIndex);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				handled = true;
				break;

			// Replay
			case 14:
				playTrackAt(trackIndex);
				handled = true;
				break;

			// Play
			case 15:
				playTrackAt(trackIndex);
				handled = true;
				break;

			// Pause
			case 16:

				// Only the active track can be paused
				if (playerService != null && playlist != null &&
						playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					playerService.retryCount = 0;
					playerService.setAutoStart(false);
					Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// Stop
			case 17:

				// Only the active track can be stopped
				if (playerService != null && playlist != null &&
						playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					playerService.retryCount = 0;
					playerService.setAutoStart(false);
					Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// Forget the playback position
			case 18:
				if (playerService != null && playlist != null) {
					boolean updateView = false;
					// The active track is also rewound in the player. Any other track only has its
					// stored progress cleared, which requires the cache service.
					if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						// The active track is rewound in the player as well
						playerService.retryCount = 0;
						playerService.setAutoStart(false);
						playerService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}

						updateView = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);

						updateView = true;
					}

					// The list is redrawn only when a position was actually cleared.
					if (updateView) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;

			// Delete the cached file
			case 19:
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item.uri);
						} else {
							Intent intent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class
							);
							intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
		}

		return handled || super.onContextItemSelected(menuItem);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {

				case R.id.play:
					if (playerService != null) {
						// The service receives this playlist on every press. TRACK_INDEX is the
						// current index, or 0 when there is no playlist.
						playerService.setPlaylist(playlist);
						playerService.retryCount = 0;
						Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
						intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.TRACK_INDEX",
								(playlist != null ? playlist.getCurrentIndex() : 0));
						intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.PLAYER_TYPE", 0);
						startService(intent);

					}
					break;

				case R.id.pause:
					if (playerService != null) {
						Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (playerService != null) {
						Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					// When the service plays another playlist, only the local selection moves and
					// no track starts.
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.next:
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.indicator_shuffle:
					// Set the shuffle mode and show a toast indicating what it is
					if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
						setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;

				case R.id.indicator_repeat:
					// Cycle the repeat mode and show a toast indicating what it is
					Playlist.RepeatMode mode = getRepeatMode();
					// The repeat mode cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
					// OFF.
					switch (mode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;

				default:
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean showingDialog = false;

		setToolbarTitle(R.string.Audio258598_activity_title);

		// Inflate the media controls and set their listeners
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the inflated layout's root declares instead of overriding it
			// with the stub's id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) this.findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton;
		imageButton = (ImageButton) this.findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) this.findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		// Recycler view for the track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not depend on its content.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Pick the screen color theme
		if (themeIndex == -1)
			themeIndex = AppColors.getDefaultIndex(this);

		if (savedInstanceState != null) {

			// Restore the state of the track info dialogs
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// This key must match the one written in onSaveInstanceState(), which is spelled
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showingDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the track name in the title bar
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Restore the refresh action state
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A first-track autoplay request never survives recreation.
		pendingAutoPlay = false;

		// While the playlist manager is already loading, no second load is started. The flags are
		// recomputed only on a fresh start and are otherwise kept from the saved state.
		if (!Audio258598_PlaylistManager.isLoading(this)) {

			playlistExpandable = (Playlist.isExpandable(this,
					R.array.Audio258598_track_types,
					R.array.Audio258598_track_files
			)
			);

			// An expandable playlist is loaded by the playlist manager
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000), so a saved playlist up to a day
				// old may be reused. The value 0 is passed instead when a track info dialog was
				// showing or being fetched before the restart.
				startPlaylistLoad((showingTrackInfo || showingDialog) ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// Build the playlist from the track resources
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// The same file name is used when expanding, so both paths describe the same
				// playlist.
				playlistBuilder.playlistId = "Audio258598/playlist_739678_417767_258598";
				playlistBuilder = playlistBuilder.fromResources(this,
						R.array.Audio258598_track_files,
						R.array.Audio258598_track_titles,
						R.array.Audio258598_track_descriptions,
						R.array.Audio258598_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.playlistMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.activityClassName = getClass().getName();
				playlist = playlistBuilder.build();

				// A non-expandable playlist is shown immediately without the playlist manager.
				refreshPlaylistAdapter();
			}
		} else {

			if (savedInstanceState == null) {
				// The chained assignment gives both flags the same value.
				playlistExpandable =
						needRefreshAction = Playlist.isExpandable(this,
								R.array.Audio258598_track_types,
								R.array.Audio258598_track_files
						);
			}

			// Show the progress indicator while the playlist manager is expanding
			if (Audio258598_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ads into their layout
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.setupAdLayout(this, adLayout);

		// Remember the current display rotation
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			previousRotation = display.getRotation();
		}

		// Apply the theme colors to the media controls
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// Track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface di, int which) {
								// Both ways of closing the info dialog clear the flag, so it is
								// not shown again after a restore.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3: {
				// Progress dialog shown while the track info is retrieved
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						// Cancelling the progress dialog also cancels the metadata task, but only
						// when a task is running.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the Share button as an action, or remove it
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh option is kept only for expandable playlists
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Show the refresh progress icon.
			if (progressStartPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Call the method version that takes an inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// The player is unbound in onStop(). Here only the pending metadata fetch and the service
		// reference are dropped.
		super.onDestroy();

		// If there is a pending task to get metadata, cancel it now.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrackInfoItem = null;

		playerService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean changed = false;
		switch (item.getItemId()) {

			case R.id.share:

				String message = "";
				// The service's now-playing text is preferred unless it is the no-track
				// placeholder. A remote track's URI is appended after a space.
				if (playerService != null && playerService.isTrackLoaded()) {
					String nowPlaying = playerService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = playerService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (message.length() > 0)
								message += " ";
							message += currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}

				// Fall back to a generic message
				if (message.length() == 0)
					message = getString(R.string.listening_to, AppColors.getSourceName(this, themeIndex));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);

				return true;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				return true;

			case R.id.stop:
				if (playerService != null) {
					Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(intent);
				}
				return true;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				// Shuffle items leave changed false, so super.onOptionsItemSelected() still runs
				// for them.
				changed = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				changed = false;
				break;

			case R.id.repeat_mode_off:
				// Without a playlist, repeat items change nothing and fall through to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					changed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					changed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					changed = true;
				}
				break;

			default:
				break;
		}
		return changed || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving the list position here lets refreshPlaylistAdapter() scroll back to it.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, final Dialog dialog) {

		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == 2) {
			// showTrackInfo() clears artist, album and year, so their rows are hidden after it. A
			// row appears only for non-empty text.
			if (showingTrackInfo && trackInfoView != null) {

				// Always expect some information to show
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}

				// No problem if some of these are not there
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}

				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);

						// Restore the scroll position of the description
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out. Scrolling earlier could be limited by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
			}
		} else if (dialogId == 3) {

			// Start retrieving the track info; the progress dialog stays up until the info is ready
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {

				if (item.type.isLiveStream()) {
					// A live stream's metadata is fetched only when its URI differs from
					// lastBadHtml. Otherwise the dialog is shown at once with the empty result.
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;

						// Read the metadata of the live stream
						TrackInfoStatusListener callback = new TrackInfoStatusListener() {
							@Override
							public void infoFetched(PlaybackResult result) {
								showTrackInfo(item, result);
							}

							@Override
							public void messageDownloaded(String streamUri) {
								lastBadHtml = streamUri;
							}

							@Override
							public void errorOccurred(String errorMessage) {
								pendingTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
								Toast.makeText(Audio258598.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, PlaybackResult.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoStatusListener callback = new TrackInfoStatusListener() {
						@Override
						public void infoFetched(PlaybackResult result) {
							// a file's tags are no stream data
							showTrackInfo(item, null);
						}

						@Override
						public void messageDownloaded(String streamUri) {
						}

						@Override
						public void errorOccurred(String errorMessage) {
							pendingTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
							Toast.makeText(Audio258598.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					};

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try {
							// Build the path of the asset file relative to the assets folder.
							String uri = item.uri;
							String folder = playlist != null ? playlist.audioFolder : null;
							// The asset path is relative to the assets folder. For example, folder
							// "music" and uri "a.mp3" give "music/a.mp3", and an empty or null
							// folder gives "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrackInfoItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, PlaybackResult.empty());
									}
								});
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item there is nothing to fetch. The progress dialog is removed
				// on a later pass of the message loop rather than inside onPrepareDialog().
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the checked option of the playlist's shuffle and repeat modes
		MenuItem item;

		// Shuffle mode
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id;
				id = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on
				);
				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		// Repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The permission result does not carry the track, so the index stored by
					// setSoundWithPermission() is used here.
					startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Reset the parameters to ready the app for new requests
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// An EXPANDED status expands the playlist again. A SAVED status reloads the saved file if
		// it is at most 24 hours old.
		if (playlistExpandable) {

			// Refresh the ads
			AdManager.refresh();

			// Continue according to the last state of the playlist manager
			PlaylistStatus result = Audio258598_PlaylistManager.getStatus(this);
			if (result == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (result == PlaylistStatus.SAVED) {
				// This uses the same 24-hour limit (86400000 ms) as onCreate for reusing the saved
				// playlist file.
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
		// onPause() clears this flag and this method sets it again, so it holds only when the
		// instance is being retained.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		// Keep track of a pending track info request
		if (pendingTrackInfoItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				// The scroll offset is read from the live view at save time, so the field holds
				// the position the user left.
				trackInfoScrollY = view.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the app state to be recreated later
		savedState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {

		super.onStart();

		// Retrieve the default play mode
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the player service, creating it if needed
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;

			Intent playerIntent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.audio.action.START",
					null, this, AudioService.class
			);
			playerIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the receiver for the player broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter playerFilter = new IntentFilter("com.peltabex.misharirashid.surahdanterjemahan.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.peltabex.misharirashid.surahdanterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.peltabex.misharirashid.surahdanterjemahan.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.peltabex.misharirashid.surahdanterjemahan.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.peltabex.misharirashid.surahdanterjemahan.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, playerFilter);
			}
		}

		// Register the receiver for the end of set-ringtone
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		// Register the receiver for the playlist manager broadcasts
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Before the service is bound, playerService is null and the seek bar is left disabled.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if the playlist manager is not already saving it
		if (playlistExpandable && !Audio258598_PlaylistManager.isSaving(this))
			savePlaylistFile();
		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}

		// Unbinding leaves playerService set. The reference is cleared only in onDestroy().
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

		// Release the audio state receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Release the set-ringtone receiver
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Release the playlist manager receiver
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Free the UI resources
		titleView = null;
		seekBar = null;

		// Remove the update icon
		stopRefreshAnimation();

	}


	@Override
	protected void onToolbarSwatchReady(int statusColor, int toolbarColor) {
		// The parameter toolbarColor shadows the field. The field receives statusColor, and the
		// parameter goes to applyColorTheme(). An opaque white status color (0xFFFFFFFF) leaves
		// the control bar background unchanged.
		if (statusColor != 0xFFFFFFFF) {
			this.toolbarColor = statusColor;
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColorTheme(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Applies the given foreground color, or the one of the toolbar theme for -1, to the media
	 * controls.
	 *
	 * @param color Foreground color, or -1 for the toolbar theme's color
	 */
	private void applyColorTheme(int color) {
		// The value -1 doubles as the "use the toolbar theme" request, and -1 is also the int
		// value of opaque white 0xFFFFFFFF. So a white color passed in is never applied as is; the
		// theme's foreground color is used instead.
		if (color == -1) {
			int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
			}
		} else {
			activeColor = color;
		}
		// The inactive color is derived from the active one. Shuffle and repeat start inactive,
		// and their update methods apply the active color for modes that are on.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		// Play and pause always take the active color.
		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(activeColor);
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(activeColor);
		image = (ImageView) findViewById(R.id.prev);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView) findViewById(R.id.next);
		if (image != null)
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null)
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(activeColor);
	}

	/**
	 * Asks the set-ringtone service to set a specific track as a sound
	 *
	 * @param trackIndex index of the targeted track item
	 * @param soundType  RingtoneManager.TYPE_RINGTONE = 1, RingtoneManager.TYPE_NOTIFICATION = 2,
	 *                   or RingtoneManager.TYPE_ALARM = 4
	 */
	private void startSetSoundService(int trackIndex, int soundType) {

		// External storage must be mounted. Each other failure shows its own toast, and only a
		// valid, non-live item reaches SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts playing the track at a given index.
	 *
	 * @param trackIndex Track index in the list
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// The playlist's index is set first. The item is then taken from the adapter, and
			// nothing is sent to the service without both an adapter and a service.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);

		if (item != null && playerService != null) {
			playerService.setPlaylist(playlist);
			playerService.retryCount = 0;
			playerService.setAutoStart(false);

			Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Update the seek bar now if bound, otherwise once the service is bound
			titleView = null;
			if (!serviceBound) {
				serviceStartRequested = true;
				// When not yet bound, the service is bound with the same play intent. The seek bar
				// is then set up in onServiceConnected().
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Sets the current playback time of the track being played
	 *
	 * @param text New text to show
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Sets the total duration of the track being played
	 *
	 * @param text New text to show
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Gets the string representation of the sound type.
	 *
	 * @param type Ringtone type value
	 * @return A string indicating the ringtone type, or an exception if the parameter is invalid.
	 */
	private String getSoundTypeLabel(int type) {
		String label;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;

			default:
				// Only the three RingtoneManager types above are accepted. Any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	/**
	 * Sets the track information shown in the footer's text view.
	 *
	 * @param text New text to show
	 */
	private void setTrackTitle(String text) {
		// The text is kept in statusText, which is saved and restored across recreation.
		statusText = text;
		if (titleView == null)
			titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio258598_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.playlistId = "Audio258598/playlist_739678_417767_258598";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.playlistMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		// The playlist is handed over through the static setter before startService(), so it is
		// already in place when the EXPAND intent is sent.
		Audio258598_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258598_track_files);
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258598_track_titles);
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258598_track_descriptions);
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258598_track_types);
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME",
				"Audio258598" + "_playlist.json");
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
		startRefreshAnimation();
	}

	/**
	 * Prepares the adapter that associates the playlist with the recycler view
	 */
	private void refreshPlaylistAdapter() {

		if (recyclerView != null) {

			// The adapter is created once. Later loads only swap its playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio258598));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the last list position
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				// This reads the "listIndex" value written by savePlaybackState(), defaulting to
				// the top of the list.
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// Play the first track if requested and the player is not busy with this playlist
			if (pendingAutoPlay && playlist != null && playerService != null) {
				boolean samePlaylist = playlist.matches(playerService.getPlaylist());
				// The first track starts only when the player is idle, or when it is paused on
				// another playlist.
				if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Audio258598_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void savePlaybackState() {
		// Save the list position and the playlist's playback state
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) means no row is fully visible. The top row is stored instead.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// The playerState and currentTrack values are stored beside the list position.
					editor.commit();
				}
			}
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager tm;
		tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startRefreshAnimation() {
		// Without a refresh item the request is remembered and replayed in onCreateOptionsMenu().
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressStartPending = false;
	}

	/**
	 * Sets up the seek bar and the time views for the current playback state.
	 */
	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop() clears the field.
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (playerService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (playerService.isTrackLoaded()) {
					// Progress and duration share the same unit, since both come from the service.
					seekBar.setMax(playerService.getDuration());

					// Set or restore any text showing the track information
					if (titleView == null)
						setTrackTitle(playerService.getNowPlayingText());

					int position = playerService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Show the total duration of the current audio clip
					position = playerService.getDuration();
					if (position != -1) {
						setTotalTime(TimeFormatter.format(position));
					} else {
						setTotalTime("0:00");
					}

					// If the track is playing, start the updater; it reschedules itself
					if (playerService.isPlaying()) {
						// The position is polled once a second. seekBarUpdater posts itself again
						// for as long as the service reports that it is playing.
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Allow the user to seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user are sent to the service. The setProgress() calls
						// made by the updater also fire this listener, and they must not seek.
						if (fromUser) {
							if (playerService != null) {
								// Tell the service the new position the user picked
								if (isCurrentPlaylistPlaying()) {
									playerService.seekTo(progress);
								}
								// Feed back the new choice to the user immediately
								setCurrentTime(TimeFormatter.format(progress));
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

				updatePlayPauseVisibility(playerService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Updates the seek bar and the elapsed time every second while playing.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (playerService != null) {
				if (seekBar != null) {
					int position = playerService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (playerService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Asks the playlist manager to save the playlist file.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.action.SAVE", null, this, Audio258598_PlaylistManager.class);
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME",
				"Audio258598" + "_playlist.json");
		// The current playlist is handed over through the static setter before the SAVE intent is
		// sent.
		Audio258598_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Handle the playlist manager broadcasts.
			if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// The service takes the new playlist if it has none or the same one
				boolean serviceTakesPlaylist = (playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist)));

				// The saved repeat and shuffle modes apply to the loaded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio258598_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylistFile();

					if (serviceTakesPlaylist) {
						playerService.setPlaylist(playlist);
						playerService.retryCount = 0;
					}

					updateSeekBar();

					if (playerService != null && isCurrentPlaylistPlaying()) {
						if (playerService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Like the loaded case, this is computed against the old playlist before the swap
				// below.
				boolean serviceTakesPlaylist = (playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				// As in the loaded case, the stored modes override those of the expanded playlist.
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio258598_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (serviceTakesPlaylist) {
						playerService.setPlaylist(playlist);
						playerService.retryCount = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			} else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258598.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The playlist manager encountered an error performing one of its jobs
				String status = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus, or valueOf throws. Only
					// ERROR_EXPANDING has an effect, which is to stop the refresh spinner started
					// by expandPlaylist().
					PlaylistStatus result = PlaylistStatus.valueOf(status);
					switch (result) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Only broadcasts about this activity's playlist are shown
			if (isCurrentPlaylistPlaying()) {

				if ("com.peltabex.misharirashid.surahdanterjemahan.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.STATE");
					// The STATE extra must be present and must name a PlaybackState. Enum.valueOf
					// throws on null or on an unknown name.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if (playerService != null) {
								setTrackTitle(playerService.getNowPlayingText());
							}
							updatePlayPauseVisibility(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;

						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar) Audio258598.this.findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							updatePlayPauseVisibility(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Clear the track title unless it shows the no-track text
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseVisibility(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayPauseVisibility(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;

						default:
							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				// Sent during playback to update the progress bar
				else if ("com.peltabex.misharirashid.surahdanterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}

				else if ("com.peltabex.misharirashid.surahdanterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// A "now playing" text may still arrive after playback was stopped
					String text = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track placeholder. Once stopped, any other text is
					// blanked unless the title already shows that placeholder.
					if (text == null || text.length() == 0)
						text = getString(R.string.no_track);
					else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
					setTrackTitle(text);
				}

				else if ("com.peltabex.misharirashid.surahdanterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do here
				}

				// Show errors in the track title
				else if ("com.peltabex.misharirashid.surahdanterjemahan.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the results of SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Handle the ringtone service broadcasts.
			if ("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * This must be set before execute(). doInBackground() dereferences it without a null
		 * check.
		 */
		Audio258598 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.playerService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.playerService.getPlaylist());
					// When the service plays another playlist, an empty item is compared against
					// instead, so no item in this list counts as current.
					AudioItem currentItem = samePlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled. The partial result is then
					// discarded in onPostExecute().
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameItem(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// A downloaded item whose file is gone is no longer downloaded
								if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFilePresent(uri))) {
									activity.cacheService.setItemDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued items are started only with auto-download on, and never
								// for live streams or items that cannot be cached.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Mirror the player's state on the current item
							if (samePlaylist && isCurrent) {
								if (activity.playerService.isPlaying()) {
									if (activity.playerService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.playerService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(storageAvailable && activity.isCachedFilePresent(uri))) {
								activity.cacheService.setItemDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			// The boxed result is unboxed in onPostExecute() and must never be null.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only for a task that finished and changed at least one cache
			// state.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
