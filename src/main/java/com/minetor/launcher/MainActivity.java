/*
 * Runs the home dashboard screen. It builds a DashboardView, starts and binds LauncherService, and
 * receives vehicle, media and control updates through the Observer callbacks, passing them to the
 * dashboard and to any open telemetry dialog. Taps on the dashboard arrive as action strings,
 * which action() routes to local dialogs, app launches or service commands. A main-thread Handler
 * drives a one-second clock tick and a growing-delay retry of shortcut icons. A package broadcast
 * receiver keeps shortcuts and the music-app launcher current while the activity is started.
 */
package com.minetor.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.minetor.launcher.media.MediaState;
import com.minetor.launcher.vehicle.VehicleState;

@SuppressWarnings("deprecation")
public final class MainActivity extends Activity implements LauncherService.Observer,
        DashboardView.Actions {
    private static final String HOME_PINNED_MESSAGE =
            "Лаунчер закреплён в качестве основного";
    private static final int CLOCK_GPS_PERMISSION = 33;
    /** Delays between retries for shortcut icons that are not loaded yet. */
    private static final long[] SHORTCUT_RETRY_MS =
            {1_000, 2_000, 4_000, 8_000, 16_000, 30_000, 60_000};
    private final Handler handler = new Handler();
    private final Runnable retryShortcuts = new Runnable() {
        // When this run follows the seventh delay, the index already equals the array length (7),
        // so the dashboard is told this is the final attempt and scheduleShortcutRetry then posts
        // nothing more.
        @Override public void run() {
            // The argument marks the last scheduled attempt.
            if (dashboard.retryShortcutIcons(
                    shortcutRetryIndex == SHORTCUT_RETRY_MS.length)) {
                scheduleShortcutRetry();
            }
        }
    };
    /**
     * Registered twice in onStart with two filters; the single unregisterReceiver call in onStop
     * removes both registrations.
     */
    private final BroadcastReceiver packageChanges = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Every broadcast refreshes the music-app launcher, because any install, change or
            // removal could add or remove its launch intent.
            refreshMusicApp();
            // For removals only the stored shortcut preferences are checked, and the method
            // returns early so the removed package is never reloaded as a shortcut package.
            if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                if (ShortcutRemovalReceiver.removeIfUninstalled(preferences, intent)) {
                    dashboard.reloadShortcuts();
                    restartShortcutRetries();
                }
                return;
            }
            boolean changed = false;
            // Package broadcasts carry a "package:<name>" URI whose scheme-specific part is the
            // package name, while external-applications broadcasts carry no data and list the
            // packages in an extra instead.
            Uri data = intent.getData();
            if (data != null) {
                changed = dashboard.reloadShortcutPackage(data.getSchemeSpecificPart());
            } else {
                String[] packages = intent.getStringArrayExtra(
                        Intent.EXTRA_CHANGED_PACKAGE_LIST);
                if (packages != null) {
                    for (String packageName : packages) {
                        // The non-short-circuit |= makes every listed package reload even after
                        // one has already reported a change.
                        changed |= dashboard.reloadShortcutPackage(packageName);
                    }
                }
            }
            // The retry backoff restarts only when some reload reported a change.
            if (changed) restartShortcutRetries();
        }
    };
    private final Runnable clock = new Runnable() {
        @Override public void run() {
            updateClock();
            // Reposts itself each second until onStop removes it; onStart posts it again.
            handler.postDelayed(this, 1_000);
        }
    };
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is the service's local binder, so the service object is used directly
            // in-process; once observed, updates arrive through vehicle, media, controls and
            // controlMessage.
            service = ((LauncherService.LocalBinder) binder).service();
            service.observe(MainActivity.this);
            updateClock();
        }

        @Override public void onServiceDisconnected(ComponentName componentName) {
            // With the service gone, the clock falls back to freshly read startup references, and
            // the telemetry dialog is refreshed with null vehicle state and cleared controls.
            service = null;
            readClockReferences();
            latestControls = null;
            refreshTelemetry();
        }
    };
    private final V2Dialogs.EditGuard settingsEditGuard = new V2Dialogs.EditGuard() {
        @Override public boolean mayEdit() {
            // Editing is refused, with a toast, while moving() reports speed above 0.5 km/h.
            if (!moving()) return true;
            toast("Настройки доступны после остановки");
            return false;
        }
    };
    private LauncherService service;
    private DashboardView dashboard;
    private SharedPreferences preferences;
    private Intent musicAppIntent;
    private boolean bound;
    private boolean adbRequestPending;
    /**
     * Index of the next delay in SHORTCUT_RETRY_MS, which equals the number of retries scheduled
     * since the last restart.
     */
    private int shortcutRetryIndex;
    /**
     * Last state pushed by the service; kept across onStop, unlike latestControls, which is
     * cleared on stop and on disconnect.
     */
    private VehicleState vehicleState;
    private QuickControlsState latestControls;
    private TelemetryDialog telemetryDialog;
    private SettingsMenuV2 settingsMenu;
    private SystemControls systemControls;
    /**
     * Startup time references are read only in the V2 edition, so they stay null otherwise and the
     * unbound clock then reports MANUAL.
     */
    private DisplayClock.Reference startupPhone;
    private DisplayClock.Reference startupNtp;
    private DisplayClock.Reference startupGps;

    private void updateClock() {
        long now = System.currentTimeMillis();
        // The second argument is true whenever any source other than MANUAL currently confirms the
        // time.
        dashboard.setClockSample(
                now,
                clockSource(now) != DisplayClock.Source.MANUAL);
    }

    /**
     * While bound, network time wins only with internet access; otherwise GPS, then the phone,
     * then network time without internet. For example, confirmed network time with no internet and
     * confirmed GPS time gives GPS. Unbound, the startup references are tried in the order GPS
     * (only if enabled in preferences), phone, network.
     */
    private DisplayClock.Source clockSource(long now) {
        long uptime = SystemClock.elapsedRealtime();
        if (service != null) {
            boolean current = service.networkTimeConfirmed(now, uptime);
            if (current && GpsClockMonitor.hasInternet(this)) return DisplayClock.Source.NTP;
            if (service.gpsTimeConfirmed(now, uptime)) {
                return DisplayClock.Source.GPS;
            }
            if (service.phoneTimeConfirmed(now, uptime)) {
                return DisplayClock.Source.BLUETOOTH;
            }
            if (current) return DisplayClock.Source.NTP;
        } else {
            if (GpsClockMonitor.isEnabled(preferences)
                    && startupGps != null
                    && startupGps.matches(now, uptime)) {
                return DisplayClock.Source.GPS;
            }
            if (startupPhone != null
                    && startupPhone.matches(now, uptime)) {
                return DisplayClock.Source.BLUETOOTH;
            }
            if (startupNtp != null
                    && startupNtp.matches(now, uptime)) {
                return DisplayClock.Source.NTP;
            }
        }
        return DisplayClock.Source.MANUAL;
    }

    private void readClockReferences() {
        if (!LauncherEdition.isV2(this)) return;
        startupPhone = PhoneClockSync.atStartup(this);
        startupNtp = NetworkClockMonitor.atStartup(this);
        startupGps = GpsClockMonitor.atStartup(this);
    }

    private final Runnable adbSampler = new Runnable() {
        @Override public void run() { refreshAdbStatus(); }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // The "ui" preferences file is shared with the dashboard and holds app slots, insets and
        // comfort toggles.
        preferences = getSharedPreferences("ui", MODE_PRIVATE);
        systemControls = new SystemControls(this);
        dashboard = new DashboardView(this, this, preferences);
        if (LauncherEdition.isV2(this)) {
            applyNavigationPreferences();
            readClockReferences();
            updateClock();
            setContentView(dashboard);
        } else {
            // Outside V2 the dashboard sits in a scroll view; fillViewport stretches short content
            // to the full screen height.
            ScrollView scroll = new ScrollView(this);
            scroll.setFillViewport(true);
            scroll.setBackgroundColor(Color.rgb(11, 16, 24));
            scroll.addView(dashboard, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            setContentView(scroll);
        }
        applyBottomInset();
        // Restores the navigation selection written by onSaveInstanceState.
        if (state != null && state.getBoolean("navigation_selected")) {
            dashboard.showNavigation();
        }
        // Starting the service explicitly keeps it running when onStop unbinds, since a service
        // that is only bound with BIND_AUTO_CREATE stops once its last client unbinds.
        startService(new Intent(this, LauncherService.class));
    }

    @Override protected void onStart() {
        super.onStart();
        dashboard.setNavigationStarted(true);
        Intent intent = new Intent(this, LauncherService.class);
        // Records whether binding succeeded so onStop unbinds only a connection that exists.
        bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
        handler.post(clock);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts match only with the "package" data scheme; the external-applications
        // broadcasts have no data, so they need the separate filter below.
        filter.addDataScheme("package");
        registerReceiver(packageChanges, filter);
        IntentFilter externalMedia = new IntentFilter(
                Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        externalMedia.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        registerReceiver(packageChanges, externalMedia);
        // Broadcasts are not received while stopped, so the music app and shortcuts are refreshed
        // on every start.
        refreshMusicApp();
        dashboard.reloadShortcuts();
        restartShortcutRetries();
    }


    private void restartShortcutRetries() {
        // Cancels any pending retry and resets the backoff to its first delay before checking
        // whether any icons still need loading.
        handler.removeCallbacks(retryShortcuts);
        shortcutRetryIndex = 0;
        if (dashboard.hasPendingShortcutIcons()) scheduleShortcutRetry();
    }

    private void scheduleShortcutRetry() {
        if (shortcutRetryIndex < SHORTCUT_RETRY_MS.length) {
            // Posts with the current delay and then advances the index; after the seventh delay
            // nothing more is scheduled.
            handler.postDelayed(
                    retryShortcuts,
                    SHORTCUT_RETRY_MS[shortcutRetryIndex++]);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        dashboard.setNavigationResumed(true);
        if (LauncherEdition.isV2(this)) {
            // Brightness is read asynchronously in V2 only, and the result is handed to the
            // dashboard when the callback runs.
            systemControls.readBrightness(
                    new SystemControls.Callback<Integer>() {
                @Override public void onResult(Integer value, String error) {
                    dashboard.setBrightness(value);
                }
            });
        }
    }

    @Override protected void onPause() {
        dashboard.setNavigationResumed(false);
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("navigation_selected", dashboard.isNavigationSelected());
    }

    @Override protected void onStop() {
        dashboard.setNavigationStarted(false);
        // Teardown mirrors onStart: the dialog and cached controls are dropped, both handler tasks
        // are cancelled, the receiver is unregistered, and the observer is removed before
        // unbinding so no updates arrive afterwards.
        if (telemetryDialog != null) {
            telemetryDialog.dismiss();
            telemetryDialog = null;
        }
        latestControls = null;
        handler.removeCallbacks(clock);
        handler.removeCallbacks(retryShortcuts);
        unregisterReceiver(packageChanges);
        if (service != null) service.remove(this);
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        service = null;
        super.onStop();
    }

    /** Back is ignored so the home dashboard stays in place. */
    @Override public void onBackPressed() {
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(adbSampler);
        // Releases the SystemControls created in onCreate.
        if (systemControls != null) systemControls.close();
        super.onDestroy();
    }

    @Override public void vehicle(VehicleState state) {
        // Cached for moving(), comfortAction and the telemetry dialog.
        vehicleState = state;
        dashboard.setVehicle(state);
        refreshTelemetry();
    }

    @Override public void media(MediaState state) {
        dashboard.setMedia(state);
    }

    @Override public void controls(QuickControlsState state) {
        latestControls = state;
        dashboard.setControls(state);
        refreshTelemetry();
    }

    @Override public void controlMessage(String message) {
        toast(message);
    }

    private void applyBottomInset() {
        int insetDp = preferences.getInt("extra_bottom_dp", 0);
        float screenDensity = getResources().getDisplayMetrics().density;
        // Converts the stored dp value to pixels and truncates, for example 24 dp at density 1.5
        // gives 36 px; the default of 0 means no extra bottom padding.
        dashboard.setPadding(0, 0, 0, (int) (insetDp * screenDensity));
    }

    @Override public void action(String action) {
        // Actions that need no service are handled first; everything after the service == null
        // branch can use the service safely. For example "app:3" launches slot 3 and "edit:12"
        // opens the chooser for slot 12; a non-numeric suffix throws NumberFormatException from
        // parseInt.
        if ("music-app".equals(action)) {
            if (musicAppIntent != null) {
                try { startActivity(musicAppIntent); }
                catch (ActivityNotFoundException | SecurityException exception) {
                    refreshMusicApp();
                    toast("Не удалось открыть приложение «Музыка»");
                }
            }
            return;
        }
        if (action.startsWith("app:")) {
            launchSlot(Integer.parseInt(action.substring(4)));
        } else if (action.startsWith("edit:")) {
            chooseApp(Integer.parseInt(action.substring(5)));
        } else if ("settings".equals(action)) {
            showSettings();
        } else if ("telemetry".equals(action)) {
            showTelemetry();
        } else if ("range-settings".equals(action)) {
            showRangeSettings();
        } else if (action.startsWith("control:")) {
            controlAction(action.substring(8));
        } else if (action.startsWith("comfort:") && LauncherEdition.isV2(this)) {
            // The whole action string, prefix included, is compared against the comfort item ids.
            comfortAction(action);
        } else if ("energy".equals(action)) {
            // Opens an external energy activity by explicit component name; RuntimeException
            // covers both a missing activity and a security refusal.
            Intent intent = new Intent().setComponent(new ComponentName(
                    "com.yftech.vehiclecenter",
                    "com.yftech.vehiclecenter.ui.activites.EnergyActivity"));
            try { startActivity(intent); }
            catch (RuntimeException exception) {
                toast("VehicleCenter недоступен");
            }
        } else if ("diagnostics".equals(action)) {
            showDiagnostics();
        } else if (service == null) {
            toast("Подключение к службам…");
        } else if (action.startsWith("status:") && LauncherEdition.isV2(this)) {
            // Status actions not listed here do nothing.
            switch (action) {
                case "status:roof-open":
                    service.controls.setSunroofOpen(true); break;
                case "status:roof-close":
                    service.controls.setSunroofOpen(false); break;
                case "status:defog-on":
                    service.setRearDefogEnabled(true); break;
                case "status:defog-off":
                    service.setRearDefogEnabled(false); break;
                case "status:diesel-on":
                    service.controls.setDieselHeaterEnabled(true); break;
                case "status:diesel-off":
                    service.controls.setDieselHeaterEnabled(false); break;
                case "status:seat-driver-on":
                    service.setDriverSeatHeatingEnabled(true); break;
                case "status:seat-driver-off":
                    service.setDriverSeatHeatingEnabled(false); break;
                case "status:seat-passenger-on":
                    service.setPassengerSeatHeatingEnabled(true); break;
                case "status:seat-passenger-off":
                    service.setPassengerSeatHeatingEnabled(false); break;
            }
        } else if ("trip-reset".equals(action)) {
            // The trip is reset either way; the result only says whether the reset values were
            // saved.
            boolean saved = service.vehicle.resetTrip();
            toast(saved
                    ? "Параметры поездки сброшены"
                    : "Поездка сброшена; не удалось сохранить результат");
        } else {
            // Independent checks on the action string, so an unmatched action does nothing.
            if ("bluetooth".equals(action)) service.bluetooth.connectLastPhone();
            if ("pairing".equals(action) && !service.bluetooth.openPairing()) {
                toast("Штатный интерфейс Bluetooth недоступен");
            }
            if ("previous".equals(action)) service.bluetooth.previous();
            if ("next".equals(action)) service.bluetooth.next();
            if ("play".equals(action)) service.bluetooth.togglePlayback();
        }
    }

    /**
     * Finds the first comfort item for the current state whose id matches. Items backed by a
     * preference flip that boolean (default false) and notify the dashboard. Other items toggle
     * reverse sound, but only when bound, when controls are known and when the item is available;
     * a null current value counts as off, so the toggle turns it on.
     */
    private void comfortAction(String id) {
        VehicleState state = vehicleState;
        if (state == null) return;
        for (DashboardV2.ComfortItem item
                : DashboardV2.comfortItems(state)) {
            if (!item.id.equals(id)) continue;
            if (item.preference != null) {
                boolean on = preferences.getBoolean(item.preference, false);
                preferences.edit().putBoolean(item.preference, !on).apply();
                dashboard.comfortPreferencesChanged();
            } else if (service != null && latestControls != null
                    && item.available(state, latestControls)) {
                service.setReverseSoundEnabled(!Boolean.TRUE.equals(
                        state.reverseSoundEnabled));
            }
            break;
        }
    }


    private void refreshMusicApp() {
        // Outside V2 the intent stays null, so the music-app action does nothing.
        if (!LauncherEdition.isV2(this)) return;
        musicAppIntent = getPackageManager().getLaunchIntentForPackage(
                "com.minetor.music");
        dashboard.setMusicAppAvailable(musicAppIntent != null);
    }

    private void showTelemetry() {
        if (telemetryDialog != null && telemetryDialog.isShowing()) return;
        // Vehicle state is passed only while bound, so a state cached before unbinding is never
        // shown.
        telemetryDialog = TelemetryDialog.show(this,
                service == null ? null : vehicleState, latestControls);
    }

    private void refreshTelemetry() {
        // Once the dialog has closed, its reference is dropped here and later updates stop
        // reaching it.
        if (telemetryDialog == null) return;
        if (telemetryDialog.isShowing()) {
            telemetryDialog.update(service == null ? null : vehicleState,
                    latestControls);
        } else {
            telemetryDialog = null;
        }
    }

    private void launchSlot(int index) {
        // Slot preferences hold a flattened component name under "app_<index>"; an empty or
        // unparseable value opens the chooser instead.
        String value = preferences.getString("app_" + index, "");
        if (value.length() == 0) { chooseApp(index); return; }
        ComponentName component = ComponentName.unflattenFromString(value);
        if (component == null) { chooseApp(index); return; }
        try {
            startActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(component)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        } catch (RuntimeException exception) {
            // Only ActivityNotFoundException triggers the uninstall check; a SecurityException,
            // for instance, just shows the "unavailable" toast.
            boolean removed = exception instanceof ActivityNotFoundException
                    && dashboard.removeShortcutsIfUninstalled(
                            component.getPackageName());
            if (removed) dashboard.reloadShortcuts();
            toast(removed
                    ? "Приложение удалено"
                    : "Приложение сейчас недоступно");
        }
    }

    /** The vehicle counts as moving above 0.5 km/h. */
    private boolean moving() {
        // An unknown vehicle state or speed counts as stopped.
        return vehicleState != null && vehicleState.speedKmh != null
                && vehicleState.speedKmh > 0.5d;
    }

}
