/*
 * Stand-in for the head unit's system services Service.Input and nativeTboxService, both AIDL
 * services (interface token = descriptor, reply = no exception, then one int):
 * - Service.Input ("com.yftech.inputmanager.IInputManager"), code 5 (key, action): injects a key.
 *   Every request is recorded; key 536 with action 0 starts the screensaver. The answer is 1
 *   (accepted), or 0 while the service refuses input.
 * - nativeTboxService ("com.yftech.tbox.aidl.ITboxService"): code 1 reads the modem's link,
 *   1 connected or 0 not; code 20 resets the modem and answers 0 (accepted): the link drops and
 *   comes back TBOX_RECONNECT_MS later on the simulated clock.
 */
package headunit;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.List;

public final class SystemServices {
    static final String INPUT = "com.yftech.inputmanager.IInputManager";
    static final String TBOX = "com.yftech.tbox.aidl.ITboxService";
    public static final int SCREENSAVER_KEY = 536;
    public static final long TBOX_RECONNECT_MS = 10_000L;

    /** Service.Input: the injected (key, action) pairs, oldest first. */
    public final List<int[]> keys = new ArrayList<>();
    /** Whether the screensaver has been started; whether Service.Input refuses (answers 0). */
    public boolean screensaver, refuseInput;
    /** nativeTboxService: resets accepted, and the time the link is back after the last one. */
    public int modemResets;
    private long linkBackAt;

    /** Registers Service.Input and nativeTboxService. */
    public void install() {
        HeadUnitServiceManager.register("Service.Input", new Input());
        HeadUnitServiceManager.register("nativeTboxService", new Tbox());
    }

    public synchronized boolean linkUp() { return SystemClock.elapsedRealtime() >= linkBackAt; }

    private final class Input extends Binder {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code != 5) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(INPUT);
            int key = data.readInt(), action = data.readInt();
            int answer;
            synchronized (SystemServices.this) {
                keys.add(new int[] {key, action});
                answer = refuseInput ? 0 : 1;
                if (answer == 1 && key == SCREENSAVER_KEY && action == 0) screensaver = true;
            }
            reply.writeNoException();
            reply.writeInt(answer);
            return true;
        }
    }

    private final class Tbox extends Binder {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code != 1 && code != 20) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(TBOX);
            int answer;
            synchronized (SystemServices.this) {
                if (code == 1) {
                    answer = linkUp() ? 1 : 0;
                } else {
                    modemResets++;
                    linkBackAt = SystemClock.elapsedRealtime() + TBOX_RECONNECT_MS;
                    answer = 0;
                }
            }
            reply.writeNoException();
            reply.writeInt(answer);
            return true;
        }
    }
}
