/*
 * Holds one mutable telemetry sample, in which a null boxed field means no data. It also carries
 * derived range, consumption, history and trip values plus display settings. The copy constructor
 * builds a snapshot: the fixed per-door and per-wheel arrays are copied element by element,
 * history arrays are cloned, and equipment, trip and strings are shared by reference. The label
 * methods turn raw codes into display text, mostly through TelemetryCodec, and isReady gives the
 * powertrain-mode test that VehicleAlertPolicy relies on.
 */
package com.minetor.launcher.vehicle;

public final class VehicleState {
    public long sampleElapsedMs;
    public boolean connected;
    public int speedAlertLevel;

    /**
     * These are the texts shown before any data arrives; the copy constructor carries them over as
     * references.
     */
    public String statusMessage = "Ожидание автомобиля";
    /**
     * The default equipment profile; copies share this same Equipment object rather than getting
     * their own.
     */
    public Equipment equipment = Equipment.projectProfile();

    /**
     * Range settings default to system mode, a 50 km auto window and a factor of 1.0.
     */
    public RangeEstimator.Mode rangeMode = RangeEstimator.Mode.SYSTEM;
    public int rangeAutoWindowKm = RangeEstimator.DEFAULT_WINDOW_KM;
    public double rangeManualFactor = 1.0;
    public String rangeStatus = "Ожидание штатного запаса хода";
    /**
     * Fixed sizes: 4 doors, 2 charge ports, 2 connectors and 4 wheels, with each element null
     * until its value is known. The arrays are final, so the copy constructor has to fill them in
     * place.
     */
    public final Boolean[] doorsOpen = new Boolean[4];
    public final Boolean[] chargePortsOpen = new Boolean[2];
    public final Boolean[] connectorsPresent = new Boolean[2];
    /**
     * All tire arrays use one wheel index, 0–3, which VehicleAlertPolicy also uses for its
     * per-wheel low flags and validity checks.
     */
    public final Double[] tirePressureKpa = new Double[4];
    public final Double[] tireTempC = new Double[4];
    public final Integer[] tirePressureWarning = new Integer[4];
    public final Boolean[] tireCommunicationFault = new Boolean[4];
    /**
     * Temperature history starts as empty arrays rather than null, but a copy keeps null if the
     * source was set to null.
     */
    public long[] temperatureHistoryElapsedMs = new long[0];
    public Double[] temperatureHistoryC = new Double[0];

    /**
     * A boxed field is null while no reading exists; VehicleAlertPolicy treats a null SOC or speed
     * as invalid.
     */
    public Double socPercent;
    public Double batteryVoltage;
    public Double batteryTempC;
    public Double batterySohPercent;
    public Double speedKmh;
    public Double physicalSpeedKmh;
    public Double isolationResistanceKOhm;
    public Integer isolationResistanceRaw;
    public Integer systemRangeKm;
    public Integer rangeKm;
    public boolean rangeEstimated;
    public boolean rangeFallback;
    public Double rangeAvailableEnergyKwh;
    public Double rangeConsumptionKwhPer100Km;
    public Integer sunroofRaw;
    public Boolean sunroofOpen;
    public Boolean positionLightsOn;
    public Boolean lowBeamOn;
    public Boolean highBeamOn;
    public Double odometerKm;
    public Double tripAKm;
    public Double tripBKm;
    public Double batteryChargeKwh;
    public Integer batteryCapacityRaw;
    public Integer batteryTemperatureRaw;
    public Integer batteryTemperatureMinRaw;
    public Integer batteryTemperatureMaxRaw;
    public Integer gearRaw;
    public Integer driveModeRaw;
    /**
     * VehicleAlertPolicy treats powerModeRaw 0 as off and suppresses every cue; powertrainModeRaw
     * 2 is the state that isReady tests for.
     */
    public Integer powerModeRaw;
    public Integer powertrainModeRaw;
    public Integer chargeMinutesRemaining;
    public Integer heaterWorkRaw;
    public Integer ptcWorkRaw;
    /**
     * Fuel level is 0, 1 or 2; fuelLabel and the alert policy treat any other value as no data.
     */
    public Integer fuelLevel;
    public Boolean charging;
    public Boolean chargingFast;
    public Boolean chargingSlow;
    public Boolean heaterEnabled;
    public Boolean heaterError;
    public Boolean batteryFuelHeating;
    public Boolean batteryPtcHeating;
    public Boolean batteryPtcClimateSignal;
    public Integer driverSetpointRaw;
    public Integer passengerSetpointRaw;
    public Integer climateFanLevel;
    public Boolean climateSyncEnabled;
    public Boolean climateEnabled;
    public Boolean rearDefogEnabled;
    public Boolean driverSeatHeating;
    public Boolean passengerSeatHeating;
    public Boolean reverseSoundEnabled;
    public Boolean batteryCooling;
    public Boolean brakePressed;
    public Boolean trunkOpen;
    public Integer trunkPackedRaw;
    public Integer trunkAjarRaw;
    public Double consumption10;
    public Double consumption50;
    public Double consumption100;
    public Double actualConsumption;
    /**
     * Unlike the temperature history, these arrays default to null.
     */
    public int[] history10;
    public int[] history50;
    public int[] history100;
    public long temperatureHistoryNowElapsedMs;
    public Integer recuperationLevel;
    public TripStatistics.Snapshot trip;

