/*
 * Runs the Bluetooth media path of the launcher under Robolectric. The end-to-end tests seed the
 * media preferences, boot a simulated head unit with HeadUnit.start, drive it through
 * MainActivity.action strings and simulated seconds, and read back the MediaState the dashboard
 * last received. The last two tests call AutoPlaybackPolicy, MediaState and
 * BluetoothController.normalizeAddress directly, with explicit millisecond times. run and shown
 * are package-visible, so BluetoothMediaV1Test reuses them. Every test that sets preferences
 * commits them before HeadUnit.start.
 */
package com.minetor.launcher;

import static com.minetor.launcher.LauncherViews.dashboard;
import static com.minetor.launcher.LauncherViews.described;
import static com.minetor.launcher.LauncherViews.find;
import static com.minetor.launcher.LauncherViews.media;
import static com.minetor.launcher.LauncherViews.openSetting;
import static com.minetor.launcher.LauncherViews.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import com.minetor.launcher.media.AutoPlaybackPolicy;
import com.minetor.launcher.media.BluetoothController;
import com.minetor.launcher.media.MediaState;
import headunit.HeadUnit;
import headunit.InstalledApps;
import headunit.VendorBluetooth;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothMediaTest {
    /** Job 17: header with phone and track; `bluetooth`, `play`, `next`, `previous`, `pairing`. */
    @Test public void mediaHeaderFollowsThePhoneAndItsPlayer() {
        // Auto connect and auto play are both off, so the phone connects only on the "bluetooth"
        // action and nothing plays until "play". commit writes synchronously, so the values are
        // stored before the unit boots.
        media().edit().putBoolean("auto_connect", false).putBoolean("auto_play", false)
                .putString("last_phone", VendorBluetooth.PHONE).commit();
        HeadUnit unit = HeadUnit.start();
        MainActivity activity = unit.activity.get();
        // With auto connect off, four simulated seconds pass and the saved phone is still not
        // connected.
        run(unit, 4);
        assertFalse(shown(activity).connected);
        assertEquals("Телефон не подключён", shown(activity).status);

        activity.action("bluetooth");
        run(unit, 5);
        MediaState media = shown(activity);
        assertTrue(media.connected);
        assertEquals(VendorBluetooth.PHONE_NAME, media.phoneName);
        assertEquals("Группа крови", media.title);
        assertEquals("Кино", media.artist);
        assertEquals(285_000L, media.durationMs);
        assertFalse(media.playing);
        // The play control's description names the action it would take. It reads as play while
        // paused and as pause once playback runs.
        assertEquals("Воспроизвести", described(activity, "Воспроизвести"));

        activity.action("play");
        run(unit, 3);
        // The position is sampled once playback has started. It must grow over three more
        // simulated seconds, which shows the reported position advances while playing.
        long position = shown(activity).positionMs;
        assertTrue(shown(activity).playing);
        assertEquals("Пауза", described(activity, "Пауза"));
        run(unit, 3);
        assertTrue(shown(activity).positionMs > position);
        // "next" moves to the second track and restarts it, so its position is under ten seconds.
        // "previous" returns to the first track, and the second "play" toggles playback off.
        activity.action("next");
        run(unit, 3);
        assertEquals("Выхода нет", shown(activity).title);
        assertTrue(shown(activity).positionMs < 10_000L);
        activity.action("previous");
        run(unit, 3);
        assertEquals("Группа крови", shown(activity).title);
        activity.action("play");
        run(unit, 3);
        assertFalse(shown(activity).playing);

        activity.action("pairing");
        // The "pairing" action and the BLUETOOTH settings item both start the system Bluetooth
        // settings screen.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                shadowOf(unit.app).getNextStartedActivity().getAction());
        openSetting(activity, SettingsMenuV2.Item.BLUETOOTH);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                shadowOf(unit.app).getNextStartedActivity().getAction());
        // No settings screen answers: the vendor phone app, and without it the toast.
        shadowOf(unit.app).checkActivities(true);
        activity.action("pairing");
        assertEquals("Штатный интерфейс Bluetooth недоступен", ShadowToast.getTextOfLatestToast());
        // Once a package with a launcher activity is installed under the vendor phone app's name,
        // "pairing" launches it instead of showing the toast.
        installApp("com.yftech.btphone", 1, true);
        activity.action("pairing");
        assertEquals("com.yftech.btphone",
                shadowOf(unit.app).getNextStartedActivity().getComponent().getPackageName());
    }

    /** Job 18: ignition on enables the adapter, connects the last phone, plays once, not in a call. */
    @Test public void ignitionOnConnectsLastPhoneAndStartsPlaybackAfterTheCall() {
        // auto_play starts false in the preferences. Confirming the AUTOPLAY setting dialog turns
        // it on, and isAutoPlay checks that after the next tick.
        media().edit().putBoolean("auto_play", false)
                .putString("last_phone", VendorBluetooth.PHONE).commit();
        HeadUnit unit = HeadUnit.start();
        MainActivity activity = unit.activity.get();
        BluetoothController bluetooth = unit.service.get().bluetooth;
        openSetting(activity, SettingsMenuV2.Item.AUTOPLAY);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        // Ignition off (power mode 0); then the adapter goes off and a call starts on the phone.
        unit.car.power = 0;
        // One simulated second lets the service see the power change before the adapter is
        // switched off.
        run(unit, 1);
        assertTrue(bluetooth.isAutoPlay());
        unit.bluetooth.switchOff();
        unit.bluetooth.startCall();
        run(unit, 15);
        // After fifteen seconds with the adapter off, the status line reports Bluetooth as off
        // rather than the phone as disconnected.
        assertEquals("Bluetooth выключен", shown(activity).status);

        // Power mode 2 is the ignition-on step. Within fifteen seconds the adapter is back and the
        // last phone is connected, but the running call keeps playback stopped.
        unit.car.power = 2;
        run(unit, 15);
        MediaState media = shown(activity);
        assertTrue(media.connected);
        assertTrue(media.callActive);
        assertFalse(media.playing);
        assertEquals(VendorBluetooth.PHONE, bluetooth.getConnectedPhoneAddress());

        // Ending the call lets the automation issue its single play within eight seconds.
        unit.bluetooth.endCalls();
        run(unit, 8);
        assertTrue(shown(activity).playing);
        // A pause by hand holds: automation does not start playback again.
        activity.action("play");
        // Thirty seconds spans several of the policy's 6 s retry gaps, so an automatic restart
        // would have shown up here.
        run(unit, 30);
        assertFalse(shown(activity).playing);
    }

    /** Job 18: which edition runs the automation; the other leaves the phone alone. */
    @Test public void automationBelongsToOneEdition() {
        Context context = RuntimeEnvironment.getApplication();
        // V2 is the default home here (its manifest's HOME activity).
        assertTrue(LauncherEdition.ownsAutomation(context));
        installApp("com.minetor.launcher", 15, true);
        assertTrue(LauncherEdition.ownsAutomation(context));
        installApp("com.minetor.launcher", 15, false);
        assertTrue(LauncherEdition.ownsAutomation(context));
        installApp("com.minetor.launcher", 14, true);
        assertFalse(LauncherEdition.ownsAutomation(context));

        // With automation owned by the other edition, the saved last phone is still not connected
        // after fifteen seconds. The manual "bluetooth" action still connects it.
        media().edit().putString("last_phone", VendorBluetooth.PHONE).commit();
        HeadUnit unit = HeadUnit.start();
        run(unit, 15);
        assertFalse(shown(unit.activity.get()).connected);
        unit.activity.get().action("bluetooth");
        run(unit, 5);
        assertTrue(shown(unit.activity.get()).connected);
    }

    /** Job 19: `music-app` opens com.minetor.music; without it there is no album target. */
    @Test public void musicAppOpensWhenInstalled() {
        HeadUnit unit = HeadUnit.start();
        // Before the music app exists, the dashboard has no view with that description, and the
        // "music-app" action starts nothing.
        assertNull(find(dashboard(unit.activity.get()), View.class,
                "Открыть приложение «Музыка»"));
        unit.activity.get().action("music-app");
        assertNull(shadowOf(unit.app).getNextStartedActivity());

        installApp("com.minetor.music", 1, true);
        // The package-added broadcast, followed by a one-second tick, makes the dashboard offer
        // the album target. The activity is then read again from the unit.
        unit.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.minetor.music")));
        run(unit, 1);
        MainActivity activity = unit.activity.get();
        tap(activity, "Открыть приложение «Музыка»");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.minetor.music", started.getComponent().getPackageName());
    }

    @Test public void autoPlaybackPolicyRules() {
        AutoPlaybackPolicy policy = new AutoPlaybackPolicy(0);
        // Connect: needs a phone, no link busy, not connected; five attempts at 0, 7, 20, 45, 80 s.
        assertFalse(policy.shouldConnect(false, false, 0));
        assertFalse(policy.shouldConnect(true, true, 0));
        // At each due time the check one millisecond earlier is refused, the due time itself is
        // accepted, and the attempt is recorded. After the fifth attempt nothing more is allowed,
        // even at 1,000,000 ms.
        long[] due = {0, 7_000, 20_000, 45_000, 80_000};
        for (long at : due) {
            assertFalse(at > 0 && policy.shouldConnect(true, false, at - 1));
            assertTrue(policy.shouldConnect(true, false, at));
            policy.connectAttempted(at);
        }
        assertFalse(policy.shouldConnect(true, false, 1_000_000));
        // reset restarts the schedule at 200,000 ms. With auto connect disabled, even that first
        // slot is refused.
        policy.reset(200_000);
        policy.setAutoConnectEnabled(false);
        assertFalse(policy.shouldConnect(true, false, 200_000));

        // Play: from 2.5 s to 120 s after connecting, 6 s apart, three tries, not in a call.
        policy.observe(true, false, 300_000);
        assertFalse(policy.shouldConnect(true, false, 300_000));
        // Play opens 2,500 ms after the connection observed at 300,000 ms. So 302,499 is refused
        // and 302,500 is accepted only for the (false, true) pair of arguments.
        assertFalse(policy.shouldPlay(false, true, 302_499));
        assertFalse(policy.shouldPlay(true, true, 302_500));
        assertFalse(policy.shouldPlay(false, false, 302_500));
        // The loop tries at 302,500, 308,500 and 314,500, which is three tries. Each try blocks
        // the next 5,999 ms. A fourth try at 330,000 is refused.
        for (long at = 302_500; at < 320_000; at += 6_000) {
            assertTrue(policy.shouldPlay(false, true, at));
            policy.playAttempted(at);
            assertFalse(policy.shouldPlay(false, true, at + 5_999));
        }
        assertFalse(policy.shouldPlay(false, true, 330_000));
        // A new connection opens a new window; playing once closes it, as does the user.
        policy.observe(false, false, 400_000);
        policy.observe(true, false, 401_000);
        assertFalse(policy.shouldPlay(false, true, 521_001));
        assertTrue(policy.shouldPlay(false, true, 404_000));
        // Seeing playback once closes the window, so after playback stops at 405,000 a try at
        // 411,000 is refused.
        policy.observe(true, true, 404_000);
        policy.observe(true, false, 405_000);
        assertFalse(policy.shouldPlay(false, true, 411_000));
        policy.observe(false, false, 500_000);
        policy.observe(true, false, 500_000);
        policy.userControlled();
        assertFalse(policy.shouldPlay(false, true, 503_000));
        policy.observe(false, false, 600_000);
        policy.observe(true, false, 600_000);
        // Disabling refuses play in a fresh window. Enabling again allows it at 603,000, because
        // no attempt was recorded in between.
        policy.setEnabled(false);
        assertFalse(policy.shouldPlay(false, true, 603_000));
        policy.setEnabled(true);
        assertTrue(policy.shouldPlay(false, true, 603_000));
    }

    @Test public void mediaStateAndAddressRules() {
        // For the first flag combination, the constructor turns every text into an empty string
        // and both times into zero, even though title, artist and album were given. The second
        // combination keeps the duration, lifts the −500 position to zero and turns the null title
        // into an empty string.
        MediaState off = new MediaState(true, false, true, 1, false, "T", "A", "B", null,
                5_000, 9_000, 7, null);
        assertFalse(off.playing);
        assertEquals("", off.title + off.artist + off.album + off.phoneName + off.status);
        assertEquals(0L, off.positionMs + off.durationMs);
        MediaState on = new MediaState(true, true, false, 1, false, null, "A", "B", "P",
                -500, 9_000, 7, "S");
        assertTrue(on.playing);
        assertEquals("", on.title);
        assertEquals(0L, on.positionMs);
        assertEquals(9_000L, on.durationMs);
        // The same flags as the playing state, with 2 in the fourth argument instead of 1, give a
        // state that is not playing.
        assertFalse(new MediaState(true, true, false, 2, false, "", "", "", "", 0, 0, 0, "")
                .playing);

        // A spaced lower-case address is trimmed and upper-cased. The other three inputs,
        // including the dash-separated form and null, come back empty.
        assertEquals("AA:BB:CC:0D:EE:FF", BluetoothController.normalizeAddress(" aa:bb:cc:0d:ee:ff "));
        assertEquals("", BluetoothController.normalizeAddress("00:00:00:00:00:00"));
        assertEquals("", BluetoothController.normalizeAddress("AA-BB-CC-DD-EE-FF"));
        assertEquals("", BluetoothController.normalizeAddress(null));
    }

    /** Installs a package with a launcher activity. */
    private static void installApp(String packageName, int versionCode, boolean enabled) {
        // The version code and the enabled flag are the two values that
        // automationBelongsToOneEdition varies. The package is registered with a ".MainActivity"
        // launcher component.
        PackageInfo info = InstalledApps.packageInfo(packageName);
        info.versionCode = versionCode;
        info.applicationInfo.enabled = enabled;
        InstalledApps.install(info, InstalledApps.activity(info.applicationInfo,
                new ComponentName(packageName, packageName + ".MainActivity")));
    }

    static void run(HeadUnit unit, int seconds) {
        unit.run(Duration.ofSeconds(seconds));
    }

    /** The MediaState MainActivity last handed to the dashboard. */
    static MediaState shown(MainActivity activity) {
        // Reads the dashboard's private "media" field by reflection, so renaming that field breaks
        // every media assertion.
        return ReflectionHelpers.getField(dashboard(activity), "media");
    }
}
