package com.cydanex.modonoche.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the Android system that Robolectric leaves to its user: it creates each
 * service that the app starts and hands it the start command, hands the binder of a created
 * service to the connections bound to it, and destroys a service that is stopped.
 */
public final class AndroidHost {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int lastStartId;

    public Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper and the services' starts and stops until nothing is left to do.
     */
    public void settle() {
        ShadowApplication app = shadowOf(application());
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
            while ((intent = app.getNextStoppedService()) != null) {
                busy |= stop(intent.getComponent().getClassName());
            }
            for (String name : services.keySet().toArray(new String[0])) {
                if (shadowOf(service(name)).isStoppedBySelf()) {
                    busy |= stop(name);
                }
            }
        }
    }

    public Service service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        return controller == null ? null : controller.get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            controller.create();
            services.put(name, controller);
            IBinder binder = controller.get().onBind(intent);
            if (binder != null) {
                ComponentName component = intent.getComponent();
                shadowOf(application()).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent().setComponent(component), component, binder);
                for (ServiceConnection connection : shadowOf(application()).getBoundServiceConnections()) {
                    connection.onServiceConnected(component, binder);
                }
            }
        }
        controller.get().onStartCommand(intent, 0, ++lastStartId);
    }

    private boolean stop(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller == null) {
            return false;
        }
        controller.destroy();
        ComponentName component = new ComponentName(application(), name);
        shadowOf(application()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), null, null);
        for (ServiceConnection connection : shadowOf(application()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(component);
        }
        return true;
    }
}
