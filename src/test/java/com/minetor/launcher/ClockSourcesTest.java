/*
 * Tests how the launcher confirms its clock and what time it shows. The end-to-end tests boot a
 * HeadUnit, open the CLOCK settings dialog and feed it network time from a local SntpServer, GPS
 * fixes through the shadow LocationManager, or a phone answering over RFCOMM. They then read the
 * source line from the dialog, and the network and phone scenarios poll for up to ten seconds of
 * wall time with real sleeps. Unit tests then check SntpClockProbe.readReply,
 * DisplayClock.Reference, GpsTimeConsensus, PhoneClockWire and PhoneClockSync directly. Helpers
 * build NTP timestamps, NMEA checksums and ASCII streams, and assertRefused expects an
 * IOException.
 */
package com.minetor.launcher;

import static com.minetor.launcher.LauncherViews.content;
import static com.minetor.launcher.LauncherViews.dashboard;
import static com.minetor.launcher.LauncherViews.drawn;
import static com.minetor.launcher.LauncherViews.driving;
import static com.minetor.launcher.LauncherViews.latest;
import static com.minetor.launcher.LauncherViews.media;
import static com.minetor.launcher.LauncherViews.openSetting;
import static com.minetor.launcher.LauncherViews.text;
import static com.minetor.launcher.LauncherViews.texts;
import static com.minetor.launcher.LauncherViews.ui;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import headunit.HeadUnit;
import headunit.PhoneClockCompanion;
import headunit.SntpServer;
import headunit.VendorBluetooth;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ClockSourcesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Job 20: the head unit boots offline; when the network comes up, the connectivity broadcast
    // makes the monitor ask the SNTP stand-in, and the source line turns to NTP on the next tick.
    @Test public void networkTimeFromTheLocalServerIsTheClockSource() throws Exception {
        HeadUnit unit = HeadUnit.start();
        Dialog clock = openClock(unit);
        try (SntpServer server = SntpServer.start()) {
            // The active network gets the internet and validated capabilities. Then the
            // connectivity broadcast is sent and the main looper idled, so the receiver runs right
            // away.
            ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
            NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
            shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), online);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            // The loop stops once the service reports network time as confirmed, or after ten real
            // seconds. The assertion after the tick is what decides the outcome.
            long giveUpAt = System.currentTimeMillis() + 10_000L;
            while (!unit.service.get().networkTimeConfirmed(System.currentTimeMillis(),
                    SystemClock.elapsedRealtime()) && System.currentTimeMillis() < giveUpAt) {
                Thread.sleep(20);
            }
        }
        // The server is already closed here. The source line shows the confirmation the service
        // recorded while it was running.
        unit.run(Duration.ofSeconds(1));
        assertTrue(texts(content(clock)).contains("Время ГУ подтверждено по NTP"));
    }

    // Job 21: offline, the monitor listens to the GPS provider, and a consistent pair of fixes
    // confirms the clock.
    @Test public void gpsFixesConfirmTheClockWhileOffline() {
        // Fine location is granted before the unit starts, so the monitor is allowed to register
        // for GPS.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HeadUnit unit = HeadUnit.start();
        Dialog clock = openClock(unit);
        LocationManager locations = app.getSystemService(LocationManager.class);
        // No listener exists right after the dialog opens. Eight simulated seconds later there is
        // exactly one, on the "gps" provider.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        unit.run(Duration.ofSeconds(8));
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners("gps").size());
        // The fixes keep step with the elapsed clock, and the second one with the wall clock.
        fix(locations, System.currentTimeMillis() - 2_000L);
        unit.run(Duration.ofSeconds(2));
        fix(locations, System.currentTimeMillis());
        unit.run(Duration.ofSeconds(1));
        // The monitor records its outcome in the "gps_time_reference" preferences. It also removes
        // its location listener once the clock is confirmed.
        SharedPreferences saved = app.getSharedPreferences("gps_time_reference", 0);
        assertEquals("gps_confirmed", saved.getString("state", null));
        assertTrue(saved.getBoolean("confirmed", false));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertTrue(texts(content(clock)).contains("Часы ГУ синхронизированы по GPS"));
    }

    // Job 22 (and 3): the phone the vendor Bluetooth connects answers the service's clock client
    // over RFCOMM; the service's PhoneClockSync confirms its time (within 250 ms, so the clock
    // stays as it is) and the source turns to BLUETOOTH, shown without the saved offset.
    @Test public void phoneTimeOverRfcommConfirmsTheClock() throws Exception {
        // A 15-minute offset is stored first, so the final check proves that a Bluetooth source
        // ignores it. SET_TIME is granted because PhoneClockSync refuses to apply a time without
        // it.
        ui().edit().putInt(DisplayClock.OFFSET_KEY, 15).commit();
        media().edit().putBoolean("auto_connect", false)
                .putString("last_phone", VendorBluetooth.PHONE).commit();
        shadowOf(app).grantPermissions(Manifest.permission.SET_TIME);
        HeadUnit unit = HeadUnit.start();
        Dialog clock = openClock(unit);
        // The companion answers for the vendor phone's address in the default zone, and
        // try-with-resources closes it after the exchange.
        try (PhoneClockCompanion phone = PhoneClockCompanion.pair(VendorBluetooth.PHONE,
                TimeZone.getDefault().getID())) {
            unit.activity.get().action("bluetooth");
            // One second at a time, so simulated time stands still once the exchange has begun.
            for (int s = 0; s < 5 && unit.service.get().bluetooth.getConnectedPhoneAddress()
                    .isEmpty(); s++) unit.run(Duration.ofSeconds(1));
            long giveUpAt = System.currentTimeMillis() + 10_000L;
            while (phone.acknowledgement() == null && System.currentTimeMillis() < giveUpAt) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // String.valueOf turns a missing acknowledgement into the text "null". The assertion
            // then fails with that message instead of a NullPointerException.
            String answer = String.valueOf(phone.acknowledgement());
            assertTrue(answer, answer.startsWith("WELT1 OK "));
        }
        unit.run(Duration.ofSeconds(1));
        assertTrue(texts(content(clock)).contains("Часы ГУ синхронизированы по Bluetooth"));
        assertShownTime(unit, 0);
    }

    // Jobs 23 and 3: settings CLOCK under a MANUAL source; the offset moves the shown time.
    @Test public void clockSettingsSaveTheOffsetOnlyWhenStopped() {
        HeadUnit unit = HeadUnit.start();
        MainActivity activity = unit.activity.get();
        Dialog clock = openClock(unit);
        View root = content(clock);
        // The GPS switch starts on. Without the location permission the allow button is visible,
        // and a tap requests only ACCESS_FINE_LOCATION.
        Switch gps = text(root, Switch.class, "Синхронизация времени по GPS");
        assertTrue(gps.isChecked());
        Button allow = text(root, Button.class, "Разрешить GPS для часов");
        assertEquals(View.VISIBLE, allow.getVisibility());
        allow.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is delivered through onRequestPermissionsResult as the system would. After one
        // tick the button is hidden.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        unit.run(Duration.ofSeconds(1));
        assertEquals(View.GONE, allow.getVisibility());

        // At 40 the vehicle counts as moving. Fifteen taps show +15 мин, but saving only shows a
        // toast: the dialog stays open, nothing is stored, and the switch snaps back on.
        activity.vehicle(driving(40));
        Button plus = text(root, Button.class, "+");
        for (int i = 0; i < 15; i++) plus.performClick();
        assertTrue(texts(root).contains("+15 мин"));
        text(root, Button.class, "Сохранить").performClick();
        assertEquals("Настройки доступны после остановки", ShadowToast.getTextOfLatestToast());
        assertTrue(clock.isShowing());
        assertFalse(ui().contains(DisplayClock.OFFSET_KEY));
        gps.setChecked(false);
        assertTrue(gps.isChecked());

        // Once stopped, the switch turns GPS sync off and the reference state becomes
        // "gps_disabled". Saving closes the dialog and stores 15.
        activity.vehicle(driving(0));
        gps.setChecked(false);
        assertFalse(GpsClockMonitor.isEnabled(ui()));
        assertEquals("gps_disabled",
                app.getSharedPreferences("gps_time_reference", 0).getString("state", null));
        text(root, Button.class, "Сохранить").performClick();
        assertFalse(clock.isShowing());
        assertEquals(15, ui().getInt(DisplayClock.OFFSET_KEY, 0));
        assertShownTime(unit, 15);
        TimeZone zone = TimeZone.getDefault();
        try {
            // The zone is switched to one with a different raw offset: Tokyo when the current zone
            // is at −10,800,000 ms, otherwise São Paulo. The shown time must still be the current
            // local time plus 15 minutes. finally restores the zone for the other tests.
            TimeZone.setDefault(TimeZone.getTimeZone(
                    zone.getRawOffset() == -10_800_000 ? "Asia/Tokyo" : "America/Sao_Paulo"));
            assertShownTime(unit, 15);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test public void sntpReplyChecks() throws IOException {
        byte[] request = new byte[48];
        request[0] = 0x23;
        putTimestamp(request, 40, 1_700_000_000_123L);
        byte[] good = new byte[48];
        good[0] = 0x24;
        good[1] = 2;
        // The request's transmit timestamp is copied into the reply's originate field at offset
        // 24. Receive and transmit times follow at 32 and 40, 500 and 510 ms past the second.
        System.arraycopy(request, 40, good, 24, 8);
        putTimestamp(good, 32, 1_700_000_000_500L);
        putTimestamp(good, 40, 1_700_000_000_510L);
        DisplayClock.Reference reference =
                SntpClockProbe.readReply(good, 48, request, 1_000L, 1_110L, 20_000);
        // Round trip 110 ms with 10 ms at the server: 100 ms on the network, half added.
        assertEquals(1_700_000_000_560L, reference.unixMillis);
        // The elapsed reference is the 1,110 ms receipt time passed in, not the send time.
        assertEquals(1_110L, reference.elapsedMillis);
        // Seconds below 2^31 belong to the next NTP era (after 2036).
        byte[] nextEra = good.clone();
        // Zeroing the top byte of both timestamps lowers their seconds by topByte × 2^24. The
        // expected value therefore adds 2^32 seconds back and subtracts that amount.
        long topByte = (good[40] & 0xFFL) << 24;
        nextEra[32] = nextEra[40] = 0x00;
        assertEquals(reference.unixMillis + ((1L << 32) - topByte) * 1000L,
                SntpClockProbe.readReply(nextEra, 48, request, 1_000L, 1_110L, 20_000).unixMillis);

        List<Consumer<byte[]>> faults = Arrays.asList(
                reply -> reply[0] = (byte) 0xE4,             // leap 3: unsynchronised
                reply -> reply[0] = 0x14,                    // version 2
                reply -> reply[0] = 0x25,                    // mode 5
                reply -> reply[1] = 0,                       // stratum 0
                reply -> reply[1] = 16,
                reply -> reply[31] ^= 1,                     // originate not echoed
                reply -> Arrays.fill(reply, 32, 40, (byte) 0), // no receive time
                reply -> putTimestamp(reply, 40, 1_700_000_000_400L), // sent before received
                reply -> putTimestamp(reply, 40, 1_700_000_000_612L)); // longer than the trip
        for (Consumer<byte[]> fault : faults) {
            // Each fault works on a fresh clone of the good reply, so only one field is wrong per
            // check.
            byte[] reply = good.clone();
            fault.accept(reply);
            assertRefused(() -> SntpClockProbe.readReply(reply, 48, request, 1_000L, 1_110L, 20_000));
        }
        // A 47-byte reply is refused. So are both 3,100 ms receipts, whether the last argument is
        // 2,000 or 20,000, and a receipt at 900 ms, which is before the 1,000 ms send.
        assertRefused(() -> SntpClockProbe.readReply(good, 47, request, 1_000L, 1_110L, 20_000));
        assertRefused(() -> SntpClockProbe.readReply(good, 48, request, 1_000L, 3_100L, 2_000));
        assertRefused(() -> SntpClockProbe.readReply(good, 48, request, 1_000L, 3_100L, 20_000));
        assertRefused(() -> SntpClockProbe.readReply(good, 48, request, 1_000L, 900L, 20_000));
    }

    @Test public void referenceMatchingRestoreAndOffset() {
        // The reference is at 1,000,000 ms wall and 10,000 ms elapsed. At elapsed 70,000 the
        // expected wall time is 1,060,000, which is accepted within ±5,000 ms, while 5,001 ms off
        // in either direction is refused.
        DisplayClock.Reference plain = new DisplayClock.Reference(1_000_000L, 10_000L);
        assertTrue(plain.matches(1_000_000L + 60_000L + 5_000L, 70_000L));
        assertFalse(plain.matches(1_000_000L + 60_000L + 5_001L, 70_000L));
        assertFalse(plain.matches(1_000_000L + 60_000L - 5_001L, 70_000L));
        // Elapsed times before the reference are refused, and so is a reference with a zero wall
        // time.
        assertFalse(plain.matches(1_000_000L, 9_999L));
        assertFalse(new DisplayClock.Reference(0L, 10_000L).matches(60_000L, 70_000L));
        // Confirmed: 1 ms more per 10 s elapsed, at most 24 s more.
        DisplayClock.Reference confirmed = plain.withConfirmation(true);
        assertSame(confirmed, confirmed.withConfirmation(true));
        // At elapsed 100,000,000, about 10,000 ms of extra tolerance makes 15,000 ms off
        // acceptable only when confirmed. At 1,000,000,000 the extra tolerance reaches its 24,000
        // ms cap, so 29,000 passes and 29,001 fails.
        assertTrue(confirmed.matches(1_000_000L + 100_000_000L + 15_000L, 100_010_000L));
        assertFalse(plain.matches(1_000_000L + 100_000_000L + 15_000L, 100_010_000L));
        assertTrue(confirmed.matches(1_000_000L + 1_000_000_000L + 29_000L, 1_000_010_000L));
        assertFalse(confirmed.matches(1_000_000L + 1_000_000_000L + 29_001L, 1_000_010_000L));

        DisplayClock.Reference restored =
                DisplayClock.Reference.restore("boot", "boot", 5L, 7L, true, 7L);
        assertEquals(5L, restored.unixMillis);
        assertTrue(restored.previouslyConfirmed);
        assertNull(DisplayClock.Reference.restore("boot", "other", 5L, 7L, true, 7L));
        assertNull(DisplayClock.Reference.restore("", "", 5L, 7L, true, 7L));
        assertNull(DisplayClock.Reference.restore(null, null, 5L, 7L, true, 7L));
        assertNull(DisplayClock.Reference.restore("boot", "boot", 0L, 7L, true, 7L));
        assertNull(DisplayClock.Reference.restore("boot", "boot", 5L, -1L, true, 7L));
        assertNull(DisplayClock.Reference.restore("boot", "boot", 5L, 8L, true, 7L));

        // A 90-minute offset comes out as 3,600,000 ms, which is 60 minutes, while −15 minutes is
        // kept as −900,000 ms. With the flag true the offset is dropped entirely.
        assertEquals(3_600_000L, DisplayClock.forDisplay(0L, false, 90));
        assertEquals(-900_000L, DisplayClock.forDisplay(0L, false, -15));
        assertEquals(0L, DisplayClock.forDisplay(0L, true, 15));
        assertTrue(DisplayClock.Source.MANUAL.permitsOffsetEditing());
        assertTrue(DisplayClock.Source.NTP.permitsOffsetEditing());
        assertFalse(DisplayClock.Source.GPS.permitsOffsetEditing());
        assertFalse(DisplayClock.Source.BLUETOOTH.permitsOffsetEditing());
    }

    @Test public void gpsSampleSpacingAndRmcSentences() {
        long utc = 1_700_000_000_000L;
        GpsTimeConsensus consensus = new GpsTimeConsensus();
        // The first sample only sets a baseline. Each later sample is judged against the one
        // before it, using UTC, the fix's elapsed time, the current elapsed time and the listen
        // start.
        assertFalse(consensus.accept(utc, 10_000L, 10_000L, 0L));              // baseline
        assertTrue(consensus.accept(utc + 1_000L, 11_000L, 11_000L, 0L));
        assertFalse(consensus.accept(utc + 1_200L, 11_200L, 11_200L, 0L));     // under 250 ms
        assertFalse(consensus.accept(utc + 6_400L, 16_400L, 16_400L, 0L));     // over 5 s
        assertFalse(consensus.accept(utc + 8_000L, 17_400L, 17_400L, 0L));     // cadence off 600
        assertTrue(consensus.accept(utc + 8_900L, 18_300L, 18_300L, 0L));      // 900 vs 900
        assertFalse(consensus.accept(utc + 8_800L, 19_300L, 19_300L, 0L));     // UTC went back
        assertFalse(consensus.accept(utc + 9_800L, 19_400L, 24_500L, 0L));     // older than 5 s
        assertFalse(consensus.accept(utc + 9_800L, 20_300L, 20_300L, 20_500L)); // before listen
        // reset clears the baseline, so the next sample again returns false and the one after can
        // confirm.
        consensus.reset();
        assertFalse(consensus.accept(utc + 10_800L, 21_300L, 21_300L, 0L));
        assertTrue(consensus.accept(utc + 11_800L, 22_300L, 22_300L, 0L));

        String body = "GPRMC,123519.25,A,4807.038,N,01131.000,E,022.4,084.4,230324,003.1,W,A";
        // The GP and GN talker prefixes give the same UTC with centiseconds. Another talker,
        // status V, mode N and the two altered dates all yield −1.
        assertEquals(1_711_197_319_250L, GpsTimeConsensus.rmcUtc(nmea(body)));
        assertEquals(1_711_197_319_250L, GpsTimeConsensus.rmcUtc(nmea(body.replace("GP", "GN"))));
        assertEquals(-1L, GpsTimeConsensus.rmcUtc(nmea(body.replace("GP", "XX"))));
        assertEquals(-1L, GpsTimeConsensus.rmcUtc(nmea(body.replace(",A,4807", ",V,4807"))));
        assertEquals(-1L, GpsTimeConsensus.rmcUtc(nmea(body.replace(",W,A", ",W,N"))));
        assertEquals(-1L, GpsTimeConsensus.rmcUtc(nmea(body.replace("230324", "231324"))));
        assertEquals(-1L, GpsTimeConsensus.rmcUtc(nmea(body.replace("230324", "230319"))));
        // Without the asterisk, with the speed changed under the old checksum, or with 100 extra
        // empty fields under a correct checksum, the sentence is refused.
        assertEquals(-1L, GpsTimeConsensus.rmcUtc(nmea(body).replace('*', '#')));
        String sum = nmea(body).substring(nmea(body).length() - 2);
        assertEquals(-1L, GpsTimeConsensus.rmcUtc("$" + body.replace("022.4", "022.5") + "*" + sum));
        assertEquals(-1L, GpsTimeConsensus.rmcUtc(nmea(body + ",".repeat(100))));
    }

    @Test public void phoneWireParsingAndApplying() throws IOException {
        String nonce = PhoneClockWire.challenge(new SecureRandom());
        assertTrue(nonce.matches("[0-9a-f]{32}"));
        PhoneClockWire.Sample sample = PhoneClockWire.parse(
                "WELT1 TIME " + nonce + " 1700000000000 Europe/Moscow", nonce, 301L);
        assertEquals(1_700_000_000_150L, sample.utcAtReceipt);
        assertEquals("Europe/Moscow", sample.zone);
        for (String reply : new String[] {
                "WELT1 TIME " + nonce.replace(nonce.charAt(0), 'x') + " 1700000000000 UTC",
                "WELT1 TIME " + nonce + " 1700000000000 UTC ",
                "WELT1 TIME " + nonce + " 1700000000000",
                "WELT1 TIME " + nonce + " 170000000000 UTC",
                "WELT1 TIME " + nonce + " 1700000000000 Europe/Moscow;",
                "WELT2 TIME " + nonce + " 1700000000000 UTC"}) {
            // The refused replies have a changed nonce, a trailing space, a missing zone, a
            // 12-digit time, a zone with a semicolon, or another protocol tag.
            assertRefused(() -> PhoneClockWire.parse(reply, nonce, 10L));
        }
        // A 10 ms round trip is accepted and 5,001 ms is refused.
        assertRefused(() -> PhoneClockWire.parse(
                "WELT1 TIME " + nonce + " 1700000000000 UTC", nonce, 5_001L));
        // read returns one line without its newline. A line of 160 characters is accepted, while
        // 161 characters or a carriage return is refused.
        assertEquals("WELT1 OK", PhoneClockWire.read(stream("WELT1 OK\nrest")));
        assertEquals(160, PhoneClockWire.read(stream("x".repeat(160) + "\n")).length());
        assertRefused(() -> PhoneClockWire.read(stream("x".repeat(161) + "\n")));
        assertRefused(() -> PhoneClockWire.read(stream("WELT1 OK\r\n")));
        // EOFException is itself an IOException, so assertRefused could not tell it apart. The
        // explicit catch requires a missing newline to end in exactly that exception.
        try {
            PhoneClockWire.read(stream("WELT1 OK"));
            fail();
        } catch (EOFException expected) {
        }

        // PhoneClockSync refuses stale, unknown-zone and unauthorised samples, and a time that a
        // matching network reference contradicts; it moves a clock that is off.
        long[] wall = {System.currentTimeMillis()};
        // The one-element array lets the anonymous WallClock both read and move the test's wall
        // time.
        PhoneClockSync.WallClock clock = new PhoneClockSync.WallClock() {
            @Override public long read() { return wall[0]; }
            @Override public boolean set(long utc) { wall[0] = utc; return true; }
        };
        PhoneClockSync sync = new PhoneClockSync(app, clock);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        long now = SystemClock.elapsedRealtime();
        String zone = TimeZone.getDefault().getID();
        // Each check changes one condition at a time: no permission, a sample 5,001 ms old, and an
        // unknown zone.
        assertFalse(sync.apply(wall[0] + 10_000L, now, zone));                 // no SET_TIME
        shadowOf(app).grantPermissions(Manifest.permission.SET_TIME);
        assertFalse(sync.apply(wall[0] + 10_000L, now - 5_001L, zone));        // too old
        assertFalse(sync.apply(wall[0] + 10_000L, now, "Mars/Olympus"));
        // A confirmed network reference saved at the current wall and elapsed time makes a phone
        // time 10,000 ms ahead a contradiction, outside the 5,000 ms match window. The later 1,000
        // ms difference stays inside that window and is applied.
        BootClockReference.save(app.getSharedPreferences("ntp_reference", 0),
                new DisplayClock.Reference(wall[0], now, true));
        assertFalse(sync.apply(wall[0] + 10_000L, now, zone));
        // A clock 1 s off is moved to the phone's time through the WallClock.
        long phoneTime = wall[0] + 1_000L;
        assertTrue(sync.apply(phoneTime, now, zone));
        assertEquals(phoneTime, wall[0]);
        assertTrue(sync.confirmed(wall[0], now));
    }

    /** Opens settings CLOCK, which starts under the manual offset. */
    private static Dialog openClock(HeadUnit unit) {
        openSetting(unit.activity.get(), SettingsMenuV2.Item.CLOCK);
        // The dialog must start under the manual offset, which every clock scenario uses as its
        // starting point.
        assertTrue(texts(content(latest())).contains("Действует ручная поправка"));
        return latest();
    }

    private static void fix(LocationManager locations, long utc) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setTime(utc);
        // The elapsed nanos are taken at the moment of simulation, so each fix counts as fresh and
        // after the listen start.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
    }

    /** After the next 1 s tick the dashboard draws the time and date of now plus the offset. */
    private static void assertShownTime(HeadUnit unit, int offsetMinutes) {
        // The two instants bracket the one-second tick, so either minute is accepted if the clock
        // rolls over. The date is taken from the later instant and capitalised with Russian rules.
        long before = System.currentTimeMillis() + offsetMinutes * 60_000L;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> texts = Arrays.asList(drawn(dashboard(unit.activity.get())).split("\n"));
        long after = System.currentTimeMillis() + offsetMinutes * 60_000L;
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SimpleDateFormat date = new SimpleDateFormat("EEEE, d MMMM", new Locale("ru"));
        String day = date.format(after);
        assertTrue(texts.toString(), texts.contains(time.format(before))
                || texts.contains(time.format(after)));
        assertTrue(texts.toString(), texts.contains(day.substring(0, 1)
                .toUpperCase(new Locale("ru")) + day.substring(1)));
    }

    private static String nmea(String body) {
        // The NMEA checksum is the XOR of every character between '$' and '*', written as two
        // upper-case hex digits.
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("$%s*%02X", body, sum);
    }

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** An NTP timestamp: seconds since 1900 and a 32-bit fraction, rounded up. */
    private static void putTimestamp(byte[] buffer, int offset, long unixMillis) {
        // 2,208,988,800 is the number of seconds from 1900 to 1970. The fraction is milliseconds ×
        // 2^32 / 1000, rounded up, so 123 ms becomes (123 × 2^32 + 999) / 1000.
        long seconds = unixMillis / 1000L + 2_208_988_800L;
        long fraction = ((unixMillis % 1000L << 32) + 999L) / 1000L;
        for (int i = 0; i < 8; i++) {
            // Bytes 0–3 hold the seconds and bytes 4–7 the fraction, each big-endian.
            buffer[offset + i] = (byte) ((i < 4 ? seconds : fraction) >>> (8 * (3 - i % 4)));
        }
    }

    /**
     * Lets lambdas that throw the checked IOException be handed to assertRefused.
     */
    private interface Call {
        void run() throws IOException;
    }

    private static void assertRefused(Call call) {
        try {
            // Any IOException counts as a refusal. A normal return fails with "accepted".
            call.run();
            fail("accepted");
        } catch (IOException expected) {
        }
    }
}
