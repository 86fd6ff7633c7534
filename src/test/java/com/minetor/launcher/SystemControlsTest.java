/*
 * These tests cover the system controls: brightness through the car service, the screensaver key
 * through the input service, the TBox modem reset and starting or restarting adbd. The first four
 * tests drive them through MainActivity, its dialogs and its tiles. The rest call SystemControls
 * directly and record each callback in a Result. Direct calls are stepped with pass, which drains
 * the "WeltSystemControls" workers and the main looper around a single clock step. Read-back polls
 * at 300 ms, and adbd polls at 150 ms, can therefore be passed one by one or skipped over in one
 * jump. The fake car, system services and Init keep state that tests set and read, such as
 * car.brightness, system.modemResets and Init.adbdPid().
 */
package com.minetor.launcher;

import static com.minetor.launcher.LauncherViews.content;
import static com.minetor.launcher.LauncherViews.described;
import static com.minetor.launcher.LauncherViews.first;
import static com.minetor.launcher.LauncherViews.latest;
import static com.minetor.launcher.LauncherViews.openSetting;
import static com.minetor.launcher.LauncherViews.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.widget.Button;
import android.widget.SeekBar;
import headunit.HeadUnit;
import headunit.Init;
import headunit.SystemServices;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SystemControlsTest {
    // Job 14: the slider's value is written through yfcarsetup 63 and confirmed by reading 64;
    // V2 shows the brightness on its tile and reads it again on resume.
    @Test public void brightnessSliderIsConfirmedByReadBackAndShownOnTheTile() {
        HeadUnit unit = HeadUnit.start();
        MainActivity activity = unit.activity.get();
        tap(activity, "Управление");
        assertEquals("Яркость. 60 %", described(activity, "Яркость"));

        activity.action("control:brightness");
        unit.run(Duration.ofSeconds(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar slider = first(content(dialog), SeekBar.class);
        // The slider is offset by the lowest allowed brightness, 20: 60 % shows as progress 40,
        // and progress 44 below is sent as 44 + 20 = 64.
        assertEquals(40, slider.getProgress());
        slider.setProgress(44);
        Button apply = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        apply.performClick();
        // Apply stays disabled while the write waits for its read-back, so a second write cannot
        // be started from the dialog.
        assertFalse(apply.isEnabled());
        unit.run(Duration.ofSeconds(2));
        assertEquals(64, unit.car.brightness);
        assertFalse(dialog.isShowing());
        assertEquals("Яркость. 64 %", described(activity, "Яркость"));

        // Changing the car value directly and then pausing and resuming checks that the tile
        // re-reads the value on resume rather than keeping the last written one.
        unit.car.brightness = 80;
        unit.activity.pause().resume();
        unit.run(Duration.ofSeconds(1));
        assertEquals("Яркость. 80 %", described(activity, "Яркость"));
    }

    // Job 14: the screensaver key goes to Service.Input; a refusal is shown.
    @Test public void screensaverStartsThroughInputOrShowsTheRefusal() {
        HeadUnit unit = HeadUnit.start();
        // The refused attempt must produce a toast and leave the screensaver off.
        unit.system.refuseInput = true;
        unit.activity.get().action("control:screensaver");
        unit.run(Duration.ofSeconds(1));
        assertFalse(unit.system.screensaver);
        assertEquals("Заставка не принята службой экрана", ShadowToast.getTextOfLatestToast());

        unit.system.refuseInput = false;
        int toasts = ShadowToast.shownToastCount();
        unit.activity.get().action("control:screensaver");
        unit.run(Duration.ofSeconds(1));
        assertTrue(unit.system.screensaver);
        // Entry 1 is the second key recorded by the fake input service; the test expects the
        // screensaver key with a zero second value there.
        assertArrayEquals(new int[] {SystemServices.SCREENSAVER_KEY, 0}, unit.system.keys.get(1));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    // Job 15: settings NETWORK asks first, then resets the TBox modem and reports it.
    @Test public void networkSettingAsksThenResetsTheModem() {
        HeadUnit unit = HeadUnit.start();
        AlertDialog confirm = openNetworkReset(unit);
        assertEquals("Обновить сеть 4G?", shadowOf(confirm).getTitle());
        assertEquals(0, unit.system.modemResets);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        unit.run(Duration.ofSeconds(1));
        assertEquals(1, unit.system.modemResets);
        // Right after a reset the fake TBox link is down.
        // networkResetNeedsConfirmationAndAConnectedTbox relies on this.
        assertFalse(unit.system.linkUp());
        assertEquals("Запрос обновления сети отправлен", ShadowToast.getTextOfLatestToast());
    }

    // Job 16: while the menu shows, the ADB button shows the status polled every 2 s; pressing
    // it starts a stopped adbd or restarts a running one, confirmed before it says so.
    @Test public void adbButtonShowsPolledStatusAndStartsOrRestartsAdbd() {
        HeadUnit unit = HeadUnit.start();
        unit.activity.get().action("settings");
        unit.run(Duration.ofSeconds(1));
        // The ADB button is found by its tag, SettingsMenuV2.Item.ADB, not by its text, because
        // the text changes with the status.
        Button adb = content(latest()).findViewWithTag(SettingsMenuV2.Item.ADB);
        assertEquals("ADB\nОтключён", adb.getText().toString());
        assertTrue(adb.isEnabled());

        adb.performClick();
        // The in-progress label is set and the button disabled synchronously on click, before any
        // worker runs.
        assertEquals("ADB\nВыполняется…", adb.getText().toString());
        assertFalse(adb.isEnabled());
        unit.run(Duration.ofSeconds(2));
        assertEquals("ADB\nЗапущен", adb.getText().toString());
        // A running adbd has a PID from the fake init, which the restart below must change.
        String started = Init.adbdPid();
        assertNotNull(started);

        adb.performClick();
        unit.run(Duration.ofSeconds(2));
        assertEquals("ADB\nЗапущен", adb.getText().toString());
        assertNotEquals(started, Init.adbdPid());
        // Success is shown on the button only; no toast is raised.
        assertNull(ShadowToast.getTextOfLatestToast());

        // adbd exits and init cannot run it again: the next polls show it.
        Init.adbdMissing = true;
        // The PID names a real process, so destroying it makes adbd exit. adbdMissing keeps init
        // from starting it again.
        ProcessHandle.of(Long.parseLong(Init.adbdPid())).ifPresent(ProcessHandle::destroy);
        // Six seconds span several 2 s polls, which bring the button back to the stopped label.
        unit.run(Duration.ofSeconds(6));
        assertEquals("ADB\nОтключён", adb.getText().toString());
    }

    @Test public void brightnessWriteRulesAndReadBackLimit() {
        HeadUnit unit = HeadUnit.start();
        SystemControls controls = new SystemControls(unit.app);
        // 19 is below the 20 to 100 range and is refused before any service call.
        assertEquals("Яркость должна быть от 20 до 100", brightness(controls, 19).error);
        unit.car.power = 0;
        assertEquals("Действие доступно при включённом автомобиле", brightness(controls, 50).error);
        unit.car.power = 2;
        unit.car.refuse("yfcarsetup", 63);
        assertEquals("Служба отклонила изменение яркости", brightness(controls, 50).error);
        assertEquals(60, unit.car.brightness);
        unit.car.refused.clear();

        // Read back three times, 300 ms apart: a value changed by someone else after the write
        // is given up on at the third read and reported with what was read.
        Result<Integer> lost = brightness(controls, 50);
        assertEquals(50, unit.car.brightness);
        unit.car.brightness = 45;
        pass(300);
        pass(300);
        assertFalse(lost.done);
        pass(300);
        assertEquals(Integer.valueOf(45), lost.value);
        assertEquals("Изменение отправлено, подтверждение яркости не получено", lost.error);

        // Here the value matches only at the third read, and that counts as confirmed: earlier
        // mismatches do not end the read-back.
        Result<Integer> late = brightness(controls, 70);
        unit.car.brightness = 45;
        pass(300);
        pass(300);
        unit.car.brightness = 70;
        pass(300);
        assertEquals(Integer.valueOf(70), late.value);
        assertNull(late.error);
    }

    @Test public void networkResetNeedsConfirmationAndAConnectedTbox() {
        HeadUnit unit = HeadUnit.start();
        // Cancelling the confirmation sends nothing to the modem.
        openNetworkReset(unit).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        unit.run(Duration.ofSeconds(1));
        assertEquals(0, unit.system.modemResets);

        openNetworkReset(unit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        unit.run(Duration.ofSeconds(1));
        // The first reset drops the link, so a second reset right after it is refused and the
        // reset count stays 1.
        openNetworkReset(unit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        unit.run(Duration.ofSeconds(1));
        assertEquals("TBox не подключён", ShadowToast.getTextOfLatestToast());
        assertEquals(1, unit.system.modemResets);

        // After TBOX_RECONNECT_MS the fake link is up again and a further reset is accepted.
        unit.run(Duration.ofMillis(SystemServices.TBOX_RECONNECT_MS));
        openNetworkReset(unit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        unit.run(Duration.ofSeconds(1));
        assertEquals(2, unit.system.modemResets);
    }

    @Test public void adbControlOnlyOnThePrivilegedHeadUnitAndConfirmedByStateOrPid() {
        HeadUnit unit = HeadUnit.start();
        MainActivity activity = unit.activity.get();
        // The booted head unit satisfies every condition canControlAdb checks. The next lines
        // break one condition at a time.
        assertTrue(new SystemControls(activity).canControlAdb());
        // Clearing this bit of the app's private flags alone is enough to deny ADB control.
        activity.getApplicationInfo().privateFlags &= ~0x8;
        assertFalse(new SystemControls(activity).canControlAdb());
        activity.getApplicationInfo().privateFlags |= 0x8;
        // Any device name other than "j6headunit" denies ADB control.
        ShadowBuild.setDevice("generic");
        assertFalse(new SystemControls(activity).canControlAdb());
        ShadowBuild.setDevice("j6headunit");
        // SDK_INT is 35 only while this instance is built and is reset to 23 right after. So the
        // refusal below depends on the SDK level read at construction, not at call time.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        SystemControls elsewhere = new SystemControls(activity);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        Result<SystemControls.AdbStatus> refused = adb(elsewhere);
        pass(1000);
        assertEquals("Управление ADB доступно системной версии лаунчера на CQ1301", refused.error);
        // A refused command still reports the current status, and adbd is left stopped.
        assertEquals(SystemControls.AdbStatus.STOPPED, refused.value);
        assertEquals("stopped", Init.adbdState());

        // A second command waits for the first; a start is confirmed once adbd runs.
        SystemControls controls = new SystemControls(activity);
        // The second call is made while the first is pending, so it is refused at once with its
        // own error. The first call goes on.
        Result<SystemControls.AdbStatus> start = adb(controls), again = adb(controls);
        assertEquals("Команда ADB уже выполняется", again.error);
        // adbd is not confirmed at the 150 ms poll, only at the 300 ms one.
        pass(150);
        assertFalse(start.done);
        pass(150);
        assertEquals(SystemControls.AdbStatus.RUNNING, start.value);
        assertNull(start.error);

        // A restart is confirmed only once adbd runs again: after a poll saw it stop, or by a
        // new PID when no poll did.
        String pid = Init.adbdPid();
        // Stepping 150 ms at a time lets polls run during the restart, so one sees adbd stopped
        // before it runs again.
        Result<SystemControls.AdbStatus> seen = adb(controls);
        pass(150);
        assertFalse(seen.done);
        pass(150);
        assertNull(seen.error);
        Result<SystemControls.AdbStatus> unseen = adb(controls);
        // One 1000 ms step runs no poll in between. The restart can then be confirmed only by the
        // PID differing from the one before.
        pass(1000);
        assertEquals(SystemControls.AdbStatus.RUNNING, unseen.value);
        assertNull(unseen.error);
        assertNotEquals(pid, Init.adbdPid());

        // adbd that init cannot run again is given up on after 5 s.
        Init.adbdMissing = true;
        Result<SystemControls.AdbStatus> lost = adb(controls);
        // Four one-second steps leave the restart pending; the fifth reaches the 5 s limit.
        for (int i = 0; i < 4; i++) pass(1000);
        assertFalse(lost.done);
        pass(1000);
        assertEquals("Перезапуск ADB не подтверждён", lost.error);
        assertEquals(SystemControls.AdbStatus.STOPPED, lost.value);
    }

    /**
     * Result keeps the last callback it received. done tells a pending call apart from one that
     * finished with a null value or null error.
     */
    private static final class Result<T> implements SystemControls.Callback<T> {
        T value;
        String error;
        boolean done;

        @Override public void onResult(T value, String error) {
            this.value = value;
            this.error = error;
            done = true;
        }
    }

    /**
     * pass(0) lets the worker take the call and delivers results that need no time, such as range
     * or power errors, without moving the clock.
     */
    private static Result<Integer> brightness(SystemControls controls, int value) {
        Result<Integer> result = new Result<>();
        controls.setBrightness(value, result);
        pass(0);
        return result;
    }

    private static Result<SystemControls.AdbStatus> adb(SystemControls controls) {
        Result<SystemControls.AdbStatus> result = new Result<>();
        controls.startOrRestartAdb(result);
        pass(0);
        return result;
    }

    /**
     * Opening the NETWORK setting shows its confirmation dialog, which is then the latest alert
     * dialog.
     */
    private static AlertDialog openNetworkReset(HeadUnit unit) {
        openSetting(unit.activity.get(), SettingsMenuV2.Item.NETWORK);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Lets ms pass on the simulated clock in one step (no worker runs in between), waiting before
     * and after for the system controls workers and then the main looper.
     */
    private static void pass(long ms) {
        settle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        settle();
    }

    /**
     * Workers are drained first because their results are posted to the main looper, which is
     * idled next to deliver them.
     */
    private static void settle() {
        HeadUnit.settle("WeltSystemControls");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
