/*
 * Resolves the status page address from the stream uri and fetches it with a browser User-Agent
 * and 15 s timeouts. It then strips the markup and parses the fields into a new PlaybackResult. A
 * network failure is kept apart from a bad page: it sets errorMessage and returns null rather than
 * the shared empty result.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast v1 status page, scheme://host:port/7.html. Its body is one comma
 * separated line: current listeners, stream status, peak, max and unique listeners, bitrate and
 * song title. A page that cannot be used is reported through messageDownloaded with the stream's
 * uri, and the task then ends with the empty result.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {
    public MetadataFetchTask(TrackInfoStatusListener listener) {
        super(listener);
    }

    @Override
    protected PlaybackResult doInBackground(String... uris) {
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // the server sends the stream itself to clients that are not browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // A status other than 200 gives an empty body, which splits into one value and so
                // falls through to messageDownloaded.
                body = connection.getResponseCode() == HttpURLConnection.HTTP_OK
                        ? read(connection.getInputStream()) : "";
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            errorMessage = e.toString();
            return null;
        }
        // "<html><body>3,1,7,100,5,128,Song</body></html>" gives the seven values
        String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length == 7) {
            try {
                PlaybackResult result = new PlaybackResult();
                // A non-numeric value in any of the first six fields abandons the result and falls
                // through to messageDownloaded.
                result.currentListeners = Integer.parseInt(values[0].trim());
                result.status = Integer.parseInt(values[1].trim());
                result.peakListeners = Integer.parseInt(values[2].trim());
                result.maxListeners = Integer.parseInt(values[3].trim());
                result.uniqueListeners = Integer.parseInt(values[4].trim());
                result.bitrate = Integer.parseInt(values[5].trim());
                result.songTitle = values[6].trim();
                return result;
            }
            catch (NumberFormatException e) {
                // not a status page
            }
        }
        listener.messageDownloaded(uris[0]);
        return PlaybackResult.empty();
    }

    private static String read(InputStream in) throws IOException {
        // Decodes the whole body as UTF-8; closing the reader also closes the connection's input
        // stream.
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[1024];
            for (int n; (n = reader.read(buffer)) != -1; ) {
                text.append(buffer, 0, n);
            }
            return text.toString();
        }
        finally {
            reader.close();
        }
    }
}
