/*
 * Robolectric tests of the V2 launcher. Unlike V1, its DashboardView sits directly under the
 * content view with no ScrollView. The tests also check the service binding and the settings menu
 * dialog with its version line. They cover the foreground notification and its content intent,
 * that back is ignored, bottom padding taken from extra_bottom_dp, and that the diagnostics action
 * opens a help dialog.
 */
package com.minetor.launcher;

import static com.minetor.launcher.LauncherViews.dashboard;
import static com.minetor.launcher.LauncherViews.latest;
import static com.minetor.launcher.LauncherViews.px;
import static com.minetor.launcher.LauncherViews.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import headunit.HeadUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherV2Test {
    @Test public void startsBoundWithDashboardAndSettingsMenu() {
        HeadUnit unit = HeadUnit.start();
        MainActivity activity = unit.activity.get();
        assertEquals("com.minetor.launcher.v2", activity.getPackageName());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof DashboardView);
        assertEquals(1, shadowOf(unit.app).getBoundServiceConnections().size());

        activity.action("settings");
        Dialog menu = latest();
        assertTrue(menu.isShowing());
        ViewGroup groups = menu.findViewById(R.id.settings_groups);
        assertTrue(groups.getChildCount() > 0);
        // The version line is shown and filled in when settings are opened from the activity.
        assertEquals("Версия 1.0", ((TextView) menu.findViewById(R.id.settings_version)).getText());
    }

    @Test public void notificationOpensLauncherAndBackIsIgnored() {
        HeadUnit unit = HeadUnit.start();
        Notification notification = shadowOf(unit.service.get()).getLastForegroundNotification();
        assertEquals("WELT Launcher V2",
                notification.extras.getString(Notification.EXTRA_TITLE));
        // The shadow of the notification's PendingIntent exposes the intent it wraps, which must
        // target MainActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Back must not finish the activity, so the launcher stays in front.
        unit.activity.get().onBackPressed();
        assertFalse(unit.activity.get().isFinishing());
    }

    @Test public void bottomPaddingFollowsExtraBottomDp() {
        // The head unit is created without start, so the padding preference is written before the
        // service and activity exist.
        HeadUnit unit = new HeadUnit();
        ui().edit().putInt("extra_bottom_dp", 24).commit();
        unit.startService();
        // Building the activity only after the preference is written means it reads 24 dp when it
        // is created.
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class)
                .setup().get();
        assertEquals(px(activity, 24), dashboard(activity).getPaddingBottom());
    }

    @Test public void helpShowsTheV2Help() {
        HeadUnit unit = HeadUnit.start();
        // The diagnostics action is expected to open a help dialog that is showing.
        unit.activity.get().action("diagnostics");
        Dialog help = latest();
        assertNotNull(help);
        assertTrue(help.isShowing());
    }
}
