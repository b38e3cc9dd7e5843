package com.elreza.osmanmusic1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services as Android would under Robolectric: each intent the app starts goes to its
 * service (one instance a class, created on first use) through a ServiceController, and the main
 * looper runs until a condition holds. Workers of IntentServices run on their own threads.
 */
final class Services {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> controllers = new HashMap<>();
    private final Set<String> bindable = new HashSet<>();
    private int startId;

    /**
     * Starts as a new process would: no receiver from an earlier test stays registered.
     */
    Services() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        return (T) controller(type.getName()).get();
    }

    /**
     * Lets a bind to the service receive the binder that its onBind returns.
     */
    void bindable(Class<? extends Service> type) {
        bindable.add(type.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), get(type).onBind(new Intent(app, type)));
    }

    void destroy(Class<? extends Service> type) {
        controllers.remove(type.getName()).destroy();
    }

    void start(Intent intent) {
        controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Delivers started services and runs the main looper until done, failing after 20 s.
     */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                // bindService records its intent, which has no action, among the started ones
                if (next.getAction() != null || !bindable.contains(next.getComponent().getClassName())) {
                    start(next);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        return controllers.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }
}
