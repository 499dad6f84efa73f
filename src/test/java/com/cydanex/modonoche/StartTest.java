/*
 * Opens MainActivity with the package's launcher intent and checks start-up: the application
 * class, the foreground service with a custom-view notification, and the idle status and button
 * texts.
 */
package com.cydanex.modonoche;

import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

    @Test
    public void launcherOpensMainScreenWithServiceAndNotification() {
        Intent launcher = host.application().getPackageManager()
                .getLaunchIntentForPackage(host.application().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        host.settle();

        assertTrue(host.application() instanceof DimScreenApplication);
        // The persistent notification is on by default, so the application started the service.
        DimScreenService service = dimScreenService();
        assertNotNull(service);
        // This is the notification the service last passed to startForeground. A non-null
        // contentView means it uses a custom layout.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification.contentView);
        assertEquals("Not dimming", ((TextView) activity.findViewById(R.id.statusTextView)).getText().toString());
        assertEquals("Start dimming", ((TextView) activity.findViewById(R.id.dimButton)).getText().toString());
    }
}
