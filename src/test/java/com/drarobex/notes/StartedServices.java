package com.drarobex.notes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the system's part for the services the app starts, which Robolectric only records: each
 * started service is created once, as Android does, and given every start command; one that
 * stopped itself is destroyed, and started anew by a later start.
 */
public final class StartedServices {

    private static final Map<String, ServiceController<? extends Service>> RUNNING = new LinkedHashMap<>();
    private static int startId;

    private StartedServices() {
    }

    /** Runs the starts recorded since the last call. */
    @SuppressWarnings("unchecked")
    public static void run() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = RUNNING.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    RUNNING.put(name, controller);
                }
                controller.get().onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError("no service " + name, e);
            }
        }
        Iterator<ServiceController<? extends Service>> it = RUNNING.values().iterator();
        while (it.hasNext()) {
            ServiceController<? extends Service> controller = it.next();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                it.remove();
            }
        }
    }

    /** The running service of that class, or null. */
    public static <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = RUNNING.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /** Ends every running service, as when the app's process goes (after each test). */
    public static void stopAll() {
        for (ServiceController<? extends Service> controller : RUNNING.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException e) {
                // a service that cannot close cleanly is dropped all the same
            }
        }
        RUNNING.clear();
    }
}
