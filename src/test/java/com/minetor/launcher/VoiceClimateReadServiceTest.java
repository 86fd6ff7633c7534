package com.minetor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import com.minetor.launcher.vehicle.VoiceClimateReadService;
import headunit.HeadUnit;
import headunit.InstalledApps;
import java.lang.reflect.Method;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class VoiceClimateReadServiceTest {
    private static final String WAKE = "com.minetor.wake";
    private static final int WAKE_UID = 10_123, OTHER_UID = 10_200;
    private ShadowPackageManager packages;

    // Job 28: transaction 1 answers only the voice app signed with the pinned certificate. Its
    // key is not here, so the voice app installed here (another key) and any other app are
    // refused by the real check.
    @Test public void climateReadRefusesOtherPackagesAndSignatures() {
        IBinder endpoint = boot();
        install(new Signature("308201a4"));

        assertEquals("Voice client is not authorized",
                refusal(endpoint, OTHER_UID, IBinder.FIRST_CALL_TRANSACTION, 0));
        assertEquals("Voice client certificate does not match",
                refusal(endpoint, WAKE_UID, IBinder.FIRST_CALL_TRANSACTION, 0));
    }

    @Test public void callerCheckRunsBeforeEveryCallAndNeedsOneSignatureUnderTheSameUid() {
        IBinder endpoint = boot();
        assertEquals("Voice client is not authorized",
                refusal(endpoint, OTHER_UID, IBinder.INTERFACE_TRANSACTION, 0));
        assertEquals("Voice client is not authorized",
                refusal(endpoint, OTHER_UID, IBinder.FIRST_CALL_TRANSACTION, IBinder.FLAG_ONEWAY));

        // A UID that lists the voice app without it being installed, or installed under
        // another UID.
        packages.setPackagesForUid(OTHER_UID, "com.example.assistant", WAKE);
        assertEquals("Voice client is unavailable",
                refusal(endpoint, OTHER_UID, IBinder.FIRST_CALL_TRANSACTION, 0));
        install(new Signature("308201a4"));
        assertEquals("Voice client UID does not match",
                refusal(endpoint, OTHER_UID, IBinder.FIRST_CALL_TRANSACTION, 0));

        install(new Signature("308201a4"), new Signature("308201a5"));
        assertEquals("Voice client signature is unavailable",
                refusal(endpoint, WAKE_UID, IBinder.FIRST_CALL_TRANSACTION, 0));
    }

    // The snapshot the service answers once the check has passed, read from the car. The check
    // cannot pass without the voice app's certificate, so the test calls the private method
    // that onTransact calls after it.
    @Test public void snapshotBehindTheCheckReadsTheCarsClimate() throws Exception {
        HeadUnit unit = HeadUnit.start();
        VoiceClimateReadService service =
                Robolectric.buildService(VoiceClimateReadService.class).create().get();
        Method snapshot = VoiceClimateReadService.class.getDeclaredMethod("readSnapshot");
        snapshot.setAccessible(true);
        unit.car.setpoint[1] = 31;
        unit.car.sync = 1;
        JSONObject json = new JSONObject((String) snapshot.invoke(service));
        assertEquals("success", json.getString("status"));
        assertEquals(8, json.getInt("driverRaw"));
        assertEquals(31, json.getInt("passengerRaw"));
        assertEquals(1, json.getInt("sync"));
        assertEquals(3, json.getInt("fanRaw"));
        assertEquals(1, json.getInt("acEnabled"));
        assertEquals(SystemClock.elapsedRealtime(), json.getLong("elapsedRealtime"));

        // Optional readings out of range are left out; a required one fails the snapshot.
        unit.car.fan = 9;
        json = new JSONObject((String) snapshot.invoke(service));
        assertFalse(json.has("fanRaw"));
        assertTrue(json.has("acEnabled"));
        unit.car.setpoint[0] = 33;
        json = new JSONObject((String) snapshot.invoke(service));
        assertEquals("fail", json.getString("status"));
        assertEquals("Нет подтверждённых данных климата", json.getString("message"));
    }

    /** Boots the head unit, with another app under OTHER_UID; returns the service's endpoint. */
    private IBinder boot() {
        packages = shadowOf(HeadUnit.start().app.getPackageManager());
        packages.setPackagesForUid(OTHER_UID, "com.example.assistant");
        return Robolectric.buildService(VoiceClimateReadService.class).create().get()
                .onBind(new Intent());
    }

    /** Installs the voice app under WAKE_UID, signed with signatures. */
    private void install(Signature... signatures) {
        PackageInfo info = InstalledApps.packageInfo(WAKE);
        info.applicationInfo.uid = WAKE_UID;
        info.signatures = signatures;
        packages.installPackage(info);
        packages.setPackagesForUid(WAKE_UID, WAKE);
    }

    /** Calls the endpoint as uid and returns the SecurityException's message in the reply. */
    private static String refusal(IBinder endpoint, int uid, int code, int flags) {
        ShadowBinder.setCallingUid(uid);
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.minetor.launcher.voice.ClimateRead");
            assertTrue(endpoint.transact(code, data, reply, flags));
            reply.setDataPosition(0);
            return assertThrows(SecurityException.class, reply::readException).getMessage();
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
