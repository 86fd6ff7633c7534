/*
 * Checks under Robolectric that the V1 edition, as the default home, runs the phone automation by
 * itself. With only a saved last phone and no other preference changes, ten simulated seconds are
 * enough for the phone to connect and start playing. run and shown come from BluetoothMediaTest.
 */
package com.minetor.launcher;

import static com.minetor.launcher.BluetoothMediaTest.run;
import static com.minetor.launcher.BluetoothMediaTest.shown;
import static com.minetor.launcher.LauncherViews.described;
import static com.minetor.launcher.LauncherViews.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minetor.launcher.media.MediaState;
import headunit.HeadUnit;
import headunit.VendorBluetooth;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothMediaV1Test {
    /** V1 is the default home, so it owns the automation: the last phone connects and plays. */
    @Test public void v1ConnectsTheLastPhoneAndPlaysOnItsOwn() {
        media().edit().putString("last_phone", VendorBluetooth.PHONE).commit();
        HeadUnit unit = HeadUnit.start();
        run(unit, 10);
        MediaState media = shown(unit.activity.get());
        // The package name confirms that the assertions concern the V1 edition.
        assertEquals("com.minetor.launcher", unit.activity.get().getPackageName());
        assertTrue(media.connected);
        assertEquals(VendorBluetooth.PHONE_NAME, media.phoneName);
        assertTrue(media.playing);
        // The pause description confirms that the dashboard control follows the playing state.
        assertEquals("Пауза", described(unit.activity.get(), "Пауза"));
    }
}
