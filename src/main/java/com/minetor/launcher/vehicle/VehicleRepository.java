/*
 * Polls read-only vehicle telemetry once per second on its own background thread, decodes each raw
 * signal into a VehicleState, feeds speed and consumption into persisted trip statistics, and
 * hands every state to a Listener on the main thread. Speed display factor, range settings and
 * battery temperature offset are restored from SharedPreferences in the constructor. When one of
 * them changes it is saved, applied to a copy of the last state, published at once, and followed
 * by a fresh poll. pollLock serializes a poll with stop's final save, stateLock guards the trip,
 * lastState and stateRevision, and temperatureLock guards the offset and its history. A generation
 * counter voids work from an earlier start/stop cycle, and a revision counter drops poll results
 * that a newer settings change has overtaken.
 */
package com.minetor.launcher.vehicle;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

public final class VehicleRepository {
    private static final String SPEED_FACTOR_PREF = "speed_display_factor";
    /**
     * Always invoked on the main thread while dispatch holds stateLock, so a slow listener also
     * delays a poll's trip update.
     */
    public interface Listener { void onVehicleState(VehicleState state); }
    private final Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Serves every core read; its successes and lastError decide the error status message at the
     * end of poll.
     */
    private final ReadOnlyVehicleBinder vehicle = new ReadOnlyVehicleBinder();
    /**
     * These five binders are null unless the constructor flag is set, and each starts its own
     * beginPoll before its reads.
     */
    private final ReadOnlyVehicleBinder climateSetpoints;
    private final ReadOnlyVehicleBinder rearDefog;
    private final ReadOnlyVehicleBinder seatHeaters;
    private final ReadOnlyVehicleBinder reverseSound;
    private final ReadOnlyVehicleBinder climateControls;
    private final TripStatistics trip = new TripStatistics();
    private final SharedPreferences preferences;
    private final Object pollLock = new Object();
    private final Object stateLock = new Object();
    private final Object temperatureLock = new Object();
    private final BatteryTemperatureHistory temperatureHistory = new BatteryTemperatureHistory();
    /**
     * Null means no correction; it is read and changed under temperatureLock so the history never
     * mixes two offsets.
     */
    private volatile Double temperatureOffset;
    private final double defaultSpeedDisplayFactor;
    private volatile double speedDisplayFactor;
    private volatile RangeEstimator.Mode rangeMode = RangeEstimator.Mode.SYSTEM;
    private volatile double manualRangeFactor = 1d;
    private volatile int autoRangeWindowKm = RangeEstimator.DEFAULT_WINDOW_KM;
    /**
     * The 52.71 default is restored whenever a null capacity is set or no valid value is stored.
     */
    private volatile Double nominalBatteryCapacityKwh = RangeEstimator.DEFAULT_NOMINAL_CAPACITY_KWH;
    /**
     * Refreshed by poll at most every 60 seconds.
     */
    private Equipment equipment = Equipment.projectProfile();
    private HandlerThread thread;
    private Handler worker;
    private Runnable poller;
    private volatile boolean running;
    /**
     * Bumped by both start and stop; runnables capture the value they were created with and become
     * no-ops once it changes.
     */
    private volatile int generation;
    /**
     * Bumped under stateLock by every settings change or trip reset, so a poll that began before
     * the change neither samples the trip nor reaches the listener.
     */
    private long stateRevision;
    private VehicleState lastState;
    /**
     * Deadlines in elapsedRealtime milliseconds; start sets them to zero so the first poll reads
     * equipment and history and saves.
     */
    private long nextSaveMs;
    private long nextHistoryMs;
    private long nextEquipmentMs;
    /**
     * -1 means history has never been read; volatile because rangeHistory reads it from caller
     * threads.
     */
    private volatile long historyUpdatedMs = -1L;
    /**
     * Cache owned by the worker thread; poll copies clones of these arrays into each state.
     */
    private int[] history10;
    private int[] history50;
    private int[] history100;

    public VehicleRepository(Context context, Listener listener) {
        this(context, listener, false);
    }

