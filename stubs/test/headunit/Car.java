/*
 * Stand-in for the car behind the head unit's vehicle services: one mutable state that the
 * services yfcarinfo, yfcarcontrol, yfaircondition, yfcarsetup and com.yftech.CarInfoService read
 * and write, and the equipment row of MainService's table_car_config. Fields hold the raw values
 * as the services report them (so the "no data" sentinels 0xff, 0xffff and 0xffffff can be set).
 * Odometer, trips and the consumption histories grow only while the car drives: power and
 * powertrain at 2, a valid speed above 0 and a valid consumption, as elapsed time passes between
 * reads (SystemClock) or through an explicit drive step.
 */
package headunit;

import android.os.SystemClock;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Car {
    public static final int NO_DATA_16 = 0xffff, NO_DATA_24 = 0xffffff;
    /** Consumption history slots of CarInfoService; a bin covers slot / 10 km. */
    public static final int[] HISTORY_SLOTS = {2, 10, 20};
    public static final int HISTORY_BINS = 51;

    // yfcarinfo: power 0 off, 2 on; powertrain 2 READY; speed in 0.05625 km/h.
    public int power = 2, powertrain = 2, speedRaw = 0;
    /** Gear 0 P, 1 N, 2 D, 3 R; drive mode 1 ECO, 2 SPORT; brake 0/1; recuperation 0..2. */
    public int gear = 0, driveMode = 1, brake = 0, recuperation = 1;
    /** Consumption in 0.1 kWh/100 km (info 9). */
    public int consumption = 160;
    public final int[] doors = new int[4];
    /** Odometer, trip A and trip B in 0.1 km. */
    public int odometer = 1234560, tripA = 3215, tripB = 48702;
    public int systemRange = 320;
    // Battery (info 13): capacity raw, temperatures raw (avg, max, min), SOH and HV voltage in
    // 0.1 units, isolation raw, heater work raw, PTC work raw.
    public int capacityRaw = 5271, batteryTemp = 65, batteryTempMax = 67, batteryTempMin = 63;
    public int soh = 985, hvVoltage = 3786, isolation = 5000, heaterWork = 0, ptcWork = 0;
    /** Tyres FL, FR, RL, RR: pressure raw × 2.75 kPa, temperature raw − 60 °C, fault flag, warning. */
    public final int[] tyrePressure = {88, 88, 87, 87}, tyreTemp = {84, 84, 83, 83};
    public final int[] tyreFault = new int[4], tyreWarning = new int[4];
    // yfcarcontrol: SOC in 0.1 %, charging flags, minutes left, connectors and ports.
    public int soc = 800, fastCharging = 0, slowCharging = 0, chargeMinutes = NO_DATA_16;
    public int connector1 = 0, connector2 = 0;
    public final int[] ports = new int[2];
    /** Sunroof 0..6: 3 closed, 6 fully open, 2 or 4 anti-pinch; sunshade 3 closed, 6 open. */
    public int sunroof = 3, sunshade = 3;
    public int reverseSound = 1, handles = 0;
    // yfaircondition: setpoint raw per zone (31 LO, 32 HI, k shows 33 + k), sync, AC, fan 1..8,
    // intake, rear defog, seat heat per seat (0 off, 3 on).
    public final int[] setpoint = {8, 8};
    public int sync = 0, climate = 1, fan = 3, intake = 0, rearDefog = 0;
    public final int[] seatHeat = new int[2];
    /** Diesel heater allowed/error, battery PTC climate signal, fuel heating, cooling, fuel 0..2. */
    public int dieselAllowed = 0, heaterError = 0, batteryPtcSignal = 0, batteryFuelHeating = 0,
            batteryCooling = 0, heaterFuel = 2;
    // yfcarsetup: auto hold, creep, HDC, EPS mode (1..3), ESC mode (0..2), brightness 0..100.
    public int autoHold = 0, creep = 1, hdc = 0, epsMode = 1, escMode = 1, brightness = 60;
    /** CarInfoService histories by slot, kWh/100 km per bin, oldest first; 0 = empty bin. */
    public final Map<Integer, int[]> history = new LinkedHashMap<>();
    /** The car_* columns of table_car_config. */
    public final Map<String, Integer> equipment = new LinkedHashMap<>();
    /** Writes refused (answered 0), as "service:code". */
    public final Set<String> refused = new HashSet<>();

    private long lastMs = SystemClock.elapsedRealtime();
    /** Distance not yet counted in odometer, trip A and trip B (less than 0.1 km each). */
    private final double[] rest = new double[3];
    /** Per history slot, the distance (km) and energy (kWh) of the bin being filled. */
    private final Map<Integer, double[]> openBins = new LinkedHashMap<>();

    public Car() {
        for (int slot : HISTORY_SLOTS) {
            history.put(slot, new int[HISTORY_BINS]);
            openBins.put(slot, new double[2]);
        }
        String[] ones = {"car_tpms", "car_heating_function", "car_seatch", "car_avm", "car_ptg",
                "car_psunfoof", "car_rwhd", "car_ermh", "car_avas", "car_esc",
                "car_auto_door_handle", "car_eps"};
        for (String key : ones) equipment.put(key, 1);
        equipment.put("car_battery_heat", 6);
        for (String key : new String[] {"car_pm25", "car_aqs", "car_fs", "car_wcm"}) {
            equipment.put(key, 0);
        }
    }

    public void setSpeedKmh(double kmh) { advance(); speedRaw = (int) Math.round(kmh / 0.05625); }

    /** READY in D at the given speed. */
    public void readyAt(double kmh) {
        advance();
        power = 2;
        powertrain = 2;
        gear = 2;
        setSpeedKmh(kmh);
    }

    public void refuse(String service, int code) { refused.add(service + ":" + code); }

    boolean refuses(String service, int code) { return refused.contains(service + ":" + code); }

    /** Lets the time since the last read pass; the services call it before every answer. */
    public synchronized void advance() {
        long now = SystemClock.elapsedRealtime();
        if (now > lastMs) travel(now - lastMs);
        lastMs = now;
    }

    /** Drives on for the given time outside the simulated clock (e.g. earlier journeys). */
    public synchronized void drive(long ms) {
        advance();
        travel(ms);
    }

    private void travel(long ms) {
        double kmh = speedRaw * 0.05625;
        if (power != 2 || powertrain != 2 || speedRaw <= 0 || speedRaw == NO_DATA_16
                || kmh > 300 || consumption < 0 || consumption >= NO_DATA_16) return;
        double km = kmh * ms / 3_600_000.0;
        odometer = count(0, odometer, km);
        tripA = count(1, tripA, km);
        tripB = count(2, tripB, km);
        for (int slot : HISTORY_SLOTS) {
            double[] open = openBins.get(slot);
            double binKm = slot / 10.0, left = km;
            while (left > 0) {
                double part = Math.min(left, binKm - open[0]);
                open[0] += part;
                open[1] += consumption / 10.0 * part / 100.0;
                left -= part;
                if (open[0] < binKm - 1e-9) break;
                int[] series = history.get(slot);
                if (series != null && series.length > 0) {
                    System.arraycopy(series, 1, series, 0, series.length - 1);
                    series[series.length - 1] =
                            Math.max(1, (int) Math.round(open[1] * 100.0 / open[0]));
                }
                Arrays.fill(open, 0);
            }
        }
    }

    /** Adds whole tenths of a km to a counter; an unknown counter stays unknown. */
    private int count(int counter, int raw, double km) {
        rest[counter] += km;
        int tenths = (int) Math.floor(rest[counter] * 10.0 + 1e-9);
        rest[counter] -= tenths / 10.0;
        return raw < 0 || raw >= NO_DATA_24 ? raw : raw + tenths;
    }
}
