/*
 * Runs head-unit service calls (brightness, screensaver, TBox network state and reset, adbd status
 * and start/restart) on one lazily started worker thread and hands each result back on the main
 * thread. Public methods wrap work in an Operation or Runnable and submit or post it to the
 * worker. Binder helpers build a Parcel, look up the service fresh and expect one int back.
 * deliver posts the value and error to the Callback on the main looper. Writes are followed by
 * delayed polling on the worker until the new value is seen or a limit is hit. Once close sets the
 * shared closed flag, queued work and pending results are dropped.
 */
package com.minetor.launcher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** CQ1301 shared-service adapters, serialised away from the Android UI thread. */
public final class SystemControls {
    /**
     * After an accepted ADB request, confirmAdb re-reads the status every 150 ms until 5 s have
     * passed, so about 33 polls at most.
     */
    private static final long ADB_CONFIRM_POLL_MS = 150L;
    private static final long ADB_CONFIRM_TIMEOUT_MS = 5_000L;

    /**
     * Always called on the main thread. A non-null error means failure, but value can still carry
     * the last reading, for example the current AdbStatus or an unconfirmed brightness.
     */
    public interface Callback<T> { void onResult(T value, String error); }
    /**
     * Runs on the worker thread; any exception it throws is turned into the error string by
     * message().
     */
    private interface Operation<T> { T run() throws Exception; }

    public enum AdbStatus {
        RUNNING, STOPPED, TRANSITIONING, UNKNOWN;
    }

    /**
     * Used as a seam so the ADB logic can run with an injected platform instead of the reflective
     * Android one.
     */
    interface AdbPlatform {
        boolean canControl();

        void request(boolean restart) throws Exception;

        String runningPid();

        AdbStatus status() throws Exception;
    }

    /**
     * Every result is posted through this handler, so callbacks never run on the worker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Resolver resolver;
    private final AdbPlatform adb;
    /**
     * Both are created in post() and cleared in close(), always under this object's monitor.
     */
    private HandlerThread thread;
    private Handler worker;
    /**
     * Volatile because the worker and main threads read it without the lock. Nothing resets it, so
     * a closed instance stays closed.
     */
    private volatile boolean closed;
    /**
     * Read and written only inside worker tasks, which run one at a time. It blocks a second ADB
     * command until confirmAdb ends the first.
     */
    private boolean adbRequestPending;

    interface Resolver { IBinder get(String name) throws Exception; }

    SystemControls(Resolver resolver, AdbPlatform adb) {
        this.resolver = resolver;
        this.adb = adb;
    }

    public SystemControls(Context context) {
        // Looks up services by reflection on the hidden ServiceManager. A null binder is turned
        // into an exception by remote().
        this(new Resolver() {
            @Override public IBinder get(String name) throws Exception {
                Class<?> manager = Class.forName("android.os.ServiceManager");
                return (IBinder) manager.getMethod("checkService", String.class).invoke(null, name);
            }
        }, new AndroidAdbPlatform(context));
    }

    /** Constructor without an ADB platform; ADB control is then unavailable. */
    SystemControls(Resolver resolver) { this(resolver, null); }

    /**
     * Synchronized with post() so no task can be queued on a thread that is being quit. quitSafely
     * lets a task already running finish, which is why tasks check closed again. Clearing the main
     * handler drops results that were already posted.
     */
    public synchronized void close() {
        closed = true;
        if (worker != null) worker.removeCallbacksAndMessages(null);
        if (thread != null) thread.quitSafely();
        worker = null;
        thread = null;
        main.removeCallbacksAndMessages(null);
    }

    public void readBrightness(Callback<Integer> callback) {
        submit(new Operation<Integer>() {
            @Override public Integer run() throws Exception { return brightness(); }
        }, callback);
    }

    public boolean canControlAdb() {
        return !closed && adb != null && adb.canControl();
    }

    public void readAdbStatus(Callback<AdbStatus> callback) {
        submit(new Operation<AdbStatus>() {
            @Override public AdbStatus run() { return adbStatus(); }
        }, callback);
    }