    public VehicleRepository(Context context, Listener listener, boolean readCabinClimateState) {
        // Keeps only the application context, which lives as long as the process.
        this.context = context.getApplicationContext();
        this.listener = listener;
        // A single flag both creates the optional cabin binders and picks the default speed factor
        // below.
        climateSetpoints = readCabinClimateState ? new ReadOnlyVehicleBinder() : null;
        climateControls = readCabinClimateState ? new ReadOnlyVehicleBinder() : null;
        rearDefog = readCabinClimateState ? new ReadOnlyVehicleBinder() : null;
        seatHeaters = readCabinClimateState ? new ReadOnlyVehicleBinder() : null;
        reverseSound = readCabinClimateState ? new ReadOnlyVehicleBinder() : null;
        preferences = this.context.getSharedPreferences("vehicle_repository", Context.MODE_PRIVATE);
        temperatureOffset = readOptionalDouble("battery_temperature_offset");
        defaultSpeedDisplayFactor = readCabinClimateState
                ? TelemetryCodec.V2_DEFAULT_SPEED_DISPLAY_FACTOR : TelemetryCodec.DEFAULT_SPEED_DISPLAY_FACTOR;
        Double savedSpeed = readOptionalDouble(SPEED_FACTOR_PREF);
        // A stored factor overrides the default only when it parses and passes validation;
        // otherwise the default is used.
        speedDisplayFactor = savedSpeed != null && TelemetryCodec.validSpeedDisplayFactor(savedSpeed) ? savedSpeed : defaultSpeedDisplayFactor;
        // An unknown name or a value stored under another type falls back to SYSTEM.
        try { rangeMode = RangeEstimator.modeOrSystem(preferences.getString("range_mode", RangeEstimator.Mode.SYSTEM.name())); } catch (RuntimeException ignored) { rangeMode = RangeEstimator.Mode.SYSTEM; }
        Double restoredManualRangeFactor = readOptionalDouble("range_manual_factor");
        if (restoredManualRangeFactor != null && RangeEstimator.validManualFactor(restoredManualRangeFactor)) manualRangeFactor = restoredManualRangeFactor;
        // getInt throws if the key holds another type; the catch keeps the 50 km default.
        try { int restoredAutoWindow = preferences.getInt("range_auto_window_km", RangeEstimator.DEFAULT_WINDOW_KM); if (RangeEstimator.validWindow(restoredAutoWindow)) autoRangeWindowKm = restoredAutoWindow; } catch (RuntimeException ignored) { }
        Double restoredNominalCapacity = readOptionalDouble("range_nominal_capacity_kwh");
        if (RangeEstimator.validNominalCapacity(restoredNominalCapacity)) nominalBatteryCapacityKwh = restoredNominalCapacity;
        // Missing numeric keys read as 0.0, incomplete defaults to true, and power stays null when
        // its key is absent, which matches persist removing that key for a null mode.
        trip.restore(readDouble("distance"), readDouble("max_speed"), readDouble("energy"),
            readDouble("energy_distance"), preferences.getBoolean("incomplete", true),
            preferences.getLong("started", 0L), preferences.contains("power") ? preferences.getInt("power", -1) : null,
            preferences.getBoolean("saw_off", false), preferences.getBoolean("zero_energy_baseline", false));
    }

    /**
     * Does nothing while already running; each start builds a fresh thread and handler, so a
     * restart never reuses a looper that stop has quit.
     */
    public synchronized void start() {
        if (running) return;
        running = true;
        final int expectedGeneration = ++generation;
        thread = new HandlerThread("WeltVehicleReadOnly");
        thread.start();
        // Captured so the poller always reschedules on this run's handler even after a later start
        // replaces the worker field.
        final Handler startedWorker = worker = new Handler(thread.getLooper());
        nextSaveMs = 0;
        nextHistoryMs = 0;
        nextEquipmentMs = 0;
        poller = new Runnable() {
            @Override
            public void run() {
                // The running and generation checks are repeated before, inside and after
                // pollLock, because stop can run between any two of them.
                if (!running || generation != expectedGeneration) return;
                long capturedRevision;
                // Capturing the revision before polling lets poll skip trip sampling, and dispatch
                // drop the result, if a setting changes during the poll.
                synchronized (stateLock) { capturedRevision = stateRevision; }
                final VehicleState state;
                synchronized (pollLock) {
                    if (!running || generation != expectedGeneration) return;
                    state = poll(capturedRevision);
                }
                if (!running || generation != expectedGeneration) return;
                synchronized (stateLock) {
                    // Keeps a newer state published by a settings change from being overwritten by
                    // this older poll result.
                    if (stateRevision == capturedRevision) lastState = state;
                }
                dispatch(state, capturedRevision, expectedGeneration, false);
                // The next poll is scheduled 1000 ms after this one finishes, so the period is one
                // second plus the poll time.
                if (running && generation == expectedGeneration) startedWorker.postDelayed(this, 1000);
            }
        };
        worker.post(poller);
    }

