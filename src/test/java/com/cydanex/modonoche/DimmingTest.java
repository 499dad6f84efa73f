/*
 * Robolectric tests that drive dimming from the main screen and from the big view of notification
 * 1. They check the system overlay the service adds, the stored dim value, the status texts and
 * the FlurryAgent log lines. Each notification press inflates a fresh copy of the notification's
 * big view, clicks one child, settles the host and inflates again, so the view it returns shows
 * the updated notification. Overlays are found by filtering the window manager's views down to
 * system-overlay windows with a plain colour background.
 */
package com.cydanex.modonoche;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydanex.modonoche.preference.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DimmingTest extends AppTestCase {

    @Test
    public void mainScreenStartsSetsAndStopsDimming() {
        // Without the persistent notification the service stops, so the screen starts it.
        PreferenceHelper.getInstance().setPersistentNotification(false);
        // Settling lets the preference change take effect before the test checks that no service
        // is left.
        host.settle();
        assertNull(dimScreenService());
        // setup() takes the activity through create, start and resume, so it is showing before the
        // first click.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.settle();

        // The first press of the dim button starts dimming; the status text then shows the stored
        // value, 0.8 here.
        activity.findViewById(R.id.dimButton).performClick();
        host.settle();
        assertEquals("Dimming at 80%", text(activity, R.id.statusTextView));
        assertTrue(flurryLog().contains("event DIM_START {PERSISTENT_NOTIFICATION=false, COMMAND_SOURCE=activity}"));

        SeekBar seekBar = activity.findViewById(R.id.dimSeekBar);
        // The listener is called directly with fromUser true, as if the user dragged the bar to
        // 70.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 70, true);
        // 30% black over a 7.5% black filter: alpha 90 of 255.
        assertEquals(0x5A000000, overlayColor());
        // Progress maps to the stored value as a fraction: 70 gives 0.7.
        assertEquals(0.7f, PreferenceHelper.getInstance().getDimValue(), 1e-6);
        assertEquals("Dimming at 70%", text(activity, R.id.statusTextView));

        // Below the minimum the value is held at it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2, true);
        // A progress of 2 would be 0.02, but 0.1 is stored.
        assertEquals(0.1f, PreferenceHelper.getInstance().getDimValue(), 1e-6);

        // A second press of the same button stops dimming, removes the overlay and resets the
        // button label.
        activity.findViewById(R.id.dimButton).performClick();
        host.settle();
        assertTrue(overlays().isEmpty());
        assertEquals("Start dimming", text(activity, R.id.dimButton));
        assertTrue(flurryLog().contains("event DIM_STOP {PERSISTENT_NOTIFICATION=false, COMMAND_SOURCE=activity}"));
    }

    @Test
    public void stoppedMainScreenGivesBackItsBindingAndBinder() {
        PreferenceHelper.getInstance().setPersistentNotification(false);
        host.settle();
        // Counting the existing connections first lets the test check that the screen leaves none
        // behind, whatever the app already holds.
        int bindings = shadowOf(host.application()).getBoundServiceConnections().size();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Bound while the service was not running: stopping still unbinds.
        screen.pause().stop();
        assertEquals(bindings, shadowOf(host.application()).getBoundServiceConnections().size());

        screen.restart().resume();
        screen.get().findViewById(R.id.dimButton).performClick();
        host.settle();
        screen.pause().stop();
        // Stopped from the notification while the screen is away, then dimmed again from it.
        assertNull(click(R.id.notificationStopTextView));
        screen.restart().resume();
        host.settle();
        // Dimming must start again from the screen after the service was stopped behind its back.
        screen.get().findViewById(R.id.dimButton).performClick();
        host.settle();
        assertTrue(dimScreenService().isDimming());
        assertEquals("Dimming at 80%", text(screen.get(), R.id.statusTextView));
    }

    @Test
    public void notificationButtonsReachTheirReceivers() {
        // Here the notification exists before any dimming, so it can be clicked to start.
        View notification = click(R.id.notificationStartTextView);
        assertEquals(1, overlays().size());
        assertEquals(View.GONE, notification.findViewById(R.id.notificationStartTextView).getVisibility());
        // The persistent notification has no stop button.
        assertEquals(View.GONE, notification.findViewById(R.id.notificationStopTextView).getVisibility());
        assertEquals("80%", ((TextView) notification.findViewById(R.id.notificationPercentageTextView)).getText().toString());

        // Plus lowers the stored value by a tenth, from 0.8 to 0.7, and the percentage text
        // follows the stored value.
        notification = click(R.id.notificationPlusImageView);
        assertEquals(0.7f, PreferenceHelper.getInstance().getDimValue(), 1e-6);
        assertEquals("70%", ((TextView) notification.findViewById(R.id.notificationPercentageTextView)).getText().toString());
        assertBar(notification, 70);

        // Minus raises it back from 0.7 to 0.8.
        click(R.id.notificationMinusImageView);
        assertEquals(0.8f, PreferenceHelper.getInstance().getDimValue(), 1e-6);

        notification = click(R.id.notificationSetDim40PercentegeImageView);
        assertEquals(0.4f, PreferenceHelper.getInstance().getDimValue(), 1e-6);
        assertBar(notification, 40);

        // Pause removes the overlay and swaps the Start and Pause buttons.
        notification = click(R.id.notificationPauseTextView);
        assertTrue(overlays().isEmpty());
        assertEquals(View.VISIBLE, notification.findViewById(R.id.notificationStartTextView).getVisibility());
        assertEquals(View.GONE, notification.findViewById(R.id.notificationPauseTextView).getVisibility());

        // Turned off while dimming, the notification stays until dimming stops, and offers Stop.
        click(R.id.notificationStartTextView);
        PreferenceHelper.getInstance().setPersistentNotification(false);
        host.settle();
        // No click is made here; the view is read again to see the notification as it stands after
        // the preference change.
        notification = bigNotificationView();
        assertEquals(View.VISIBLE, notification.findViewById(R.id.notificationStopTextView).getVisibility());
        // After Stop the notification is cancelled and the service ends, so both the view and the
        // service are null.
        assertNull(click(R.id.notificationStopTextView));
        assertTrue(overlays().isEmpty());
        assertNull(dimScreenService());
    }

    @Test
    public void notificationStepsSnapToTenthsWithinTheLimits() {
        click(R.id.notificationStartTextView);
        PreferenceHelper.getInstance().setDimValue(0.73f, true);
        // From 0.73, minus moves up to the next tenth, 0.8, not to 0.83.
        click(R.id.notificationMinusImageView);
        assertEquals(0.8f, PreferenceHelper.getInstance().getDimValue(), 1e-6);
        click(R.id.notificationSetDim100PercentegeImageView);
        // At 1.0 minus leaves the value at the upper limit.
        click(R.id.notificationMinusImageView);
        assertEquals(1f, PreferenceHelper.getInstance().getDimValue(), 1e-6);

        PreferenceHelper.getInstance().setDimValue(0.13f, true);
        // From 0.13, plus snaps down to 0.1, not to 0.03.
        click(R.id.notificationPlusImageView);
        assertEquals(0.1f, PreferenceHelper.getInstance().getDimValue(), 1e-6);
    }

    @Test
    public void tenPercentButtonGoesToTheMinimumOrTogglesBelowIt() {
        click(R.id.notificationStartTextView);
        // The minimum is written straight into the default preferences file, named after the
        // package with "_preferences", as a string.
        host.application().getSharedPreferences(host.application().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("pref_min_dim_value", "0.2").commit();
        // With a minimum of 0.2, above ten percent, the 10% button sets the minimum.
        click(R.id.notificationSetDim10PercentegeImageView);
        assertEquals(0.2f, PreferenceHelper.getInstance().getDimValue(), 1e-6);

        host.application().getSharedPreferences(host.application().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("pref_min_dim_value", "0.05").commit();
        // With a minimum of 0.05, below ten percent, the button moves first to 0.1, then
        // alternates between 0.05 and 0.1.
        click(R.id.notificationSetDim10PercentegeImageView);
        assertEquals(0.1f, PreferenceHelper.getInstance().getDimValue(), 1e-6);
        click(R.id.notificationSetDim10PercentegeImageView);
        assertEquals(0.05f, PreferenceHelper.getInstance().getDimValue(), 1e-6);
        click(R.id.notificationSetDim10PercentegeImageView);
        assertEquals(0.1f, PreferenceHelper.getInstance().getDimValue(), 1e-6);
    }

    @Test
    public void dimChangeIsLoggedOnceAfterFiveSeconds() throws InterruptedException {
        click(R.id.notificationStartTextView);
        click(R.id.notificationPlusImageView);
        click(R.id.notificationPlusImageView);
        // The test waits on the real clock, polling every 100 ms for up to 8 seconds, because the
        // change is logged only after a delay.
        long deadline = System.currentTimeMillis() + 8000;
        while (!flurryLog().contains("event DIM_CHANGE") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        String log = flurryLog();
        assertTrue(log.contains("event DIM_CHANGE {PERSISTENT_NOTIFICATION=true, COMMAND_SOURCE=notification}"));
        // The first and last positions match only if exactly one DIM_CHANGE line was logged for
        // the two presses.
        assertEquals(log.indexOf("event DIM_CHANGE"), log.lastIndexOf("event DIM_CHANGE"));
    }

    /**
     * This throws if notification 1 is not posted; it returns null when the click cancelled the
     * notification.
     */
    private View click(int viewId) {
        bigNotificationView().findViewById(viewId).performClick();
        host.settle();
        return bigNotificationView();
    }

    private View bigNotificationView() {
        NotificationManager manager = (NotificationManager) host.application().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        // Applying the RemoteViews builds a new view tree each time, so clicks and reads never
        // share a stale view.
        return notification == null ? null : notification.bigContentView.apply(host.application(), null);
    }

    private static void assertBar(View notification, int percentage) {
        int[] ids = {R.id.notificationSetDim10PercentegeImageView, R.id.notificationSetDim20PercentegeImageView,
                R.id.notificationSetDim30PercentegeImageView, R.id.notificationSetDim40PercentegeImageView,
                R.id.notificationSetDim50PercentegeImageView, R.id.notificationSetDim60PercentegeImageView,
                R.id.notificationSetDim70PercentegeImageView, R.id.notificationSetDim80PercentegeImageView,
                R.id.notificationSetDim90PercentegeImageView, R.id.notificationSetDim100PercentegeImageView};
        for (int i = 0; i < ids.length; i++) {
            // Step i+1 is full when its tenth is at or below the percentage: for 70, steps 1 to 7
            // are full and steps 8 to 10 are empty.
            int expected = (i + 1) * 10 <= percentage ? R.drawable.ic_stat_dim_button_full : R.drawable.ic_stat_dim_button_empty;
            ImageView image = notification.findViewById(ids[i]);
            assertEquals("step " + (i + 1), expected, shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }

    private int overlayColor() {
        // Only the first overlay is read, so this expects at least one overlay.
        return ((ColorDrawable) overlays().get(0).getBackground()).getColor();
    }

    private List<View> overlays() {
        WindowManager windowManager = (WindowManager) host.application().getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            // Both conditions must hold, so other system-overlay windows without a colour
            // background are not counted.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY
                    && view.getBackground() instanceof ColorDrawable) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * All FlurryAgent messages are joined with newlines so tests can search them with contains.
     */
    static String flurryLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }
}
