/*
 * Keeps one instance per service class in services, created on first use, and registers binders
 * for AudioCacheService and SoundboardService so both exist before any screen binds. start passes
 * an intent to onStartCommand with a rising start id. idle alternates the main looper, pending
 * starts and each IntentService's looper until a round finds nothing to do. await repeats idle
 * with pauses, so work on real threads, such as a download, can finish.
 */
package com.mivorio.dev230101.app298731;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Does the system's part that Robolectric leaves out: the services the app binds are created and
 * registered for binding, and the services it starts are created once and handed each start
 * intent, as the system would. An IntentService that stopped itself is destroyed once its queue
 * has run. Every sound is 500 ms long.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    private final Set<Class<?>> bindable = new HashSet<>();
    /**
     * Counts up across all services, so each onStartCommand gets a distinct id starting at 1.
     */
    private int startId;

    Host() {
        // Every data source gets this MediaInfo; a test that needs another length sets its own
        // provider after constructing Host, as PlayerTest does.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        bindable(new Intent(app, AudioCacheService.class));
        bindable(new Intent("com.mivorio.dev230101.app298731.soundboard.action.START", null, app,
                SoundboardService.class));
    }

    /** Registers the binder that bindService hands over for this intent. */
    private void bindable(Intent intent) {
        Class<? extends Service> serviceClass = serviceClass(intent);
        // Marked before anything else, so start() can tell the bind intents Robolectric records
        // from real starts.
        bindable.add(serviceClass);
        Service service = service(serviceClass);
        // The binder comes from onBind of the one shared instance, so a bound client and the
        // started intents reach the same object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
        // Runs whatever onCreate or onBind posted to the main looper.
        idle();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate once. Later calls return the stored instance until idle
            // removes an IntentService that stopped itself; after that the next call builds a new
            // one.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Hands one start intent to its service, as startService does. Robolectric lists the intents
     * of bindService as started too: the app binds with no action, so those are passed over.
     */
    void start(Intent intent) {
        Class<? extends Service> serviceClass = serviceClass(intent);
        // An intent with an action is always delivered; one without is delivered only to a service
        // never registered as bindable, such as FileDownloader started with plain extras.
        if (intent.getAction() != null || !bindable.contains(serviceClass)) {
            service(serviceClass).onStartCommand(intent, 0, ++startId);
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The class is loaded from the component name, so every intent passed here needs an
            // explicit component; an unknown class fails with AssertionError.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, the started services and their workers until nothing is left. */
    void idle() {
        // Capped at 200 rounds, so a service that keeps starting work cannot loop forever; past
        // the cap the method simply returns.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                // A pending start begins a new round, so its effects reach the main looper before
                // the worker loopers run.
                start(started);
                continue;
            }
            boolean worked = false;
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    Looper looper = serviceLooper((IntentService) service);
                    // worked is taken before the idle, so a queue that had messages keeps the loop
                    // going for one more round.
                    if (!looper.getQueue().isIdle()) {
                        worked = true;
                    }
                    shadowOf(looper).idle();
                    // Destroyed only once it stopped itself and its queue is empty; removing it
                    // lets the next service() or start() build a fresh instance.
                    if (shadowOf(service).isStoppedBySelf() && looper.getQueue().isIdle()) {
                        service.onDestroy();
                        services.remove(service.getClass());
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Returns only when no worker had messages, no start is pending and the main looper is
            // idle.
            if (!worked && shadowOf(app).peekNextStartedService() == null
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** Idles until the condition holds, waiting for background threads; fails after 10 s. */
    void await(Callable<Boolean> condition) throws Exception {
        // Each pass idles and then checks the condition before the deadline, so a condition met on
        // the last pass still passes; the 20 ms sleep gives real threads time to progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            Thread.sleep(20);
        }
    }

    private static Looper serviceLooper(IntentService service) {
        try {
            // Reads IntentService's private field by reflection, so this depends on that field
            // name in the framework classes Robolectric runs.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
