/*
 * Turns a stored mode, a system range reading, a manual factor and battery and consumption inputs
 * into a range Result with a status text. SYSTEM passes the system value through, MANUAL scales
 * it, and AUTO divides available energy by the mean of a 51-entry consumption history. Bad
 * configuration throws; missing or implausible data instead yields a Result whose rangeKm is null.
 * The class is stateless, so every call is independent.
 */
package com.minetor.launcher.vehicle;

public final class RangeEstimator {
    public static final double DEFAULT_NOMINAL_CAPACITY_KWH = 52.71;
    public static final int DEFAULT_WINDOW_KM = 50;
    private static final int MAX_RANGE_KM = 10_000;

    public enum Mode { SYSTEM, MANUAL, AUTO }

    private RangeEstimator() { }

    /**
     * Bounds are inclusive, so 0 and 1 both pass; NaN and infinities fail through finite.
     */
    public static boolean validManualFactor(double value) {
        return finite(value) && value >= 0d && value <= 1d;
    }

    public static boolean validWindow(int value) {
        // Only these three windows are accepted, and evaluate throws IllegalArgumentException for
        // any other.
        return value == 10 || value == DEFAULT_WINDOW_KM || value == 100;
    }

    /**
     * A null box fails before unboxing, so no NullPointerException can occur; the accepted range
     * is 1 to 200 inclusive.
     */
    public static boolean validNominalCapacity(Double value) {
        return value != null && finite(value) && value >= 1d && value <= 200d;
    }

    /**
     * A null or unknown name gives SYSTEM instead of throwing; valueOf is case-sensitive, so
     * "auto" also falls back to SYSTEM.
     */
    public static Mode modeOrSystem(String stored) {
        try {
            return stored == null ? Mode.SYSTEM : Mode.valueOf(stored);
        } catch (IllegalArgumentException ignored) {
            return Mode.SYSTEM;
        }
    }

    /**
     * rangeKm is null whenever no figure could be produced, and estimated is true only on AUTO
     * paths that produced a number. The energy, bin and health fields stay null, zero or false
     * outside AUTO.
     */
    public static final class Result {
        public final Integer rangeKm;
        public final boolean estimated;
        public final String status;
        public final Double availableEnergyKwh;
        public final Double consumptionKwhPer100Km;
        public final int positiveBins;
        public final int ignoredZeroBins;
        public final boolean healthAdjusted;

        private Result(Integer rangeKm, boolean estimated, String status,
                Double available, Double consumption, int positive, int zero, boolean healthAdjusted) {
            this.rangeKm = rangeKm;
            this.estimated = estimated;
            this.status = status;
            this.availableEnergyKwh = available;
            this.consumptionKwhPer100Km = consumption;
            this.positiveBins = positive;
            this.ignoredZeroBins = zero;
            this.healthAdjusted = healthAdjusted;
        }
    }

    /**
     * Exactly one of error and mean ends up non-null; the counts are valid only up to the point
     * where inspection stopped.
     */
    private static final class History {
        String error;
        Double mean;
        int positive;
        int zeroes;
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static boolean percent(Double value) {
        return value != null && finite(value) && value >= 0d && value <= 100d;
    }

    /**
     * The input must have exactly 51 entries, each in 0 to 0xffff exclusive, and one bad entry
     * rejects the whole array. Zeros are counted but left out of the mean, at least three positive
     * entries are required, and a mean below 1 is rejected.
     */
    private static History inspect(int[] values) {
        History result = new History();
        if (values == null || values.length != 51) {
            result.error = "нет штатной истории расхода";
            return result;
        }
        long sum = 0;
        for (int value : values) {
            if (value < 0 || value >= 0xffff) {
                result.error = "некорректная штатная история";
                return result;
            }
            if (value == 0) {
                result.zeroes++;
            } else {
                result.positive++;
                sum += value;
            }
        }
        if (result.positive < 3) {
            result.error = "мало истории расхода";
            return result;
        }
        // For example, 48 zeros plus 140, 150 and 160 give sum 450 over 3 positives, so the mean
        // is 150.
        double mean = sum / (double) result.positive;
        if (!finite(mean) || mean < 1d) {
            result.error = "расход недостаточен для оценки";
        } else {
            result.mean = mean;
        }
        return result;
    }

