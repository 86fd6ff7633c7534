/*
 * These tests drive the vehicle controls from MainActivity's dashboard and check the fake car and
 * the UI. They cover toggles, mode dialogs, sunroof and heating actions, comfort preferences,
 * gating rules, confirmation timeouts and the automatic comfort commands on entering READY. Each
 * test boots a HeadUnit and sends action strings such as "control:hdc" or "status:roof-open" to
 * MainActivity.action. It moves the simulated clock with unit.run, then reads unit.car fields, the
 * latest toast and tile descriptions from described. Commands are sent on "WeltVehicleControls"
 * workers and confirmed by reading the car state back. Only one command is pending at a time, so a
 * second request gets a busy toast.
 */
package com.minetor.launcher;

import static com.minetor.launcher.LauncherViews.content;
import static com.minetor.launcher.LauncherViews.described;
import static com.minetor.launcher.LauncherViews.latest;
import static com.minetor.launcher.LauncherViews.tap;
import static com.minetor.launcher.LauncherViews.text;
import static com.minetor.launcher.LauncherViews.texts;
import static com.minetor.launcher.LauncherViews.ui;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import com.minetor.launcher.vehicle.VehicleControls;
import headunit.HeadUnit;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11-13 (V2): vehicle controls, status actions and comfort from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class VehicleControlsTest {
    /**
     * unit and activity are set by boot, which each test calls directly or through open before
     * anything else.
     */
    private HeadUnit unit;
    private MainActivity activity;

    private void boot() {
        unit = HeadUnit.start();
        activity = unit.activity.get();
    }

    /** Boots and opens the dashboard's page. */
    private void open(String page) {
        boot();
        tap(activity, page);
        // One second lets the page switch and its first state reads land before actions are sent.
        unit.run(Duration.ofSeconds(1));
    }

    /** Hands the dashboard's action to MainActivity and lets the given seconds pass. */
    private void act(String action, int seconds) {
        activity.action(action);
        unit.run(Duration.ofSeconds(seconds));
    }

    @Test public void togglesFlipTheCarHandlesExtendAndRefusalIsToasted() {
        open("Управление");
        // The toast says the command was sent and the car state is awaited. The tile changes only
        // once the fake car reports the new value.
        act("control:auto-hold", 1);
        assertEquals(1, unit.car.autoHold);
        assertEquals("Команда отправлена; ожидается состояние автомобиля", toast());
        assertEquals("AUTO HOLD. Включено", described(activity, "AUTO HOLD"));
        // The same toggle action turns creep off, from 1 to 0, while it turned auto-hold on.
        act("control:creep", 1);
        assertEquals(0, unit.car.creep);
        assertEquals("Ползущий режим. Выключено", described(activity, "Ползущий режим"));
        act("control:hdc", 1);
        assertEquals(1, unit.car.hdc);
        assertEquals("Помощь при спуске. Включено", described(activity, "Помощь при спуске"));
        // The toast list is reset so the handles toast below is shown to come from this command
        // and not from an earlier one.
        ShadowToast.reset();
        act("control:handles", 1);
        assertEquals(1, unit.car.handles);
        assertEquals("Команда отправлена; ожидается состояние автомобиля", toast());

        // After the service refuses the write, the toast reports it, while the car value and the
        // tile keep their previous state.
        unit.car.refuse("yfcarsetup", 16);
        act("control:auto-hold", 1);
        assertEquals("Команда не принята сервисом автомобиля", toast());
        assertEquals(1, unit.car.autoHold);
        assertEquals("AUTO HOLD. Включено", described(activity, "AUTO HOLD"));
    }

    @Test public void modeChoicesSetSteeringAndEspOffOnlyAtStandstill() {
        open("Управление");
        activity.action("control:steering-assist");
        // Choosing a mode from the dialog sends the command; four seconds cover the write and its
        // confirmation.
        text(content(latest()), Button.class, "Спорт").performClick();
        unit.run(Duration.ofSeconds(4));
        assertEquals(3, unit.car.epsMode);
        assertEquals("Режим усиления руля изменён", toast());
        assertEquals("Усиление руля. Спорт", described(activity, "Усиление руля"));

        // readyAt(40) leaves the car not at standstill. After two seconds the controls have read
        // that state, so the ESP dialog disables only the off choice.
        unit.car.readyAt(40);
        unit.run(Duration.ofSeconds(2));
        activity.action("control:esp");
        assertFalse(text(content(latest()), Button.class, "Отключить").isEnabled());
        assertTrue(texts(content(latest())).contains("Остановите автомобиль, чтобы отключить ESP"));
        // Other ESP modes stay allowed while moving; only switching ESP off needs standstill.
        text(content(latest()), Button.class, "Спорт").performClick();
        unit.run(Duration.ofSeconds(4));
        assertEquals(2, unit.car.escMode);
        assertEquals("Режим ESP изменён", toast());

        // Back at 0 km/h the off choice is enabled and sets escMode to 0.
        unit.car.setSpeedKmh(0);
        unit.run(Duration.ofSeconds(2));
        activity.action("control:esp");
        text(content(latest()), Button.class, "Отключить").performClick();
        unit.run(Duration.ofSeconds(4));
        assertEquals(0, unit.car.escMode);
        assertEquals("ESP. Отключён", described(activity, "ESP"));
    }

    @Test public void statusActionsMoveTheRoofAndSwitchHeatingAndDiesel() {
        open("Состояние");
        act("status:roof-open", 4);
        // Opening sets the fake sunroof to 6, and closing then leaves it at 3.
        assertEquals(6, unit.car.sunroof);
        assertEquals("Люк открыт полностью", toast());
        assertTrue(described(activity, "Люк.").startsWith("Люк. Открыт. Закрыть"));
        act("status:roof-close", 4);
        assertEquals(3, unit.car.sunroof);
        assertEquals("Люк закрыт", toast());

        // Each row holds an action and the toast expected once it is confirmed. The assertion uses
        // the action as its message, so a failure names the step.
        String[][] steps = {
                {"status:defog-on", "Обогрев включён"}, {"status:seat-driver-on", "Обогрев включён"},
                {"status:seat-passenger-on", "Обогрев включён"},
                {"status:diesel-on", "Дизельный догрев разрешён"}};
        for (String[] step : steps) {
            act(step[0], 4);
            assertEquals(step[0], step[1], toast());
        }
        assertEquals(1, unit.car.rearDefog);
        assertArrayEquals(new int[] {3, 3}, unit.car.seatHeat);
        assertEquals(1, unit.car.dieselAllowed);
        assertEquals("Обогрев сиденья водителя. Включён. Выключить",
                described(activity, "Обогрев сиденья водителя"));
        // Each "-on" action is turned into its "-off" counterpart. The last toast is the one from
        // the diesel step.
        for (String[] step : steps) act(step[0].replace("-on", "-off"), 4);
        assertEquals(0, unit.car.rearDefog);
        assertArrayEquals(new int[] {0, 0}, unit.car.seatHeat);
        assertEquals(0, unit.car.dieselAllowed);
        assertEquals("Разрешение дизельного догрева снято", toast());
    }

    @Test public void comfortTabTogglesReverseSoundAndPreferencesRunAtReady() {
        open("Комфорт");
        // keep-reverse is switched before the reverse sound is turned off. The READY run below
        // then puts the chosen off state back after the car loses it.
        act("comfort:keep-reverse", 1);
        tap(activity, "Внешний звук заднего хода");
        unit.run(Duration.ofSeconds(4));
        assertEquals(0, unit.car.reverseSound);
        assertEquals("Звук заднего хода выключен", toast());
        assertEquals("Внешний звук заднего хода. Выключено",
                described(activity, "Внешний звук заднего хода"));

        // Out of READY the preferences are switched on; the car forgets its reverse sound.
        unit.car.powertrain = 0;
        unit.car.reverseSound = 1;
        unit.run(Duration.ofSeconds(2));
        // Switching these preferences out of READY sends no car command, as the unchanged defog
        // and seat values show.
        for (String id : new String[] {"keep-defog", "auto-defog", "auto-driver", "auto-passenger"}) {
            act("comfort:" + id, 1);
        }
        assertTrue(ui().getBoolean("comfort_auto_passenger_seat_heat", false));
        assertEquals("Вкл. обогрев при READY. Включено",
                described(activity, "Вкл. обогрев при READY"));
        assertEquals(0, unit.car.rearDefog);
        assertArrayEquals(new int[] {0, 0}, unit.car.seatHeat);
        ShadowToast.reset();

        unit.car.powertrain = 2;
        // Back in READY the stored preferences are applied within 20 seconds. Defog comes on, both
        // seats reach 3 and the reverse sound is set back to 0.
        unit.run(Duration.ofSeconds(20));
        assertEquals(1, unit.car.rearDefog);
        assertArrayEquals(new int[] {3, 3}, unit.car.seatHeat);
        assertEquals(0, unit.car.reverseSound);
        // Automatic results are not toasted.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test public void controlsAreGatedAndTakeOneCommandAtATime() {
        boot();
        // An open driver door blocks the auto-hold toggle before anything is sent.
        unit.car.doors[0] = 1;
        act("control:auto-hold", 1);
        assertEquals("Закройте дверь водителя", toast());
        assertEquals(0, unit.car.autoHold);
        unit.car.doors[0] = 0;

        // At 20 km/h the handles command is refused by the speed limit, leaving handles at 0.
        unit.car.readyAt(20);
        unit.run(Duration.ofSeconds(2));
        act("control:handles", 1);
        assertEquals("Скорость должна быть ниже 3 км/ч", toast());
        assertEquals(0, unit.car.handles);
        // Calling the service's controls directly is gated like the dashboard: while moving, this
        // ESP request is refused and escMode stays 1.
        unit.service.get().controls.setEspMode(2);
        unit.run(Duration.ofSeconds(1));
        assertEquals("Остановите автомобиль, чтобы отключить ESP", toast());
        assertEquals(1, unit.car.escMode);

        // While the roof is confirmed, every other command is refused.
        unit.car.setSpeedKmh(0);
        // The roof command is sent but not run, so its confirmation is still pending when hdc and
        // defog are requested.
        activity.action("status:roof-open");
        act("control:hdc", 1);
        assertEquals("Выполняется команда", toast());
        // The defog request is refused as busy too, so after four seconds the only result is the
        // roof's.
        act("status:defog-on", 4);
        assertEquals("Люк открыт полностью", toast());
        assertEquals(0, unit.car.hdc);
        assertEquals(0, unit.car.rearDefog);

        unit.car.powertrain = 0;
        unit.run(Duration.ofSeconds(1));
        act("status:diesel-on", 1);
        assertEquals("Требуется режим READY", toast());
        unit.car.power = 0;
        unit.run(Duration.ofSeconds(1));
        act("control:creep", 1);
        assertEquals("Включите автомобиль", toast());
        unit.car.power = 2;
        // A zero equipment entry for "car_rwhd" makes defog unavailable in this trim.
        unit.car.equipment.put("car_rwhd", 0);
        act("status:defog-on", 1);
        assertEquals("Нет в комплектации", toast());
        assertEquals(0, unit.car.dieselAllowed);
        assertEquals(0, unit.car.rearDefog);
    }

    @Test public void confirmationWaitsForTheCarAndReportsPinchOrTimeout() {
        boot();
        activity.action("control:steering-assist");
        text(content(latest()), Button.class, "Спорт").performClick();
        // Only the worker runs here, not the clock, so the mode is written but its read-back has
        // not started.
        HeadUnit.settle("WeltVehicleControls");
        assertEquals(3, unit.car.epsMode);
        // Without power 2 the mode is never read back.
        unit.car.power = 1;
        // With power at 1 the read-back never sees the mode, and six seconds reach the
        // confirmation timeout.
        unit.run(Duration.ofSeconds(6));
        assertEquals("Режим не подтверждён", toast());

        unit.car.power = 2;
        unit.run(Duration.ofSeconds(1));
        activity.action("status:roof-open");
        HeadUnit.settle("WeltVehicleControls");
        // A sunroof value of 2 reported while opening is taken as the anti-pinch stop and toasted
        // as such.
        unit.car.sunroof = 2;
        unit.run(Duration.ofSeconds(2));
        assertEquals("Сработала защита люка от защемления", toast());
    }

    @Test public void voiceHelpersRefuseUnknownOrUnsafeStates() {
        boot();
        String[][] cases = {
                {"5", "status:roof-open", "Для полного открытия сначала закройте люк"},
                {"4", "status:roof-close", "Сработала защита люка от защемления"},
                {"7", "status:roof-close", "Нет подтверждённых данных люка"},
                {"6", "status:roof-open", "Люк уже в нужном положении"}};
        for (String[] c : cases) {
            unit.car.sunroof = Integer.parseInt(c[0]);
            act(c[1], 1);
            assertEquals(c[1], c[2], toast());
            assertEquals(Integer.parseInt(c[0]), unit.car.sunroof);
        }
        unit.car.sunroof = 3;
        // With this command refused by the car control service, the roof action reports that
        // sending was not confirmed.
        unit.car.refuse("yfcarcontrol", 37);
        act("status:roof-open", 1);
        assertEquals("Нет подтверждения отправки команды люку", toast());
        // A driver seat value of 1, neither the 0 nor the 3 the other tests confirm, is treated as
        // an unconfirmed heating state and the request is refused.
        unit.car.seatHeat[0] = 1;
        act("status:seat-driver-on", 1);
        assertEquals("Нет подтверждённого состояния подогрева сидений", toast());
        // Defog is already 0, so switching it off is refused as already set.
        act("status:defog-off", 1);
        assertEquals("Настройка обогрева уже установлена", toast());
        // With power at 1 the defog request is refused before anything is sent, leaving rearDefog
        // at 0.
        unit.car.power = 1;
        act("status:defog-on", 1);
        assertEquals("Автомобиль не готов", toast());
        assertEquals(0, unit.car.rearDefog);
    }

    @Test public void readyComfortRunsInOrderOneAtATimeOncePerInterval() {
        boot();
        unit.car.powertrain = 0;
        unit.run(Duration.ofSeconds(2));
        ui().edit()
                .putBoolean("comfort_auto_rear_defog", true)
                .putBoolean("comfort_auto_driver_seat_heat", true)
                .putBoolean("comfort_auto_passenger_seat_heat", true)
                .putBoolean("comfort_keep_rear_defog", true).commit();
        unit.car.powertrain = 2;
        List<VehicleControls.Control> pending = new ArrayList<>();
        // The pending control is sampled once a second, and each new one is recorded in order of
        // first appearance. This shows the automatic commands run one after another.
        for (int s = 0; s < 20; s++) {
            unit.run(Duration.ofSeconds(1));
            VehicleControls.Control now = unit.service.get().controls.getState().pendingControl;
            if (now != null && !pending.contains(now)) pending.add(now);
            // While the driver seat is pending, defog is already on and the passenger seat not
            // yet, so the commands do not overlap.
            if (now == VehicleControls.Control.DRIVER_SEAT_HEAT) {
                assertEquals(1, unit.car.rearDefog);
                assertEquals(0, unit.car.seatHeat[1]);
                // A manual request waits for the automatic one.
                activity.action("status:seat-passenger-on");
                assertEquals("Выполняется команда", toast());
            }
        }
        assertEquals(List.of(VehicleControls.Control.REAR_DEFOG,
                VehicleControls.Control.DRIVER_SEAT_HEAT,
                VehicleControls.Control.PASSENGER_SEAT_HEAT), pending);
        assertArrayEquals(new int[] {3, 3}, unit.car.seatHeat);

        // Once per interval: a seat switched off in the car stays off; the defog that times out
        // is kept on, until the driver turns it off by hand.
        unit.car.seatHeat[0] = 0;
        unit.car.rearDefog = 0;
        unit.run(Duration.ofSeconds(6));
        assertEquals(0, unit.car.seatHeat[0]);
        assertEquals(1, unit.car.rearDefog);
        // A manual defog-off within the interval ends its keeping: later car-side changes to 1 and
        // back to 0 are left as they are.
        act("status:defog-off", 4);
        assertEquals("Обогрев выключен", toast());
        unit.car.rearDefog = 1;
        unit.run(Duration.ofSeconds(2));
        unit.car.rearDefog = 0;
        unit.run(Duration.ofSeconds(6));
        assertEquals(0, unit.car.rearDefog);

        // The next READY interval runs them again.
        unit.car.powertrain = 0;
        unit.run(Duration.ofSeconds(2));
        unit.car.powertrain = 2;
        unit.run(Duration.ofSeconds(12));
        assertEquals(1, unit.car.rearDefog);
        assertEquals(3, unit.car.seatHeat[0]);
    }

    /**
     * This is the latest toast's text, or null if none has been shown since the last reset.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
