/*
 * Finds an installed projection package and tracks its state by sending ordered broadcasts to its
 * automation receiver, parsing the JSON result and reporting each changed State to a Listener.
 * Each query is tagged with serial, and a reply or timeout counts only while its tag is current.
 * Completing a query schedules the next poll POLL_MS later, so at most one query is outstanding.
 * Wireless start requests follow the same pattern with wirelessSerial and a single
 * WirelessListener. HostBinding separately binds the package's optional embedded host service and
 * asks it for the projection window over a Messenger.
 */
package com.minetor.launcher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the Open HeadUnit state through its automation receiver. Projection
 * starts only with an explicit component.
 */
final class OpenHeadUnitSession {
    private static final String NAMESPACE = "com.andrerinas.openheadunit";
    private static final String WELT_PACKAGE = "com.minetor.openheadunit";
    private static final String UPSTREAM_PACKAGE = "com.andrerinas.headunitrevived";
    private static final String PROJECTION =
            NAMESPACE + ".aap.AapProjectionActivity";
    private static final String EMBEDDED_PROJECTION =
            NAMESPACE + ".aap.EmbeddedProjectionActivity";
    private static final String RECEIVER =
            NAMESPACE + ".automation.AutomationReceiver";
    private static final String QUERY = NAMESPACE + ".ACTION_QUERY_STATE";
    private static final String START_WIRELESS = NAMESPACE + ".ACTION_START_WIRELESS";
    /**
     * Bit tested against ActivityInfo.flags of the projection and embedded activities; when it is
     * set, that activity counts as embeddable here.
     */
    private static final int FLAG_ALLOW_EMBEDDED = 0x80000000;
    private static final long POLL_MS = 2_000L;
    /**
     * Status queries and wireless requests both resolve as UNKNOWN or NO_REPLY when no reply
     * arrives within this time.
     */
    private static final long QUERY_TIMEOUT_MS = 3_500L;
    private static final long CHILD_EXIT_SETTLE_MS = 500L;

    /**
     * UNKNOWN covers every failed, malformed, unset or missing reply.
     */
    enum State {
        ACTIVE, CONNECTING, IDLE, IDLE_NATIVE_WIFI, UNKNOWN;

        boolean isIdle() {
            return this == IDLE || this == IDLE_NATIVE_WIFI;
        }
    }

    interface Listener {
        void onState(State state);
    }

    enum WirelessReply {
        ACCEPTED, REJECTED, NO_REPLY
    }

    interface WirelessListener {
        void onReply(WirelessReply reply);
    }

    /**
     * standalone is always the package's projection activity. projection is the embedded handoff
     * activity when one qualifies, and otherwise the same component.
     */
    static final class Target {
        final String packageName;
        final ComponentName projection;
        final ComponentName standalone;
        /**
         * True when a handoff activity qualified or the projection activity itself carries
         * FLAG_ALLOW_EMBEDDED.
         */
        final boolean embeddable;
        /**
         * True when the projection activity launches as singleTask or singleInstance.
         */
        final boolean singleTask;

        private Target(ComponentName standalone, ComponentName projection,
                boolean embeddable, boolean singleTask) {
            this.packageName = projection.getPackageName();
            this.projection = projection;
            this.standalone = standalone;
            this.embeddable = embeddable;
            this.singleTask = singleTask;
        }

        boolean supportsHandoff() {
            return !standalone.equals(projection);
        }
    }

