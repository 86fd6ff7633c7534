/*
 * A single Robolectric test of the V1 launcher's start-up. It checks the package name and that the
 * content root is a ScrollView wrapping the DashboardView. It also checks for exactly one bound
 * service connection and reads the title of the service's foreground notification.
 */
package com.minetor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.ViewGroup;
import android.widget.ScrollView;
import headunit.HeadUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherV1Test {
    @Test public void startsBoundWithDashboardInScrollView() {
        HeadUnit unit = HeadUnit.start();
        MainActivity activity = unit.activity.get();
        assertEquals("com.minetor.launcher", activity.getPackageName());
        ViewGroup content = activity.findViewById(android.R.id.content);
        ScrollView scroll = (ScrollView) content.getChildAt(0);
        assertTrue(scroll.getChildAt(0) instanceof DashboardView);
        // Exactly one connection means the activity binds to the service only once during
        // start-up.
        assertEquals(1, shadowOf(unit.app).getBoundServiceConnections().size());
        Notification notification = shadowOf(unit.service.get()).getLastForegroundNotification();
        assertEquals("WELT Launcher", notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
