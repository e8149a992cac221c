/*
 * Runs the cache end to end under Robolectric. It binds AudioCacheService through ServiceHost and
 * listens for every action in ClientTestBase.BROADCASTS. It then drives a load, the downloads, a
 * save and a reload in order, each step waiting on the broadcasts it expects. Broadcast names are
 * logged to received, which count tallies.
 */
package com.brivinex.ro9yatatfal;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: a client binds AudioCacheService, makes the cache file -Dcache current, downloads
 * each of -Durls (comma-separated), saves and loads the cache file, and prints every broadcast
 * it gets. Run: mvn test -Dtest=AudioCacheExample -Durls=URL,URL -Dcache=NAME
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    private final List<String> received = new ArrayList<>();

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // With no -Durls, split gives one empty string, so one request with an empty URL is sent
        // and one outcome awaited.
        String[] urls = System.getProperty("urls", "").split(",");
        String cache = System.getProperty("cache", "example");
        ServiceHost host = new ServiceHost();

        IntentFilter filter = new IntentFilter();
        for (String action : ClientTestBase.BROADCASTS) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot of the action and of each extra key, so
                // both print short.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                StringBuilder line = new StringBuilder(action);
                for (String key : intent.getExtras().keySet()) {
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1))
                        .append('=').append(intent.getExtras().get(key));
                }
                System.out.println(line);
                received.add(action);
            }
        }, filter);

        AudioCacheService service = host.bind(AudioCacheService.class);
        service.setCurrentFile(cache, false);
        // A missing file still ends the wait, through ERROR.
        host.runUntil(() -> count("LOADED") + count("ERROR") > 0);
        // Cleared so the load's broadcasts are not counted with the downloads.
        received.clear();
        for (String url : urls) {
            app.startService(new Intent(app, AudioCacheService.class)
                .setAction(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        }
        // Each URL ends in one of three outcomes, so the total equals the URL count once all are
        // done.
        host.runUntil(() -> count("DOWNLOADED") + count("ERROR") + count("ALREADY_IN_CACHE") >= urls.length);

        // Taken before the save, so SAVED broadcasts already received do not end the wait.
        int saved = count("SAVED");
        app.startService(new Intent(app, AudioCacheService.class)
            .setAction(AudioCacheService.ACTION_SAVE_CACHE)
            .putExtra(ClientTestBase.EXTRA_FILENAME, cache));
        host.runUntil(() -> count("SAVED") > saved);
        app.startService(new Intent(app, AudioCacheService.class)
            .setAction(AudioCacheService.ACTION_LOAD_CACHE)
            .putExtra(ClientTestBase.EXTRA_FILENAME, cache));
        // The first load's LOADED went with the clear, so this waits for the reload.
        host.runUntil(() -> count("LOADED") > 0);

        System.out.println("cache folder " + service.getCacheDirectory());
        for (String url : urls) {
            File file = new File(service.getPath(url));
            System.out.println(url + " -> " + file + " (" + file.length() + " bytes)");
        }
    }

    private int count(String action) {
        int count = 0;
        for (String seen : received) {
            count += seen.equals(action) ? 1 : 0;
        }
        return count;
    }
}
