/*
 * Checks job 11 on the V1 layout. From the controls page, the hill-descent toggle writes hdc 1 to
 * the car, shows the sent-command toast and is then described as on. The steering-assist and
 * roof-open actions leave the car unchanged and open no dialog.
 */
package com.minetor.launcher;

import static com.minetor.launcher.LauncherViews.described;
import static com.minetor.launcher.LauncherViews.latest;
import static com.minetor.launcher.LauncherViews.tap;
import static com.minetor.launcher.VehicleControlsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import headunit.HeadUnit;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11 in V1: the toggles work from its controls page; it has no drive modes or status actions. */
@RunWith(RobolectricTestRunner.class)
public class VehicleControlsV1Test {
    @Test public void togglesWorkFromTheControlsPageWithoutModesOrStatusActions() {
        HeadUnit unit = HeadUnit.start();
        MainActivity activity = unit.activity.get();
        tap(activity, "Управление");
        unit.run(Duration.ofSeconds(1));
        activity.action("control:hdc");
        unit.run(Duration.ofSeconds(1));
        assertEquals(1, unit.car.hdc);
        assertEquals("Команда отправлена; ожидается состояние автомобиля", toast());
        assertEquals("Помощь при спуске. Включено", described(activity, "Помощь при спуске"));

        activity.action("control:steering-assist");
        activity.action("status:roof-open");
        // Four simulated seconds pass, so any write from the two actions would have reached the
        // car. Yet epsMode stays 1, hdc keeps the 1 set above, and the sunroof stays at 3, closed.
        unit.run(Duration.ofSeconds(4));
        assertNull(latest());
        assertEquals(1, unit.car.epsMode);
        assertEquals(1, unit.car.hdc);
        assertEquals(3, unit.car.sunroof);
    }
}
