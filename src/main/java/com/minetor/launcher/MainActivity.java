/*
 * Runs the home dashboard screen. It builds a DashboardView, starts and binds LauncherService, and
 * receives vehicle, media and control updates through the Observer callbacks, passing them to the
 * dashboard and to any open telemetry dialog. Taps on the dashboard arrive as action strings,
 * which action() routes to local dialogs, app launches or service commands. A main-thread Handler
 * drives a one-second clock tick and a growing-delay retry of shortcut icons. A package broadcast
 * receiver keeps shortcuts and the music-app launcher current while the activity is started.
 *
 * Hosts the launcher dashboard and its settings UI, choosing between a V2 menu and classic
 * AlertDialog lists by LauncherEdition.isV2. Most entry points first check moving() and refuse
 * with a toast, then route through openSetting to per-item dialogs whose changes go to the shared
 * SharedPreferences and are pushed back into the dashboard or service. While the V2 menu is
 * showing, ADB status is polled every two seconds through adbSampler, and adbRequestPending pauses
 * polling until a start/restart request reports back. The component setting of a
 * PinnedHomeActivity alias records the pinned-home choice.
 *
 * Handles the launcher's dashboard actions and its system and vehicle setting dialogs. Brightness,
 * screensaver and 4G reset go through `systemControls`; vehicle toggles and modes go through
 * `service.controls`; range settings go through `service.vehicle`. `service` can be null, so every
 * path checks it first. Dialog callbacks check again and compare the captured controls or
 * repository with the current one, because the connection may change while a dialog is open.
 * `changePinnedHome` enables or disables a home component and confirms the result with Android's
 * own home resolution.
 *
 * Settings dialogs for a dashboard activity: each method builds a dialog, checks what the user
 * enters, and writes the result into the connected service's vehicle or Bluetooth component, or
 * into shared preferences. The number-entry dialogs pass null as the Save listener and attach the
 * real handler in an OnShowListener. That way a bad value only shows an error on the field and
 * leaves the dialog open, because the stock button listener would close it. Every write re-checks
 * the service field, since the dialog can still be open long after its first check.
 * Opens the settings dialogs; the service and vehicle state fields are set outside these methods,
 * and each method must cope with them being null.
 *
 * Builds and shows the in-app help for the V2 launcher screen as one Russian text in a modal
 * dialog. The text is assembled section by section. Fixed paragraphs always appear, and extra
 * sentences or whole sections are added according to the equipment flags of the supplied
 * VehicleState and the steering and ESP flags in latestControls. The vehicle status message is
 * appended last. The activity also offers a small helper for short toast messages.
 */
