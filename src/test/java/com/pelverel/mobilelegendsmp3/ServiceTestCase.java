package com.pelverel.mobilelegendsmp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the services as Android does: each is built from the manifest, the intents that a service
 * starts are handed on to the service they name, and the local broadcasts are recorded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestCase {

    static final String EXTRA = "com.pelverel.mobilelegendsmp3.extra.";
    static final String CACHE = "com.pelverel.mobilelegendsmp3.AudioCache.";

    Application app;
    private final List<Intent> received = new ArrayList<>();
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    private int startId;

    @Before
    public void freshBroadcastManager() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The manager is a process-wide singleton; each test gets its own, on its own application.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    Intent cacheAction(String action) {
        return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
    }

    /** Starts AudioCacheService and binds to it as a caller in the app does. */
    @SuppressWarnings("unchecked")
    AudioCacheService bindCache() {
        AudioCacheService service = start(AudioCacheService.class, cacheAction("START"));
        return ((ServiceBinder<AudioCacheService>) service.onBind(cacheAction("START"))).getService();
    }

    AudioCacheMap loadMap(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.load(app, filename, new CancellationFlag());
        return map;
    }

    /** Creates the service on its first start, as Android does, then hands it the intent. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Class<T> serviceClass, Intent intent) {
        ServiceController<T> controller = (ServiceController<T>) running.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, intent).create();
            running.put(serviceClass, controller);
        }
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /** Runs the main thread and the started services until the action is broadcast. */
    Intent await(String action) throws Exception {
        Intent[] found = new Intent[1];
        until(() -> (found[0] = take(action)) != null);
        return found[0];
    }

    /** Runs the main thread and the started services until the condition holds. */
    void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                start(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    Intent take(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                received.remove(intent);
                return intent;
            }
        }
        return null;
    }
}
