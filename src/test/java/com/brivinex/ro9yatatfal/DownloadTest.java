/*
 * Exercises the download path of AudioCacheService against the fixture's local server: a normal
 * fetch with autoplay, reuse of the cache and overwrite, failures, a download stopped midway, and
 * a download that ends after the current cache file changed. Each test starts the service with
 * ACTION_DOWNLOAD intents and advances it with send, await or host.runUntil, reading the
 * STATUS_CHANGE history through statuses. The slow.mp3 tests rely on the server holding back the
 * second half until slowRest is counted down, which keeps the download in DOWNLOADING while the
 * test acts.
 */
package com.brivinex.ro9yatatfal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class DownloadTest extends ClientTestBase {

    @Test
    public void downloadsEachUrlIntoTheCacheAndSendsAutoplay() throws Exception {
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            String uri = url(name);
            // Each URL gets its own immutable PendingIntent whose action names the file, so the
            // newest system broadcast shows which autoplay fired.
            PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY " + name),
                PendingIntent.FLAG_IMMUTABLE);
            String path = send(action(AudioCacheService.ACTION_DOWNLOAD, uri)
                    .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                    .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play),
                AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);

            // send cleared the record first, so this list is exactly the sequence for this
            // download and not the previous loop's.
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
            assertEquals(service.getPath(uri), path);
            // The file lies under the service's cache directory and holds the server's bytes
            // unchanged.
            assertTrue(path.startsWith(service.getCacheDirectory()));
            assertArrayEquals(audio, Files.readAllBytes(Paths.get(path)));
            assertTrue(service.isCached(uri));
            assertEquals("PLAY " + name, shadowOf(app).getBroadcastIntents()
                .get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        }
    }

    @Test
    public void cachedUrlIsNotFetchedAgainUnlessOverwrite() {
        String uri = url("a.mp3");
        String path = download(uri);

        send(action(AudioCacheService.ACTION_DOWNLOAD, uri), AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        assertEquals(path, last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE)
            .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Only the first download reached the server; the second answer came from the cache.
        assertEquals(1, requests.get());
        // After that reply the service has left the foreground, and download with an empty URI
        // returns false without putting it back.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.download(""));
        assertTrue(shadowOf(service).isForegroundStopped());

        // EXTRA_OVERWRITE forces a second request even though the URL is already cached.
        send(action(AudioCacheService.ACTION_DOWNLOAD, uri)
            .putExtra(AudioCacheService.EXTRA_OVERWRITE, true), AudioCacheService.BROADCAST_DOWNLOADED);
        assertEquals(2, requests.get());
        assertTrue(service.isCached(uri));
    }

    @Test
    public void failedDownloadsReportErrorAndLeaveNoFile() {
        // Three failures: a 404 for a path not ending in .mp3, a 200 text/html page, and a URL on
        // port 1, where this server is not listening.
        for (String uri : new String[] {url("missing.mp4"), url("page.html"), "http://127.0.0.1:1/x.mp3"}) {
            send(action(AudioCacheService.ACTION_DOWNLOAD, uri), AudioCacheService.BROADCAST_ERROR);
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(uri));
            // Each one still went through QUEUED and DOWNLOADING before ERROR, and getPath names a
            // file that was not kept.
            assertFalse(new File(service.getPath(uri)).exists());
            assertFalse(service.isCached(uri));
        }
        // The last error broadcast carries a non-empty message under the prefixed ERROR_MESSAGE
        // extra.
        assertTrue(last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_PREFIX + "ERROR_MESSAGE")
            .length() > 0);
    }

    @Test
    public void stoppedDownloadIsCancelledAndLeavesNoFile() {
        String uri = url("slow.mp3");
        app.startService(action(AudioCacheService.ACTION_DOWNLOAD, uri));
        // Waiting for DOWNLOADING means the transfer is under way and held at the half-way point
        // of the slow response.
        host.runUntil(() -> statuses(uri).contains("DOWNLOADING"));

        // The stop is recorded and host.run destroys FileDownloader; only after that is the rest
        // of the body released, so the transfer ends after the stop.
        app.stopService(new Intent(app, FileDownloader.class));
        host.run();
        slowRest.countDown();
        host.runUntil(() -> statuses(uri).contains("CANCELLED"));

        assertFalse(new File(service.getPath(uri)).exists());
        // Neither the final file nor a .part file is left, and the URI is no longer pending.
        assertFalse(new File(service.getPath(uri) + ".part").exists());
        assertFalse(service.isPending(uri));
    }

    @Test
    public void downloadEndingAfterTheCacheFileChangedIsRecordedInItsOwnFile() {
        String uri = url("slow.mp3");
        // Cache file A is made current before the download starts, then B while the transfer is
        // held at half.
        service.setCurrentFile("A", false);
        app.startService(action(AudioCacheService.ACTION_DOWNLOAD, uri));
        host.runUntil(() -> statuses(uri).contains("DOWNLOADING"));

        service.setCurrentFile("B", false);
        slowRest.countDown();
        // The download still completes and reports a path, but with B current the URI is not
        // listed as cached, although the file exists on disk.
        String path = await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertFalse(service.isCached(uri));
        assertTrue(new File(path).exists());

        // After registerMap is called for A with null and A is made current again, the test waits
        // for LOADED; the URI is then cached with the same path, so the result was recorded for A.
        AudioCacheService.registerMap("A", null);
        service.setCurrentFile("A", false);
        await(AudioCacheService.BROADCAST_LOADED);
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getPath(uri));
    }
}
