/*
 * Forwards every shared-preference change to the notification fragment: any key refreshes the
 * dynamic-notification state, and the persistent-notification key also runs the fragment's warning
 * logic.
 */
package com.cydanex.modonoche.preference;

import android.content.SharedPreferences;

class NotificationPreferenceChangeListener
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    final NotificationPreferenceFragment fragment;

    NotificationPreferenceChangeListener(NotificationPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        fragment.updatePreferences();

        if ("pref_persistent_notification".equals(key)) {
            fragment.onPersistentNotificationPreferenceChanged();
        }

    }
}
