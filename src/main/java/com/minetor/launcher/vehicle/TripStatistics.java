/*
 * Accumulates one trip from a stream of samples: distance by trapezoid integration of speed,
 * maximum speed, and energy from speed times consumption. A trip starts on the first Ready sample
 * and restarts when Ready follows an observed off state, so parking between drives begins a fresh
 * trip. The continuity fields link each sample to the one before it; an invalid sample, a gap or a
 * restore clears them, so the interval across the break is never integrated. snapshot copies the
 * totals and can scale maximum speed by a display factor.
 */
package com.minetor.launcher.vehicle;

/** Integrates trip distance, maximum speed and energy from samples. */
public final class TripStatistics {
    private double distanceKm;
    private double maxSpeedKmh;
    private double energyKwh;
    private double energyDistanceKm;
    private boolean incomplete;
    private long startedWallMs;
    /**
     * -1 means there is no previous sample; with previousSpeed and previousConsumption it forms
     * the continuity state.
     */
    private long previousElapsedMs = -1;
    private Double previousSpeed;
    private Double previousConsumption;
    private Integer lastPowerMode;
    /**
     * Set once power mode 0 is seen, so the next Ready sample resets the trip.
     */
    private boolean offObserved;
    /**
     * Lets a snapshot report zero consumption for a trip that has not moved yet.
     */
    private boolean zeroEnergyBaseline;

    public void restore(double distanceKm, double maxSpeedKmh, double energyKwh,
                        double energyDistanceKm, boolean incomplete,
                        long startedWallMs, Integer lastPowerMode,
                        boolean offObserved) {
        restore(distanceKm, maxSpeedKmh, energyKwh, energyDistanceKm,
                incomplete, startedWallMs, lastPowerMode, offObserved, false);
    }

    public void restore(double distanceKm, double maxSpeedKmh, double energyKwh,
                        double energyDistanceKm, boolean incomplete,
                        long startedWallMs, Integer lastPowerMode,
                        boolean offObserved, boolean zeroEnergyBaseline) {
        // Negative, NaN or infinite stored values become 0, and energy distance is capped at the
        // total distance.
        this.distanceKm = sane(distanceKm);
        this.maxSpeedKmh = sane(maxSpeedKmh);
        this.energyKwh = sane(energyKwh);
        this.energyDistanceKm = Math.min(this.distanceKm, sane(energyDistanceKm));
        this.startedWallMs = Math.max(0, startedWallMs);
        this.incomplete = incomplete;
        this.lastPowerMode = lastPowerMode;
        this.offObserved = offObserved;
        // The zero baseline survives only when the restored trip has no distance.
        this.zeroEnergyBaseline = zeroEnergyBaseline && this.distanceKm == 0.0
                && this.energyDistanceKm == 0.0;
        /* A trip restored while last seen in Ready has missed samples. */
        if (startedWallMs > 0 && lastPowerMode != null && lastPowerMode == 2) {
            this.incomplete = true;
        }
        // Continuity is never restored, so the first sample after restore starts a new integration
        // interval.
        breakContinuity();
    }

