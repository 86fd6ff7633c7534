/*
 * Talks to a Bluetooth system service through raw Binder transactions, building each Parcel by
 * hand. available() must succeed first so that remote is set. Each query then writes the interface
 * token and its arguments, sends a fixed transaction code through transact, and reads the typed
 * result after checking for a remote exception. clear() drops the cached binder, so the next
 * available() looks the service up again.
 */
package com.minetor.launcher.media;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder client for the vendor Bluetooth service. */
final class VendorBluetoothApi {
    static final String SERVICE = "com.yftech.btservice.Bluetooth";
    static final String DESCRIPTOR = "com.yftech.btmanager.IBtManager";
    private IBinder remote;

    /**
     * Reuses the cached binder while it is alive. Otherwise it calls the hidden
     * ServiceManager.getService by reflection, which is why it declares Exception. It returns
     * false when no service is registered under SERVICE.
     */
    boolean available() throws Exception {
        if (remote != null && remote.isBinderAlive()) return true;
        remote = (IBinder) Class.forName("android.os.ServiceManager")
                .getDeclaredMethod("getService", String.class)
                .invoke(null, SERVICE);
        return remote != null && remote.isBinderAlive();
    }

    void clear() { remote = null; }

    /**
     * A null binder and a false return from transact both surface as RemoteException, so callers
     * handle one failure type. readException rethrows any exception the service wrote before the
     * reply payload is read.
     */
    private void transact(int code, Parcel data, Parcel reply) throws RemoteException {
        if (remote == null || !remote.transact(code, data, reply, 0)) {
            throw new RemoteException("Bluetooth vendor service unavailable");
        }
        reply.readException();
    }

    int state(int property) throws RemoteException {
        // Both parcels are recycled in finally, so they go back to the pool even when transact
        // throws. Every query below follows the same pattern.
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR); data.writeInt(property);
            transact(7, data, reply); return reply.readInt();
        } finally { reply.recycle(); data.recycle(); }
    }

    String info(int property) throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR); data.writeInt(property);
            transact(9, data, reply); return reply.readString();
        } finally { reply.recycle(); data.recycle(); }
    }

    int bondState(String address) throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR); data.writeString(address);
            transact(14, data, reply); return reply.readInt();
        } finally { reply.recycle(); data.recycle(); }
    }

    String name(String address) throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR); data.writeString(address);
            transact(12, data, reply); return reply.readString();
        } finally { reply.recycle(); data.recycle(); }
    }

    boolean enable() throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            // Sends two int arguments, both 1, and treats a nonzero reply int as success.
            data.writeInterfaceToken(DESCRIPTOR); data.writeInt(1); data.writeInt(1);
            transact(8, data, reply); return reply.readInt() != 0;
        } finally { reply.recycle(); data.recycle(); }
    }

    boolean action(int actionCode, String address) throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR); data.writeInt(actionCode); data.writeString(address);
            transact(11, data, reply); return reply.readInt() != 0;
        } finally { reply.recycle(); data.recycle(); }
    }

    Bundle metadata() throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR); transact(16, data, reply);
            // The leading int is a presence flag: zero means no Bundle follows and null is
            // returned.
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally { reply.recycle(); data.recycle(); }
    }

    boolean callActive() throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR); transact(17, data, reply);
            Bundle[] calls = reply.createTypedArray(Bundle.CREATOR);
            // A missing call list counts as no active call. An empty array also falls through to
            // false.
            if (calls == null) return false;
            for (Bundle call : calls) {
                // Any entry that is not explicitly in call state 7 counts as an active call.
                if (call == null || !call.containsKey("CallState")
                        || call.getInt("CallState") != 7) return true;
            }
            return false;
        } finally { reply.recycle(); data.recycle(); }
    }
}
