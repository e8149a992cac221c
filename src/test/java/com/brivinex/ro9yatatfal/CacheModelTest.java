/*
 * Checks the cache bookkeeping of AudioCacheService and AudioCacheMap, both by calling the bound
 * service directly and by sending it intents through the ClientTestBase helpers. Each test starts
 * from the service and local HTTP server that bindAndServe set up, and drives queued intents and
 * broadcasts with host.run or runUntil before asserting. The last test builds an AudioCacheMap
 * with a limit of 2 on its own, so it checks eviction without the service.
 */
package com.brivinex.ro9yatatfal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CacheModelTest extends ClientTestBase {

    @Test
    public void boundClientSeesWhatTheServiceDid() {
        String uri = url("a.mp3");
        // A URL that was never downloaded is not cached, yet getItem still returns an item for it,
        // in status READY.
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).getStatus());

        // Progress, status and the flag are set straight on the service; with the flag set the URL
        // counts as cached although no file exists, and getPath gives an empty string.
        service.setProgressStatus(uri, 40, CacheItem.Status.DOWNLOADING);
        service.setFlag(uri, true);
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADING, item.getStatus());
        assertEquals(40, item.getProgress());
        assertTrue(service.isCached(uri));
        assertEquals("", service.getPath(uri));

        // The flag is cleared before a real ACTION_DOWNLOAD, so the path now comes from the file
        // the service wrote, and the item's file name is that path's last part.
        service.setFlag(uri, false);
        String path = download(uri);
        assertEquals(path, service.getPath(uri));
        assertEquals(new File(path).getName(), service.getItem(uri).getFileName());
        assertTrue(service.getItem(uri).isDownloaded());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = url("a.mp3");
        String path = download(uri);

        // The delete broadcast carries both the removed path and the URI it belonged to, and by
        // the time it arrives the file is gone from disk.
        Intent deleted = send(action(AudioCacheService.ACTION_DELETE, uri), AudioCacheService.BROADCAST_DELETED);
        assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(uri, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void setItemBroadcastsTheNewStatusAndIgnoresUnknownOnes() {
        String uri = url("a.mp3");
        // A known status name is taken as given and broadcast once as STATUS_CHANGE for the URI.
        send(action(AudioCacheService.ACTION_SET_ITEM, uri)
            .putExtra(AudioCacheService.EXTRA_STATUS, "QUEUED"), AudioCacheService.BROADCAST_STATUS_CHANGE);
        assertEquals(Collections.singletonList("QUEUED"), statuses(uri));

        // An unknown status sends no broadcast, so send would wait until it timed out; the intent
        // is started directly and host.run delivers it, after which QUEUED must still be the only
        // entry and the item's status.
        app.startService(action(AudioCacheService.ACTION_SET_ITEM, uri)
            .putExtra(AudioCacheService.EXTRA_STATUS, "PLAYING"));
        host.run();
        assertEquals(Collections.singletonList("QUEUED"), statuses(uri));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(uri).getStatus());
    }

    @Test
    public void withNoNetworkNothingIsQueued() {
        // With the shadow's active network cleared, startDownload refuses: it returns false, marks
        // nothing pending and starts no service intent.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String uri = url("a.mp3");

        assertFalse(service.startDownload(uri, false, false, null));
        assertFalse(service.isPending(uri));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The listener records each removal as key, path and success flag, so the assertion below
        // checks all three.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        // The directory must exist before createNewFile can make the two cache files.
        new File(map.getDirectory()).mkdirs();
        List<String> paths = new ArrayList<>();
        for (String key : new String[] {"a", "b"}) {
            map.setFileName(key, map.createFileName(key));
            paths.add(map.getPath(key));
            assertTrue(new File(map.getPath(key)).createNewFile());
        }
        // Reading a makes b the least recently used entry, so adding c past the limit of 2 must
        // drop b and not a.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);

        // The test waits with runUntil for the listener instead of checking right after setStatus;
        // only b is then reported, with success true, its file is deleted and a's file stays.
        host.runUntil(() -> !deleted.isEmpty());
        assertEquals(Arrays.asList("b " + paths.get(1) + " true"), deleted);
        assertFalse(new File(paths.get(1)).exists());
        assertTrue(new File(paths.get(0)).exists());
        assertTrue(map.hasItem("a") && map.hasItem("c") && !map.hasItem("b"));
    }
}