    public synchronized void stop() {
        if (!running) return;
        running = false;
        // Invalidates queued pollers and pending deliveries of this run.
        generation++;
        final HandlerThread endingThread = thread;
        worker.removeCallbacks(poller);
        // Posted to the same worker so it runs after any poll in progress; it saves even though
        // running is already false, then ends the thread once the queue drains.
        worker.post(new Runnable() { @Override public void run() {
            synchronized (pollLock) {
                synchronized (stateLock) { trip.markGap(); persist(false); }
            }
            endingThread.quitSafely();
        }});
    }

    public synchronized void pollNow() {
        // Returns early once stopped, because stop leaves the old worker field in place.
        if (!running || worker == null) return;
        final Handler requestedWorker = worker;
        final Runnable requestedPoller = poller;
        final int requestedGeneration = generation;
        // Hopping onto the worker first means the pending delayed poller is removed and reposted
        // on its own thread, so only one poller is ever queued and the one-second cadence restarts
        // from this poll.
        requestedWorker.post(new Runnable() { @Override public void run() {
            if (!running || generation != requestedGeneration || worker != requestedWorker) return;
            requestedWorker.removeCallbacks(requestedPoller);
            requestedWorker.post(requestedPoller);
        }});
    }

    public double getSpeedDisplayFactor() { return speedDisplayFactor; }

    public double getDefaultSpeedDisplayFactor() { return defaultSpeedDisplayFactor; }

    public RangeEstimator.Mode getRangeMode() { return rangeMode; }

    public double getManualRangeFactor() { return manualRangeFactor; }

    public int getAutoRangeWindowKm() { return autoRangeWindowKm; }

    public Double getNominalBatteryCapacityKwh() { return nominalBatteryCapacityKwh; }

    /** Reads the average of the last state's consumption history for the given window. */
    public Double getRangeConsumptionForWindow(int windowKm) {
        // Throws for an invalid window; a missing state or history older than 30 seconds passes
        // null to the averager.
        if (!RangeEstimator.validWindow(windowKm)) throw new IllegalArgumentException("Auto range window");
        synchronized (stateLock) {
            return RangeEstimator.positiveHistoryAverage(rangeHistory(lastState, windowKm));
        }
    }

    /** Persists the complete validated range display/calculation configuration as one operation. */
    public void setRangeConfiguration(RangeEstimator.Mode mode, double manualFactor,
            int autoWindowKm, double nominalCapacityKwh) {
        // All four values are checked before any is changed, so invalid input leaves the whole
        // configuration untouched.
        if (mode == null || !RangeEstimator.validManualFactor(manualFactor)
                || !RangeEstimator.validWindow(autoWindowKm)
                || !RangeEstimator.validNominalCapacity(nominalCapacityKwh)) {
            throw new IllegalArgumentException("Range configuration");
        }
        // Written under stateLock so poll's applyRangeEstimate, which holds the same lock, never
        // sees a mix of old and new settings.
        synchronized (stateLock) {
            rangeMode = mode;
            manualRangeFactor = manualFactor;
            autoRangeWindowKm = autoWindowKm;
            nominalBatteryCapacityKwh = nominalCapacityKwh;
            preferences.edit()
                    .putString("range_mode", mode.name())
                    .putString("range_manual_factor", Double.toString(manualFactor))
                    .putInt("range_auto_window_km", autoWindowKm)
                    .putString("range_nominal_capacity_kwh", Double.toString(nominalCapacityKwh))
                    .apply();
        }
        refreshRangeState();
    }

    public void setRangeMode(RangeEstimator.Mode mode) {
        if (mode == null) throw new IllegalArgumentException("Range mode");
        synchronized (stateLock) { rangeMode = mode; preferences.edit().putString("range_mode", mode.name()).apply(); }
        refreshRangeState();
    }

