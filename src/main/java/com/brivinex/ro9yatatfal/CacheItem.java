/*
 * Plain holder for one cache entry's state. Its fields are package-private, so AudioCacheMap
 * changes them under its own lock, while code elsewhere reads them through the getters.
 */
package com.brivinex.ro9yatatfal;

/**
 * One URL's entry in an AudioCacheMap: the name of its file in the cache folder, whether that
 * file was downloaded, the download's progress and the item's status.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String fileName = "";
    boolean downloaded;
    int progress;
    Status status = Status.READY;

    /**
     * A placeholder with no file, not downloaded, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies all four fields; getItem and the snapshots hand these out, so callers never share a
     * live entry.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.progress = progress;
        item.status = status;
        return item;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public int getProgress() {
        return progress;
    }

    public Status getStatus() {
        return status;
    }
}
