/*
 * Shows the notification settings screen, removes options the running Android version lacks, and
 * keeps the dynamic-notification switch enabled only while the priority isn't MAX. A listener
 * registered in onResume and removed in onPause calls back into updatePreferences and
 * onPersistentNotificationPreferenceChanged on each preference change. Turning the persistent
 * notification off while the working mode is AUTO opens a dialog: confirming switches the mode to
 * MANUAL, while the other button or cancelling turns the notification back on.
 */
package com.cydanex.modonoche.preference;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.cydanex.modonoche.R;
import com.cydanex.modonoche.data.NotificationPriority;
import com.cydanex.modonoche.data.WorkingMode;

/**
 * Fragment that allows the user to modify the notification settings.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificationPreferenceFragment extends BasePreferenceFragment {

    private static final String LOG_TAG = "NotificationPreferences";

    /**
     * Created once in the constructor so the same instance is registered in onResume and later
     * unregistered in onPause.
     */
    private final
            SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;

    /**
     * Stays null below Lollipop, where the preference is removed; updatePreferences checks for
     * that.
     */
    private Preference dynamicNotificationPreference;

    public NotificationPreferenceFragment() {
        mPreferenceChangeListener = new NotificationPreferenceChangeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Add 'notification' preferences.
        addPreferencesFromResource(R.xml.pref_notification);

        // Remove preferences depending on api
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            removePreference(R.string.pref_persistent_notification_hidden_key);
        }

        // Get the dynamic notification preference, or remove it if we're running a version
        // of android where it is not supported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            removePreference(R.string.pref_persistent_notification_dynamic_key);
        } else {
            dynamicNotificationPreference =
                    findPreference(R.string.pref_persistent_notification_dynamic_key);
        }

        // Bind the summaries of EditText/List/Dialog/Ringtone preferences to their values.
        // When their values change, their summaries are updated to reflect the new value.
        PreferenceHelper
                .getInstance()
                .bindPreferenceSummaryToValue(
                        findPreference(R.string.pref_persistent_notification_priority_key));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes before registering, so the enabled state reflects changes made while paused,
        // when no listener was attached.
        updatePreferences();

        // Register change listeners
        PreferenceHelper.getInstance()
                        .registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }

    @Override
    public void onPause() {
        // Unregistering here stops change callbacks from reaching the fragment while it isn't
        // shown.
        super.onPause();

        // Unregister change listeners
        PreferenceHelper.getInstance()
                        .unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Handle the back click
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs from onResume and on every preference change. For example, priority MAX disables the
     * dynamic switch, while NORMAL or MIN enable it.
     */
    final void updatePreferences() {
        // Dynamic notifications are only available when the priority isn't MAX
        if (dynamicNotificationPreference != null) {
            dynamicNotificationPreference.setEnabled(
                    PreferenceHelper.getInstance().getNotificationPriority() !=
                            NotificationPriority.MAX);
        }
    }

    final void onPersistentNotificationPreferenceChanged() {
        final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

        // Turning the notification on needs no action; only switching it off is checked.
        if (preferenceHelper.isPersistentNotification()) {
            return;
        }

        // if auto mode is enabled, display a warning dialog and act depending on user answer
        if (preferenceHelper.getWorkingMode() == WorkingMode.AUTO) {
            // Create dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.dialog_disable_persistent_notification)
                   .setPositiveButton(
                           R.string.disable_auto_mode,
                           new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                   // Leaving AUTO mode lets the notification stay off. The dialog
                                   // is then dismissed rather than cancelled, so the cancel
                                   // listener does not turn it back on.
                                   preferenceHelper.setWorkingMode(WorkingMode.MANUAL);
                                   dialog.dismiss();
                               }
                           })
                   .setNegativeButton(
                           R.string.keep_notification,
                           new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                   // Cancelling goes through the cancel listener below, the same
                                   // path as pressing back or tapping outside the dialog.
                                   dialog.cancel();
                               }
                           })
                   .setOnCancelListener(new DialogInterface.OnCancelListener() {
                       // Sets both the stored value and the visible switch back on so they agree;
                       // the cast requires that key to be a SwitchPreference. The resulting change
                       // event reaches onPersistentNotificationPreferenceChanged again, which
                       // returns early because the notification is now on.
                       @Override
                       @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                       public void onCancel(DialogInterface dialog) {
                           // Reset notification preferences
                           preferenceHelper.setPersistentNotification(true);
                           ((SwitchPreference) findPreference(
                                   R.string.pref_persistent_notification_key)).setChecked(true);
                       }
                   })
                   .show();
        }
    }
}
