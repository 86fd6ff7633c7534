/*
 * Drives the V2 launcher through the head unit for vehicle data jobs 4 to 10. Each test calls
 * boot() for a fresh HeadUnit and sets raw values on its Car. It then lets simulated seconds pass
 * and checks what the dashboard draws and what views describe, along with the dialogs, toasts,
 * tones and speech that appear. The helpers use the unit and activity that boot() stores, so every
 * test calls boot() before them.
 */
package com.minetor.launcher;

import static com.minetor.launcher.LauncherViews.content;
import static com.minetor.launcher.LauncherViews.described;
import static com.minetor.launcher.LauncherViews.drawn;
import static com.minetor.launcher.LauncherViews.latest;
import static com.minetor.launcher.LauncherViews.openSetting;
import static com.minetor.launcher.LauncherViews.tap;
import static com.minetor.launcher.LauncherViews.texts;
import static com.minetor.launcher.LauncherViews.ui;
import static com.minetor.launcher.LauncherViews.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.ToneGenerator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import headunit.Car;
import headunit.HeadUnit;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** The vehicle data jobs (4 to 10) on V2, with the car driven through the head unit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VehicleDataTest {
    /**
     * Set by boot(); null until then, so the helpers and runSeconds cannot be used before it.
     */
    private HeadUnit unit;
    private MainActivity activity;

    private void boot() {
        unit = HeadUnit.start();
        activity = unit.activity.get();
    }

    /** Asserts that the dashboard draws text. */
    private void assertDrawn(String text) {
        String shown = drawn(LauncherViews.dashboard(activity));
        assertTrue(shown, shown.contains(text));
    }

    /** The texts the dialog shows, one a line. */
    private static String shown(Dialog dialog) {
        return String.join("\n", texts(content(dialog)));
    }

    private void runSeconds(int seconds) { unit.run(Duration.ofSeconds(seconds)); }

    @Test public void job4_telemetryReachesTheDashboard() {
        boot();
        Car car = unit.car;
        // readyAt(100) stores speedRaw 1778 (100 / 0.05625, rounded), which is 100.0125 km/h.
        // Scaled by 1.058 that is 105.8, drawn as 106 km/h.
        car.readyAt(100);
        // SOC is raw tenths of a percent, so 555 reads as 55,5 %.
        car.soc = 555;
        car.systemRange = 250;
        car.doors[0] = 1;
        // Pressure is raw × 2.75 kPa: 60 gives 165 kPa, or 1,65 bar, against 242 kPa for the
        // default 88. The temperature raw 84 − 60 gives the 24 °C checked below.
        car.tyrePressure[1] = 60;
        runSeconds(2);
        assertDrawn("106 км/ч\nD\nECO");
        assertDrawn("Передняя левая дверь открыта");
        assertTrue(described(activity, "Заряд:").startsWith("Заряд: 55,5 процентов"));
        assertTrue(described(activity, "Запас хода:").startsWith("Запас хода: 250 км. Система"));

        tap(activity, "Шины");
        assertDrawn("Передняя правая\n1,65 бар\n24 °C");
        // The speed tap shows the trip maximum.
        car.setSpeedKmh(50);
        runSeconds(2);
        tap(activity, "Скорость / максимум");
        assertDrawn("Макс. за поездку\n106 км/ч");
    }

    @Test public void job5_telemetryDialogFollowsTheCarUntilStop() {
        boot();
        unit.car.readyAt(100);
        // A raw driver setpoint of 10 is what the climate section later shows as 21,5 °C.
        unit.car.setpoint[0] = 10;
        runSeconds(2);
        activity.action("telemetry");
        Dialog dialog = latest();
        assertTrue(dialog.isShowing());
        assertTrue(shown(dialog).contains("Скорость на экране\n105,8 км/ч"));

        view(content(dialog), View.class, "Шины · TPMS").performClick();
        assertTrue(shown(dialog).contains("Переднее правое · давление\n242,00 кПа"));
        // The open dialog follows the car: after this change and two seconds, the front-right line
        // goes from 242,00 to 165,00 kPa without reopening.
        unit.car.tyrePressure[1] = 60;
        runSeconds(2);
        assertTrue(shown(dialog).contains("Переднее правое · давление\n165,00 кПа"));
        view(content(dialog), View.class, "Климат салона").performClick();
        assertTrue(shown(dialog).contains("Уставка водителя\n21,5 °C"));

        // Pausing and stopping the activity has to close the telemetry dialog.
        unit.activity.pause().stop();
        assertFalse(dialog.isShowing());
    }

    @Test public void job6_tripDistanceMaximumResetAndWindow() {
        boot();
        // 72 km/h is speedRaw 1280 exactly. Ten seconds at that speed cover 0.2 km, and 72 × 1.058
        // = 76.2 gives the maximum of 76.
        unit.car.readyAt(72);
        runSeconds(10);
        assertTrue(described(activity, "Эта поездка:").startsWith("Эта поездка: 0,2 км"));
        assertDrawn("Макс. 76 км/ч");

        // The toast and the 0,0 km trip are checked at once, without running the clock.
        activity.action("trip-reset");
        assertEquals("Параметры поездки сброшены", ShadowToast.getTextOfLatestToast());
        assertTrue(described(activity, "Эта поездка:").startsWith("Эта поездка: 0,0 км"));

        // Stopped, with 10 km (slot 2) at 20 and 50 km (slot 10) at 14 kWh/100 km.
        unit.car.setSpeedKmh(0);
        // Slot 2 holds 0.2 km bins and slot 10 holds 1 km bins, so 51 bins span about 10 and 50
        // km. Speed 0 stops Car.travel from pushing new bins over these values.
        Arrays.fill(unit.car.history.get(2), 20);
        Arrays.fill(unit.car.history.get(10), 14);
        runSeconds(15);
        assertDrawn("Средний расход\n20,0 кВт·ч/100 км");
        // The tap switches the average from the 10 km window to the 50 km one.
        tap(activity, "Средний расход за последние 50 км");
        assertDrawn("Средний расход\n14,0 кВт·ч/100 км");
    }

    @Test public void job7_rangeSystemManualAndAuto() {
        boot();
        // This 50 km history is only used later, by the auto mode. The first check still shows the
        // car's own systemRange of 320.
        Arrays.fill(unit.car.history.get(10), 20);
        runSeconds(15);
        assertTrue(described(activity, "Запас хода:").startsWith("Запас хода: 320 км. Система"));

        activity.action("range-settings");
        Dialog dialog = latest();
        view(content(dialog), View.class, "Коэффициент").performClick();
        // The factor is typed with a decimal comma; 320 km × 0.8 gives the 256 km checked after
        // Готово.
        view(content(dialog), EditText.class, "Ручной коэффициент").setText("0,8");
        view(content(dialog), View.class, "Готово").performClick();
        assertFalse(dialog.isShowing());
        assertTrue(described(activity, "Запас хода:").startsWith("Запас хода: 256 км."));

        // 52.71 kWh × 80 % SOC × 98.5 % SOH over 20 kWh/100 km of the 50 km history.
        activity.action("range-settings");
        dialog = latest();
        view(content(dialog), View.class, "Автоматически").performClick();
        assertTrue(shown(dialog).contains("20,0 кВт·ч / 100 км"));
        view(content(dialog), View.class, "Готово").performClick();
        // The numbers are 52.71 × 0.8 × 0.985 = 41.535 kWh over 0.20 kWh/km, which is 207.7 km,
        // shown as 207.
        assertTrue(described(activity, "Запас хода:").startsWith("Запас хода: 207 км."));
    }

    @Test public void job8_speedAndBatteryTemperatureCalibration() {
        boot();
        openSetting(activity, SettingsMenuV2.Item.SPEED);
        AlertDialog speed = ShadowAlertDialog.getLatestAlertDialog();
        // The speed field shows 5.80, and -5 replaces it. From then on 100.0125 km/h × 0.95 shows
        // as 95 km/h.
        view(content(speed), EditText.class, "5.80").setText("-5");
        speed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(speed.isShowing());

        openSetting(activity, SettingsMenuV2.Item.BATTERY_TEMPERATURE);
        AlertDialog temperature = ShadowAlertDialog.getLatestAlertDialog();
        // The battery temperature field starts empty. After 25 is entered, the battery page shows
        // 25,0 °C for the car's current raw reading.
        view(content(temperature), EditText.class, "").setText("25");
        temperature.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        unit.car.readyAt(100);
        runSeconds(2);
        assertDrawn("95 км/ч");
        tap(activity, "Батарея");
        assertDrawn("Температура АКБ · 25,0 °C");
    }

    @Test public void job9_batteryMetricCyclesAndEnergyOpensVehicleCenter() {
        boot();
        // Each tap moves the battery metric on: from SOC to SOH (985 gives 98,5 %), then to HV
        // voltage (3786 gives 378,6 V).
        tap(activity, "Заряд:");
        assertTrue(described(activity, "Здоровье")
                .startsWith("Здоровье батареи, SOH: 98,5 процентов"));
        tap(activity, "Здоровье");
        assertTrue(described(activity, "Напряжение").startsWith("Напряжение: 378,6 вольт"));

        // While unresolved activities are checked, the energy action only toasts that the target
        // is unavailable. Once its energy activity is registered, the same action starts exactly
        // that component.
        shadowOf(unit.app).checkActivities(true);
        activity.action("energy");
        assertEquals("VehicleCenter недоступен", ShadowToast.getTextOfLatestToast());
        ComponentName energy = new ComponentName("com.yftech.vehiclecenter",
                "com.yftech.vehiclecenter.ui.activites.EnergyActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(energy);
        activity.action("energy");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(energy, started.getComponent());
    }

    @Test public void job10_speedTonesAndSpokenBatteryAlert() {
        // The ru-RU voice is made available before the launcher starts.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        boot();
        // SOC 250 is 25 %. Both speed alerts are switched on in the launcher's preferences before
        // driving begins.
        unit.car.soc = 250;
        ui().edit().putBoolean(AlertPreferences.FIRST_ENABLED, true)
                .putBoolean(AlertPreferences.SECOND_ENABLED, true).commit();
        runSeconds(2);
        // 70 and 100 km/h show as 74 and 106: past the 60 and 90 km/h thresholds.
        unit.car.readyAt(70);
        runSeconds(2);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
        unit.car.setSpeedKmh(100);
        runSeconds(2);
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        // Crossing the second threshold adds one tone of the second beep type, so each crossing
        // plays once.
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().get(1).type());

        // SOC 200 is 20 %. Nothing is spoken until the engine reports SUCCESS; one second after
        // that, the battery alert is the only text spoken.
        unit.car.soc = 200;
        runSeconds(2);
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(shadowOf(speech).getSpokenTextList().isEmpty());
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        runSeconds(1);
        assertEquals(Arrays.asList("Заряд батареи 20 процентов"), shadowOf(speech).getSpokenTextList());
    }
}
