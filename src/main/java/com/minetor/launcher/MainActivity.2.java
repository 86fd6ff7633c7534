/*
 * Hosts the launcher dashboard and its settings UI, choosing between a V2 menu and classic
 * AlertDialog lists by LauncherEdition.isV2. Most entry points first check moving() and refuse
 * with a toast, then route through openSetting to per-item dialogs whose changes go to the shared
 * SharedPreferences and are pushed back into the dashboard or service. While the V2 menu is
 * showing, ADB status is polled every two seconds through adbSampler, and adbRequestPending pauses
 * polling until a start/restart request reports back. The component setting of a
 * PinnedHomeActivity alias records the pinned-home choice.
 */
package com.minetor.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.provider.Settings;
import com.minetor.launcher.vehicle.VehicleState;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class MainActivity extends Activity
        implements LauncherService.Observer, DashboardView.Actions {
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
     * Created with the activity, so it posts to the looper of the thread that built the activity;
     * it carries the ADB polling chain.
     */
    private final Handler handler = new Handler();
    private final Runnable adbSampler = new Runnable() {
        @Override public void run() { refreshAdbStatus(); }
    };

    private SharedPreferences preferences;
    private LauncherService service;
    private DashboardView dashboard;
    private SystemControls systemControls;
    private SettingsMenuV2 settingsMenu;
    private VehicleState vehicleState;
    /**
     * True from the moment a start/restart request is sent until its callback runs; while set,
     * polling shows the in-progress label and does not query.
     */
    private boolean adbRequestPending;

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
                    ? "Лаучер закреплён в качестве основного. После снятия можно выбрать "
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

}
