/*
 * Runs once per player screen and checks the "Track info" path: a progress dialog appears, a
 * TrackInfoTask fetches the info, and an info dialog follows. Each test builds the screen against
 * a started AudioService and a local HttpServer whose /7.html returns statusPage, optionally held
 * back by the answer latch. Live-stream tests swap the activity's private playlist for a single
 * stream on that server. The task is found by its field type and polled until FINISHED while the
 * main looper is idled.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** The context menu's "Track info" of each screen: progress dialog, task, info dialog. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return PlayerScreenTest.screens();
    }

    private final String screen;
    private Application app;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private HttpServer server;
    /** The body of the stand-in stream's /7.html. */
    private volatile String statusPage;
    /**
     * Counts hits on /7.html, so a test can prove the page was fetched only once.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /** The status page is sent once this is open. */
    private volatile CountDownLatch answer = new CountDownLatch(0);

    public TrackInfoTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AudioService service = PlayerScreenTest.startService(app);
        // Screen names are simple class names in the test's own package, built through the full
        // setup lifecycle.
        controller = Robolectric.buildActivity(
                Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup();
        activity = controller.get();
        // Handing the service the screen's queued starts before any test runs lets the screen's
        // playlist be in place.
        PlayerScreenTest.deliverStartedServices(app, service);
        // Port 0 again; the handler blocks on answer, then sends statusPage encoded as ISO-8859-1
        // with its exact byte length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            try {
                answer.await();
            }
            catch (InterruptedException e) {
                // The handler may only throw IOException, so the interrupt is wrapped.
                throw new RuntimeException(e);
            }
            byte[] body = statusPage.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // The activity is taken through pause, stop and destroy before the server stops.
        controller.pause().stop().destroy();
        server.stop(0);
    }

    /** Replaces the loaded playlist by one live stream at uri, titled "Radio". */
    private void playLiveStreamAt(String uri) throws Exception {
        // getDeclaredField looks only in the screen's own class, so "playlist" must be declared
        // there. The four one-element arrays run in parallel, and "On air" is expected back as the
        // description.
        Field field = activity.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        field.set(activity, new Playlist.PlaylistBuilder(screen + "/live", "Live")
                .addTracks(new String[] {uri}, new String[] {"Radio"}, new String[] {"On air"},
                        new String[] {"live"}).build());
    }

    private String liveUri() {
        // Only /7.html is served on this host and port; the single count in statusRequests shows
        // the task's status request goes there.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /** Picks "Track info" for the track; returns the task it started, if any. */
    private TrackInfoTask<?> trackInfo(int track) throws Exception {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        return task();
    }

    private TrackInfoTask<?> task() throws Exception {
        // Finds the task by exact field type, not by name. A null value means the screen holds no
        // task, as after a cancel or a reused answer.
        for (Field field : activity.getClass().getDeclaredFields()) {
            if (field.getType() == TrackInfoTask.class) {
                field.setAccessible(true);
                return (TrackInfoTask<?>) field.get(activity);
            }
        }
        throw new AssertionError("no task field");
    }

    /** Waits until the task has ended on the main thread (delivered or cancelled). */
    private static void finish(TrackInfoTask<?> task) throws Exception {
        // Allows up to 1000 polls of 10 ms (about 10 s), since the task's background work may run
        // off the main thread. The final idle runs what the finished task posted, such as the info
        // dialog or a toast.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        ShadowLooper.idleMainLooper();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void assetTrackShowsItsTitleAndDescription() throws Exception {
        String[] titles = app.getResources().getStringArray(
                app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
        String[] descriptions = app.getResources().getStringArray(
                app.getResources().getIdentifier(screen + "_track_descriptions", "array", app.getPackageName()));
        TrackInfoTask<?> task = trackInfo(0);
        // The progress dialog must be the latest dialog right after the pick, before the task
        // finishes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        finish(task);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles[0], text(info, R.id.title_text));
        assertEquals(descriptions[0], text(info, R.id.description_text));
    }

    @Test
    public void recreatingWhileAnAssetTrackIsFetchedShowsItsInfo() throws Exception {
        // An executor that drops every task keeps the fetch from running, so the recreate happens
        // mid-fetch and the new activity must produce the info itself.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        trackInfo(0);
        controller.recreate();
        activity = controller.get();
        // Android brings the progress dialog back as it restores the state, before the manager
        // has answered with the playlist; Robolectric leaves that out.
        activity.showDialog(3);
        ShadowLooper.idleMainLooper();
        String[] titles = app.getResources().getStringArray(
                app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
        assertEquals(titles[0], text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void liveStreamShowsTheSongAndTheStatusPage() throws Exception {
        // Worked example: the expected text maps 3 and 5 to current listeners, 7 to peak, 32 to
        // max and 128 to bitrate. Everything after the sixth comma is the song, so "Song, live"
        // keeps its comma. The title line is "Radio", two line separators, then the song.
        statusPage = "<html><body>3,1,7,32,5,128,Song, live</body></html>";
        playLiveStreamAt(liveUri());
        finish(trackInfo(0));
        Dialog info = ShadowDialog.getLatestDialog();
        String separator = System.getProperty("line.separator");
        assertEquals("Radio" + separator + separator + "Song, live", text(info, R.id.title_text));
        assertEquals(app.getString(R.string.metadata_status_online) + separator
                + app.getString(R.string.metadata_current_listeners, 3, 5) + separator
                + app.getString(R.string.metadata_peak_listeners, 7) + separator
                + app.getString(R.string.metadata_max_listeners, 32) + separator
                + app.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        assertEquals("On air", text(info, R.id.description_text));
    }

    @Test
    public void unusableStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        // A body without the comma fields must leave the status text empty and show only the
        // stream title.
        statusPage = "<html><body>Not a SHOUTcast server</body></html>";
        playLiveStreamAt(liveUri());
        finish(trackInfo(0));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.shoutcast_text));
        info.dismiss();

        // The second pick starts no task, yet an info dialog shows after idling. The server still
        // counts one request, so the first fetch's result is reused.
        assertNull(trackInfo(0));
        ShadowLooper.idleMainLooper();
        assertEquals("Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void failedFetchRemovesTheProgressDialogAndSaysSo() throws Exception {
        String uri = liveUri();
        // With the server stopped before the pick, the fetch cannot connect and must fail.
        server.stop(0);
        playLiveStreamAt(uri);
        TrackInfoTask<?> task = trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is registered under dialog id 3; once the task ends that id must be
        // gone.
        assertSame(progress, shadowOf(activity).getDialogById(3));
        finish(task);
        // Robolectric's removeDialog forgets the dialog without dismissing it
        assertNull(shadowOf(activity).getDialogById(3));
        assertSame(progress, ShadowDialog.getLatestDialog());
        // Exactly one toast must appear; its text is checked on every screen except Audio262931.
        assertEquals(1, ShadowToast.shownToastCount());
        if (!screen.equals("Audio262931")) {
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // A count of 1 holds back the server's answer, so the task is still running when the
        // progress dialog is cancelled.
        answer = new CountDownLatch(1);
        statusPage = "<html><body>3,1,7,32,5,128,Song</body></html>";
        playLiveStreamAt(liveUri());
        TrackInfoTask<?> task = trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        ShadowLooper.idleMainLooper();
        // Cancelling must reach the task and clear the screen's task field before the answer is
        // released. Afterwards no new dialog appears, the progress dialog is hidden and id 3 is
        // removed.
        assertTrue(task.isCancelled());
        assertNull(task());
        answer.countDown();
        finish(task);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
