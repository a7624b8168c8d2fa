/*
 * Runs a playlist screen for audio tracks. The playlist is either built from resource arrays or
 * loaded and expanded by a separate playlist-manager service. Playback runs in AudioService, which
 * is bound in onStart and unbound in onStop; commands go out as startService intents carrying a
 * track index. The service reports back through broadcasts that move the seek bar, time labels,
 * play/pause buttons and title, but only while it plays a playlist matching this one. Shuffle and
 * repeat choices live in shared preferences and are copied onto both the local and the service's
 * playlist. A per-track context menu sets phone sounds after permission checks, shares a
 * description, shows a track info dialog filled by a background task, or drives the cache service.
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

import com.peltabex.misharirashid.surahdanterjemahan.AudioService.PlaybackState;
import com.peltabex.misharirashid.surahdanterjemahan.CacheItem.CacheState;
import com.peltabex.misharirashid.surahdanterjemahan.Playlist.AdvanceReason;
import com.peltabex.misharirashid.surahdanterjemahan.Playlist.PlaylistMode;
import com.peltabex.misharirashid.surahdanterjemahan.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio258575 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuBuilder {
	private static boolean sEnabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached for the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
     * does not null it, so code that only checks this for null may still reach a service whose
     * connection is gone.
     */
    private AudioService audioService;
	/**
	 * True between onServiceConnected and onStop or onServiceDisconnected. Together with
	 * bindingPending it stops onStart and playTrack from binding twice.
	 */
	private boolean serviceBound = false;
	/**
	 * Set just before each bindService call and cleared only in onStop. It stays true after the
	 * connection arrives, so onStop unbinds when either flag is set.
	 */
	private boolean bindingPending = false;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection. Every cache action in onContextItemSelected checks it for null and,
	 * when it is missing, falls back to sending an intent to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Remembers a spinner request that arrived before the refresh menu item existed.
	 * onCreateOptionsMenu starts the spinner once the item is found, and the flag also survives a
	 * configuration change through the saved bundle.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists, set in onCreate and restored from the bundle.
	 */
	private boolean needRefresh;
	private boolean retainingInstance;
	/**
	 * Whether the track resources describe a playlist the manager must expand. This picks
	 * load-from-file in onCreate, reload or expand in onRestart, and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * -1 means no ringtone request is pending. This field and pendingTrackIndex are set and
	 * cleared together.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds a playlist index, which is the context menu item id, not a ringtone type.
	 */
	private int pendingTrackIndex = -1;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView playlistView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private String statusText;
	private MenuItem refreshItem;
	private SeekBar seekBar;
	private View trackInfoView;

	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheController cacheHandle;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused by showToast so that a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Overwritten by applyTheme at the end of onCreate and again by onToolbarSwatchReady, so icons
	 * tinted before then keep this initial value.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * These switches are checked twice: once when the context menu is built and again when an
	 * entry is selected, so a stale menu cannot start a disabled action.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	/**
	 * When true, whichever of onServiceConnected and refreshPlaylistView first finds both a
	 * playlist and a bound service plays track 0 and clears the flag. onCreate resets it to false.
	 */
	private boolean shouldAutoPlay;

	/**
	 * Read and then flipped on each blink tick. The view takes the old value, so visibility
	 * alternates between visible and invisible on every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity instance is constructed, so it posts to that thread's looper. The
	 * track info code uses it to move dialog changes out of task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Started while the service is paused on this playlist, which blinks the current-time label.
	 * Every stop call site also makes the label visible, so it is not left hidden mid-blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Binding callbacks for AudioService. The binder must be a ServiceBinder, and the service is
	 * taken from its serviceReference.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Assumes the binder is a ServiceBinder; any other binder type fails this cast.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist hand-over below, so the seek bar reflects the service's
			// current session as soon as the connection arrives.
			updateSeekBar();
			// A session of our playlist that is already paused when we bind starts the blinking
			// time display, just as the Paused broadcast would.
			if (isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Share the playlist with the service, or take over the service's
			// playlist when it matches ours
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or absent service playlist means nothing else is loaded, so ours is
				// handed over. The retry counter and auto-start flag are cleared, as at every
				// hand-over in this class.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Covers a track chosen before the service connected: playback starts once the
				// playlist has been shared.
				if (shouldAutoPlay) {
					playTrack(0);
					shouldAutoPlay = false;
				}
			}
			// Icons follow the stored preferences rather than the service, since getPlaylistOrder
			// and getRepeatMode read the preferences first.
			updateShuffleIcon(getPlaylistOrder());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Same binder contract as playerConnection. On connect the service is asked to load
			// its state from this screen's own cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.requestLoad("Audio258575_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropped here because it belongs to the lost connection.
			cacheHandle = null;
		}
	};

	/**
	 * Updates the seek bar and current-time label once, then reposts itself every 1000 ms for as
	 * long as the service reports playing. When playback stops the chain ends, and updateSeekBar
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getCurrentPosition();
					// A position of -1 means the service has none. SeekBar clamps the -1 progress
					// to its minimum and the label shows 0:00.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else {
						seekBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Asks the playlist manager to load the saved JSON playlist, accepting a file no older than
	 * maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver, which expands the playlist when loading fails.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.action.LOAD", null,
				this, Audio258575_PlaylistManager.class);
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME",
				"Audio258575_playlist.json");
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private void savePlaylistFile() {
		Intent intent = new Intent(
				"com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.action.SAVE", null,
				this, Audio258575_PlaylistManager.class);
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME",
				"Audio258575_playlist.json");
		// The intent carries only a file name; the playlist itself travels through the manager's
		// static slot, so it must be set before the service starts.
		Audio258575_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to build the playlist from the four track resource arrays and save it
	 * afterwards. The empty built playlist in the static slot acts as a template carrying the id,
	 * expand mode and current shuffle and repeat modes. The result arrives as PLAYLIST_EXPANDED,
	 * which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio258575_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio258575/playlist_739678_417767_258575";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = getPlaylistOrder();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio258575_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio258575_track_files);
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio258575_track_titles);
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio258575_track_descriptions);
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio258575_track_types);
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME",
				"Audio258575_playlist.json");
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshSpin();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps the playlist, so row views
	 * are reused.
	 */
	private void refreshPlaylistView() {
		if (Audio258575.this.playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio258575));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Load the scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// If we selected a track already before the playlist was ready,
			// play it now
			if (shouldAutoPlay && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-play only when the service is idle or paused on another playlist; a session
				// running this playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				shouldAutoPlay = false;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service, the local playlist and the icon, then stores its name
	 * in the shared preferences file. commit writes synchronously, so getRepeatMode sees the new
	 * value at once. The options menu passes a null toast text to stay silent.
	 */
	private void setRepeatMode(RepeatMode repeat, String toastText) {
		// Update the player
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}

		// Update the current playlist
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		updateRepeatIcon(repeat);

		// Save the preference
		SharedPreferences prefs = getSharedPreferences(
				"com.peltabex.misharirashid.surahdanterjemahan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Reads the stored mode name and defaults to OFF when nothing is stored. The stored string
	 * must be a RepeatMode constant name, because valueOf throws IllegalArgumentException for any
	 * other text.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeat = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.peltabex.misharirashid.surahdanterjemahan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeat = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			}
			else {
				repeat = RepeatMode.OFF;
			}
		}

		return repeat;
	}

	/**
	 * OFF and unknown modes get the plain repeat icon in the inactive color. ONE_TRACK switches to
	 * the repeat-one drawable and ALL_TRACKS keeps the plain drawable, both in the active color.
	 */
	private void updateRepeatIcon(RepeatMode repeat) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeat) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Sets the order on the local and the service playlist. Turning shuffle on reshuffles the
	 * local playlist. The service playlist is reshuffled separately only when it holds different
	 * items, so an adopted shared instance is shuffled once. Switching to SEQUENTIAL only changes
	 * the mode field here.
	 */
	private void setPlaylistOrder(PlaylistMode order, String toastText) {
		// Update the current playlist
		if (playlist != null) {
			playlist.playlistMode = order;
			if (order == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the currently-playing playlist
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = order;
			if (order == PlaylistMode.SHUFFLE) {

				// If the playlists don't match, shuffle the service playlist
				// independently
				if (playlist == null || !servicePlaylist.hasSameItems(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(order);

		// Save the preference
		SharedPreferences prefs = getSharedPreferences(
				"com.peltabex.misharirashid.surahdanterjemahan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the same requirement that
	 * the stored text is an enum constant name.
	 */
	private PlaylistMode getPlaylistOrder() {
		PlaylistMode order = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.peltabex.misharirashid.surahdanterjemahan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			order = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
					PlaylistMode.SEQUENTIAL.name()));
		}

		if (order == null) {
			if (playlist != null) {
				order = playlist.playlistMode;
			}
			else if (audioService != null) {
				order = audioService.getPlaylistMode();
			}
			else {
				order = PlaylistMode.SEQUENTIAL;
			}
		}

		return order;
	}

	private void updateShuffleIcon(PlaylistMode order) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (order) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				// Only the tint changes here; the drawable set in the SEQUENTIAL case is kept.
				shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Writes the scroll row, player state and current index into this activity's own preferences,
	 * which are separate from the shared file holding shuffle and repeat. Nothing is written when
	 * the layout manager does not exist yet.
	 */
	private void savePlaybackState() {

		// Save the current playlist scroll position, player state and
		// current track
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION happens when no row is completely visible, for example in an empty list;
			// row 0 is stored instead.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Sets the playlist's current index first, so the service receives a playlist already pointing
	 * at the chosen track. The item is looked up through the adapter, and without a service
	 * nothing is sent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.TRACK_INDEX", index);
				startService(intent);
				// Cleared so that the next updateSeekBar looks the view up again and refreshes the
				// title, since it sets the title only while this field is null.
				trackTitleView = null;
				if (!serviceBound) {
					bindingPending = true;
					// Binding with the same play intent lets the connection callback pick up the
					// session that was just started.
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText keeps the last title even without a view; it is saved in the bundle and compared
	 * against the no_track text by the receiver.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Counts the device as having a phone unless a telephony manager exists and reports
	 * PHONE_TYPE_NONE; a missing manager counts as a phone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = false;
		TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = true;
		}
		return hasPhone;
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * Each entry's item id carries the track index and its group id names the action;
	 * onContextItemSelected reads both back. An invalid index adds no entries, and the track info
	 * entry needs a non-null item.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int contextId) {
		if (playlist != null && playlist.isValidIndex(contextId)) {
			AudioItem audioItem = playlist.getItem(contextId);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, contextId, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && hasPhoneService()) {
				menu.add(MENU_GROUP_PHONE_RINGTONE, contextId, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, contextId, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(MENU_GROUP_ALARM_SOUND, contextId, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(MENU_GROUP_SHARE, contextId, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio258575_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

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
		// The reachability answer comes from the shared checker for the "material" style.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so the answer is true there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Stores the pending action and track, then asks the user to grant the system write-settings
	 * permission. OK opens this package's settings screen with request code 50, which
	 * onActivityResult handles. Cancel, back and any other button clear the pending pair.
	 */
	private void requestWriteSettingsPermission(final int menuGroupId, final int contextId) {
		pendingRequestCode = menuGroupId;
		pendingTrackIndex = contextId;

		DialogInterface.OnClickListener onAction = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.peltabex.misharirashid.surahdanterjemahan"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), onAction,
				onCancel);
	}

	/**
	 * The result code is not consulted; whether the user granted the permission is re-read with
	 * canWriteSettings. A grant then continues with the storage permission step for the remembered
	 * action and track.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, responseCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control-bar buttons. Play resends the playlist's current index with player
	 * type 0. Prev and next go through the service only while it plays this playlist; otherwise
	 * they just move the local index and redraw the rows. A missing playlist shows an error toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Index 0 is used when there is no playlist.
					int index = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.TRACK_INDEX", index);
					intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggles between the two orders, using the stored preference as the current
				// state.
				PlaylistMode newOrder = getPlaylistOrder();
				if (newOrder == PlaylistMode.SEQUENTIAL) {
					newOrder = PlaylistMode.SHUFFLE;
					setPlaylistOrder(newOrder,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					newOrder = PlaylistMode.SEQUENTIAL;
					setPlaylistOrder(newOrder,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				RepeatMode newRepeat = getRepeatMode();
				switch (newRepeat) {
				case OFF:
					newRepeat = RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeat,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					newRepeat = RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeat,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					newRepeat = RepeatMode.OFF;
					setRepeatMode(newRepeat,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Checks in turn that external storage is mounted, the playlist and item exist, the item is
	 * not a live stream and, for TYPE_RINGTONE, that the device has a phone. It then hands the
	 * item, audio folder and type to SetRingtoneService; each failed check shows its own toast
	 * instead.
	 */
	private void setRingtoneOfType(int contextId, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(contextId) ? playlist.getItem(contextId)
						: null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.AUDIO_FOLDER",
								playlist.audioFolder);
						intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
					this,
					this.getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = this.getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = this.getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			name = this.getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Second permission step after write-settings: storage must be writable. The menu group id
	 * doubles as the request code, which lets onRequestPermissionsResult map codes 1 to 3 back to
	 * a sound type. For example, an alarm on track 4 stores code 3 and index 4 and ends in
	 * setRingtoneOfType(4, TYPE_ALARM).
	 */
	private void setRingtoneWithPermission(int menuGroupId, int contextId) {
		pendingRequestCode = menuGroupId;
		pendingTrackIndex = contextId;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, a dialog explains it first and only its OK
			// button issues the request, reading the request code from pendingRequestCode.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onAction = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio258575.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request),
						onAction, onCancel);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, menuGroupId);
			}
		}
		else {
			switch (menuGroupId) {
			case MENU_GROUP_PHONE_RINGTONE:
				setRingtoneOfType(contextId, RingtoneManager.TYPE_RINGTONE);
				break;

			case MENU_GROUP_NOTIFICATION_SOUND:
				setRingtoneOfType(contextId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MENU_GROUP_ALARM_SOUND:
				setRingtoneOfType(contextId, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button code; dismissing
	 * with back or outside the dialog goes to onCancel instead.
	 */
	private void showPermissionDialog(String text,
			DialogInterface.OnClickListener onAction,
			DialogInterface.OnCancelListener onCancel) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(text)
				.setPositiveButton(android.R.string.ok, onAction).setNegativeButton(android.R.string.cancel, onAction).setOnCancelListener(onCancel);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Reads the track index from the item id and the action from the group id. An id of -1 and any
	 * unknown group are passed to super, and those results are returned without setting handled.
	 * Every known group reports handled, even when its checks do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int contextId = item.getItemId();
		if (contextId != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case MENU_GROUP_PHONE_RINGTONE:
				if (allowRingtone) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_GROUP_PHONE_RINGTONE, contextId);
					}
					else {
						requestWriteSettingsPermission(MENU_GROUP_PHONE_RINGTONE, contextId);
					}
				}
				break;

			case MENU_GROUP_NOTIFICATION_SOUND:
				if (allowNotificationSound) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_GROUP_NOTIFICATION_SOUND, contextId);
					}
					else {
						requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, contextId);
					}
				}
				break;

			case MENU_GROUP_ALARM_SOUND:
				if (allowAlarmSound) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_GROUP_ALARM_SOUND, contextId);
					}
					else {
						requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, contextId);
					}
				}
				break;

			case MENU_GROUP_SHARE:
				if (allowShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(contextId);
						if (audioItem != null) {
							// describeItem already wraps its text in the listening_to string.
							String listeningTo = describeItem(audioItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to,
										AppColors.getSourceName(this, sourceId));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT,
									listeningTo);
						}
						else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(contextId);
					if (trackItem != null) {
						pendingTrackItem = trackItem;
						showDialog(DIALOG_FETCHING_TRACK_INFO);
					}
				}
				break;

			case Audio258575.MENU_GROUP_CACHE_PRELOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(contextId);
					// Only cacheable, non-live items are downloaded. Preload differs from plain
					// download by its true third argument and by AUTOPLAY true on the intent
					// fallback.
					if (audioItem != null
							&& audioItem.isCacheable()
							&& !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true);
						}
						else {
							Intent intent = new Intent(
									"com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.AUTOPLAY",
									true);
							startService(intent);
						}
					}
				}
				break;

			case Audio258575.MENU_GROUP_CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(contextId);
					if (audioItem != null
							&& audioItem.isCacheable()
							&& !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, false);
						}
						else {
							Intent intent = new Intent(
									"com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;

			case Audio258575.MENU_GROUP_CACHE_CANCEL:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(contextId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case Audio258575.MENU_GROUP_CACHE_PLAY:
				playTrack(contextId);
				break;

			case Audio258575.MENU_GROUP_CACHE_STREAM:
				playTrack(contextId);
				break;

			case Audio258575.MENU_GROUP_CACHE_PAUSE:
				// Pause and stop act only when this track is the service's current one on a
				// matching playlist; otherwise the selection is ignored.
				if (audioService != null
						&& playlist != null
						&& (playlist.matches(audioService.getPlaylist()) && playlist
								.isCurrentIndex(contextId))) {
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;

			case Audio258575.MENU_GROUP_CACHE_STOP:
				if (audioService != null
						&& playlist != null
						&& (playlist.matches(audioService.getPlaylist()) && playlist
								.isCurrentIndex(contextId))) {
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;

			case Audio258575.MENU_GROUP_CACHE_REWIND:
				if (audioService != null && playlist != null) {
					boolean changed;
					// On the service's current track, rewinding seeks the player to 0 and resets
					// the stored cache progress. On any other track only the cache progress is
					// reset, which needs the cache service. The rows are redrawn only when
					// something changed.
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(contextId)) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(contextId), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(contextId), 0);
						changed = true;
					}
					else {
						changed = false;
					}

					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case Audio258575.MENU_GROUP_CACHE_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(contextId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent intent = new Intent(
									"com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Wires the controls and prepares the playlist. When the manager is idle, an expandable
	 * playlist is loaded from its saved file, and a fixed one is built straight from resources.
	 * When the manager is already busy, for example across a rotation, this waits for its
	 * broadcast and restarts the spinner if it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio258575_activity_title);

		// The controls live in a ViewStub. setInflatedId(NO_ID) keeps the inflated layout's own
		// child ids, so the findViewById calls below reach the buttons.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// List view interactivity
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip re-measuring itself when the adapter reports
		// changes.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Resolved once here; the share actions pass it to AppColors.getSourceName for their
		// fallback text.
		if (sourceId == -1) {
			sourceId = AppColors.getDefaultIndex(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7HTML);
			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable(BUNDLE_PENDING_TRACK_ITEM);
			// The track info is being restored when a fetch was in progress or the dialog was
			// showing at save time.
			restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState
					.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}
		else {
			restoringTrackInfo = false;
		}

		shouldAutoPlay = false;
		if (!Audio258575_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio258575_track_types,
					R.array.Audio258575_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || restoringTrackInfo) {
					// A max age of 0 makes the manager reject the saved file when the track info
					// dialog is being restored, which leads to a fresh expansion.
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio258575/playlist_739678_417767_258575";
				Playlist.PlaylistBuilder resourceBuilder = builder
						.fromResources(this, R.array.Audio258575_track_files,
								R.array.Audio258575_track_titles,
								R.array.Audio258575_track_descriptions,
								R.array.Audio258575_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.playlistMode = getPlaylistOrder();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio258575_track_types,
						R.array.Audio258575_track_files);
				// Without a saved state the expandable flag is recomputed; with one, the restored
				// value is kept.
				needRefresh = playlistExpandable;
			}
			if (Audio258575_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}

		// Sends the hardware volume keys to the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAdLayout(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the display rotation
		WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowService.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		this.applyTheme(-1);
	}

	/**
	 * A color of -1 means take the primary text color of the toolbar theme; otherwise the given
	 * color is used. The inactive color is the theme's secondary text color derived from the
	 * active one, or the active color itself without a theme. Shuffle and repeat start inactive
	 * here, and their update methods recolor them later.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			// Try to use the color from the theme if available
			int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
			}
        } else {
			activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId),
                    activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}
		TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(activeColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * Builds the two managed dialogs. The track info view is kept in a field because
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll position. Canceling the
	 * progress dialog cancels a running fetch and removes the dialog so the next request builds it
	 * anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		final LayoutInflater factory = LayoutInflater.from(this);
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case DIALOG_FETCHING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_FETCHING_TRACK_INFO);
							}
						}
					});
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Keeps the refresh item only for playlists that need it, and starts a spinner that was
	 * requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshSpin();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * A running track info fetch is canceled so its callbacks find no pending item.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Shuffle entries do not set handled, so super also receives them after the order changes.
	 * Share prefers the service's now-playing text, unless that text is the no_track string, plus
	 * the URI of a remote item; otherwise it describes the local current item. Refresh saves
	 * scroll and state before re-expanding.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

		case R.id.shuffle_mode_on:
			setPlaylistOrder(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistOrder(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.share:
			// Set the play message
			String listeningTo = "";
			String trackTitle;
			if (audioService != null && audioService.isTrackLoaded()) {
				trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null
						&& trackTitle.length() > 0
						&& !trackTitle
								.equals(Audio258575.this
										.getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to,
							trackTitle);
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null && playingItem.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += playingItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem playingItem = playlist.getCurrentItem();
				listeningTo = describeItem(playingItem);
			}
			// With nothing to describe, the share text names the source from sourceId instead.
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to,
						AppColors.getSourceName(this, sourceId));
			}

			Intent intent = new Intent(
					android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					listeningTo);
			startActivity(intent);
			handled = true;
			break;

		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
            handled = true;
            break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving here means the scroll row and state are stored before the list can be rebuilt by
		// a reload or expansion.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * The track info dialog shows each field with its heading and divider only when the text is
	 * non-empty, and restores the description's scroll offset after layout. The fetching dialog
	 * starts the matching background task for the pending item, or dismisses itself when there is
	 * none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				}
				else {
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

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				}
				else {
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
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				}
				else {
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

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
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
				}
				else {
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

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the newly set text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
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
		}
		else if (id == DIALOG_FETCHING_TRACK_INFO) {
			AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// Live streams fetch stream metadata over the network. Files and assets read their
				// own file info, and asset paths are joined with the playlist's audio folder.
				if (trackItem.type.isLiveStream()) {
					// A live stream is fetched only when its uri differs from lastBadHtml.
					// Otherwise the dialog shows the item with no stream data.
					if (this.isNewMetadata(trackItem.uri)) {
						pendingTrackItem = trackItem;
						final AudioItem finalAudioItem = trackItem;
						TrackInfoStatusListener listener = new TrackInfoStatusListener() {
							@Override
							public void infoFetched(
									PlaybackResult result) {
								showTrackInfo(finalAudioItem, result);
							}

							@Override
							public void messageDownloaded(String streamUri) {
								// Stores the stream URI reported by the task; isNewMetadata
								// compares later requests against it.
								lastBadHtml = streamUri;
							}

							@Override
							public void errorOccurred(String errorMessage) {
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_FETCHING_TRACK_INFO);
								Toast.makeText(Audio258575.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask(
								listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { trackItem.uri });
					}
					else {
						showTrackInfo(trackItem, PlaybackResult.empty());
					}
				}
				else {
					pendingTrackItem = trackItem;
					final AudioItem finalAudioItem = trackItem;
					TrackInfoStatusListener listener = new TrackInfoStatusListener() {
						@Override
						public void infoFetched(
								PlaybackResult result) {
							// For files the fetched result is not used; the dialog shows the
							// item's own title and description.
							showTrackInfo(finalAudioItem, PlaybackResult.empty());
						}

						@Override
						public void messageDownloaded(String streamUri) {
						}

						@Override
						public void errorOccurred(String errorMessage) {
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_FETCHING_TRACK_INFO);
							Toast.makeText(Audio258575.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					};
					if (!trackItem.isAsset()) {
						FileInfoTask fileTask = new FileInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { trackItem.uri });
					}
					else {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String assetFilePath = trackItem.uri;
							String folder = playlist != null ? playlist.audioFolder : null;
							// Example: folder "audio" and uri "a.mp3" open the asset
							// "audio/a.mp3"; a null or empty folder leaves the uri as it is.
							if (folder != null && !"".equals(folder)) {
								assetFilePath = folder + "/" + assetFilePath;
							}
							AssetFileDescriptor fd = getAssets().openFd(
									assetFilePath);
							assetTask.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_FETCHING_TRACK_INFO);
										trackInfoTitle = finalAudioItem.title;
										trackInfoShoutcast = "";
										trackInfoDescription = finalAudioItem.description;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
				}
			}
			else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_FETCHING_TRACK_INFO);
						showingTrackInfo = false;
					}
				});
			}
		}
	}

	/**
	 * True for any non-null URL that differs from lastBadHtml; a null URL is treated as not new.
	 */
	private boolean isNewMetadata(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	// Fills the track info fields from the item and the stream metadata
	private void fillTrackInfo(AudioItem audioItem, PlaybackResult result) {
		// The result is compared by identity with the shared empty result, so only a real fetch
		// fills the stream section. For example, a result with status 1 shows the online line
		// followed by the listener, peak, max and bitrate lines. Artist, album and year are
		// cleared on every path.
		if (result != null && result != PlaybackResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(result.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners),
							Integer.valueOf(result.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the task and pending item immediately, so the cancel listener and onSaveInstanceState
	 * see no fetch in progress. The dialog swap is posted to the handler, with the scroll offset
	 * reset for the new text.
	 */
	private void showTrackInfo(final AudioItem audioItem, final PlaybackResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_FETCHING_TRACK_INFO);
					fillTrackInfo(audioItem, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * True only with a bound service whose playlist matches ours. Most service commands and all
	 * broadcast handling depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Checks the submenu entries that match the stored modes; an unknown repeat mode checks OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSub = shuffleMenu.getSubMenu();
			if (shuffleSub != null) {
				PlaylistMode playlistMode = getPlaylistOrder();

				int modeId;
				if (playlistMode == PlaylistMode.SEQUENTIAL) {
					modeId = R.id.shuffle_mode_off;
				}
				else {
					modeId = R.id.shuffle_mode_on;
				}
				MenuItem item = shuffleSub.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();

				MenuItem item = null;
				switch (repeatMode) {
				case OFF:
					item = subMenu.findItem(R.id.repeat_mode_off);
					break;

				case ONE_TRACK:
					item = subMenu.findItem(R.id.repeat_mode_single);
					break;

				case ALL_TRACKS:
					item = subMenu.findItem(R.id.repeat_mode_all);
					break;

				default:
					item = subMenu.findItem(R.id.repeat_mode_off);
					break;
				}

				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the MENU_GROUP_* ids that setRingtoneWithPermission passed in.
	 * pendingTrackIndex holds the track index stored there, not a RingtoneManager type. The
	 * pending pair is cleared on every result, granted or not, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case MENU_GROUP_PHONE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case MENU_GROUP_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case MENU_GROUP_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * An expandable playlist is re-expanded when the manager reports EXPANDED, or reloaded when it
	 * reports SAVED. Any other status does nothing here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio258575_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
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
		// Marks that the activity is being recreated for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending fetch, the last stream URI and all track info fields so onCreate can
	 * restore the dialog. The scroll offset is read from the live view only while the dialog is
	 * showing; otherwise the field's earlier value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		AudioItem trackItem = pendingTrackItem;
		if (trackItem != null) {
			savedInstanceState.putParcelable(BUNDLE_PENDING_TRACK_ITEM, trackItem);
		}
		savedInstanceState.putString(BUNDLE_LAST_BAD_7HTML, lastBadHtml);
		savedInstanceState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY,
				startProgressPending);
		savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefresh);
		savedInstanceState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the player with a START intent and registers the three receivers. Null checks stop
	 * double registration, because onStop nulls each receiver after unregistering it. The closing
	 * updateSeekBar usually runs before the connection arrives, so the bar stays disabled until
	 * onServiceConnected calls it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			Intent intent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.peltabex.misharirashid.surahdanterjemahan.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.peltabex.misharirashid.surahdanterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.peltabex.misharirashid.surahdanterjemahan.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.peltabex.misharirashid.surahdanterjemahan.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.peltabex.misharirashid.surahdanterjemahan.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, broadcastFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, broadcastFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the manager is already saving it
		if (playlistExpandable && !Audio258575_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Binding and receivers are undone here to match onStart, which registers them again.
		if (serviceBound || bindingPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingPending = false;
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
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Nulled so that after a restart the title and seek bar are looked up again, and
		// updateSeekBar resets the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpin();
	}

	/**
	 * A color of -1 leaves the control bar background unchanged; the text color is always
	 * re-applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
	    applyTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Re-finds the seek bar on every call and enables it only while the service plays this
	 * playlist. The bar's range is the track duration in the same units as positions, and it
	 * restarts the progress chain when playing. The listener acts only on user drags, seeking the
	 * service while our playlist is playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					// Duration and position share one unit, so setProgress(position) against this
					// max places the thumb proportionally.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int time = audioService.getCurrentPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						setCurrentTime(TimeFormatter.format(time));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Update the play/pause controls
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shows pause only when playing is true and the service plays this playlist; otherwise play
	 * shows. A playing service on another playlist therefore still shows the play button here.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		playing = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Without a refresh item yet, the request is remembered in startProgressPending for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshSpin() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressPending = false;
		}
		else {
			startProgressPending = true;
		}
	}

	/**
	 * The pending flag is cleared even without an item, so a later menu does not start a spinner
	 * that is no longer wanted.
	 */
	private void stopRefreshSpin() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressPending = false;
	}

	// Hands the playlist to the service, keeping the service's current track
	// when the service plays the same tracks
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// A service playlist that is neither our current one nor a match for the new one
				// belongs to another session, so the service is left untouched.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only while its item is the one
					// actually playing. Otherwise the playing item is looked up in the new
					// playlist, first as an item and then by URI. For example, if the service
					// plays a track that sits at row 2 of the new list, the new playlist's current
					// index becomes 2.
					int selectedId = servicePlaylist.getCurrentIndex();
					if (selectedId == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(selectedId),
									audioService.getCurrentItem())) {
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							selectedId = newPlaylist.indexOf(nowPlayingItem);
							if (selectedId == -1) {
								selectedId = newPlaylist.indexOf(nowPlayingItem.uri);
							}
						}
						else {
							selectedId = -1;
						}
					}
					if (newPlaylist.isValidIndex(selectedId)) {
						newPlaylist.setCurrentIndex(selectedId);
					}
				}
				// The new playlist takes the service's player state so rows draw the right play or
				// pause status.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Broadcast receiver for the Audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.peltabex.misharirashid.surahdanterjemahan.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.STATE");
					switch (PlaybackState.valueOf(state)) {
					// A new track is starting: title from the service, pause button shown,
					// blinking stopped and the time reset to 0:00.
					case Preparing:
						if (Audio258575.this.audioService != null) {
							setTrackTitle(Audio258575.this.audioService
									.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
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

					// A stop resets the time and buttons, and clears the title unless it already
					// reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseVisibility(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(Audio258575.this
								.getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Rows are redrawn after every state change so the track row shows the new
					// status.
					RecyclerView.Adapter adapter = Audio258575.this.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.peltabex.misharirashid.surahdanterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.peltabex.misharirashid.surahdanterjemahan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.peltabex.misharirashid.surahdanterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String msg = intent.getStringExtra(
							"com.peltabex.misharirashid.surahdanterjemahan.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. A non-empty text arriving while stopped blanks
					// a title that is not no_track, which matches what the Stopped branch shows.
					if (msg == null || msg.length() == 0) {
						msg = Audio258575.this.getString(R.string.no_track);
					}
					else {
						if (Audio258575.this.audioService != null
								&& Audio258575.this.audioService.getState() == PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(Audio258575.this
										.getString(R.string.no_track))) {
							msg = "";
						}
					}
					setTrackTitle(msg);
				}
				else if ("com.peltabex.misharirashid.surahdanterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.peltabex.misharirashid.surahdanterjemahan.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra(
							"com.peltabex.misharirashid.surahdanterjemahan.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	};

	/**
	 * Broadcast receiver for the Audio cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	};

	/**
	 * Broadcast receiver for playlist expansion and loading
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// Remember whether the service was playing our playlist
				boolean syncIndex = Audio258575.this.audioService != null
						&& (Audio258575.this.audioService.getPlaylist() == null
								|| Audio258575.this.audioService.getPlaylist().matches(
										Audio258575.this.playlist));

				// Keep the user's repeat and shuffle settings on the new
				// playlist
				RepeatMode repeat = getRepeatMode();
				PlaylistMode order = getPlaylistOrder();

				Playlist playlist = Audio258575_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio258575.this.playlist = playlist;
					Audio258575.this.playlist.repeatMode = repeat;
					Audio258575.this.playlist.playlistMode = order;

					syncServicePlaylist(Audio258575.this.playlist);

					refreshPlaylistView();
					Audio258575.this.updateShuffleIcon(getPlaylistOrder());
					Audio258575.this.updateRepeatIcon(getRepeatMode());

					// Saved back at once so the file carries the preference modes and the synced
					// current index.
					savePlaylistFile();

					if (syncIndex) {
						Audio258575.this.audioService.setPlaylist(
								Audio258575.this.playlist);
						Audio258575.this.audioService.retryCount = 0;
					}

					updateSeekBar();
					// A session already paused on this playlist starts blinking without waiting
					// for another Paused broadcast.
					if (Audio258575.this.audioService != null
							&& Audio258575.this.isPlayingPlaylist() &&
							Audio258575.this.audioService.getState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// No saved playlist, so expand it now
				expandPlaylist();
			}
			else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Remember whether the service was playing our playlist
				boolean syncIndex = Audio258575.this.audioService != null
						&& (Audio258575.this.audioService.getPlaylist() == null
								|| Audio258575.this.audioService.getPlaylist().matches(
										Audio258575.this.playlist));

				// Keep the user's repeat and shuffle settings on the new
				// playlist
				RepeatMode repeat = getRepeatMode();
				PlaylistMode order = getPlaylistOrder();

				Playlist playlist = Audio258575_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio258575.this.playlist = playlist;
					Audio258575.this.playlist.repeatMode = repeat;
					Audio258575.this.playlist.playlistMode = order;

					syncServicePlaylist(Audio258575.this.playlist);

					refreshPlaylistView();
					Audio258575.this.updateShuffleIcon(getPlaylistOrder());
					Audio258575.this.updateRepeatIcon(getRepeatMode());

					// No save here: expandPlaylist asked the manager to save after expanding.
					if (syncIndex) {
						Audio258575.this.audioService.setPlaylist(
								Audio258575.this.playlist);
						Audio258575.this.audioService.retryCount = 0;
					}
				}
				stopRefreshSpin();
			}
			else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio258575.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra(
						"com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING
					// stops the spinner.
					PlaylistStatus state = PlaylistStatus.valueOf(status);
					switch (state) {
					case ERROR_EXPANDING:
						stopRefreshSpin();
						break;
					}
				}
			}
		}
	};

	/**
	 * Broadcast receiver for setting ringtones
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist and player in the background. The activity field
	 * must be set before execute, because doInBackground reads everything through it. onStop
	 * cancels the task, and the loops stop at the next item once it is canceled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio258575 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean doNotify = false;

			// Bring the cache status in line with the player status
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				// Read once before the loops so every item is judged with the same settings.
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				// Figure out what item is currently active
				if (this.activity.audioService != null) {
					boolean samePlaylist = this.activity.playlist
							.matches(this.activity.audioService.getPlaylist());
					// The empty item matches no playlist item, so with a foreign session no row
					// counts as now playing.
					AudioItem nowPlaying = (samePlaylist ? this.activity.audioService
							.getCurrentItem() : AudioItem.empty());

					// Make sure the cache status matches the item status
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String stream = audioItem.uri;
							boolean isNowPlaying = audioItem.isSameItem(nowPlaying);
							if (this.activity.cacheService.hasItem(stream)) {
								CacheItem cacheItem = this.activity.cacheService
										.getItem(stream);
								if (cacheItem.downloaded) {
									// A downloaded flag survives only when storage is available
									// and the cached file for a non-empty URI exists; otherwise
									// the flag is cleared.
									boolean downloaded = (storageAvailable
											&& this.activity.cacheService != null
											&& stream != null && stream.length() > 0 && new File(
											this.activity.cacheService
													.getItemPath(stream))
											.exists());
									if (!downloaded) {
										this.activity.cacheService
												.setItemDownloaded(stream, false);
										doNotify = true;
									}
								}
								CacheState cacheState = cacheItem.state;
								// Queued items start downloading when auto-download is on; PLAYING
								// or STREAMING entries that are not the now-playing item are reset
								// to STOPPED.
								if (autoDownloadEnabled && cacheState == CacheState.QUEUED) {

									// Don't add live streams to the cache
									if (audioItem.isCacheable()
											&& !audioItem.type.isLiveStream()) {
										this.activity.cacheService
												.startDownload(audioItem.uri,
														false, false);
									}
								}
								else if (cacheState == CacheState.PLAYING
										|| cacheState == CacheState.STREAMING) {
									if (!samePlaylist
											|| !isNowPlaying) {
										this.activity.cacheService.setItemStatus(
												stream, CacheState.STOPPED);
										doNotify = true;
									}
								}
							}

							// For the now-playing item, record whether it is
							// streaming, playing or paused
							if (samePlaylist && isNowPlaying) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setItemStatus(
												stream, CacheState.STREAMING);
										doNotify = true;
									}
									else {
										this.activity.cacheService.setItemStatus(
												stream, CacheState.PLAYING);
										doNotify = true;
									}
								}
								else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setItemStatus(stream,
											CacheState.PAUSED);
									doNotify = true;
								}
							}
						}
					}
				}
				else {

					// Make sure all items are updated
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String stream = audioItem.uri;
							if (this.activity.cacheService.hasItem(stream)) {
								CacheItem cacheItem = this.activity.cacheService
										.getItem(stream);
								if (cacheItem.downloaded) {
									boolean downloaded = (storageAvailable
											&& this.activity.cacheService != null
											&& stream != null && stream.length() > 0 && new File(
											this.activity.cacheService
													.getItemPath(stream))
											.exists());
									if (!downloaded) {
										this.activity.cacheService
												.setItemDownloaded(stream, false);
										doNotify = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(doNotify);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean doNotify = (Boolean) result;
			// Rows are redrawn only when an entry changed and the task was not canceled.
			if (!isCancelled() && doNotify) {
				if (this.activity.playlistView != null) {
					RecyclerView.Adapter adapter = this.activity.playlistView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)", keeping only the parts that are present, and adds the
	 * URI for remote items. With no title the URI alone is used, and the result is wrapped in the
	 * listening_to string. Example: title "T", artist "A" and album "B", no year, local file,
	 * gives "T (A, B)" inside that string.
	 */
	private String describeItem(AudioItem audioItem) {
		String listeningTo = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				listeningTo = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					listeningTo += " (";
					if (hasArtist) {
						listeningTo += artist;
						if (hasAlbum) {
							listeningTo += ", " + album;
						}
						if (hasYear) {
							listeningTo += ", " + year;
						}
					}
					else if (hasAlbum) {
						listeningTo += album;
						if (hasYear) {
							listeningTo += ", " + year;
						}
					}
					else if (hasYear) {
						listeningTo += year;
					}
					listeningTo += ")";
				}
				if (audioItem.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += audioItem.uri;
				}
			}
			else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					listeningTo = audioItem.uri;
				}
			}
		}
		listeningTo = getString(R.string.listening_to, listeningTo);
		return listeningTo;
	}


	/**
	 * Keys for the track info and menu state written by onSaveInstanceState and read back in
	 * onCreate.
	 */
	static final String BUNDLE_PENDING_TRACK_ITEM = "GettingTrackInfo";
	static final String BUNDLE_LAST_BAD_7HTML = "LastBad7Html";
	static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	static final String BUNDLE_STATUS_TEXT = "StatusText";

	/**
	 * Group ids for the track context menu; 1 to 3 also serve as permission request codes in
	 * setRingtoneWithPermission.
	 */
	static final int MENU_GROUP_PHONE_RINGTONE = 1;
	static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	static final int MENU_GROUP_ALARM_SOUND = 3;
	static final int MENU_GROUP_SHARE = 4;
	static final int MENU_GROUP_TRACK_INFO = 6;
	static final int MENU_GROUP_CACHE_PRELOAD = 11;
	static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
	static final int MENU_GROUP_CACHE_CANCEL = 13;
	static final int MENU_GROUP_CACHE_PLAY = 14;
	static final int MENU_GROUP_CACHE_STREAM = 15;
	static final int MENU_GROUP_CACHE_PAUSE = 16;
	static final int MENU_GROUP_CACHE_STOP = 17;
	static final int MENU_GROUP_CACHE_REWIND = 18;
	static final int MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * Ids for the managed dialogs built in onCreateDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_FETCHING_TRACK_INFO = 3;

	private int displayRotation = -1;
	/**
	 * -1 until onCreate resolves it with AppColors.getDefaultIndex.
	 */
	int sourceId = -1;

	/**
	 * Restored into the description scroll view after layout; 0 starts a newly fetched description
	 * at the top.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null from menu selection until the fetch
	 * ends, fails or is canceled, and is saved so a recreated screen resumes the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because the metadata task's listener writes it while the UI reads it in
	 * isNewMetadata. A live stream whose URI equals it is shown without fetching again.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;

}
