/*
 * Saves one registered AudioCacheMap to its file on a foreground IntentService worker.
 * onStartCommand puts the service in the foreground before the request is queued. onHandleIntent
 * then looks the map up through AudioCacheService.getMap and writes it with write, and the outcome
 * goes out as a local broadcast carrying the file name. goForeground and write are shared with
 * AudioCacheUpdater.
 */
package com.brivinex.ro9yatatfal;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to that file in the app's files folder, whole or
 * not at all. Started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.brivinex.ro9yatatfal.AudioCacheSaver.broadcast.";

    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = AudioCacheService.EXTRA_PREFIX + "FILENAME";

    /**
     * The channel that AudioCacheService makes, and this service's notification id.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_cache";
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done on every start, before super queues the intent, so the foreground call comes within
        // the system's time limit.
        goForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Puts the service in the foreground, as one started with startForegroundService must be soon
     * after it starts. Also used by AudioCacheUpdater.
     */
    static void goForeground(Service service, int notificationId) {
        // The notification shows only the sync icon; the same id is reused on each call, so
        // repeated starts replace one notification.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result;
        // The flag is checked once, before writing; a stop during the write does not interrupt it.
        if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else if (map == null) {
            result = BROADCAST_ERROR;
        } else {
            result = write(new AtomicFile(getFileStreamPath(fileName)), map)
                ? BROADCAST_SAVED : BROADCAST_ERROR;
        }
        Intent intent = new Intent(result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Writes the map to the file, whole or not at all. Also used by AudioCacheUpdater.
     */
    static boolean write(AtomicFile file, AudioCacheMap map) {
        FileOutputStream out = null;
        try {
            // startWrite keeps the old file as a backup; finishWrite drops it and failWrite
            // restores it, so readers see either the old or the new content.
            out = file.startWrite();
            map.writeTo(out);
            file.finishWrite(out);
            return true;
        } catch (IOException e) {
            file.failWrite(out);
            return false;
        }
    }
}
