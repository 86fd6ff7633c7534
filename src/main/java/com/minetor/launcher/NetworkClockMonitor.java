/*
 * Holds a network-time reference, seeded from SharedPreferences at construction and refreshed over
 * SNTP on a dedicated HandlerThread. The check runnable runs on that thread and waits until the
 * reference is a full interval old. It then queries the server and stores the result through
 * remember, which also persists it. Connectivity broadcasts post the check early. start must run
 * before broadcasts or checks arrive, and stop ends both.
 */
package com.minetor.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.IOException;

/** Keeps an SNTP clock reference, refreshed daily and retried after failures. */
final class NetworkClockMonitor {
    private static final long NORMAL_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    private static final long RETRY_MS = 60_000L;
    private static final int TIMEOUT_MS = 20_000;

    private final Context context;
    private final SharedPreferences cache;
    private final HandlerThread thread = new HandlerThread("WeltNetworkTime");
    private Handler worker;
    /**
     * Read without the lock by check and confirmed, so it is volatile; every write goes through
     * the synchronized remember.
     */
    private volatile DisplayClock.Reference reference;
    private volatile boolean closed;
    /**
     * Elapsed-realtime of the last SNTP attempt, or -1 before the first; only check touches it, on
     * the worker thread, to keep attempts at least 2 s apart.
     */
    private long lastAttempt = -1L;

    NetworkClockMonitor(Context context) {
        this.context = context.getApplicationContext();
        cache = this.context.getSharedPreferences("ntp_reference", Context.MODE_PRIVATE);
        reference = BootClockReference.read(cache);
    }

    /**
     * Reads the cached reference without creating a monitor or thread, so it can be used before
     * start.
     */
    static DisplayClock.Reference atStartup(Context context) {
        return BootClockReference.read(
                context.getSharedPreferences("ntp_reference", Context.MODE_PRIVATE));
    }

    void start() {
        thread.start();
        worker = new Handler(thread.getLooper());
        worker.post(check);
        context.registerReceiver(connectivity, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Returns false when there is no reference. The flag is written back only when the result
     * changes, so repeated calls with the same outcome do not rewrite preferences.
     */
    synchronized boolean confirmed(long wall, long elapsed) {
        DisplayClock.Reference current = reference;
        if (current == null) return false;
        // Readings taken before the reference keep its stored confirmation.
        if (elapsed < current.elapsedMillis) return current.previouslyConfirmed;
        boolean value = current.matches(wall, elapsed);
        if (value != current.previouslyConfirmed) {
            remember(current.withConfirmation(value));
        }
        return value;
    }

    private synchronized void remember(DisplayClock.Reference next) {
        if (closed) return;
        reference = next;
        BootClockReference.save(cache, next);
    }

    /**
     * closed is set first so that a check already running neither stores its result nor
     * reschedules itself.
     */
    void stop() {
        closed = true;
        context.unregisterReceiver(connectivity);
        worker.removeCallbacksAndMessages(null);
        thread.quit();
    }

    private final BroadcastReceiver connectivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                worker.removeCallbacks(check);
                worker.post(check);
            }
        }
    };

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            worker.removeCallbacks(this);
            long now = SystemClock.elapsedRealtime();
            DisplayClock.Reference current = reference;
            // Waits until the reference is NORMAL_INTERVAL_MS old: a reference taken 23 h ago
            // gives a 1 h wait, and no reference gives 0.
            long wait = current == null ? 0 : NORMAL_INTERVAL_MS -
                    (now - current.elapsedMillis);
            // Keeps attempts at least 2 s apart even when connectivity changes post the check
            // again; with the last attempt 500 ms ago, wait becomes at least 1500 ms.
            if (lastAttempt >= 0) wait = Math.max(wait, 2_000 - (now - lastAttempt));
            if (wait > 0) {
                worker.postDelayed(this, wait);
                return;
            }
            lastAttempt = now;
            // A failure reschedules after RETRY_MS; only a successful query moves the next attempt
            // a full interval out.
            long next = RETRY_MS;
            try {
                String configured = Settings.Global.getString(context.getContentResolver(), "ntp_server");
                if (configured == null || configured.trim().isEmpty()) configured = "2.android.pool.ntp.org";
                DisplayClock.Reference candidate = SntpClockProbe.query(configured.trim(), TIMEOUT_MS);
                // The new reference is checked against the current clocks at once, so its stored
                // confirmation flag starts out current.
                remember(candidate.withConfirmation(candidate.matches(
                        System.currentTimeMillis(), SystemClock.elapsedRealtime())));
                next = NORMAL_INTERVAL_MS;
            } catch (IOException | SecurityException ignored) {
                // A failed lookup leaves the last usable reference untouched.
            }
            if (!closed) worker.postDelayed(this, next);
        }
    };
}
