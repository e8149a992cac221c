/*
 * Stands in for the Android system in Robolectric tests by delivering the service starts and stops
 * that ShadowApplication only records. Services are created on first use and kept by class name in
 * running, so a bound service and later started intents reach the same instance. run repeats a
 * pass until one finds nothing to do: idle the main looper, deliver pending starts with increasing
 * start ids, then destroy services that were stopped or that stopped themselves with their latest
 * start id. runUntil repeats run with short sleeps so background threads can make progress.
 */
package com.brivinex.ro9yatatfal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Android's part, which Robolectric only records: each service that the code starts is created
 * once and given onStartCommand; one that is stopped, or stops itself after its last start, is
 * destroyed; the main looper is idled so that local broadcasts arrive.
 */
final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Keyed by class name; an entry lives from creation until destroy, which is how one instance
     * serves both bind and later starts.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The id most recently passed to each service's onStartCommand, compared below with the id the
     * service gave to stopSelf.
     */
    private final Map<String, Integer> lastStartId = new HashMap<>();
    /**
     * Shared across all services and incremented before use, so ids start at 1 and are never
     * reused.
     */
    private int startId;

    /**
     * Binds the service as a client in this process does, and returns it from its ServiceBinder.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> type) {
        Intent intent = new Intent(app, type);
        // The cast holds only when onBind returns a ServiceBinder; any other binder makes this
        // throw ClassCastException.
        ServiceBinder<T> binder = (ServiceBinder<T>) service(intent).onBind(intent);
        return binder.getService();
    }

    private Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                // create runs onCreate once per instance; a class name that cannot be loaded
                // becomes an IllegalArgumentException.
                controller = Robolectric.buildService(
                    Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            running.put(name, controller);
        }
        return controller.get();
    }

    /**
     * Delivers what was started and stopped, and idles the main looper, until nothing is left.
     */
    void run() {
        boolean busy = true;
        while (busy) {
            // Idling first delivers pending local broadcasts and main-thread posts, which may
            // themselves start or stop services.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            // busy is set in the loop's update step, so any delivered start forces another pass.
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; busy = true) {
                startId++;
                lastStartId.put(intent.getComponent().getClassName(), startId);
                service(intent).onStartCommand(intent, 0, startId);
            }
            for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; busy = true) {
                destroy(intent.getComponent().getClassName());
            }
            // Names are copied to an array because destroy removes entries from running during the
            // loop.
            for (String name : running.keySet().toArray(new String[0])) {
                Service service = running.get(name).get();
                // A service that called stopSelf is destroyed only when its stop id equals its
                // latest start id, so a later start keeps it alive: after starts 3 and 4,
                // stopSelf(3) leaves it running.
                if (shadowOf(service).isStoppedBySelf()
                    && Integer.valueOf(shadowOf(service).getStopSelfId()).equals(lastStartId.get(name))) {
                    destroy(name);
                    busy = true;
                }
            }
        }
    }

    /**
     * Destroys every service still running, as the end of the process does.
     */
    void destroyAll() {
        for (String name : running.keySet().toArray(new String[0])) {
            destroy(name);
        }
    }

    private void destroy(String name) {
        // Removing first means a later start creates a fresh instance, and destroying a name that
        // is not running does nothing.
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Runs, and lets the services' threads work, until done holds; fails after ten seconds.
     */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        // run happens before every check, including the first, so work already queued counts, and
        // the condition is tested before the deadline, so one met at the last pass still passes.
        for (run(); !done.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The sleep gives the services' worker threads and the HTTP server time to work
                // between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
