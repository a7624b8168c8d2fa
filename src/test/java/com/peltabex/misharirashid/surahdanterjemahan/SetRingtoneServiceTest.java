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
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private Application app;
    private MediaStoreStandIn mediaStore;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    private String run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    /** The default of the type is a media store row of that kind whose file holds these bytes. */
    private void assertDefault(int type, String directory, String flag, byte[] bytes) throws Exception {
        ContentValues row = mediaStore.row(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(directory), file.getParentFile());
        assertTrue(row.getAsBoolean(flag));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    private byte[] asset(String path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = app.getAssets().open(path);
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void eachTypeIsSetToACopyOfTheAssetTrack() throws Exception {
        AudioItem item = new AudioItem("track1.mp3", "Track", "", AudioItem.StreamType.ASSET);
        byte[] bytes = asset("Audio258575/track1.mp3");
        run(item, "Audio258575", RingtoneManager.TYPE_RINGTONE);
        run(item, "Audio258575", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.RINGTONE_SET",
                run(item, "Audio258575", RingtoneManager.TYPE_ALARM));
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, bytes);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, bytes);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM, bytes);
    }

    @Test
    public void aRemoteTrackIsDownloaded() throws Exception {
        final byte[] bytes = asset("Audio258583/track2.mp3");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/song.mp3";
            run(new AudioItem(uri, "", "", AudioItem.StreamType.REMOTE), "Audio258583",
                    RingtoneManager.TYPE_NOTIFICATION);
        }
        finally {
            server.stop(0);
        }
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, bytes);
    }

    @Test
    public void aMissingTrackIsReportedAndSetsNothing() {
        assertEquals("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.ERROR",
                run(new AudioItem("missing.mp3", "", "", AudioItem.StreamType.ASSET), "Audio258575",
                        RingtoneManager.TYPE_ALARM));
        Intent error = shadowOf(app).getBroadcastIntents().get(0);
        assertTrue(error.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.ERROR_MESSAGE")
                .contains("missing.mp3"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
