/*
 * Checks a remote time sample (a UTC value plus the elapsed-realtime moment it was taken) and, if
 * it passes, sets the device wall clock and time zone and then records a confirmed reference. The
 * reference is loaded from a private SharedPreferences store when the object is built. It is
 * replaced only after a successful apply, so confirmed() always answers against the last verified
 * sample. WallClock wraps reading and setting the clock, and the second constructor accepts
 * another implementation of it. Every failure, including a missing permission or a runtime
 * exception, comes back as false instead of being thrown.
 */
package com.minetor.launcher;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.TimeZone;

final class PhoneClockSync {
    interface WallClock {
        long read();
        boolean set(long utc);
    }

    /**
     * Accepted range for remoteUtc; the upper check subtracts the sample age, so receiptUtc can
     * never exceed LATEST.
     */
    private static final long EARLIEST = 1_577_836_800_000L;
    private static final long LATEST = 2_147_483_647_999L;
    /**
     * Largest allowed gap, in milliseconds, between the sample's elapsed stamp and its receipt.
     */
    private static final int MAX_SAMPLE_AGE_MS = 5_000;
    private static final String STORE = "bluetooth_time_reference";
    private static final WallClock ANDROID_CLOCK = new WallClock() {
        @Override
        public long read() {
            return System.currentTimeMillis();
        }

        @Override
        public boolean set(long utc) {
            return SystemClock.setCurrentTimeMillis(utc);
        }
    };

    private final Context context;
    private final WallClock clock;
    private final SharedPreferences cache;
    /**
     * confirmed reads this once into a local; volatile makes the replacement done in apply visible
     * to other threads.
     */
    private volatile DisplayClock.Reference reference;

    PhoneClockSync(Context context) {
        this(context, ANDROID_CLOCK);
    }

    PhoneClockSync(Context context, WallClock clock) {
        // Only the application context is kept, so the object holds no Activity.
        this.context = context.getApplicationContext();
        this.clock = clock;
        cache = this.context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        reference = BootClockReference.read(cache);
    }

    /**
     * Reads the stored reference without building an instance.
     */
    static DisplayClock.Reference atStartup(Context context) {
        return BootClockReference.read(context.getSharedPreferences(STORE, Context.MODE_PRIVATE));
    }

    boolean confirmed(long wallClock, long elapsedRealtime) {
        DisplayClock.Reference current = reference;
        return current != null && current.matches(wallClock, elapsedRealtime);
    }

    // A clock that already matches the network reference is not moved to a time that
    // reference rejects.
    boolean apply(long remoteUtc, long remoteElapsed, String zone) {
        // remoteElapsed is compared with this device's elapsed realtime, so age is how long ago
        // the sample was taken. For example, remoteElapsed 10_000 received at 12_000 gives an age
        // of 2_000, which is within the 5_000 limit. A negative age, an unknown zone ID or an
        // out-of-range UTC is rejected before anything changes.
        long receivedAt = SystemClock.elapsedRealtime();
        long age = receivedAt - remoteElapsed;
        if (remoteElapsed < 0 || age < 0 || age > MAX_SAMPLE_AGE_MS
                || remoteUtc < EARLIEST || remoteUtc > LATEST - age || zone == null
                || !Arrays.asList(TimeZone.getAvailableIDs()).contains(zone)) {
            return false;
        }
        // Carries the sample forward to the moment of receipt; in the example above this is
        // remoteUtc + 2_000.
        long receiptUtc = remoteUtc + age;
        long currentUtc = clock.read();
        DisplayClock.Reference currentReference = NetworkClockMonitor.atStartup(context);
        if (currentReference != null && currentReference.matches(currentUtc, receivedAt)
                && !currentReference.matches(receiptUtc, receivedAt)) return false;
        AlarmManager alarms =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The zone is changed only when it differs from the process default, so AlarmManager and
        // SET_TIME_ZONE are required only in that case.
        boolean changeZone = !zone.equals(TimeZone.getDefault().getID());
        if (context.checkSelfPermission(android.Manifest.permission.SET_TIME)
                != PackageManager.PERMISSION_GRANTED
                || (changeZone && (alarms == null || context.checkSelfPermission(
                        android.Manifest.permission.SET_TIME_ZONE)
                        != PackageManager.PERMISSION_GRANTED))) return false;
        try {
            // The clock is written only when it is off by more than 250 ms. A 200 ms difference
            // leaves the clock untouched, but the sample still goes through verification.
            if (Math.abs(currentUtc - receiptUtc) > 250
                    && !clock.set(receiptUtc)) return false;
            if (changeZone) {
                alarms.setTimeZone(zone);
                // Clearing the default makes TimeZone.getDefault read the system zone again, and
                // the zone check below depends on that.
                TimeZone.setDefault(null);
            }
            // Re-read after the update and check that the clock now shows remoteUtc advanced
            // by the elapsed time since the sample was received.
            long verifiedElapsed = SystemClock.elapsedRealtime();
            long verifiedUtc = remoteUtc + verifiedElapsed - remoteElapsed;
            if (!zone.equals(TimeZone.getDefault().getID())
                    || Math.abs(clock.read() - verifiedUtc) > 1_500) return false;
            // Stores the original sample with its elapsed stamp, not the receipt time.
            DisplayClock.Reference confirmed = new DisplayClock.Reference(
                    remoteUtc, remoteElapsed, true);
            BootClockReference.save(cache, confirmed);
            reference = confirmed;
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
