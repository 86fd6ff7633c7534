/*
 * Exercises the V2 settings menu on a started HeadUnit. At 40 km/h it must refuse, and at 0 it
 * lists three groups with fifteen buttons, opens each item's dialog and applies the climate inset.
 * It also edits alert thresholds that the running LauncherService then applies, and pins or unpins
 * the home alias depending on how Android resolves home. Tests switch the car between moving and
 * stopped with activity.vehicle. They read the outcome from the ui preferences, toasts, latest(),
 * and the next started activity.
 */
package com.minetor.launcher;

import static com.minetor.launcher.LauncherViews.content;
import static com.minetor.launcher.LauncherViews.driving;
import static com.minetor.launcher.LauncherViews.latest;
import static com.minetor.launcher.LauncherViews.openSetting;
import static com.minetor.launcher.LauncherViews.text;
import static com.minetor.launcher.LauncherViews.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import com.minetor.launcher.media.MediaState;
import com.minetor.launcher.vehicle.VehicleState;
import headunit.HeadUnit;
import headunit.InstalledApps;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
    /**
     * The toast shown by every refused action in these tests.
     */
    private static final String REFUSED = "Настройки доступны после остановки";

    @Test public void menuShowsThreeGroupsAndOpensEachItem() {
        HeadUnit unit = HeadUnit.start();
        MainActivity activity = unit.activity.get();
        activity.vehicle(driving(40));
        activity.action("settings");
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        // While moving, no menu dialog is created at all.
        assertNull(latest());
        activity.vehicle(driving(0));

        activity.action("settings");
        ViewGroup groups = latest().findViewById(R.id.settings_groups);
        List<String> titles = new ArrayList<>();
        // Button extends TextView, so group titles are the TextViews that are not Buttons; the
        // Buttons are counted separately as the fifteen items.
        for (TextView view : LauncherViews.all(groups, TextView.class)) {
            if (!(view instanceof Button)) titles.add(view.getText().toString());
        }
        assertEquals(List.of("Поездка и батарея", "Связь и система", "Экран лаунчера"), titles);
        assertEquals(15, LauncherViews.all(groups, Button.class).size());
        latest().dismiss();

        // Pairs each item with the title its dialog must have. SYSTEM is left out because it
        // starts the system settings activity instead.
        Object[][] dialogs = {
                {SettingsMenuV2.Item.RANGE, "Запас хода"},
                {SettingsMenuV2.Item.AVERAGE_WINDOW, "Окно среднего расхода"},
                {SettingsMenuV2.Item.SPEED, "Скорость на приборной панели"},
                {SettingsMenuV2.Item.SOUND_ALERTS, "Звуковые уведомления"},
                {SettingsMenuV2.Item.AUTOPLAY, "Автовоспроизведение после подключения"},
                {SettingsMenuV2.Item.NETWORK, "Обновить сеть 4G?"},
                {SettingsMenuV2.Item.NAVIGATION, "Навигация"},
                {SettingsMenuV2.Item.CLOCK, "Коррекция часов"},
                {SettingsMenuV2.Item.PIN_HOME, "Домашний экран после загрузки"},
                {SettingsMenuV2.Item.HELP, "Помощь · WELT Launcher V2"},
                {SettingsMenuV2.Item.CLIMATE_INSET, "Отступ над климатом"}};
        for (Object[] item : dialogs) {
            // Each pass reopens the menu through openSetting, so latest() is the item's own
            // dialog.
            openSetting(activity, (SettingsMenuV2.Item) item[0]);
            assertTrue(latest().isShowing());
            assertEquals(item[1], shadowOf(latest()).getTitle());
        }
        // CLIMATE_INSET comes last in the table, so latest() is its dialog. px truncates, e.g. 240
        // dp at density 1.5 gives 360 px of bottom padding.
        text(content(latest()), TextView.class, "+240 dp").performClick();
        assertEquals(LauncherViews.px(activity, 240),
                LauncherViews.dashboard(activity).getPaddingBottom());

        openSetting(activity, SettingsMenuV2.Item.SYSTEM);
        assertEquals(Settings.ACTION_SETTINGS,
                shadowOf(unit.app).getNextStartedActivity().getAction());

        // A menu left open while the car sets off refuses its items.
        activity.action("settings");
        Dialog menu = latest();
        // The menu is already showing when the car sets off.
        activity.vehicle(driving(40));
        menu.findViewById(R.id.settings_groups).findViewWithTag(SettingsMenuV2.Item.HELP)
                .performClick();
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        // The refused click opens no HELP dialog, so the menu remains the latest dialog.
        assertSame(menu, latest());
    }

    /** Drives the car at the given speed for two seconds; returns what the service published. */
    private static VehicleState drive(HeadUnit unit, double kmh) {
        // The car reports this speed; two seconds of running let the service publish at least
        // once.
        unit.car.readyAt(kmh);
        // Uses a one-element array because the anonymous observer can only capture effectively
        // final locals; it stays null if nothing was published.
        VehicleState[] published = new VehicleState[1];
        LauncherService.Observer observer = new LauncherService.Observer() {
            @Override public void vehicle(VehicleState state) { published[0] = state; }
            @Override public void media(MediaState state) {}
            @Override public void controls(QuickControlsState state) {}
            @Override public void controlMessage(String text) {}
        };
        // The observer is removed again after the run, so repeated calls do not pile up observers
        // on the service.
        unit.service.get().observe(observer);
        unit.run(Duration.ofSeconds(2));
        unit.service.get().remove(observer);
        return published[0];
    }

    @Test public void soundAlertsEditThresholdsAndTheServiceAppliesThem() {
        HeadUnit unit = HeadUnit.start();
        MainActivity activity = unit.activity.get();
        // With the stored defaults the first threshold is off; the car then stops.
        assertEquals(0, drive(unit, 55).speedAlertLevel);
        // Stops the car so the settings below are accepted.
        drive(unit, 0);
        openSetting(activity, SettingsMenuV2.Item.SOUND_ALERTS);
        Dialog alerts = latest();
        Switch first = content(alerts).findViewWithTag(AlertPreferences.FIRST_ENABLED);
        // Each switch click writes the flipped value to ui immediately, with no save step.
        first.performClick();
        assertTrue(ui().getBoolean(AlertPreferences.FIRST_ENABLED, false));
        Switch battery = content(alerts).findViewWithTag(AlertPreferences.BATTERY_20);
        battery.performClick();
        assertFalse(ui().getBoolean(AlertPreferences.BATTERY_20, true));

        Button speed = content(alerts).findViewWithTag(AlertPreferences.FIRST_KMH);
        assertEquals("Скорость\n60 км/ч", speed.getText().toString());
        speed.performClick();
        Dialog editor = latest();
        EditText field = LauncherViews.first(content(editor), EditText.class);
        field.setText("90");
        text(content(editor), TextView.class, "Сохранить").performClick();
        // 90 is out of range, so the editor stays open with an error and nothing is written.
        assertEquals("От 1 до 89 км/ч", field.getError().toString());
        assertTrue(editor.isShowing());
        assertFalse(ui().contains(AlertPreferences.FIRST_KMH));
        field.setText("50");
        text(content(editor), TextView.class, "Сохранить").performClick();
        assertFalse(editor.isShowing());
        assertEquals(50, ui().getInt(AlertPreferences.FIRST_KMH, 0));
        // The accepted value is stored as an int and the threshold button's label updates in
        // place.
        assertEquals("Скорость\n50 км/ч", speed.getText().toString());

        Button repeat = content(alerts).findViewWithTag(AlertPreferences.FIRST_REPEAT);
        repeat.performClick();
        field = LauncherViews.first(content(latest()), EditText.class);
        field.setText("0");
        text(content(latest()), TextView.class, "Сохранить").performClick();
        // The repeat interval allows 1 to 3600 s, so 0 is rejected the same way.
        assertEquals("От 1 до 3600 с", field.getError().toString());
        // Closes the editor that the rejected value left open.
        latest().dismiss();

        // While the car moves the switches do not change.
        activity.vehicle(driving(40));
        // The switch keeps its checked state and the stored value while the car moves.
        first.performClick();
        assertTrue(first.isChecked());
        assertTrue(ui().getBoolean(AlertPreferences.FIRST_ENABLED, false));
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());

        // The running service took the new threshold: 55 km/h is now above it.
        assertEquals(1, drive(unit, 55).speedAlertLevel);
    }

    /** Presses the positive button of the latest AlertDialog; its handler runs on the looper. */
    private static void confirm(HeadUnit unit) {
        ((AlertDialog) latest()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A zero-second run drains only what is already queued, which is enough for the button
        // handler.
        unit.run(Duration.ZERO);
    }

    @Test public void pinHomeKeepsTheAliasOnlyWhenHomeResolvesToIt() {
        HeadUnit unit = HeadUnit.start();
        MainActivity activity = unit.activity.get();
        PackageManager packages = activity.getPackageManager();
        ComponentName alias = new ComponentName(activity, "com.minetor.launcher.PinnedHomeActivity");
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Before pinning, home resolves to MainActivity itself.
        assertEquals(new ComponentName(activity, MainActivity.class), home.resolveActivity(packages));

        openSetting(activity, SettingsMenuV2.Item.PIN_HOME);
        confirm(unit);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                packages.getComponentEnabledSetting(alias));
        // Pinning enables the alias, and home resolution now picks it.
        assertEquals(alias, home.resolveActivity(packages));
        assertEquals("Лаунчер закреплён в качестве основного", ShadowToast.getTextOfLatestToast());

        openSetting(activity, SettingsMenuV2.Item.PIN_HOME);
        // Once pinned, the same item offers to unpin, and confirming disables the alias and opens
        // the home settings screen.
        assertEquals("Снять закрепление", ((AlertDialog) latest())
                .getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm(unit);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                packages.getComponentEnabledSetting(alias));
        assertEquals("android.settings.HOME_SETTINGS",
                shadowOf(unit.app).getNextStartedActivity().getAction());

        // With another home screen of higher priority Android keeps that one, and so the old
        // state comes back.
        ComponentName stock = InstalledApps.install("com.example.home", "Главный экран", Color.GRAY);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        homeFilter.setPriority(2);
        shadowOf(packages).addIntentFilterForActivity(stock, homeFilter);
        // Opened from the unpinned state, so confirming tries to pin again. Resolution picks the
        // stock home, so the alias ends up disabled and the toast reports that the previous mode
        // was kept.
        openSetting(activity, SettingsMenuV2.Item.PIN_HOME);
        confirm(unit);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                packages.getComponentEnabledSetting(alias));
        assertEquals(stock, home.resolveActivity(packages));
        assertEquals("Android не подтвердил выбор V2. Сохранён прежний режим.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test public void pinHomeIsOnlyExplainedOutsideTheSystemPartition() {
        MainActivity activity = HeadUnit.start().activity.get();
        // Installed as a plain app, not in the system partition.
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_SYSTEM;
        activity.getApplicationInfo().sourceDir = "/data/app/com.minetor.launcher.v2/base.apk";
        openSetting(activity, SettingsMenuV2.Item.PIN_HOME);
        AlertDialog dialog = (AlertDialog) latest();
        // The dialog only explains: a message, a single acknowledge button, and no visible
        // negative button.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("На раннем этапе загрузки"));
        assertEquals("Понятно", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
    }
}
