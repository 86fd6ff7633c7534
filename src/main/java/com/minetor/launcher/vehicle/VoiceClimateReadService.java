/*
 * Exposes one Binder transaction that returns a JSON snapshot of climate readings to a single
 * voice client. Each incoming transaction first checks the caller. The calling UID must include a
 * fixed package. That package must also be installed under the same UID, and the SHA-256 of its
 * only signing certificate must match a stored hex digest. Required readings are validated before
 * optional ones are added, and a missing or out-of-range required value becomes a fail JSON reply
 * instead of an exception.
 */
package com.minetor.launcher.vehicle;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class VoiceClimateReadService extends Service {
    private static final String DESCRIPTOR = "com.minetor.launcher.voice.ClimateRead";
    private static final String VOICE_PACKAGE = "com.minetor.wake";
    private static final String VOICE_CERTIFICATE_SHA256 =
            "2e606126b253071890aff7865389038e997115fc5e71b4f7dd9240dba595e5fb";
    /**
     * Snapshot code; every other code except the interface query returns false.
     */
    private static final int READ_SNAPSHOT = IBinder.FIRST_CALL_TRANSACTION;

    private final ReadOnlyVehicleBinder vehicle = new ReadOnlyVehicleBinder();
    /**
     * Separate reader for fields that may be absent; bad values there are dropped rather than
     * failing the snapshot.
     */
    private final ReadOnlyVehicleBinder optionalVehicle = new ReadOnlyVehicleBinder();

    private final IBinder endpoint = new Binder() {
        {
            // Registers the descriptor with no local owner, so queryLocalInterface yields null and
            // calls go through onTransact.
            attachInterface(null, DESCRIPTOR);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Runs before the code is inspected, so even INTERFACE_TRANSACTION from another UID
            // throws SecurityException.
            enforceVoiceCaller(Binder.getCallingUid());
            // One-way calls and calls without a reply parcel are refused, because the snapshot can
            // only be returned through a reply.
            if (reply == null || (flags & FLAG_ONEWAY) != 0) return false;
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != READ_SNAPSHOT) return false;
            data.enforceInterface(DESCRIPTOR);
            // Any bytes left after the interface token are rejected, since the call takes no
            // arguments.
            if (data.dataAvail() != 0) throw new IllegalArgumentException("Snapshot takes no arguments");
            String result = readSnapshot();
            // The no-exception header goes first, so a client reading readException and then
            // readString gets the JSON.
            reply.writeNoException();
            reply.writeString(result);
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return endpoint;
    }

    /**
     * Listing the package for the UID is not enough on its own. The package's recorded UID must
     * equal the caller's, and its single signature must hash to the stored value. Every failure
     * surfaces as SecurityException.
     */
    private void enforceVoiceCaller(int uid) {
        PackageManager packageManager = getPackageManager();
        String[] packages = packageManager.getPackagesForUid(uid);
        boolean authorizedPackage = false;
        if (packages != null) {
            for (String name : packages) {
                if (VOICE_PACKAGE.equals(name)) {
                    authorizedPackage = true;
                    break;
                }
            }
        }
        if (!authorizedPackage) throw new SecurityException("Voice client is not authorized");
        try {
            PackageInfo info = packageManager.getPackageInfo(VOICE_PACKAGE, PackageManager.GET_SIGNATURES);
            if (info.applicationInfo == null || info.applicationInfo.uid != uid) {
                throw new SecurityException("Voice client UID does not match");
            }
            Signature[] signatures = info.signatures;
            // Packages with zero or several signatures are rejected outright.
            if (signatures == null || signatures.length != 1) {
                throw new SecurityException("Voice client signature is unavailable");
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder builder = new StringBuilder(64);
            char[] hex = "0123456789abcdef".toCharArray();
            for (byte value : digest) {
                // Masks to 0..255 so negative bytes become two lowercase digits, e.g. byte -1
                // becomes 255 and then "ff", matching the stored lowercase form.
                int unsigned = value & 0xff;
                builder.append(hex[unsigned >>> 4]).append(hex[unsigned & 0xf]);
            }
            if (!VOICE_CERTIFICATE_SHA256.equals(builder.toString())) {
                throw new SecurityException("Voice client certificate does not match");
            }
        } catch (PackageManager.NameNotFoundException failure) {
            throw new SecurityException("Voice client is unavailable", failure);
        } catch (NoSuchAlgorithmException failure) {
            throw new SecurityException("Voice client certificate cannot be verified", failure);
        }
    }

    private String readSnapshot() {
        // The reads run under this service's own identity, and the finally block restores the
        // caller's identity on every path.
        long identity = Binder.clearCallingIdentity();
        // Taken once, so success and fail replies carry the same timestamp.
        long elapsed = SystemClock.elapsedRealtime();
        try {
            // Serializes snapshots so concurrent calls never interleave polls and reads on the
            // shared readers.
            synchronized (vehicle) {
                vehicle.beginPoll();
                Integer driver = vehicle.readNative("yfaircondition", 12, 0);
                Integer passenger = vehicle.readNative("yfaircondition", 12, 1);
                Integer sync = vehicle.readNative("yfaircondition", 25);
                if (driver == null || passenger == null || sync == null) {
                    throw new JSONException("Climate data is unavailable");
                }
                // Temperatures must be 0..32 inclusive and sync 0 or 1; e.g. a driver value of 33
                // yields the fail reply.
                if (driver < 0 || driver > 32 || passenger < 0 || passenger > 32 || (sync != 0 && sync != 1)) {
                    throw new JSONException("Climate data is invalid");
                }
                JSONObject response = new JSONObject()
                        .put("status", "success")
                        .put("driverRaw", driver.intValue())
                        .put("passengerRaw", passenger.intValue())
                        .put("sync", sync.intValue())
                        .put("elapsedRealtime", elapsed);
                optionalVehicle.beginPoll();
                Integer fan = optionalVehicle.readNative("yfaircondition", 14);
                Integer ac = optionalVehicle.readNative("yfaircondition", 4);
                // Fan is kept only for 1..8 and AC only for 0 or 1; otherwise the key is omitted.
                if (fan != null && fan >= 1 && fan <= 8) response.put("fanRaw", fan.intValue());
                if (ac != null && ac >= 0 && ac <= 1) response.put("acEnabled", ac.intValue());
                return response.toString();
            }
        } catch (JSONException ignored) {
            // Catches the explicit throws above and any JSONException from put, and returns a
            // fixed fail object with the elapsed value appended as a number.
            return "{\"status\":\"fail\",\"message\":\"Нет подтверждённых данных климата\",\"elapsedRealtime\":"
                    + elapsed + "}";
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }
}