    /**
     * Reads the status first so every rejection reports it. RUNNING leads to a restart and STOPPED
     * to a start. TRANSITIONING, UNKNOWN or a pending command are refused without sending
     * anything.
     */
    public void startOrRestartAdb(final Callback<AdbStatus> result) {
        post(new Runnable() {
            @Override public void run() {
                if (closed) return;
                AdbStatus before = adbStatus();
                if (!canControlAdb()) {
                    deliver(result, before, "Управление ADB доступно системной версии лаунчера на CQ1301");
                } else if (adbRequestPending || before == AdbStatus.TRANSITIONING) {
                    deliver(result, before, "Команда ADB уже выполняется");
                } else if (before == AdbStatus.UNKNOWN) {
                    deliver(result, before, "Не удалось прочитать состояние ADB");
                } else {
                    boolean restart = before == AdbStatus.RUNNING;
                    // Taken before the request so confirmAdb can tell whether a new adbd process
                    // replaced this one.
                    String oldPid = restart ? adb.runningPid() : null;
                    try { adb.request(restart); }
                    catch (Exception ignored) {
                        deliver(result, adbStatus(), "Прошивка отклонила команду ADB");
                        return;
                    }
                    // Set only after the platform accepted the request. confirmAdb clears it on
                    // success or timeout, but close() leaves it set.
                    adbRequestPending = true;
                    // For a start, stopSeen begins true, because adbd was already STOPPED and any
                    // later RUNNING proves the start.
                    confirmAdb(restart, oldPid, !restart,
                        SystemClock.elapsedRealtime() + ADB_CONFIRM_TIMEOUT_MS, result);
                }
            }
        }, 0L);
    }

    /**
     * A missing platform or any exception becomes UNKNOWN, so callers never see a throw from here.
     */
    private AdbStatus adbStatus() {
        try { return adb == null ? AdbStatus.UNKNOWN : adb.status(); }
        catch (Exception ignored) { return AdbStatus.UNKNOWN; }
    }

    /**
     * Example restart: the first poll sees TRANSITIONING, so seen becomes true, and the next
     * RUNNING poll succeeds. If adbd comes back between polls, oldPid 1234 against a new pid 1250
     * also succeeds. With no oldPid, success needs a STOPPED or TRANSITIONING reading first.
     */
    private void confirmAdb(final boolean restart, final String oldPid,
                            final boolean stopSeen, final long deadline,
                            final Callback<AdbStatus> result) {
        if (closed) return;
        AdbStatus current = adbStatus();
        boolean running = current == AdbStatus.RUNNING;
        String pid = running && !stopSeen && oldPid != null ? adb.runningPid() : null;
        // Without a visible stop, a new adbd PID counts as proof that the
        // command replaced the daemon instance.
        if (running && (stopSeen || pid != null && !pid.equals(oldPid))) {
            adbRequestPending = false;
            deliver(result, current, null);
            return;
        }
        // Checked after the success test, so a poll that lands at the deadline still gets the
        // chance to succeed.
        if (SystemClock.elapsedRealtime() >= deadline) {
            adbRequestPending = false;
            deliver(result, current, restart ? "Перезапуск ADB не подтверждён"
                                             : "Запуск ADB не подтверждён");
            return;
        }
        // Sticky: once a stop or transition has been seen, later polls carry it forward.
        final boolean seen = stopSeen || current == AdbStatus.STOPPED
            || current == AdbStatus.TRANSITIONING;
        post(new Runnable() {
            @Override public void run() {
                confirmAdb(restart, oldPid, seen, deadline, result);
            }
        }, ADB_CONFIRM_POLL_MS);
    }

    /**
     * Steps are range check, power check, then read. If the value already matches it is returned
     * and delivered at once; otherwise it is written and null is returned. The inner callback runs
     * on the main thread and either forwards the result or starts confirmation back on the worker.
     */
    public void setBrightness(final int value, final Callback<Integer> callback) {
        submit(new Operation<Integer>() {
            @Override public Integer run() throws Exception {
                if (value < 20 || value > 100) {
                    throw new IllegalArgumentException("Яркость должна быть от 20 до 100");
                }
                requirePowerOn();
                int current = brightness();
                if (current == value) return value;
                // Only a reply of 1 counts as accepted.
                if (nativeInt("yfcarsetup", 63, value) != 1) {
                    throw new IllegalStateException("Служба отклонила изменение яркости");
                }
                // null marks the write as accepted but not yet confirmed, which sends the flow
                // into confirmBrightness.
                return null;
            }
        }, new Callback<Integer>() {
            @Override public void onResult(Integer result, String error) {
                if (error != null || result != null) {
                    deliver(callback, result, error);
                } else {
                    confirmBrightness(value, 0, callback);
                }
            }
        });
    }

    public void screensaver(Callback<Boolean> callback) {
        submit(new Operation<Boolean>() {
            @Override public Boolean run() throws Exception { return screensaver(); }
        }, callback);
    }