    public VehicleState() {}

    /**
     * Scalars and boxed values are copied as they are. The final arrays are copied with arraycopy
     * over this object's lengths, which equal the source's because both come from the same
     * initializers. The non-final arrays are cloned, so later writes into the source's arrays do
     * not reach the copy. The clones are shallow, so Double elements are shared, which causes no
     * problem because Double is immutable.
     */
    public VehicleState(VehicleState s) {
        sampleElapsedMs = s.sampleElapsedMs; connected = s.connected; speedAlertLevel = s.speedAlertLevel;
        statusMessage = s.statusMessage; equipment = s.equipment;
        socPercent = s.socPercent; batteryVoltage = s.batteryVoltage; batteryTempC = s.batteryTempC;
        batterySohPercent = s.batterySohPercent; speedKmh = s.speedKmh; physicalSpeedKmh = s.physicalSpeedKmh;
        isolationResistanceKOhm = s.isolationResistanceKOhm; isolationResistanceRaw = s.isolationResistanceRaw;
        systemRangeKm = s.systemRangeKm;
        rangeMode = s.rangeMode; rangeAutoWindowKm = s.rangeAutoWindowKm;
        rangeManualFactor = s.rangeManualFactor; rangeEstimated = s.rangeEstimated; rangeFallback = s.rangeFallback;
        rangeStatus = s.rangeStatus;
        rangeAvailableEnergyKwh = s.rangeAvailableEnergyKwh; rangeConsumptionKwhPer100Km = s.rangeConsumptionKwhPer100Km;
        sunroofRaw = s.sunroofRaw;
        sunroofOpen = s.sunroofOpen;
        positionLightsOn = s.positionLightsOn; lowBeamOn = s.lowBeamOn; highBeamOn = s.highBeamOn;
        odometerKm = s.odometerKm; tripAKm = s.tripAKm; tripBKm = s.tripBKm; batteryChargeKwh = s.batteryChargeKwh;
        batteryCapacityRaw = s.batteryCapacityRaw; batteryTemperatureRaw = s.batteryTemperatureRaw;
        batteryTemperatureMinRaw = s.batteryTemperatureMinRaw; batteryTemperatureMaxRaw = s.batteryTemperatureMaxRaw;
        rangeKm = s.rangeKm; gearRaw = s.gearRaw; driveModeRaw = s.driveModeRaw;
        powerModeRaw = s.powerModeRaw;
        powertrainModeRaw = s.powertrainModeRaw; chargeMinutesRemaining = s.chargeMinutesRemaining;
        heaterWorkRaw = s.heaterWorkRaw;
        ptcWorkRaw = s.ptcWorkRaw; fuelLevel = s.fuelLevel; charging = s.charging; chargingFast = s.chargingFast;
        chargingSlow = s.chargingSlow; heaterEnabled = s.heaterEnabled; heaterError = s.heaterError;
        batteryFuelHeating = s.batteryFuelHeating; batteryPtcHeating = s.batteryPtcHeating;
        batteryPtcClimateSignal = s.batteryPtcClimateSignal;
        driverSetpointRaw = s.driverSetpointRaw; passengerSetpointRaw = s.passengerSetpointRaw;
        climateFanLevel = s.climateFanLevel; climateSyncEnabled = s.climateSyncEnabled;
        climateEnabled = s.climateEnabled; rearDefogEnabled = s.rearDefogEnabled;
        driverSeatHeating = s.driverSeatHeating; passengerSeatHeating = s.passengerSeatHeating;
        reverseSoundEnabled = s.reverseSoundEnabled;
        batteryCooling = s.batteryCooling; brakePressed = s.brakePressed;
        trunkOpen = s.trunkOpen; trunkPackedRaw = s.trunkPackedRaw; trunkAjarRaw = s.trunkAjarRaw;
        System.arraycopy(s.doorsOpen, 0, doorsOpen, 0, doorsOpen.length);
        System.arraycopy(s.chargePortsOpen, 0, chargePortsOpen, 0, chargePortsOpen.length);
        System.arraycopy(s.connectorsPresent, 0, connectorsPresent, 0, connectorsPresent.length);
        System.arraycopy(s.tirePressureKpa, 0, tirePressureKpa, 0, tirePressureKpa.length);
        System.arraycopy(s.tireTempC, 0, tireTempC, 0, tireTempC.length);
        System.arraycopy(s.tirePressureWarning, 0, tirePressureWarning, 0, tirePressureWarning.length);
        System.arraycopy(s.tireCommunicationFault, 0, tireCommunicationFault, 0, tireCommunicationFault.length);
        consumption10 = s.consumption10; consumption50 = s.consumption50;
        consumption100 = s.consumption100; actualConsumption = s.actualConsumption;
        // A null history stays null instead of becoming an empty array.
        history10 = s.history10 == null ? null : s.history10.clone();
        history50 = s.history50 == null ? null : s.history50.clone();
        history100 = s.history100 == null ? null : s.history100.clone();
        temperatureHistoryElapsedMs = s.temperatureHistoryElapsedMs == null ? null
                : s.temperatureHistoryElapsedMs.clone();
        temperatureHistoryC = s.temperatureHistoryC == null ? null : s.temperatureHistoryC.clone();
        temperatureHistoryNowElapsedMs = s.temperatureHistoryNowElapsedMs;
        // trip is shared by reference, not copied.
        recuperationLevel = s.recuperationLevel; trip = s.trip;
    }