    /**
     * Returns null whenever inspect reports any error.
     */
    public static Double positiveHistoryAverage(int[] values) {
        return inspect(values).mean;
    }

    public static Result evaluate(Mode mode, Integer systemRangeKm, double manualFactor,
            Double nominalCapacityKwh, Double soc, Double soh, int windowKm, int[] history) {
        // Invalid settings are caller errors and throw, while gaps in vehicle data are reported in
        // the Result.
        if (mode == null || !validManualFactor(manualFactor) || !validWindow(windowKm)) {
            throw new IllegalArgumentException("Range configuration");
        }
        // A negative system value, or one above 10 000, is treated as absent, the same as null.
        Integer system = systemRangeKm == null || systemRangeKm < 0 || systemRangeKm > MAX_RANGE_KM
                ? null : systemRangeKm;
        if (mode == Mode.SYSTEM) {
            return new Result(system, false, system == null ? "Нет штатного запаса хода"
                    : "Штатный запас хода", null, null, 0, 0, false);
        }
        if (mode == Mode.MANUAL) {
            // The small epsilon stops binary rounding from leaving a product just below a whole
            // number, so 300 × 0.85 floors to 255 and not 254.
            Integer manual = system == null ? null : (int) Math.floor(system * manualFactor + 1.0e-9);
            return new Result(manual, false, system == null ? "Ручной режим: нет штатного значения"
                    : "Ручная поправка к штатному значению", null, null, 0, 0, false);
        }
        if (!validNominalCapacity(nominalCapacityKwh)) {
            return new Result(null, false, "Авто: укажите номинальную ёмкость АКБ", null, null, 0, 0, false);
        }
        if (!percent(soc)) {
            return new Result(null, false, "Авто: нет достоверного SOC", null, null, 0, 0, false);
        }

        boolean reliableHealth = percent(soh);
        // A missing or out-of-range SOH counts as full health, and the status then carries a
        // suffix saying so.
        double usableFraction = reliableHealth ? soh / 100d : 1d;
        // For example, 52.71 kWh at SOC 80 and SOH 90 gives 52.71 × 0.8 × 0.9 = 37.9512 kWh.
        double availableEnergy = nominalCapacityKwh * soc / 100d * usableFraction;
        String healthSuffix = reliableHealth ? "" : " · без поправки SOH";

        // An exact zero, from SOC or SOH being 0, gives an estimated range of 0 without looking at
        // history at all.
        if (availableEnergy == 0d) {
            return new Result(0, true, "Авто: оценка по нулевой доступной энергии" + healthSuffix,
                    0d, null, 0, 0, reliableHealth);
        }

        History stats = inspect(history);
        if (stats.mean == null) {
            return new Result(null, false, "Авто " + windowKm + " км: " + stats.error + healthSuffix,
                    availableEnergy, null, stats.positive, stats.zeroes, reliableHealth);
        }
        // With 37.9512 kWh and a mean of 15, this is 3795.12 / 15 = 253.008, which floors to 253.
        double rawRange = availableEnergy * 100d / stats.mean;
        // The upper check allows a tiny tolerance, and the min() below still clamps the result to
        // 10 000.
        if (!finite(rawRange) || rawRange < 0d || rawRange > MAX_RANGE_KM + 1.0e-9d) {
            return new Result(null, false, "Авто: результат вне диапазона" + healthSuffix,
                    availableEnergy, stats.mean, stats.positive, stats.zeroes, reliableHealth);
        }
        String status = "Оценка · штатная история " + windowKm + " км, покрытие неизвестно"
                + (stats.zeroes > 0 ? " · нулевые точки исключены" : "") + healthSuffix;
        return new Result((int) Math.min(MAX_RANGE_KM, Math.floor(rawRange + 1.0e-9d)),
                true, status, availableEnergy, stats.mean, stats.positive, stats.zeroes, reliableHealth);
    }
}
