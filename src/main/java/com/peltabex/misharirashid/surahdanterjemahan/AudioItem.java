/*
 * Holds one track that cannot change: every text field is a non-null string, and the type decides
 * how AudioService opens the uri (from the app's assets or by uri) and whether the cache may
 * download it. Items travel in intents as parcels, for example in AudioService's CURRENT_ITEM
 * extra. Whether two items are the same is judged by uri, type and title, not by object identity.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable only (not Serializable), so Intent.putExtra stays unambiguous.
 */
public class AudioItem implements Parcelable {
    /** How the track's uri is played. The names are the track types of the resource arrays. */
    public enum StreamType {
        /** A file in assets/<audioFolder>/. */
        ASSET,
        /** An audio file on a web server. */
        REMOTE,
        /** A SHOUTcast stream. */
        LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** The type of a track_types value; anything unknown is a remote file. */
        public static StreamType fromName(String name) {
            // Matching is exact and case-sensitive: "asset" gives ASSET, while "Asset", null or
            // any other word gives REMOTE.
            if ("asset".equals(name)) {
                return ASSET;
            }
            if ("live".equals(name)) {
                return LIVE;
            }
            return REMOTE;
        }
    }

    /**
     * Every field is final, so this one shared instance cannot change.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.REMOTE);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final StreamType type;

    public AudioItem(String uri, String title, String description, StreamType type) {
        this(uri, title, description, "", "", "", type);
    }

    public AudioItem(String uri, String title, String description, String artist, String album,
            String year, StreamType type) {
        // Nulls become "" and a null type becomes REMOTE, so the equals calls in isSameItem never
        // meet a null field.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.type = type != null ? type : StreamType.REMOTE;
    }

    /** Matches no real item: its uri is empty. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == StreamType.ASSET;
    }

    /** A web URL (remote file or live stream), worth showing when shared. */
    public boolean isRemote() {
        return type != StreamType.ASSET;
    }

    /** Only remote files can be downloaded to the cache. */
    public boolean isCacheable() {
        return type == StreamType.REMOTE;
    }

    /**
     * Compares uri, type and title only, so two items that differ only in description, artist,
     * album or year count as the same.
     */
    public boolean isSameItem(AudioItem other) {
        return other != null && uri.equals(other.uri) && type == other.type
                && title.equals(other.title);
    }

    /** Null-safe: two nulls are the same, one null is not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the seven reads in CREATOR; the type travels as its enum name and
        // comes back through valueOf, not fromName.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), StreamType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
