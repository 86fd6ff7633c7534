/*
 * Runs as a sticky foreground service that owns the vehicle repository, Bluetooth controller and
 * vehicle controls, starting them in onCreate and stopping them in onDestroy. Each source reports
 * through its own listener. The service keeps the newest vehicle, media and controls snapshot and
 * passes each one to the registered observers, iterating over a copy of the list. When
 * LauncherEdition.isV2 is true, vehicle states first pass through the alert policy and player, and
 * a handler re-publishes the cached state to keep speed cues on time. Clients reach the instance
 * through LocalBinder, and package code can ask the clock monitors whether a time is confirmed.
 */
package com.minetor.launcher;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.minetor.launcher.media.BluetoothController;
import com.minetor.launcher.media.MediaState;
import com.minetor.launcher.vehicle.AlertConfig;
import com.minetor.launcher.vehicle.ComfortPreferences;
import com.minetor.launcher.vehicle.ReadyComfort;
import com.minetor.launcher.vehicle.VehicleAlertPolicy;
import com.minetor.launcher.vehicle.VehicleControls;
import com.minetor.launcher.vehicle.VehicleRepository;
import com.minetor.launcher.vehicle.VehicleState;

import java.util.ArrayList;

public final class LauncherService
extends Service {
    /**
     * Receives the pushed snapshots; observe also replays each cached snapshot once to a newly
     * added observer.
     */
    public interface Observer {
        void vehicle(VehicleState vehicleState);

        void media(MediaState mediaState);

        void controls(QuickControlsState quickControlsState);

        void controlMessage(String text);
    }

    /**
     * service() is package-private, so only code in this package can get the service instance from
     * the binder.
     */
    public final class LocalBinder
    extends Binder {
        LauncherService service() {
            return LauncherService.this;
        }
    }

    /**
     * Assigned in onCreate and null before it runs; observers reach the components directly
     * through these fields.
     */
    public VehicleControls controls;

    public VehicleRepository vehicle;

    public BluetoothController bluetooth;

    /**
     * Notification loops copy this list first, so a callback may call observe or remove without a
     * ConcurrentModificationException.
     */
    private final ArrayList<Observer> observers = new ArrayList<>();
    private final LocalBinder binder = new LocalBinder();

    /**
     * Caches replayed by observe; lastVehicle holds the state after the alert speed level has been
     * applied.
     */
    private VehicleState lastVehicle;
    private MediaState lastMedia;
    private QuickControlsState lastControls;

    /**
     * Bound to the looper of the thread that constructs the service, so nextSpeedCheck runs there.
     */
    private final Handler alertHandler = new Handler();
    private VehicleAlertPolicy alertPolicy;
    private VehicleAlertPlayer alertPlayer;
    private AlertConfig alertConfig;
    private ReadyComfort readyComfort;
    private SharedPreferences uiPreferences;
    /**
     * An alert sample whose age is 5 s or more, or whose timestamp is zero or in the future, goes
     * to the alert components as null.
     */
    private static final long ALERT_SAMPLE_MAX_AGE_MS = 5_000L;
    /**
     * Re-publishes the cached state so the alert policy can advance cues or let the sample go
     * stale even when no new vehicle data arrives.
     */
    private final Runnable nextSpeedCheck = new Runnable(){
        @Override
        public void run() {
            if (lastVehicle != null) {
                publishVehicle(lastVehicle);
            }
        }
    };
    /**
     * A null key counts as "anything may have changed". Comfort changes resample with lastVehicle,
     * which may still be null. Alert changes re-read the config and republish, so new thresholds
     * apply at once rather than at the next vehicle update.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener uiSettingsChanged =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences p, String key) {
            if (readyComfort != null && (key == null || ComfortPreferences.isKey(key))) {
                readyComfort.preferencesChanged(key);
                readyComfort.sample(lastVehicle, SystemClock.elapsedRealtime());
            }
            if (alertPlayer != null && (key == null || AlertPreferences.isAlertKey(key))) {
                alertConfig = AlertPreferences.read(p);
                if (lastVehicle != null) publishVehicle(lastVehicle);
            }
        }
    };

    private NetworkClockMonitor networkClock;
    private GpsClockMonitor gpsClock;
    private PhoneClockSync phoneClock;
    private BluetoothClockClient phoneClockClient;

    @Override
    public void onCreate() {
        super.onCreate();
        PendingIntent open = PendingIntent.getActivity(
                this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The service enters the foreground before it creates any component; PRIORITY_MIN keeps
        // the ongoing notification low in the shade, and tapping it opens MainActivity.
        startForeground(1, new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(LauncherEdition.isV2(this) ? "WELT Launcher V2" : "WELT Launcher")
                .setContentText("Поездка и Bluetooth")
                .setContentIntent(open)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MIN)
                .build());
        // The clock monitors, alert components and uiPreferences exist only in this branch.
        // Outside it they stay null, every later use is null-checked, and readyComfort is never
        // created because it needs uiPreferences.
        if (LauncherEdition.isV2(this)) {
            networkClock = new NetworkClockMonitor(this);
            networkClock.start();
            gpsClock = new GpsClockMonitor(this);
            gpsClock.start();
            phoneClock = new PhoneClockSync(this);
            phoneClockClient = new BluetoothClockClient(new BluetoothClockClient.Listener() {
                @Override public String currentPhone() {
                    // bluetooth is assigned further down, so this returns an empty string until
                    // the controller exists.
                    return bluetooth == null ? "" : bluetooth.getConnectedPhoneAddress();
                }
                @Override public boolean apply(long utc, long elapsed, String zone) {
                    return phoneClock.apply(utc, elapsed, zone);
                }
                @Override public void message(String text) {
                    for (Observer o : new ArrayList<Observer>(observers)) o.controlMessage(text);
                }
            });
            uiPreferences = getSharedPreferences("ui", MODE_PRIVATE);
            alertConfig = AlertPreferences.read(uiPreferences);
            alertPolicy = new VehicleAlertPolicy();
            alertPlayer = new VehicleAlertPlayer(this);
        }

        vehicle = new VehicleRepository(this, new VehicleRepository.Listener() {
            @Override
            public void onVehicleState(VehicleState s) {
                if (bluetooth != null && s.powerModeRaw != null) {
                    if (s.powerModeRaw == 2) bluetooth.onIgnitionChanged(true);
                    else if (s.powerModeRaw == 0) bluetooth.onIgnitionChanged(false);
                }
                if (readyComfort != null) readyComfort.sample(s, SystemClock.elapsedRealtime());
                publishVehicle(s);
            }
        }, LauncherEdition.isV2(this));

        bluetooth = new BluetoothController(this, new BluetoothController.Listener() {
            @Override public void onMediaState(MediaState s) {
                lastMedia = s;
                // The connected phone may change with the media state, so the clock client is told
                // to look again.
                if (phoneClockClient != null) phoneClockClient.updatePhone();
                for (Observer o : new ArrayList<Observer>(observers)) o.media(s);
            }
        });

        controls = new VehicleControls(this, new VehicleControls.Listener() {
            // Copies the controls state field by field into the UI snapshot, so a new State field
            // must also be added here. pendingAction keeps its default when no control is pending;
            // otherwise the enum maps to a fixed action string.
            @Override public void onControlsState(VehicleControls.State s) {
                QuickControlsState q = new QuickControlsState();
                q.autoHoldEnabled = s.autoHoldEnabled;
                q.creepEnabled = s.creepEnabled;
                q.hdcEnabled = s.hdcEnabled;
                q.canSetAutoHold = s.canSetAutoHold;
                q.canSetCreep = s.canSetCreep;
                q.canSetHdc = s.canSetHdc;
                q.canExtendHandles = s.canExtendHandles;
                q.autoHoldReason = s.autoHoldReason;
                q.creepReason = s.creepReason;
                q.hdcReason = s.hdcReason;
                q.handlesReason = s.handlesReason;
                q.hasSteering = s.hasSteering;
                q.hasEsp = s.hasEsp;
                q.steeringMode = s.steeringMode;
                q.espMode = s.espMode;
                q.canSetSteering = s.canSetSteering;
                q.canSetEsp = s.canSetEsp;
                q.steeringReason = s.steeringReason;
                q.espReason = s.espReason;
                q.espOffReason = s.espOffReason;
                if (s.pendingControl != null) switch (s.pendingControl) {
                    case AUTO_HOLD: q.pendingAction = "auto-hold"; break;
                    case CREEP: q.pendingAction = "creep"; break;
                    case HDC: q.pendingAction = "hdc"; break;
                    case HANDLES: q.pendingAction = "handles"; break;
                    case SUNROOF: q.pendingAction = "sunroof"; break;
                    case REAR_DEFOG: q.pendingAction = "rear-defog"; break;
                    case DIESEL_HEATER: q.pendingAction = "diesel-heater"; break;
                    case STEERING: q.pendingAction = "steering-assist"; break;
                    case ESP: q.pendingAction = "esp"; break;
                    case DRIVER_SEAT_HEAT: q.pendingAction = "driver-seat-heat"; break;
                    case PASSENGER_SEAT_HEAT: q.pendingAction = "passenger-seat-heat"; break;
                    case REVERSE_SOUND: q.pendingAction = "reverse-sound"; break;
                }
                lastControls = q;
                for (Observer o : new ArrayList<Observer>(observers)) o.controls(q);
            }
            @Override public void onControlResult(VehicleControls.Result result) {
                // A result goes to readyComfort first; the message is shown only when there is no
                // readyComfort or complete returns false.
                if (readyComfort == null || !readyComfort.complete(result))
                    publishControlMessage(result.message);
            }
        }, LauncherEdition.isV2(this));
        // Built after controls because ReadyComfort takes them. The preference listener is
        // registered only once readyComfort is assigned, so the listener never resamples a missing
        // object.
        if (uiPreferences != null) {
            readyComfort = new ReadyComfort(uiPreferences,
                    getSharedPreferences("comfort", MODE_PRIVATE),
                    BootClockReference.bootId(), controls);
            uiPreferences.registerOnSharedPreferenceChangeListener(uiSettingsChanged);
        }

        // Sources start only after all three exist, because the vehicle listener calls bluetooth
        // and the media listener calls the clock client.
        vehicle.start();
        bluetooth.start();
        controls.start();
    }

    /**
     * Example: at elapsed 10_000 with sampleElapsedMs 7_000 the age is 3_000, so the sample is
     * used. If the speed level stays positive and the next cue is at 11_000, due is min(12_000,
     * 11_000) and the re-check runs 1_000 ms later. The level is applied to a copy so the
     * repository's object is not mutated. Removing the callback first keeps at most one check
     * pending. The max with 1 keeps the delay positive when due has already passed.
     */
    private void publishVehicle(VehicleState s) {
        if (alertPlayer != null) {
            long elapsed = SystemClock.elapsedRealtime();
            VehicleState alertSample = s.sampleElapsedMs > 0L
                    && elapsed - s.sampleElapsedMs >= 0L
                    && elapsed - s.sampleElapsedMs < ALERT_SAMPLE_MAX_AGE_MS
                    ? s : null;
            VehicleAlertPolicy.Result alert = alertPolicy.update(alertSample, alertConfig, elapsed);
            alertPlayer.update(alertSample, alertConfig, alert, elapsed);
            if (s.speedAlertLevel != alert.speedLevel) {
                VehicleState alerted = new VehicleState(s);
                alerted.speedAlertLevel = alert.speedLevel;
                s = alerted;
            }
            alertHandler.removeCallbacks(nextSpeedCheck);
            if (alert.speedLevel > 0) {
                long due = Math.min(s.sampleElapsedMs + ALERT_SAMPLE_MAX_AGE_MS,
                        alertPolicy.nextSpeedCueMs(alertConfig));
                alertHandler.postDelayed(nextSpeedCheck, Math.max(1L, due - elapsed));
            }
        }
        lastVehicle = s;
        for (Observer o : new ArrayList<Observer>(observers)) o.vehicle(s);
    }

    /**
     * Adding an observer twice is ignored, but the cached snapshots are replayed again in the
     * order vehicle, media, controls.
     */
    public void observe(Observer o) {
        if (!observers.contains(o)) observers.add(o);
        if (lastVehicle != null) o.vehicle(lastVehicle);
        if (lastMedia != null) o.media(lastMedia);
        if (lastControls != null) o.controls(lastControls);
    }

    public void remove(Observer o) { observers.remove(o); }

    public void setRearDefogEnabled(boolean enabled) {
        manualComfort(VehicleControls.Control.REAR_DEFOG, enabled);
    }
    public void setDriverSeatHeatingEnabled(boolean enabled) {
        manualComfort(VehicleControls.Control.DRIVER_SEAT_HEAT, enabled);
    }
    public void setPassengerSeatHeatingEnabled(boolean enabled) {
        manualComfort(VehicleControls.Control.PASSENGER_SEAT_HEAT, enabled);
    }
    public void setReverseSoundEnabled(boolean enabled) {
        manualComfort(VehicleControls.Control.REVERSE_SOUND, enabled);
    }

    /**
     * Without readyComfort the user is told control is unavailable. When manual returns false, the
     * message says a command is already running.
     */
    private void manualComfort(VehicleControls.Control control, boolean enabled) {
        if (readyComfort == null) {
            publishControlMessage("Управление недоступно");
        } else if (!readyComfort.manual(control, enabled)) {
            publishControlMessage("Выполняется команда");
        }
    }

    private void publishControlMessage(String message) {
        for (Observer o : new ArrayList<Observer>(observers)) o.controlMessage(message);
    }

    @Override
    public IBinder onBind(Intent i) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; the intent and start id are
        // not used.
        return START_STICKY;
    }

    /**
     * The clock queries return false when the monitor was never created, as outside the V2 branch.
     */
    boolean networkTimeConfirmed(long wall, long elapsed) {
        return networkClock != null && networkClock.confirmed(wall, elapsed);
    }
    boolean gpsTimeConfirmed(long wall, long elapsed) {
        return gpsClock != null && gpsClock.confirmed(wall, elapsed);
    }
    void refreshGpsTime() {
        if (gpsClock != null) gpsClock.refresh();
    }
    boolean phoneTimeConfirmed(long wall, long elapsed) {
        return phoneClock != null && phoneClock.confirmed(wall, elapsed);
    }

    @Override
    public void onDestroy() {
        // The pending speed check is cancelled first, so it cannot republish through components
        // that are being stopped.
        alertHandler.removeCallbacks(nextSpeedCheck);
        if (uiPreferences != null)
            uiPreferences.unregisterOnSharedPreferenceChangeListener(uiSettingsChanged);
        if (alertPlayer != null) alertPlayer.close();
        if (networkClock != null) networkClock.stop();
        if (gpsClock != null) gpsClock.stop();
        if (phoneClockClient != null) phoneClockClient.close();
        vehicle.stop();
        bluetooth.stop();
        controls.stop();
        observers.clear();
        super.onDestroy();
    }
}
