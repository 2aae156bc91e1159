package com.mivorio.dev876742.app999136;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The Android host's part for the app's screens under Robolectric: one instance of each service,
 * bound services handed to the screens that bind them, and started services run with the intents
 * the app sends them. A service that is not bound ends as on Android, once it stops itself after
 * its last start.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private final Map<Class<?>, Integer> lastStart = new HashMap<>();
    private final TrackServer server;
    private int startId;

    Host(TrackServer server) {
        this.server = server;
        // What the app process does on a device: temporary files go to the app's cache.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // The intents the screens bind the services with.
        bind(new Intent(AudioServiceTest.P + "audio.action.START", null, app, AudioService.class), AudioService.class);
        bind(new Intent(AudioServiceTest.P + "audio.action.PLAY", null, app, AudioService.class), AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    private void bind(Intent intent, Class<? extends Service> type) {
        if (intent.getAction() == null || intent.getAction().endsWith(".START")) {
            bindOnly.add(new Intent.FilterComparison(intent));
        }
        bound.add(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(intent));
    }

    <T extends Service> T service(Class<T> type) {
        if (!services.containsKey(type)) {
            services.put(type, Robolectric.buildService(type).create());
        }
        return type.cast(services.get(type).get());
    }

    /**
     * Ends the services, as Android does when the app's process goes; the receivers they
     * registered would otherwise outlive the test.
     */
    void close() throws Exception {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The cache indexes the process kept go with it.
        Field indexes = AudioCacheService.class.getDeclaredField("cacheMaps");
        indexes.setAccessible(true);
        indexes.set(null, null);
    }

    /**
     * Runs the main thread, and every service the app started, until nothing is left to do but
     * requests the server holds.
     */
    void run() throws Exception {
        do {
            for (Intent intent = next(); intent != null; intent = next()) {
                if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                    // Robolectric lists the intents of bindService with the started ones.
                    continue;
                }
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                lastStart.put(type, ++startId);
                service(type).onStartCommand(intent, 0, startId);
                settle(type);
            }
            // Workers that were waiting on a held request.
            for (Class<?> type : new HashSet<>(services.keySet())) {
                settle(type);
            }
        } while (startedMore());
    }

    private boolean startedMore() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).peekNextStartedService() != null;
    }

    /**
     * Waits for the service's worker thread to handle its intents, unless it waits on a request
     * the server holds, and ends the service if Android would: it called stopSelf(), or
     * stopSelf(id) with its last start's id.
     */
    private void settle(Class<?> type) throws Exception {
        Service service = services.get(type).get();
        if (service instanceof IntentService) {
            Field worker = IntentService.class.getDeclaredField("mServiceLooper");
            worker.setAccessible(true);
            CountDownLatch done = new CountDownLatch(1);
            if (new Handler((Looper) worker.get(service)).post(done::countDown)) {
                while (!done.await(1, TimeUnit.MILLISECONDS) && !server.isHolding()) {
                }
            }
        }
        ShadowService shadow = shadowOf(service);
        boolean stopped = shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || Integer.valueOf(shadow.getStopSelfId()).equals(lastStart.get(type)));
        // The shadow only records requests: the next one is read afresh.
        for (String name : new String[] { "selfStopped", "stopSelfId" }) {
            Field field = ShadowService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(shadow, field.getType() == boolean.class ? (Object) false : (Object) 0);
        }
        if (stopped && !bound.contains(type)) {
            services.remove(type).destroy();
        }
    }

    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }
}
