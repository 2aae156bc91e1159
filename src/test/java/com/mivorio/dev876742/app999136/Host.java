package com.mivorio.dev876742.app999136;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The Android host's part for the app's screens under Robolectric: one instance of each service,
 * bound services handed to the screens that bind them, and started services run with the intents
 * the app sends them.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private int startId;

    Host() {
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
     * Runs the main thread, and every service the app started, until nothing is left to do.
     */
    void run() throws Exception {
        for (Intent intent = next(); intent != null; intent = next()) {
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                // Robolectric lists the intents of bindService with the started ones.
                continue;
            }
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(type);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // Waits for the worker thread to handle the intent.
                Field worker = IntentService.class.getDeclaredField("mServiceLooper");
                worker.setAccessible(true);
                shadowOf((Looper) worker.get(service)).idle();
            }
        }
    }

    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }
}
