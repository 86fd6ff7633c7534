package com.minetor.launcher;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** The vehicle data jobs (4 to 10) on V2, with the car driven through the head unit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VehicleDataTest {
    private HeadUnit unit;

    private MainActivity boot() {
        unit = HeadUnit.start();
        return unit.activity.get();
    }

    private View dashboard() { return unit.activity.get().findViewById(android.R.id.content); }

    private String description(String prefix) {
        return String.valueOf(Screen.view(dashboard(), prefix).getContentDescription());
    }

    private void runSeconds(int seconds) { unit.run(Duration.ofSeconds(seconds)); }

    @Test public void job4_telemetryReachesTheDashboard() {
        boot();
        Car car = unit.car;
        car.readyAt(100);
        car.soc = 555;
        car.systemRange = 250;
        car.doors[0] = 1;
        car.tyrePressure[1] = 60;
        runSeconds(2);
        String shown = Screen.drawn(dashboard());
        assertTrue(shown, shown.contains("106 км/ч\nD\nECO"));
        assertTrue(shown, shown.contains("Передняя левая дверь открыта"));
        assertTrue(description("Заряд:").startsWith("Заряд: 55,5 процентов"));
        assertTrue(description("Запас хода:").startsWith("Запас хода: 250 км. Система"));

        Screen.view(dashboard(), "Шины").performClick();
        assertTrue(Screen.drawn(dashboard()).contains("Передняя правая\n1,65 бар\n24 °C"));
        // The speed tap shows the trip maximum.
        car.setSpeedKmh(50);
        runSeconds(2);
        Screen.view(dashboard(), "Скорость / максимум").performClick();
        shown = Screen.drawn(dashboard());
        assertTrue(shown, shown.contains("Макс. за поездку\n106 км/ч"));
    }

    @Test public void job5_telemetryDialogFollowsTheCarUntilStop() {
        MainActivity activity = boot();
        unit.car.readyAt(100);
        unit.car.setpoint[0] = 10;
        runSeconds(2);
        activity.action("telemetry");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Screen.texts(dialog).contains("Скорость на экране\n105,8 км/ч"));

        Screen.view(dialog, "Шины · TPMS").performClick();
        assertTrue(Screen.texts(dialog).contains("Переднее правое · давление\n242,00 кПа"));
        unit.car.tyrePressure[1] = 60;
        runSeconds(2);
        assertTrue(Screen.texts(dialog).contains("Переднее правое · давление\n165,00 кПа"));
        Screen.view(dialog, "Климат салона").performClick();
        assertTrue(Screen.texts(dialog).contains("Уставка водителя\n21,5 °C"));

        unit.activity.pause().stop();
        assertFalse(dialog.isShowing());
    }

    @Test public void job6_tripDistanceMaximumResetAndWindow() {
        MainActivity activity = boot();
        unit.car.readyAt(72);
        runSeconds(10);
        assertTrue(description("Эта поездка:").startsWith("Эта поездка: 0,2 км"));
        assertTrue(Screen.drawn(dashboard()).contains("Макс. 76 км/ч"));

        activity.action("trip-reset");
        assertEquals("Параметры поездки сброшены", ShadowToast.getTextOfLatestToast());
        assertTrue(description("Эта поездка:").startsWith("Эта поездка: 0,0 км"));

        // Stopped, with 10 km (slot 2) at 20 and 50 km (slot 10) at 14 kWh/100 km.
        unit.car.setSpeedKmh(0);
        Arrays.fill(unit.car.history.get(2), 20);
        Arrays.fill(unit.car.history.get(10), 14);
        runSeconds(15);
        assertTrue(Screen.drawn(dashboard()).contains("Средний расход\n20,0 кВт·ч/100 км"));
        Screen.view(dashboard(), "Средний расход за последние 50 км").performClick();
        assertTrue(Screen.drawn(dashboard()).contains("Средний расход\n14,0 кВт·ч/100 км"));
    }

    @Test public void job7_rangeSystemManualAndAuto() {
        MainActivity activity = boot();
        Arrays.fill(unit.car.history.get(10), 20);
        runSeconds(15);
        assertTrue(description("Запас хода:").startsWith("Запас хода: 320 км. Система"));

        activity.action("range-settings");
        Dialog dialog = ShadowDialog.getLatestDialog();
        Screen.view(dialog, "Коэффициент").performClick();
        Screen.view(dialog, EditText.class, "Ручной коэффициент").setText("0,8");
        Screen.view(dialog, "Готово").performClick();
        assertFalse(dialog.isShowing());
        assertTrue(description("Запас хода:").startsWith("Запас хода: 256 км."));

        // 52.71 kWh × 80 % SOC × 98.5 % SOH over 20 kWh/100 km of the 50 km history.
        activity.action("range-settings");
        dialog = ShadowDialog.getLatestDialog();
        Screen.view(dialog, "Автоматически").performClick();
        assertTrue(Screen.texts(dialog).contains("20,0 кВт·ч / 100 км"));
        Screen.view(dialog, "Готово").performClick();
        assertTrue(description("Запас хода:").startsWith("Запас хода: 207 км."));
    }

    @Test public void job8_speedAndBatteryTemperatureCalibration() {
        MainActivity activity = boot();
        settings(activity, SettingsMenuV2.Item.SPEED);
        AlertDialog speed = ShadowAlertDialog.getLatestAlertDialog();
        Screen.view(speed, EditText.class, "5.80").setText("-5");
        speed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(speed.isShowing());

        settings(activity, SettingsMenuV2.Item.BATTERY_TEMPERATURE);
        AlertDialog temperature = ShadowAlertDialog.getLatestAlertDialog();
        Screen.view(temperature, EditText.class, "").setText("25");
        temperature.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        unit.car.readyAt(100);
        runSeconds(2);
        assertTrue(Screen.drawn(dashboard()).contains("95 км/ч"));
        Screen.view(dashboard(), "Батарея").performClick();
        assertTrue(Screen.drawn(dashboard()).contains("Температура АКБ · 25,0 °C"));
    }

    private void settings(MainActivity activity, SettingsMenuV2.Item item) {
        activity.action("settings");
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(item)
                .performClick();
        runSeconds(0);
    }

    @Test public void job9_batteryMetricCyclesAndEnergyOpensVehicleCenter() {
        MainActivity activity = boot();
        Screen.view(dashboard(), "Заряд:").performClick();
        assertTrue(description("Здоровье").startsWith("Здоровье батареи, SOH: 98,5 процентов"));
        Screen.view(dashboard(), "Здоровье").performClick();
        assertTrue(description("Напряжение").startsWith("Напряжение: 378,6 вольт"));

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
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        boot();
        unit.car.soc = 250;
        unit.app.getSharedPreferences("ui", 0).edit()
                .putBoolean(AlertPreferences.FIRST_ENABLED, true)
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
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().get(1).type());

        unit.car.soc = 200;
        runSeconds(2);
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(shadowOf(speech).getSpokenTextList().isEmpty());
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        runSeconds(1);
        assertEquals(Arrays.asList("Заряд батареи 20 процентов"), shadowOf(speech).getSpokenTextList());
    }
}
