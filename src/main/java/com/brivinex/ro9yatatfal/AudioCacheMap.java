/*
 * Holds the per-URL download state for the audio cache in a size-bounded, access-ordered
 * LinkedHashMap guarded by the object's lock. Reads and setters go through synchronized methods,
 * and setters create an entry on first use through item(). The map's removeEldestEntry evicts the
 * least recently used entry once the bound is passed and hands its file to FileDeleter. writeTo,
 * readFrom and mergeFrom work on snapshots, so no lock is held while a stream is read or written,
 * or across two maps.
 */
package com.brivinex.ro9yatatfal;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Audio URLs mapped to their entries, the least recently used first. It keeps at most the size
 * it was built with: one more entry drops the least recently used one and deletes its file. Every
 * method may be called from any thread.
 */
public class AudioCacheMap {

    public interface EntryListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A shared placeholder that holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The cache folder, under external storage.
     */
    private static final String DIRECTORY = "Android/data/com.brivinex.ro9yatatfal/files/audio";

    /**
     * Read without the lock whenever a status changes, so it may be set at any time.
     */
    volatile CacheStatusListener.StatusCallback statusCallback;
    volatile EntryListener entryListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, EntryListener listener) {
        entryListener = listener;
        // The third argument true makes iteration and eviction follow access order: get and put
        // move a key to the end.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With size 2, a third new key makes size() 3, so the eldest
                // entry is dropped and its file deleted. On EMPTY, whose size is 0, every new
                // entry is dropped at once.
                if (size() <= size) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().fileName);
                return true;
            }
        };
    }

    private void deleteFile(final String key, String fileName) {
        // A new entry's file name is empty, so entries that never got a file delete nothing.
        if (fileName.isEmpty()) {
            return;
        }
        final String path = new File(getDirectory(), fileName).getPath();
        if (new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    // The listener is read when the delete finishes, so one set after the eviction
                    // still hears of it.
                    EntryListener listener = entryListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * The folder plus the entry's file name, or "" when the entry has no file name.
     */
    public String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
    }

    /**
     * A file name made from the SHA-1 of the URL.
     */
    public String createFileName(String key) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1")
                .digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : hash) {
                // Each byte becomes two lowercase hex digits, so the 20-byte digest gives a
                // 40-character name.
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized boolean hasItem(String key) {
        // containsKey does not change the access order, unlike the getters that use get.
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * True when the entry is marked downloaded.
     */
    public synchronized boolean isCached(String key) {
        // Uses get, so this counts as a use and moves the entry to the most recent end.
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        // The two setters take the lock separately, so another thread can see the new progress
        // with the old status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * A status that changes is reported to statusCallback, outside the map's lock.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // Setting the same status again reports nothing.
            changed = item.status != status;
            item.status = status;
        }
        CacheStatusListener.StatusCallback callback = statusCallback;
        if (changed && callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    /**
     * Callers must hold the lock. A missing key gets a fresh READY entry, whose insertion may
     * evict the eldest.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Items are copied so the snapshot does not change when the live entries do after the
            // lock is released.
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Copies the other map's entries in; they replace entries with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock first, and only then is this lock taken, so
        // the two locks are never held together.
        Map<String, CacheItem> copy = other.copyItems();
        synchronized (this) {
            // putAll goes through put, so merged keys become the most recent, and entries past the
            // bound are evicted with their files.
            items.putAll(copy);
        }
    }

    /**
     * Writes the entries, the least recently used first: their count, then for each the key, file
     * name, downloaded flag, progress and status name.
     */
    public void writeTo(OutputStream out) throws IOException {
        Map<String, CacheItem> copy = copyItems();
        // The stream is flushed, not closed, which leaves the caller to finish or close it, as
        // AtomicFile.finishWrite needs.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF fails with an IOException for a string over 65535 encoded bytes.
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.downloaded);
            data.writeInt(item.progress);
            data.writeUTF(item.status.name());
        }
        data.flush();
    }

    /**
     * Reads what writeTo wrote and adds those entries.
     */
    public void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // Entries are gathered apart first, so a stream that ends early or holds an unknown status
        // adds nothing to the map.
        Map<String, CacheItem> read = new LinkedHashMap<>();
        for (int count = data.readInt(); count > 0; count--) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = data.readUTF();
            item.downloaded = data.readBoolean();
            item.progress = data.readInt();
            try {
                item.status = CacheItem.Status.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("unknown status", e);
            }
            read.put(key, item);
        }
        synchronized (this) {
            items.putAll(read);
        }
    }
}
