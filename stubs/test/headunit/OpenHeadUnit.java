/*
 * Stand-in for the Open HeadUnit app (com.minetor.openheadunit, or upstream
 * com.andrerinas.headunitrevived) on the head unit. It installs the package entries the launcher
 * checks, in one of three builds, and keeps a small connection model: idle; connecting once a phone
 * connection starts (a Wi-Fi start or a phone plugged in); then connected, first starting its
 * transport and then projecting. Its automation receiver answers the state query and the Wi-Fi
 * start from that model, at once or after replyDelayMs like a busy app. The handoff build's host
 * service answers a window claim over its Messenger and closes a projection it finds open on its
 * own (RunningTasks).
 */
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public final class OpenHeadUnit {
    public enum Build {
        /** The projection activity itself may run in another app's window. */
        WINDOWED,
        /** Hands its window over: an embeddable handoff activity and the host service. */
        HANDOFF,
        /** The projection runs only full screen. */
        FULL_SCREEN
    }

    public static final String WELT = "com.minetor.openheadunit";
    public static final String UPSTREAM = "com.andrerinas.headunitrevived";
    static final String NAMESPACE = "com.andrerinas.openheadunit";
    static final String QUERY = NAMESPACE + ".ACTION_QUERY_STATE";
    static final String START_WIRELESS = NAMESPACE + ".ACTION_START_WIRELESS";
    static final String STACKS = "android.permission.MANAGE_ACTIVITY_STACKS";
    static final String CLAIM_EMBEDDED_WINDOW = NAMESPACE + ".ACTION_CLAIM_EMBEDDED_WINDOW";
    static final int CLAIM_WINDOW = 1;
    /** Time the phone takes to join over Wi-Fi, and then to start the projection transport. */
    static final long CONNECT_MS = 2_000L;
    static final long TRANSPORT_MS = 1_000L;

    public final String packageName;
    public final ComponentName projection;
    public final ComponentName handoff;
    public final ComponentName main;
    public final ComponentName host;
    /** The app is set to Android Auto's native wireless mode. */
    public boolean nativeWifi;
    /** How long the app takes to answer a broadcast; 0 answers within the broadcast. */
    public long replyDelayMs;

    private final Handler looper = new Handler(Looper.getMainLooper());
    private String state = "Idle";
    private boolean connected;

    private final Runnable transport = new Runnable() {
        @Override public void run() {
            state = "StartingTransport";
            connected = true;
            looper.postDelayed(projecting, TRANSPORT_MS);
        }
    };
    private final Runnable projecting = new Runnable() {
        @Override public void run() { state = "Projecting"; }
    };

    private final BroadcastReceiver automation = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Robolectric hands an explicit broadcast to every receiver of its action.
            ComponentName to = intent.getComponent();
            if (to == null || !packageName.equals(to.getPackageName())) return;
            if (replyDelayMs == 0) {
                answer(intent, this, null);
                return;
            }
            final PendingResult pending = goAsync();
            looper.postDelayed(new Runnable() {
                @Override public void run() {
                    answer(intent, null, pending);
                    pending.finish();
                }
            }, replyDelayMs);
        }
    };

    private final Messenger hostMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message request) {
            if (request.what != CLAIM_WINDOW || request.replyTo == null) return;
            // The window goes to the launcher; a projection open on its own is closed for it.
            boolean closedStandalone = RunningTasks.close(projection);
            try {
                request.replyTo.send(Message.obtain(null, CLAIM_WINDOW,
                        closedStandalone ? 1 : 0, 0));
            } catch (RemoteException ignored) {
                // The launcher is gone.
            }
        }
    });

    private OpenHeadUnit(String packageName) {
        this.packageName = packageName;
        projection = new ComponentName(packageName, NAMESPACE + ".aap.AapProjectionActivity");
        handoff = new ComponentName(packageName, NAMESPACE + ".aap.EmbeddedProjectionActivity");
        main = new ComponentName(packageName, NAMESPACE + ".main.MainActivity");
        host = new ComponentName(packageName, NAMESPACE + ".aap.EmbeddedProjectionHostService");
    }

    /** Installs the WELT package in the given build. */
    public static OpenHeadUnit install(Build build) {
        return install(WELT, build);
    }

    public static OpenHeadUnit install(String packageName, Build build) {
        OpenHeadUnit app = new OpenHeadUnit(packageName);
        Application context = RuntimeEnvironment.getApplication();
        PackageInfo info = InstalledApps.packageInfo(packageName);
        ApplicationInfo application = info.applicationInfo;
        ActivityInfo projection = activity(application, app.projection, packageName,
                build == Build.WINDOWED ? ActivityInfo.LAUNCH_MULTIPLE
                        : ActivityInfo.LAUNCH_SINGLE_TASK);
        if (build == Build.WINDOWED) projection.flags |= Waze.FLAG_ALLOW_EMBEDDED;
        ActivityInfo main = activity(application, app.main, packageName,
                ActivityInfo.LAUNCH_SINGLE_TASK);
        info.activities = new ActivityInfo[] {projection};
        if (build == Build.HANDOFF) {
            ActivityInfo handoff = activity(application, app.handoff,
                    packageName + ".embedded", ActivityInfo.LAUNCH_MULTIPLE);
            handoff.flags |= Waze.FLAG_ALLOW_EMBEDDED;
            handoff.permission = STACKS;
            info.activities = new ActivityInfo[] {projection, handoff};
            ServiceInfo host = new ServiceInfo();
            host.packageName = packageName;
            host.name = app.host.getClassName();
            host.applicationInfo = application;
            host.exported = true;
            host.enabled = true;
            host.permission = STACKS;
            host.metaData = new Bundle();
            host.metaData.putBoolean(NAMESPACE + ".EMBEDDED_WINDOW_HANDOFF", true);
            info.services = new ServiceInfo[] {host};
            // Per intent: Robolectric's plain default binding belongs to LauncherService.
            shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(CLAIM_EMBEDDED_WINDOW).setComponent(app.host), app.host,
                    app.hostMessenger.getBinder());
        }
        InstalledApps.install(info, main);
        IntentFilter actions = new IntentFilter(QUERY);
        actions.addAction(START_WIRELESS);
        context.registerReceiver(app.automation, actions, Context.RECEIVER_EXPORTED);
        return app;
    }

    private static ActivityInfo activity(ApplicationInfo application, ComponentName name,
            String taskAffinity, int launchMode) {
        ActivityInfo info = InstalledApps.activity(application, name);
        info.taskAffinity = taskAffinity;
        info.launchMode = launchMode;
        return info;
    }

    /** A phone starts connecting (Wi-Fi start, or plugged in); ignored unless idle. */
    public boolean connect() {
        if (!"Idle".equals(state)) return false;
        state = "Connecting";
        looper.postDelayed(transport, CONNECT_MS);
        return true;
    }

    /** The phone goes away. */
    public void disconnect() {
        looper.removeCallbacks(transport);
        looper.removeCallbacks(projecting);
        state = "Idle";
        connected = false;
    }

    /** Answers into the receiver itself, or into the pending result of a late answer. */
    private void answer(Intent intent, BroadcastReceiver receiver,
            BroadcastReceiver.PendingResult pending) {
        String action = intent.getAction();
        JSONObject result = new JSONObject();
        int code;
        try {
            result.put("action", action);
            if (QUERY.equals(action)) {
                code = 0;
                result.put("ok", true).put("connected", connected).put("state", state)
                        .put("wifiMode", nativeWifi ? "NATIVE" : "OFF");
            } else {
                boolean started = connect();
                code = started ? 0 : 1;
                result.put("ok", started);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (receiver != null) {
            receiver.setResultCode(code);
            receiver.setResultData(result.toString());
        } else {
            pending.setResultCode(code);
            pending.setResultData(result.toString());
        }
    }
}
