/*
 * Holds the callback that AudioCacheMap calls on a status change.
 */
package com.brivinex.ro9yatatfal;

/**
 * Told of each change of a cached item's status.
 */
public interface CacheStatusListener {

    interface StatusCallback {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
