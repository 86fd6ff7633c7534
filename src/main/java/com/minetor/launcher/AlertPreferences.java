/*
 * Builds an AlertConfig for speed, battery, tire and fuel alerts from SharedPreferences, taking
 * each value from AlertConfig.defaults() when no value is stored. The two speed thresholds are
 * checked as a pair and each repeat interval on its own, so stored values that fail validation
 * never reach the config. isAlertKey lets callers recognise any key in this group by its shared
 * prefix.
 */
package com.minetor.launcher;

import android.content.SharedPreferences;

import com.minetor.launcher.vehicle.AlertConfig;

final class AlertPreferences {
    /**
     * Every key below starts with this prefix, so isAlertKey matches all of them and any other key
     * that begins with it.
     */
    private static final String PREFIX = "sound_alert_";
    static final String FIRST_ENABLED = PREFIX + "first_enabled";
    static final String FIRST_KMH = PREFIX + "first_kmh";
    static final String FIRST_REPEAT = PREFIX + "first_repeat_s";
    static final String SECOND_ENABLED = PREFIX + "second_enabled";
    static final String SECOND_KMH = PREFIX + "second_kmh";
    static final String SECOND_REPEAT = PREFIX + "second_repeat_s";
    static final String BATTERY_20 = PREFIX + "battery_20";
    static final String BATTERY_10 = PREFIX + "battery_10";
    static final String TIRES_LOW = PREFIX + "tires_low";
    static final String FUEL_LOW = PREFIX + "fuel_low";
    static final String FUEL_EMPTY = PREFIX + "fuel_empty";

    private AlertPreferences() {}

    /**
     * Returns false for a null key instead of throwing.
     */
    static boolean isAlertKey(String key) { return key != null && key.startsWith(PREFIX); }

    static AlertConfig read(SharedPreferences preferences) {
        AlertConfig defaults = AlertConfig.defaults();
        int firstKmh = preferences.getInt(FIRST_KMH, defaults.firstKmh);
        int secondKmh = preferences.getInt(SECOND_KMH, defaults.secondKmh);
        // Both thresholds revert together: if either stored value fails the pair check, neither is
        // kept, so a stored value is never mixed with a default.
        if (!AlertConfig.validThresholds(firstKmh, secondKmh)) {
            firstKmh = defaults.firstKmh;
            secondKmh = defaults.secondKmh;
        }
        // Arguments follow the AlertConfig constructor order, where battery10 comes before
        // battery20, the reverse of the key declarations above.
        return new AlertConfig(
                preferences.getBoolean(FIRST_ENABLED, defaults.firstEnabled), firstKmh,
                repeat(preferences, FIRST_REPEAT, defaults.firstRepeatSeconds),
                preferences.getBoolean(SECOND_ENABLED, defaults.secondEnabled), secondKmh,
                repeat(preferences, SECOND_REPEAT, defaults.secondRepeatSeconds),
                preferences.getBoolean(BATTERY_10, defaults.battery10),
                preferences.getBoolean(BATTERY_20, defaults.battery20),
                preferences.getBoolean(TIRES_LOW, defaults.tiresLow),
                preferences.getBoolean(FUEL_LOW, defaults.fuelLow),
                preferences.getBoolean(FUEL_EMPTY, defaults.fuelEmpty));
    }

    /**
     * Each interval falls back on its own: an invalid stored first interval becomes its default
     * while a valid second interval is kept.
     */
    private static int repeat(SharedPreferences preferences, String key, int fallback) {
        int value = preferences.getInt(key, fallback);
        return AlertConfig.validRepeat(value) ? value : fallback;
    }
}
