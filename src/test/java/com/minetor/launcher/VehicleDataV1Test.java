/*
 * Checks the vehicle data jobs on the V1 layout with a fresh HeadUnit per test. Raw values are set
 * on its Car and simulated time is run. The tests then check the drawn dashboard cards, or the
 * range line after choices made in the classic list dialogs.
 */
package com.minetor.launcher;

import static com.minetor.launcher.LauncherViews.content;
import static com.minetor.launcher.LauncherViews.described;
import static com.minetor.launcher.LauncherViews.drawn;
import static com.minetor.launcher.LauncherViews.view;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import headunit.HeadUnit;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The vehicle data jobs on V1: its cards, and range settings through the classic dialogs. */
@RunWith(RobolectricTestRunner.class)
public class VehicleDataV1Test {
    private HeadUnit unit;

    @Test public void job4_cardsShowTheCar() {
        unit = HeadUnit.start();
        // 100 km/h in D, SOC 555 and a 250 km system range. The cards draw the gear, speed 103,
        // 55,5 % and the range with its source, in that order.
        unit.car.readyAt(100);
        unit.car.soc = 555;
        unit.car.systemRange = 250;
        unit.car.doors[0] = 1;
        unit.run(Duration.ofSeconds(2));
        String shown = drawn(LauncherViews.dashboard(unit.activity.get()));
        assertTrue(shown, shown.contains("D\n103\nкм/ч\nБАТАРЕЯ\n55,5\n%\nЗАРЯД\n250 км · система"));
        assertTrue(shown, shown.contains("Передняя левая дверь открыта"));
    }

    @Test public void job7_rangeThroughClassicDialogs() {
        unit = HeadUnit.start();
        // Slot 2, the last 10 km, holds 25 kWh/100 km; slot 10, the last 50 km, holds 20.
        Arrays.fill(unit.car.history.get(2), 25);
        Arrays.fill(unit.car.history.get(10), 20);
        unit.run(Duration.ofSeconds(15));
        MainActivity activity = unit.activity.get();
        // Mode: «Коэффициент»; then the factor from its 0,80 preset.
        activity.action("range-settings");
        // The first list's item 0 opens the mode list, whose item 1 is «Коэффициент». On the
        // second opening, item 1 of the first list leads to the factor dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        activity.action("range-settings");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog factor = ShadowAlertDialog.getLatestAlertDialog();
        unit.run(Duration.ZERO);
        view(content(factor), Button.class, "0,80").performClick();
        factor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 320 km of system range × 0.80 gives 256 km.
        assertTrue(described(activity, "Запас хода:").startsWith("Запас хода: 256 км."));

        // Mode «Автоматически»: 52.71 kWh × 80 % × 98.5 % over the 50 km history (20 kWh/100 km),
        // then over the last 10 km (25 kWh/100 km).
        activity.action("range-settings");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // 41.535 kWh over 0.20 kWh/km is 207.7 km, shown as 207.
        assertTrue(described(activity, "Запас хода:").startsWith("Запас хода: 207 км."));
        activity.action("range-settings");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Item 2 of the settings list picks the window and item 0 the last 10 km. 41.535 / 0.25 =
        // 166.1 km, shown as 166.
        assertTrue(described(activity, "Запас хода:").startsWith("Запас хода: 166 км."));
    }
}
