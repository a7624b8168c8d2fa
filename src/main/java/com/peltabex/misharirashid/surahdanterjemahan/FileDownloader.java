/*
 * An IntentService whose worker thread handles requests one by one: it checks the extras and the
 * target, opens the connection, rejects a non-200 status or a refused content type, and copies the
 * body into the target file. Cancellation crosses threads through the volatile cancelledUri, which
 * onStartCommand sets and the copy loop polls. Every outcome goes out as a broadcast carrying
 * source, target and autoplay, with a message on errors. A run that does not complete leaves no
 * file at the target.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import static android.content.Intent.CATEGORY_DEFAULT;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into the file TO_PATH, one request at a time, and answers with the
 * broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the running
 * download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.peltabex.misharirashid.surahdanterjemahan.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.peltabex.misharirashid.surahdanterjemahan.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.peltabex.misharirashid.surahdanterjemahan.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.peltabex.misharirashid.surahdanterjemahan.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.peltabex.misharirashid.surahdanterjemahan.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "com.peltabex.misharirashid.surahdanterjemahan.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.peltabex.misharirashid.surahdanterjemahan.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.peltabex.misharirashid.surahdanterjemahan.extra.ERROR_MESSAGE";

    private static final String BROADCAST_DOWNLOADING = "com.peltabex.misharirashid.surahdanterjemahan.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.peltabex.misharirashid.surahdanterjemahan.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.peltabex.misharirashid.surahdanterjemahan.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.peltabex.misharirashid.surahdanterjemahan.FileDownloader.broadcast.ERROR";

    /**
     * The uri whose download is to stop. Set on the main thread in onStartCommand, read by the
     * worker between reads; cleared when the next download starts.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL queued behind the running download would come too late, so it acts here.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread even while the worker is blocked in a read,
            // so the copy loop sees the new value at its next check.
            cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The CANCEL intent still reaches the worker queue, but its work was already done in
        // onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String from = intent.getStringExtra(EXTRA_FROM_URI);
        final String to = intent.getStringExtra(EXTRA_TO_PATH);
        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            broadcast(BROADCAST_ERROR, from, to, autoplay, "No source or target given");
            return;
        }
        final File file = new File(to);
        // Without OVERWRITE an existing target is kept and the request fails; with it,
        // FileOutputStream truncates the file.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(BROADCAST_ERROR, from, to, autoplay, to + " already exists");
            return;
        }
        // Cleared for each download, so only a CANCEL received from here on stops this one; an
        // earlier cancel of the same uri does not carry over.
        cancelledUri = null;
        broadcast(BROADCAST_DOWNLOADING, from, to, autoplay, null);

        URLConnection connection = null;
        boolean complete = false;
        try {
            connection = new URL(from).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only HTTP connections get a status check; other schemes go straight to reading.
            // Returning here still runs the finally below.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    broadcast(BROADCAST_ERROR, from, to, autoplay,
                            from + ": " + http.getResponseCode() + " " + http.getResponseMessage());
                    return;
                }
            }
            final String type = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Parameters and case are dropped before the lookup: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", so the refused list must hold bare lower-case types.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcast(BROADCAST_ERROR, from, to, autoplay, from + ": " + type);
                return;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before every read, so a cancel stops the copy after at most
                // one more 8192-byte buffer, once the current read returns.
                while (!from.equals(cancelledUri) && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // Checking the flag again tells a cancelled loop apart from one that reached the end
            // of the stream.
            if (from.equals(cancelledUri)) {
                broadcast(BROADCAST_CANCELLED, from, to, autoplay, null);
            } else {
                complete = true;
                broadcast(BROADCAST_DOWNLOADED, from, to, autoplay, null);
            }
        } catch (IOException e) {
            // Connection, read and write failures, including MalformedURLException for a bad
            // source, end here as ERROR.
            broadcast(BROADCAST_ERROR, from, to, autoplay, from + ": " + e);
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            // A part file is never left behind.
            if (!complete) {
                // Runs on every exit that did not complete, including the HTTP and MIME refusals
                // that happen before anything is written, so an existing target requested with
                // OVERWRITE is deleted then too.
                file.delete();
            }
        }
    }

    private void broadcast(String action, String from, String to, boolean autoplay, String message) {
        // Each broadcast carries the same extras, which lets a receiver match it to its request by
        // source and target; ERROR_MESSAGE is present only when a message is given.
        Intent intent = new Intent(action);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        if (message != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        }
        sendBroadcast(intent);
    }
}
