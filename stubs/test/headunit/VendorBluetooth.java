/*
 * Stand-in for the head unit's vendor Bluetooth service "com.yftech.btservice.Bluetooth"
 * (interface com.yftech.btmanager.IBtManager), which the launcher's BluetoothController reaches
 * through ServiceManager.getService. AIDL convention: each call checks the interface token and
 * answers "no exception" before its payload. It keeps a small model: the adapter (enable turns it
 * on through 10 → 11 → 12), the bonded devices, the HFP and A2DP links with the phone they carry
 * (a connect action goes 1 → 2), the phone's player (play, pause, next, previous; the position
 * runs while it plays) and the phone's call list, seen while HFP is connected. Time is the
 * simulated elapsedRealtime, so state moves on as the test lets time pass.
 */
package headunit;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VendorBluetooth extends Binder {
    public static final String NAME = "com.yftech.btservice.Bluetooth";
    static final String DESCRIPTOR = "com.yftech.btmanager.IBtManager";
    /** The bonded phone every boot starts with. */
    public static final String PHONE = "5C:F3:70:8A:21:4E";
    public static final String PHONE_NAME = "Pixel 7";
    /** Adapter states (as BluetoothAdapter) and link states. */
    static final int OFF = 10, TURNING_ON = 11, ON = 12;
    static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2;
    static final int BONDED = 2, NOT_BONDED = 10;
    /** Call state of an ended call (7 = terminated); 0 = active. */
    static final int CALL_ACTIVE = 0, CALL_ENDED = 7;
    static final long TURN_ON_MS = 1000L, CONNECT_MS = 2000L;
    private static final String NO_ADDRESS = "00:00:00:00:00:00";
    /** The phone's tracks: artist, title, album, length in seconds. */
    private static final String[][] TRACKS = {
            {"Кино", "Группа крови", "Группа крови", "285"},
            {"Сплин", "Выхода нет", "Реверсивная хроника событий", "241"},
            {"Земфира", "Искала", "Вендетта", "214"}};

    /** A device known to the adapter. */
    private static final class Device {
        final String name;
        final int bondState;
        Device(String name, int bondState) { this.name = name; this.bondState = bondState; }
    }

    private static final class Link {
        int state = DISCONNECTED;
        String address = NO_ADDRESS;
        long since;
    }

    /** Devices by address; bond state 2 = bonded. */
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private int adapter = ON;
    private long adapterSince;
    private final Link hfp = new Link(), a2dp = new Link();
    private final List<Bundle> calls = new ArrayList<>();
    private int track, playState = 2;
    private long position, playingSince;

    public VendorBluetooth() {
        devices.put(PHONE, new Device(PHONE_NAME, BONDED));
    }

    /** The adapter goes off, as from the system settings; its links drop and the phone pauses. */
    public synchronized void switchOff() {
        long now = SystemClock.elapsedRealtime();
        update(now);
        if (a2dp.state == CONNECTED) control(133, now);
        adapter = OFF;
        drop(hfp);
        drop(a2dp);
    }

    /** A call starts on the phone (shown to the head unit while HFP is connected). */
    public synchronized void startCall() {
        Bundle call = new Bundle();
        call.putInt("CallState", CALL_ACTIVE);
        calls.add(call);
    }

    /** Every call on the phone ends; ended calls stay in the list as terminated. */
    public synchronized void endCalls() {
        for (Bundle call : calls) call.putInt("CallState", CALL_ENDED);
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        long now = SystemClock.elapsedRealtime();
        update(now);
        switch (code) {
            case 7: { int value = state(data.readInt()); reply.writeNoException(); reply.writeInt(value); return true; }
            case 8: { data.readInt(); data.readInt(); reply.writeNoException(); reply.writeInt(enable(now)); return true; }
            case 9: { String value = info(data.readInt()); reply.writeNoException(); reply.writeString(value); return true; }
            case 11: {
                int action = data.readInt();
                int value = action(action, data.readString(), now);
                reply.writeNoException(); reply.writeInt(value); return true;
            }
            case 12: {
                Device device = devices.get(data.readString());
                reply.writeNoException(); reply.writeString(device == null ? null : device.name); return true;
            }
            case 14: {
                Device device = devices.get(data.readString());
                reply.writeNoException(); reply.writeInt(device == null ? NOT_BONDED : device.bondState); return true;
            }
            case 16: {
                reply.writeNoException();
                if (a2dp.state != CONNECTED) { reply.writeInt(0); return true; }
                reply.writeInt(1);
                metadata(now).writeToParcel(reply, 0);
                return true;
            }
            case 17: {
                reply.writeNoException();
                reply.writeTypedArray(hfp.state == CONNECTED
                        ? calls.toArray(new Bundle[0]) : new Bundle[0], 0);
                return true;
            }
            default: return false;
        }
    }

    /** Lets the pending transitions finish once their time has come. */
    private void update(long now) {
        if (adapter == TURNING_ON && now - adapterSince >= TURN_ON_MS) adapter = ON;
        for (Link link : new Link[] {hfp, a2dp}) {
            if (link.state == CONNECTING && now - link.since >= CONNECT_MS) link.state = CONNECTED;
        }
    }

    private int state(int property) {
        switch (property) {
            case 1: return adapter;
            case 49: return hfp.state;
            case 65: return a2dp.state;
            // The sco (call audio) link is up while a call runs over a connected HFP link.
            case 21: return hfp.state == CONNECTED && callActive() ? CONNECTED : DISCONNECTED;
            default: throw new IllegalArgumentException("state " + property);
        }
    }

    private String info(int property) {
        switch (property) {
            case 49: return connected(hfp);
            case 65: return connected(a2dp);
            // The address of the connected phone, on whichever link carries it.
            case 17: return hfp.state == CONNECTED ? hfp.address : connected(a2dp);
            default: throw new IllegalArgumentException("info " + property);
        }
    }

    private int enable(long now) {
        if (adapter == OFF) { adapter = TURNING_ON; adapterSince = now; }
        return 1;
    }

    private int action(int action, String address, long now) {
        switch (action) {
            case 7: return connect(address, now, hfp, a2dp);
            case 97: return connect(address, now, hfp);
            case 129: return connect(address, now, a2dp);
            case 133: case 134: case 136: case 137: return control(action, now);
            default: throw new IllegalArgumentException("action " + action);
        }
    }

    /** Starts connecting each given link that is down to a bonded device, with the adapter on. */
    private int connect(String address, long now, Link... links) {
        Device device = address == null ? null : devices.get(address);
        if (adapter != ON || device == null || device.bondState != BONDED) return 0;
        for (Link link : links) {
            if (link.state != DISCONNECTED) continue;
            link.state = CONNECTING; link.address = address; link.since = now;
        }
        return 1;
    }

    /** The phone's player obeys over a connected A2DP link. */
    private int control(int action, long now) {
        if (a2dp.state != CONNECTED) return 0;
        position = position(now); playingSince = now;
        if (action == 134) playState = 1;
        else if (action == 133) playState = 2;
        else {
            track = (track + (action == 136 ? 1 : TRACKS.length - 1)) % TRACKS.length;
            position = 0L;
        }
        return 1;
    }

    private Bundle metadata(long now) {
        String[] t = TRACKS[track];
        Bundle bundle = new Bundle();
        bundle.putInt("playState", playState);
        bundle.putString("title", t[1]);
        bundle.putString("artist", t[0]);
        bundle.putString("album", t[2]);
        bundle.putLong("curPostionTime", position(now));
        bundle.putLong("totalTime", duration());
        return bundle;
    }

    private long duration() { return Long.parseLong(TRACKS[track][3]) * 1000L; }

    private long position(long now) {
        return playState == 1 ? Math.min(duration(), position + now - playingSince) : position;
    }

    private boolean callActive() {
        for (Bundle call : calls) if (call.getInt("CallState") != CALL_ENDED) return true;
        return false;
    }

    private static String connected(Link link) {
        return link.state == CONNECTED ? link.address : NO_ADDRESS;
    }

    private static void drop(Link link) {
        link.state = DISCONNECTED; link.address = NO_ADDRESS;
    }
}
