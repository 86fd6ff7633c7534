/*
 * Persists a DisplayClock.Reference in shared preferences, tagged with the kernel boot id read
 * once at class load. read passes the current and stored boot ids, the stored values and the
 * current elapsedRealtime to Reference.restore.
 */
package com.minetor.launcher;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

final class BootClockReference {
    /**
     * This is null when the file is unreadable or malformed.
     */
    private static final String BOOT_ID = readBootId();

    static String bootId() {
        return BOOT_ID;
    }

    static DisplayClock.Reference read(SharedPreferences prefs) {
        return DisplayClock.Reference.restore(BOOT_ID,
            prefs.getString("boot", null),
            prefs.getLong("utc", 0L),
            prefs.getLong("elapsed", -1L),
            prefs.getBoolean("confirmed", false),
            SystemClock.elapsedRealtime());
    }

    static void save(SharedPreferences prefs, DisplayClock.Reference ref) {
        // Nothing is saved without a boot id, since the elapsed value could not be tied to a boot.
        if (BOOT_ID == null) return;
        prefs.edit()
            .putString("boot", BOOT_ID)
            .putLong("utc", ref.unixMillis)
            .putLong("elapsed", ref.elapsedMillis)
            .putBoolean("confirmed", ref.previouslyConfirmed)
            .apply();
    }

    private static String readBootId() {
        try (BufferedReader reader = new BufferedReader(
            new FileReader("/proc/sys/kernel/random/boot_id"))) {
            String value = reader.readLine();
            // 36 characters is the length of canonical UUID text. Parsing rejects malformed
            // values, which are caught below, and toString gives the value in a normalized form.
            return value == null || value.length() != 36
                ? null
                : UUID.fromString(value).toString();
        } catch (IOException | IllegalArgumentException | SecurityException ignored) {
            return null;
        }
    }
}
