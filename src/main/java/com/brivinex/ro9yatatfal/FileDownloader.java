/*
 * Fetches one URL per request on the IntentService worker thread, writing to the target path plus
 * ".part" and renaming that over the target on success. Each step goes out as a local broadcast
 * carrying the request's extras. The order is DOWNLOADING, throttled PROGRESS, then one of
 * DOWNLOADED, CANCELLED or ERROR; a stop before the start sends CANCELLED alone. onDestroy sets
 * the cancelled flag, which the copy loop checks before each read.
 */
package com.brivinex.ro9yatatfal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one URL at a time to a file, off the main thread. Each request's extras come back in
 * every broadcast about it. The file is written beside its path and moved there when whole, so a
 * failed or stopped download leaves nothing at the path.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.brivinex.ro9yatatfal.FileDownloader.broadcast.";

    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_ACCEPT_HEADER = AudioCacheService.EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = AudioCacheService.EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = AudioCacheService.EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = AudioCacheService.EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = AudioCacheService.EXTRA_PREFIX + "TOTAL_BYTES";

    /**
     * Least time between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, request);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, request);
        // Without OVERWRITE, an existing target counts as done and nothing is fetched.
        if (!request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
            broadcast(BROADCAST_DOWNLOADED, request);
            return;
        }
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Codes 400 and above stop before any body is read; lower codes go on to the copy.
            if (code >= 400) {
                error(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null
                && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                error(request, "unacceptable content type " + type);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on as is in PROGRESS.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 makes the first chunk always report. With reads 100 ms apart, progress
            // goes out about every third read.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // cancelled is checked before each read, so a stop takes effect within one buffer;
                // a read already blocked waits for data or an error.
                for (int read; !cancelled && (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        progress(request, done, total);
                    }
                }
            }
            // The streams are closed before the rename, so the part file is complete when it is
            // moved.
            if (cancelled) {
                broadcast(BROADCAST_CANCELLED, request);
            } else if (part.renameTo(target)) {
                // A last PROGRESS with the final count follows the rename, since throttling may
                // have skipped it.
                progress(request, done, total);
                broadcast(BROADCAST_DOWNLOADED, request);
            } else {
                error(request, "unable to move the file to " + target);
            }
        } catch (IOException e) {
            // An IOException after a stop is reported as CANCELLED, not ERROR.
            if (cancelled) {
                broadcast(BROADCAST_CANCELLED, request);
            } else {
                error(request, e.toString());
            }
        } finally {
            // Runs on every path once the connection is tried; after a successful rename there is
            // no part file left, so this removes only a leftover.
            part.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(Intent request, long done, long total) {
        Intent intent = new Intent(BROADCAST_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS_BYTES, done);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        send(intent, request);
    }

    private void error(Intent request, String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent, request);
    }

    private void broadcast(String action, Intent request) {
        send(new Intent(action), request);
    }

    private void send(Intent intent, Intent request) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are added after the broadcast's own, so a request extra with the same
        // name replaces it.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
