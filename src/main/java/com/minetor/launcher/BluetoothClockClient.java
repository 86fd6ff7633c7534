/*
 * Fetches the current time from the bonded phone over an RFCOMM socket and hands it to a listener
 * that sets the head unit clock. State fields are read and written on the main thread: finished is
 * posted through main, and the final apply check also runs there. Each update creates at most one
 * Attempt, which runs on the single io thread. The deadlines thread closes that attempt's socket
 * on cancel or timeout, which makes a blocking connect or read fail. The outcome is posted back to
 * finished, which records success or sets a backoff before the next automatic try.
 */
package com.minetor.launcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class BluetoothClockClient {
    /**
     * Backoff delays are indexed by the number of consecutive failures, and the last one repeats.
     * For example, the first failure (failures 0) waits 10 s, the second waits 60 s, and the fifth
     * and later each wait 15 min.
     */
    private static final long[] RETRY_MS = {
        10_000L,
        60_000L,
        5 * 60_000L,
        15 * 60_000L
    };
    private static final String NO_REPLY =
        "Телефон не ответил. Проверьте подключение и передачу времени в приложении «Часы WELT» на телефоне.";
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor();
    private final SecureRandom random = new SecureRandom();
    /**
     * This is the address last reported by the listener, and empty means no phone. A change resets
     * the sync state.
     */
    private String phone = "";
    /**
     * This holds the in-flight attempt or null. finished ignores results from any attempt that is
     * no longer this one.
     */
    private Attempt attempt;
    private boolean closed;
    private boolean synced;
    private int failures;
    /**
     * This is an elapsedRealtime value; automatic updates are skipped before it, while manual ones
     * ignore it.
     */
    private long nextTry;

    BluetoothClockClient(Listener listener) {
        this.listener = listener;
    }

    void updatePhone() {
        update(false);
    }

    void requestNow() {
        update(true);
    }

    /**
     * manual is true only from requestNow. It makes the result reported to the user and bypasses
     * both the synced flag and the backoff.
     */
    private void update(boolean manual) {
        if (closed) return;
        String current = listener.currentPhone();
        if (!phone.equals(current)) {
            if (attempt != null) {
                if (attempt.manual) listener.message("Подключённый телефон изменился. Повторите синхронизацию.");
                // Cancelling and clearing the attempt makes its later result stale, so finished
                // drops it instead of crediting the new phone.
                attempt.cancel();
                attempt = null;
            }
            phone = current;
            synced = false;
            failures = 0;
            nextTry = 0L;
        }
        if (phone.isEmpty()) {
            if (manual) listener.message("Для синхронизации подключите телефон к Bluetooth ГУ.");
            return;
        }
        if (attempt != null) {
            // A manual request joins a running automatic attempt rather than starting a second
            // one, so its result is still reported.
            if (manual) attempt.manual = true;
            return;
        }
        if (!manual && (synced || SystemClock.elapsedRealtime() < nextTry)) return;
        attempt = new Attempt(phone, manual);
        io.execute(attempt);
    }

    private void finished(Attempt old, boolean ok, String message) {
        // Results from replaced or cancelled attempts, or arriving after close, must not touch the
        // counters.
        if (attempt != old || closed) return;
        attempt = null;
        if (ok) {
            synced = true;
            failures = 0;
        } else {
            // The delay is chosen before incrementing, and the counter stops at the array length,
            // so the index stays in range. For example, with failures 2 the wait is 5 min and
            // failures becomes 3.
            nextTry = SystemClock.elapsedRealtime()
                + RETRY_MS[Math.min(failures, RETRY_MS.length - 1)];
            if (failures < RETRY_MS.length) failures++;
        }
        if (old.manual) listener.message(message);
    }

    void close() {
        closed = true;
        if (attempt != null) attempt.cancel();
        attempt = null;
        // shutdown, unlike shutdownNow, still runs the socket close that cancel just queued.
        io.shutdownNow();
        deadlines.shutdown();
    }

    private final class Attempt implements Runnable {
        final String address;
        boolean manual;
        /**
         * This is written from the main and deadlines threads and read on io and main, hence
         * volatile.
         */
        volatile boolean cancelled;
        private BluetoothSocket socket;

        Attempt(String address, boolean manual) {
            this.address = address;
            this.manual = manual;
        }

        /**
         * Closing on the deadlines thread keeps the caller from blocking on the socket. Closing it
         * is what unblocks a pending connect or read on the io thread.
         */
        void cancel() {
            cancelled = true;
            deadlines.execute(new Runnable() {
                public void run() {
                    closeSocket();
                }
            });
        }

        private ScheduledFuture<?> timeout(long milliseconds) {
            return deadlines.schedule(new Runnable() {
                public void run() {
                    cancelled = true;
                    closeSocket();
                }
            }, milliseconds, TimeUnit.MILLISECONDS);
        }

        /**
         * This locks together with closeSocket. If cancellation came before the socket existed,
         * the new socket is closed here, so a cancel can never miss it.
         */
        private synchronized void attach(BluetoothSocket next) throws IOException {
            if (cancelled) {
                next.close();
                throw new IOException("Phone disconnected");
            }
            socket = next;
        }

        /**
         * The socket is taken and cleared under the lock so only one caller closes it, and the
         * close itself happens outside the lock.
         */
        private void closeSocket() {
            BluetoothSocket old;
            synchronized (this) {
                old = socket;
                socket = null;
            }
            if (old != null) {
                try {
                    old.close();
                } catch (IOException ignored) {
                }
            }
        }

        public void run() {
            // These defaults mean any early return or exception is reported as a failure with
            // NO_REPLY.
            boolean ok = false;
            String message = NO_REPLY;
            ScheduledFuture<?> watchdog = null;
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null || !adapter.isEnabled() || cancelled) return;
                BluetoothDevice device = adapter.getRemoteDevice(address);
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) return;
                BluetoothSocket candidate = device.createRfcommSocketToServiceRecord(PhoneClockWire.SERVICE);
                attach(candidate);
                // Connect gets 12 s, then a fresh 8 s covers the request, the reply and the
                // acknowledgement.
                watchdog = timeout(12_000L);
                candidate.connect();
                watchdog.cancel(false);
                watchdog = timeout(8_000L);
                OutputStream output = candidate.getOutputStream();
                String nonce = PhoneClockWire.challenge(random);
                // The round trip from send to receipt is passed to parse along with the nonce the
                // reply must echo.
                long sentAt = SystemClock.elapsedRealtime();
                PhoneClockWire.send(output, "WELT1 GET " + nonce);
                String reply = PhoneClockWire.read(new BufferedInputStream(candidate.getInputStream()));
                long receivedAt = SystemClock.elapsedRealtime();
                PhoneClockWire.Sample sample = PhoneClockWire.parse(reply, nonce, receivedAt - sentAt);
                // The bond is checked again because the phone may have been unpaired during the
                // exchange.
                if (cancelled || device.getBondState() != BluetoothDevice.BOND_BONDED) return;
                ok = applyOnMain(sample, receivedAt);
                message = ok
                    ? "Часы ГУ синхронизированы с телефоном."
                    : "ГУ не подтвердило установку времени с телефона.";
                PhoneClockWire.send(output, "WELT1 " + (ok ? "OK " : "ERROR ") + nonce);
            } catch (Exception ignored) {
            } finally {
                // This runs on every path. It stops the watchdog, closes the socket, and posts the
                // result so finished always runs on the main thread.
                if (watchdog != null) watchdog.cancel(false);
                closeSocket();
                final boolean success = ok;
                final String text = message;
                main.post(new Runnable() {
                    public void run() {
                        finished(Attempt.this, success, text);
                    }
                });
            }
        }

        // Applies the sample on the main thread, waiting there at most five seconds.
        private boolean applyOnMain(final PhoneClockWire.Sample sample, final long received)
            throws Exception {
            FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
                public Boolean call() {
                    // The check runs on the main thread so it sees the same attempt, closed and
                    // phone values as update. A sample received at 1000 but checked at 7000 is
                    // 6000 ms old, exceeds 5000, and is rejected.
                    return !cancelled
                        && !closed
                        && attempt == Attempt.this
                        && address.equals(listener.currentPhone())
                        && SystemClock.elapsedRealtime() - received <= 5_000L
                        && listener.apply(sample.utcAtReceipt, received, sample.zone);
                }
            });
            main.post(task);
            try {
                // If the main thread does not run the task in time, the TimeoutException reaches
                // run's catch as a failure. cancel then stops a late run from applying the time.
                return task.get(5_000L, TimeUnit.MILLISECONDS);
            } finally {
                task.cancel(false);
            }
        }
    }

    /**
     * currentPhone is compared with the stored address on every update. The boolean returned by
     * apply becomes the attempt's success.
     */
    interface Listener {
        String currentPhone();

        boolean apply(long utc, long elapsed, String zone);

        void message(String message);
    }
}
