/*
 * Decides, while the device has no validated network, when to listen for satellite time and
 * whether the system clock agrees with it. start registers a receiver for connectivity and
 * location-provider changes, and refresh then reruns every CHECK_DELAY ms on the main looper. Each
 * pass picks a state, persists it through record, and may start or stop GpsTimeSamples. Fixes
 * arrive through onFix, which screens them, may set the wall clock, and saves a verified reference
 * in the cache preferences. confirmed and atStartup later use that reference to answer whether the
 * current time can be trusted.
 */
package com.minetor.launcher;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class GpsClockMonitor implements GpsTimeSamples.Listener {
    /**
     * STORE is a separate preferences file that holds diagnostics and the saved reference, while
     * ENABLED_KEY lives in the "ui" preferences.
     */
    private static final String STORE = "gps_time_reference", ENABLED_KEY = "gps_time_sync_enabled";
    /**
     * All values are milliseconds: the period between checks, the time offline before listening
     * may begin, the pause after an attempt ends, and the longest a single listen may run.
     */
    private static final long CHECK_DELAY = 10_000L, START_DELAY = 8_000L, RETRY_DELAY = 60_000L, LISTEN_WINDOW = 240_000L;
    /**
     * EARLIEST and LATEST bound any UTC value taken from a fix. MAX_SAMPLE_AGE rejects fixes
     * delivered more than 5 s after they were taken. ACCEPTABLE_ERROR is the largest gap between
     * the wall clock and the fix that still counts as verified.
     */
    private static final long EARLIEST = 1_577_836_800_000L, LATEST = 2_147_483_646_999L, MAX_SAMPLE_AGE = 5_000L, ACCEPTABLE_ERROR = 1_500L;
    private final Context context;
    private final SharedPreferences preferences, cache;
    private final LocationManager locations;
    private final GpsTimeSamples samples;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DisplayClock.Reference reference;
    private boolean running;
    /**
     * -1 means "not listening" or "not offline". retryAt is an elapsed-realtime deadline before
     * which no new listen starts, and 0 lets a listen start at once.
     */
    private long listeningSince = -1L, offlineSince = -1L, retryAt;
    /**
     * Holds the last state written by record, kept in memory only.
     */
    private String previousState;

    GpsClockMonitor(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("ui", Context.MODE_PRIVATE);
        cache = this.context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        locations = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        samples = new GpsTimeSamples(this.context, this);
        // Loaded from the cache so a confirmation survives a restart; confirmed treats a null
        // reference as unconfirmed.
        reference = BootClockReference.read(cache);
    }

    static boolean isEnabled(SharedPreferences preferences) {
        // A missing key counts as enabled.
        return preferences.getBoolean(ENABLED_KEY, true);
    }

    static void setEnabled(SharedPreferences preferences, boolean enabled) {
        preferences.edit().putBoolean(ENABLED_KEY, enabled).apply();
    }

    /**
     * Static so callers can check the saved reference without creating a monitor; it yields null
     * whenever the feature is disabled.
     */
    static DisplayClock.Reference atStartup(Context context) {
        return isEnabled(context.getSharedPreferences("ui", Context.MODE_PRIVATE))
                ? BootClockReference.read(context.getSharedPreferences(STORE, Context.MODE_PRIVATE)) : null;
    }

    static boolean hasInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        // A runtime failure from the manager counts as online, which keeps GPS listening off.
        try {
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
            // Both INTERNET and VALIDATED are required, so a network that is connected but not
            // validated still counts as offline.
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (RuntimeException ignored) { return true; }
    }

    void start() {
        if (running) return;
        running = true;
        // Connectivity and provider broadcasts trigger an immediate refresh instead of waiting for
        // the next periodic check.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        context.registerReceiver(changes, filter);
        // This first refresh also posts the first periodic check.
        refresh();
    }

    void stop() {
        if (!running) return;
        running = false;
        // The pending check is removed before the receiver is unregistered; the running flag keeps
        // unregisterReceiver from running without a matching registration.
        handler.removeCallbacks(check);
        stopListening();
        context.unregisterReceiver(changes);
    }

    boolean confirmed(long currentUtcMillis, long elapsedMillis) {
        // The time comparison itself is delegated to the saved reference.
        return isEnabled(preferences) && reference != null && reference.matches(currentUtcMillis, elapsedMillis);
    }

    void refresh() {
        if (!running) return;
        // Removing the pending callback first keeps at most one check queued, since every path
        // except the disabled one reposts at the end.
        handler.removeCallbacks(check);
        long now = SystemClock.elapsedRealtime();
        if (!isEnabled(preferences)) {
            // The disabled path returns before reposting, so periodic checks stop until a
            // broadcast or an outside call runs refresh again.
            offlineSince = -1L; retryAt = 0L; stopListening(); record("gps_disabled", now); return;
        } else if (hasInternet(context)) {
            // A validated network ends any offline spell and clears the retry wait.
            offlineSince = -1L; retryAt = 0L; stopListening(); record("network_validated", now);
        } else if (confirmed(System.currentTimeMillis(), now)) {
            stopListening(); record("gps_confirmed", now);
        } else {
            // The start of an offline spell is saved once per spell, with the boot id, the elapsed
            // time and the wall time.
            if (offlineSince < 0L) {
                offlineSince = now;
                cache.edit().putString("offline_boot", BootClockReference.bootId())
                        .putLong("offline_started_elapsed", now)
                        .putLong("offline_started_wall", System.currentTimeMillis()).apply();
            }
            if (!canReadGps()) { stopListening(); record("location_unavailable", now); }
            else if (listeningSince >= 0L && now - listeningSince >= LISTEN_WINDOW) {
                stopListening(); retryAt = now + RETRY_DELAY; record("no_trusted_gps_time", now);
            } else if (listeningSince < 0L && now >= retryAt && now - offlineSince >= START_DELAY) {
                listeningSince = now; record("waiting_for_gps", now); samples.start();
            }
        }
        // Rescheduling keeps the monitor polling while it is running and enabled.
        handler.postDelayed(check, CHECK_DELAY);
    }

    private boolean canReadGps() {
        if (locations == null || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return false;
        // A failure from isProviderEnabled counts as GPS being unavailable.
        try { return locations.isProviderEnabled(LocationManager.GPS_PROVIDER); }
        catch (RuntimeException ignored) { return false; }
    }

    private void stopListening() {
        // The guard makes repeated calls harmless and calls samples.stop only after a listen has
        // begun.
        if (listeningSince < 0L) return;
        listeningSince = -1L; samples.stop();
    }

    @Override public void onFix(long utcMillis, long elapsedRealtimeMillis, String source) {
        long now = SystemClock.elapsedRealtime();
        long age = now - elapsedRealtimeMillis;
        // A fix is used only during an active listen, when it was taken after that listen began,
        // is no older than MAX_SAMPLE_AGE, stays within the UTC bounds after aging, and arrives
        // while still offline.
        if (!running || !isEnabled(preferences) || listeningSince < 0L || elapsedRealtimeMillis < listeningSince
                || age < 0L || age > MAX_SAMPLE_AGE || utcMillis < EARLIEST
                || utcMillis > LATEST - age || hasInternet(context)) return;
        long currentUtcMillis = System.currentTimeMillis();
        // Projects the fix to the present: a fix 300 ms old advances by 300 ms.
        long utcAtSample = utcMillis + age;
        // A positive value means the system clock is ahead of GPS.
        long before = currentUtcMillis - utcAtSample;
        DisplayClock.Reference networkReference = NetworkClockMonitor.atStartup(context);
        // If the network-based reference currently matches and GPS differs by more than a minute,
        // the GPS time is not written and a retry is scheduled.
        if (networkReference != null && networkReference.matches(System.currentTimeMillis(), now)
                && Math.abs(before) > 60_000L) {
            record("gps_disagrees_with_ntp", now); stopListening(); retryAt = now + RETRY_DELAY; return;
        }
        // Offsets of 250 ms or less are left uncorrected.
        boolean corrected = Math.abs(before) > 250L;
        boolean granted = corrected && context.checkSelfPermission(Manifest.permission.SET_TIME)
                == PackageManager.PERMISSION_GRANTED;
        boolean success = false;
        // Writing the clock needs the SET_TIME permission, and a runtime failure leaves success
        // false.
        if (granted) try { success = SystemClock.setCurrentTimeMillis(utcAtSample); }
            catch (RuntimeException ignored) {}
        long after = SystemClock.elapsedRealtime();
        // Recomputes the gap using the elapsed time measured after the write, so time spent
        // writing is included.
        long afterError = System.currentTimeMillis() - (utcMillis + (after - elapsedRealtimeMillis));
        // Needs the error within ACCEPTABLE_ERROR and, when a write was due, either a reported
        // success or a shift of at least min(125, |before|/2). Example: before 2000, no success,
        // afterError 1400 gives a shift of 600 and an error of 1400, so the clock is verified.
        boolean verified = Math.abs(afterError) <= ACCEPTABLE_ERROR
                && (!corrected || success || Math.abs(afterError - before)
                >= Math.min(125L, Math.abs(before) / 2));
        // These diagnostics are saved for every fix that passes screening, verified or not.
        cache.edit().putString("last_boot", BootClockReference.bootId())
                .putString("last_source", source).putLong("last_elapsed", after)
                .putLong("last_utc", utcMillis).putLong("last_before_ms", before)
                .putLong("last_after_ms", afterError).putBoolean("last_write_attempted", corrected)
                .putBoolean("last_api_result", success).putBoolean("last_verified", verified).apply();
        if (verified) {
            // The reference pins the fix's UTC to the elapsed time at which it was taken.
            reference = new DisplayClock.Reference(utcMillis, elapsedRealtimeMillis, true);
            BootClockReference.save(cache, reference);
        }
        // Every screened fix ends the listen, so another attempt waits RETRY_DELAY.
        stopListening(); retryAt = now + RETRY_DELAY;
        record(verified ? "gps_confirmed" : "clock_not_confirmed", after);
    }

    private final Runnable check = new Runnable() { @Override public void run() { refresh(); } };
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { refresh(); }
    };

    private void record(String state, long elapsed) {
        // Repeated states are not rewritten; because previousState starts empty, the first record
        // after construction always writes.
        if (state.equals(previousState)) return;
        previousState = state;
        cache.edit().putString("state", state).putString("attempt_boot", BootClockReference.bootId())
                .putLong("state_elapsed", elapsed).apply();
    }
}