    /**
     * The label texts come from TelemetryCodec, and a null code is passed straight through to it.
     */
    public String gearLabel() { return TelemetryCodec.gearLabel(gearRaw); }
    public String driveModeLabel() { return TelemetryCodec.driveModeLabel(driveModeRaw); }
    /**
     * A null powertrain mode gives false, because equals is called on the boxed constant, not on
     * the field.
     */
    public boolean isReady() { return Integer.valueOf(2).equals(powertrainModeRaw); }
    public String recuperationLabel() { return TelemetryCodec.recuperationLabel(recuperationLevel); }
    public String ptcLabel() { return TelemetryCodec.batteryPtcLabel(batteryPtcHeating, batteryPtcClimateSignal); }
    public String rearDefogLabel() {
        // The longer text is chosen when the equipment also heats the mirrors.
        return equipment.hasMirrorHeating
                ? "Обогрев заднего стекла и зеркал"
                : "Обогрев заднего стекла";
    }

    public String fuelLabel() {
        // Null and any value outside 0–2 share the same no-data text.
        if (fuelLevel == null) return "Топливо: нет данных";
        return switch (fuelLevel) {
            case 0 -> "Топлива недостаточно";
            case 1 -> "Мало топлива";
            case 2 -> "Топливо в норме";
            default -> "Топливо: нет данных";
        };
    }

    public String heaterLabel() {
        // The checks run in priority order: an error hides every other state, battery fuel heating
        // comes next, and only then the enabled flag.
        if (Boolean.TRUE.equals(heaterError)) return "Ошибка подогревателя";
        if (Boolean.TRUE.equals(batteryFuelHeating)) return "Дизель · нагрев батареи";
        if (Boolean.TRUE.equals(heaterEnabled)) {
            // With the heater enabled, the cabin text needs batteryFuelHeating to be explicitly
            // FALSE; null falls through to the general diesel text.
            return Boolean.FALSE.equals(batteryFuelHeating)
                    ? "Догрев салона разрешён"
                    : "Дизель · догрев разрешён";
        }
        if (Boolean.FALSE.equals(heaterEnabled)) return "Дизель · догрев выключен";
        // A null heaterEnabled, with no error and no battery heating, gives the no-data text.
        return "Дизель · нет данных";
    }
}
