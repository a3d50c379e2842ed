/*
 * Keeps per-URI download state (status, cached flag, local file, progress) in an access-ordered
 * LinkedHashMap bounded by maxSize. Every insertion goes through put, which evicts the least
 * recently used items and deletes their files. The setters create missing entries through itemFor,
 * except setProgress. writeTo and readFrom give a binary round trip that AudioCacheSaver and
 * AudioCacheLoader use, and merge folds one map into another. EMPTY has maxSize 0, so anything put
 * into it is evicted at once.
 */
package com.ixviRex.myapp;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: a bounded map from a track's source URI to its CacheItem. When it is full,
 * the least recently used item is dropped, its file deleted and the delete listener told.
 * Every method locks the map, as savers and loaders use it off the main thread.
 */
public class AudioCacheMap {
    /**
     * result is true when the file was already gone or was deleted, false when deletion failed.
     */
    public interface CacheDeleteListener {
        void onDelete(String srcUri, String localPath, boolean result);
    }

    /** A placeholder that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;

    private final int maxSize;
    /**
     * Access order makes get and put move an entry to the end, so iteration starts at the least
     * recently used item; put evicts from there and writeTo writes in that order. Reads such as
     * getStatus and getLocalPath also reorder; containsKey in isTracked does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, CacheDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Takes the other map's items into this one. An item of the other map replaces this one's when
     * its file is cached; otherwise only its status and progress are taken.
     */
    public synchronized void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The entries are copied under the other map's lock, so the loop runs on a snapshot. The
        // CacheItem objects themselves end up shared by both maps.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem from = entry.getValue();
            CacheItem item = items.get(entry.getKey());
            // Example: this map has a URI uncached at progress 40 and the other has it uncached at
            // 70; only status and progress change, keeping this map's file name and flag.
            if (item == null || from.cached) {
                // Goes through put, so taking many items can evict this map's oldest ones along
                // with their files.
                put(entry.getKey(), from);
            }
            else {
                item.status = from.status;
                item.progress = from.progress;
            }
        }
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isInCache(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public void setStatus(String uri, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            // Creates the entry when it is missing, which may evict another item.
            itemFor(uri).status = status;
        }
        // The volatile field is read once and the listener is called outside the lock.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setFlag(String uri, boolean cached) {
        itemFor(uri).cached = cached;
    }

    /** Sets the progress of a tracked item; an untracked URI is left untracked. */
    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setStatusWithProgress(String uri, int progress, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            // Progress and status are set in separate lock sections, so another thread may briefly
            // see the new progress with the old status.
            itemFor(uri).progress = progress;
        }
        setStatus(uri, status);
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** The item's file, or "" when it has none. */
    public synchronized String getLocalPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /** Where the file is written while it downloads, or "" when it has no file. */
    public synchronized String getTempPath(String uri) {
        // Re-enters the lock through getLocalPath.
        String path = getLocalPath(uri);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /** A file in the cache directory named after the URI's last segment, made unique by its hash. */
    public String makeLocalPath(String uri) {
        String name = uri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    public synchronized void setLocalPath(String uri, String path) {
        itemFor(uri).fileName = path;
    }

    /** The app's own directory on external storage. */
    public String getCacheDirectory() {
        // Built from the external storage root rather than from a Context; nothing here creates
        // the directory.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /** Writes the items, least recently used first: a count, then per item URI, status, flag, file and progress. */
    public synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // The count comes first so readFrom knows how many records follow.
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.status.name());
            data.writeBoolean(item.cached);
            data.writeUTF(item.fileName);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /** Adds the items that writeTo wrote. */
    public synchronized void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // A count of zero or less reads nothing. Records are put in written order, which restores
        // the least recently used order, and a map with a smaller maxSize drops the oldest records
        // as it reads.
        for (int count = data.readInt(); count > 0; count--) {
            String uri = data.readUTF();
            CacheItem item = new CacheItem();
            // valueOf throws IllegalArgumentException for an unknown name, which aborts reading
            // with the earlier items already added.
            item.status = CacheItem.CacheItemStatus.valueOf(data.readUTF());
            item.cached = data.readBoolean();
            item.fileName = data.readUTF();
            item.progress = data.readInt();
            put(uri, item);
        }
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    /** Puts an item and drops the least recently used ones beyond maxSize, with their files. */
    private void put(String uri, CacheItem item) {
        items.put(uri, item);
        // Example: with maxSize 2 holding A and B, putting C removes A. With maxSize 0 the loop
        // also removes the item just put.
        while (items.size() > maxSize) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            String localPath = eldest.getValue().fileName;
            // Evicted items without a file are dropped without telling the listener.
            if (localPath.length() > 0) {
                File file = new File(localPath);
                // Counts a file that no longer exists as deleted.
                boolean result = !file.exists() || file.delete();
                CacheDeleteListener listener = deleteListener;
                if (listener != null) {
                    // Called while the map's lock is held, since put runs only inside synchronized
                    // methods.
                    listener.onDelete(eldest.getKey(), localPath, result);
                }
            }
        }
    }
}
