package com.cydanex.modonoche.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.belbelix.sdk.network.HandshakeCall;
import com.belbelix.standin.BelbelixServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the Android system that Robolectric leaves to its user: it creates each
 * service that the app starts and hands it the start command, hands the binder of a created
 * service to the connections bound to it, destroys a service that is stopped, and lists the
 * running services in the activity manager. The device has a light and a proximity sensor (5 cm).
 */
public final class AndroidHost {
    /**
     * Controllers of the services that were created and not yet destroyed, keyed by class name;
     * settle lists exactly these as running.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start id of each service's latest start command; stoppedBySelf compares it with the id given
     * to stopSelf.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter for all services, so start ids only grow and the first is 1, which leaves 0 free
     * to mean a plain stopSelf().
     */
    private int lastStartId;

    public AndroidHost() {
        // The sensors are registered here, so the host must be built before the app looks its
        // sensors up.
        SensorManager sensorManager = (SensorManager) application().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // This maximum range of 5 is the 5 cm proximity sensor.
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        shadowOf(sensorManager).addSensor(proximity);
    }

    public Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper and the services' starts and stops until nothing is left to do.
     */
    public void settle() {
        ShadowApplication app = shadowOf(application());
        boolean busy = true;
        // Each pass repeats because a start or stop can start or stop further services or post
        // more work. The loop ends only after a pass in which nothing was started or stopped.
        while (busy) {
            // A frame's time, so that windows added since are drawn and attached.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            busy = false;
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
            while ((intent = app.getNextStoppedService()) != null) {
                // A stop for a service that is not running returns false, so it does not keep the
                // loop going.
                busy |= stop(intent.getComponent().getClassName());
            }
            // The keys are copied into an array because stop removes entries from the map during
            // the loop.
            for (String name : services.keySet().toArray(new String[0])) {
                if (stoppedBySelf(name)) {
                    busy |= stop(name);
                }
            }
        }
        // The list is rebuilt after every settle, so the activity manager lists only the services
        // still alive.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(application(), name);
            running.add(info);
        }
        shadowOf((ActivityManager) application().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /**
     * Settles, again and again while other threads work, until the condition holds or the
     * timeout passes.
     */
    public boolean settleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The deadline is wall-clock time. The condition is checked once more at the end, so a
        // condition that became true during the last settle is still reported.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        settle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Gives other threads time to post work to the main looper before the next settle.
            Thread.sleep(20);
            settle();
        }
        return condition.getAsBoolean();
    }

    /**
     * Starts the ad SDK's stand-in server and points the app's setting for it there.
     */
    public BelbelixServer startAdServer() throws IOException {
        BelbelixServer server = new BelbelixServer();
        setAdServerUrl(server.url());
        return server;
    }

    /**
     * Sets the app's setting for the ad SDK's server; null leaves it without one.
     */
    public void setAdServerUrl(String url) {
        shadowOf(application().getPackageManager())
                .getInternalMutablePackageInfo(application().getPackageName())
                .applicationInfo.metaData.putString(HandshakeCall.SERVER_URL_KEY, url);
    }

    public Service service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        // Null for a service that is not running.
        return controller == null ? null : controller.get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        // Only explicit intents reach here; the component's class name is both the map key and the
        // class that is loaded.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // Only the first start creates and binds the service; later starts reuse the instance and
        // only deliver another start command.
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            controller.create();
            services.put(name, controller);
            // onBind is called once, with the first start's intent, after create.
            IBinder binder = controller.get().onBind(intent);
            if (binder != null) {
                ComponentName component = intent.getComponent();
                // Registered so that later bindService calls for this component are connected to
                // this binder.
                shadowOf(application()).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent().setComponent(component), component, binder);
                // Connections that were bound before the service existed are told about it now.
                for (ServiceConnection connection : shadowOf(application()).getBoundServiceConnections()) {
                    connection.onServiceConnected(component, binder);
                }
            }
        }
        // Recorded before onStartCommand, so a stopSelf(startId) made inside it is compared with
        // this start's id.
        lastStartIds.put(name, ++lastStartId);
        controller.get().onStartCommand(intent, 0, lastStartId);
    }

    /**
     * As Android has it: stopSelf() stops the service, stopSelf(startId) only when no start came
     * after that one. Robolectric records both as a stop.
     */
    private boolean stoppedBySelf(String name) {
        // Every service in the map has an entry in lastStartIds, because start records one each
        // time it delivers a command.
        int stopSelfId = shadowOf(service(name)).getStopSelfId();
        return shadowOf(service(name)).isStoppedBySelf()
                && (stopSelfId == 0 || stopSelfId == lastStartIds.get(name));
    }

    private boolean stop(String name) {
        // Removing the entry first makes a second stop of the same service return false.
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller == null) {
            return false;
        }
        controller.destroy();
        ComponentName component = new ComponentName(application(), name);
        // Clears the registration so that later binds find no service.
        shadowOf(application()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), null, null);
        for (ServiceConnection connection : shadowOf(application()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(component);
        }
        return true;
    }

    /**
     * Writes a picture of the activity's screen to target/NAME.png; needs the native graphics mode.
     */
    public File picture(Activity activity, String name) throws IOException {
        // The path is relative to the working directory, and the target directory must exist or
        // FileOutputStream throws.
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /**
     * Draws the activity's window, then the system overlay windows that the app added over it.
     */
    private static Bitmap draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the activity must be laid out first; a width
        // or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        WindowManager windowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        // The views come in the order they were added, so a later overlay is drawn over an earlier
        // one.
        for (View overlay : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (((WindowManager.LayoutParams) overlay.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY) {
                // Each overlay is measured and laid out to the whole bitmap, whatever its own
                // layout params ask for.
                overlay.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.EXACTLY));
                overlay.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
                overlay.draw(canvas);
            }
        }
        return bitmap;
    }
}