    /**
     * Tries WELT_PACKAGE before UPSTREAM_PACKAGE and returns the first embeddable target.
     * Otherwise it returns the first usable one, or null when no package has an exported, enabled
     * projection activity in an enabled application. For example, a non-embeddable first package
     * and an embeddable second one yield the second.
     */
    static Target find(Context context) {
        PackageManager pm = context.getPackageManager();
        Target fallback = null;
        for (String packageName : new String[] { WELT_PACKAGE, UPSTREAM_PACKAGE }) {
            ComponentName projection = new ComponentName(packageName, PROJECTION);
            try {
                ActivityInfo projectionInfo = pm.getActivityInfo(projection, 0);
                if (!projectionInfo.exported || !projectionInfo.enabled
                        || !projectionInfo.applicationInfo.enabled) continue;
                boolean singleTask = projectionInfo.launchMode
                        == ActivityInfo.LAUNCH_SINGLE_TASK
                        || projectionInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
                // null unless every check in handoffComponent passes; a non-null result makes the
                // target support handoff.
                ComponentName handoffComponent = handoffComponent(
                        pm, projection, projectionInfo);
                Target target = new Target(projection,
                        handoffComponent != null ? handoffComponent : projection,
                        handoffComponent != null
                                || (projectionInfo.flags
                                & FLAG_ALLOW_EMBEDDED) != 0,
                        singleTask);
                if (target.embeddable) return target;
                if (fallback == null) fallback = target;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return fallback;
    }

    /**
     * Returns the embedded activity only when it is enabled, exported, embeddable, guarded by
     * MANAGE_ACTIVITY_STACKS and launched standard. Its task affinity must be non-null and differ
     * from the projection's. The host service must be enabled, exported, guarded by the same
     * permission and carry true EMBEDDED_WINDOW_HANDOFF meta-data. Any failed check or missing
     * component yields null.
     */
    private static ComponentName handoffComponent(PackageManager pm,
            ComponentName projection, ActivityInfo projectionInfo) {
        ComponentName activity = new ComponentName(projection.getPackageName(), EMBEDDED_PROJECTION);
        ComponentName service = new ComponentName(projection.getPackageName(),
                NAMESPACE + ".aap.EmbeddedProjectionHostService");
        try {
            ActivityInfo info = pm.getActivityInfo(activity, 0);
            if (!info.enabled || !info.exported
                    || (info.flags & FLAG_ALLOW_EMBEDDED) == 0
                    || !"android.permission.MANAGE_ACTIVITY_STACKS"
                            .equals(info.permission)
                    || info.launchMode != ActivityInfo.LAUNCH_MULTIPLE
                    || info.taskAffinity == null
                    || info.taskAffinity.equals(projectionInfo.taskAffinity)) {
                return null;
            }
            ServiceInfo serviceInfo = pm.getServiceInfo(service,
                    PackageManager.GET_META_DATA);
            if (!serviceInfo.enabled || !serviceInfo.exported
                    || !"android.permission.MANAGE_ACTIVITY_STACKS"
                            .equals(serviceInfo.permission)
                    || serviceInfo.metaData == null
                    || !serviceInfo.metaData.getBoolean(
                            NAMESPACE + ".EMBEDDED_WINDOW_HANDOFF")) return null;
            return activity;
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    private final Context context;
    private final Target target;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            query();
        }
    };
    /**
     * Reads serial when it fires. stop, complete and refreshAfterChildExit remove it or change
     * serial, so it only ends the query still outstanding.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            complete(serial, State.UNKNOWN);
        }
    };

    private boolean running;
    private long serial;
    /**
     * Last state given to the listener; null forces the next state to be reported even if it
     * matches the earlier one.
     */
    private State reported;
    private WirelessListener wirelessListener;
    private long wirelessSerial;
    private final Runnable wirelessTimeout = new Runnable() {
        @Override
        public void run() {
            completeWireless(wirelessSerial, WirelessReply.NO_REPLY);
        }
    };

    OpenHeadUnitSession(Context context, Target target, Listener listener) {
        this.context = context.getApplicationContext();
        this.target = target;
        this.listener = listener;
    }

    /**
     * Calls while already running are ignored; the first query is sent at once.
     */
    void start() {
        if (running) return;
        running = true;
        reported = null;
        query();
    }

    /**
     * Bumping serial makes any reply already in flight fail its request check.
     */
    void stop() {
        running = false;
        ++serial;
        main.removeCallbacks(poll);
        main.removeCallbacks(timeout);
        cancelWirelessReply();
    }

    void refreshAfterChildExit() {
        if (!running) return;
        // Invalidates the outstanding query and clears reported, so the state after the child
        // exits is always delivered.
        ++serial;
        reported = null;
        main.removeCallbacks(poll);
        main.removeCallbacks(timeout);
        // Let the child exit settle before asking for the state again.
        main.postDelayed(poll, CHILD_EXIT_SETTLE_MS);
    }

    /**
     * Only one wireless request may be outstanding; a second call before the reply, timeout or
     * cancel is ignored and its listener is never called.
     */
    void startWireless(WirelessListener wirelessListener) {
        if (!running || this.wirelessListener != null) return;
        final long request = ++wirelessSerial;
        this.wirelessListener = wirelessListener;
        Intent command = command(START_WIRELESS).putExtra("no_ui", true);
        // The timeout is posted before sending, so a receiver that never answers still yields
        // NO_REPLY.
        main.postDelayed(wirelessTimeout, QUERY_TIMEOUT_MS);
        try {
            // The initial result code is Integer.MIN_VALUE, so a receiver that leaves it unset
            // produces NO_REPLY and never a false ACCEPTED.
            context.sendOrderedBroadcast(command, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (running && request == wirelessSerial) {
                        completeWireless(request, readWirelessReply(
                                getResultCode(), getResultData()));
                    }
                }
            }, main, Integer.MIN_VALUE, null, null);
        } catch (RuntimeException e) {
            // A failed send completes at once, which also removes the timeout.
            completeWireless(request, WirelessReply.NO_REPLY);
        }
    }

