/*
 * Gathers GPS time samples from two feeds within one listening session: location fixes and NMEA
 * sentences. start opens a Session that receives GPS updates every 1 s on the main looper and,
 * when possible, NMEA sentences. Each feed has its own GpsTimeConsensus, and only samples it
 * accepts reach the Listener, tagged with their source. stop detaches the session, and callbacks
 * from a detached session are dropped because each one checks session != this.
 */
package com.minetor.launcher;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

final class GpsTimeSamples {
    interface Listener { void onFix(long utcMillis, long elapsedRealtimeMillis, String source); }

    private final Context context;
    private final Listener listener;
    private LocationManager gps;
    private Session session;

    GpsTimeSamples(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @SuppressWarnings("deprecation")
    void start() {
        // Calling start while a session exists, or without fine location permission, does nothing.
        if (session != null || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        gps = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (gps == null) return;
        try {
            // A disabled provider leaves no session behind.
            if (!gps.isProviderEnabled(LocationManager.GPS_PROVIDER)) return;
            session = new Session();
            gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0F,
                    session, Looper.getMainLooper());
        } catch (IllegalArgumentException | SecurityException ignored) {
            // stop clears the session and removes whatever was registered.
            stop();
            return;
        }
        // NMEA is optional; a failure here keeps the location updates.
        try { gps.addNmeaListener(session); }
        catch (IllegalArgumentException | SecurityException ignored) { /* Location time still works. */ }
    }

    void stop() {
        Session activeSession = session;
        // The field is cleared before removal, so late callbacks from this session are ignored.
        session = null;
        if (activeSession == null) return;
        try { gps.removeNmeaListener(activeSession); }
        catch (RuntimeException ignored) {}
        try { gps.removeUpdates(activeSession); }
        catch (RuntimeException ignored) {}
    }

    private final class Session implements LocationListener, GpsStatus.NmeaListener {
        private final GpsTimeConsensus locations = new GpsTimeConsensus();
        private final GpsTimeConsensus rmc = new GpsTimeConsensus();
        /**
         * The session's start time is the lower bound for accepted sample times.
         */
        private final long started = SystemClock.elapsedRealtime();

        @Override public void onLocationChanged(Location location) {
            // Mock fixes and fixes from providers other than GPS are ignored.
            if (session != this || location == null || location.isFromMockProvider()
                    || !LocationManager.GPS_PROVIDER.equals(location.getProvider())) return;
            long utc = location.getTime();
            // Nanoseconds are converted to milliseconds to match the other clock values.
            long elapsed = location.getElapsedRealtimeNanos() / 1_000_000L;
            if (locations.accept(utc, elapsed, SystemClock.elapsedRealtime(), started)) {
                listener.onFix(utc, elapsed, "GPS_PROVIDER");
            }
        }

        @Override public void onNmeaReceived(long timestamp, String nmea) {
            if (session != this) return;
            // Invalid sentences yield -1, which accept refuses through its UTC lower bound. The
            // arrival time stands in for the sample time, so the sample's age is zero.
            long utc = GpsTimeConsensus.rmcUtc(nmea);
            long elapsed = SystemClock.elapsedRealtime();
            if (rmc.accept(utc, elapsed, elapsed, started)) listener.onFix(utc, elapsed, "RMC");
        }

        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        /**
         * Losing the provider resets both baselines, so two fresh samples are needed before
         * another fix is passed on.
         */
        @Override public void onProviderDisabled(String provider) { locations.reset(); rmc.reset(); }
    }
}
