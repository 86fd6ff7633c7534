/*
 * Plain unit tests, without Robolectric, of the rules behind the vehicle jobs. They cover
 * TelemetryCodec's raw scales and no-data sentinels, and TripStatistics' integration across gaps
 * and restarts. They also cover RangeEstimator's modes, the arguments it rejects and its auto-mode
 * status texts, and which points BatteryTemperatureHistory keeps. Every case builds its objects
 * from literal numbers and compares doubles within E.
 */
package com.minetor.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.minetor.launcher.vehicle.BatteryTemperatureHistory;
import com.minetor.launcher.vehicle.RangeEstimator;
import com.minetor.launcher.vehicle.RangeEstimator.Mode;
import com.minetor.launcher.vehicle.TelemetryCodec;
import com.minetor.launcher.vehicle.TripStatistics;
import java.util.Arrays;
import org.junit.Test;

/** The rules the vehicle data jobs rest on: decoding, trip integration, range and temperature. */
public class VehicleRulesTest {
    /**
     * Tolerance for double comparisons, so results like 755 × 0.1 match despite binary rounding.
     */
    private static final double E = 1e-9;

    @Test public void codecSentinelsAndScales() {
        // Speed raw is in 0.05625 km/h, so 1600 gives 90.0. The 0xffff sentinel and 6000 (337.5
        // km/h) both give null.
        assertEquals(90.0, TelemetryCodec.speed(1600), E);
        assertNull(TelemetryCodec.speed(0xffff));
        assertNull(TelemetryCodec.speed(6000));
        assertEquals(105.8, TelemetryCodec.displaySpeed(100.0, 1.058), E);
        // A display factor of 1.058 scales 100 to 105.8, but 1.3 is refused with an exception.
        assertThrows(IllegalArgumentException.class, () -> TelemetryCodec.displaySpeed(100.0, 1.3));
        assertEquals(75.5, TelemetryCodec.soc(755), E);
        assertNull(TelemetryCodec.soc(1001));
        assertEquals(12345.6, TelemetryCodec.odometer(123456), E);
        assertNull(TelemetryCodec.odometer(0xffffff));
        assertEquals(13.8, TelemetryCodec.voltage(138), E);
        assertNull(TelemetryCodec.voltage(0));
        assertNull(TelemetryCodec.voltage(0xffff));
        assertNull(TelemetryCodec.consumption(0xffff));
        // Pressure is raw × 2.75 kPa, so 90 gives 247.5. The 0xff sentinel or a fault flag of 1
        // gives null, and tyre temperature is raw − 60 °C.
        assertEquals(247.5, TelemetryCodec.tirePressure(90, 0), E);
        assertNull(TelemetryCodec.tirePressure(0xff, 0));
        assertNull(TelemetryCodec.tirePressure(90, 1));
        assertEquals(-60.0, TelemetryCodec.tireTemperature(0, 0), E);
        // Battery temperature is raw plus the calibration: 70 − 40 = 30. With no calibration, or
        // for raw 200, the result is null.
        assertEquals(30.0, TelemetryCodec.batteryTemperature(70, -40.0), E);
        assertNull(TelemetryCodec.batteryTemperature(70, null));
        assertNull(TelemetryCodec.batteryTemperature(200, 0.0));
        // Minutes left decode only while the charging flag is true, and the 0xffff sentinel stays
        // null.
        assertEquals(Integer.valueOf(30), TelemetryCodec.remainingMinutes(30, true));
        assertNull(TelemetryCodec.remainingMinutes(30, false));
        assertNull(TelemetryCodec.remainingMinutes(0xffff, true));
        // bool(2) gives null; seat heating reads 3 as on and 1 as null.
        assertNull(TelemetryCodec.bool(2));
        assertTrue(TelemetryCodec.seatHeating(3));
        assertNull(TelemetryCodec.seatHeating(1));
        // A single sentinel bin makes the stock average null. Otherwise it is the plain mean, (100
        // + 200 + 300) / 3 = 200.
        assertNull(TelemetryCodec.stockHistoryAverage(new int[] {10, 0xffff}));
        assertEquals(200.0, TelemetryCodec.stockHistoryAverage(new int[] {100, 200, 300}), E);
    }

    @Test public void tripGapsAndRestarts() {
        TripStatistics trip = new TripStatistics();
        // Of two one-second samples at 36 km/h, one second counts: 0.01 km, and 0.01 km × 15
        // kWh/100 km = 0.0015 kWh.
        trip.sample(0, 1000, 2, 36.0, 15.0);
        trip.sample(1000, 2000, 2, 36.0, 15.0);
        TripStatistics.Snapshot first = trip.snapshot();
        assertEquals(0.01, first.distanceKm, E);
        assertEquals(0.0015, first.estimatedConsumptionKwh, E);
        // A trip first seen in READY missed its start.
        assertTrue(first.incomplete);

        // A 5 s gap is not integrated; an unknown consumption leaves the energy behind.
        trip.sample(6000, 7000, 2, 72.0, 15.0);
        trip.sample(7000, 8000, 2, 72.0, null);
        TripStatistics.Snapshot gap = trip.snapshot(1.1);
        // Only one more second at 72 km/h, 0.02 km, is added, taking 0.01 to 0.03. The maximum is
        // scaled by the factor passed to snapshot: 72 × 1.1.
        assertEquals(0.03, gap.distanceKm, E);
        assertEquals(72.0 * 1.1, gap.maxSpeedKmh, E);
        assertTrue(gap.energyIncomplete);

        // Off, then READY: a fresh, complete trip.
        trip.sample(8000, 9000, 0, 0.0, 15.0);
        trip.sample(9000, 10000, 2, 36.0, 15.0);
        TripStatistics.Snapshot restarted = trip.snapshot();
        // The restarted trip has no distance yet and is stamped with the READY sample's end, 10000
        // ms.
        assertEquals(0.0, restarted.distanceKm, E);
        assertEquals(10000, restarted.startedWallMs);
        assertFalse(restarted.incomplete);
        // After markGap, the next sample adds no distance and the trip counts as incomplete.
        trip.markGap();
        trip.sample(10000, 11000, 2, 36.0, 15.0);
        assertEquals(0.0, trip.snapshot().distanceKm, E);
        assertTrue(trip.snapshot().incomplete);

        // resetTrip clears the energy and restarts the trip at the time given.
        trip.resetTrip(12000);
        assertEquals(0.0, trip.snapshot().estimatedConsumptionKwh, E);
        assertEquals(12000, trip.snapshot().startedWallMs);
    }