    private static double sane(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) || value < 0 ? 0 : value;
    }

    private void reset(long wallMs) {
        distanceKm = maxSpeedKmh = energyKwh = energyDistanceKm = 0;
        startedWallMs = wallMs;
        incomplete = false;
        offObserved = false;
        zeroEnergyBaseline = false;
        breakContinuity();
    }

    /** Starts a new trip, keeping offObserved and allowing a zero
     *  consumption baseline. */
    public void resetTrip(long wallMs) {
        // reset clears offObserved, so it is saved first and put back afterwards.
        boolean off = offObserved;
        reset(Math.max(0, wallMs));
        offObserved = off;
        zeroEnergyBaseline = true;
    }

    /** @param speedKmh wheel speed; invalid or out-of-range samples
     *  break continuity. Gaps over 4 s mark the trip incomplete.
     *  @param powerMode raw power mode; 0 is off, 2 is Ready. */
    public void sample(long elapsedMs, long wallMs, Integer powerMode,
                       Double speedKmh, Double consumptionKwhPer100) {
        // A missing power mode during a started trip counts as missed data.
        if (powerMode == null && startedWallMs > 0) incomplete = true;
        if (powerMode != null && powerMode == 0) {
            offObserved = true;
        }
        boolean ready = powerMode != null && powerMode == 2;
        // Ready after off restarts the trip at wallMs; because reset clears offObserved, only the
        // first such sample resets.
        if (ready && offObserved) reset(wallMs);
        // A trip first seen already in Ready is marked incomplete, since its start was missed.
        if (ready && startedWallMs == 0) {
            startedWallMs = wallMs;
            incomplete = true;
        }
        if (powerMode != null) lastPowerMode = powerMode;
        // A Ready sample with unusable speed marks the trip incomplete; a sample outside Ready
        // only breaks continuity, so stopped time adds nothing.
        if (!ready || speedKmh == null || speedKmh < 0
                || speedKmh > 300 || speedKmh.isNaN() || speedKmh.isInfinite()) {
            if (ready && startedWallMs > 0) incomplete = true;
            breakContinuity();
            return;
        }
        // The first sample after a break still counts toward the maximum, even though no distance
        // is integrated yet.
        maxSpeedKmh = Math.max(maxSpeedKmh, speedKmh);
        if (previousElapsedMs >= 0 && previousSpeed != null) {
            long delta = elapsedMs - previousElapsedMs;
            if (delta > 0 && delta <= 4_000) {
                // Trapezoid rule: 50 and 70 km/h over 3000 ms give 60 * 3000 / 3600000 = 0.05 km.
                double stepKm = (previousSpeed + speedKmh) * 0.5 * delta / 3_600_000.0;
                distanceKm += stepKm;
                // Energy needs valid consumption at both ends; otherwise the distance still counts
                // but energyDistanceKm lags behind, and the snapshot flags energy as incomplete.
                if (validConsumption(consumptionKwhPer100)
                        && validConsumption(previousConsumption)) {
                    /* Average of the two adjacent consumption samples. */
                    double averageConsumption =
                            (previousConsumption + consumptionKwhPer100) * 0.5;
                    // For example, 15 kWh/100 km over 0.05 km adds 0.0075 kWh.
                    energyKwh += averageConsumption * stepKm / 100.0;
                    energyDistanceKm += stepKm;
                }
            } else if (delta > 4_000 || delta < 0) {
                // A delta of 0 is neither integrated nor flagged; a longer gap or time running
                // backwards marks the trip incomplete, yet the current sample still becomes the
                // new previous one.
                incomplete = true;
            }
        }
        previousElapsedMs = elapsedMs;
        previousSpeed = speedKmh;
        previousConsumption = consumptionKwhPer100;
    }

    private boolean validConsumption(Double value) {
        return value != null && !value.isNaN() && !value.isInfinite() && value >= 0;
    }

    /** Breaks continuity after missed samples; a trip in Ready becomes incomplete. */
    public void markGap() {
        // A gap while the trip was last seen outside Ready leaves it complete.
        if (startedWallMs > 0 && lastPowerMode != null && lastPowerMode == 2) {
            incomplete = true;
        }
        breakContinuity();
    }

    private void breakContinuity() {
        previousElapsedMs = -1;
        previousSpeed = null;
        previousConsumption = null;
    }

    /**
     * A factor of 1.0 makes the displayed maximum equal to the physical one.
     */
    public Snapshot snapshot() { return new Snapshot(this, 1.0); }

    public Snapshot snapshot(double speedDisplayFactor) {
        // An invalid factor throws here, matching TelemetryCodec.displaySpeed.
        if (!TelemetryCodec.validSpeedDisplayFactor(speedDisplayFactor)) {
            throw new IllegalArgumentException("Speed display factor");
        }
        return new Snapshot(this, speedDisplayFactor);
    }

    /** Immutable view of the trip; regenerationKwh is always unknown. */
    public static final class Snapshot {
        public final Double distanceKm;
        /** Maximum speed scaled by the display factor. */
        public final Double maxSpeedKmh;
        /** Unscaled maximum wheel speed. */
        public final Double physicalMaxSpeedKmh;
        /** Energy in kWh; null when no distance had valid consumption. */
        public final Double estimatedConsumptionKwh;
        public final Double regenerationKwh = null;
        public final boolean incomplete;
        /** Set when the trip is incomplete or energy covers less than the distance. */
        public final boolean energyIncomplete;
        public final long startedWallMs;
        public final Integer lastPowerMode;
        public final boolean offObserved;
        public final double energyDistanceKm;
        public final boolean zeroEnergyBaseline;

        Snapshot(TripStatistics statistics, double speedDisplayFactor) {
            distanceKm = statistics.distanceKm;
            physicalMaxSpeedKmh = statistics.maxSpeedKmh;
            maxSpeedKmh = statistics.maxSpeedKmh * speedDisplayFactor;
            // Energy is reported once any distance had valid consumption; otherwise it is 0.0 for
            // a freshly reset trip with no distance, and null in every other case.
            estimatedConsumptionKwh = statistics.energyDistanceKm > 0
                    ? Double.valueOf(statistics.energyKwh)
                    : (statistics.zeroEnergyBaseline
                    && statistics.distanceKm == 0.0 ? 0.0 : null);
            incomplete = statistics.incomplete;
            // The 1e-6 km tolerance absorbs floating-point drift between the two separately summed
            // distances.
            energyIncomplete = statistics.incomplete
                    || statistics.energyDistanceKm + 1e-6 < statistics.distanceKm;
            startedWallMs = statistics.startedWallMs;
            lastPowerMode = statistics.lastPowerMode;
            offObserved = statistics.offObserved;
            energyDistanceKm = statistics.energyDistanceKm;
            zeroEnergyBaseline = statistics.zeroEnergyBaseline;
        }
    }
}
