package com.cydanex.modonoche;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cydanex.modonoche.preference.PreferenceHelper;

import java.util.Calendar;

/***
 * A {@link android.content.BroadcastReceiver} that is triggered when an alarm based on the working
 * mode settings is triggered.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "AlarmReceiver";

    /**
     * Public entry for starting outside an alarm; builds the same action the alarm delivers so the
     * enabled and in-range checks still apply.
     */
    public static void tryStartDimmer(Context context) {
        Log.i(LOG_TAG, "Trying to start directly without an alarm");
        Intent intent = new Intent("com.cydanex.modonoche.intent.action.SCHEDULED_START");

        tryStartDimmer(context, intent);
    }

    /**
     * Public entry for stopping outside an alarm; the stop is still skipped unless the stop time
     * is enabled, the service runs and the time is out of range.
     */
    public static void tryStopDimmer(Context context) {
        Log.i(LOG_TAG, "Trying to stop directly without an alarm");
        Intent intent = new Intent("com.cydanex.modonoche.intent.action.SCHEDULED_STOP");

        tryStopDimmer(context, intent);
    }

    private static void tryStartDimmer(Context context, Intent intent) {
        // Check if this scheduled start time is actually enabled
        if (!PreferenceHelper.getInstance().isScheduledStartTimeEnabled()) {
            Log.d(LOG_TAG, "StartTime wasn't enabled, do nothing");
            return;
        }

        // Check if the service should be running in the current time
        if (!isInRange()) {
            Log.d(LOG_TAG, "Current time wasn't in range, do nothing");
            return;
        }

        // Send action and start
        Log.d(LOG_TAG, "Starting dimmer...");
        sendActionToService(context, intent);
    }

    /**
     * Stops only when all three checks pass, in this order: stop time enabled, service running,
     * current time outside the range.
     */
    private static void tryStopDimmer(Context context, Intent intent) {
        // Check if this scheduled stop time is actually enabled
        if (!PreferenceHelper.getInstance().isScheduledStopTimeEnabled()) {
            Log.d(LOG_TAG, "StopTime wasn't enabled, do nothing");
            return;
        }

        // Check if the service is running
        if (!isServiceRunning(context)) {
            // Service wasn't running, no need to stop it
            Log.d(LOG_TAG, "Service isn't running, do nothing");
            return;
        }

        // Check if the service should still be running in the current time
        if (isInRange()) {
            Log.d(LOG_TAG, "CurrentTime is still in range, do nothing");
            return;
        }

        // Send action and stop
        Log.d(LOG_TAG, "Stopping dimmer...");
        sendActionToService(context, intent);
    }

    /**
     * Gets today's configured start time.
     *
     * @return The start time in milliseconds
     */
    private long getStartTimeMillis() {
        // Get the start time
        int startHour = PreferenceHelper.getInstance().getScheduledStartHour();
        int startMinute = PreferenceHelper.getInstance().getScheduledStartMinute();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, startHour);
        cal.set(Calendar.MINUTE, startMinute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    private static long getStopTimeMillis() {
        // Get the stop time
        int stopHour = PreferenceHelper.getInstance().getScheduledStopHour();
        int stopMinute = PreferenceHelper.getInstance().getScheduledStopMinute();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, stopHour);
        cal.set(Calendar.MINUTE, stopMinute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Copies the received intent, keeping its action, and retargets it explicitly at
     * DimScreenService so the service decides what to do from the action.
     */
    private static void sendActionToService(Context context, Intent intent) {
        // Redirect the intent to the service
        Log.d(LOG_TAG, String.format("Redirecting intent to the DimScreenService: %s", intent));
        Intent targetIntent = new Intent(intent).setClass(context, DimScreenService.class);
        Log.d(LOG_TAG, String.format("Starting service with resulting intent: %s", targetIntent));
        context.startService(targetIntent);
    }

    /**
     * Checks whether the service is currently running
     *
     * @param context The application context
     * @return A boolean value indicating if the service is running
     */
    private static boolean isServiceRunning(Context context) {
        // Try to get the info of the service
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String serviceName = DimScreenService.class.getName();
        // Asks for every running service so the match does not depend on list truncation; only the
        // class name is compared, not the package.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Checks whether the current time is in range of the configured start-end time interval. Make
     * sure that the preferences are correctly configured beforehand.
     *
     * @return A boolean value indicating if the current time is between the start and end time
     */
    private static boolean isInRange() {
        // Get controller and configured start and stop time
        PreferenceHelper prefManager = PreferenceHelper.getInstance();
        int startHour = prefManager.getScheduledStartHour();
        int startMinute = prefManager.getScheduledStartMinute();
        // Subtracting one shifts the start back a minute, so at 22:00 with start 22:00 the start
        // total is 1319 against a current 1320, and the time counts as in range.
        int startTotalMinutes = (startHour * 60) + startMinute - 1;

        int stopHour = prefManager.getScheduledStopHour();
        int stopMinute = prefManager.getScheduledStopMinute();
        // The stop is shifted back the same minute, so with stop 07:00 (total 419) the current
        // minute 07:00 (420) already falls outside.
        int stopTotalMinutes = (stopHour * 60) + stopMinute - 1;

        // Get the current time
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        int currentTotalMinutes = (currentHour * 60) + currentMinute;

        // Go back 1 minute and check during range
        if (stopTotalMinutes < startTotalMinutes) {
            // Range wraps around midnight: [xx:yy, ..., 11:59 PM, 12:00 AM, ..., aa:bb]
            return (
                    // Between xx:yy and midnight
                    ((startTotalMinutes <= currentTotalMinutes) && (currentHour < 24)) ||

                            // Between 12:00 AM and aa:bb
                            (currentTotalMinutes <= stopTotalMinutes)
            );
        }

        // Inside start/stop time range
        return startTotalMinutes <= currentTotalMinutes && currentTotalMinutes <= stopTotalMinutes;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, String.format("Action received: %s", intent.getAction()));

        // Called only for its side effect of making sure the helper instance exists before the
        // checks use it.
        PreferenceHelper.getInstance();
        // Actions other than the two scheduled ones fall through and are ignored.
        switch (intent.getAction()) {
            case "com.cydanex.modonoche.intent.action.SCHEDULED_START":
                tryStartDimmer(context, intent);
                break;
            case "com.cydanex.modonoche.intent.action.SCHEDULED_STOP":
                tryStopDimmer(context, intent);
                break;
        }
    }
}
