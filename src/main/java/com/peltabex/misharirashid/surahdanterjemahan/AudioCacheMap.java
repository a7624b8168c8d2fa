/*
 * Keeps every cache entry in one HashMap guarded by the instance lock. Getters answer unknown uris
 * with an empty item without adding it, while setters add the entry through obtain. Status changes
 * reach the single listener after the lock is released. Entries travel in two formats, the
 * DataOutputStream form kept in the private file by the loader and saver services and the Parcel
 * form used in intents, and neither carries the listener.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.peltabex.misharirashid.surahdanterjemahan.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries keyed by track uri. Used from the main thread and from worker threads, so
 * every access is synchronized; the listener is called outside the lock.
 */
public class AudioCacheMap implements AudioCacheController, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * One listener at a time; it is neither written to disk nor parcelled, so a map that was read
     * or unparcelled starts with none.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Callers must hold the lock. A new entry's name is the text after the last '/', so
     * "dir/sub/track.mp3" gives "track.mp3"; with no '/' lastIndexOf gives -1, and the name is the
     * whole uri.
     */
    private CacheItem obtain(String file) {
        CacheItem item = items.get(file);
        if (item == null) {
            item = new CacheItem();
            item.name = file.substring(file.lastIndexOf('/') + 1);
            items.put(file, item);
        }
        return item;
    }

    /**
     * The listener is read under the lock but called after it is released, so a listener that
     * calls back into the map, or takes a long time, does not keep other threads waiting on this
     * map.
     */
    private void statusChanged(String file, CacheState status) {
        CacheListener l;
        synchronized (this) {
            l = listener;
        }
        if (l != null) {
            l.onStatusChanged(file, status);
        }
    }

    @Override
    public synchronized CacheItem getItem(String file) {
        // An unknown uri gets CacheItem.empty() and is not added, so hasItem stays false.
        CacheItem item = items.get(file);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        // The map is made before its service has a Context, so the folder comes from shared storage.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.peltabex.misharirashid.surahdanterjemahan/cache").getAbsolutePath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String file, int progress) {
        obtain(file).progress = progress;
    }

    @Override
    public void setItemEntry(String file, int size, CacheState status) {
        // Both fields change under one lock, so no reader sees the new size with the old status;
        // the listener is told only after the lock is released.
        synchronized (this) {
            CacheItem item = obtain(file);
            item.size = size;
            item.state = status;
        }
        statusChanged(file, status);
    }

    @Override
    public void setItemStatus(String file, CacheState status) {
        synchronized (this) {
            obtain(file).state = status;
        }
        statusChanged(file, status);
    }

    @Override
    public synchronized void setItemPath(String file, String path) {
        obtain(file).path = path;
    }

    @Override
    public synchronized void setItemDownloaded(String file, boolean downloaded) {
        obtain(file).downloaded = downloaded;
    }

    @Override
    public synchronized boolean hasItem(String file) {
        return items.containsKey(file);
    }

    @Override
    public synchronized boolean isCached(String file) {
        CacheItem item = items.get(file);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheState getItemStatus(String file) {
        // getItem takes the same lock again; Java monitors are reentrant, so this does not block.
        return getItem(file).state;
    }

    @Override
    public synchronized String getItemPath(String file) {
        return getItem(file).path;
    }

    @Override
    public synchronized String getItemName(String file) {
        return getItem(file).name;
    }

    @Override
    public String createTempPath(String file) {
        // Named after the uri's hash, numbered when that name is taken.
        String base = Integer.toHexString(file.hashCode());
        File dir = new File(getCacheDirPath());
        File path = new File(dir, base);
        // For example, a hash of 255 gives "ff", and if "ff" exists the loop tries "ff_1", "ff_2"
        // and so on; a negative hash prints unsigned, so -1 gives "ffffffff". Nothing is created
        // or locked, so two calls made before the first path is written return the same name.
        for (int n = 1; path.exists(); n++) {
            path = new File(dir, base + "_" + n);
        }
        return path.getAbsolutePath();
    }

    /** The on-disk form written by AudioCacheSaver and read by AudioCacheLoader. */
    synchronized void write(DataOutputStream out) throws IOException {
        // The layout is the entry count, then for each entry the key, name and path as modified
        // UTF-8, the size as a long, the progress as an int, the downloaded flag and the state's
        // enum name; read must take them in exactly this order. writeUTF throws
        // UTFDataFormatException for any string over 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.name);
            out.writeUTF(item.path);
            out.writeLong(item.size);
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
        }
    }

    /**
     * Always builds a new map; a count of zero or less gives an empty map, and an unknown state
     * name throws IllegalArgumentException from valueOf.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String file = in.readUTF();
            item.name = in.readUTF();
            item.path = in.readUTF();
            item.size = in.readLong();
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            item.state = CacheState.valueOf(in.readUTF());
            map.items.put(file, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Matches the stream layout except that the downloaded flag goes as an int, 1 or 0;
        // createFromParcel must read the fields in this same order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.name);
            dest.writeString(item.path);
            dest.writeLong(item.size);
            dest.writeInt(item.progress);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String file = source.readString();
                item.name = source.readString();
                item.path = source.readString();
                item.size = source.readLong();
                item.progress = source.readInt();
                item.downloaded = source.readInt() != 0;
                item.state = CacheState.valueOf(source.readString());
                map.items.put(file, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
