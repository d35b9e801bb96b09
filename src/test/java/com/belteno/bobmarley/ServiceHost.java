/*
 * Robolectric base class that stands in for Android's side of the services under test. Each
 * service class gets one ServiceController in running, so repeated starts reach the same instance
 * with rising start ids. Local broadcasts whose actions start with BROADCAST are recorded in
 * received in the order they arrive. settle drains the main looper and runs any service the tested
 * code started through the context, and await repeats settle until a condition holds or roughly
 * ten seconds have passed. Teardown destroys what is still running, unregisters the recorder and
 * resets caches "a" and "b".
 */
package com.belteno.bobmarley;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: it runs each service that was started, as the system
 * would, and records the AudioCache broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceHost {

    static final String BROADCAST = "com.belteno.bobmarley.AudioCache.broadcast.";
    static final String EXTRA = "com.belteno.bobmarley.extra.";

    final Application context = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<Intent>();
    /**
     * Insertion order is kept, so teardown destroys services in the order they were first started.
     */
    final Map<Class<?>, ServiceController<? extends Service>> running =
            new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
    /**
     * Shared by all services, so every startCommand gets a new id and the first one is 1.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context receiverContext, final Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUpHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final IntentFilter filter = new IntentFilter();
        for (final String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(BROADCAST + action);
        }
        // With the default category added, the filter also matches broadcasts that carry that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    @After
    public void tearDownHost() {
        // Iterates over a copy because stop removes entries from running.
        for (final Class<?> serviceClass : new ArrayList<Class<?>>(running.keySet())) {
            stop(serviceClass);
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        // Registers null under the two cache names the tests select, so cache state does not carry
        // over from one test to the next.
        AudioCacheService.registerCache("a", null);
        AudioCacheService.registerCache("b", null);
    }

    /**
     * extras alternates name and value; intent("X", "FROM_URI", u) puts u under EXTRA +
     * "FROM_URI". An odd count throws at extras[i + 1].
     */
    static Intent intent(final String action, final String... extras) {
        final Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        return intent;
    }

    /**
     * This starts the service that the intent names, creating it when it is not running.
     */
    @SuppressWarnings("unchecked")
    final <T extends Service> T run(final Class<T> serviceClass, final Intent intent) {
        intent.setClass(context, serviceClass);
        ServiceController<T> controller = (ServiceController<T>) running.get(serviceClass);
        if (null == controller) {
            // create runs onCreate once; later starts reuse this controller and only deliver
            // another onStartCommand, as the system does for a running service.
            controller = Robolectric.buildService(serviceClass, intent).create();
            running.put(serviceClass, controller);
        }
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    final AudioCacheService command(final String action, final String... extras) {
        return run(AudioCacheService.class,
                intent("com.belteno.bobmarley.AudioCache.action." + action, extras));
    }

    final void stop(final Class<?> serviceClass) {
        // The class must be in running, because remove returns null otherwise and destroy then
        // throws.
        running.remove(serviceClass).destroy();
    }

    /**
     * This delivers what is posted to the main thread and runs every service started meanwhile.
     */
    @SuppressWarnings("unchecked")
    final void settle() {
        // Idling first delivers the posted work that may start services before the started-service
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while (null != (next = shadowOf(context).getNextStartedService())) {
            try {
                run((Class<Service>) Class.forName(next.getComponent().getClassName()), next);
            } catch (final ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // The service just run may have posted more work or started more services, so the
            // looper is drained again before the queue is checked once more.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    final void await(final BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 tries with a 10 ms sleep between them, about ten seconds plus settle time;
        // the condition is checked after each settle so main-thread results are visible.
        for (int i = 0; i < 1000; i++) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Returns the earliest matching intent, or null if none has arrived.
     */
    final Intent broadcast(final String action) {
        for (final Intent intent : received) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    final Intent awaitBroadcast(final String action) throws InterruptedException {
        await(() -> null != broadcast(action));
        return broadcast(action);
    }
}
