/*
 * Drives each screen's playlist manager through LOAD, EXPAND and CANCEL. For each action the test
 * builds the IntentService, calls its onHandleIntent by reflection on the test thread, and reads
 * the broadcasts it sent. Expanding seeds the manager's static playlist slot, reads the shipped
 * resource arrays, and fetches the screen's RSS feed through a local HttpServer set as the JVM's
 * HTTP proxy. It then saves a JSON file in the app's files dir, which a later LOAD reads back. The
 * feedBody and cancelFirst fields let a test change the feed or the order of calls before
 * expanding.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each playlist manager driven as its screen drives it, with the shipped arrays. The test's HTTP
 * server stands in for the web host at localhost:8000: it is set as the HTTP proxy.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PACKAGE = "com.peltabex.misharirashid.surahdanterjemahan";
    /**
     * Extras share one prefix across all managers, while actions and broadcasts carry the screen's
     * name.
     */
    private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {{"258575"}, {"258583"}, {"258586"}, {"258598"}, {"262931"}});
    }

    private final String screen;
    private final String filename;
    private Class<? extends IntentService> managerClass;
    private Application app;
    private HttpServer server;
    private String feedBody;
    /**
     * When set, handle sends CANCEL through onStartCommand before onHandleIntent runs, so the
     * cancel is in place before the work starts.
     */
    private boolean cancelFirst;

    public PlaylistManagerTest(String number) {
        screen = "Audio" + number;
        filename = screen + "_playlist.json";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        managerClass = (Class<? extends IntentService>) Class.forName(PACKAGE + "." + screen + "_PlaylistManager");
        feedBody = feed();
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Behind a proxy the request carries the full URL, so the path is "/<screen>/feed.xml"
            // for the feed. Every other path gets a 404.
            byte[] body = path.equals("/" + screen + "/feed.xml") ? feedBody.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells the server to send no body.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Emptying nonProxyHosts keeps localhost:8000 from bypassing the proxy, so the request
        // reaches this server.
        System.setProperty("http.nonProxyHosts", "");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    private String feed() {
        String base = "http://localhost:8000/" + screen + "/";
        // The two items become REMOTE entries with titles "Episode 1" and "Episode 2", appended
        // after the four entries from the arrays.
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
                + "<item><title>Episode 1</title><description>First</description>"
                + "<enclosure url=\"" + base + "episode1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Episode 2</title><description>Second</description>"
                + "<enclosure url=\"" + base + "episode2.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>";
    }

    private int array(String suffix) {
        return app.getResources().getIdentifier(screen + "_track_" + suffix, "array", PACKAGE);
    }

    /** Runs one intent through a new manager and returns the broadcast it sent last. */
    private Intent handle(String action, Intent intent) throws Exception {
        // Clearing the broadcasts first leaves only this intent's broadcasts in the list, and the
        // last of them is returned.
        shadowOf(app).clearBroadcastIntents();
        intent.setAction(PACKAGE + "." + screen + ".PlaylistManager.action." + action);
        // The manager instance is new on every call, but the playlist slot it reads and writes is
        // static and outlives the instance.
        IntentService manager = Robolectric.buildService(managerClass).create().get();
        if (cancelFirst) {
            manager.onStartCommand(new Intent(PACKAGE + "." + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
        }
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // If the manager sent nothing, this throws IndexOutOfBoundsException.
        return sent.get(sent.size() - 1);
    }

    private Intent load() throws Exception {
        return handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
    }

    /** As the screen's expandPlaylist(): a seed without tracks in the slot, then EXPAND. */
    private Intent expand() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The seed has no tracks, only this id. The test later expects the expanded playlist's
        // audioFolder to be the screen name.
        builder.playlistId = screen + "/playlist";
        slot("set", builder.build());
        Intent broadcast = handle("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // The expanded broadcast comes before the save's.
        return shadowOf(app).getBroadcastIntents().get(0);
    }

    /** Calls the manager's static get/set of its playlist slot (Current or Loaded by copy). */
    private Playlist slot(String prefix, Playlist... value) throws Exception {
        // Tries the Current names first, then the Loaded ones, and uses the first pair the manager
        // declares.
        for (String name : new String[] {"CurrentPlaylist", "LoadedPlaylist"}) {
            try {
                Method m = value.length > 0 ? managerClass.getDeclaredMethod(prefix + name, Playlist.class)
                        : managerClass.getDeclaredMethod(prefix + name);
                m.setAccessible(true);
                // The methods are static, so there is no receiver. For a get, the empty varargs
                // array passes no arguments, and a cast null arrives as a one-element array
                // holding null.
                return (Playlist) m.invoke(null, (Object[]) value);
            }
            catch (NoSuchMethodException e) {
                // the other name
            }
        }
        throw new NoSuchMethodException(prefix + " slot");
    }

    private String broadcast(String name) {
        return PACKAGE + "." + screen + ".PlaylistManager.broadcast." + name;
    }

    private static List<String> entries(Playlist playlist) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < playlist.size(); ++i) {
            AudioItem item = playlist.getItem(i);
            // Each entry reads "TYPE uri title", for example "ASSET track1.mp3 Track 1".
            entries.add(item.type + " " + item.uri + " " + item.title);
        }
        return entries;
    }

    private List<String> expected(boolean withFeed) {
        String base = "http://localhost:8000/" + screen + "/";
        // The first four entries are what every screen's shipped arrays are expected to produce,
        // in their order.
        List<String> list = new ArrayList<>(Arrays.asList("ASSET track1.mp3 Track 1", "ASSET track2.mp3 Track 2",
                "REMOTE " + base + "remote.mp3 Remote track", "LIVE http://localhost:8000/live Live stream"));
        if (withFeed) {
            list.add("REMOTE " + base + "episode1.mp3 Episode 1");
            list.add("REMOTE " + base + "episode2.mp3 Episode 2");
        }
        return list;
    }

    @Test
    public void loadWithoutFileAnswersNotLoaded() throws Exception {
        Intent answer = load();
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), answer.getAction());
        assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandPutsFeedItemsInPlaceSavesAndLoadsBack() throws Exception {
        Intent answer = expand();
        assertEquals(broadcast("PLAYLIST_EXPANDED"), answer.getAction());
        Playlist expanded = slot("get");
        assertEquals(expected(true), entries(expanded));
        // Index 4 is the first feed item, and its description comes from the feed.
        assertEquals("First", expanded.getItem(4).description);
        assertEquals(screen, expanded.audioFolder);
        assertTrue(new File(app.getFilesDir(), filename).exists());

        // Emptying the slot makes the next LOAD fill it from the saved file alone.
        slot("set", (Playlist) null);
        assertEquals(broadcast("PLAYLIST_LOADED"), load().getAction());
        Playlist loaded = slot("get");
        assertTrue(loaded.matches(expanded));
        assertEquals(expected(true), entries(loaded));
        assertEquals("First", loaded.getItem(4).description);
    }

    @Test
    public void staleFileAnswersNotLoaded() throws Exception {
        expand();
        File file = new File(app.getFilesDir(), filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Two days is older than the one-day limit load() sends, so the file counts as stale.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(json.toString());
        }
        Intent answer = load();
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), answer.getAction());
        assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void unreadableFileAnswersNotLoaded() throws Exception {
        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), filename))) {
            // The file ends mid-value, so it cannot be parsed as JSON.
            writer.write("{\"timestamp\":");
        }
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), load().getAction());
    }

    @Test
    public void cancelBeforeExpandAnswersCancelledOnly() throws Exception {
        cancelFirst = true;
        expand();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only one broadcast is sent: neither the expanded answer nor the save's answer follows
        // the cancel.
        assertEquals(1, sent.size());
        assertEquals(broadcast("ERROR"), sent.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void brokenFeedIsLeftOutWhole() throws Exception {
        // The body ends before the second enclosure, so the first item is complete but the
        // document is left unterminated.
        feedBody = feed().substring(0, feed().lastIndexOf("<enclosure"));
        assertEquals(broadcast("PLAYLIST_EXPANDED"), expand().getAction());
        // Only the four entries from the arrays remain, and not even the complete first episode is
        // kept.
        assertEquals(expected(false), entries(slot("get")));
    }
}
