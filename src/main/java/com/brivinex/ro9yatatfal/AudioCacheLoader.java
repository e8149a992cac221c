/*
 * Loads one cache file in the background and reports the outcome by local broadcast.
 * onHandleIntent runs each request on the IntentService worker thread. It refuses a merge already
 * marked not found; otherwise it reads the file into a fresh AudioCacheMap and, unless stopped
 * meanwhile, hands the map to AudioCacheService.registerMap. onDestroy raises the cancelled flag,
 * which the worker checks before and after reading.
 */
package com.brivinex.ro9yatatfal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's files folder into a new map and
 * registers it under that name. With EXTRA_MERGE_AND_DELETE, AudioCacheService then folds it into
 * the current file; a merge of a file marked not found is not tried again.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.brivinex.ro9yatatfal.AudioCacheLoader.broadcast.";

    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = AudioCacheService.EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = AudioCacheService.EXTRA_PREFIX + "MERGE_AND_DELETE";

    /**
     * AudioCacheService's preferences, where "notfound_" + name marks a file not found.
     */
    private static final String AUDIO_CACHE_PREFS = "AudioCacheService";
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        // The not-found marker is consulted only for merges; a plain load of the same name still
        // tries the file.
        if (mergeAndDelete && getSharedPreferences(AUDIO_CACHE_PREFS, Context.MODE_PRIVATE)
            .getBoolean(NOTFOUND_PREFIX + fileName, false)) {
            result = BROADCAST_FILE_NOT_FOUND;
        } else if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            // The map is sized by defaultCacheSize, so a file holding more entries keeps only the
            // most recently used ones as readFrom adds them. AtomicFile reads through any backup
            // that an unfinished write left behind.
            try (FileInputStream in = new AtomicFile(getFileStreamPath(fileName)).openRead()) {
                map.readFrom(in);
                // A stop during the read discards the map rather than registering it.
                if (cancelled) {
                    result = BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.registerMap(fileName, map);
                    result = BROADCAST_LOADED;
                }
            } catch (FileNotFoundException e) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        // Every outcome echoes the file name and the merge flag, so the receiver can tell which
        // request finished.
        Intent intent = new Intent(result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
