/*
 * Holds one screen's AudioItem list and a current index, and moves that index through next and
 * previous in sequential or shuffled play order under a repeat mode. PlaylistBuilder collects
 * items from four parallel resource arrays, optionally fetching RSS feeds in place of podcast
 * entries, and build copies them with its header fields into a new Playlist. PlaylistLoader writes
 * a playlist with its save time to a private JSON file and reads it back, marking a malformed file
 * as failed instead of throwing. The shuffle order is cached and rebuilt when the item count
 * changes.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, with its current index, play order and modes. The service
 * playing it and the screen showing it share the same object.
 */
public class Playlist {
    public enum PlaylistMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * OFF stops next and previous at the ends of the play order. ONE_TRACK holds the index only on
     * an AUTOMATIC advance, and ALL_TRACKS wraps in both directions.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** Why the playlist moves on: the user asked, or the track finished. */
    public enum AdvanceReason {
        MANUAL, AUTOMATIC
    }

    /**
     * Saved and loaded by name, so a file holding any other name makes load fail.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /** The track type of an entry that expansion replaces by the items of its RSS feed. */
    static final String PODCAST = "podcast";

    /**
     * Compared by matches, and split by folderOf into audioFolder when a builder builds the
     * playlist.
     */
    public String id;
    public String title;
    /** Assets are opened as audioFolder + "/" + uri; "" for the assets root. */
    public String audioFolder = "";
    public String activityClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's state while it plays this playlist; never null. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    // Header fields, kept and saved as they are.
    public String description, author, genre, imageUrl, annotation, info, creator, location,
            language, album, artist;

    /**
     * The constructor keeps the list it is given without copying. build hands over a fresh copy,
     * so later additions to the builder do not reach a built playlist.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 for no current track or an index taken from the play order; setCurrentIndex and
     * fromJson turn anything out of range into -1.
     */
    private int currentIndex = -1;
    /** Item indexes in shuffled play order; null until shuffle() runs. */
    private List<Integer> shuffleOrder;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Kept for its callers; a playlist has nothing to check. */
    public static void checkConsistency() {
    }

