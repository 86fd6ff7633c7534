/*
 * Turns successive vehicle telemetry samples into one-shot alert cues for overspeed, low battery,
 * low tires and fuel level. Each update call first computes the speed level, which keeps no state.
 * It then runs one step per category, and each step compares the new sample with state kept from
 * earlier calls, so cues fire on changes rather than on every sample. One instance must see
 * samples in time order, because arming flags, the last fuel level and speed-cue timing carry over
 * between calls. The static enabled and relevant checks say whether a condition holds right now,
 * without touching that state.
 */
package com.minetor.launcher.vehicle;

import java.util.Arrays;
import java.util.EnumSet;

public final class VehicleAlertPolicy {
    public enum Cue {SPEED_1, SPEED_2, BATTERY_10, BATTERY_20, TIRES, FUEL_LOW, FUEL_EMPTY}

    private static final double NORMAL_PRESSURE_MIN_KPA = 200.0;
    /**
     * Per-wheel low flags from the last valid reading, indexed 0–3 like the pressure array; a cue
     * fires only when a flag goes from false to true.
     */
    private final boolean[] lowWheels = new boolean[4];
    private boolean haveSoc;
    /**
     * A battery threshold can fire only after SOC has been above it; each flag is cleared at or
     * below its threshold and set again at one percent above it.
     */
    private boolean battery10Armed;
    private boolean battery20Armed;
    /**
     * Fuel level from the previous ready sample; it is null after a reset, so the next reading
     * never cues.
     */
    private Integer lastFuel;
    private int lastSpeedLevel;
    private long lastSpeedCueMs;

    /**
     * Fuel runs before the null check because that step is what clears lastFuel when the sample is
     * missing; battery arming stays as it is while power mode is 0.
     */
    public Result update(VehicleState state, AlertConfig config, long nowMs) {
        Result result = new Result(speedLevel(state, config));
        updateFuel(state, config, result.cues);
        if (state == null) return result;

        updateSpeed(state, config, nowMs, result);
        updateTires(state, config, result.cues);
        if (!ignitionOff(state)) updateBattery(state, config, result.cues);
        return result;
    }

    public static int speedLevel(VehicleState state, AlertConfig config) {
        // Rounding decides the boundary: with firstKmh 60, 60.4 rounds to 60 and gives 0, while
        // 60.5 rounds to 61 and gives 1; level 2 is tested first, so it wins when both limits are
        // passed.
        if (state == null || ignitionOff(state) || !validSpeed(state.speedKmh)) return 0;
        long speed = Math.round(state.speedKmh);
        if (config.secondEnabled && speed > config.secondKmh) return 2;
        if (config.firstEnabled && speed > config.firstKmh) return 1;
        return 0;
    }

    public long nextSpeedCueMs(AlertConfig config) {
        // -1 means no speed level is active, so nothing is scheduled; a level 2 cue at 100000 ms
        // with a 30 s repeat gives 130000.
        if (lastSpeedLevel == 0) return -1L;
        return lastSpeedCueMs + repeatMs(lastSpeedLevel, config);
    }

    private static long repeatMs(int level, AlertConfig config) {
        return (level == 2 ? config.secondRepeatSeconds : config.firstRepeatSeconds) * 1000L;
    }

    private void updateSpeed(VehicleState state, AlertConfig config, long nowMs, Result result) {
        int level = result.speedLevel;
        if (level == 0) {
            // An invalid speed reading keeps the last level while any speed alert is enabled
            if (ignitionOff(state) || validSpeed(state.speedKmh)
                    || !config.firstEnabled && !config.secondEnabled) lastSpeedLevel = 0;
            return;
        }
        // A rise cues at once, and holding the same level cues once the repeat interval has
        // passed. A drop cues nothing but restarts the timer: after level 2 at 0 ms and a drop to
        // 1 at 5000 ms with a 10 s repeat, the next SPEED_1 comes at 15000 ms.
        boolean risen = level > lastSpeedLevel;
        boolean repeated = level == lastSpeedLevel && nowMs - lastSpeedCueMs >= repeatMs(level, config);
        if (risen || repeated) {
            result.cues.add(level == 2 ? Cue.SPEED_2 : Cue.SPEED_1);
            lastSpeedCueMs = nowMs;
        } else if (level < lastSpeedLevel) lastSpeedCueMs = nowMs;
        lastSpeedLevel = level;
    }

    private void updateBattery(VehicleState state, AlertConfig config, EnumSet<Cue> cues) {
        Double soc = state.socPercent;
        if (!validSoc(soc)) return;
        // The first valid SOC only sets the arming flags, so a car that starts already below a
        // threshold gets no alert.
        if (!haveSoc) {
            battery10Armed = soc > 10.0;
            battery20Armed = soc > 20.0;
            haveSoc = true;
            return;
        }
        // A null charging flag counts as not charging. Only one battery cue fires per update: a
        // drop from 25 straight to 9 gives BATTERY_10 alone, or BATTERY_20 when BATTERY_10 is
        // disabled.
        if (!Boolean.TRUE.equals(state.charging)) {
            if (soc <= 10.0 && battery10Armed && config.battery10) cues.add(Cue.BATTERY_10);
            else if (soc <= 20.0 && battery20Armed && config.battery20) cues.add(Cue.BATTERY_20);
        }
        // Arming changes even while charging or with the cue disabled; between 10 and 11 percent
        // the flag keeps its value, so a reading hovering at the threshold cannot fire again.
        if (soc <= 10.0) battery10Armed = false; else if (soc >= 11.0) battery10Armed = true;
        if (soc <= 20.0) battery20Armed = false; else if (soc >= 21.0) battery20Armed = true;
    }

