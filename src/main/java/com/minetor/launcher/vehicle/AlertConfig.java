/*
 * Immutable alert settings with factory defaults and static range checks. The constructor stores
 * values exactly as given, so callers must apply validThresholds and validRepeat themselves before
 * building one.
 */
package com.minetor.launcher.vehicle;

/**
 * Speed warnings use two speed thresholds, each with its own optional periodic
 * repetition, plus switches for battery, tyre and fuel warnings.
 */
public final class AlertConfig {
    public static final int MIN_SPEED = 1, MAX_SPEED = 300;
    public static final int MIN_REPEAT = 1, MAX_REPEAT = 3600;

    public final boolean firstEnabled, secondEnabled;
    public final int firstKmh, firstRepeatSeconds, secondKmh, secondRepeatSeconds;
    public final boolean battery10, battery20, tiresLow, fuelLow, fuelEmpty;

    public AlertConfig(boolean firstEnabled, int firstKmh, int firstRepeatSeconds,
            boolean secondEnabled, int secondKmh, int secondRepeatSeconds,
            boolean battery10, boolean battery20, boolean tiresLow, boolean fuelLow,
            boolean fuelEmpty) {
        this.firstEnabled = firstEnabled; this.firstKmh = firstKmh;
        this.firstRepeatSeconds = firstRepeatSeconds;
        this.secondEnabled = secondEnabled; this.secondKmh = secondKmh;
        this.secondRepeatSeconds = secondRepeatSeconds;
        this.battery10 = battery10; this.battery20 = battery20;
        this.tiresLow = tiresLow; this.fuelLow = fuelLow; this.fuelEmpty = fuelEmpty;
    }

    /**
     * The defaults keep both speed alerts off, with thresholds of 60 and 90 repeating every 15 and
     * 5 seconds, and turn every battery, tyre and fuel switch on.
     */
    private static final AlertConfig DEFAULTS = new AlertConfig(
            false, 60, 15, false, 90, 5, true, true, true, true, true);

    public static AlertConfig defaults() { return DEFAULTS; }

    /**
     * The first threshold must be strictly below the second. For example, 60 and 90 pass, 90 and
     * 90 fail, and 0 and 90 fail because 0 is below MIN_SPEED.
     */
    public static boolean validThresholds(int first, int second) {
        return MIN_SPEED <= first && first < second && second <= MAX_SPEED;
    }

    public static boolean validRepeat(int seconds) {
        return MIN_REPEAT <= seconds && seconds <= MAX_REPEAT;
    }
}