    /** True when any entry of the types array is a feed that needs expanding. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // Returns at the first entry equal to "podcast"; these are exactly the entries that
        // fromResources drops and addTracks fetches.
        String[] types = context.getResources().getStringArray(trackTypesResId);
        for (String type : types) {
            if (PODCAST.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        // Range-checked, so callers can pass -1 or a stale index and get null instead of an
        // exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // With 3 items, setCurrentIndex(5) and setCurrentIndex(-2) both leave -1, which
        // getCurrentItem turns into null.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // Returns the first item that isSameItem accepts, so with duplicates the later ones
            // are never found.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            // Exact string match on the uri; the first match wins and -1 means absent.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: same id. */
    public boolean matches(Playlist other) {
        // A playlist with a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object: a copy read back from the file takes the service's current track. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    public boolean hasSameItems(Playlist other) {
        // Items are compared position by position, so the same items in another order count as
        // different.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order; the rows keep their order. */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); ++i) {
            order.add(i);
        }
        // The result is a permutation, so each track plays once per pass. A new call replaces the
        // old order, and playOrder calls this on its own when the item count no longer matches.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        // SEQUENTIAL builds the order 0 to n-1 on each call. SHUFFLE reuses the cached order, so
        // successive calls walk the same permutation.
        if (playlistMode == PlaylistMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); ++i) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. A finished track repeats under ONE_TRACK; the end
     * wraps under ALL_TRACKS. Returns false, keeping the index, when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK, a finished track returns true with the index unchanged, so the caller
        // replays it; a MANUAL next still moves on. Without a valid current index this case is
        // skipped.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no current track, indexOf gives -1 and position 0, the first track in play order.
        // Sequential with 3 items and index 1: position 2 gives index 2. Shuffle order [2, 0, 1]
        // with index 0: position 2 gives index 1.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Sequential with 3 items and index 2: position 3 is past the end, so OFF and
            // ONE_TRACK return false and keep the index, while ALL_TRACKS restarts at position 0,
            // index 0.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track in play order; wraps under ALL_TRACKS. */
    public boolean previous() {
        // Unlike next, repeat ONE_TRACK has no effect here.
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // Sequential with 3 items: index 1 gives position 0 and index 0, while index 0 gives
        // position -1 and the end rule below.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            // At the first track, previous stops unless the mode is ALL_TRACKS, in which case it
            // wraps to the last. With no current track (-1 gives position -2) it always goes to
            // the last track in play order, whatever the repeat mode.
            if (repeatMode != RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Builds a playlist from the four parallel resource arrays (files, titles, descriptions,
     * track types). fromResources takes the entries as they are; addTracks also expands each
     * podcast entry into the items of its feed, over the network, so it runs off the main thread.
     */
    public static class PlaylistBuilder {
        public String playlistId;
        public String title;
        public String activityClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, author, genre, imageUrl, annotation, info, creator, location,
                language, album, artist;

        /**
         * fromResources and addTracks both append here, so calling both, or one of them twice,
         * concatenates the entries.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel set from another thread is seen by the addTracks loop, and the
         * state queries read current values.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean finished;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            // The four arrays are read by the same index, so titles, descriptions and types must
            // be at least as long as files, or the loop throws ArrayIndexOutOfBoundsException.
            String[] files = context.getResources().getStringArray(filesResId);
            String[] titles = context.getResources().getStringArray(titlesResId);
            String[] descriptions = context.getResources().getStringArray(descriptionsResId);
            String[] types = context.getResources().getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; ++i) {
                // Podcast entries are dropped here without any network access; addTracks is the
                // path that fetches them.
                if (!PODCAST.equals(types[i])) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.StreamType.fromName(types[i])));
                }
            }
            return this;
        }

        /** Adds the entries in order, each podcast entry replaced by its feed's items. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            running = true;
            try {
                // Cancel is checked only before each entry. A feed fetch in progress runs to its
                // end, and the items added so far stay in the builder.
                for (int i = 0; i < files.length && !cancelled; ++i) {
                    if (PODCAST.equals(types[i])) {
                        try {
                            // The feed's items go in at the podcast entry's position, in feed
                            // order.
                            items.addAll(readFeed(files[i]));
                        }
                        catch (IOException | XmlPullParserException e) {
                            // A feed that can't be fetched or read is left out.
                            e.printStackTrace();
                        }
                    }
                    else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                AudioItem.StreamType.fromName(types[i])));
                    }
                }
            }
            finally {
                // Set in finally, so finished becomes true even when the loop was cancelled or a
                // feed read throws something other than the caught types.
                running = false;
                finished = true;
            }
            return this;
        }

        /** The items of an RSS 2.0 feed: each item's enclosure url, title and description. */
        private static List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            // The 15 s connect and read timeouts bound how long an unreachable or stalled feed can
            // block a single step of addTracks.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // A non-200 status becomes an IOException, which addTracks catches, so that feed
                // contributes no items.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration or
                // the stream.
                parser.setInput(in, null);
                List<AudioItem> feedItems = new ArrayList<AudioItem>();
                String enclosure = null, itemTitle = null, itemDescription = null;
                boolean inItem = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // getName is null for text events; those match no branch, since every
                    // comparison starts from a string literal.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            // Reset at each item so a field missing from one item does not inherit
                            // the previous item's value.
                            enclosure = itemTitle = itemDescription = null;
                        }
                        else if (inItem && "enclosure".equals(name)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                        else if (inItem && "title".equals(name)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag. Title and description tags outside an item, such as the
                            // channel's own title, are skipped because inItem is false.
                            itemTitle = parser.nextText();
                        }
                        else if (inItem && "description".equals(name)) {
                            itemDescription = parser.nextText();
                        }
                    }
                    else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // An item without an enclosure url is dropped; its title and description
                        // may stay null.
                        if (enclosure != null) {
                            feedItems.add(new AudioItem(enclosure, itemTitle, itemDescription,
                                    AudioItem.StreamType.REMOTE));
                        }
                    }
                    else if (event == XmlPullParser.END_TAG && "channel".equals(name)) {
                        // The channel's end tag ends parsing, so anything after it is never read.
                        return feedItems;
                    }
                }
                // A feed cut short is not taken in part.
                throw new XmlPullParserException("No complete RSS channel at " + url);
            }
            finally {
                connection.disconnect();
            }
        }

        /** Never null: a builder without tracks gives an empty playlist. */
        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = playlistId;
            playlist.title = title;
            // audioFolder is derived from the id here and never set directly on the builder:
            // "Audio258575/x" gives "Audio258575", and a null id gives "".
            playlist.audioFolder = folderOf(playlistId);
            playlist.activityClassName = activityClassName;
            playlist.expandMode = expandMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.creator = creator;
            playlist.location = location;
            playlist.language = language;
            playlist.album = album;
            playlist.artist = artist;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not started yet. */
        public boolean isPending() {
            // Cancelling before addTracks starts also ends pending, and once addTracks returns,
            // finished keeps it false.
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /** The folder part of a playlist id: "Audio258575" of "Audio258575/playlist_...". */
    static String folderOf(String id) {
        // The last slash decides: "a/b/c" gives "a/b". A slash at position 0, as in "/x", or no
        // slash at all gives "", the assets root.
        int slash = id != null ? id.lastIndexOf('/') : -1;
        return slash > 0 ? id.substring(0, slash) : "";
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time it was saved, and reads
     * it back. A missing file throws FileNotFoundException; a file that can't be parsed sets
     * hasFailed().
     */
    public static class PlaylistLoader {
        public enum LoaderCommand {
            CANCEL
        }

        /** Set from another thread to stop a load. */
        public volatile LoaderCommand command;
        /** When the loaded file was saved, in epoch milliseconds. */
        public long timestamp;

        /**
         * Set by the constructor for save and replaced by a successful load; createPlaylist
         * returns whichever is current.
         */
        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            loading = true;
            try {
                // A missing file throws FileNotFoundException here, which load passes on; only
                // JSON and enum name errors are turned into failed.
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Cancel is checked after each 8 KB read. A cancelled load leaves playlist and
                    // timestamp as they were and does not set failed.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                finally {
                    in.close();
                }
                if (!isCancelled()) {
                    // timestamp is assigned before the playlist is parsed, so a file whose
                    // playlist part is bad still updates timestamp while playlist keeps its old
                    // value.
                    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json.getJSONObject("playlist"));
                }
            }
            catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from an enum valueOf on an unknown name. failed
                // is never cleared, so a loader that failed once keeps reporting it.
                failed = true;
            }
            finally {
                loading = false;
            }
        }

        public void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                JSONObject file = new JSONObject();
                file.put("timestamp", System.currentTimeMillis());
                file.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any existing file of that name, so each save overwrites
                // the last one.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
            }
            catch (JSONException e) {
                // Wrapped so callers handle one exception type for every save failure.
                throw new IOException(e);
            }
            finally {
                saving = false;
            }
        }

        /** The playlist read by load, or null if there is none. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return command == LoaderCommand.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("audioFolder", playlist.audioFolder);
            json.put("activityClassName", playlist.activityClassName);
            json.put("expandMode", playlist.expandMode.name());
            json.put("playlistMode", playlist.playlistMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // Saved as is, -1 when there is no current track, and checked against the item count
            // again on load.
            json.put("currentIndex", playlist.currentIndex);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("genre", playlist.genre);
            json.put("imageUrl", playlist.imageUrl);
            json.put("annotation", playlist.annotation);
            json.put("info", playlist.info);
            json.put("creator", playlist.creator);
            json.put("location", playlist.location);
            json.put("language", playlist.language);
            json.put("album", playlist.album);
            json.put("artist", playlist.artist);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                // The stream type is stored by enum name and read back with valueOf, so an unknown
                // name fails the load.
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            // items, each entry's uri and type, and the three mode names are required. If any of
            // them is missing, JSONException is thrown, which load turns into failed.
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); ++i) {
                JSONObject entry = array.getJSONObject(i);
                // optString returns "" for an absent key, and put drops null values, so an item
                // field saved as null comes back as "" rather than null.
                items.add(new AudioItem(entry.getString("uri"), entry.optString("title"),
                        entry.optString("description"), entry.optString("artist"),
                        entry.optString("album"), entry.optString("year"),
                        AudioItem.StreamType.valueOf(entry.getString("type"))));
            }
            Playlist playlist = new Playlist(items);
            playlist.id = optString(json, "id");
            playlist.title = optString(json, "title");
            // Read with JSONObject.optString, so a missing audioFolder becomes "", the assets
            // root, unlike the header fields, which come back as null.
            playlist.audioFolder = json.optString("audioFolder");
            playlist.activityClassName = optString(json, "activityClassName");
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Out-of-range values are clamped: a saved 7 with 3 items becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            playlist.description = optString(json, "description");
            playlist.author = optString(json, "author");
            playlist.genre = optString(json, "genre");
            playlist.imageUrl = optString(json, "imageUrl");
            playlist.annotation = optString(json, "annotation");
            playlist.info = optString(json, "info");
            playlist.creator = optString(json, "creator");
            playlist.location = optString(json, "location");
            playlist.language = optString(json, "language");
            playlist.album = optString(json, "album");
            playlist.artist = optString(json, "artist");
            return playlist;
        }

        /** A saved null (left out by put) reads back as null. */
        private static String optString(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
