/*
 * Holds the settings as a single instance. initialize must run before getInstance returns anything
 * but null, and it keeps only the application context. Most getters read string values and parse
 * them into numbers, colours, enum ordinals or "HH:mm" times, falling back to defaults when a key
 * is absent. The dim value is cached in a field, so a value applied without saving is seen by
 * getDimValue but never stored. The two bindPreferenceSummaryToValue overloads do the same work
 * for framework and support preferences.
 */
package com.cydanex.modonoche.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.cydanex.modonoche.data.AutoModeType;
import com.cydanex.modonoche.data.NotificationPriority;
import com.cydanex.modonoche.data.Theme;
import com.cydanex.modonoche.data.WorkingMode;

/**
 * Reads and writes the app's settings in its default shared preferences, the ones that the
 * settings screens edit. Enum values are stored as their ordinals, in strings.
 */
public class PreferenceHelper {
    private static PreferenceHelper instance;

    private final SharedPreferences preferences;

    /**
     * The dim value in effect; a value set without saving lives only here.
     */
    private float dimValue;

    private PreferenceHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read once here with a default of 0.8; afterwards the field changes only through
        // setDimValue, never through a direct write to the key.
        dimValue = preferences.getFloat("pref_dim_value", 0.8f);
    }

    public static void initialize(Context context) {
        // Each call replaces any earlier instance; the application context keeps no activity
        // alive.
        instance = new PreferenceHelper(context.getApplicationContext());
    }

    public static PreferenceHelper getInstance() {
        return instance;
    }

    public void registerOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public float getDimValue() {
        return dimValue;
    }

    public void setDimValue(float value, boolean shouldSave) {
        dimValue = value;
        // With shouldSave false the key stays untouched, which auto mode relies on; apply writes
        // in the background.
        if (shouldSave) {
            preferences.edit().putFloat("pref_dim_value", value).apply();
        }
    }

    public float getMinDimValue() {
        // Stored as a string, so text that isn't a number throws NumberFormatException.
        return Float.parseFloat(preferences.getString("pref_min_dim_value", "0.1"));
    }

    public int getFilterColor() {
        // parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // anything it doesn't know.
        return Color.parseColor(preferences.getString("pref_current_filter_color", "#000000"));
    }

    public boolean overrideScreenBrightness() {
        return preferences.getBoolean("pref_override_screen_brightness", false);
    }

    public Theme getApplicationTheme() {
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException rather than
        // falling back to the default.
        return Theme.values()[getOrdinal("pref_theme_app", Theme.DARK)];
    }

    public Theme getNotificationTheme() {
        return Theme.values()[getOrdinal("pref_theme_notification", Theme.DARK)];
    }

    public WorkingMode getWorkingMode() {
        return WorkingMode.values()[getOrdinal("pref_working_mode", WorkingMode.MANUAL)];
    }

    public void setWorkingMode(WorkingMode workingMode) {
        // Written as the ordinal in a string, the form getOrdinal parses; ordinal 2 is stored as
        // "2".
        preferences.edit().putString("pref_working_mode", String.valueOf(workingMode.ordinal())).apply();
    }

    public AutoModeType getAutoModeType() {
        // The stored string "1" gives ordinal 1, LOCK_SCREEN.
        return AutoModeType.values()[getOrdinal("pref_auto_mode_type", AutoModeType.TIME_LAPSE)];
    }

    /**
     * @return The auto mode time lapse, in seconds
     */
    public int getAutoModeTimeLapse() {
        return Integer.parseInt(preferences.getString("pref_auto_mode_time_lapse", "10"));
    }

    public boolean animateAutoModeIndicator() {
        return preferences.getBoolean("pref_animate_auto_mode_indicator", true);
    }

    public NotificationPriority getNotificationPriority() {
        return NotificationPriority.values()[getOrdinal("pref_notification_priority", NotificationPriority.NORMAL)];
    }

    public boolean isPersistentNotification() {
        return preferences.getBoolean("pref_persistent_notification", true);
    }

    public void setPersistentNotification(boolean persistentNotification) {
        preferences.edit().putBoolean("pref_persistent_notification", persistentNotification).apply();
    }

    public boolean isDynamicNotification() {
        return preferences.getBoolean("pref_persistent_notification_dynamic", false);
    }

    public boolean isScheduledStartTimeEnabled() {
        return preferences.getBoolean("pref_schedule_start_time_enabled", false);
    }

    public boolean isScheduledStopTimeEnabled() {
        return preferences.getBoolean("pref_schedule_stop_time_enable", false);
    }

    public int getScheduledStartHour() {
        // The default "22:00" gives hour 22 here and minute 0 from the method below.
        return getTimeField("pref_schedule_start_time", "22:00", 0);
    }

    public int getScheduledStartMinute() {
        return getTimeField("pref_schedule_start_time", "22:00", 1);
    }

    public int getScheduledStopHour() {
        return getTimeField("pref_schedule_stop_time", "07:00", 0);
    }

    public int getScheduledStopMinute() {
        return getTimeField("pref_schedule_stop_time", "07:00", 1);
    }

    /**
     * Shows the preference's value as its summary, now and on each change.
     */
    public void bindPreferenceSummaryToValue(android.preference.Preference preference) {
        android.preference.Preference.OnPreferenceChangeListener listener =
                new android.preference.Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(android.preference.Preference preference, Object value) {
                        String text = value.toString();
                        if (preference instanceof ListPreference) {
                            ListPreference list = (ListPreference) preference;
                            int index = list.findIndexOfValue(text);
                            // A list preference stores a value but should show its entry, so the
                            // value is looked up; an unknown value leaves the summary null.
                            text = index >= 0 ? list.getEntries()[index].toString() : null;
                        }
                        preference.setSummary(text);
                        // Returning true lets the new value be saved.
                        return true;
                    }
                };
        // Replaces any change listener already set on the preference.
        preference.setOnPreferenceChangeListener(listener);
        // Run once by hand to set the first summary. An absent key gives the string "null", which
        // a list preference won't find, so its summary is cleared; other preferences show that
        // text.
        listener.onPreferenceChange(preference, String.valueOf(preferences.getAll().get(preference.getKey())));
    }

    /**
     * The same as {@link #bindPreferenceSummaryToValue(android.preference.Preference)}, for the
     * support library's preferences.
     */
    public void bindPreferenceSummaryToValue(android.support.v7.preference.Preference preference) {
        android.support.v7.preference.Preference.OnPreferenceChangeListener listener =
                new android.support.v7.preference.Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(android.support.v7.preference.Preference preference, Object value) {
                        String text = value.toString();
                        if (preference instanceof android.support.v7.preference.ListPreference) {
                            android.support.v7.preference.ListPreference list =
                                    (android.support.v7.preference.ListPreference) preference;
                            int index = list.findIndexOfValue(text);
                            text = index >= 0 ? list.getEntries()[index].toString() : null;
                        }
                        preference.setSummary(text);
                        return true;
                    }
                };
        preference.setOnPreferenceChangeListener(listener);
        listener.onPreferenceChange(preference, String.valueOf(preferences.getAll().get(preference.getKey())));
    }

    private int getOrdinal(String key, Enum<?> defaultValue) {
        // The default is turned into the same string form, so Theme.DARK's ordinal is parsed
        // exactly as a stored value would be.
        return Integer.parseInt(preferences.getString(key, String.valueOf(defaultValue.ordinal())));
    }

    /**
     * Reads the hour (field 0) or the minute (field 1) of a time stored as "HH:mm".
     */
    private int getTimeField(String key, String defaultTime, int field) {
        // "07:00" splits into "07" and "00", and field 0 gives 7. The trim lets a value such as
        // "7: 30" parse; a value with no colon throws for field 1.
        return Integer.parseInt(preferences.getString(key, defaultTime).split(":")[field].trim());
    }
}
