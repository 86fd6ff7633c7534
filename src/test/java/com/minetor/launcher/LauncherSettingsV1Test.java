/*
 * Robolectric tests that start a head unit and drive its MainActivity through string actions, then
 * check the dialogs that open. They cover editing a slot through the app picker and the ten-entry
 * settings list, which is refused while the car moves. Results are read through shadows of the
 * latest AlertDialog and toast, the ui preferences, and the slot labels from LauncherViews.
 */
package com.minetor.launcher;

import static com.minetor.launcher.LauncherViews.slot;
import static com.minetor.launcher.LauncherViews.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.graphics.Color;
import android.provider.Settings;
import headunit.HeadUnit;
import headunit.InstalledApps;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherSettingsV1Test {
    /**
     * The most recent AlertDialog seen by Robolectric, or null when none has been shown, as
     * checked after a refused action.
     */
    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title() {
        return shadowOf(latest()).getTitle().toString();
    }

    @Test public void slotPickerIsAListOfAppsWithAClearRow() {
        ComponentName navigator = InstalledApps.install("com.example.navigator", "Навигатор",
                Color.BLUE);
        MainActivity activity = HeadUnit.start().activity.get();

        // Slot index 2 is zero-based, so the picker's title names cell 3.
        activity.action("edit:2");
        assertEquals("Приложение · ячейка 3", title());
        AppPickerAdapter adapter = (AppPickerAdapter) shadowOf(latest()).getAdapter();
        // The search starts at row 1 because row 0 is the clear row, whose item is null.
        int row = 1;
        while (!navigator.getClassName().equals(adapter.getItem(row).activityInfo.name)) row++;
        shadowOf(latest()).clickOnItem(row);
        // The choice is stored as the flattened component under app_2, and the slot label updates
        // at once.
        assertEquals(navigator.flattenToString(), ui().getString("app_2", ""));
        assertEquals("Навигатор", slot(activity, 2));

        activity.action("edit:2");
        // The clear row stores an empty string rather than removing the key, and the slot then
        // reads "Добавить".
        shadowOf(latest()).clickOnItem(0);
        assertEquals("", ui().getString("app_2", null));
        assertEquals("Добавить", slot(activity, 2));
    }

    @Test public void settingsListOpensEachItemAndIsRefusedWhileMoving() {
        HeadUnit unit = HeadUnit.start();
        MainActivity activity = unit.activity.get();
        // A speed of 40 counts as moving, so settings are refused with a toast and no dialog
        // appears.
        activity.vehicle(LauncherViews.driving(40));
        activity.action("settings");
        assertEquals("Настройки доступны после остановки", ShadowToast.getTextOfLatestToast());
        assertNull(latest());
        activity.vehicle(LauncherViews.driving(0));

        // There is one entry per row of the ten-item list. A title means the row opens that
        // dialog, an android. action means it starts that system activity, and null means the row
        // is not checked.
        String[] expected = {"Запас хода", "Средний расход", "Дополнительное место для климата",
                null, "Автовоспроизведение после подключения", Settings.ACTION_SETTINGS,
                "Помощь · WELT Launcher V2", null, "Скорость на приборной панели",
                "Обновить сеть 4G?"};
        for (int i = 0; i < expected.length; i++) {
            activity.action("settings");
            AlertDialog list = latest();
            assertEquals("WELT · настройки", title());
            assertEquals(10, shadowOf(list).getItems().length);
            shadowOf(list).clickOnItem(i);
            if (expected[i] == null) continue;  // Bluetooth and battery need the phone and car
            if (expected[i].startsWith("android.")) {
                assertEquals(expected[i], shadowOf(unit.app).getNextStartedActivity().getAction());
            } else {
                // The row must open a new, showing dialog, not leave the list as the latest one.
                assertTrue(latest() != list && latest().isShowing());
                assertEquals(expected[i], title());
                // The dialog is dismissed so the next iteration starts from a fresh list.
                latest().dismiss();
            }
        }

        activity.action("settings");
        // Row 2 opens the climate space dialog, and its third choice stores 240 dp.
        shadowOf(latest()).clickOnItem(2);
        shadowOf(latest()).clickOnItem(2);
        assertEquals(240, ui().getInt("extra_bottom_dp", 0));
        // The dashboard's bottom padding is the same 240 dp, converted to pixels.
        assertEquals(LauncherViews.px(activity, 240),
                LauncherViews.dashboard(activity).getPaddingBottom());
    }
}
