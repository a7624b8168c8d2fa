/*
 * Each request runs on the IntentService worker thread. copyTrack writes the file, addToMediaStore
 * registers it and returns its content uri, and RingtoneManager makes that uri the default for the
 * requested type. The order matters: the media store row takes the copied file's size, and the
 * default needs the row's uri. Any exception along the way becomes the error answer, so every
 * request gets exactly one broadcast back.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/*
 * Copies a track (an asset of the playlist's audio folder, or a remote file) into the public
 * Ringtones, Notifications or Alarms folder, adds it to the media store as that kind of sound and
 * makes it the default one. Answers with a RINGTONE_SET or an ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Request extras: a parcelable AudioItem, the asset folder name, and a RingtoneManager type
     * that defaults to TYPE_RINGTONE when absent.
     */
    static final String AUDIO_ITEM = "com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions of the answer broadcast; ERROR carries the exception text under ERROR_MESSAGE.
     */
    static final String RINGTONE_SET = "com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.ERROR";
    static final String ERROR_MESSAGE = "com.peltabex.misharirashid.surahdanterjemahan.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent broadcastIntent = new Intent();
        // A receiver's filter must also list the default category, because every category on an
        // intent has to appear in a matching filter.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            File file = copyTrack(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item, type));
            broadcastIntent.setAction(RINGTONE_SET);
        }
        catch (Exception e) {
            broadcastIntent.setAction(ERROR);
            broadcastIntent.putExtra(ERROR_MESSAGE, e.toString());
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * The asset path is the uri, prefixed with the folder when one is set, as the screens open it.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // TYPE_RINGTONE, and any type other than notification or alarm, goes to the Ringtones
        // folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The file is named after the uri's last segment: audio/001.mp3 gives 001.mp3, and a later
        // copy with the same name overwrites this one.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        InputStream in;
        // Assets are opened by path: folder audio with uri 001.mp3 gives audio/001.mp3, and a null
        // or empty folder gives the uri alone. Other items are fetched from their URL.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        else {
            in = new URL(item.uri).openStream();
        }
        // Nested finally blocks close both streams even when the copy fails, and the input is
        // still closed if the output file can't be opened.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end and may fill less than the whole buffer, so only
                // count bytes are written each time.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
        return file;
    }

    /**
     * A row left by an earlier copy of the same file is removed first, so the sound is listed once.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !"".equals(item.title) ? item.title : file.getName());
        // The type is looked up from the lower-cased extension, so 001.MP3 is looked up as mp3.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Only the flag matching the type is true, and IS_MUSIC is false so the sound isn't listed
        // as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[] { path });
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A refused insert becomes an IOException and reaches the caller as the ERROR broadcast.
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }
}