    /**
     * Incrementing wirelessSerial makes the pending receiver and timeout ignore their results; the
     * listener is dropped without being called.
     */
    void cancelWirelessReply() {
        ++wirelessSerial;
        wirelessListener = null;
        main.removeCallbacks(wirelessTimeout);
    }

    /**
     * The listener is cleared before onReply so the callback can start another wireless request.
     */
    private void completeWireless(long request, WirelessReply reply) {
        if (!running || request != wirelessSerial || wirelessListener == null) return;
        WirelessListener listener = wirelessListener;
        cancelWirelessReply();
        listener.onReply(reply);
    }

    /**
     * FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the receiver even while the package
     * is in the stopped state.
     */
    private Intent command(String action) {
        return new Intent(action)
                .setComponent(new ComponentName(target.packageName, RECEIVER))
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    }

    private void query() {
        if (!running) return;
        final long request = ++serial;
        Intent command = command(QUERY);
        // If no reply comes, timeout completes the query as UNKNOWN and polling continues.
        main.postDelayed(timeout, QUERY_TIMEOUT_MS);
        try {
            // As in startWireless, an unset result code stays Integer.MIN_VALUE and readReply
            // turns it into UNKNOWN.
            context.sendOrderedBroadcast(command, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (running && request == serial) {
                        complete(request, readReply(getResultCode(), getResultData()));
                    }
                }
            }, main, Integer.MIN_VALUE, null, null);
        } catch (RuntimeException e) { complete(request, State.UNKNOWN); }
    }

    /**
     * Requires the echoed action and a matching pair: code 0 with ok true is ACCEPTED, and code 1
     * with ok false is REJECTED. A mismatch such as code 0 with ok false, a non-boolean ok or bad
     * JSON gives NO_REPLY.
     */
    private static WirelessReply readWirelessReply(int code, String data) {
        if (data == null) return WirelessReply.NO_REPLY;
        try {
            JSONObject result = new JSONObject(data);
            if (!START_WIRELESS.equals(result.optString("action"))) return WirelessReply.NO_REPLY;
            Object ok = result.opt("ok");
            if (code == 0 && Boolean.TRUE.equals(ok)) {
                return WirelessReply.ACCEPTED;
            }
            if (code == 1 && Boolean.FALSE.equals(ok)) {
                return WirelessReply.REJECTED;
            }
        } catch (JSONException ignored) {
        }
        return WirelessReply.NO_REPLY;
    }

    /**
     * Incrementing serial here drops a late duplicate reply for the same request. The next poll is
     * scheduled whatever the result.
     */
    private void complete(long request, State value) {
        if (!running || request != serial) return;
        ++serial;
        main.removeCallbacks(timeout);
        main.postDelayed(poll, POLL_MS);
        if (value != reported) {
            reported = value;
            listener.onState(value);
        }
    }

    /**
     * Example: ok true, the QUERY action, connected false, wifiMode NATIVE and a state other than
     * Connecting, Connected or StartingTransport give IDLE_NATIVE_WIFI. The same reply with
     * connected true gives ACTIVE. A non-zero code, missing data or a non-boolean connected gives
     * UNKNOWN.
     */
    static State readReply(int code, String data) {
        if (code != 0 || data == null) return State.UNKNOWN;
        try {
            JSONObject result = new JSONObject(data);
            if (!Boolean.TRUE.equals(result.opt("ok"))
                    || !QUERY.equals(result.optString("action"))) {
                return State.UNKNOWN;
            }
            Object connected = result.opt("connected");
            if (!(connected instanceof Boolean)) return State.UNKNOWN;
            String state = result.optString("state");
            // A state of Connecting gives CONNECTING whatever connected says.
            if ("Connecting".equals(state) || isBeta3Connecting(result, state)) {
                return State.CONNECTING;
            }
            if (!"Connected".equals(state) && !"StartingTransport".equals(state)) {
                if (Boolean.TRUE.equals(connected)) return State.ACTIVE;
                return "NATIVE".equals(result.optString("wifiMode"))
                        ? State.IDLE_NATIVE_WIFI : State.IDLE;
            }
            // Connected and StartingTransport only count as connecting while connected is true.
            return Boolean.TRUE.equals(connected) ? State.CONNECTING : State.UNKNOWN;
        } catch (JSONException ignored) {
            return State.UNKNOWN;
        }
    }

    /** Open HeadUnit beta 3 (versionCode 126) reports its connecting state as "b". */
    private static boolean isBeta3Connecting(JSONObject result, String state) {
        // All four fields must match exactly; any other build reporting b falls through to the
        // general rules.
        return "b".equals(state) && result.optInt("versionCode") == 126
                && "f5d2ce1d9302".equals(result.optString("commit"))
                && "github".equals(result.optString("flavor"));
    }

    /** Binds the optional embedded projection host and claims its window. */
    static final class HostBinding {
        private static final int REQUEST_WINDOW = 1;
        private final Context context;
        private ServiceConnection connection;
        /**
         * Set only when a connection made while claiming comes up; otherwise null.
         */
        private Messenger host;
        private ComponentName bound;
        private boolean claiming;
        /**
         * True once the host answers the latest window request with arg1 0 or 1.
         */
        private boolean claimed;
        /**
         * Set by a reply with arg1 1 and kept until takeClosedStandalone or clearClaim resets it.
         */
        private boolean closedStandalone;
        /**
         * Every request and every clearClaim increments this, so only the reply to the newest
         * request counts.
         */
        private long requestId;

        HostBinding(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * service is null unless the target is embeddable. Rebinding is skipped when the same
         * service is already bound in the same claiming mode; any other change releases the old
         * binding first.
         */
        void bind(Target target) {
            ComponentName service = target != null && target.embeddable
                    ? new ComponentName(target.packageName,
                    NAMESPACE + ".aap.EmbeddedProjectionHostService") : null;
            boolean requestHandoff = target != null && target.supportsHandoff();
            if (service != null && service.equals(bound) && requestHandoff == claiming) return;
            release();
            if (service == null) return;
            try {
                ServiceInfo info = context.getPackageManager().getServiceInfo(service, 0);
                if (!info.enabled || !info.exported
                        || !"android.permission.MANAGE_ACTIVITY_STACKS".equals(info.permission)) return;
                // bound and claiming are set before bindService so the connection callback sees
                // the claiming mode.
                bound = service;
                claiming = requestHandoff;
                Intent intent = new Intent().setComponent(service);
                if (requestHandoff) intent.setAction(NAMESPACE + ".ACTION_CLAIM_EMBEDDED_WINDOW");
                connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // The this == connection check ignores callbacks from a connection already
                        // released. Without a claim the binding holds the service but never
                        // messages it.
                        if (this == connection && claiming) {
                            host = new Messenger(binder);
                            requestWindow();
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        if (this == connection) clearClaim();
                    }
                };
                // A false return releases the binding at once, so no connection is left recorded.
                if (!context.bindService(intent, connection,
                        Context.BIND_AUTO_CREATE)) release();
            } catch (PackageManager.NameNotFoundException ignored) {
                // The host service is optional.
            } catch (RuntimeException e) {
                release();
                Log.w("WeltNavigation", "Could not bind optional projection host", e);
            }
        }

        /**
         * Resets claimed before asking; the reply handler runs on the main looper.
         */
        void requestWindow() {
            if (host == null) return;
            claimed = false;
            final long id = ++requestId;
            Message request = Message.obtain(null, REQUEST_WINDOW);
            request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message reply) {
                    if (id != requestId || reply.what != REQUEST_WINDOW
                            || (reply.arg1 != 0 && reply.arg1 != 1)) return;
                    // Bumping requestId after the first accepted reply makes any duplicate for the
                    // same request ignored.
                    ++requestId;
                    claimed = true;
                    closedStandalone |= reply.arg1 == 1;
                }
            });
            try {
                host.send(request);
            } catch (RemoteException e) {
                Log.w("WeltNavigation", "Projection window request failed", e);
            }
        }

        /**
         * Bumping requestId makes any reply still in flight ignored.
         */
        private void clearClaim() {
            ++requestId;
            host = null;
            closedStandalone = false;
            claimed = false;
        }

        boolean hasClaimedWindow() {
            return claimed;
        }

        /**
         * Reports a standalone closure once, then resets the flag.
         */
        boolean takeClosedStandalone() {
            boolean result = closedStandalone;
            closedStandalone = false;
            return result;
        }

        /**
         * Compares only the package name, so a change in claiming mode still counts as bound to
         * the same target.
         */
        boolean isBoundTo(Target target) {
            return bound != null && target != null && target.packageName.equals(bound.getPackageName());
        }

        /**
         * Fields are cleared and connection nulled before unbinding, so later callbacks from the
         * old connection fail their this == connection check.
         */
        void release() {
            if (bound == null) return;
            bound = null;
            claiming = false;
            clearClaim();
            ServiceConnection old = connection;
            connection = null;
            try {
                // Android raises IllegalArgumentException for a connection that is not registered;
                // it is logged and ignored.
                context.unbindService(old);
            } catch (IllegalArgumentException ignored) {
                Log.d("WeltNavigation", "Projection host binding was already released");
            }
        }
    }
}
