/*
 * Keeps a rolling series of battery temperature readings tied to one calibration value. Callers
 * pass a non-negative elapsed time to sample() or snapshot(). A time earlier than the last one
 * seen wipes everything, and so does a missing or non-finite calibration. A changed calibration
 * restarts the series. Each call drops points older than the window and returns a copied Snapshot,
 * so callers never touch the live lists.
 */
package com.minetor.launcher.vehicle;

import java.util.ArrayList;

/**
 * Retains the most recent 30 minutes of battery temperature samples on a
 * monotonic timeline. Points are recorded at most once per interval and gaps
 * remain explicit so unavailable telemetry is never represented as a zero value.
 */
public final class BatteryTemperatureHistory {
    public static final long WINDOW_MS = 30L * 60L * 1000L;
    public static final long SAMPLE_INTERVAL_MS = 10_000L;
    public static final int MAX_POINTS = 360;

    /**
     * Parallel arrays of equal length, where a null celsius entry marks a gap at that time.
     */
    public static final class Snapshot {
        public final long nowElapsedMs;
        public final long[] elapsedMs;
        public final Double[] celsius;

        /**
         * Copies into fresh arrays while the lock is held, so later samples never change a
         * snapshot that was already returned.
         */
        private Snapshot(long now, ArrayList<Long> times, ArrayList<Double> values) {
            nowElapsedMs = now;
            elapsedMs = new long[times.size()];
            celsius = new Double[values.size()];
            for (int i = 0; i < elapsedMs.length; i++) {
                elapsedMs[i] = times.get(i);
                celsius[i] = values.get(i);
            }
        }
    }

    private final ArrayList<Long> times = new ArrayList<>();
    private final ArrayList<Double> values = new ArrayList<>();
    private Double calibration;
    private long lastObservedMs = -1;
    private long lastValueSampleMs = -1;

    public synchronized void clear() {
        times.clear();
        values.clear();
        calibration = null;
        lastObservedMs = lastValueSampleMs = -1;
    }

    public synchronized Snapshot snapshot(long nowElapsedMs) {
        if (nowElapsedMs < 0) throw new IllegalArgumentException("Negative elapsed time");
        // A time earlier than the last observed one discards all history, because the stored
        // points would otherwise lie after the new current time.
        if (lastObservedMs >= 0 && nowElapsedMs < lastObservedMs) clear();
        lastObservedMs = nowElapsedMs;
        expire(nowElapsedMs);
        return new Snapshot(nowElapsedMs, times, values);
    }

    public synchronized Snapshot sample(long nowElapsedMs, Double celsius, Double vehicleCalibration) {
        if (nowElapsedMs < 0) throw new IllegalArgumentException("Negative elapsed time");
        if (lastObservedMs >= 0 && nowElapsedMs < lastObservedMs) clear();
        lastObservedMs = nowElapsedMs;

        if (!finite(vehicleCalibration)) {
            // Without a valid calibration no history is kept.
            clear();
            // clear() reset lastObservedMs to -1, so it is restored here to keep the
            // backwards-time check working on the next call.
            lastObservedMs = nowElapsedMs;
            return new Snapshot(nowElapsedMs, times, values);
        }
        // Compares the double values, so an equal calibration held in a different Double object
        // keeps the history.
        if (calibration == null || calibration.doubleValue() != vehicleCalibration.doubleValue()) {
            times.clear();
            values.clear();
            lastValueSampleMs = -1;
            calibration = vehicleCalibration;
        }
        expire(nowElapsedMs);

        if (!finite(celsius) || celsius < -60.0 || celsius > 120.0) {
            // Invalid readings create an explicit hole; they are not plotted as zero.
            if (!values.isEmpty() && values.get(values.size() - 1) != null) append(nowElapsedMs, null);
        } else if (lastValueSampleMs < 0
                || nowElapsedMs - lastValueSampleMs >= SAMPLE_INTERVAL_MS) {
            append(nowElapsedMs, celsius);
            lastValueSampleMs = nowElapsedMs;
        }
        return new Snapshot(nowElapsedMs, times, values);
    }

    private static boolean finite(Double value) {
        return value != null && !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private void append(long nowElapsedMs, Double celsius) {
        int last = times.size() - 1;
        // A second point at the same millisecond overwrites the last value instead of adding a
        // duplicate time.
        if (last >= 0 && times.get(last) == nowElapsedMs) {
            values.set(last, celsius);
            return;
        }
        times.add(nowElapsedMs);
        values.add(celsius);
        // 360 equals the window divided by the interval (1,800,000 / 10,000). Gap entries also
        // count toward this cap.
        while (times.size() > MAX_POINTS) {
            times.remove(0);
            values.remove(0);
        }
    }

    private void expire(long nowElapsedMs) {
        long cutoff = nowElapsedMs - WINDOW_MS;
        // Points exactly at the cutoff stay; only strictly older ones are removed.
        while (!times.isEmpty() && times.get(0) < cutoff) {
            times.remove(0);
            values.remove(0);
        }
    }
}
