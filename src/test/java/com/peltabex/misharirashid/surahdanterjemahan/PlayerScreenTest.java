/*
 * Runs each of five player activities, loaded by class name from the parameter, against one real
 * AudioService and the screen's own playlist manager. It clicks rows, buttons and menu items, then
 * checks the service state and the visible controls. Robolectric only records startService calls,
 * so after every user action deliver passes the recorded intents to the manager or the service.
 * setUp creates the service and registers its binder so that bindService reaches it, then opens
 * the screen. tearDown closes the screen and clears the JVM-wide proxy settings.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collection;

/** The five player screens, each driven as a user would, with the real manager and service. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * name = "{0}" labels each run with its screen's class name, and each row of the array becomes
     * the constructor's argument.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio258575"}, {"Audio258583"}, {"Audio258586"},
                {"Audio258598"}, {"Audio262931"}});
    }

    private final String screen;
    private Application app;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PlayerScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = startService(app);
        controller = open(app, service, screen);
        activity = controller.get();
    }

    @After
    public void tearDown() {
        close(controller);
    }

    /**
     * Opens the screen after its playlist manager answered. The web host of the playlists is never
     * reached, whatever runs on this machine: every HTTP request goes to a proxy port where nothing
     * listens, until close.
     */
    static ActivityController<? extends Activity> open(Application app, AudioService service, String screen)
            throws Exception {
        // Port 0 lets the system choose a free loopback port. The socket closes when the try block
        // ends, leaving the proxy pointed at a port with no listener.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
            // An empty nonProxyHosts overrides the JVM default, which skips the proxy for
            // localhost, so local URLs hit the dead port too.
            System.setProperty("http.nonProxyHosts", "");
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(PlayerScreenTest.class.getPackage().getName() + "." + screen)
                        .asSubclass(Activity.class)).setup();
        // Whatever the screen started while opening, including its playlist manager request, is
        // handled before the controller is returned.
        deliverStartedServices(app, service);
        return controller;
    }

    static void close(ActivityController<? extends Activity> controller) {
        // The proxy properties are global to the JVM and would otherwise leak into later tests.
        controller.pause().stop().destroy();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    /** Every track plays for a minute; binding reaches this service. */
    static AudioService startService(Application app) {
        // Sixty seconds per track. The seek bar's maximum of 60000 and the 61-second idle below
        // both depend on this value.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // bindService then hands every ServiceConnection this same instance's binder, so the
        // screen and the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));
        return service;
    }

    /** Hands the intents the screen started to the playlist manager and the service, as Android would. */
    static void deliverStartedServices(Application app, AudioService service) throws Exception {
        // Draining the looper first lets work posted by the screen record its startService calls
        // before the loop reads them.
        ShadowLooper.idleMainLooper();
        // The looper is drained again after each intent, because handling one can lead to more
        // being started. The loop ends once none are left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            String name = intent.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager")) {
                Class<?> managerClass = Class.forName(name);
                // Each manager intent gets a new instance, built with that intent.
                IntentService manager = (IntentService) Robolectric
                        .buildService(managerClass.asSubclass(IntentService.class), intent).create().get();
                Method handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                // onHandleIntent is called by reflection on the test thread, so it finishes before
                // the loop continues instead of running on IntentService's worker thread.
                handle.invoke(manager, intent);
            }
            else if (name.equals(AudioService.class.getName())) {
                // Intents for any other component are consumed and ignored.
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private void deliver() throws Exception {
        deliverStartedServices(app, service);
    }

    private int res(String type, String name) {
        // getIdentifier returns 0 when no resource of that type and name exists.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) recycler().getAdapter();
    }

    private View row(int position) {
        RecyclerView recycler = recycler();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        // Measuring and laying out at 480 x 2000 creates the view holders.
        // findViewHolderForAdapterPosition gives null for a row that is not laid out.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        deliver();
    }

    private void clickMenu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        deliver();
    }

    private MenuItem toolbarItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private String sentText() {
        // Each call consumes one recorded activity intent, so two shares need two calls.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String saved(String key) {
        // The screens save their shuffle and repeat choices here, under the PLAYLIST_MODE and
        // REPEAT_MODE keys.
        return app.getSharedPreferences("com.peltabex.misharirashid.surahdanterjemahan.AudioActivity",
                Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void opensWithItsTitleAndThePlaylistRows() {
        assertEquals(app.getString(res("string", screen + "_activity_title")),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // the feed's host is not reached here: it is left out, the other entries stay
        String[] types = app.getResources().getStringArray(res("array", screen + "_track_types"));
        String[] titles = app.getResources().getStringArray(res("array", screen + "_track_titles"));
        int expected = 0;
        for (String type : types) {
            // Each podcast entry counts 0 and every other entry 1. With three files and one
            // podcast, for example, three rows are expected.
            expected += "podcast".equals(type) ? 0 : 1;
        }
        assertEquals(expected, adapter().getItemCount());
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        // Asking for the position one past the last row gives null rather than an exception.
        assertNull(adapter().getItem(expected));
    }

    @Test
    public void rowTapPlaysAndTheControlsFollowTheService() throws Exception {
        // The seek bar stays disabled until a track is playing.
        assertFalse(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled());
        row(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getNowPlayingText(), text(R.id.track_title));
        assertTrue(text(R.id.track_title).contains(adapter().getItem(1).title));
        // 60000 ms is the duration that startService gave every source.
        assertEquals(TimeFormatter.format(60000), text(R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(60000, seekBar.getMax());
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_now_playing).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        // dragging the thumb seeks
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // The listener is called directly with fromUser true, and the seek it triggers is posted,
        // so the looper must run before the position is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals(TimeFormatter.format(30000), text(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(visible(R.id.pause));

        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        // Next from 1 gives 2 and previous returns to 1, which holds in the order the playlist
        // starts in.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getNowPlayingText(), text(R.id.track_title));


        clickMenu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(visible(R.id.play));
        // Stopping resets both the seek bar and the elapsed time.
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheIconShowTheirToastAreSavedAndReachTheService() throws Exception {
        View shuffle = activity.findViewById(R.id.indicator_shuffle);
        View repeat = activity.findViewById(R.id.indicator_repeat);
        // The filter before any click is the inactive look, compared again after each mode is
        // turned off from the menu.
        ColorFilter inactive = ((android.widget.ImageView) shuffle).getColorFilter();

        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(inactive, ((android.widget.ImageView) shuffle).getColorFilter());
        assertEquals("SHUFFLE", saved("PLAYLIST_MODE"));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        clickMenu(R.id.shuffle_mode_off);
        assertEquals(inactive, ((android.widget.ImageView) shuffle).getColorFilter());
        assertEquals("SEQUENTIAL", saved("PLAYLIST_MODE"));
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());

        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertNotEquals(inactive, ((android.widget.ImageView) repeat).getColorFilter());
        assertEquals("ONE_TRACK", saved("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // A second tap moves from one track to all tracks, as its toast shows. Only the first
        // tap's saved value is checked.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        clickMenu(R.id.repeat_mode_off);
        assertEquals(inactive, ((android.widget.ImageView) repeat).getColorFilter());
        assertEquals("OFF", saved("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenRow() throws Exception {
        row(0).performClick();
        deliver();
        clickMenu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, service.getNowPlayingText()), sentText());

        int remote = 0;
        // Takes the first row that is remote but not a live stream, the kind whose context menu
        // offers sharing here.
        while (!adapter().getItem(remote).isRemote() || adapter().getItem(remote).type.isLiveStream()) {
            remote++;
        }
        AudioItem item = adapter().getItem(remote);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's context menu is built into a real menu and then searched by title, because the
        // share item's id is not used here.
        row(remote).createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(R.string.audio_context_menu_share).equals(menu.getItem(i).getTitle().toString())) {
                share = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(share);
        // With a title "T" and uri "U" the text is "T U". An empty title leaves only "U".
        String described = item.title.isEmpty() ? item.uri : item.title + " " + item.uri;
        assertEquals(app.getString(R.string.listening_to, described), sentText());
    }

    @Test
    public void goToCurrentTrackAndTheSettingsEntry() throws Exception {
        clickMenu(R.id.goto_current_track);
        // Nothing has played yet, so there is no track to jump to.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        assertEquals(app.getString(R.string.options_menu_preferences), toolbarItem(R.id.preferences).getTitle());
        clickMenu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerOnUntilExpanded() throws Exception {
        assertNull(toolbarItem(R.id.refresh).getActionView());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // While expanding, the refresh item shows a spinner as its action view. It is cleared once
        // the expanded answer arrives.
        assertNotNull(toolbarItem(R.id.refresh).getActionView());
        // peek leaves the intent recorded, so deliver still hands it to the manager.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertTrue(expand.getAction().endsWith("action.EXPAND"));
        deliver();
        assertNull(toolbarItem(R.id.refresh).getActionView());
        assertTrue(adapter().getItemCount() > 0);
    }

    @Test
    public void recreatingKeepsWhatTheSavedStateHolds() throws Exception {
        int remote = 0;
        while (!adapter().getItem(remote).isRemote()) {
            remote++;
        }
        // Setting this source's data throws the IOException, and its message then shows as the
        // track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(adapter().getItem(remote).uri),
                new IOException("unreachable"));
        row(remote).performClick();
        deliver();
        assertEquals("unreachable", text(R.id.track_title));
        controller.recreate();
        activity = controller.get();
        // The recreated screen's own start intents are delivered before the title is read again.
        deliver();
        assertEquals("unreachable", text(R.id.track_title));
    }

    @Test
    public void comingBackAfterTheTrackEndedMarksTheTrackNowPlaying() throws Exception {
        row(1).performClick();
        deliver();
        // Pausing and stopping the screen takes it away while the service keeps playing.
        controller.pause().stop();
        deliver();
        // track 2 ends while the screen is away; the service goes on to the next one
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        // 61 seconds passes the 60-second track, so the service has moved on to the next title.
        assertEquals(adapter().getItem(2).title, service.getNowPlayingText());
        controller.restart().resume();
        deliver();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // Resuming must mark row 2, the track that took over, not the row that was tapped.
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_now_playing).getVisibility());
    }
}