    /** Synchronous variant; must not be called on the main thread. */
    public boolean screensaver() throws Exception {
        // Guards the blocking binder call against the main thread. The async screensaver(Callback)
        // calls this on the worker.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Заставка должна запрашиваться вне главного потока");
        }
        if (closed) throw new IllegalStateException("Контроллер экрана закрыт");
        // Succeeds only when the service replies 1.
        if (javaInt("Service.Input", "com.yftech.inputmanager.IInputManager",
            5, 536, 0) != 1) {
            throw new IllegalStateException("Заставка не принята службой экрана");
        }
        return true;
    }

    public void readNetworkConnected(Callback<Boolean> callback) {
        submit(new Operation<Boolean>() {
            @Override public Boolean run() throws Exception { return networkConnected(); }
        }, callback);
    }

    public void resetNetwork(Callback<Boolean> callback) {
        submit(new Operation<Boolean>() {
            @Override public Boolean run() throws Exception {
                // A reset is sent only while the state reads as connected, and only a reply of 0
                // counts as accepted.
                if (!networkConnected()) {
                    throw new IllegalStateException("TBox не подключён");
                }
                int result = javaInt("nativeTboxService",
                    "com.yftech.tbox.aidl.ITboxService", 20);
                if (result != 0) {
                    throw new IllegalStateException("Восстановление сети не принято TBox (" + result + ")");
                }
                return true;
            }
        }, callback);
    }

    private boolean networkConnected() throws Exception {
        int state = javaInt("nativeTboxService", "com.yftech.tbox.aidl.ITboxService", 1);
        // Only 0 and 1 are trusted. Any other state is an error rather than being read as
        // disconnected.
        if (state != 0 && state != 1) {
            throw new IllegalStateException("Нет достоверного состояния TBox");
        }
        return state == 1;
    }

    /**
     * Reads back up to three times, 300 ms apart for attempts 0, 1 and 2, so the last check comes
     * about 900 ms after the write. A mismatch at the end delivers the actual value together with
     * an error.
     */
    private void confirmBrightness(final int expected, final int attempt,
                                   final Callback<Integer> callback) {
        post(new Runnable() {
            @Override public void run() {
                if (closed) return;
                try {
                    int actual = brightness();
                    if (actual == expected) {
                        deliver(callback, actual, null);
                    } else if (attempt < 2) {
                        confirmBrightness(expected, attempt + 1, callback);
                    } else {
                        deliver(callback, actual,
                            "Изменение отправлено, подтверждение яркости не получено");
                    }
                } catch (Exception exception) {
                    deliver(callback, null, message(exception));
                }
            }
        }, 300L);
    }

    private int brightness() throws Exception {
        int value = nativeInt("yfcarsetup", 64);
        // Readings outside 0..100 are rejected. The 20..100 range accepted by setBrightness fits
        // inside this.
        if (value < 0 || value > 100) throw new IllegalStateException("Нет достоверного значения яркости");
        return value;
    }

    private void requirePowerOn() throws Exception {
        int power = nativeInt("yfcarinfo", 22);
        // Only power states 1 to 3 allow the action.
        if (power < 1 || power > 3) {
            throw new IllegalStateException("Действие доступно при включённом автомобиле");
        }
    }

    /**
     * Resolved on every call rather than cached, so a restarted service is picked up. A dead
     * binder fails at once.
     */
    private IBinder remote(String name) throws Exception {
        IBinder binder = resolver.get(name);
        if (binder == null || !binder.isBinderAlive()) {
            throw new IllegalStateException("Штатная служба недоступна");
        }
        return binder;
    }

    /**
     * The interface token is the service name itself. The reply must be exactly four bytes holding
     * one raw int, with no exception header, unlike javaInt. Both parcels are recycled even when
     * this throws.
     */
    private int nativeInt(String service, int code, int... values) throws Exception {
        Parcel request = Parcel.obtain(), reply = Parcel.obtain();
        try {
            request.writeInterfaceToken(service);
            for (int value : values) request.writeInt(value);
            IBinder binder = remote(service);
            if (!binder.transact(code, request, reply, 0) || reply.dataSize() != 4) {
                throw new IllegalStateException("Неподдерживаемый ответ штатной службы");
            }
            reply.setDataPosition(0);
            return reply.readInt();
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    /**
     * The token is the descriptor, which differs from the registered name. readException rethrows
     * an exception the service wrote, and only then must exactly four bytes remain.
     */
    private int javaInt(String name, String descriptor, int code, int... values) throws Exception {
        Parcel request = Parcel.obtain(), reply = Parcel.obtain();
        try {
            request.writeInterfaceToken(descriptor);
            for (int value : values) request.writeInt(value);
            if (!remote(name).transact(code, request, reply, 0)) {
                throw new IllegalStateException("Штатная служба отклонила запрос");
            }
            reply.setDataPosition(0);
            reply.readException();
            if (reply.dataAvail() != 4) {
                throw new IllegalStateException("Неподдерживаемый ответ штатной службы");
            }
            return reply.readInt();
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    /**
     * Starts the single worker on first use. One thread means all operations, polls included, run
     * one at a time in posting order.
     */
    private synchronized void post(Runnable task, long delay) {
        if (closed) return;
        if (worker == null) {
            thread = new HandlerThread("WeltSystemControls");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        worker.postDelayed(task, delay);
    }

    private <T> void submit(final Operation<T> operation, final Callback<T> callback) {
        post(new Runnable() {
            @Override public void run() {
                if (closed) return;
                try {
                    deliver(callback, operation.run(), null);
                } catch (Exception exception) {
                    deliver(callback, null, message(exception));
                }
            }
        }, 0L);
    }

    /**
     * closed is tested before posting and again on the main thread, because close() can run in
     * between.
     */
    private <T> void deliver(final Callback<T> callback, final T value, final String error) {
        if (callback == null || closed) return;
        main.post(new Runnable() {
            @Override public void run() {
                if (!closed) callback.onResult(value, error);
            }
        });
    }

    /**
     * A SecurityException gets a fixed message. A null or empty message falls back to a generic
     * one.
     */
    private static String message(Exception exception) {
        if (exception instanceof SecurityException) {
            return "Нет разрешения штатной службы";
        }
        String value = exception.getMessage();
        return value == null || value.length() == 0 ? "Штатная служба недоступна" : value;
    }

    /**
     * Controls adbd through init's ctl.* properties and reads its state from init.svc.adbd.
     */
    private static final class AndroidAdbPlatform implements AdbPlatform {
        private final boolean canControl;
        private Method getProperty;

        AndroidAdbPlatform(Context context) {
            // Worked out once. It needs API 23, fixed Build.MODEL and Build.DEVICE values,
            // LauncherEdition.isV2, and a privileged system install.
            canControl = Build.VERSION.SDK_INT == Build.VERSION_CODES.M && "CQ1301".equals(Build.MODEL)
                && "j6headunit".equals(Build.DEVICE) && LauncherEdition.isV2(context)
                && isPrivileged(context.getApplicationInfo());
        }

        private static boolean isPrivileged(ApplicationInfo app) {
            // Without FLAG_SYSTEM the app fails at once. A reflection failure also counts as not
            // privileged.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) return false;
            try {
                Field field = ApplicationInfo.class.getField("privateFlags");
                int privateFlags = field.getInt(app);
                // Bit 0x8 of the hidden privateFlags marks a privileged system app.
                return (privateFlags & 0x00000008) != 0;
            } catch (ReflectiveOperationException | SecurityException ignored) {
                return false;
            }
        }

        @Override public boolean canControl() { return canControl; }

        @Override public AdbStatus status() throws Exception {
            // The reflective getter is cached on first use. Calls come from worker tasks, one at a
            // time.
            if (getProperty == null) {
                Class<?> properties = Class.forName("android.os.SystemProperties");
                getProperty = properties.getMethod("get", String.class);
            }
            String value = (String) getProperty.invoke(null, "init.svc.adbd");
            if ("running".equals(value)) return AdbStatus.RUNNING;
            if ("stopped".equals(value)) return AdbStatus.STOPPED;
            if ("restarting".equals(value) || "stopping".equals(value)
                    || "starting".equals(value)) return AdbStatus.TRANSITIONING;
            // An empty value or any other state maps to UNKNOWN.
            return AdbStatus.UNKNOWN;
        }

        /**
         * Scans the numeric /proc entries and returns the first whose comm reads adbd. Unreadable
         * entries are skipped, and null means none was found or /proc could not be listed.
         */
        @Override public String runningPid() {
            try {
                File[] entries = new File("/proc").listFiles();
                if (entries == null) return null;
                for (File entry : entries) {
                    String pid = entry.getName();
                    if (!pid.matches("[1-9][0-9]*")) continue;
                    try (BufferedReader reader = new BufferedReader(
                            new FileReader(new File(entry, "comm")))) {
                        if ("adbd".equals(reader.readLine())) return pid;
                    } catch (IOException ignored) { }
                }
            } catch (SecurityException ignored) { }
            return null;
        }

        /**
         * init handles ctl.* writes asynchronously, which is why startOrRestartAdb confirms by
         * polling. Reflection or permission failures propagate and are reported as a rejected
         * command.
         */
        @Override public void request(boolean restart) throws Exception {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method set = properties.getMethod("set", String.class, String.class);
            set.invoke(null, restart ? "ctl.restart" : "ctl.start", "adbd");
        }
    }
}
