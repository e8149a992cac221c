/*
 * Shared fixture for the service tests: before each test it fills a seeded audio buffer, starts an
 * HttpServer on a free loopback port that answers .mp3, .html and other paths differently,
 * registers one receiver for all BROADCAST_* actions, and binds AudioCacheService through a
 * ServiceHost. Tests build intents with url and action; send clears the record, starts the service
 * and has the host run until a broadcast of the awaited action arrives, and last and statuses read
 * that record. stopServing destroys the services, unregisters the receiver and releases any held
 * slow response so the server can stop.
 */
package com.brivinex.ro9yatatfal;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A client of AudioCacheService: it binds the service through the host, records every BROADCAST_*
 * it gets, and serves audio files on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ClientTestBase {

    /**
     * Every action the receiver listens for; a broadcast whose action is not listed is never
     * recorded, so awaiting it would time out.
     */
    static final String[] BROADCASTS = {
        AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
        AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR,
        AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_SAVED,
        AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_CANCELLED,
        AudioCacheService.BROADCAST_DELETED};
    static final String EXTRA_FILENAME = AudioCacheService.EXTRA_PREFIX + "FILENAME";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceHost host = new ServiceHost();
    /**
     * Filled by the receiver whenever the host idles the main looper, and cleared only by send;
     * the other helpers just read it.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * 200000 bytes, so a /slow response stops after 100000 and the download stays in DOWNLOADING
     * until slowRest is released.
     */
    final byte[] audio = new byte[200000];
    /**
     * Counts every request the server handles, so a test can prove a cached URL was not fetched
     * again.
     */
    final AtomicInteger requests = new AtomicInteger();
    /** /slow.mp3 sends half its bytes, then waits for this. */
    final CountDownLatch slowRest = new CountDownLatch(1);
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    HttpServer server;
    AudioCacheService service;

    @Before
    public void bindAndServe() throws IOException {
        // The fixed seed gives the same content on every run, and tests compare it byte for byte
        // with the cached file.
        new Random(7).nextBytes(audio);
        // Port 0 lets the system choose a free port, which url reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                // An .html path gets 200 with a five-byte text/html body: a successful response
                // that is not audio.
                if (path.endsWith(".html")) {
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, 5);
                    out.write("<p>no".getBytes());
                } else if (!path.endsWith(".mp3")) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, audio.length);
                    // For a path starting with /slow, half is 100000: that part is flushed, then
                    // the handler thread blocks on slowRest before writing the rest.
                    int half = path.startsWith("/slow") ? audio.length / 2 : audio.length;
                    out.write(audio, 0, half);
                    if (half < audio.length) {
                        out.flush();
                        slowRest.await();
                        out.write(audio, half, audio.length - half);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // A cached pool gives each exchange its own thread, so a slow response blocked on the
        // latch does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction(action);
        }
        // An intent without categories matches this filter anyway; adding DEFAULT lets broadcasts
        // that carry that category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Binding comes last, so the receiver is already registered when the service is created.
        service = host.bind(AudioCacheService.class);
    }

    /**
     * LocalBroadcastManager outlives a test, so the services and the receiver leave it.
     */
    @After
    public void stopServing() {
        host.destroyAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releasing the latch lets a slow handler still waiting finish, so server.stop does not
        // leave a blocked exchange behind.
        slowRest.countDown();
        server.stop(0);
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    Intent action(String action, String uri) {
        return new Intent(app, AudioCacheService.class).setAction(action)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    /**
     * Sends the intent to the service and runs until a broadcast of that action arrives; what
     * was received before is forgotten.
     */
    Intent send(Intent intent, String awaited) {
        received.clear();
        app.startService(intent);
        return await(awaited);
    }

    Intent await(String action) {
        // If no broadcast of that action ever arrives, runUntil fails with a timeout after ten
        // seconds.
        host.runUntil(() -> last(action) != null);
        return last(action);
    }

    Intent last(String action) {
        // Searching from the end returns the newest broadcast of that action, or null when there
        // is none.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(action)) {
                return received.get(i);
            }
        }
        return null;
    }

    /**
     * The statuses that STATUS_CHANGE gave for the URI, in order.
     */
    List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            // Status broadcasts name the URI in EXTRA_FILE, so changes for other URLs are skipped.
            if (intent.getAction().equals(AudioCacheService.BROADCAST_STATUS_CHANGE)
                && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }

    /**
     * Downloads the URL through ACTION_DOWNLOAD and returns the cache path.
     */
    String download(String uri) {
        return send(action(AudioCacheService.ACTION_DOWNLOAD, uri),
            AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    }
}
