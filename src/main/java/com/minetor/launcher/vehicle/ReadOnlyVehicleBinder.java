/*
 * Performs read-only binder transactions against vehicle system services that are found through
 * the hidden ServiceManager.checkService via reflection. Resolved binders are cached by name.
 * After any miss or failed call, a name is blocked for three seconds of elapsedRealtime, during
 * which lookups return null without any IPC. Callers reset the successes and lastError counters
 * with beginPoll, then issue readNative or readConsumptionHistory calls, each of which returns
 * null on failure instead of throwing. Only readNative's allowlist violation throws.
 */
package com.minetor.launcher.vehicle;

import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

final class ReadOnlyVehicleBinder {
    private static final String INTERFACE = "com.yftech.carmanager.ICarInfo";
    private static final long RETRY_MS = 3_000L;

    /**
     * Binders are cached per service name, and a cached entry is reused only while it is alive.
     */
    private final Map<String, IBinder> binders = new HashMap<>();
    /**
     * Maps each service name to the elapsedRealtime time before which lookups are skipped.
     */
    private final Map<String, Long> retryAfter = new HashMap<>();
    private Method checkService;
    int successes;
    String lastError;

    /**
     * Called before a batch of reads, so that successes and lastError describe only that batch.
     */
    void beginPoll() {
        successes = 0;
        lastError = null;
    }

    // Looks the service up through the hidden ServiceManager, backing off after a miss.
    private IBinder binder(String name) throws Exception {
        Long blockedUntil = retryAfter.get(name);
        if (blockedUntil != null && SystemClock.elapsedRealtime() < blockedUntil) return null;
        IBinder existing = binders.get(name);
        if (existing != null && existing.isBinderAlive()) return existing;
        binders.remove(name);
        // The reflected method is looked up once and reused for every later lookup.
        if (checkService == null) {
            Class<?> manager = Class.forName("android.os.ServiceManager");
            checkService = manager.getMethod("checkService", String.class);
        }
        IBinder resolved = (IBinder) checkService.invoke(null, name);
        // A null or dead result starts the backoff window, but it is still returned to the caller,
        // who checks it for null.
        if (resolved == null || !resolved.isBinderAlive()) {
            retryAfter.put(name, SystemClock.elapsedRealtime() + RETRY_MS);
        } else {
            binders.put(name, resolved);
        }
        return resolved;
    }

    Integer readNative(String name, int code, int... args) {
        // The allowlist is checked before any lookup or IPC, so a disallowed getter throws even
        // when the service is down.
        if (!allowed(name, code, args)) throw new IllegalArgumentException("Getter outside firmware allowlist");
        IBinder target = null;
        Parcel data = null;
        Parcel reply = null;
        try {
            target = binder(name);
            if (target == null) return null;
            data = Parcel.obtain();
            reply = Parcel.obtain();
            // The interface token written here is the service name itself, not INTERFACE.
            data.writeInterfaceToken(name);
            for (int argument : args) data.writeInt(argument);
            if (!target.transact(code, data, reply, 0)) throw new IllegalStateException("Rejected transaction");
            // A reply must be exactly one int with no exception header; any other size counts as a
            // failure.
            if (reply.dataSize() != Integer.BYTES) throw new IllegalStateException("Invalid native reply");
            reply.setDataPosition(0);
            int value = reply.readInt();
            successes++;
            return value;
        } catch (Exception e) {
            // Any failure, whether in lookup, transaction or reply shape, drops the cached binder
            // and blocks the name for RETRY_MS. Only the exception's class name is kept.
            binders.remove(name);
            retryAfter.put(name, SystemClock.elapsedRealtime() + RETRY_MS);
            lastError = name + ": " + e.getClass().getSimpleName();
            return null;
        } finally {
            // The parcels are recycled on every path, including the early null return, because
            // both are created only after the binder is resolved.
            if (reply != null) reply.recycle();
            if (data != null) data.recycle();
        }
    }