package com.minetor.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.minetor.launcher.media.MediaState;
import com.minetor.launcher.vehicle.RangeEstimator;
import com.minetor.launcher.vehicle.VehicleControls;
import com.minetor.launcher.vehicle.VehicleRepository;
import com.minetor.launcher.vehicle.VehicleState;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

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
        // The second argument is true while GPS or Bluetooth confirms the time: those sources are
        // shown without the manual offset, which stays in force under MANUAL and NTP.
        dashboard.setClockSample(
                now,
                !clockSource(now).permitsOffsetEditing());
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

    /**
     * Preference key for the clock offset in minutes; 0 is used when it is absent.
     */
    private static final String CLOCK_OFFSET_KEY = "clock_offset_minutes";
    /**
     * Request code for the location permission; onRequestPermissionsResult matches it to refresh
     * GPS time.
     */
    private static final int CLOCK_PERMISSION_REQUEST = 33;

    /**
     * Lists launcher activities sorted by label, ignoring case, so "maps" and "Maps" sort
     * together. The query result is copied into a new ArrayList before it is sorted. Slot numbers
     * are zero-based: slot 0 is stored under "app_0" and titled "ячейка 1".
     */
    private void chooseApp(int slot) {
        if (moving()) {
            toast("Настройте приложения после остановки");
            return;
        }
        PackageManager packageManager = getPackageManager();
        Intent query = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        final List<ResolveInfo> apps =
                new ArrayList<ResolveInfo>(packageManager.queryIntentActivities(query, 0));
        Collections.sort(apps, new Comparator<ResolveInfo>() {
            @Override public int compare(ResolveInfo a, ResolveInfo b) {
                PackageManager pm = getPackageManager();
                return a.loadLabel(pm).toString().compareToIgnoreCase(b.loadLabel(pm).toString());
            }
        });
        if (LauncherEdition.isV2(this)) {
            // The boolean tells the V2 dialog whether the slot already holds a non-empty
            // component.
            V2Dialogs.showApps(this, apps, !preferences.getString("app_" + slot, "").isEmpty(),
                    new V2Dialogs.AppSelection() {
                        @Override public boolean select(ResolveInfo app) {
                            // Checked again at selection time because the dialog can stay open
                            // after the vehicle starts moving; returning false leaves the slot
                            // unsaved.
                            if (moving()) {
                                toast("Настройте приложения после остановки");
                                return false;
                            }
                            saveAppSlot(slot, app);
                            return true;
                        }
                    });
            return;
        }

        final AppPickerAdapter adapter = new AppPickerAdapter(this, apps);
        new AlertDialog.Builder(this)
                .setTitle("Приложение · ячейка " + (slot + 1))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (moving()) { toast("Настройте приложения после остановки"); return; }
                        saveAppSlot(slot, adapter.getItem(which));
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * A null app stores an empty string, which chooseApp's isEmpty check reads as an empty slot;
     * otherwise it stores the flattened "package/class" component name. The dashboard then reloads
     * its shortcuts from preferences.
     */
    private void saveAppSlot(int slot, ResolveInfo app) {
        String value = app == null ? "" : new ComponentName(
                app.activityInfo.packageName, app.activityInfo.name).flattenToString();
        preferences.edit().putString("app_" + slot, value).apply();
        dashboard.reloadShortcuts();
        restartShortcutRetries();
    }

    private void showSettings() {
        if (moving()) {
            toast("Настройки доступны после остановки");
            return;
        }
        if (LauncherEdition.isV2(this)) {
            // An already open V2 menu is reused rather than stacked.
            if (settingsMenu != null && settingsMenu.isShowing()) return;
            String version = "";
            // If the package lookup fails, the version stays an empty string.
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            settingsMenu = SettingsMenuV2.show(this, dashboard.getPaddingBottom(), version,
                    new SettingsMenuV2.Selection() {
                        @Override public void open(SettingsMenuV2.Item item) {
                            if (moving()) {
                                toast("Настройки доступны после остановки");
                                return;
                            }
                            openSetting(item);
                        }
                    });
            // Starts ADB polling for the newly shown menu.
            refreshAdbStatus();
            return;
        }

        // The classic list is a fixed subset; CLOCK, PIN_HOME, ADB, NAVIGATION and SOUND_ALERTS
        // are absent from it.
        final SettingsMenuV2.Item[] items = {
                SettingsMenuV2.Item.RANGE,
                SettingsMenuV2.Item.AVERAGE_WINDOW,
                SettingsMenuV2.Item.CLIMATE_INSET,
                SettingsMenuV2.Item.BLUETOOTH,
                SettingsMenuV2.Item.AUTOPLAY,
                SettingsMenuV2.Item.SYSTEM,
                SettingsMenuV2.Item.HELP,
                SettingsMenuV2.Item.BATTERY_TEMPERATURE,
                SettingsMenuV2.Item.SPEED,
                SettingsMenuV2.Item.NETWORK};
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++) labels[i] = items[i].label;
        new AlertDialog.Builder(this)
                .setTitle("WELT · настройки")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (!settingsEditGuard.mayEdit()) return;
                        openSetting(items[which]);
                    }
                })
                .setNegativeButton("Закрыть", null)
                .show();
    }

    /**
     * Cancels any queued sample first, so only one polling chain exists. The menu reference is
     * captured so a late callback can tell whether that same menu is still current and showing. If
     * the menu is closed, nothing is rescheduled and polling stops.
     */
    private void refreshAdbStatus() {
        handler.removeCallbacks(adbSampler);
        final SettingsMenuV2 menu = settingsMenu;
        if (menu == null || !menu.isShowing()) return;
        if (adbRequestPending) {
            menu.setAdbStatus("Выполняется…", false);
            return;
        }
        systemControls.readAdbStatus(new SystemControls.Callback<SystemControls.AdbStatus>() {
            @Override public void onResult(SystemControls.AdbStatus status, String message) {
                // Drops stale results: a replaced or closed menu, or a start/restart that began
                // after the query was sent.
                if (menu != settingsMenu || !menu.isShowing() || adbRequestPending) return;
                showAdbStatus(menu, status);
                handler.postDelayed(adbSampler, 2_000L);
            }
        });
    }

    /**
     * The control is enabled only for a definite RUNNING or STOPPED state when
     * systemControls.canControlAdb() allows it. TRANSITIONING shows "Выполняется…" with the
     * control disabled, and any other value shows "Нет данных".
     */
    private void showAdbStatus(SettingsMenuV2 menu, SystemControls.AdbStatus status) {
        boolean running = status == SystemControls.AdbStatus.RUNNING;
        boolean stopped = status == SystemControls.AdbStatus.STOPPED;
        menu.setAdbStatus(running ? "Запущен"
                : stopped ? "Отключён"
                : status == SystemControls.AdbStatus.TRANSITIONING ? "Выполняется…"
                : "Нет данных",
                (running || stopped) && systemControls.canControlAdb());
    }

    private void startOrRestartAdb() {
        // Ignores repeat taps while a request is pending, and requests made without a visible
        // menu.
        if (adbRequestPending || settingsMenu == null || !settingsMenu.isShowing()) return;
        // Set before refreshAdbStatus so that call cancels the queued sample and shows the
        // in-progress label instead of querying.
        adbRequestPending = true;
        refreshAdbStatus();
        systemControls.startOrRestartAdb(
                new SystemControls.Callback<SystemControls.AdbStatus>() {
                    @Override public void onResult(SystemControls.AdbStatus status,
                                                   String message) {
                        adbRequestPending = false;
                        if (settingsMenu != null && settingsMenu.isShowing()) {
                            showAdbStatus(settingsMenu, status);
                        }
                        if (message != null) toast(message);
                        // Rescheduled even if the menu has closed; refreshAdbStatus then returns
                        // early and the chain ends.
                        handler.postDelayed(adbSampler, 2_000L);
                    }
                });
    }

    private void applyNavigationPreferences() {
        dashboard.setNavigationOptions(NavigationPreferences.isEnabled(preferences),
                NavigationPreferences.isWaze(preferences));
    }

    private void openSetting(SettingsMenuV2.Item item) {
        switch (item) {
            case RANGE: showRangeSettings(); break;
            case AVERAGE_WINDOW: chooseWindow(); break;
            case CLIMATE_INSET: chooseInset(); break;
            case BLUETOOTH:
                // With no service bound, the tap does nothing and no toast appears.
                if (service != null && !service.bluetooth.openPairing()) {
                    toast("Штатный интерфейс Bluetooth недоступен");
                }
                break;
            case AUTOPLAY: chooseAutoplay(); break;
            case CLOCK: showClockOffset(); break;
            case SYSTEM:
                // Launching can throw when no activity handles the intent, so the failure becomes
                // a toast.
                try { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
                catch (RuntimeException ignored) { toast("Настройки недоступны"); }
                break;
            case HELP: showDiagnostics(); break;
            case PIN_HOME: showPinnedHomeSetting(); break;
            case BATTERY_TEMPERATURE: calibrateTemperature(); break;
            case SPEED: calibrateSpeed(); break;
            case NETWORK: resetNetwork(); break;
            case ADB: startOrRestartAdb(); break;
            case NAVIGATION:
                NavigationPreferences.show(this, preferences, settingsEditGuard, new Runnable() {
                    @Override public void run() { applyNavigationPreferences(); }
                });
                break;
            case SOUND_ALERTS:
                // Equipment is passed as null until vehicle state is known.
                V2Dialogs.showSoundAlerts(this, preferences,
                        vehicleState == null ? null : vehicleState.equipment, settingsEditGuard);
                break;
        }
    }

    private void showClockOffset() {
        V2Dialogs.showClockOffset(this, preferences.getInt(CLOCK_OFFSET_KEY, 0),
                new V2Dialogs.ClockOffsetSelection() {
                    @Override public DisplayClock.Source source() {
                        return clockSource(System.currentTimeMillis());
                    }

                    @Override public boolean gpsSyncEnabled() {
                        return GpsClockMonitor.isEnabled(preferences);
                    }

                    // Refused when settingsEditGuard forbids edits. If no service is bound, clock
                    // references are read locally instead of asking the service.
                    @Override public boolean setGpsSyncEnabled(boolean enabled) {
                        if (!settingsEditGuard.mayEdit()) return false;
                        GpsClockMonitor.setEnabled(preferences, enabled);
                        if (service != null) service.refreshGpsTime();
                        else readClockReferences();
                        updateClock();
                        return true;
                    }

                    // The source is taken fresh from the current time, so an offset is saved only
                    // while that source permits editing.
                    @Override public boolean save(int minutes) {
                        if (!settingsEditGuard.mayEdit() || !source().permitsOffsetEditing()) {
                            return false;
                        }
                        preferences.edit().putInt(CLOCK_OFFSET_KEY, minutes).apply();
                        updateClock();
                        return true;
                    }

                    @Override public boolean needsGpsPermission() {
                        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED;
                    }

                    // Asks only while GPS sync is on and edits are allowed; the answer arrives in
                    // onRequestPermissionsResult.
                    @Override public void requestGpsPermission() {
                        if (gpsSyncEnabled() && settingsEditGuard.mayEdit()) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    CLOCK_PERMISSION_REQUEST);
                        }
                    }
                });
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Refreshes whether or not the permission was granted.
        if (requestCode == CLOCK_PERMISSION_REQUEST && service != null) service.refreshGpsTime();
    }

    /**
     * Reads the alias's current enabled state; only COMPONENT_ENABLED_STATE_ENABLED counts as
     * pinned, while default or disabled count as unpinned.
     */
    private void showPinnedHomeSetting() {
        PackageManager packageManager = getPackageManager();
        final ComponentName alias = new ComponentName(this,
                "com.minetor.launcher.PinnedHomeActivity");
        final int previous;
        try { previous = packageManager.getComponentEnabledSetting(alias); }
        catch (RuntimeException e) {
            toast("Не удалось проверить домашний экран");
            return;
        }
        final boolean pinned = previous == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        ApplicationInfo application = getApplicationInfo();
        boolean systemApp = (application.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        boolean updatedSystemApp =
                (application.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        // Only an unmodified build in the system partition can be the boot-time home screen.
        boolean privilegedInstall = systemApp && !updatedSystemApp
                && application.sourceDir != null
                && application.sourceDir.startsWith("/system/");

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Домашний экран после загрузки");
        String message;
        final String actionLabel;
        if (!privilegedInstall) {
            String preparation = systemApp
                    ? "Сейчас работает обновление V2. При загрузке ГУ может открыть "
                    + "штатный экран раньше, чем Android увидит обновление. Для постоянного "
                    + "запуска нужна системная сборка V2 с номером выше активного обновления."
                    : "На раннем этапе загрузки ГУ выбирает домашний экран из системных "
                    + "приложений. Для постоянного запуска установите V2 в системный раздел.";
            // Outside the privileged case an unpinned launcher only gets an explanation, because
            // pinning is not offered there.
            if (!pinned) {
                builder.setMessage(preparation)
                        .setPositiveButton("Понятно", null)
                        .show();
                return;
            }
            // A pinned but non-privileged install may still undo the earlier choice.
            message = "Ваш выбор V2 сохранён. " + preparation;
            actionLabel = "Отменить выбор V2";
        } else {
            message = pinned
                    ? "Лаунчер закреплён в качестве основного. После снятия можно выбрать "
                    + "домашний экран в настройках Android."
                    : "Сейчас домашний экран выбирает Android. Закрепить WELT Launcher V2 "
                    + "для кнопки «Домой» и запуска после перезагрузки?";
            actionLabel = pinned ? "Снять закрепление" : "Закрепить V2";
        }
        builder.setMessage(message)
                .setNegativeButton("Отмена", null)
                .setPositiveButton(actionLabel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Rechecked on click because the dialog may outlive the stopped state.
                        if (moving()) {
                            toast("Настройки доступны после остановки");
                            return;
                        }
                        // Passes the opposite of the current state, plus the state read earlier,
                        // to changePinnedHome.
                        changePinnedHome(alias, !pinned, previous);
                    }
                })
                .show();
    }

    /**
     * When enabling, success counts only if Android then resolves the HOME intent to `targetHome`;
     * otherwise the component goes back to `restoredComponentState`. When disabling, it sends the
     * user to the system home settings instead.
     */
    private void changePinnedHome(
        ComponentName targetHome,
        boolean enabled,
        int restoredComponentState) {
        PackageManager packageManager = getPackageManager();
        final int newState = enabled
            ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        try {
            // DONT_KILL_APP keeps the process that owns the component running while its enabled
            // state changes.
            packageManager.setComponentEnabledSetting(
                targetHome, newState,
                PackageManager.DONT_KILL_APP);
        } catch (RuntimeException ignored) {
            toast("Не удалось изменить домашний экран");
            return;
        }
        if (enabled) {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME);
            ComponentName current;
            try {
                // A failed lookup becomes null, so it goes down the same restore path as any
                // component other than the target.
                current = homeIntent.resolveActivity(packageManager);
            } catch (RuntimeException ignored) {
                current = null;
            }
            if (targetHome.equals(current)) {
                // Android already treats the selected screen as primary.
                toast(HOME_PINNED_MESSAGE);
                return;
            }
            // Android did not pick the target: put the previous state back.
            try {
                // This step undoes the enable, so a component Android did not accept as home is
                // not left in the new state.
                packageManager.setComponentEnabledSetting(
                    targetHome, restoredComponentState,
                    PackageManager.DONT_KILL_APP);
            } catch (RuntimeException ignored) {
                toast("Проверьте домашний экран в настройках Android");
                return;
            }
            toast("Android не подтвердил выбор V2. Сохранён прежний режим.");
        } else {
            try {
                // The component stays disabled even if this screen cannot open; only a toast tells
                // the user what to do.
                startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
            } catch (RuntimeException ignored) {
                toast("Закрепление снято. Выберите главный экран в настройках Android.");
            }
        }
    }

    private void controlAction(String action) {
        // Brightness and screensaver need only `systemControls`, so they are handled before the
        // service check.
        if ("brightness".equals(action)) { showBrightness(); return; }
        if ("screensaver".equals(action)) {
            systemControls.screensaver(new SystemControls.Callback<Boolean>() {
                public void onResult(Boolean ignored, String error) {
                    if (error != null) toast(error); }});
            return;
        }
        if (service == null) { toast("Подключение к службам…"); return; }
        if ("handles".equals(action)) { service.controls.extendHandles(); return; }
        // On V2, steering assist and ESP open a multi-choice dialog instead of a boolean toggle.
        if (LauncherEdition.isV2(this)
            && ("steering-assist".equals(action) || "esp".equals(action))) {
            showVehicleMode(action);
            return;
        }
        VehicleControls.State state = service.controls.getState();
        // Any action other than auto-hold or creep reads `hdcEnabled`. An unrecognised action
        // therefore reads HDC state but matches none of the setters below, so it changes nothing.
        final Boolean current = "auto-hold".equals(action)
            ? state.autoHoldEnabled
            : "creep".equals(action) ? state.creepEnabled : state.hdcEnabled;
        // Null means the state is not known yet. A refresh is requested and nothing is sent, so
        // the user must tap again.
        if (current == null) {
            service.controls.refresh();
            toast("Ожидание состояния автомобиля");
            return;
        }
        // The new value is the opposite of the current one; for example, `autoHoldEnabled` true
        // sends `setAutoholdEnabled(false)`.
        if ("auto-hold".equals(action)) service.controls.setAutoholdEnabled(!current);
        if ("creep".equals(action)) service.controls.setCreepEnabled(!current);
        if ("hdc".equals(action)) service.controls.setHdcEnabled(!current);
    }

    private void showVehicleMode(final String action) {
        // `latestControls` is read once, so the availability check and the dialog contents come
        // from the same snapshot.
        final QuickControlsState state = latestControls;
        if (state == null || !state.available(action)) {
            String message = state == null ? null : state.reason(action);
            toast(message == null || message.isEmpty()
                ? "Ожидание состояния автомобиля" : message);
            return;
        }
        final boolean steering = "steering-assist".equals(action);
        // An unknown mode is passed as -1. When ESP can't be turned off, index 2 (the third
        // option) is passed together with the reason.
        final Integer selected = steering
            ? state.steeringMode : state.espMode;
        final String espOffReason = steering ? null : state.espOffReason;
        final VehicleControls controls = service.controls;
        V2Dialogs.showChoices(
            this, steering ? "Усиление руля" : "ESP",
            steering
                ? new String[]{"Стандарт", "Спорт"}
                : new String[]{"Нормальный", "Спорт", "Отключить"},
            selected == null ? -1 : selected,
            espOffReason != null ? 2 : -1, espOffReason,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // A choice is dropped if the service went away or was replaced after the
                    // dialog opened.
                    if (service == null || service.controls != controls) {
                        toast("Подключение к службам…");
                        return;
                    }
                    if (steering) {
                        // The tapped index is the mode value: 0 or 1 for steering, 0 to 2 for ESP.
                        controls.setSteeringMode(which);
                    } else {
                        controls.setEspMode(which);
                    }
                }
            });
    }

    private void showBrightness() {
        systemControls.readBrightness(new SystemControls.Callback<Integer>() {
            public void onResult(final Integer value, String error) {
                // The reading arrives asynchronously, so it is ignored if the activity is already
                // finishing.
                if (isFinishing()) return;
                // The dashboard is updated before the error check, so it also receives null.
                dashboard.setBrightness(value);
                if (error != null || value == null) {
                    toast(error == null ? "Яркость недоступна" : error); return; }
                final SeekBar slider = new SeekBar(MainActivity.this);
                // The slider covers 0–80 and the shown value is progress + 20, giving 20–100 %;
                // for example, a reading of 55 sets progress 35.
                slider.setMax(80); slider.setProgress(value - 20);
                final TextView label = new TextView(MainActivity.this);
                label.setTextSize(26); label.setText(value + " %");
                label.setPadding(20, 12, 20, 12);
                LinearLayout layout = new LinearLayout(MainActivity.this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(label, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.addView(slider, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 72));
                slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar bar, int progress, boolean touch) {
                        label.setText((progress + 20) + " %"); }
                    public void onStartTrackingTouch(SeekBar bar) {}
                    public void onStopTrackingTouch(SeekBar bar) {}});
                // The positive button gets a null listener here; its real handler is attached in
                // `onShow` so that a tap does not dismiss the dialog.
                final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Яркость экрана").setView(layout)
                    .setPositiveButton("Применить", null)
                    .setNegativeButton("Отмена", null).create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface ignored) {
                        // Keep the dialog open until the change is confirmed.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View ignored) {
                                    // The button stays disabled while the request is pending,
                                    // which blocks duplicate submissions. It is enabled again only
                                    // on failure and only if the dialog is still showing.
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                        .setEnabled(false);
                                    systemControls.setBrightness(
                                        slider.getProgress() + 20,
                                        new SystemControls.Callback<Integer>() {
                                    public void onResult(Integer applied, String failure) {
                                        // The applied value is shown even if a failure is also
                                        // reported.
                                        if (applied != null) dashboard.setBrightness(applied);
                                        if (failure != null) {
                                            toast(failure);
                                            if (dialog.isShowing())
                                                dialog.getButton(
                                                    DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                        } else {
                                            dialog.dismiss();
                                        }
                                    }});
                                }});
                    }}); dialog.show();
            }});
    }

    private void resetNetwork() {
        // Reset starts only after this confirmation.
        new AlertDialog.Builder(this)
            .setTitle("Обновить сеть 4G?")
            .setMessage("Штатное переподключение TBox занимает около двух минут. В это время мобильный интернет ГУ может быть недоступен.")
            .setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface ignored, int choice) {
                    systemControls.resetNetwork(new SystemControls.Callback<Boolean>() {
                        public void onResult(Boolean submitted, String error) {
                            // The `submitted` flag is not read; only the error decides which
                            // message is shown.
                            toast(error == null ? "Запрос обновления сети отправлен" : error); }});
                }}).setNegativeButton("Отмена", null).show();
    }

    private String rangeModeName(RangeEstimator.Mode mode) {
        // Any mode other than MANUAL or AUTO, null included, gets the "Система" label.
        return mode == RangeEstimator.Mode.MANUAL ? "Коэффициент"
            : mode == RangeEstimator.Mode.AUTO ? "Автоматически"
            : "Система";
    }

    private void showRangeSettings() {
        // The gate applies when `moving()` returns true; the V2 save callback checks it again at
        // save time.
        if (moving()) { toast("Настройки доступны после остановки"); return; }
        if (service == null) { toast("Подключение к службам…"); return; }
        if (LauncherEdition.isV2(this)) {
            final VehicleRepository repository = service.vehicle;
            V2Dialogs.showRange(this, repository,
                new V2Dialogs.RangeSelection() {
                    public boolean save(RangeEstimator.Mode mode, double multiplier,
                        int windowKm, double capacity) {
                        if (moving()) { toast("Настройки доступны после остановки"); return false; }
                        // The save is refused if the repository captured when the dialog opened is
                        // no longer the service's current one.
                        if (service == null || service.vehicle != repository) {
                            toast("Откройте настройки после подключения к службам"); return false; }
                        repository.setRangeConfiguration(mode, multiplier, windowKm, capacity); return true; }});
            return;
        }
        // The labels show current values. The ru locale formats decimals with a comma.
        String[] choices = new String[] {
            "Режим · " + rangeModeName(service.vehicle.getRangeMode()),
            "Ручной коэффициент · " + String.format(
                new Locale("ru"), "%.2f", service.vehicle.getManualRangeFactor()),
            "Расход для авто · последние " + service.vehicle.getAutoRangeWindowKm() + " км",
            "Номинальная ёмкость АКБ · " + String.format(
                new Locale("ru"), "%.2f",
                service.vehicle.getNominalBatteryCapacityKwh()) + " кВт·ч"};
        new AlertDialog.Builder(this).setTitle("Запас хода")
            .setItems(choices, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The index follows the order of `choices`.
                    if (which == 0) chooseRangeMode();
                    if (which == 1) editRangeNumber(false);
                    if (which == 2) chooseRangeWindow();
                    if (which == 3) editRangeNumber(true);
                }}).setNegativeButton("Закрыть", null).show();
    }

    private void chooseRangeMode() {
        if (service == null) return;
        // The order of this array must match the order of the option strings; any mode that isn't
        // MANUAL or AUTO preselects SYSTEM.
        final RangeEstimator.Mode[] modes = new RangeEstimator.Mode[] {
            RangeEstimator.Mode.SYSTEM, RangeEstimator.Mode.MANUAL, RangeEstimator.Mode.AUTO};
        int selected = service.vehicle.getRangeMode() == modes[1] ? 1
            : service.vehicle.getRangeMode() == modes[2] ? 2 : 0;
        new AlertDialog.Builder(this).setTitle("Источник запаса хода")
            .setSingleChoiceItems(new String[] {
                "Система · штатное показание",
                "Коэффициент · система × коэффициент",
                "Автоматически · по расходу и заряду"}, selected,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog can outlive the connection, so the service is checked again
                        // before writing.
                        if (service != null) service.vehicle.setRangeMode(modes[which]);
                        dialog.dismiss();
                    }}).setNegativeButton("Отмена", null).show();
    }

    private void chooseRangeWindow() {
        if (service == null) return;
        final int[] values = new int[] {10, 50, 100};
        int current = service.vehicle.getAutoRangeWindowKm();
        // Any stored window other than 10 or 50 preselects 100 km. For example, a stored 75 shows
        // 100 km checked, but nothing is saved until the user taps an option.
        int selected = current == 10 ? 0 : current == 50 ? 1 : 2;
        new AlertDialog.Builder(this).setTitle("Расход для автоматического прогноза")
            .setSingleChoiceItems(new String[] {
                "Последние 10 км", "Последние 50 км", "Последние 100 км"}, selected,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (service != null) service.vehicle.setAutoRangeWindowKm(values[which]);
                        dialog.dismiss();
                    }}).setNegativeButton("Отмена", null).show();
    }

    /**
     * Edits the nominal battery capacity in kWh when the flag is true, otherwise the manual range
     * factor; only the range, error text, presets and target setter differ between the two.
     */
    private void editRangeNumber(final boolean capacity) {
        if (service == null) return;
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(true);
        input.setTextSize(26);
        // The current value is formatted with Locale.US so the field shows a dot, which
        // Double.parseDouble accepts without the comma replacement.
        input.setText(String.format(Locale.US, "%.2f", capacity ? service.vehicle.getNominalBatteryCapacityKwh() : service.vehicle.getManualRangeFactor()));
        input.setHint(capacity ? "кВт·ч" : "Коэффициент от 0 до 1");
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // The field spans the dialog width.
        box.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!capacity) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            final double[] presets = {0.7, 0.8, 0.9, 1.0};
            for (final double preset : presets) {
                Button button = new Button(this);
                // The label uses Russian number formatting with a decimal comma, but a click
                // always writes the dot form into the field.
                button.setText(String.format(new Locale("ru"), "%.2f", preset));
                button.setTextSize(21);
                button.setMinHeight(64);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        input.setText(String.format(Locale.US, "%.2f", preset));
                    }
                });
                // Zero width with weight 1 makes the four preset buttons share the row equally.
                row.addView(button, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            box.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(capacity ? "Номинальная ёмкость АКБ" : "Ручной коэффициент")
                .setMessage(capacity
                        ? "Паспортная энергия батареи. Для вашего автомобиля: 351,4 В × 150 А·ч = 52,71 кВт·ч. Автопрогноз учитывает заряд и доступный SOH; вводить поправку на износ повторно не нужно."
                        : "Штатный запас хода умножается на это число. Например, 0,80 уменьшает 300 км до 240 км. Диапазон от 0 до 1.")
                .setView(box)
                .setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null)
                .create();
        // The positive button exists only once the dialog is shown, so its listener is replaced
        // here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        try {
                            // Commas become dots so input such as "0,8" parses to 0.8.
                            String raw = input.getText().toString().trim().replace(',', '.');
                            double value = Double.parseDouble(raw);
                            // Out-of-range values are turned into the same exception that
                            // Double.parseDouble throws for bad text, since NumberFormatException
                            // extends IllegalArgumentException. One catch block then handles both.
                            // Capacity must be within 1 to 200 and the factor within 0 to 1, both
                            // bounds inclusive.
                            if (Double.isNaN(value) || Double.isInfinite(value) || (capacity ? value < 1 || value > 200 : value < 0 || value > 1)) throw new IllegalArgumentException();
                            if (service != null) {
                                if (capacity) service.vehicle.setNominalBatteryCapacityKwh(value);
                                else service.vehicle.setManualRangeFactor(value);
                            }
                            // The dialog closes only after a valid value; the service write is
                            // skipped, not failed, when the service is gone.
                            dialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            input.setError(capacity ? "Введите ёмкость от 1 до 200 кВт·ч" : "Введите коэффициент от 0 до 1");
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Sets how many kilometres the average consumption is measured over; the choice index maps
     * directly into the values array.
     */
    private void chooseWindow() {
        final int[] values = {10, 50, 100};
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int which) {
                preferences.edit().putInt("window_km", values[which]).apply();
                // Redraws the dashboard so it picks up the new window at once.
                dashboard.invalidate();
                d.dismiss();
            }
        };
        if (LauncherEdition.isV2(this)) {
            // Preselection uses the position of the stored value in the sorted values array, with
            // 10 km as the default when nothing is stored.
            int current = preferences.getInt("window_km", 10);
            V2Dialogs.showChoices(this, "Окно среднего расхода", new String[]{"10 км", "50 км", "100 км"}, Arrays.binarySearch(values, current), listener);
            return;
        }
        // The plain item list closes on its own after a tap; the explicit dismiss in the listener
        // covers the other dialog path.
        new AlertDialog.Builder(this).setTitle("Средний расход")
                .setItems(new String[] {"Последние 10 км", "Последние 50 км", "Последние 100 км"}, listener)
                .show();
    }

    /**
     * Picks extra bottom space, in dp, reserved above the climate area; 0 is the automatic option.
     */
    private void chooseInset() {
        final int[] values = {0, 120, 240, 340};
        // binarySearch gives a negative result for a stored value not in the list, and the max
        // turns it into 0. Any unknown value therefore preselects "Auto".
        int initial = Math.max(0, Arrays.binarySearch(values, preferences.getInt("extra_bottom_dp", 0)));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int which) {
                preferences.edit().putInt("extra_bottom_dp", values[which]).apply();
                // Called right after saving so the new inset is used without a restart.
                applyBottomInset();
                d.dismiss();
            }
        };
        if (LauncherEdition.isV2(this)) {
            V2Dialogs.showChoices(this, "Отступ над климатом",
                    new String[]{"Авто", "+120 dp", "+240 dp", "+340 dp"}, initial, listener);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Дополнительное место для климата")
                .setSingleChoiceItems(new String[]{"Авто · штатные границы окна", "+ 120 dp", "+ 240 dp", "+ 340 dp"}, initial, listener)
                .show();
    }

    /**
     * The current autoplay state is read once and only shapes the message; both buttons set the
     * value outright instead of toggling it.
     */
    private void chooseAutoplay() {
        boolean enabled = service != null && service.bluetooth.isAutoPlay();
        new AlertDialog.Builder(this)
                .setTitle("Автовоспроизведение после подключения")
                .setMessage((enabled ? "Сейчас включено. " : "Сейчас выключено. ")
                        + "Запускать музыку при подключении телефона. После ручной паузы музыка возобновится автоматически только при новом подключении или включении автомобиля.")
                .setPositiveButton("Включить", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (service != null) service.bluetooth.setAutoPlay(true);
                    }
                })
                .setNegativeButton("Выключить", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (service != null) service.bluetooth.setAutoPlay(false);
                    }
                })
                .show();
    }

    /**
     * Calibrates the battery temperature sensor by storing an offset between a reference reading
     * the user types in and the current raw value.
     */
    private void calibrateTemperature() {
        if (service == null || vehicleState == null || vehicleState.batteryTemperatureRaw == null) {
            toast("Нет показаний батареи");
            return;
        }
        // The raw value is captured when the dialog opens, so the offset is measured against that
        // reading even if newer readings arrive meanwhile.
        final int raw = vehicleState.batteryTemperatureRaw;
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setHint("°C по проверенному датчику");
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Сопоставление температуры батареи")
                .setMessage("Введите текущую среднюю температуру батареи из проверенного источника. По этому значению будет настроен датчик и начнётся запись графика.")
                .setView(input)
                .setPositiveButton("Сохранить", null)
                .setNeutralButton("Сбросить", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // A null offset clears the calibration; the neutral button uses the stock
                        // listener, so the dialog closes as well.
                        if (service != null) service.vehicle.setBatteryTemperatureOffset(null);
                    }
                })
                .setNegativeButton("Отмена", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        try {
                            double actual = Double.parseDouble(input.getText().toString().replace(',', '.'));
                            // The reference reading must lie within −60 to 120 °C.
                            if (Double.isNaN(actual) || Double.isInfinite(actual) || actual < -60 || actual > 120) {
                                throw new IllegalArgumentException();
                            }
                            // Example: raw 25 and a typed 28 store an offset of +3.
                            if (service != null) service.vehicle.setBatteryTemperatureOffset(actual - raw);
                            dialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            input.setError("Введите температуру от −60 до 120 °C");
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Sets the percentage correction applied to displayed speed, stored as a multiplying factor.
     */
    private void calibrateSpeed() {
        if (service == null) { toast("Подключение к службам…"); return; }
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(true);
        input.setTextSize(26);
        input.setHint("Поправка, %");
        // A factor is shown as a percentage: 1.05 appears as "5.00", 0.97 as "-3.00".
        input.setText(String.format(Locale.US, "%.2f", (service.vehicle.getSpeedDisplayFactor() - 1.0) * 100.0));
        // The pattern always shows a sign and at most two decimals, with Russian symbols. A
        // default factor of 1.025 would read "+2,5 %".
        DecimalFormat format = new DecimalFormat("+0.##;-0.##", new DecimalFormatSymbols(new Locale("ru")));
        final String fallback = format.format((service.vehicle.getDefaultSpeedDisplayFactor() - 1.0) * 100.0) + " %";
        Button fallbackButton = new Button(this);
        fallbackButton.setText("По умолчанию · " + fallback);
        fallbackButton.setTextSize(22);
        fallbackButton.setMinHeight(64);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.addView(fallbackButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Скорость на приборной панели")
                .setMessage("Поправка к текущей и максимальной скорости от −20 до +20 %. По умолчанию " + fallback + ". Поездка рассчитывается по исходной скорости автомобиля.")
                .setView(box)
                .setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null)
                .create();
        // Set after create() because the handler needs the dialog to dismiss it; the reset does
        // not go through the percent range check.
        fallbackButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (service != null) service.vehicle.resetSpeedDisplayFactor();
                dialog.dismiss();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        try {
                            double percent = Double.parseDouble(input.getText().toString().replace(',', '.'));
                            if (Double.isNaN(percent) || Double.isInfinite(percent) || percent < -20 || percent > 20) throw new IllegalArgumentException();
                            // The percent is converted back to a factor: −3 becomes 0.97 and +20
                            // becomes 1.2.
                            if (service != null) service.vehicle.setSpeedDisplayFactor(percent / 100.0 + 1.0);
                            dialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            input.setError("Введите поправку от −20 до +20 %");
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /** Opens the help with the bound vehicle state, or with none while the service is unbound. */
    private void showDiagnostics() {
        showV2Help(service == null ? null : vehicleState);
    }

    /**
     * Every section is a title line, a paragraph and a blank line, in a fixed order. A null state
     * is allowed: each equipment check tests state first, so with null only the unconditional
     * sections and sentences appear, the Tyres and Comfort sections are skipped, and no status
     * message is added.
     */
    private void showV2Help(VehicleState state) {

        // Holds only the help body. The status message is added later to a separate builder, so
        // the body and the status stay distinct.
        StringBuilder text = new StringBuilder();
        text.append("Музыка\n");
        text.append("Если установлено приложение «Музыка», нажатие на картинку с нотой открывает его. ");
        text.append("Удержание Bluetooth открывает штатный список устройств. ");
        text.append("Короткое нажатие подключает последний телефон. ");
        text.append("Автовоспроизведение настраивается отдельно.\n\n");

        text.append("Навигация\n");
        text.append("Откройте «Настройки» → «Экран лаунчера» → «Навигация», ");
        text.append("чтобы включить вкладку и выбрать приложение. Вкладка находится над «Поездкой». ");
        text.append("На ней карта занимает и место плеера. Вернитесь на другую вкладку, чтобы снова увидеть плеер.\n");
        text.append("Open HeadUnit показывает Android Auto с телефона. WELT.4 переносит во вкладку уже открытую карту ");
        text.append("и возвращает её туда после переподключения, пока вкладка открыта. Для полного экрана откройте ");
        text.append("Open HeadUnit WELT обычным ярлыком. В режиме Native Wi-Fi вкладка сама запрашивает подключение. ");
        text.append("Для первого сопряжения нажмите «Настроить подключение», для повторной попытки — ");
        text.append("«Подключить по Wi-Fi».\n");
        text.append("Waze запускается с самого ГУ. Для официальной версии 4.91.0.2 на Android 6 нажмите во вкладке ");
        text.append("«Открыть Waze на весь экран». Встроенная карта доступна только для версий, которые разрешают оконный запуск.\n\n");

        text.append("Звуковые уведомления\n");
        text.append("В настройках можно включить два порога скорости и задать период повтора каждого. ");
        text.append("Пороги сравниваются с текущей скоростью на экране с учётом поправки. ");
        text.append("При первом превышении цифры мигают жёлтым и звучит один тон, при втором — красным и звучит двойной тон.\n\n");

        text.append("Голосовые уведомления\n");
        // The battery warning sentence is always present. The TPMS and fuel sentences are appended
        // to the same paragraph without their own line breaks, and each begins with a space so it
        // joins the previous sentence.
        text.append("По отдельности включаются предупреждения о снижении заряда до 20 и 10 %.");
        if (state != null && state.equipment.hasTpms) {
            text.append(" После перехода в READY и в поездке проверяется давление в шинах. Порог — ниже 2 бар.");
        }
        if (state != null && state.equipment.hasFuelHeater) {
            text.append(" В режиме READY лаунчер предупреждает голосом, когда топлива становится мало или оно заканчивается. Оба сообщения включены по умолчанию. Каждое можно отключить в настройках «Звуковые уведомления» в разделе «Голосовые предупреждения о топливе».");
        }
        // Closes the voice-notification paragraph after the optional sentences, so the blank line
        // before "Часы" appears whether or not any of them were added.
        text.append("\n\n");

        text.append("Часы\n");
        text.append("В настройках «Экран лаунчера» → «Коррекция часов» можно включить синхронизацию по GPS или задать поправку от −60 до +60 минут. По умолчанию GPS включён и сверяет время без интернета при наличии разрешения на местоположение. Часовой пояс берётся из настроек ГУ. После подтверждения времени GPS или Bluetooth ручная поправка отключается. При доступном интернете системное время сверяется по NTP.\n\n");

        text.append("Поездка\n");
        text.append("Слева переключаются вкладки. Во вкладке «Поездка» видны текущая поездка, общий пробег, Trip A и Trip B. Удержание «Эта поездка» сбрасывает её расстояние, максимум скорости и оценку энергии. Штатные счётчики сохраняются. Нажатие на скорость вверху показывает максимум. Средний и мгновенный расход показаны в кВт·ч/100 км. Мгновенный расход появляется при движении. Кнопки 10 / 50 / 100 км меняют период среднего расхода и графика.\n\n");

        text.append("Запас хода\n");
        text.append("Ярлык запаса хода открывает выбор. «Система» показывает данные автомобиля. «Коэффициент» умножает их на заданное число от 0 до 1. «Автоматически» оценивает пробег по заряду, ёмкости и расходу. Окно 10 / 50 / 100 км для прогноза настраивается отдельно от графика поездки. Знаком ≈ отмечены оценки.\n\n");

        text.append("Батарея\n");
        text.append("Нажатие на верхний показатель переключает заряд, SOH и напряжение. Удержание открывает энергопотребление VehicleCenter. На вкладке «Батарея» видны сводка и, при зарядке, тип подключения и оставшееся время, если автомобиль передаёт эти данные. Пометка raw у сопротивления изоляции означает исходное число ЭБУ. Температура батареи отображается после сопоставления с проверенным источником.\n\n");

        text.append("Состояние\n");
        // The base sentence about doors, ports and driving mode is always shown. The equipment
        // sentences follow in a fixed order: sunroof, rear defog, diesel heater switch, shared
        // power note, seat heating, fuel heater, battery fuel heating, battery PTC.
        text.append("Открытые двери выделяются на схеме. Ниже видны зарядные порты AC и DC. Вверху показаны режим движения и рекуперация.");
        if (state != null && state.equipment.hasSunroof) {
            text.append(" В строке «Люк» кнопка открывает закрытый люк или закрывает открытый, приоткрытый и приподнятый. При срабатывании защиты от защемления управление недоступно.");
        }
        if (state != null && state.equipment.hasRearDefog) {
            // The row name is taken from state.rearDefogLabel() instead of a fixed string, so the
            // help quotes whatever label that method returns.
            text.append(" Строка «").append(state.rearDefogLabel()).append("» показывает состояние штатного выключателя. Кнопка справа включает или выключает обогрев.");
        }
        if (state != null && state.equipment.hasDieselHeaterSwitch) {
            text.append(" В режиме READY кнопки «Включить» и «Выключить» в строке «Дизельный подогреватель» меняют штатное разрешение на вспомогательный догрев. При ошибке отопителя или недостатке топлива кнопка недоступна.");
        }
        // The power and response note is shared by the three switchable items. It is appended once
        // if any of them exists. For example, a car with both a sunroof and rear defog still gets
        // a single copy.
        if (state != null && (state.equipment.hasRearDefog || state.equipment.hasSunroof || state.equipment.hasDieselHeaterSwitch)) {
            text.append(" Кнопки доступны при включённом питании автомобиля. После нажатия показание обновится по ответу ГУ.");
        }
        if (state != null && state.equipment.hasSeatHeating) {
            text.append(" Обогрев передних сидений включается отдельными кнопками для водителя и пассажира.");
        }
        // hasFuelHeater is checked a second time here. A car with a fuel heater gets both the
        // voice-warning sentence above and this top-bar sentence.
        if (state != null && state.equipment.hasFuelHeater) {
            text.append(" В верхней полосе видно состояние дизельного подогревателя. Запас топлива появляется рядом только в режиме READY.");
        }
        if (state != null && state.equipment.hasBatteryFuelHeating) {
            text.append(" Дизельный подогреватель также может греть тяговую батарею. На вкладках «Батарея» и «Состояние» строка «Подогрев АКБ дизелем» показывает, сообщает ли автомобиль о нагреве батареи сейчас, в том числе при зарядке.");
        }
        if (state != null && state.equipment.hasBatteryPtcHeating) {
            text.append(" PTC АКБ показывает нагрев или терморегуляцию батареи.");
        }
        text.append("\n\n");

        text.append("Телеметрия\n");
        text.append("Кнопка «Данные» под шестерёнкой открывает вкладки с текущими показаниями и расшифровками. Пометка raw обозначает код ЭБУ. Отдельные строки подписаны как расчётные.\n\n");
        // Unlike the TPMS sentence above, this adds a whole titled section, and only when the car
        // reports TPMS.
        if (state != null && state.equipment.hasTpms) {
            text.append("Шины\n");
            text.append("Показания давления и температуры сгруппированы по колёсам.\n\n");
        }
        text.append("Управление\n");
        text.append("Вкладка содержит регулировку яркости, заставку и функции комплектации. Кнопки автомобиля показывают текущее состояние. «Выдвинуть ручки» отправляет разовую команду.");
        // These two sentences depend on latestControls, not on state. They can therefore appear
        // even when state is null, and can be missing when state is present.
        if (latestControls != null && latestControls.hasSteering) {
            text.append(" Нажмите «Усилие руля», чтобы выбрать «Стандарт» или «Спорт».");
        }
        if (latestControls != null && latestControls.hasEsp) {
            text.append(" Нажмите «ESP», чтобы выбрать «Нормальный», «Спорт» или «Отключить». Отключение ESP доступно после остановки.");
        }
        // Ends the Controls paragraph after the optional steering and ESP sentences.
        text.append(" Обновление сети 4G находится в настройках.\n\n");

        // Any nonzero return from DashboardV2.comfortCapabilities(state) shows the whole Comfort
        // section. A result of 0 or a null state leaves it out.
        if (state != null && DashboardV2.comfortCapabilities(state) != 0) {
            text.append("Комфорт\n");
            text.append("Доступные настройки зависят от комплектации. «Запоминать настройку» восстанавливает состояние внешнего звука заднего хода при READY. «Поддерживать обогрев» снова включает обогрев заднего стекла и зеркал после штатного отключения. Выключение кнопкой в лаунчере прекращает поддержку до следующего READY. Можно отдельно включить обогрев стекла и выбранных передних сидений при READY.\n\n");
        }

        text.append("ADB\n");
        text.append("Кнопка в разделе «Связь и система» показывает состояние службы ADB на ГУ. При состоянии «Отключён» она запускает службу, при состоянии «Запущен» — перезапускает её. Текущее подключение при перезапуске прерывается.\n\n");

        text.append("Приложения\n");
        // The last section ends without a trailing blank line. The separator before the status
        // message is added only when a state exists, so the dialog never ends with empty lines.
        text.append("Нажмите «+», чтобы увидеть установленные приложения с иконками. Удерживайте ярлык, чтобы заменить или очистить его. Настройки и выбор приложений доступны после остановки. Пункт «Домашний экран после загрузки» позволяет закрепить системную V2 или вернуться к выбору Android.");

        // The body is copied into a new builder so statusMessage can be appended after it. With a
        // null state, message is identical to text.
        StringBuilder message = new StringBuilder(text.toString());
        if (state != null) {
            message.append("\n\n").append(state.statusMessage);
        }

        // A positive button with a null listener only dismisses the dialog, so closing the help
        // performs no other action.
        new AlertDialog.Builder(this)
                .setTitle("Помощь · WELT Launcher V2")
                .setMessage(message.toString())
                .setPositiveButton("Понятно", null)
                .show();
    }

    /**
     * Shows value for Toast.LENGTH_SHORT using this activity as the context.
     */
    private void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
    }
}
