/*
 * Runs an audio playlist screen: it shows the tracks in a list with a control bar and drives
 * playback through a bound AudioService, sending commands as start-service intents and learning
 * results from broadcasts. The playlist is built straight from resource arrays, or, when it is
 * expandable, it is requested from Audio262931_PlaylistManager, which loads a saved JSON file or
 * expands the resources and replies with broadcasts that PlaylistManagerReceiver handles. Shuffle
 * and repeat modes are stored in shared preferences and applied to both the shown playlist and the
 * service's playlist. A per-track context menu shows track info through managed dialogs and
 * background tasks, sets a track as a system sound after permission checks, shares it, or works
 * with the audio cache. onStart binds the service and registers the receivers, and onStop undoes
 * both, so broadcast-driven updates arrive only while the activity is started.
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
import android.content.res.AssetManager;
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

import java.io.File;
import java.io.IOException;

public class Audio262931 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuBuilder {
	/**
	 * Receives the playlist manager's replies. On a loaded or expanded playlist it takes the
	 * manager's static current playlist, reapplies the stored modes, shows it and passes it to the
	 * service when that is allowed. On a missing playlist it falls back to expansion, and on an
	 * expansion error it stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// shouldPlay is computed before the playlist field is replaced, so it compares the
				// service's list with the list shown until now. It is true only when the service
				// is bound and either has no playlist or has one matching the shown list. Because
				// a null service makes it false, the later audioService calls inside "if
				// (shouldPlay)" never run on a null reference.
				final boolean shouldPlay = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				// The modes come from preferences, not from the loaded file, so the user's latest
				// shuffle and repeat choices replace whatever modes were saved with the playlist.
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.PlaylistMode playlistMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio262931_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					// By this point the playlist field already holds the loaded list.
					// onPlaylistLoaded may move the service onto it while keeping its current
					// track, and it leaves the service alone when the service is on an unrelated
					// list.
					Audio262931.this.onPlaylistLoaded(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Writes the list back through the manager so the reapplied modes are stored
					// with it.
					savePlaylist();
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					// When the service is paused on this playlist, the current time starts
					// blinking again, as it does after a fresh connection.
					if (audioService != null) {
						if (isServicePlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkController != null) {
									blinkController.start();
								}
							}
						}
					}
				}
			} else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager found no playlist to load, so the list is rebuilt from the resource
				// arrays. The answer comes back as PLAYLIST_EXPANDED or as ERROR.
				expandPlaylistFromResources();
			} else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, except no save is sent here:
				// expandPlaylistFromResources already asks the manager to save after expanding.
				final boolean shouldPlay = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.PlaylistMode playlistMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio262931_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					Audio262931.this.onPlaylistLoaded(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner is stopped even when the manager had no playlist to hand over, so it
				// never keeps turning after an expansion finishes.
				stopRefreshAnimation();
			} else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must be the exact name of a PlaylistStatus constant,
					// because valueOf rejects anything else with an exception.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only ERROR_EXPANDING changes the screen, by stopping the spinner. Any other
					// status is ignored.
					switch (status) {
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

	/**************************************************************************************************************************/

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isServicePlayingPlaylist()) {
				return;
			}
			if ("com.peltabex.misharirashid.surahdanterjemahan.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.STATE");
				// valueOf throws on a missing or unknown name, so each STATE_CHANGED broadcast
				// must carry the exact name of a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Stopped:
					{
						// onStop clears the seekBar field, so it is looked up again here before it
						// is reset to zero.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// After a stop, any title other than the no-track text is blanked, so a
						// stopped track's name does not linger in the bar.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							// While paused, the current time blinks. The Playing, Preparing and
							// Stopped cases stop the blinking and leave the time visible, so it
							// never stays hidden after the blinking ends.
							blinkController.start();
						}
					}
					break;
				case Playing:
					{
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Preparing:
					{
						if (audioService != null) {
							// Preparing is the first state of a new track, so its title is fetched
							// from the service and the position is reset to 0:00 before any
							// POSITION_CHANGED arrives.
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;
				default:
					break;
				}
				// Each state change redraws every row so that per-row playback markers follow the
				// service. recyclerView is set in onCreate and is used here without a null check.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.peltabex.misharirashid.surahdanterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0. The seek bar and the text are set
					// together, for example 65000 becomes the text TimeFormatter.format(65000).
					int newPos = intent.getIntExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPos);
					setCurrentTimeText(TimeFormatter.format(newPos));
				}
			} else if ("com.peltabex.misharirashid.surahdanterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track string. A real text is blanked while
				// the service is stopped, if a title other than the no-track text is already
				// shown.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = Audio262931.this.getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// keep the title of a stopped track instead of the updated text
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			} else if ("com.peltabex.misharirashid.surahdanterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.peltabex.misharirashid.surahdanterjemahan.broadcast.ERROR".equals(action)) {
				// An error message takes the place of the track title. A broadcast without a
				// message changes nothing.
				String errorMessage = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the result actions of SetRingtoneService. It is registered in onStart with a filter
	 * for exactly these two actions and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**************************************************************************************************************************/

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**************************************************************************************************************************/

	int themeIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private static boolean firstRun = true;

	/**
	 * The playlist this screen shows. onServiceConnected may replace it with the service's own
	 * instance when the two match, after which both share one object and edits such as
	 * setCurrentIndex are seen by the service.
	 */
	private Playlist playlist;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * These flags decide which context-menu entries are added and whether their handlers act.
	 * onCreateOptionsMenu reads showShareAction to keep or remove the share action.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * A single Toast is reused by showToast, so quick taps on the mode indicators replace the text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Toggled by the blinkController runnable on every tick. It chooses whether the next tick
	 * shows or hides the current time.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the no-argument Handler constructor while the activity is built, so it posts to
	 * that thread's looper. The track-info callbacks use it to reach the UI thread.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBindRequested is set as soon as bindService is called, and serviceBound is set once
	 * the connection arrives. onStop unbinds when either is set, so a bind still in progress is
	 * also released, and onStart binds only when both are clear.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Cancelled and dropped in onStop, so a sync never outlives the started state.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheController cacheController;

	/**
	 * Cleared in onCreate. While it is true, refreshList or onServiceConnected starts track 0,
	 * whichever runs first with both a playlist and a service, and then clears it.
	 */
	private boolean pendingStartPlayback;

	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction keeps the refresh item in the options menu. playlistExpandable chooses the
	 * manager-based loading path. startProgressWhenReady remembers a spinner request made before
	 * the menu item existed. All three are saved in onSaveInstanceState.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean startProgressWhenReady;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int lastRotation = -1;
	private int toolbarSwatchColor;

	/**
	 * Both colors are reset by applyThemeColors from the toolbar theme or from a swatch. The
	 * active color tints controls that are on, and the inactive color tints shuffle and repeat
	 * when they are off.
	 */
	private int iconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;

	/**
	 * The sound type (1, 2 or 3) and the track waiting on a permission. Both are set together, -1
	 * means nothing is pending, and every cancel, denial or completion clears both.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The last text passed to setTrackTitle. It is saved in the instance state and compared with
	 * the no-track string to decide whether a title should be blanked.
	 */
	private String statusText;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**************************************************************************************************************************/

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by the shared checker, which is passed this
		// activity and the string "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio262931_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**************************************************************************************************************************/
	/**************************************************************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio262931_activity_title);

		// The control bar comes from a stub. If inflation returns no view, the stub is hidden so
		// no empty space is left.
		ViewStub v = (ViewStub) findViewById(R.id.music_controls);
		if (v != null) {
			v.setLayoutResource(R.layout.music_controls);
			v.setInflatedId(View.NO_ID);
			if (v.inflate() == null) {
				// couldn't inflate, hide
				v.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because updatePlayPauseButtons switches
		// their visibility. The other controls only need their click listener set.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The recycler is assumed to exist in audio_main. Later code calls
		// recyclerView.getAdapter() without checking for null.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeIndex is filled once, and it selects the source name used in the share text when
		// nothing more specific is known.
		if (themeIndex == -1) {
			themeIndex = AppColors.getDefaultIndex(this);
		}

		// fetchingTrackInfo is true after a recreation if a track-info fetch was running or the
		// info dialog was open. Either case makes the playlist load below pass a maximum age of 0.
		boolean fetchingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys read here must match those written in onSaveInstanceState, including the
			// "LastBad7Html" spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			fetchingTrackInfo = gettingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The saved title is shown again right away, before the service reconnects.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			fetchingTrackInfo = false;
		}

		pendingStartPlayback = false;
		// When the manager is not already loading, this activity chooses how to get its list.
		// Otherwise the manager's broadcasts will deliver it, and only the flags and the spinner
		// are restored.
		if (!Audio262931_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio262931_track_types,
					R.array.Audio262931_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Expandable lists are requested from the manager with a maximum age of
				// DateUtils.DAY_IN_MILLIS (86,400,000 ms), or 0 while track info is being shown or
				// fetched. The answer arrives in PlaylistManagerReceiver.
				loadPlaylistFile(!this.showingTrackInfo && !fetchingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// A list that is not expandable is built here from the four resource arrays, using
				// the stored modes, and shown at once with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id string is given to the builder in expandPlaylistFromResources, so a
				// list built on either path carries the same id.
				builder.playlistId = "Audio262931/playlist_739678_417767_262931";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
						R.array.Audio262931_track_files,
						R.array.Audio262931_track_titles,
						R.array.Audio262931_track_descriptions,
						R.array.Audio262931_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.playlistMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.activityClassName = this.getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else {
			// During a load still running from before, a fresh start recomputes both flags. A
			// restored state keeps the values read from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio262931_track_types,
						R.array.Audio262931_track_files);
			}
			if (Audio262931_PlaylistManager.isExpanding(this)) {
				// startRefreshAnimation only records the request if the menu does not exist yet,
				// and onCreateOptionsMenu then starts the spinner.
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/*************************/

		AdManager.setupAdLayout(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the icon colors from the toolbar theme.
		// onToolbarSwatchReady later calls it with a real color.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled, the share item is always shown as an action with the share
		// icon. Otherwise it is removed.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable lists. If a spinner was requested before the
		// menu existed, it is started now that refreshMenuItem is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so the checked shuffle and repeat entries always follow
		// the stored modes. Any shuffle mode other than SEQUENTIAL checks "on".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistMode shuffleMode = loadShuffleMode();
				int shuffleSubItem = (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(shuffleSubItem);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Off is preselected, so a repeat mode outside the three cases still checks the
				// off entry.
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					repeatId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				}
				MenuItem repeatSubItem = subMenu.findItem(repeatId);
				if (repeatSubItem != null) {
					repeatSubItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
		// The list position is saved first so that refreshList scrolls back to it once the
		// expanded playlist arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylistFromResources();
			handled = true;
			break;
		// The shuffle cases leave handled false, so these items also go on to the superclass after
		// the mode is set.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat entries act only when a playlist exists. Without one, the item falls through
			// to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			// This entry always answers with the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			{
				// The share text is chosen in order. First, a track loaded in the service gives
				// "listening to <title>", plus its URI when it is remote. Next comes describeItem
				// of the playlist's current item. Last comes the source name. For example, a
				// remote track titled "T" at uri U gives listening_to("T") + " " + U.
				String title = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String musicTitle = audioService.getNowPlayingText();
					if (musicTitle != null && musicTitle.length() > 0) {
						String noTrackText = Audio262931.this.getString(R.string.no_track);
						if (!musicTitle.equals(noTrackText)) {
							title = getString(R.string.listening_to, musicTitle);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = describeItem(playlist.getCurrentItem());
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppColors.getSourceName(this, themeIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				handled = true;
			}
			break;
		case R.id.stop:
			{
				if (audioService != null) {
					// Stopping goes through a start-service intent carrying the service's own stop
					// action, the same way onClick sends play, pause and stop.
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, Audio262931.this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
			}
			break;
		}
		// The superclass sees the item only when no case above handled it.
		handled = handled || super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int track) {
		if (playlist != null) {
			if (playlist.isValidIndex(track)) {
				AudioItem item = playlist.getItem(track);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, track, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (allowRingtone && hasTelephony()) {
					menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
				}
				if (allowNotificationSound) {
					menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
				}
				if (allowAlarmSound) {
					menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (allowShare) {
					menu.add(4, track, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int track = item.getItemId();
		if (track != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						gettingTrackInfoItem = audioItem;
						// Dialog 3 is the progress dialog. onPrepareDialog for id 3 reads
						// gettingTrackInfoItem and starts the fetch, so that field must be set
						// before showDialog.
						showDialog(3);
					}
				}
				break;
			case 1: // ringtone
				if (allowRingtone) {
					// When system settings can be written, the save goes on to the storage
					// permission check. Otherwise requestWriteSettings asks first, and
					// onActivityResult resumes the save with the stored pending pair.
					if (canWriteSettings()) {
						startPermissionCheckedSave(1, track);
						break;
					}
					requestWriteSettings(1, track);
				}
				break;
			case 2: // notification sound
				if (allowNotificationSound) {
					if (canWriteSettings()) {
						startPermissionCheckedSave(2, track);
						break;
					}
					requestWriteSettings(2, track);
				}
				break;
			case 3: // alarm sound
				if (allowAlarmSound) {
					if (canWriteSettings()) {
						startPermissionCheckedSave(3, track);
						break;
					}
					requestWriteSettings(3, track);
				}
				break;
			case 4: // share
				if (allowShare) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null) {
							String title = describeItem(audioItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, AppColors.getSourceName(this, themeIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Only cacheable items that are not live streams are downloaded. The bound cache
			// service is used directly if connected. Otherwise AudioCacheService is started with a
			// DOWNLOAD intent, and AUTOPLAY true asks for playback once the download ends.
			case 11: // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			// Same as group 11, with autoplay false on both paths.
			case 12: // download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service. Without it, nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			// Groups 14 and 15 both start the chosen track through playTrack.
			case 15: // play
				playTrack(track);
				break;
			case 16: // pause
				// Pause acts only when the service's playlist matches this one and the chosen row
				// is the current track. Auto-start is turned off first, and the pause goes out as
				// an intent.
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, Audio262931.this, audioService.getClass()));
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, Audio262931.this, audioService.getClass()));
					}
				}
				break;
			// Resetting the current track of the service's playlist seeks to 0 and zeroes its
			// cached progress. Any other track only has its cached progress zeroed, and that needs
			// the cache service. The rows are redrawn only when something changed.
			case 18: // reset progress
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(track), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(track), 0);
						changed = true;
					}
					else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy of the item, either directly or through a DELETE intent when
			// the cache service is not bound.
			case 19: // delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the share text "<title> (<artist>, <album>, <year>) <uri>", dropping the empty parts
	 * and adding the URI only for remote items. For example, title T, artist A, no album and year
	 * Y give "T (A, Y)". Without a title, the URI alone is used, or an empty string. The result is
	 * always wrapped in the listening_to format.
	 */
	private String describeItem(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", ";
							title += album;
						}
						if (haveYear) {
							title += ", ";
							title += year;
						}
					}
					else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", ";
							title += year;
						}
					}
					else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				String link = item.uri;
				if (link != null && link.length() > 0) {
					title = item.uri;
				}
				else {
					title = "";
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio262931_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The blinking stops with the screen. onServiceConnected starts it again while the
		// service is paused on this playlist.
		blinkController.stop();
		// The blinking may have left the time hidden, so it is forced visible before the screen
		// stops.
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

		// The cached views are dropped. The next updateSeekBar finds trackTitleView null and reads
		// the now-playing text from the service again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags that the activity is being recreated with a retained instance. onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Storing the first fully visible row here lets refreshList scroll back to it when the
		// list is rebuilt.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {	// called when home was pressed so activity moved to background
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettings. If writing settings is now allowed,
		// the pending save resumes. Otherwise the pending pair is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					startPermissionCheckedSave(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable list, the manager's last status decides the refresh. EXPANDED
		// rebuilds from resources, SAVED reloads the file with a one-day maximum age, and any
		// other status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistState = Audio262931_PlaylistManager.readStatus(this);
			if (playlistState == PlaylistStatus.EXPANDED) {
				expandPlaylistFromResources();
			}
			else if (playlistState == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**************************************************************************************************************************/
	/**************************************************************************************************************************/

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The bind happens only once per start. The intent carries the START action and player
		// type 0, and BIND_AUTO_CREATE creates the service if needed.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.audio.action.START",
					null, Audio262931.this, AudioService.class);
			intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start with a filter naming its actions plus the
		// default category. onStop unregisters and nulls it, so the next onStart registers it
		// again.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.peltabex.misharirashid.surahdanterjemahan.broadcast.STATE_CHANGED");
			filter.addAction("com.peltabex.misharirashid.surahdanterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.peltabex.misharirashid.surahdanterjemahan.broadcast.POSITION_CHANGED");
			filter.addAction("com.peltabex.misharirashid.surahdanterjemahan.broadcast.TRACK_CHANGED");
			filter.addAction("com.peltabex.misharirashid.surahdanterjemahan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the seek bar, times and buttons in line with a service that may already be bound.
		updateSeekBar();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play first hands the service this playlist, then sends the play action with the
			// playlist's current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
							null, Audio262931.this, audioService.getClass());
					int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.TRACK_INDEX", track);
					serviceIntent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
							null, Audio262931.this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, Audio262931.this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, the command goes to the service. Otherwise
				// only the list's own current index moves and the rows are redrawn, with no
				// playback.
				if (isServicePlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(),
							null, Audio262931.this, audioService.getClass());
					startService(serviceIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio262931.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(),
							null, Audio262931.this, audioService.getClass());
					startService(serviceIntent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio262931.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
				// the new state.
				Playlist.PlaylistMode currentMode = loadShuffleMode();
				if (currentMode == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves the repeat mode one step through the cycle OFF → ONE_TRACK →
				// ALL_TRACKS → OFF, with a toast for each step.
				Playlist.RepeatMode mode = loadRepeatMode();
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
			}
		}
	}

	// type: 1 = ringtone, 2 = notification sound, 3 = alarm sound (also used as the permission request code)
	private void startPermissionCheckedSave(int type, int track) {
		pendingPermissionType = type;
		pendingTrackIndex = track;
		final int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: // Cancel
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE: // Request
								// pendingPermissionType still equals type here, so the request
								// code maps back to the sound type in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio262931.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else {
			switch (type) {
			case 1:
				setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public final void onTrackClick(int track) {
		// Negative positions, such as a row with no position, are ignored.
		if (track >= 0) {
			playTrack(track);
		}
	}

	private void showConfirmDialog(String message,
								  DialogInterface.OnClickListener listener,
								  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Below Android M, writing system settings needs no runtime grant, so the result stays
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager= (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
		// counts as none.
		hasTelephony = (telephonyManager==null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}

	/**
	 * Opens the system screen for write-settings access for this package. Request code 50 brings
	 * the answer back to onActivityResult.
	 */
	private void requestWriteSettings(int type, int track) {
		pendingPermissionType = type;
		pendingTrackIndex = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.peltabex.misharirashid.surahdanterjemahan"));
							startActivityForResult(intent, 50);
						}
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * The checks run in this order: external storage mounted, playlist present, valid index, not a
	 * live stream, and telephony present for ringtones. Each failure shows its own toast. Only
	 * when every check passes is SetRingtoneService started with the item, the playlist's audio
	 * folder and the sound type.
	 */
	private void setTrackAsSound(int track, int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(track)) {
					audioItem = playlist.getItem(track);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(Audio262931.this, message, Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio262931.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(Audio262931.this, SetRingtoneService.class);
							intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(Audio262931.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio262931.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(Audio262931.this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types used by this activity have a name. Any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName = null;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = 
				new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The track-info state is saved and restored across recreation. lastBadHtml is volatile, so a
	 * value written on any thread is visible to reads on the UI thread.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;

	/**
	 * True for any non-null value that differs from the last one recorded. A null value always
	 * gives false.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Clears the task fields at once, then posts the work to the UI thread, where the progress
	 * dialog is removed and the info fields are filled before dialog 2 is shown. A null or empty
	 * result gives the item title alone. Otherwise a song title S is appended after a blank line,
	 * and five status lines follow: online state, listeners, peak, maximum and bitrate.
	 */
	private void showTrackInfo(final AudioItem audioItem, final PlaybackResult result) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					if (result == null || result == PlaybackResult.empty()) {  // no stream metadata
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else {  // stream metadata including listener stats
						String separator = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + separator + separator + result.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
						StringBuilder builder = new StringBuilder();
						builder.append(result.status != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								.append(separator)
								.append(getString(R.string.metadata_current_listeners,
										Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
								.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
								.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
								.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));
						trackInfoShoutcast = builder.toString();
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections for every fetched item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackInfoTitleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							trackInfoTitleView.setText(trackInfoTitle);
						}
						else {
							trackInfoTitleView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (trackInfoArtistView != null) {
							trackInfoArtistView.setText(trackInfoArtist);
							trackInfoArtistView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (trackInfoArtistView != null) {
							trackInfoArtistView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (trackInfoAlbumView != null) {
							trackInfoAlbumView.setText(trackInfoAlbum);
							trackInfoAlbumView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (trackInfoAlbumView != null) {
							trackInfoAlbumView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (trackInfoYearView != null) {
							trackInfoYearView.setText(trackInfoYear);
							trackInfoYearView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (trackInfoYearView != null) {
							trackInfoYearView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (trackInfoShoutcastView != null) {
							trackInfoShoutcastView.setText(trackInfoShoutcast);
							trackInfoShoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (trackInfoShoutcastView != null) {
							trackInfoShoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (trackInfoDescriptionView != null) {
							trackInfoDescriptionView.setText(trackInfoDescription);
							trackInfoDescriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so that it runs after the description text
								// has been laid out. Done at once, the offset could be clipped to
								// the old content height.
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
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (trackInfoDescriptionView != null) {
							trackInfoDescriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3) {
			// For dialog 3, the kind of item chooses the fetch. A live stream uses
			// MetadataFetchTask, an asset uses AssetInfoTask with a descriptor from the
			// AssetManager, and any other item uses FileInfoTask with its URI. Each path ends in
			// showTrackInfo or in an error toast.
			final AudioItem audioItem = gettingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A live stream whose uri equals the last uri recorded by
					// messageDownloaded skips the fetch and is shown without stream data.
					if (isNewHtml(audioItem.uri)) {
						gettingTrackInfoItem = audioItem;
						TrackInfoStatusListener completionListener = new TrackInfoStatusListener() {
							@Override
							public void infoFetched(final PlaybackResult result) {
								showTrackInfo(audioItem, result);
							}
	
							@Override
							public void messageDownloaded(String streamUri) {
								lastBadHtml = streamUri;
							}
	
							@Override
							public void errorOccurred(final String errorMessage) {
								gettingTrackInfoItem = null;
								trackInfoTask = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											Toast.makeText(Audio262931.this, errorMessage, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(completionListener);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.uri });
					}
					else {
						showTrackInfo(audioItem, PlaybackResult.empty());
					}
				}
				else {
					gettingTrackInfoItem = audioItem;
					final TrackInfoStatusListener completionListener =
						new TrackInfoStatusListener() {
							@Override
							public void infoFetched(final PlaybackResult result) {
								// Non-stream results are dropped and null is passed on, so only
								// the item's own title and description appear.
								showTrackInfo(audioItem, null);
							}
	
							@Override
							public void messageDownloaded(String streamUri) {
							}
	
							@Override
							public void errorOccurred(final String errorMessage) {
								gettingTrackInfoItem = null;
								trackInfoTask = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											Toast.makeText(Audio262931.this, errorMessage, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};

					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(completionListener);
						trackInfoTask = task;
						try {
							String assetPath = audioItem.uri;
							String folder = playlist != null ? playlist.audioFolder : null;
							if (folder != null && !"".equals(folder)) {
								// A non-empty audio folder is prefixed to the asset path, for
								// example folder "audio" and uri "a.mp3" give "audio/a.mp3".
								assetPath = folder + "/" + assetPath;
							}
							AssetManager assets = getAssets();
							AssetFileDescriptor afd = assets.openFd(assetPath);
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e) {
							// If the asset cannot be opened, the info dialog still appears, with
							// only the item's own fields.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					}
					else {
						FileInfoTask task = new FileInfoTask(completionListener);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			}
			else {
				// Without a selected item, the progress dialog is removed and an error toast is
				// shown, both posted to the UI thread.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio262931.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * The current index is set first so the adapter and the service see the same track. The item
	 * is read from the adapter and playback needs a service reference. If the service is not bound
	 * yet, it is bound with the same play intent, and onServiceConnected updates the controls.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		AudioItem audioItem = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			audioItem = playlistAdapter.getItem(track);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(),
					null, Audio262931.this, audioService.getClass());
				intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.TRACK_INDEX", track);
				startService(intent);
				trackTitleView = null;  // clear this so the title is read from the service again
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * The playlist is handed to the manager through its static current-playlist slot, and the
	 * intent carries only the file name. The receiver reads the same slot back after a load or
	 * expansion.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.action.SAVE", null, Audio262931.this, Audio262931_PlaylistManager.class);
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME", "Audio262931_playlist.json");
		Audio262931_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The mode is applied to the shown list and to the service's list, each shuffled at most once.
	 * The mode name is committed to preferences, where loadShuffleMode and onPrepareOptionsMenu
	 * read it. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				// Only shuffle the service's list if it's not a copy of the shown list
				if (playlist == null || !serviceList.hasSameItems(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service receives the mode through its own setter, and the shown list through its field.
	 * Then the indicator, the stored preference and an optional toast follow, as in
	 * setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private boolean isServicePlayingPlaylist() {
		// Checks only that the service holds a matching playlist, not that anything is playing.
		// Most UI updates are gated on it so that other lists' playback does not affect this
		// screen.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * When the receiver calls this, the playlist field already holds loadedPlaylist. If the
	 * service's list is not equal to it and does not match it, the method returns and the service
	 * is left alone. Otherwise the service's current track is located in the loaded list, by
	 * index, then by item, then by URI, and made current. The loaded list takes the service's
	 * playback state and is given to the service.
	 */
	private void onPlaylistLoaded(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkConsistency();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.matches(loadedPlaylist)) {
						return;
					}
					// Try to find the current track in the newly loaded list and make it the current track
					int currentServiceIndex = serviceList.getCurrentIndex();
					if (currentServiceIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentServiceIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentServiceIndex = loadedPlaylist.indexOf(currentItem);
							if (currentServiceIndex == -1) {
								currentServiceIndex = loadedPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							currentServiceIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentServiceIndex)) {
						loadedPlaylist.setCurrentIndex(currentServiceIndex);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * The adapter is created once and afterwards only pointed at the new playlist. The list then
	 * scrolls to the index stored by saveListPosition, 0 when none is stored. A pending start
	 * plays track 0 when the service is stopped, or paused on a different playlist.
	 */
	private void refreshList() {	// call after expanded playlist
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio262931));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingStartPlayback && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				pendingStartPlayback = false;
			}
		}
	}

	/**
	 * The stored name defaults to SEQUENTIAL, and valueOf throws if an unknown name was stored.
	 * The fallback chain of playlist, then service, then SEQUENTIAL runs only when no preferences
	 * object is returned.
	 */
	private Playlist.PlaylistMode loadShuffleMode() {
		Playlist.PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			}
			else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
			else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Works like loadShuffleMode, with OFF as the default stored name and REPEAT_MODE as the key.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Stores the first fully visible row, and with a playlist also its player state name and
	 * current index, in this activity's private preferences. refreshList reads listIndex back.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, so 0 is stored instead.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the active tint. SEQUENTIAL and any
	 * other mode restore the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon,
	 * told apart only by the active or inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**************************************************************************************************************************/

	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio262931 activity;

		@Override
		protected final Object doInBackground(final Object... params) {
			boolean anyChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Storage access and the auto-download setting are read once per run, so a change
				// during the loop takes effect only on the next sync.
				boolean haveAccess = CacheSettings.isStorageAvailable();
				boolean allowDownload = CacheSettings.isAutoDownloadEnabled();
				Playlist playlist = activity.playlist;
				if (activity.audioService != null) {
					boolean isAudioServicePlaylist = playlist.matches(activity.audioService.getPlaylist());
					// With the service on this playlist, its current item marks the row being
					// played. Otherwise AudioItem.empty() is compared, so isCurrent depends on how
					// isSameItem treats that empty item.
					AudioItem currentItem = isAudioServicePlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameItem(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								boolean isDownloaded = cacheItem.downloaded;
								// a downloaded flag is only kept if the cached file still exists
								if (isDownloaded && !(haveAccess
										&& activity.audioCacheService != null
										&& uri != null
										&& uri.length() > 0
										&& new File(activity.audioCacheService.getItemPath(uri)).exists())) {
									activity.audioCacheService.setItemDownloaded(uri, false);
									anyChanged = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading only when CacheSettings allow
								// it and the item is downloadable and not a live stream.
								if (allowDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri, false, false);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// A record still marked PLAYING or STREAMING is reset to
									// STOPPED unless it is the current item of the service's
									// matching playlist.
									if (!isAudioServicePlaylist || !isCurrent) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										anyChanged = true;
									}
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused. A stopped service leaves the
							// record unchanged.
							if (isAudioServicePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										anyChanged = true;
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										anyChanged = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									anyChanged = true;
								}
							}

						}
					}
				}
				else {
					// Without a service, only the downloaded flags are checked against the files
					// on disk.
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								boolean isDownloaded = cacheItem.downloaded;
								if (isDownloaded && !(haveAccess
										&& activity.audioCacheService != null
										&& uri != null
										&& uri.length() > 0
										&& new File(activity.audioCacheService.getItemPath(uri)).exists())) {
									activity.audioCacheService.setItemDownloaded(uri, false);
									anyChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(anyChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled sync does not redraw, even when records were changed before the cancel.
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**************************************************************************************************************************/

	private void expandPlaylistFromResources() {
		final Context context = getApplicationContext();
		Intent intent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.action.EXPAND",
				null, context, Audio262931_PlaylistManager.class);
		// The manager receives a playlist built without fromResources, holding only key, modes and
		// activity name. The tracks come from the resource arrays passed below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio262931/playlist_739678_417767_262931";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Audio262931_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio262931_track_files);
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio262931_track_titles);
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio262931_track_descriptions);
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio262931_track_types);
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME", "Audio262931_playlist.json");
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read the saved JSON file under the given maximum age. The reply is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylistFromResources.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("com.peltabex.misharirashid.surahdanterjemahan.Audio262931.PlaylistManager.action.LOAD", null, this, Audio262931_PlaylistManager.class);
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.FILENAME", "Audio262931_playlist.json");
		intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			// The refresh icon is replaced by an indeterminate progress view until
			// stopRefreshAnimation clears the action view.
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			// the menu isn't ready yet, start once it is created
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing the flag as well keeps a spinner request from a deferred start from firing once the
	 * menu is built.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**************************************************************************************************************************/

	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * On connect, the service reference is taken from the binder. If the service's non-empty
	 * playlist matches this one, that instance replaces the shown list and the adapter. If the
	 * service has no playlist or an empty one, it is given this playlist. A pending start then
	 * plays track 0, and the indicators are redrawn from preferences.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			if (isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that does not match this one is left in place, so
				// playback from another list continues untouched.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.matches(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				if (pendingStartPlayback) {
					playTrack(0);
					pendingStartPlayback = false;
				}
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. The audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service reference is kept and its records are loaded from this
	 * activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.requestLoad("Audio262931_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheController = null;
		}
	};

	// blinks the current time while paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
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
	 * With -1, the icon color becomes the toolbar theme's primary text color. Otherwise the given
	 * color is used as is. The inactive color is derived from the theme's secondary text color.
	 * Shuffle and repeat start with the inactive tint until their indicators are updated.
	 */
	private void applyThemeColors(int toolbarThemeColor) {
		int toolbarTheme;
		if (toolbarThemeColor == -1) {
			toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		}
		else {
			iconColor = toolbarThemeColor;
		}
		inactiveIconColor = iconColor;
		toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), iconColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int secondaryColor, int textColor) {
		// A secondary color of -1 leaves the bar's background unchanged. The text color is applied
		// either way, and -1 falls back to the theme colors.
		if (secondaryColor != -1) {
			toolbarSwatchColor = secondaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * The seek bar is looked up on every call and enabled only while the service holds this
	 * playlist. With a loaded track, it gets the duration as its maximum and shows the position
	 * and total time, and the progress updater starts while playing. User drags seek only while
	 * the service is still on this playlist, but the time text follows the thumb either way.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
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
					public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar sb) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar sb) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
	 * and the service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isServicePlaying) {
		boolean servicePlaying = isServicePlaying && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (servicePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (servicePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The view is looked up lazily and kept, so a layout without it simply leaves the text unset.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is recorded even when the view is missing, so the saved state and the
		// no-track checks still see the latest title.
		this.statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
}