    int[] readConsumptionHistory(int windowKm) {
        // These window values differ from those RangeEstimator.validWindow accepts; they are
        // checked here before any IPC is made.
        if (windowKm != 2 && windowKm != 10 && windowKm != 20) {
            throw new IllegalArgumentException("History window");
        }
        IBinder target = null;
        Parcel data = null;
        Parcel reply = null;
        try {
            target = binder("com.yftech.CarInfoService");
            if (target == null) return null;
            data = Parcel.obtain();
            reply = Parcel.obtain();
            // Unlike readNative, this call uses the shared INTERFACE token and transaction code 13
            // on a fixed service name.
            data.writeInterfaceToken(INTERFACE);
            data.writeInt(windowKm);
            if (!target.transact(13, data, reply, 0)) throw new IllegalStateException("History transaction rejected");
            reply.setDataPosition(0);
            // readException consumes the reply's status header and rethrows any remote exception,
            // which the catch below then records.
            reply.readException();
            if (reply.dataAvail() < Integer.BYTES) throw new IllegalStateException("Missing array length");
            int length = reply.readInt();
            // A length of -1 is how a parcel marks a null int array, so it yields null without
            // recording an error or a success.
            if (length == -1) return null;
            // Exactly 51 entries are required, the same count RangeEstimator.inspect expects, and
            // enough bytes must remain for all of them before any are read.
            if (length != 51 || reply.dataAvail() < length * Integer.BYTES) {
                throw new IllegalStateException("Unexpected history shape");
            }
            int[] result = new int[length];
            for (int index = 0; index < length; index++) result[index] = reply.readInt();
            successes++;
            return result;
        } catch (Exception e) {
            binders.remove("com.yftech.CarInfoService");
            retryAfter.put("com.yftech.CarInfoService", SystemClock.elapsedRealtime() + RETRY_MS);
            lastError = "com.yftech.CarInfoService: " + e.getClass().getSimpleName();
            return null;
        } finally {
            if (data != null) data.recycle();
            if (reply != null) reply.recycle();
        }
    }

    // Only known read-only getters with their accepted arguments may be transacted.
    private static boolean allowed(String service, int code, int[] args) {
        // For each service, the code and the exact argument count and values must match an entry
        // here; an unlisted service or code returns false.
        if ("yfcarinfo".equals(service)) {
            switch (code) {
                case 3: return args.length == 2 && args[0] >= 0 && args[0] < 4
                        && (args[1] == 0 || args[1] == 1 || args[1] == 4);
                case 4: return args.length == 2 && args[0] >= 0 && args[0] < 4 && args[1] == 1;
                case 5: return args.length == 1 && args[0] >= 0 && args[0] < 4;
                case 7: return args.length == 1 && args[0] >= 0 && args[0] <= 2;
                case 8: case 9: case 11: return args.length == 0;
                case 13: return args.length == 1 && args[0] >= 0 && args[0] <= 8;
                case 15: case 16: case 17: return args.length == 0;
                case 22: case 24: case 34: return args.length == 0;
                default: return false;
            }
        }
        if ("yfcarcontrol".equals(service)) {
            if (code == 26) return args.length == 1 && args[0] == 5;
            if (code == 72) return args.length == 1 && args[0] == 0x80000003;
            if (code == 46) return args.length == 0;
            if (code == 43) return args.length == 1 && (args[0] == 0 || args[0] == 1);
            return code == 60 && args.length == 1
                    && (args[0] == 2 || args[0] == 3 || args[0] == 6 || args[0] == 7 || args[0] == 10 || args[0] == 11);
        }
        if ("yfaircondition".equals(service)) {
            if (code == 4 || code == 14) return args.length == 0;
            if (code == 20) return args.length == 0;
            if (code == 12) return args.length == 1 && (args[0] == 0 || args[0] == 1);
            if (code == 25) return args.length == 0;
            return code == 35 && args.length == 1
                    && (args[0] == 0 || args[0] == 1 || (args[0] >= -236 && args[0] <= -231));
        }
        return false;
    }
}
