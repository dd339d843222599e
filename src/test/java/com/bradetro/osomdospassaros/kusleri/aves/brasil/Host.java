/*
 * Stands in for the system around services the way the test screens need it. A map holds one
 * service instance per class name, created on first use. runServices pops every started intent and
 * delivers it to that instance with a rising start id, idling the main looper after each. runUntil
 * repeats this until a condition holds or ten seconds pass. stop only calls onDestroy on each
 * service.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part that Robolectric leaves out: it creates each service that the app starts
 * or binds once, hands it every intent started for it, and runs the main looper in between. The
 * IntentServices work on their own threads, as they do on a device.
 */
final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * One counter for all services, so start ids are unique across them and begin at 1.
     */
    private int startId;

    /** Makes AudioCacheService available to the screens' bindService. */
    Host() {
        // AudioCacheService is created here, and its binder is what bindService hands back.
        // Screens that bind and intents that start it therefore reach the same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class.getName()).onBind(null));
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(service(type.getName()));
    }

    private Service service(String className) {
        // computeIfAbsent gives exactly one instance per class name; an unknown name ends as
        // IllegalStateException.
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Hands every service intent started so far to its service, and runs the main looper. */
    void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        // Intents come out in the order they were started. Services started while one is handled
        // are picked up by the same loop before it returns.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the services and the main looper until done, for ten seconds at most. */
    boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            runServices();
            Thread.sleep(50);
        }
        // One more round and check after the loop, so work queued during the last sleep is still
        // seen.
        runServices();
        return done.getAsBoolean();
    }

    /** Destroys the services, as the host does when the app goes. */
    void stop() {
        // Services stay in the map after onDestroy; a Host is not reused after stop.
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }
}
