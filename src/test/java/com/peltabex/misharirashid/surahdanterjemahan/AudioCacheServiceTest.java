/*
 * Drives AudioCacheService through its action intents against a local HTTP server, then checks
 * item state, cached files and the saved map. The worker services it starts (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader) are taken from the shadow application and run by hand on the
 * test thread. Idling the main looper afterwards delivers their broadcasts to the service. Only
 * the cancel test runs a download on its own thread, paced by two latches and a slow server
 * handler.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import com.peltabex.misharirashid.surahdanterjemahan.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's action and extra names, which action() builds on.
     */
    private static final String P = "com.peltabex.misharirashid.surahdanterjemahan.";
    /**
     * Served as the track body and compared byte for byte with the cached file.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    /**
     * The slow handler counts this down once its first 1000 bytes are flushed, then waits on
     * releaseRest before sending more.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    private final CountDownLatch releaseRest = new CountDownLatch(1);
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; base reads it back
        // after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/a.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        // A 200 answer carrying an HTML page, which must still end in ERROR.
        server.createContext("/page", exchange -> {
            byte[] html = "<html>login</html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the body chunked, so it can arrive in parts with no end known in
            // advance.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[1000]);
            body.flush();
            firstChunkSent.countDown();
            try {
                releaseRest.await(10, TimeUnit.SECONDS);
                body.write(new byte[1000]);
            } catch (Exception ignored) {
                // the client has gone
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Frees a slow handler that is still waiting, so its thread ends now instead of after the
        // ten-second wait.
        releaseRest.countDown();
        server.stop(0);
    }

    private Intent action(String name, String extra, String value) {
        // An explicit intent naming AudioCacheService; the extra carries the uri or the file name.
        Intent intent = new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        return intent;
    }

    /** Runs the next started service's request as the system would, then delivers its broadcasts. */
    private Intent runNextStarted(Class<? extends IntentService> type) {
        // Pops the intent the service passed to startService and checks that it went to the
        // expected worker.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        IntentService worker = Robolectric.buildService(type, intent).create().get();
        // Calling onHandleIntent directly runs the request on this thread at once, instead of on
        // the worker thread IntentService would use.
        if (worker instanceof FileDownloader) {
            ((FileDownloader) worker).onHandleIntent(intent);
        } else if (worker instanceof AudioCacheSaver) {
            ((AudioCacheSaver) worker).onHandleIntent(intent);
        } else {
            ((AudioCacheLoader) worker).onHandleIntent(intent);
        }
        // Delivers what the worker posted to the main thread, such as its broadcasts, so the
        // service state is up to date before returning.
        ShadowLooper.idleMainLooper();
        return intent;
    }

    private String download(String url) {
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 1);
        runNextStarted(FileDownloader.class);
        return url;
    }

    @Test
    public void downloadLeavesTheFileInTheCacheFolder() throws Exception {
        String url = download(base + "/a.mp3");

        assertEquals(CacheState.DOWNLOADED, service.getItemStatus(url));
        assertTrue(service.isCached(url));
        File file = new File(service.getItemPath(url));
        assertEquals(new File(service.getCacheDirPath()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // Shows that the downloader asked the server for audio.
        assertEquals("audio/*", acceptHeader);
    }

    @Test
    public void htmlAnswerAndNotFoundEndInError() {
        // Both a non-audio page and a 404 must end in ERROR and leave no file behind.
        for (String url : new String[] {base + "/page", base + "/missing"}) {
            download(url);

            assertEquals(url, CacheState.ERROR, service.getItemStatus(url));
            assertFalse(url, service.isCached(url));
            assertFalse(url, new File(service.getItemPath(url)).exists());
        }
    }

    @Test
    public void cancelStopsASlowDownload() throws Exception {
        String url = base + "/slow.mp3";
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 1);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // Here the download runs on its own thread, so the test can act while it is blocked
        // partway through the body.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
        // Delivers the progress posted so far, so the item shows DOWNLOADING.
        ShadowLooper.idleMainLooper();
        assertEquals(CacheState.DOWNLOADING, service.getItemStatus(url));

        service.cancelDownload(url);
        // cancelDownload starts the downloader again with a cancel request. That request is handed
        // to the running downloader's onStartCommand as a second start while its worker is still
        // inside onHandleIntent.
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.onStartCommand(cancel, 0, 2);
        // Lets the server send the rest so the worker's read returns; join waits up to ten seconds
        // for the worker to finish.
        releaseRest.countDown();
        worker.join(10000);
        ShadowLooper.idleMainLooper();

        assertEquals(CacheState.CANCELLED, service.getItemStatus(url));
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheMark() {
        String url = download(base + "/a.mp3");
        File file = new File(service.getItemPath(url));
        // From here on, AsyncTask work runs at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        service.onStartCommand(action("DELETE", "FROM_URI", url), 0, 2);
        ShadowLooper.idleMainLooper();

        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // The item stays known to the service but returns to READY.
        assertEquals(CacheState.READY, service.getItemStatus(url));
    }

    @Test
    public void savedMapComesBackInANewService() {
        String url = download(base + "/a.mp3");
        // A non-default progress, checked after the reload to show that it was saved.
        service.setProgress(url, 42);
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "Audio258575_cache.dat"), 0, 2);
        runNextStarted(AudioCacheSaver.class);

        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        // A fresh service starts empty, so anything found after the load came from the file.
        assertFalse(next.hasItem(url));
        next.onStartCommand(action("LOAD_CACHE", "FILENAME", "Audio258575_cache.dat"), 0, 1);
        runNextStarted(AudioCacheLoader.class);

        assertTrue(next.isCached(url));
        assertEquals(service.getItemPath(url), next.getItemPath(url));
        assertEquals(CacheState.DOWNLOADED, next.getItemStatus(url));
        assertEquals(42, next.getItem(url).progress);
    }

    @Test
    public void firstLoadWithoutAFileGivesAnEmptyMapThatIsSavedOnDestroy() {
        // onDestroy saves only a map that was LOADED, so the reload below shows the first load worked
        service.onStartCommand(action("LOAD_CACHE", "FILENAME", "Audio258583_cache.dat"), 0, 1);
        runNextStarted(AudioCacheLoader.class);
        String url = download(base + "/a.mp3");

        // onDestroy starts the saver, which runNextStarted then runs.
        service.onDestroy();
        runNextStarted(AudioCacheSaver.class);

        // getFileStreamPath points into the app's private files folder, where the saver wrote the
        // map.
        assertTrue(app.getFileStreamPath("Audio258583_cache.dat").exists());
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.onStartCommand(action("LOAD_CACHE", "FILENAME", "Audio258583_cache.dat"), 0, 1);
        runNextStarted(AudioCacheLoader.class);
        assertTrue(next.isCached(url));
    }
}