    public void setManualRangeFactor(double factor) {
        if (!RangeEstimator.validManualFactor(factor)) throw new IllegalArgumentException("Manual range factor");
        synchronized (stateLock) { manualRangeFactor = factor; preferences.edit().putString("range_manual_factor", Double.toString(factor)).apply(); }
        refreshRangeState();
    }

    public void setAutoRangeWindowKm(int windowKm) {
        if (!RangeEstimator.validWindow(windowKm)) throw new IllegalArgumentException("Auto range window");
        synchronized (stateLock) { autoRangeWindowKm = windowKm; preferences.edit().putInt("range_auto_window_km", windowKm).apply(); }
        refreshRangeState();
    }

    public void setNominalBatteryCapacityKwh(Double capacityKwh) {
        if (capacityKwh != null && !RangeEstimator.validNominalCapacity(capacityKwh)) {
            throw new IllegalArgumentException("Nominal battery capacity");
        }
        synchronized (stateLock) {
            // Null removes the key, so the constructor also falls back to 52.71 next time.
            nominalBatteryCapacityKwh = capacityKwh != null ? capacityKwh : RangeEstimator.DEFAULT_NOMINAL_CAPACITY_KWH;
            SharedPreferences.Editor editor = preferences.edit();
            if (capacityKwh == null) editor.remove("range_nominal_capacity_kwh");
            else editor.putString("range_nominal_capacity_kwh", capacityKwh.toString());
            editor.apply();
        }
        refreshRangeState();
    }

    public void setSpeedDisplayFactor(double factor) {
        if (!TelemetryCodec.validSpeedDisplayFactor(factor)) throw new IllegalArgumentException("Speed display factor");
        applySpeedDisplayFactor(factor, true);
    }

    public void resetSpeedDisplayFactor() {
        // Removes the stored key instead of saving the default, so a later construction again uses
        // whichever default its flag selects.
        applySpeedDisplayFactor(defaultSpeedDisplayFactor, false);
    }

    private void applySpeedDisplayFactor(final double factor, boolean persist) {
        // Captured before the lock, so if stop runs meanwhile the delivery is dropped.
        final int expectedGeneration = generation;
        final long revision;
        final VehicleState updated;
        synchronized (stateLock) {
            speedDisplayFactor = factor;
            SharedPreferences.Editor editor = preferences.edit();
            if (persist) editor.putString(SPEED_FACTOR_PREF, Double.toString(factor));
            else editor.remove(SPEED_FACTOR_PREF);
            editor.apply();
            // The new revision voids any poll in flight, whose speed and trip values were computed
            // with the old factor.
            revision = ++stateRevision;
            updated = lastState == null ? new VehicleState() : new VehicleState(lastState);
            // Recomputed from the stored physical speed, so repeated factor changes never
            // compound.
            updated.speedKmh = TelemetryCodec.displaySpeed(updated.physicalSpeedKmh, factor);
            updated.trip = trip.snapshot(factor);
            lastState = updated;
        }
        // May deliver inline, so a caller on the main thread sees the new speed before this method
        // returns.
        dispatch(updated, revision, expectedGeneration, true);
        pollNow();
    }

    public boolean resetTrip() {
        final int expectedGeneration = generation;
        final long revision;
        final VehicleState updated;
        final boolean saved;
        synchronized (stateLock) {
            // The reset happens under stateLock, so a running poll cannot sample the trip between
            // the reset and the save.
            trip.resetTrip(System.currentTimeMillis());
            revision = ++stateRevision;
            updated = lastState == null ? new VehicleState() : new VehicleState(lastState);
            updated.trip = trip.snapshot(speedDisplayFactor);
            lastState = updated;
            // Commits synchronously; the method returns false if the commit fails or throws.
            saved = persist(true);
        }
        dispatch(updated, revision, expectedGeneration, true);
        pollNow();
        return saved;
    }

    /** Reapplies the range estimate to the last state and publishes it under a new revision. */
    private void refreshRangeState() {
        final int expectedGeneration = generation;
        final long revision;
        final VehicleState updated;
        synchronized (stateLock) {
            revision = ++stateRevision;
            // With no earlier state the range is evaluated on a blank VehicleState, whose inputs
            // are unset.
            updated = lastState == null ? new VehicleState() : new VehicleState(lastState);
            applyRangeEstimate(updated);
            lastState = updated;
        }
        dispatch(updated, revision, expectedGeneration, true);
        pollNow();
    }

