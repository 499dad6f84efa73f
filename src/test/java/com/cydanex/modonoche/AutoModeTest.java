/*
 * Robolectric tests for auto mode, driven by system broadcasts and fake sensor events. Setup
 * stores working mode ordinal 2 and settles the host. Each test then sends screen-on or
 * screen-off, feeds proximity and light readings through the shadow sensor manager, and checks the
 * service's dimming state, the dim value, the registered sensor listeners and the indicator added
 * to the window manager. Every helper settles the host so queued work runs before assertions, and
 * awaitAutoModeEnd polls for timer-driven endings.
 */
package com.cydanex.modonoche;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydanex.modonoche.preference.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AutoModeTest extends AppTestCase {
    private SensorManager sensorManager;

    @Before
    public void autoMode() {
        sensorManager = (SensorManager) host.application().getSystemService(Context.SENSOR_SERVICE);
        // Stored as the ordinal string that getOrdinal parses; commit writes at once, so the value
        // is there before the host settles.
        preferences().edit().putString("pref_working_mode", "2").commit();
        host.settle();
    }

    @Test
    public void screenOnStartsAutoModeAndTheSensorsDecideDimming() {
        broadcast(Intent.ACTION_SCREEN_ON);
        // One listener each for proximity and light.
        assertEquals(2, shadowOf(sensorManager).getListeners().size());
        assertNotNull(indicator());

        sense(Sensor.TYPE_PROXIMITY, 5);
        sense(Sensor.TYPE_LIGHT, 2);
        assertTrue(dimScreenService().isDimming());
        // 0.4 + 2 lux / 10, applied but not saved.
        assertEquals(0.6f, PreferenceHelper.getInstance().getDimValue(), 1e-6);
        assertFalse(preferences().contains("pref_dim_value"));

        // At 10 lux the formula would give 1.4, and dimming stops instead.
        sense(Sensor.TYPE_LIGHT, 10);
        assertFalse(dimScreenService().isDimming());

        // Something close to the screen: the light is ignored.
        sense(Sensor.TYPE_PROXIMITY, 0);
        sense(Sensor.TYPE_LIGHT, 1);
        assertFalse(dimScreenService().isDimming());

        sense(Sensor.TYPE_PROXIMITY, 5);
        assertTrue(dimScreenService().isDimming());
        // The light reading of 1 taken while something was close is applied once proximity clears:
        // 0.4 plus 1 divided by 10 gives 0.5.
        assertEquals(0.5f, PreferenceHelper.getInstance().getDimValue(), 1e-6);

        broadcast(Intent.ACTION_SCREEN_OFF);
        // Screen-off removes both sensor listeners and the indicator.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        assertNull(indicator());
        // Ending auto mode keeps the value it dimmed at.
        assertEquals(0.5f, preferences().getFloat("pref_dim_value", 0), 1e-6);
    }

    @Test
    public void serviceStoppedInAutoModeLetsGoOfSensorsAndIndicator() {
        broadcast(Intent.ACTION_SCREEN_ON);
        // Turning the persistent notification off in auto mode is expected to stop the service
        // entirely.
        PreferenceHelper.getInstance().setPersistentNotification(false);
        host.settle();
        assertNull(dimScreenService());
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        assertNull(indicator());
    }

    @Test
    public void timeLapseCountsDownOnlyWhileNothingIsClose() throws InterruptedException {
        // A one-second time lapse, stored as a string.
        preferences().edit().putString("pref_auto_mode_time_lapse", "1").commit();
        broadcast(Intent.ACTION_SCREEN_ON);
        // No proximity reading yet counts as close, so the countdown waits.
        Thread.sleep(2000);
        host.settle();
        // After 2 s with no proximity reading, both listeners remain, so the countdown never
        // started.
        assertEquals(2, shadowOf(sensorManager).getListeners().size());

        sense(Sensor.TYPE_PROXIMITY, 5);
        Thread.sleep(700);
        host.settle();
        // Under a second after proximity clears, the indicator still shows 1.
        assertEquals("1", ((TextView) indicator().findViewById(R.id.indicatorTextView)).getText().toString());
        awaitAutoModeEnd();

        // The service's timer outlives the blinking: the next screen-on starts auto mode again.
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(2, shadowOf(sensorManager).getListeners().size());
        assertNotNull(indicator());
    }

    @Test
    public void lockScreenTypeEndsAutoModeOnUnlock() throws InterruptedException {
        // "1" selects LOCK_SCREEN, ordinal 1; the dynamic notification makes priority follow the
        // lock state.
        preferences().edit()
                .putString("pref_auto_mode_type", "1")
                .putBoolean("pref_persistent_notification_dynamic", true)
                .commit();
        KeyguardManager keyguardManager = (KeyguardManager) host.application().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguardManager).setKeyguardLocked(true);

        // Locked with the dynamic notification: raised to max priority for the lock screen.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(Notification.PRIORITY_MAX, notification().priority);

        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(Notification.PRIORITY_DEFAULT, notification().priority);
        // Still locked a second after screen-on, so auto mode keeps its sensors.
        Thread.sleep(1000);
        host.settle();
        assertEquals(2, shadowOf(sensorManager).getListeners().size());

        shadowOf(keyguardManager).setKeyguardLocked(false);
        // Unlocking is expected to end auto mode without a new broadcast.
        awaitAutoModeEnd();

        // Already unlocked when the screen turns on: auto mode ends at once, not after 30 s.
        broadcast(Intent.ACTION_SCREEN_ON);
        awaitAutoModeEnd();
    }

    private void awaitAutoModeEnd() throws InterruptedException {
        // Polls every 100 ms for up to 5 s, settling each time so tasks posted by the service's
        // timer run.
        long deadline = System.currentTimeMillis() + 5000;
        while (!shadowOf(sensorManager).getListeners().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            host.settle();
        }
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        assertNull(indicator());
    }

    private void broadcast(String action) {
        host.application().sendBroadcast(new Intent(action));
        host.settle();
    }

    private void sense(int type, float value) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[]{value}).build(), sensor);
        host.settle();
    }

    private View indicator() {
        WindowManager windowManager = (WindowManager) host.application().getSystemService(Context.WINDOW_SERVICE);
        // Finds the indicator among all added windows by its image view, so other windows are
        // skipped.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(R.id.indicatorImageView) != null) {
                return view;
            }
        }
        return null;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) host.application().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification is read under id 1.
        return shadowOf(manager).getNotification(1);
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(host.application());
    }
}