    @Test public void rangeModesAndRefusals() {
        int[] history = new int[51];
        // MANUAL scales the system range: 300 × 0.85 = 255.
        assertEquals(Integer.valueOf(255), RangeEstimator.evaluate(Mode.MANUAL, 300, 0.85, 52.71,
                80.0, 100.0, 50, null).rangeKm);
        // A system range of 10001 yields no range in SYSTEM mode.
        assertNull(RangeEstimator.evaluate(Mode.SYSTEM, 10001, 1, 52.71, 80.0, 100.0, 50, null)
                .rangeKm);
        // A 20 km window and a factor of 1.5 throw, rather than returning a status.
        assertThrows(IllegalArgumentException.class, () -> RangeEstimator.evaluate(Mode.AUTO,
                300, 1, 52.71, 80.0, 100.0, 20, history));
        assertThrows(IllegalArgumentException.class, () -> RangeEstimator.evaluate(Mode.MANUAL,
                300, 1.5, 52.71, 80.0, 100.0, 50, history));

        // Each auto-mode problem comes back as its own status text: capacity 0.5 kWh, unknown SOC,
        // a history of 50 instead of 51 bins, only two filled bins, and a 0xffff bin.
        assertEquals("Авто: укажите номинальную ёмкость АКБ", RangeEstimator.evaluate(Mode.AUTO,
                300, 1, 0.5, 80.0, 100.0, 50, history).status);
        assertEquals("Авто: нет достоверного SOC", RangeEstimator.evaluate(Mode.AUTO, 300, 1,
                52.71, null, 100.0, 50, history).status);
        assertEquals("Авто 50 км: нет штатной истории расхода", RangeEstimator.evaluate(Mode.AUTO,
                300, 1, 52.71, 80.0, 100.0, 50, new int[50]).status);
        history[0] = 15;
        history[1] = 15;
        assertEquals("Авто 50 км: мало истории расхода", RangeEstimator.evaluate(Mode.AUTO, 300,
                1, 52.71, 80.0, 100.0, 50, history).status);
        history[2] = 0xffff;
        assertEquals("Авто 50 км: некорректная штатная история", RangeEstimator.evaluate(
                Mode.AUTO, 300, 1, 52.71, 80.0, 100.0, 50, history).status);

        // 48 empty bins left out: 52.71 × 0.8 × 0.9 = 37.9512 kWh over 15 kWh/100 km.
        history[2] = 15;
        RangeEstimator.Result auto = RangeEstimator.evaluate(Mode.AUTO, 300, 1, 52.71, 80.0,
                90.0, 50, history);
        // 37.9512 kWh over 0.15 kWh/km is 253.0 km.
        assertEquals(Integer.valueOf(253), auto.rangeKm);
        assertTrue(auto.estimated);
        assertEquals(48, auto.ignoredZeroBins);
        // An unknown SOH counts as full health, and says so.
        assertTrue(RangeEstimator.evaluate(Mode.AUTO, 300, 1, 52.71, 80.0, null, 50, history)
                .status.endsWith("без поправки SOH"));
    }

    @Test public void batteryTemperatureHistory() {
        BatteryTemperatureHistory history = new BatteryTemperatureHistory();
        history.sample(0, 20.0, -40.0);
        history.sample(5_000, 21.0, -40.0);
        history.sample(10_000, 22.0, -40.0);
        history.sample(12_000, null, -40.0);
        BatteryTemperatureHistory.Snapshot snapshot = history.sample(13_000, 500.0, -40.0);
        // The 5 s point and the 500 °C reading are not kept. The unknown reading at 12 s stays as
        // a null point.
        assertArrayEquals(new long[] {0, 10_000, 12_000}, snapshot.elapsedMs);
        assertEquals(Arrays.asList(20.0, 22.0, null), Arrays.asList(snapshot.celsius));

        // Points older than 30 minutes drop out.
        snapshot = history.sample(BatteryTemperatureHistory.WINDOW_MS + 10_000, 23.0, -40.0);
        // At WINDOW_MS + 10 s only the point at 0 ms has aged out, so the 10 s and 12 s points
        // remain beside the new one.
        assertArrayEquals(new long[] {10_000, 12_000, BatteryTemperatureHistory.WINDOW_MS + 10_000},
                snapshot.elapsedMs);
        // Another calibration, no calibration, or time going back starts over.
        assertEquals(1, history.sample(BatteryTemperatureHistory.WINDOW_MS + 20_000, 23.0, -39.0)
                .elapsedMs.length);
        assertEquals(0, history.sample(BatteryTemperatureHistory.WINDOW_MS + 30_000, 23.0, null)
                .elapsedMs.length);
        // This sample starts over at calibration -39. A snapshot at 1_000 ms lies before it, so it
        // returns no points.
        history.sample(BatteryTemperatureHistory.WINDOW_MS + 40_000, 23.0, -39.0);
        assertEquals(0, history.snapshot(1_000).elapsedMs.length);
    }
}