    /**
     * Callers hold stateLock, so the four settings are read as one consistent set.
     */
    private void applyRangeEstimate(VehicleState state) {
        state.rangeMode = rangeMode;
        state.rangeAutoWindowKm = autoRangeWindowKm;
        state.rangeManualFactor = manualRangeFactor;
        RangeEstimator.Result result = RangeEstimator.evaluate(rangeMode, state.systemRangeKm, manualRangeFactor,
                nominalBatteryCapacityKwh, state.socPercent, state.batterySohPercent, autoRangeWindowKm,
                rangeHistory(state, autoRangeWindowKm));
        state.rangeKm = result.rangeKm;
        state.rangeEstimated = result.estimated;
        // Always false here, whatever the estimator returns.
        state.rangeFallback = false;
        state.rangeStatus = result.status;
        state.rangeAvailableEnergyKwh = result.availableEnergyKwh;
        state.rangeConsumptionKwhPer100Km = result.consumptionKwhPer100Km;
    }

    /**
     * Uses arrays stored in the given state rather than the worker's cache, so caller threads only
     * see the clones poll made. Window 10 selects history10, 50 selects history50, and any other
     * value selects history100.
     */
    private int[] rangeHistory(VehicleState state, int windowKm) {
        long captured = historyUpdatedMs;
        long age = SystemClock.elapsedRealtime() - captured;
        // History is used only if read within 30 seconds: read at 100000 ms and asked at 131000 ms
        // gives an age of 31000, so null.
        if (state == null || captured < 0L || age < 0L || age > 30_000L) return null;
        return windowKm == 10 ? state.history10
                : windowKm == 50 ? state.history50 : state.history100;
    }

    private void dispatch(final VehicleState state, final long revision, final int expectedGeneration,
            boolean mayDeliverInline) {
        Runnable deliver = new Runnable() { @Override public void run() {
            synchronized (stateLock) {
                // Checked when delivery runs, not when queued, so a poll state posted before a
                // settings change is dropped because its revision is no longer current.
                if (running && generation == expectedGeneration && stateRevision == revision
                        && listener != null) {
                    listener.onVehicleState(state);
                }
            }
        }};
        // Poll results always pass false and are posted; settings changes deliver inline only when
        // already on the main thread.
        if (mayDeliverInline && Looper.myLooper() == Looper.getMainLooper()) deliver.run();
        else main.post(deliver);
    }

