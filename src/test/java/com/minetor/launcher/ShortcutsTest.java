/*
 * These Robolectric tests check the launcher's app shortcut slots: picking an app for a slot,
 * launching it, re-picking or clearing it, and emptying slots whose apps are gone. Fake apps are
 * installed with InstalledApps, and a HeadUnit is booted. Each test then sends "app:N" or "edit:N"
 * strings to MainActivity.action and answers the picker dialog through pick. The checks read the
 * ui() preferences keys app_N, shortcut_art_N and shortcut_art_N_label, and the slot label from
 * slot. The simulated clock moves only inside unit.run, so retries and broadcasts happen only
 * where a test calls it.
 */
package com.minetor.launcher;

import static com.minetor.launcher.LauncherViews.content;
import static com.minetor.launcher.LauncherViews.first;
import static com.minetor.launcher.LauncherViews.latest;
import static com.minetor.launcher.LauncherViews.slot;
import static com.minetor.launcher.LauncherViews.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.widget.ListView;
import headunit.HeadUnit;
import headunit.InstalledApps;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
    private static final String NAVIGATOR = "com.example.navigator";
    private static final String RADIO = "com.example.radio";

    /** Taps the picker row of the app labelled label, or the clear row for null. */
    static void pick(String label) {
        // The picker is the ListView inside the most recently shown dialog. Its adapter holds
        // ResolveInfo rows, and a null item stands for the row that clears the slot.
        ListView list = first(content(latest()), ListView.class);
        AppPickerAdapter adapter = (AppPickerAdapter) list.getAdapter();
        for (int row = 0; row < adapter.getCount(); row++) {
            ResolveInfo app = adapter.getItem(row);
            // A null label matches only the null clear row. Any other label is compared with the
            // app label loaded through the package manager, so a row is found by its visible name
            // rather than by its package.
            if (label == null ? app == null : app != null && label.equals(
                    app.loadLabel(list.getContext().getPackageManager()).toString())) {
                // The click passes the row as both position and id, with no view, which is enough
                // to reach the list's item-click listener.
                list.performItemClick(null, row, row);
                return;
            }
        }
        // Failing loudly here stops a test from passing on a picker that lacks the expected app.
        throw new AssertionError("no row " + label);
    }

    @Test public void slotsLaunchAndPickOrClearTheirApps() {
        ComponentName navigator = InstalledApps.install(NAVIGATOR, "Навигатор", Color.BLUE);
        ComponentName radio = InstalledApps.install(RADIO, "Радио", Color.RED);
        HeadUnit unit = HeadUnit.start();
        MainActivity activity = unit.activity.get();

        activity.action("app:0");
        pick("Навигатор");
        assertFalse(latest().isShowing());
        // The slot stores the flattened component "package/class", and the same string keys the
        // artwork cache below.
        assertEquals(navigator.flattenToString(), ui().getString("app_0", ""));
        assertEquals("Навигатор", slot(activity, 0));
        assertEquals("Навигатор", ui().getString("shortcut_art_0_label", null));
        assertNotNull(new ShortcutArtworkCache(activity, ui()).icon(0, navigator.flattenToString()));

        activity.action("app:0");
        // getNextStartedActivity returns the intent Robolectric recorded from startActivity, so
        // this proves the tap launched the picked component.
        assertEquals(navigator, shadowOf(unit.app).getNextStartedActivity().getComponent());

        // "edit:0" reopens the picker even though the slot is filled.
        activity.action("edit:0");
        pick("Радио");
        assertEquals(radio.flattenToString(), ui().getString("app_0", ""));
        assertEquals("Радио", slot(activity, 0));
        activity.action("edit:0");
        pick(null);
        // Clearing writes an empty string rather than removing the key. The null default would be
        // returned if the key were gone. The artwork key, by contrast, is removed.
        assertEquals("", ui().getString("app_0", null));
        assertEquals("Добавить", slot(activity, 0));
        assertNull(ui().getString("shortcut_art_0", null));
    }

    @Test public void uninstalledAppsLeaveTheirSlots() {
        ComponentName navigator = InstalledApps.install(NAVIGATOR, "Навигатор", Color.BLUE);
        ComponentName radio = InstalledApps.install(RADIO, "Радио", Color.RED);
        // Slot 2 holds an app removed while the head unit was off; only its artwork is cached.
        ui().edit().putString("app_0", navigator.flattenToString())
                .putString("app_1", radio.flattenToString())
                .putString("app_2", "com.example.maps/com.example.maps.Main")
                .putString("shortcut_art_2", "com.example.maps/com.example.maps.Main")
                .putString("shortcut_art_2_label", "Карты").commit();
        // The head unit boots only after the preferences are written, so the launcher reads these
        // slots as persisted state at start-up.
        HeadUnit unit = HeadUnit.start();
        MainActivity activity = unit.activity.get();
        assertEquals("Радио", slot(activity, 1));
        // Slot 2's app is not installed, yet its cached label is shown.
        assertEquals("Карты", slot(activity, 2));

        // While the launcher runs, its package receiver empties the slot.
        InstalledApps.uninstall(RADIO);
        // A zero-length run drains queued broadcasts and main-looper work without moving the
        // clock.
        unit.run(Duration.ZERO);
        assertEquals("Добавить", slot(activity, 1));

        // While it is stopped, the manifest's ShortcutRemovalReceiver does.
        unit.activity.pause().stop();
        InstalledApps.uninstall(NAVIGATOR);
        unit.run(Duration.ZERO);
        // This path removes the key entirely, unlike the empty string written by clearing through
        // the picker.
        assertFalse(ui().contains("app_0"));
        unit.activity.start().resume();
        assertEquals("Добавить", slot(activity, 0));

        // Android refuses to start what is not installed; the slot is then emptied.
        shadowOf(unit.app).checkActivities(true);
        activity.action("app:2");
        assertEquals("Приложение удалено", ShadowToast.getTextOfLatestToast());
        assertEquals("Добавить", slot(activity, 2));
        assertFalse(ui().contains("shortcut_art_2_label"));
    }

    @Test public void missingArtworkIsRetriedUntilTheAppTurnsUpOrIsGone() {
        ui().edit().putString("app_0", NAVIGATOR + "/" + NAVIGATOR + ".Main")
                .putString("app_1", "com.example.gone/com.example.gone.Main").commit();
        HeadUnit unit = HeadUnit.start();
        MainActivity activity = unit.activity.get();
        assertEquals(NAVIGATOR, slot(activity, 0));

        // The app turns up without a broadcast, as from storage mounted late.
        InstalledApps.install(NAVIGATOR, "Навигатор", Color.BLUE);
        // No broadcast announces this install, so the label can only change through a timed retry
        // within these four seconds.
        unit.run(Duration.ofSeconds(4));
        assertEquals("Навигатор", slot(activity, 0));
        assertEquals("com.example.gone", slot(activity, 1));

        // The last retry, two minutes on, gives up on an app that is not installed.
        unit.run(Duration.ofSeconds(120));
        assertEquals("Добавить", slot(activity, 1));
        assertFalse(ui().contains("app_1"));
        assertEquals("Навигатор", slot(activity, 0));
    }
}
