/*
 * Marks one URL as downloaded in a named cache file from a foreground IntentService.
 * onHandleIntent ignores anything but SET_DOWNLOADED and picks the map. It then sets the entry's
 * file name, downloaded flag and DOWNLOADED status, and saves through AudioCacheSaver.write. The
 * result is broadcast with all of the request's extras.
 */
package com.brivinex.ro9yatatfal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the map registered
 * under that name, else the one read from the file, else a new one, is written back to the file.
 * Started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.brivinex.ro9yatatfal.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_PREFIX = "com.brivinex.ro9yatatfal.AudioCacheUpdater.broadcast.";

    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = AudioCacheService.EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = AudioCacheService.EXTRA_PREFIX + "KEY";
    private static final String EXTRA_PATH = AudioCacheService.EXTRA_PREFIX + "PATH";

    private static final int NOTIFICATION_ID = 3;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Other actions end with no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(request.getAction())) {
            return;
        }
        String fileName = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        String path = request.getStringExtra(EXTRA_PATH);
        AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
        String result;
        // Only a stop before the work starts is reported as CANCELLED.
        if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else {
            // A registered map is changed in place before it is written.
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            try {
                if (map == null) {
                    // A map built here has no status callback, so setStatus reports nothing.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    // A missing file gives an empty map; a file that fails to read ends in ERROR
                    // and is not rewritten.
                    if (file.getBaseFile().exists()) {
                        try (FileInputStream in = file.openRead()) {
                            map.readFrom(in);
                        }
                    }
                }
                // Only the last part of the path is stored, and getPath joins it to the cache
                // folder again. With path /x/y/a.mp3 the entry holds a.mp3.
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                result = AudioCacheSaver.write(file, map) ? BROADCAST_SAVED : BROADCAST_ERROR;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent intent = new Intent(result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so the receiver gets the file, key and path
        // back.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
