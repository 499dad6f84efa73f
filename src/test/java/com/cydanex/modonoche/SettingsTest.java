/*
 * Robolectric tests of the settings screens. They check how the main screen reaches
 * SettingsActivity, its header list and default summaries, how theme changes restyle the activity
 * and the notification, how priority disables the dynamic notification option, and the confirm
 * dialog for turning the persistent notification off in auto mode, on both the framework and the
 * legacy support-library screens. fragmentIntent opens SettingsActivity straight on one fragment,
 * fragment() finds that fragment, and notificationLayout reads the posted notification. The tests
 * share the PreferenceHelper singleton and the inherited host.
 */
package com.cydanex.modonoche;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cydanex.modonoche.data.WorkingMode;
import com.cydanex.modonoche.preference.GeneralPreferenceFragment;
import com.cydanex.modonoche.preference.NotificationPreferenceFragment;
import com.cydanex.modonoche.preference.PreferenceHelper;
import com.cydanex.modonoche.preference.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Views are drawn with Robolectric's native graphics rather than the legacy shadow drawing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppTestCase {

    @Test
    public void settingsOpenFromTheMainScreenWithToolbarAndHeaders() throws IOException {
        // setup() drives the activity through create, start and resume. Robolectric records
        // started activities instead of launching them, so the test reads the intent back and
        // builds SettingsActivity from it itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settingsButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Three getParent() steps from the header list reach the layout whose first child must be
        // the Toolbar, so adding or removing a wrapper in that layout breaks this cast or the next
        // check.
        LinearLayout root = (LinearLayout) settings.findViewById(android.R.id.list).getParent().getParent().getParent();
        assertTrue(root.getChildAt(0) instanceof Toolbar);
        ListView headers = settings.findViewById(android.R.id.list);
        assertEquals(2, headers.getAdapter().getCount());
        host.picture(settings, "settings-headers");

        // Item 0 of the two headers is taken to be the General one.
        PreferenceActivity.Header general = (PreferenceActivity.Header) headers.getAdapter().getItem(0);
        // Calls the activity's header handler directly instead of clicking the list row.
        settings.onHeaderClick(general, 0);
        host.settle();
        GeneralPreferenceFragment fragment = fragment(settings, GeneralPreferenceFragment.class);
        ListPreference workingMode = (ListPreference) fragment.findPreference("pref_working_mode");
        // Both summaries come from default preference values and English strings, so a different
        // default or translation changes them.
        assertEquals("Manual", workingMode.getSummary());
        assertEquals("Never", fragment.findPreference("pref_keep_screen_on").getSummary());
        host.picture(settings, "settings-general");
    }

    @Test
    public void appThemeRecreatesTheScreenAndNotificationThemeRebuildsTheNotification() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(
                SettingsActivity.class, fragmentIntent(NotificationPreferenceFragment.class)).setup();
        // The app theme starts as the dark style before anything is changed.
        assertEquals(R.style.AppTheme_Dark, (int) shadowOf(controller.get()).callGetThemeResId());

        ListPreference theme = (ListPreference) fragment(controller.get(), NotificationPreferenceFragment.class)
                .findPreference("pref_theme_notification");
        // setValue stores the value without calling the preference's change listener, so the
        // notification rebuild checked below has to come from something watching the stored
        // preferences.
        theme.setValue("0");
        host.settle();
        // With theme "0", notification id 1 must now use the Holo light layout.
        assertEquals(R.layout.dynamic_notification_holo_light, notificationLayout());

        // The app theme is written straight to the shared preferences rather than through a
        // Preference. commit() stores it synchronously, before settling.
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.application())
                .edit().putString("pref_theme_app", "0").commit();
        host.settle();
        SettingsActivity recreated = controller.get();
        // After settling, the activity held by the controller must carry the light style.
        assertEquals(R.style.AppTheme_Light, (int) shadowOf(recreated).callGetThemeResId());
    }

    @Test
    public void dynamicNotificationIsDisabledWhilePriorityIsMax() throws IOException {
        SettingsActivity screen = Robolectric.buildActivity(
                SettingsActivity.class, fragmentIntent(NotificationPreferenceFragment.class)).setup().get();
        NotificationPreferenceFragment fragment = fragment(screen, NotificationPreferenceFragment.class);
        // This key comes from a string resource, while the other preferences are found by literal
        // keys.
        Preference dynamic = fragment.findPreference(screen.getString(R.string.pref_persistent_notification_dynamic_key));
        // Under the default priority the dynamic option starts enabled, and setting priority "0"
        // must disable it.
        assertTrue(dynamic.isEnabled());
        ((ListPreference) fragment.findPreference("pref_notification_priority")).setValue("0");
        host.settle();
        assertFalse(dynamic.isEnabled());
        host.picture(screen, "settings-notification");
    }

    @Test
    public void turningTheNotificationOffInAutoModeAsks() {
        SettingsActivity screen = Robolectric.buildActivity(
                SettingsActivity.class, fragmentIntent(NotificationPreferenceFragment.class)).setup().get();
        NotificationPreferenceFragment fragment = fragment(screen, NotificationPreferenceFragment.class);
        SwitchPreference persistent = (SwitchPreference) fragment.findPreference("pref_persistent_notification");

        // In manual mode nothing is asked.
        persistent.setChecked(false);
        host.settle();
        assertNull(ShadowDialog.getLatestDialog());
        // Checking the switch again is needed because setChecked(false) on an unchecked switch
        // changes nothing, so the next uncheck would not be seen.
        persistent.setChecked(true);

        PreferenceHelper.getInstance().setWorkingMode(WorkingMode.AUTO);
        persistent.setChecked(false);
        host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button must undo the change, both in the stored value and on the switch.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertTrue(PreferenceHelper.getInstance().isPersistentNotification());
        assertTrue(persistent.isChecked());

        persistent.setChecked(false);
        host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(WorkingMode.MANUAL, PreferenceHelper.getInstance().getWorkingMode());
        assertFalse(PreferenceHelper.getInstance().isPersistentNotification());
    }

    @Test
    public void legacyScreenOpensByIntentAndAsksTheSame() throws IOException {
        com.cydanex.modonoche.preference.legacy.SettingsActivity legacy = Robolectric.buildActivity(
                com.cydanex.modonoche.preference.legacy.SettingsActivity.class,
                new Intent(host.application(), com.cydanex.modonoche.preference.legacy.SettingsActivity.class))
                .setup().get();
        assertTrue(legacy.findViewById(R.id.toolbar) instanceof Toolbar);
        // The legacy screen hosts a support-library fragment, so it is found through the support
        // fragment manager by its container id, not with fragment().
        android.support.v7.preference.PreferenceFragmentCompat fragment =
                (android.support.v7.preference.PreferenceFragmentCompat) legacy.getSupportFragmentManager()
                        .findFragmentById(R.id.settingsFragment);
        assertEquals("80 percent", fragment.findPreference("pref_default_dim_percentage").getSummary());
        host.picture(legacy, "settings-legacy");

        // This is the same auto-mode dialog flow as above, run on the support switch.
        PreferenceHelper.getInstance().setWorkingMode(WorkingMode.AUTO);
        android.support.v7.preference.SwitchPreferenceCompat persistent =
                (android.support.v7.preference.SwitchPreferenceCompat) fragment.findPreference("pref_persistent_notification");
        persistent.setChecked(false);
        host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertTrue(PreferenceHelper.getInstance().isPersistentNotification());
        assertTrue(persistent.isChecked());

        persistent.setChecked(false);
        host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(WorkingMode.MANUAL, PreferenceHelper.getInstance().getWorkingMode());
    }

    /**
     * EXTRA_SHOW_FRAGMENT opens the named fragment directly, and EXTRA_NO_HEADERS leaves out the
     * header list so the fragment is the whole screen.
     */
    private Intent fragmentIntent(Class<? extends Fragment> fragment) {
        return new Intent(host.application(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
    }

    /**
     * Returns the first attached framework fragment that is an instance of the type, so subclasses
     * match too. It fails the test with the type's name when none is attached.
     */
    private static <T extends PreferenceFragment> T fragment(SettingsActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private int notificationLayout() {
        NotificationManager manager = (NotificationManager) host.application().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 1. If none was posted, contentView is read from
        // null and the test fails there.
        return shadowOf(manager).getNotification(1).contentView.getLayoutId();
    }
}
