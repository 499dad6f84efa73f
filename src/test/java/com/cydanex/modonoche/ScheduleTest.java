/*
 * Tests for scheduled dimming. Schedule times and enable flags are written to the default
 * preferences, and setTime moves the clock to a chosen time on a new, later day. The tests then
 * check the daily alarms set in scheduled mode and the service actions that AlarmReceiver's static
 * tryStartDimmer and tryStopDimmer start. Started services are read from Robolectric's queue one
 * at a time, so each check consumes the intent it sees.
 */
package com.cydanex.modonoche;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cydanex.modonoche.data.WorkingMode;
import com.cydanex.modonoche.preference.PreferenceHelper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's classes are instrumented here, so that the time they read is the test's clock.
 */
@Config(instrumentedPackages = "com.cydanex.modonoche")
public class ScheduleTest extends AppTestCase {
    /**
     * Actions of the start and stop service intents and alarms; they are compared by exact string.
     */
    private static final String START = "com.cydanex.modonoche.intent.action.SCHEDULED_START";
    private static final String STOP = "com.cydanex.modonoche.intent.action.SCHEDULED_STOP";

    /**
     * The day offset grows on every setTime call, so the clock only moves forward.
     */
    private int day;

    @Test
    public void scheduledModeSetsAlarmsThatStartAndStopDimming() throws Exception {
        schedule("22:00", "07:00");
        setTime(23, 0);
        // Switching to scheduled mode arms the alarms and checks the current time against the
        // range.
        PreferenceHelper.getInstance().setWorkingMode(WorkingMode.SCHEDULED);
        host.settle();
        // At 23:00 the range has begun, so dimming starts at once.
        assertTrue(dimScreenService().isDimming());

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager()).getScheduledAlarms();
        // Exactly two alarms are expected, one for the start and one for the stop.
        assertEquals(2, alarms.size());
        ShadowAlarmManager.ScheduledAlarm start = alarm(alarms, START);
        ShadowAlarmManager.ScheduledAlarm stop = alarm(alarms, STOP);
        // Both the elapsed-time base and the daily repeat are asserted for the start alarm.
        assertEquals(AlarmManager.ELAPSED_REALTIME, start.type);
        assertEquals(AlarmManager.INTERVAL_DAY, start.interval);
        // Today's 22:00 has passed: the start is due tomorrow, 23 hours on; the stop in 8 hours.
        assertEquals(23 * AlarmManager.INTERVAL_HOUR, start.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
        // From 23:00 to 07:00 is 8 hours; each delay is allowed one second of slack.
        assertEquals(8 * AlarmManager.INTERVAL_HOUR, stop.triggerAtTime - SystemClock.elapsedRealtime(), 1000);

        setTime(7, 1);
        // Firing the stop alarm's PendingIntent directly stands in for the alarm going off at
        // 07:01 the next day.
        stop.operation.send();
        host.settle();
        assertFalse(dimScreenService().isDimming());

        PreferenceHelper.getInstance().setWorkingMode(WorkingMode.MANUAL);
        host.settle();
        // Leaving scheduled mode cancels both alarms.
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
        // Outside scheduled mode, editing the schedule arms no alarm.
        schedule("21:00", "06:00");
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void startsOnlyWhenEnabledAndInRangeAcrossMidnight() {
        schedule("22:00", "07:00");
        assertStart(21, 58, false);
        // Both ends are taken a minute early.
        assertStart(21, 59, true);
        assertStart(2, 0, true);
        assertStart(6, 59, true);
        // The stop end is also taken a minute early, so 07:00 is already outside; the range is in
        // effect 21:59 to 06:59.
        assertStart(7, 0, false);
        assertStart(12, 0, false);

        schedule("08:00", "17:00");
        // A range within one day works the same way: 16:59 is inside, 17:00 is not.
        assertStart(16, 59, true);
        assertStart(17, 0, false);

        preferences().edit().putBoolean("pref_schedule_start_time_enabled", false).commit();
        // 12:00 lies inside 08:00 to 17:00, so the false result comes from the disabled start flag
        // alone.
        assertStart(12, 0, false);
    }

    @Test
    public void stopsOnlyWhenEnabledRunningAndOutOfRange() {
        schedule("22:00", "07:00");
        setTime(12, 0);
        AlarmReceiver.tryStopDimmer(host.application());
        // At 12:00 the time lies outside 22:00 to 07:00, so a stop is requested.
        assertEquals(STOP, nextServiceAction());

        setTime(23, 0);
        AlarmReceiver.tryStopDimmer(host.application());
        assertNull(nextServiceAction());

        // With the persistent notification off and nothing dimming, no service is running, so no
        // stop is sent even at 12:00.
        PreferenceHelper.getInstance().setPersistentNotification(false);
        host.settle();
        setTime(12, 0);
        AlarmReceiver.tryStopDimmer(host.application());
        assertNull(nextServiceAction());

        PreferenceHelper.getInstance().setPersistentNotification(true);
        host.settle();
        // The stop flag's key ends in "enable", unlike the start flag's "enabled"; with it false
        // no stop is sent.
        preferences().edit().putBoolean("pref_schedule_stop_time_enable", false).commit();
        AlarmReceiver.tryStopDimmer(host.application());
        assertNull(nextServiceAction());
    }

    private void assertStart(int hour, int minute, boolean expected) {
        setTime(hour, minute);
        AlarmReceiver.tryStartDimmer(host.application());
        // The failure message shows the hour and minute unpadded, for example 6:59; false expects
        // no started service at all.
        assertEquals(hour + ":" + minute, expected ? START : null, nextServiceAction());
    }

    private String nextServiceAction() {
        // Each call removes the intent it returns from the queue, so null means nothing further
        // was started.
        Intent intent = shadowOf(host.application()).getNextStartedService();
        return intent == null ? null : intent.getAction();
    }

    private void schedule(String start, String stop) {
        preferences().edit()
                .putBoolean("pref_schedule_start_time_enabled", true)
                .putBoolean("pref_schedule_stop_time_enable", true)
                .putString("pref_schedule_start_time", start)
                .putString("pref_schedule_stop_time", stop)
                .commit();
        // Settling lets the app react to the preference changes before the test continues.
        host.settle();
    }

    /**
     * Moves the clock forward to the given time of a later day.
     */
    private void setTime(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // The day is raised before use, so the first call lands on January 2; a lenient Calendar
        // rolls larger days into later months.
        calendar.set(2030, Calendar.JANUARY, 1 + ++day, hour, minute, 0);
        // Zeroing milliseconds keeps the times exact, which the one-second tolerance on alarm
        // delays relies on.
        calendar.set(Calendar.MILLISECOND, 0);
        SystemClock.setCurrentTimeMillis(calendar.getTimeInMillis());
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(List<ShadowAlarmManager.ScheduledAlarm> alarms, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // A match needs both the action and the AlarmReceiver component, so alarms aimed
            // elsewhere are skipped.
            if (action.equals(intent.getAction()) && AlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + action);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) host.application().getSystemService(Context.ALARM_SERVICE);
    }

    private android.content.SharedPreferences preferences() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(host.application());
    }
}