    private void updateFuel(VehicleState state, AlertConfig config, EnumSet<Cue> cues) {
        if (state == null || !state.isReady() || ignitionOff(state) || !state.equipment.hasFuelHeater) {
            lastFuel = null;
            return;
        }
        Integer fuel = state.fuelLevel;
        // Out-of-range readings are skipped and leave lastFuel as it was.
        if (fuel == null || fuel < 0 || fuel > 2) return;
        // Any change into 1 or 0 cues, so going from 2 to 0 gives only FUEL_EMPTY, and going from
        // 0 to 1 gives FUEL_LOW.
        if (lastFuel != null && !lastFuel.equals(fuel)) {
            if (fuel == 1 && config.fuelLow) cues.add(Cue.FUEL_LOW);
            if (fuel == 0 && config.fuelEmpty) cues.add(Cue.FUEL_EMPTY);
        }
        lastFuel = fuel;
    }

    private void updateTires(VehicleState state, AlertConfig config, EnumSet<Cue> cues) {
        // Flags are cleared when power mode is 0, TPMS is absent, or a known powertrain mode is
        // not 2; an unknown mode returns below and freezes them.
        if (ignitionOff(state) || !state.equipment.hasTpms || state.powertrainModeRaw != null
                && state.powertrainModeRaw != 2) {
            Arrays.fill(lowWheels, false);
            return;
        }
        if (state.powertrainModeRaw == null) return;
        for (int i = 0; i < lowWheels.length; i++) {
            // An invalid or faulted wheel keeps its previous flag; several wheels going low in one
            // update still add a single TIRES, because the EnumSet holds each cue once.
            if (!validPressure(state, i)) continue;
            boolean low = state.tirePressureKpa[i] < NORMAL_PRESSURE_MIN_KPA;
            if (low && !lowWheels[i] && config.tiresLow) cues.add(Cue.TIRES);
            lowWheels[i] = low;
        }
    }

    public static boolean enabled(Cue cue, AlertConfig config) {
        // The switch expression has no default, so a new Cue constant must get a case here or the
        // code does not compile.
        return switch (cue) {
            case SPEED_1 -> config.firstEnabled;
            case SPEED_2 -> config.secondEnabled;
            case BATTERY_10 -> config.battery10;
            case BATTERY_20 -> config.battery20;
            case TIRES -> config.tiresLow;
            case FUEL_LOW -> config.fuelLow;
            case FUEL_EMPTY -> config.fuelEmpty;
        };
    }

    /**
     * Unlike update, this judges the current sample alone, with no history or arming.
     */
    public static boolean relevant(Cue cue, VehicleState state, AlertConfig config, int speedLevel) {
        if (state == null || !enabled(cue, config) || ignitionOff(state)) return false;
        return switch (cue) {
            case SPEED_1 -> speedLevel == 1;
            case SPEED_2 -> speedLevel == 2;
            // BATTERY_20 covers above 10 up to 20 percent, and also 10 and below when BATTERY_10
            // is disabled, which matches the else-if order in updateBattery.
            case BATTERY_10, BATTERY_20 -> validSoc(state.socPercent)
                    && !Boolean.TRUE.equals(state.charging)
                    && (cue == Cue.BATTERY_10 ? state.socPercent <= 10.0
                    : state.socPercent <= 20.0 && (state.socPercent > 10.0 || !config.battery10));
            case TIRES -> state.equipment.hasTpms && Integer.valueOf(2).equals(state.powertrainModeRaw)
                    && anyLow(state);
            case FUEL_LOW, FUEL_EMPTY -> state.isReady() && state.equipment.hasFuelHeater
                    && state.fuelLevel != null
                    && state.fuelLevel == (cue == Cue.FUEL_LOW ? 1 : 0);
        };
    }

    private static boolean anyLow(VehicleState state) {
        for (int i = 0; i < state.tirePressureKpa.length; i++) {
            if (validPressure(state, i) && state.tirePressureKpa[i] < NORMAL_PRESSURE_MIN_KPA) return true;
        }
        return false;
    }

    private static boolean ignitionOff(VehicleState state) {
        return Integer.valueOf(0).equals(state.powerModeRaw);
    }

    private static boolean validSpeed(Double speed) {
        // Bounds are inclusive, and NaN fails both comparisons.
        return speed != null && speed >= 0.0 && speed <= 360.0;
    }

    private static boolean validSoc(Double soc) {
        return soc != null && soc >= 0.0 && soc <= 100.0;
    }

    /**
     * NaN fails the greater-than test, so it counts as invalid, along with null, zero, negative
     * and infinite readings.
     */
    private static boolean validPressure(VehicleState state, int wheel) {
        Double pressure = state.tirePressureKpa[wheel];
        return !Boolean.TRUE.equals(state.tireCommunicationFault[wheel])
                && pressure != null && pressure > 0.0 && !pressure.isInfinite();
    }

    /**
     * cues holds only what fired in this call; speedLevel is reported even when no speed cue was
     * added.
     */
    public static final class Result {
        public final int speedLevel;
        public final EnumSet<Cue> cues = EnumSet.noneOf(Cue.class);
        private Result(int speedLevel) { this.speedLevel = speedLevel; }
    }
}
