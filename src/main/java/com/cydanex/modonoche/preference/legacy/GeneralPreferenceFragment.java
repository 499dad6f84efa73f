/*
 * Shows the legacy general settings screen from the pref_legacy_general resource and reacts to
 * preference changes only while the fragment is resumed. A shared-preferences listener is
 * registered in onResume and removed in onPause. Each change runs updatePreferences, and a change
 * to the persistent-notification key first runs onPersistentNotificationPreferenceChanged. When
 * the notification has been turned off while the working mode is AUTO, that method asks the user
 * to either switch to MANUAL or turn the notification back on. The up button leads to the main
 * settings activity.
 */
package com.cydanex.modonoche.preference.legacy;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.MenuItem;

import com.cydanex.modonoche.R;
import com.cydanex.modonoche.data.WorkingMode;
import com.cydanex.modonoche.preference.PreferenceHelper;

/**
 * This fragment shows general preferences only.
 */
public class GeneralPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Held in a field so the same instance can be registered in onResume and unregistered in
     * onPause.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(
                        SharedPreferences sharedPreferences,
                        String key) {
                    // Only a key equal to this literal string triggers the notification check;
                    // every other key just refreshes.
                    if ("pref_persistent_notification".equals(key)) {
                        onPersistentNotificationPreferenceChanged();
                    }
                    updatePreferences();
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate inflates the preference hierarchy through onCreatePreferences, so
        // findPreference below can only find the preference after this call.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

        // Bind the summary of the preference to its value, so that the
        // summary is updated to reflect the new value when it changes.
        preferenceHelper.bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_default_dim_percentage_key)));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_legacy_general);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes before registering, since changes made while paused were not delivered to the
        // listener.
        updatePreferences();
        PreferenceHelper.getInstance()
                .registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here keeps the listener from opening a dialog while the fragment is not
        // resumed.
        PreferenceHelper.getInstance()
                .unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Fully qualified because this package has its own SettingsActivity; up goes to the
            // main settings activity, not the legacy one.
            startActivity(new Intent(getActivity(), com.cydanex.modonoche.preference.SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    final void onPersistentNotificationPreferenceChanged() {

        // No problem if we're manually toggling dimming
        final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

        // Nothing to ask if the notification is still on, or if the mode is not AUTO; e.g. with
        // the notification off and mode MANUAL, this returns at once.
        if (preferenceHelper.isPersistentNotification()
                ||
                preferenceHelper.getWorkingMode() != WorkingMode.AUTO) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_message_no_notification).
                setPositiveButton(R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Without the notification, switch the working mode to manual.
                                preferenceHelper.setWorkingMode(WorkingMode.MANUAL);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel(), unlike the dismiss() used by the OK button, also fires
                                // the OnCancelListener below, so Cancel and the back key take the
                                // same path.
                                dialog.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Declining restores the notification both in the stored preferences and
                        // on the visible switch, so the screen matches the stored value.
                        preferenceHelper.setPersistentNotification(true);

                        ((SwitchPreferenceCompat)findPreference(getString(R.string.pref_persistent_notification_key))).setChecked(true);
                    }
                })
                .show();
    }

    final void updatePreferences() {
        // Nothing to do.
    }

    private void removePreference(@StringRes final int keyResId) {
        removePreference(findPreference(getString(keyResId)));
    }

    private void removePreference(final Preference preference) {
        if (preference != null) {
            getPreferenceScreen().removePreference(preference);
        }
    }
}
