/*
 * Keeps the app's runtime state in step with its stored preferences. A single process-wide
 * instance applies every preference once when it is created, then reacts to individual key changes
 * through a listener. The persistent-notification setting starts or stops the dimming service
 * through the controller. The working mode either programs two daily repeating broadcasts to
 * AlarmReceiver or cancels them. Callers go through initialize, which builds the instance on the
 * first call and only reapplies the preferences on later calls.
 */
package com.cydanex.modonoche.preference;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.cydanex.modonoche.AlarmReceiver;
import com.cydanex.modonoche.DimScreenServiceController;
import com.cydanex.modonoche.R;
import com.cydanex.modonoche.data.Theme;
import com.cydanex.modonoche.data.WorkingMode;

import java.util.Calendar;

public class PreferenceHandler {
    // Constants
    private static final String LOG_TAG = "PreferenceHandler";
    /**
     * Used for the alarm service, the PendingIntents and the application theme; it is the context
     * passed to the first initialize call.
     */
    final Context context;
    private final DimScreenServiceController serviceController;

    // Static instance
    private static PreferenceHandler instance;

    // Preference Change Listener
    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.d(LOG_TAG, String.format("Preference changed [%s]:[%s]",
                    key,
                    sharedPreferences.getAll().get(key)));
            // Keys not listed here are ignored; in scheduled mode the four schedule keys all lead
            // to the same rescheduling of both alarms.
            switch (key) {
                // Only the application context's theme changes here; open activities follow a
                // different key, pref_theme_app, in ToolbarPreferenceActivity.
                case "pref_theme_notification":
                    final Theme theme = PreferenceHelper.getInstance().getApplicationTheme();
                    final int themeId = theme == Theme.DARK ? R.style.AppTheme_Dark : R.style.AppTheme_Light;
                    context.getApplicationContext().setTheme(themeId);
                    break;
                case "pref_persistent_notification":
                    handlePersistentNotification();
                    break;
                case "pref_working_mode":
                    handleWorkingMode();
                    break;
                case "pref_schedule_start_time":
                case "pref_schedule_stop_time":
                case "pref_schedule_start_time_enabled":
                case "pref_schedule_stop_time_enable":
                    // Outside scheduled mode, schedule edits are ignored: handleWorkingMode has
                    // cancelled the alarms and sets them again from the stored times once the mode
                    // returns to scheduled.
                    if (PreferenceHelper.getInstance().getWorkingMode() == WorkingMode.SCHEDULED)
                        setAlarms(false);
                    break;
            }
        }
    };

    /**
     * On later calls the context argument is ignored and only handleAllPreferences runs again, so
     * the listener is registered and the service is bound just once.
     */
    public static void initialize(final Context context) {
        Log.d(LOG_TAG, "Initializing...");
        if(instance == null) {
            Log.d(LOG_TAG, "Creating instance");
            instance = new PreferenceHandler(context);
        } else {
            Log.d(LOG_TAG, "Instance already created, updating...");
            instance.handleAllPreferences();
        }
        Log.d(LOG_TAG, "Initialized!");
    }

    /**
     * Preferences are applied once before the listener is registered and the service is bound;
     * from then on only changed keys are handled.
     */
    private PreferenceHandler(final Context context) {
        if (instance != null) {
            throw new UnsupportedOperationException("Only one instance is allowed");
        }

        this.context = context;
        this.serviceController = new DimScreenServiceController(this.context);
        handleAllPreferences();
        PreferenceHelper.getInstance().registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        serviceController.bindService();
    }

    private void handleAllPreferences() {
        handlePersistentNotification();
        handleWorkingMode();
    }

    /**
     * When enabled, the service is always started. When disabled, the service is started again if
     * it is running and its binder reports dimming, so it stays until dimming ends. Otherwise it
     * is stopped, and stop is still requested when it does not appear to be running.
     */
    final void handlePersistentNotification() {
        Log.d(LOG_TAG, "Processing PersistentNotification preference");
        if (PreferenceHelper.getInstance().isPersistentNotification()) {
            Log.d(LOG_TAG, "Persistent notification enabled");
            serviceController.startService();
        } else {
            Log.d(LOG_TAG, "Persistent notification disabled");
            if (serviceController.isServiceRunning()) {
                if (serviceController.getServiceBinder().isDimming()) {
                    Log.d(LOG_TAG, "Screen was being dimmed, preserving service until dimming is also stopped");
                    serviceController.startService();
                } else {
                    Log.d(LOG_TAG, "The service was active but the screen wasn't being dimmed, stopping service");
                    serviceController.stopService();
                }
            } else {
                Log.d(LOG_TAG, "Didn't find the service. Trying to stop it anyway");
                serviceController.stopService();
            }
        }
    }

    /**
     * Entering scheduled mode sets both alarms for their next future occurrence before calling
     * AlarmReceiver.tryStartDimmer; any other mode cancels both alarms.
     */
    final void handleWorkingMode() {
        WorkingMode workingMode = PreferenceHelper.getInstance().getWorkingMode();
        Log.d(LOG_TAG, String.format("Processing WorkingMode preference: [%s]", workingMode));
        if (workingMode == WorkingMode.SCHEDULED) {
            setAlarms(false);
            AlarmReceiver.tryStartDimmer(context);
        } else {
            removeAlarms();
        }
    }

    /**
     * For start and for stop alike, an enabled time becomes a delay from now, is moved onto the
     * elapsed-realtime clock and is set as a daily repeating alarm; a disabled time only cancels
     * its alarm. Example at 22:00 with a 21:30 start: startDelay is -1,800,000 ms. With
     * setInThePast false, 86,400,000 ms is added, so the first trigger is 23.5 hours ahead, at
     * 21:30 tomorrow. With it true, the trigger is already past and AlarmManager fires it at once.
     */
    final void setAlarms(boolean setInThePast) {
        Log.d(LOG_TAG, "Preparing alarms");
        final PreferenceHelper pf = PreferenceHelper.getInstance();

        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent scheduledStartPI = getScheduledStartPendingIntent();
        final PendingIntent scheduledStopPI = getScheduledStopPendingIntent();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Calculate start alarm value
        if (pf.isScheduledStartTimeEnabled()) {
            Log.d(LOG_TAG, "StartTime is enabled, creating alarm...");
            int startHour = pf.getScheduledStartHour();
            int startMinute = pf.getScheduledStartMinute();
            // Calculate time
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTimeInMillis(System.currentTimeMillis());
            startCalendar.set(Calendar.HOUR_OF_DAY, startHour);
            startCalendar.set(Calendar.MINUTE, startMinute);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);

            long startDelay = startCalendar.getTimeInMillis() - System.currentTimeMillis();

            // If the time already passed today, prevent the auto-start unless setInThePast is requested
            long startMillis;
            if (startDelay < 0 && !setInThePast) {
                // Make this start the next day (adding 24 hours)
                startMillis = SystemClock.elapsedRealtime() + startDelay + AlarmManager.INTERVAL_DAY;
                Log.d(LOG_TAG, "Preventing alarm to auto-start, adding 24 hours to start the next day");
            } else {
                startMillis = SystemClock.elapsedRealtime() + startDelay;
                Log.d(LOG_TAG, "Alarm will be set normally");
            }

            Log.i(LOG_TAG, String.format("Setting scheduled start time alarm: %02d:%02d", startHour, startMinute));

            {
                // These values are used only for the log. For example, 5,430,000 ms splits into 1
                // h 30 min 30 s 0 ms. Long division already truncates, so floor changes nothing,
                // and a negative delay gives negative fields.
                int hours = (int) Math.floor(startDelay / AlarmManager.INTERVAL_HOUR);
                int minutes = (int) Math.floor((startDelay % AlarmManager.INTERVAL_HOUR) / 60000L);
                int seconds = (int) Math.floor((startDelay % 60000L) / 1000L);
                int milliseconds = (int) (startDelay % 1000);

                Log.d(LOG_TAG, String.format("Start alarm will start %02d:%02d:%02d.%03d from now", hours, minutes, seconds, milliseconds));
            }

            alarmMgr.cancel(scheduledStartPI);
            // Because the base is ELAPSED_REALTIME, the delay is added to elapsedRealtime rather
            // than to the wall clock. Each repeat is 24 hours of elapsed time, and the alarm does
            // not wake a sleeping device.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, startMillis, AlarmManager.INTERVAL_DAY, scheduledStartPI);
        } else {
            Log.d(LOG_TAG, "StartTime is disabled, cancelling scheduled start time");
            alarmMgr.cancel(scheduledStartPI);
        }

        // Same steps as the start branch, using the stop time and stop PendingIntent; the two
        // alarms are independent, so either can be enabled alone.
        if (pf.isScheduledStopTimeEnabled()) {
            Log.d(LOG_TAG, "StopTime is enabled, creating alarm...");
            int stopHour = pf.getScheduledStopHour();
            int stopMinute = pf.getScheduledStopMinute();
            // Calculate time
            Calendar stopCalendar = Calendar.getInstance();
            stopCalendar.setTimeInMillis(System.currentTimeMillis());
            stopCalendar.set(Calendar.HOUR_OF_DAY, stopHour);
            stopCalendar.set(Calendar.MINUTE, stopMinute);
            stopCalendar.set(Calendar.SECOND, 0);
            stopCalendar.set(Calendar.MILLISECOND, 0);

            long stopDelay = stopCalendar.getTimeInMillis() - System.currentTimeMillis();

            // If the time already passed today, prevent the auto-start unless setInThePast is requested
            long stopMillis;
            if (stopDelay < 0 && !setInThePast) {
                // Make this start the next day (adding 24 hours)
                stopMillis = SystemClock.elapsedRealtime() + stopDelay + AlarmManager.INTERVAL_DAY;
                Log.d(LOG_TAG, "Preventing alarm to auto-start, adding 24 hours to start the next day");
            } else {
                stopMillis = SystemClock.elapsedRealtime() + stopDelay;
                Log.d(LOG_TAG, "Alarm will be set normally");
            }

            Log.i(LOG_TAG, String.format("Setting scheduled stop time alarm: %02d:%02d", stopHour, stopMinute));

            {
                int hours = (int) Math.floor(stopDelay / AlarmManager.INTERVAL_HOUR);
                int minutes = (int) Math.floor((stopDelay % AlarmManager.INTERVAL_HOUR) / 60000L);
                int seconds = (int) Math.floor((stopDelay % 60000L) / 1000L);
                int milliseconds = (int) (stopDelay % 1000);

                Log.d(LOG_TAG, String.format("Stop alarm will start %02d:%02d:%02d.%03d from now", hours, minutes, seconds, milliseconds));
            }

            alarmMgr.cancel(scheduledStopPI);
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, stopMillis, AlarmManager.INTERVAL_DAY, scheduledStopPI);
        } else {
            Log.d(LOG_TAG, "StopTime is disabled, cancelling scheduled stop time");
            alarmMgr.cancel(scheduledStopPI);
        }

        Log.d(LOG_TAG, "Alarms ready!");
    }

    /**
     * Cancels both alarms regardless of their enabled flags; cancelling one that was never set has
     * no effect.
     */
    private void removeAlarms() {
        Log.d(LOG_TAG, "Removing alarms...");
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent scheduledStartPI = getScheduledStartPendingIntent();
        final PendingIntent scheduledStopPI = getScheduledStopPendingIntent();

        alarmMgr.cancel(scheduledStartPI);
        alarmMgr.cancel(scheduledStopPI);

        Log.d(LOG_TAG, "Alarms removed!");
    }

    /**
     * Both PendingIntents share request code 0 and the receiver, so only the action tells them
     * apart. Since the action takes part in intent matching, the start and stop alarms stay
     * separate, and rebuilding the same intent yields the PendingIntent that cancel must match.
     */
    private PendingIntent getScheduledStartPendingIntent() {
        final Intent intent = new Intent (context, AlarmReceiver.class)
                .setAction("com.cydanex.modonoche.intent.action.SCHEDULED_START");

        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Receiver, action and request code must match the ones used when the alarm was set, or
     * setAlarms and removeAlarms can no longer cancel it.
     */
    private PendingIntent getScheduledStopPendingIntent() {
        final Intent intent = new Intent (context, AlarmReceiver.class)
                .setAction("com.cydanex.modonoche.intent.action.SCHEDULED_STOP");

        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
