package com.jalverel.ceramah.dasad.latif.offline;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, by URI. Holds at most capacity items: past it, the least recently
 * used item is dropped and its downloaded file deleted, which deleteListener is told of.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String uri, String path, boolean result);
    }

    /**
     * Placeholder for "no map"; AudioCacheService replaces it before using it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With capacity 2, a third new URI evicts whichever of the
                // first two was touched least recently. With capacity 0, every put is dropped at
                // once.
                if (size() <= capacity) {
                    return false;
                }
                // Runs inside put, so every caller here holds this map's lock, and the listener is
                // told with that lock held.
                onEvicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void onEvicted(final String uri, final CacheItem item) {
        // Only a downloaded item with a filename has a file in the cache folder.
        if (item.downloaded && item.filename.length() > 0) {
            File file = new File(getCacheDirPath(), item.filename);
            // A file that is already gone counts as deleted.
            boolean result = file.delete() || !file.exists();
            DeleteListener listener = deleteListener;

            if (listener != null) {
                listener.onDeleted(uri, file.getAbsolutePath(), result);
            }
        }
    }

    /**
     * Every setter goes through here, so setting anything on an unknown URI adds it and may evict
     * the least recently used item.
     */
    private CacheItem obtain(final String uri) {
        CacheItem item = items.get(uri);

        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(final String uri, final CacheItem.Status status) {
        // Read once into a local, so a listener cleared by another thread between the check and
        // the call is never null.
        AudioCacheApi.StatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * containsKey does not count as use, unlike get, so asking leaves the eviction order
     * unchanged.
     */
    public synchronized boolean hasItem(final String uri) {
        return items.containsKey(uri);
    }

    /**
     * The item for uri, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(final String uri) {
        // In access order get counts as use, so reading an item also moves it furthest from
        // eviction. The item returned is the live one, so changes to it reach the map.
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(final String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(final String uri, final boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    public synchronized String getFilename(final String uri) {
        return getItem(uri).filename;
    }

    public synchronized void setFilename(final String uri, final String filename) {
        obtain(uri).filename = filename;
    }

    /**
     * The file's path in the cache folder, or "" when uri has no filename.
     */
    public synchronized String getPath(final String uri) {
        String filename = getFilename(uri);
        return filename.length() > 0 ? new File(getCacheDirPath(), filename).getAbsolutePath() : "";
    }

    public void setStatus(final String uri, final CacheItem.Status status) {
        synchronized (this) {
            obtain(uri).status = status;
        }
        // The listener is told after the lock is released, so a slow listener holds up no other
        // caller of this map.
        notifyStatus(uri, status);
    }

    public void setStatus(final String uri, final int value, final CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.value = value;
            item.status = status;
        }
        notifyStatus(uri, status);
    }

    public synchronized void setValue(final String uri, final int value) {
        obtain(uri).value = value;
    }

    /**
     * The cache folder on external storage.
     */
    public String getCacheDirPath() {
        // Reads no item, so it takes no lock.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A filename from the URI's base name that no file in the cache folder and no other item has
     * yet, such as "talk-1.mp3" when "talk.mp3" is taken.
     */
    public synchronized String generateFilename(final String uri) {
        String name = AudioCacheService.baseName(uri);

        if (name.length() == 0) {
            name = "audio";
        }
        // A leading dot is not taken as an extension: ".mp3" becomes ".mp3-1", and "set.tar.gz"
        // becomes "set.tar-1.gz".
        int dot = name.lastIndexOf('.');
        String stem = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String filename = name;
        File dir = new File(getCacheDirPath());

        // A name can be held by an item whose file is not downloaded yet, so both the disk and the
        // items are checked.
        for (int i = 1; new File(dir, filename).exists() || isFilenameTaken(filename); i++) {
            filename = stem + "-" + i + extension;
        }
        return filename;
    }

    private boolean isFilenameTaken(final String filename) {
        // Called only from generateFilename, under its lock. Iterating values does not reorder
        // entries.
        for (CacheItem item : items.values()) {
            if (filename.equals(item.filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the other map's items in, replacing those of the same URIs.
     */
    public void merge(final AudioCacheMap other) {
        Map<String, CacheItem> copy;

        // Copied under the other map's lock, then put under this one, so the two locks are never
        // held together. The CacheItem objects are shared, so a change made through one map shows
        // in the other.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // putAll can evict down to capacity, which deletes the files of the evicted items.
            items.putAll(copy);
        }
    }

    /**
     * Writes every item, least recently used first, to the app's private file named filename.
     */
    synchronized void save(final Context context, final String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));

        try {
            // Layout: the item count, then for each item its URI, filename, downloaded flag,
            // status name and value, in the order load reads them. Iterating entrySet does not
            // count as use, so the file keeps least-recently-used order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();

                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.value);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads the items that save wrote; a missing file is a FileNotFoundException.
     */
    synchronized void load(final Context context, final String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));

        try {
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();

                item.filename = in.readUTF();
                item.downloaded = in.readBoolean();
                // Status is kept by name, so renaming a Status constant makes older files fail
                // here with IllegalArgumentException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.value = in.readInt();
                // Items already in the map stay unless the file has the same URI. Putting them in
                // file order restores recency, and anything past capacity is evicted.
                items.put(uri, item);
            }
        } finally {
            in.close();
        }
    }
}
