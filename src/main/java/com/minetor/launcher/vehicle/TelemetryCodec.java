/*
 * Converts raw integer telemetry into physical values, booleans or display labels, and returns
 * null wherever the raw value is missing, a sentinel or out of range, so callers can show it as
 * unknown. Every method is static and holds no state; validSpeedDisplayFactor also bounds the
 * speed display factor used by displaySpeed and by TripStatistics snapshots.
 */
package com.minetor.launcher.vehicle;

/** Conversions from raw telemetry values; invalid input yields null. */
public final class TelemetryCodec {
    /**
     * Both default factors fall inside the 0.8 to 1.2 range that validSpeedDisplayFactor enforces.
     */
    public static final double DEFAULT_SPEED_DISPLAY_FACTOR = 1.0344827586206897;
    public static final double V2_DEFAULT_SPEED_DISPLAY_FACTOR = 1.058;
    public static final double MIN_SPEED_DISPLAY_FACTOR = 0.8;
    public static final double MAX_SPEED_DISPLAY_FACTOR = 1.2;
    private TelemetryCodec() { }

    public static Boolean bool(Integer raw) {
        // Only 0 and 1 map to a value; for example, 2 gives null and not true.
        return raw == null || (raw != 0 && raw != 1) ? null : raw == 1;
    }

    /** Seat heating: 0 = off, 3 = on, anything else unknown. */
    public static Boolean seatHeating(Integer raw) {
        return raw == null || (raw != 0 && raw != 3) ? null : raw == 3;
    }

    /**
     * Returns fixed Russian labels for unknown, on and off.
     */
    public static String seatHeatLabel(Boolean heating) {
        return heating == null ? "Нет данных" :
                heating ? "Включён" : "Выключен";
    }

    public static Double soc(Integer raw) {
        // Tenths of a percent: raw 755 gives 75.5, and anything above 1000 gives null.
        return raw == null || raw < 0 || raw > 1000 ? null : raw / 10.0;
    }

    /** 0.05625 km/h per LSB; 0xffff and values above 300 km/h are unknown. */
    public static Double speed(Integer raw) {
        if (raw == null || raw < 0 || raw == 0xffff) return null;
        // For example, raw 1600 gives 90.0 km/h, while raw 6000 gives 337.5, which is above 300
        // and so becomes null.
        double value = raw * 0.05625;
        return value > 300.0 ? null : value;
    }

    /** Reject non-finite or out-of-range display corrections. */
    public static boolean validSpeedDisplayFactor(double factor) {
        // NaN and infinities are excluded explicitly; both bounds are inclusive, so 0.8 and 1.2
        // are valid.
        return !Double.isNaN(factor) && !Double.isInfinite(factor)
                && factor >= MIN_SPEED_DISPLAY_FACTOR
                && factor <= MAX_SPEED_DISPLAY_FACTOR;
    }

    /** The wheel speed scaled by the display factor; unknown for
     *  non-finite, negative or above 300 km/h input. */
    public static Double displaySpeed(Double wheelSpeedKmh, double factor) {
        // An invalid factor is a caller error and throws, whereas bad speed input only yields
        // null.
        if (!validSpeedDisplayFactor(factor)) {
            throw new IllegalArgumentException("Speed display factor");
        }
        if (wheelSpeedKmh == null || wheelSpeedKmh.isNaN()
                || wheelSpeedKmh.isInfinite() || wheelSpeedKmh < 0.0
                || wheelSpeedKmh > 300.0) return null;
        // For example, 100 km/h with factor 1.058 gives 105.8; the scaled result may exceed 300.
        return wheelSpeedKmh * factor;
    }

    /** Raw 1 means the battery PTC is working; anything else is unknown. */
    public static Boolean batteryPtcWorking(Integer hvacByte2) {
        // Raw 0 returns null and not false, so the PTC is never reported as off.
        return hvacByte2 != null && hvacByte2 == 1 ? Boolean.TRUE : null;
    }

    public static String batteryPtcLabel(Boolean working, Boolean hvOn) {
        // Heating takes priority over the high-voltage state, and when both are unknown the
        // no-data label is used.
        if (Boolean.TRUE.equals(working)) {
            return "PTC АКБ · нагрев";
        }
        if (Boolean.TRUE.equals(hvOn)) {
            return "PTC АКБ · активен";
        }
        if (Boolean.FALSE.equals(hvOn)) {
            return "PTC АКБ · не активен";
        }
        return "PTC АКБ · нет данных";
    }

    /** 24-bit value in 0.1 km; 0xffffff is unknown. */
    public static Double odometer(Integer raw) {
        // For example, raw 123456 gives 12345.6 km.
        return raw == null || raw < 0
                || raw >= 0xffffff ? null : raw / 10.0;
    }