    /** Null clears the correction. */
    public void setBatteryTemperatureOffset(Double offsetCelsius) {
        // NaN, infinity and values outside -200 to 100 inclusive are rejected before anything
        // changes.
        if (offsetCelsius != null && (offsetCelsius.isNaN() || offsetCelsius.isInfinite()
                || offsetCelsius < -200d || offsetCelsius > 100d)) {
            throw new IllegalArgumentException("Temperature calibration offset");
        }
        synchronized (temperatureLock) {
            // True when exactly one side is null or both values differ; setting 2.0 over 2.0 keeps
            // the history.
            boolean changed = (temperatureOffset == null) != (offsetCelsius == null)
                    || temperatureOffset != null && !temperatureOffset.equals(offsetCelsius);
            if (changed) temperatureHistory.clear();
            temperatureOffset = offsetCelsius;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (offsetCelsius == null) editor.remove("battery_temperature_offset");
        else editor.putString("battery_temperature_offset", offsetCelsius.toString());
        editor.apply();
        // Requests a poll so the new offset shows at once rather than at the next tick.
        pollNow();
    }

    private VehicleState poll(long revision) {
        vehicle.beginPoll();
        long nowMs = SystemClock.elapsedRealtime();
        // Equipment is reread at most once per 60 seconds; the previous value is passed in.
        if (nowMs >= nextEquipmentMs) {
            equipment = Equipment.read(context, equipment);
            nextEquipmentMs = nowMs + 60000L;
        }
        VehicleState state = new VehicleState();
        state.equipment = equipment;
        state.sampleElapsedMs = SystemClock.elapsedRealtime();
        Integer speedRaw = info(15);
        // Raw values outside 0 to 3 become null, which also makes connected false below.
        Integer power = bounded(info(22), 0, 3);
        state.powerModeRaw = power;
        state.physicalSpeedKmh = TelemetryCodec.speed(speedRaw);
        state.speedKmh = TelemetryCodec.displaySpeed(state.physicalSpeedKmh, speedDisplayFactor);
        state.actualConsumption = TelemetryCodec.consumption(info(9));
        synchronized (stateLock) {
            // The trip is fed only if no settings change or reset happened since this poll began;
            // a snapshot is still taken either way.
            if (stateRevision == revision) {
                // A missing power mode or speed calls markGap before the sample.
                if (power == null || state.physicalSpeedKmh == null) trip.markGap();
                trip.sample(state.sampleElapsedMs, System.currentTimeMillis(),
                        power, state.physicalSpeedKmh, state.actualConsumption);
            }
            state.trip = trip.snapshot(speedDisplayFactor);
        }
        // Requires both speed and power mode to have decoded.
        state.connected = speedRaw != null && state.powerModeRaw != null;
        state.gearRaw = bounded(info(16), 0, 7);
        state.driveModeRaw = bounded(info(34), 0, 3);
        state.powertrainModeRaw = bounded(info(24), 0, 3);
        state.brakePressed = TelemetryCodec.bool(info(17));
        state.recuperationLevel = bounded(info(8), 0, 2);
        state.odometerKm = TelemetryCodec.odometer(info(7, 0));
        state.tripAKm = TelemetryCodec.odometer(info(7, 1));
        state.tripBKm = TelemetryCodec.odometer(info(7, 2));
        state.systemRangeKm = bounded(info(11), 0, 10000);
        state.socPercent = TelemetryCodec.soc(control(60, 10));
        state.batteryVoltage = TelemetryCodec.voltage(info(13, 5));
        state.batterySohPercent = TelemetryCodec.soh(info(13, 4));
        state.isolationResistanceRaw = bounded(info(13, 6), 0, 65534);
        state.isolationResistanceKOhm = null;
        state.batteryCapacityRaw = bounded(info(13, 0), 0, 65534);
        state.batteryTemperatureRaw = bounded(info(13, 1), 0, 254);
        state.batteryTemperatureMaxRaw = bounded(info(13, 2), 0, 254);
        state.batteryTemperatureMinRaw = bounded(info(13, 3), 0, 254);
        // The conversion and the history sample share one hold of temperatureLock, so an offset
        // change that clears the history cannot fall between them.
        synchronized (temperatureLock) {
            state.batteryTempC = TelemetryCodec.batteryTemperature(
                    state.batteryTemperatureRaw, temperatureOffset);
            BatteryTemperatureHistory.Snapshot history = temperatureHistory.sample(
                    SystemClock.elapsedRealtime(), state.batteryTempC, temperatureOffset);
            state.temperatureHistoryElapsedMs = history.elapsedMs;
            state.temperatureHistoryC = history.celsius;
            state.temperatureHistoryNowElapsedMs = history.nowElapsedMs;
        }
        state.chargingFast = TelemetryCodec.bool(control(60, 3));
        state.chargingSlow = TelemetryCodec.bool(control(60, 7));
        // True if either flag is true, false only if both are false, otherwise null: true with
        // null gives true, false with null gives null.
        state.charging = orKnown(state.chargingFast, state.chargingSlow);
        state.chargeMinutesRemaining = TelemetryCodec.remainingMinutes(
                control(60, 11), state.charging);
        state.chargePortsOpen[0] = TelemetryCodec.bool(control(43, 0));
        state.chargePortsOpen[1] = TelemetryCodec.bool(control(43, 1));
        state.connectorsPresent[0] = TelemetryCodec.bool(control(60, 2));
        state.connectorsPresent[1] = TelemetryCodec.bool(control(60, 6));
        for (int i = 0; i < 4; i++) state.doorsOpen[i] = TelemetryCodec.bool(info(5, i));
        // Optional groups are read only when equipment reports them; otherwise their fields keep
        // VehicleState's defaults.
        if (equipment.hasSunroof) {
            state.sunroofRaw = TelemetryCodec.sunroofState(control(46));
            state.sunroofOpen = TelemetryCodec.sunroofOpen(state.sunroofRaw);
        }
        if (equipment.hasTpms) {
            for (int tire = 0; tire < 4; tire++) {
                Integer flags = info(3, tire, 4);
                state.tireCommunicationFault[tire] = TelemetryCodec.bool(flags);
                state.tirePressureKpa[tire] = TelemetryCodec.tirePressure(info(3, tire, 1), flags);
                state.tireTempC[tire] = TelemetryCodec.tireTemperature(info(3, tire, 0), flags);
                state.tirePressureWarning[tire] = bounded(info(4, tire, 1), 0, 7);
            }
        }
        if (equipment.hasFuelHeater) {
            state.heaterEnabled = TelemetryCodec.bool(air(-236));
            state.heaterError = TelemetryCodec.bool(air(-235));
            if (state.isReady()) state.fuelLevel = bounded(air(-231), 0, 2);
            state.heaterWorkRaw = bounded(info(13, 7), 0, 254);
        }
        if (equipment.hasBatteryPtcHeating) {
            state.ptcWorkRaw = bounded(info(13, 8), 0, 254);
            state.batteryPtcHeating = TelemetryCodec.batteryPtcWorking(state.ptcWorkRaw);
        }
        // With heatConfig 1 the flags are read directly; with 0, fuel heating is derived from
        // heaterWorkRaw being 4 or 6, which is only set when the fuel heater is present.
        if (equipment.heatConfig == 1) {
            if (equipment.hasBatteryFuelHeating) {
                state.batteryFuelHeating = TelemetryCodec.bool(air(-233));
            }
            if (equipment.hasBatteryPtcHeating) {
                state.batteryPtcClimateSignal = TelemetryCodec.bool(air(-234));
            }
            state.batteryCooling = TelemetryCodec.bool(air(-232));
        } else if (equipment.heatConfig == 0 && state.heaterWorkRaw != null && equipment.hasBatteryFuelHeating) {
            state.batteryFuelHeating = state.heaterWorkRaw == 4 || state.heaterWorkRaw == 6;
        }
        if (climateSetpoints != null) readCabinClimate(state);
        // Power is on only when known and non-zero; the three extra reads below are skipped
        // otherwise.
        boolean powerOn = power != null && power != 0;
        if (rearDefog != null && equipment.hasRearDefog && powerOn) {
            rearDefog.beginPoll();
            state.rearDefogEnabled = TelemetryCodec.bool(rearDefog.readNative(
                    "yfaircondition", 20));
        }
        if (seatHeaters != null && equipment.hasSeatHeating && powerOn) {
            seatHeaters.beginPoll();
            state.driverSeatHeating = TelemetryCodec.seatHeating(seatHeaters.readNative(
                    "yfaircondition", 35, 0));
            state.passengerSeatHeating = TelemetryCodec.seatHeating(seatHeaters.readNative(
                    "yfaircondition", 35, 1));
        }
        if (reverseSound != null && equipment.hasReverseSound && powerOn) {
            reverseSound.beginPoll();
            state.reverseSoundEnabled = TelemetryCodec.bool(reverseSound.readNative(
                    "yfcarcontrol", 26, 5));
        }
        // history10, history50 and history100 are read from history slots 2, 10 and 20.
        if (nowMs >= nextHistoryMs) {
            // All three slots are read before any cached array is replaced, so the cache always
            // holds one read pass. Reads repeat every 15 seconds.
            int[] pending2 = vehicle.readConsumptionHistory(2);
            int[] pending10 = vehicle.readConsumptionHistory(10);
            int[] pending20 = vehicle.readConsumptionHistory(20);
            history10 = pending2;
            history50 = pending10;
            history100 = pending20;
            historyUpdatedMs = nowMs;
            nextHistoryMs = nowMs + 15000L;
        }
        // Uses the same 30-second limit as rangeHistory; clones keep each published state separate
        // from the cache the next read replaces.
        if (historyUpdatedMs >= 0L && nowMs - historyUpdatedMs <= 30000L) {
            state.history10 = history10 == null ? null : history10.clone();
            state.history50 = history50 == null ? null : history50.clone();
            state.history100 = history100 == null ? null : history100.clone();
            state.consumption10 = TelemetryCodec.stockHistoryAverage(history10);
            state.consumption50 = TelemetryCodec.stockHistoryAverage(history50);
            state.consumption100 = TelemetryCodec.stockHistoryAverage(history100);
        }
        // Range is computed after history is attached because it uses the state's history arrays.
        synchronized (stateLock) { applyRangeEstimate(state); }
        state.statusMessage = state.connected
                ? "Автомобиль подключён"
                : "Нет телеметрии · проверьте доступ к службам автомобиля";
        // Overrides the connection message only when the binder has never succeeded and holds an
        // error.
        if (vehicle.successes == 0 && vehicle.lastError != null) {
            state.statusMessage = "Нет доступа к телеметрии · " + vehicle.lastError;
        }
        // Saves every 10 seconds, asynchronously.
        if (nowMs >= nextSaveMs) {
            persist(false);
            nextSaveMs = nowMs + 10000L;
        }
        return state;
    }

    /**
     * Only called when climateSetpoints exists, which means climateControls also exists because
     * both depend on the same flag.
     */
    private void readCabinClimate(VehicleState state) {
        climateSetpoints.beginPoll();
        state.driverSetpointRaw = bounded(climateSetpoints.readNative(
                "yfaircondition", 12, 0), 0, 32);
        state.passengerSetpointRaw = bounded(climateSetpoints.readNative(
                "yfaircondition", 12, 1), 0, 32);
        state.climateSyncEnabled = TelemetryCodec.bool(climateSetpoints.readNative("yfaircondition", 25));
        climateControls.beginPoll();
        state.climateEnabled = TelemetryCodec.bool(climateControls.readNative("yfaircondition", 4));
        // Fan levels outside 1 to 8 become null.
        state.climateFanLevel = bounded(climateControls.readNative("yfaircondition", 14), 1, 8);
    }

    private Integer info(int id, int... indexes) {
        return vehicle.readNative("yfcarinfo", id, indexes);
    }

    private Integer control(int id, int... indexes) {
        return vehicle.readNative("yfcarcontrol", id, indexes);
    }

    private Integer air(int id) {
        // Passes the given id as the index of id 35.
        return vehicle.readNative("yfaircondition", 35, id);
    }

    private static Integer bounded(Integer value, int min, int max) {
        // Bounds are inclusive: bounded(3, 0, 3) is 3, bounded(4, 0, 3) is null.
        return value == null || value < min || value > max ? null : value;
    }
    private static Boolean orKnown(Boolean a, Boolean b) { return Boolean.TRUE.equals(a) || Boolean.TRUE.equals(b) ? Boolean.TRUE : Boolean.FALSE.equals(a) && Boolean.FALSE.equals(b) ? Boolean.FALSE : null; }

    /**
     * A missing, unparsable or wrong-typed entry, NaN or infinity all yield null.
     */
    private Double readOptionalDouble(String key) {
        try {
            if (!preferences.contains(key)) return null;
            double value = Double.parseDouble(preferences.getString(key, ""));
            return Double.isNaN(value) || Double.isInfinite(value) ? null : value;
        } catch (RuntimeException ignored) { return null; }
    }

    private double readDouble(String key) {
        Double value = readOptionalDouble(key);
        // Absent or invalid values count as 0.0 for the trip restore.
        return value == null ? 0.0 : value;
    }

    private boolean persist(boolean sync) {
        // Callers may already hold stateLock, which is reentrant.
        synchronized (stateLock) {
            try {
                TripStatistics.Snapshot snapshot = trip.snapshot();
                SharedPreferences.Editor editor = preferences.edit()
                        .putString("distance", snapshot.distanceKm.toString())
                        .putString("max_speed", snapshot.physicalMaxSpeedKmh.toString())
                        .putString("energy", snapshot.estimatedConsumptionKwh == null ? "0" : snapshot.estimatedConsumptionKwh.toString())
                        .putString("energy_distance", Double.toString(snapshot.energyDistanceKm))
                        .putBoolean("incomplete", snapshot.incomplete)
                        .putLong("started", snapshot.startedWallMs)
                        .putBoolean("saw_off", snapshot.offObserved)
                        .putBoolean("zero_energy_baseline", snapshot.zeroEnergyBaseline);
                if (snapshot.lastPowerMode == null) editor.remove("power");
                else editor.putInt("power", snapshot.lastPowerMode);
                // apply reports true at once without waiting for the disk write, while commit
                // returns whether the write succeeded; any runtime failure returns false.
                if (!sync) { editor.apply(); return true; }
                return editor.commit();
            } catch (RuntimeException e) { return false; }
        }
    }
}
