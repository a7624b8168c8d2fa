/*
 * Drives SetRingtoneService directly with hand-built intents, without a screen, to cover a remote
 * track fetched over HTTP and an asset that does not exist. Each run calls onHandleIntent on the
 * test thread and returns the action of the last broadcast sent. Results are then read from the
 * MediaStoreStandIn provider and RingtoneManager's defaults.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService's remote and error branches; the screens' entries are in SetRingtoneScreenTest. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private Application app;
    private MediaStoreStandIn mediaStore;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    /**
     * The extra keys must match the names SetRingtoneService reads. Every run is expected to
     * broadcast at least once: with an empty list, sent.get(-1) throws.
     */
    private String run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void aRemoteTrackIsDownloaded() throws Exception {
        final byte[] bytes = "ID3 remote audio".getBytes("UTF-8");
        // Port 0 lets the system choose a free port, which is read back below to build the URI.
        // The handler sends the fixed body with its exact length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/song.mp3";
            // The item's two text fields are left empty. The folder name is passed as it stands.
            run(new AudioItem(uri, "", "", AudioItem.StreamType.REMOTE), "Audio258583",
                    RingtoneManager.TYPE_NOTIFICATION);
        }
        finally {
            // Stopping in finally shuts the server at once even if the run throws.
            server.stop(0);
        }
        ContentValues row = mediaStore.row(RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_NOTIFICATION));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The saved file keeps the URI's last path segment, song.mp3, directly in the public
        // notifications folder, and its bytes must equal the served body.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "song.mp3"), file);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aMissingTrackIsReportedAndSetsNothing() {
        // An ASSET item naming a file absent from the assets must end with the ERROR broadcast as
        // the last action.
        assertEquals("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.ERROR",
                run(new AudioItem("missing.mp3", "", "", AudioItem.StreamType.ASSET), "Audio258575",
                        RingtoneManager.TYPE_ALARM));
        // Index 0 is read as the error broadcast, so it must be the first one sent. Its message
        // must name the missing file, and the alarm default stays null.
        Intent error = shadowOf(app).getBroadcastIntents().get(0);
        assertTrue(error.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.ERROR_MESSAGE")
                .contains("missing.mp3"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