    /** Sunroof state 0-6; anything else is unknown. */
    public static Integer sunroofState(Integer raw) {
        return raw == null || raw < 0 || raw > 6 ? null : raw;
    }

    /** Open unless the state is 3; null when the state is unknown. */
    public static Boolean sunroofOpen(Integer raw) {
        Integer state = sunroofState(raw);
        // Only state 3 counts as closed; states 0 to 2 and 4 to 6 are open.
        return state == null ? null : state != 3;
    }

    /** The top byte of the raw value. */
    public static Integer trunkAjar(Integer raw) {
        // The unsigned shift avoids sign extension and the mask keeps 8 bits, so a negative raw
        // still yields 0..255.
        return raw == null ? null : raw >>> 24 & 0xff;
    }

    /** 0.1 V per LSB; zero and 0xffff are unknown. */
    public static Double voltage(Integer raw) {
        // For example, raw 138 gives 13.8 V.
        return raw == null || raw <= 0 || raw >= 0xffff ? null : raw / 10.0;
    }

    /** SoH in 0.1 %. */
    public static Double soh(Integer raw) {
        return raw == null || raw < 0 || raw > 1000 ? null : raw / 10.0;
    }

    /** 0.1 kWh/100 km per LSB; 0xffff is unknown. */
    public static Double consumption(Integer raw) {
        return raw == null || raw < 0 || raw >= 0xffff ? null : raw / 10.0;
    }

    /** 2.75 kPa per LSB; zero, 0xff and a set SNA flag are unknown. */
    public static Double tirePressure(Integer raw, Integer sna) {
        // The SNA flag must be exactly 0, and a null flag also means unknown; for example, raw 90
        // gives 247.5 kPa.
        return raw == null || raw <= 0 || raw >= 0xff
                || sna == null || sna != 0 ? null : raw * 2.75;
    }

    /** 1 °C per LSB with a -60 °C offset; 0xff and a set SNA flag are unknown. */
    public static Double tireTemperature(Integer raw, Integer sna) {
        // For example, raw 85 gives 25.0 °C; raw 0 gives -60.0 and, unlike tire pressure, is
        // accepted.
        return raw == null || raw < 0 || raw >= 0xff
                || sna == null || sna != 0 ? null : raw - 60.0;
    }

    /** Raw byte plus the caller's offset; 0xff and results outside
     *  -60..120 °C are unknown. */
    public static Double batteryTemperature(
            Integer raw, Double offsetCelsius) {
        if (raw == null || raw < 0 || raw >= 0xff
                || offsetCelsius == null || offsetCelsius.isNaN()
                || offsetCelsius.isInfinite()) return null;
        // For example, raw 70 with offset -40 gives 30.0, while raw 200 with offset 0 is above 120
        // and gives null.
        double value = raw + offsetCelsius;
        return value < -60.0 || value > 120.0 ? null : value;
    }

    /** Remaining minutes, only while charging; zero and 0xffff are unknown. */
    public static Integer remainingMinutes(Integer raw, Boolean charging) {
        // A null charging counts as not charging.
        return !Boolean.TRUE.equals(charging) || raw == null || raw <= 0
                || raw >= 0xffff ? null : raw;
    }

    /** Mean of the values; any negative or 0xffff value makes it unknown. */
    public static Double stockHistoryAverage(int[] raw) {
        if (raw == null || raw.length == 0) return null;
        // The sum is a long, so adding many values below 0xffff cannot overflow an int.
        long sum = 0;
        for (int value : raw) {
            if (value < 0 || value >= 0xffff) return null;
            sum += value;
        }
        // For example, {100, 200, 300} gives 200.0.
        return (double) sum / raw.length;
    }

    public static String gearLabel(Integer mode) {
        if (mode == null) return "—";
        // Modes 0 to 3 map to P, N, D and R; any other value shows a dash.
        return switch (mode) {
            case 0 -> "P";
            case 1 -> "N";
            case 2 -> "D";
            case 3 -> "R";
            default -> "—";
        };
    }

    public static String driveModeLabel(Integer mode) {
        // Only 1 and 2 have labels; null and every other value give a dash.
        return mode != null && mode == 1 ? "ECO" :
                mode != null && mode == 2 ? "SPORT" : "—";
    }

    public static String recuperationLabel(Integer level) {
        if (level == null) return "—";
        return switch (level) {
            case 0 -> "Выключена";
            case 1 -> "Средняя";
            case 2 -> "Высокая";
            default -> "—";
        };
    }
}
