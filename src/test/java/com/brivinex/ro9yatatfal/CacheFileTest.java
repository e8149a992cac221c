/*
 * Exercises cache-file persistence through AudioCacheService, using ClientTestBase's app, host,
 * service and broadcast helpers. It covers saving on request and on destroy, reloading in a fresh
 * service instance, and a one-time merge-and-delete of another file through AudioCacheLoader.
 */
package com.brivinex.ro9yatatfal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

public class CacheFileTest extends ClientTestBase {

    static final String EXTRA_ONLY_IF_CHANGED = AudioCacheService.EXTRA_PREFIX + "ONLY_IF_CHANGED";
    static final String EXTRA_MERGE_AND_DELETE = AudioCacheService.EXTRA_PREFIX + "MERGE_AND_DELETE";

    Intent save(String fileName) {
        return new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_SAVE_CACHE)
            .putExtra(EXTRA_FILENAME, fileName);
    }

    Intent load(String fileName) {
        return new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_LOAD_CACHE)
            .putExtra(EXTRA_FILENAME, fileName);
    }

    @Test
    public void saveWritesTheFileAndOnlyIfChangedWaitsForAChange() throws InterruptedException {
        service.setStatus("http://x/1.mp3", CacheItem.Status.DOWNLOADED);
        // The status change leaves something to save; SAVED must name the file asked for.
        Intent saved = send(save("saved"), AudioCacheService.BROADCAST_SAVED);
        assertEquals("saved", saved.getStringExtra(EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("saved").exists());

        // With ONLY_IF_CHANGED and no change since the save, onStartCommand starts no saver.
        Intent onlyIfChanged = save("saved").putExtra(EXTRA_ONLY_IF_CHANGED, true);
        service.onStartCommand(onlyIfChanged, 0, 1);
        assertNull(shadowOf(app).peekNextStartedService());
        // Sleeps 2 ms before the next change, so the change falls in a later millisecond than the
        // save.
        Thread.sleep(2);
        service.setStatus("http://x/1.mp3", CacheItem.Status.READY);
        // After a change, the same request starts AudioCacheSaver.
        service.onStartCommand(onlyIfChanged, 0, 2);
        assertEquals(AudioCacheSaver.class.getName(),
            shadowOf(app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void newInstanceLoadsTheSavedFile() {
        String uri = url("a.mp3");
        service.setCurrentFile("loaded", false);
        // There is no file under this name yet, so making it current ends in ERROR.
        await(AudioCacheService.BROADCAST_ERROR);
        String path = download(uri);
        await(AudioCacheService.BROADCAST_SAVED);

        app.stopService(new Intent(app, AudioCacheService.class));
        host.run();
        // Clearing the registration leaves the new instance only the file to load from.
        AudioCacheService.registerMap("loaded", null);
        service = host.bind(AudioCacheService.class);
        // Before the file is made current, the new instance knows nothing of the URL.
        assertFalse(service.isCached(uri));
        service.setCurrentFile("loaded", false);
        await(AudioCacheService.BROADCAST_LOADED);
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getPath(uri));

        // An empty name loads the current file, and the reply names it.
        assertEquals("loaded", send(load(""), AudioCacheService.BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(service.isCached(uri));
        // A name with no file gives ERROR.
        send(load("nothing"), AudioCacheService.BROADCAST_ERROR);
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileInOnce() throws IOException {
        service.setCurrentFile("other", false);
        service.setFlag("http://x/1.mp3", true);
        send(save("other"), AudioCacheService.BROADCAST_SAVED);
        service.setCurrentFile("current", false);
        service.setFlag("http://x/2.mp3", true);
        // AudioCacheLoader is started directly to merge other into current.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "other")
            .putExtra(EXTRA_MERGE_AND_DELETE, true);

        assertEquals("other", send(merge, AudioCacheService.BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(service.isCached("http://x/1.mp3"));
        assertTrue(service.isCached("http://x/2.mp3"));
        // After the merge, other's file is deleted and marked not found in the preferences.
        host.runUntil(() -> !app.getFileStreamPath("other").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
            .getBoolean("notfound_other", false));

        // A fresh file is written under the same name, holding a different entry.
        AudioCacheMap again = new AudioCacheMap(8, null);
        again.setDownloaded("http://x/3.mp3", true);
        try (FileOutputStream out = app.openFileOutput("other", Context.MODE_PRIVATE)) {
            again.writeTo(out);
        }
        IntentFilter notFound = new IntentFilter("com.brivinex.ro9yatatfal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        notFound.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, notFound);
        // The marker makes the loader answer FILE_NOT_FOUND without reading, so the x/3 entry is
        // not merged and the file stays.
        send(merge, notFound.getAction(0));
        assertFalse(service.isCached("http://x/3.mp3"));
        assertTrue(app.getFileStreamPath("other").exists());
    }

    @Test
    public void destroyingTheServiceSavesTheChangedCurrentFile() {
        service.setCurrentFile("last", false);
        await(AudioCacheService.BROADCAST_ERROR);
        // A change after the failed load leaves unsaved state.
        service.setStatus("http://x/1.mp3", CacheItem.Status.DOWNLOADED);

        app.stopService(new Intent(app, AudioCacheService.class));
        // Stopping the service must write the current file.
        host.runUntil(() -> app.getFileStreamPath("last").exists());
    }
}
