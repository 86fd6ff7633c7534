/*
 * Polls the car's native binder services once a second on a private worker thread, condenses the
 * readings into an immutable State whose per-control reason strings say whether each control may
 * be changed, and posts states and command outcomes to a Listener on the main thread. Requests
 * pass through a single-slot queue: auto hold, creep, HDC and handles are gated on a fresh read
 * and sent once, while sunroof, comfort, diesel heater and drive-mode controls are checked, sent,
 * then confirmed by repeated feedback reads until enough matches or a deadline. A generation
 * counter guarded by the lifecycle lock ties every posted task to one start/stop cycle, so work
 * from an earlier cycle drops out silently. Transport hides the binder calls, so another
 * implementation can be passed to the package-private constructor.
 */
package com.minetor.launcher.vehicle;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import java.lang.reflect.Method;

/** Polls vehicle control state and sends control requests to the car services. */
public final class VehicleControls {
    /**
     * SENT means only that the service accepted the command. CONFIRMED and UNCONFIRMED come only
     * from the feedback path, after a command was sent. ALREADY_SET means nothing was sent.
     */
    public enum Status { SENT, ALREADY_SET, BLOCKED, UNAVAILABLE, FAILED, CONFIRMED, UNCONFIRMED }
    public enum Control {
        AUTO_HOLD, CREEP, HDC, HANDLES, SUNROOF, REAR_DEFOG, DIESEL_HEATER,
        STEERING, ESP, DRIVER_SEAT_HEAT, PASSENGER_SEAT_HEAT, REVERSE_SOUND
    }

    /**
     * The three-argument constructor sets commandSent only for SENT. The feedback path passes true
     * explicitly for CONFIRMED, UNCONFIRMED and the sunroof BLOCKED result, because by then a
     * command has already gone out.
     */
    public static final class Result {
        public final Control control;
        public final Status status;
        public final String message;
        public final boolean commandSent;

        Result(Control control, Status status, String message) {
            this(control, status, message, status == Status.SENT);
        }

        Result(Control control, Status status, String message, boolean commandSent) {
            this.control = control;
            this.status = status;
            this.message = message;
            this.commandSent = commandSent;
        }
    }

    /**
     * A reason string of null means the control may be changed, and every canSet or canExtend flag
     * is exactly its reason being null. Reasons are tried in a fixed order: not fitted, then
     * command in progress, then a vehicle gate, then a missing reading.
     */
    public static final class State {
        public final long sampleElapsedMs;
        public final Boolean autoHoldEnabled;
        public final Boolean creepEnabled;
        public final Boolean hdcEnabled;
        public final Integer handlesRaw;
        public final boolean hasAutoHold;
        public final boolean hasCreep;
        public final boolean hasHdc;
        public final boolean hasPowerHandles;
        public final boolean hasSteering;
        public final boolean hasEsp;
        public final Integer steeringMode;
        public final Integer espMode;
        public final Control pendingControl;
        public final String autoHoldReason;
        public final String creepReason;
        public final String hdcReason;
        public final String handlesReason;
        public final boolean canSetAutoHold;
        public final boolean canSetCreep;
        public final boolean canSetHdc;
        public final boolean canExtendHandles;
        public final String steeringReason;
        public final String espReason;
        public final boolean canSetSteering;
        public final boolean canSetEsp;
        public final String espOffReason;

        /**
         * Three vehicle gates are built here. engineReason needs power mode 2. readyReason also
         * needs powertrain 2 and driver door 0. stationaryReason needs a non-zero power mode and a
         * low enough speed. Each control then picks the gate it needs.
         */
        private State(Equipment equipment,
                      Boolean autoHoldEnabled, Boolean creepEnabled, Boolean hdcEnabled,
                      Integer handlesRaw, Integer powerMode, Integer powertrain,
                      Integer driverDoor, Integer speedRaw,
                      boolean hasSteering, boolean hasEsp,
                      Integer steeringModeRaw, Integer espModeRaw,
                      Control pendingControl, long sampleElapsedMs) {
            this.sampleElapsedMs = sampleElapsedMs;
            // Readings for controls the equipment lacks are forced to null, so listeners never see
            // a value for an absent feature.
            this.autoHoldEnabled = equipment.hasAutoHold ? autoHoldEnabled : null;
            this.creepEnabled = equipment.hasCreep ? creepEnabled : null;
            this.hdcEnabled = equipment.hasHdc ? hdcEnabled : null;
            this.handlesRaw = equipment.hasPowerHandles ? handlesRaw : null;
            hasAutoHold = equipment.hasAutoHold;
            hasCreep = equipment.hasCreep;
            hasHdc = equipment.hasHdc;
            hasPowerHandles = equipment.hasPowerHandles;
            this.hasSteering = hasSteering;
            this.hasEsp = hasEsp;
            // Raw drive-mode values become indexes into the choice arrays. For example, a steering
            // raw value of 3 becomes index 1, and an unknown value becomes null, which later
            // yields the missing-data reason.
            steeringMode = modeIndex(Control.STEERING, steeringModeRaw);
            espMode = modeIndex(Control.ESP, espModeRaw);
            this.pendingControl = pendingControl;
            // Auto hold uses the stricter readyReason. Creep, HDC, steering and ESP need only the
            // vehicle to be on.
            String engineReason = vehicleOnReason(powerMode);
            String readyReason = engineReason;
            if (readyReason == null) {
                readyReason = powertrain == null ? "Нет данных о силовой установке"
                        : powertrain != 2 ? "Силовая установка не готова" : null;
            }
            if (readyReason == null) {
                readyReason = driverDoor == null ? "Нет данных о двери водителя"
                        : driverDoor != 0 ? "Закройте дверь водителя" : null;
            }
            String stationaryReason = powerMode == null ? "Нет данных о питании автомобиля"
                    : powerMode == 0 ? "Включите питание автомобиля" : null;
            if (stationaryReason == null) {
                // The float product is truncated before it is compared with 3. A raw value of 53
                // gives 2.98, which truncates to 2 and is allowed; a raw value of 54 gives 3.0375,
                // which truncates to 3 and is blocked.
                stationaryReason = speedRaw == null ? "Нет данных о скорости"
                        : ((int) (speedRaw * 0.05625f)) >= 3
                            ? "Скорость должна быть ниже 3 км/ч" : null;
            }
            autoHoldReason = reason(this.hasAutoHold, this.autoHoldEnabled,
                    readyReason, pendingControl);
            creepReason = reason(hasCreep, this.creepEnabled,
                    engineReason, pendingControl);
            hdcReason = reason(hasHdc, this.hdcEnabled,
                    engineReason, pendingControl);
            // Handles skip the missing-state check, so canExtendHandles can be true even when
            // handlesRaw is null. Only fitment, a pending command and the stationary gate count.
            handlesReason = !hasPowerHandles ? "Нет в комплектации"
                    : pendingControl != null ? "Выполняется команда" : stationaryReason;
            canSetAutoHold = autoHoldReason == null;
            canSetCreep = creepReason == null;
            canSetHdc = hdcReason == null;
            canExtendHandles = handlesReason == null;
            // Steering and ESP use the hasSteering and hasEsp arguments rather than equipment, so
            // read() can switch them off when drive modes are disabled.
            steeringReason = reason(hasSteering, this.steeringMode, engineReason, pendingControl);
            this.espReason = reason(hasEsp, this.espMode, engineReason, pendingControl);
            canSetSteering = steeringReason == null;
            canSetEsp = this.espReason == null;
            // Turning ESP off needs a raw speed of exactly 0, through the static
            // stationaryReason(Integer). That is stricter than the under-3 gate used for handles.
            espOffReason = this.espReason != null ? this.espReason : stationaryReason(speedRaw);
        }

        /**
         * The order sets priority. An absent feature always reports not fitted, even while a
         * command runs. A missing value is reported only after the vehicle gate has passed.
         */
        private static String reason(boolean fitted, Object value, String fixedReason,
                Control pendingControl) {
            if (!fitted) return "Нет в комплектации";
            if (pendingControl != null) return "Выполняется команда";
            if (fixedReason != null) return fixedReason;
            return value != null ? null : "Нет данных о состоянии";
        }

        /**
         * Used while a command runs. It keeps the previous readings and sample time, but blocks
         * every control, not only the pending one, with the in-progress reason. This stops a
         * second command from being started from the UI.
         */
        private State(State state, Control pendingControl) {
            sampleElapsedMs = state.sampleElapsedMs;
            autoHoldEnabled = state.autoHoldEnabled;
            creepEnabled = state.creepEnabled;
            hdcEnabled = state.hdcEnabled;
            handlesRaw = state.handlesRaw;
            hasAutoHold = state.hasAutoHold;
            hasCreep = state.hasCreep;
            hasHdc = state.hasHdc;
            hasPowerHandles = state.hasPowerHandles;
            hasSteering = state.hasSteering;
            hasEsp = state.hasEsp;
            steeringMode = state.steeringMode;
            espMode = state.espMode;
            this.pendingControl = pendingControl;
            canSetAutoHold = false;
            canSetCreep = false;
            canSetHdc = false;
            canExtendHandles = false;
            canSetSteering = false;
            canSetEsp = false;
            handlesReason = "Выполняется команда";
            hdcReason = "Выполняется команда";
            creepReason = "Выполняется команда";
            autoHoldReason = "Выполняется команда";
            espOffReason = "Выполняется команда";
            espReason = "Выполняется команда";
            steeringReason = "Выполняется команда";
        }

        /**
         * Covers only the four controls handled by the simple path. execute routes every other
         * control to executeFeedbackControl before this is called, so the throw is not reached
         * from there.
         */
        private String reason(Control control) {
            switch (control) {
                case AUTO_HOLD: return autoHoldReason;
                case CREEP: return creepReason;
                case HDC: return hdcReason;
                case HANDLES: return handlesReason;
                default: throw new IllegalArgumentException("Control requires an independent gate");
            }
        }

        private boolean fitted(Control control) {
            switch (control) {
                case AUTO_HOLD: return hasAutoHold;
                case CREEP: return hasCreep;
                case HDC: return hasHdc;
                case HANDLES: return hasPowerHandles;
                default: throw new IllegalArgumentException("Control requires an independent gate");
            }
        }

        /**
         * HANDLES falls to the default and yields null, so the already-set comparison can never
         * match for handles.
         */
        private Boolean value(Control control) {
            switch (control) {
                case AUTO_HOLD: return autoHoldEnabled;
                case CREEP: return creepEnabled;
                case HDC: return hdcEnabled;
                default: return null;
            }
        }
    }

    /**
     * Both callbacks run on the main looper, and only if the run that produced them is still the
     * current generation.
     */
    public interface Listener {
        void onControlsState(State state);
        void onControlResult(Result result);
    }

    /**
     * A binder service name, a transaction code and the single int written after the interface
     * token.
     */
    static final class Command {
        final String service;
        final int transaction;
        final int value;

        Command(String service, int transaction, int value) {
            this.service = service;
            this.transaction = transaction;
            this.value = value;
        }
    }

    /**
     * Only the four simple controls have a fixed command. HANDLES supports only extension and
     * always sends 1. The other controls throw, because they are sent through VoiceVehicleCommands
     * helpers instead.
     */
    static Command commandFor(Control control, boolean enabled) {
        if (control == null || (control == Control.HANDLES && !enabled)) {
            throw new IllegalArgumentException("Only the documented handle extension action is supported");
        }
        switch (control) {
            case AUTO_HOLD:
                return new Command(SETUP_SERVICE, 16, enabled ? 1 : 0);
            case HDC:
                return new Command(SETUP_SERVICE, 10, enabled ? 1 : 0);
            case CREEP:
                return new Command(SETUP_SERVICE, 14, enabled ? 1 : 0);
            case HANDLES:
                return new Command(BODY_SERVICE, 76, 1);
            default:
                throw new IllegalArgumentException("Control requires the OEM feedback policy");
        }
    }

    /**
     * Each reader returns null when the service is absent or its reply is unusable. Callers then
     * bound-check or convert the value before trusting it.
     */
    interface Transport extends VoiceVehicleCommands.Transport {
        Equipment readEquipment();
        Integer readControlEquipment(Control control);

        Integer readPowerMode();
        Integer readPowertrain();
        Integer readDriverDoor();
        Integer readSpeedRaw();
        Integer readState(Control control);
        Integer send(Control control, boolean enabled);
    }

    /**
     * The hidden ServiceManager.checkService method is looked up by reflection on first use and
     * cached in checkService for later calls.
     */
    private static final class NativeTransport implements Transport {
        private final Context context;
        private Method checkService;
        /**
         * The last equipment result is kept and handed back to Equipment.read on the next call,
         * and it is what readEquipment returns.
         */
        private Equipment equipment = Equipment.projectProfile();

        NativeTransport(Context context) {
            this.context = context;
        }

        @Override
        public Equipment readEquipment() {
            return equipment = Equipment.read(context, equipment);
        }

        @Override
        public Integer readControlEquipment(Control control) {
            // A fresh read with no previous value is used here, so a failed read returns null
            // instead of a cached profile. -1 is passed as get's second argument, and
            // executeFeedbackControl treats any result outside 0..1 as missing.
            Equipment current = Equipment.read(context, null);
            if (current == null) return null;
            if (control == Control.SUNROOF) return current.get("car_psunfoof", -1);
            if (control == Control.REAR_DEFOG) return current.get("car_rwhd", -1);
            if (isSeatHeat(control)) return current.get("car_seatch", -1);
            if (control == Control.REVERSE_SOUND) {
                // A set hasReverseSound flag counts as fitted even if the car_avas value is not 1.
                return current.hasReverseSound ? 1 : current.get("car_avas", -1);
            }
            if (control == Control.STEERING) return current.get("car_eps", -1);
            if (control == Control.ESP) return current.get("car_esc", -1);
            // Two bounded readings must both be present before the hasDieselHeaterSwitch flag is
            // reported as 1 or 0. If either is missing the result is null, which the caller turns
            // into UNAVAILABLE.
            if (control == Control.DIESEL_HEATER) {
                Integer heatingFunction = boundedMode(current.get("car_heating_function", -1), 0, 1);
                Integer batteryHeat = boundedMode(current.get("car_battery_heat", -1), 0, 7);
                return heatingFunction == null || batteryHeat == null ? null
                        : Integer.valueOf(current.hasDieselHeaterSwitch ? 1 : 0);
            }
            // Only feedback-path controls are queried here.
            throw new IllegalArgumentException("Unexpected control equipment query");
        }

        @Override
        public Integer readPowerMode() {
            return nativeCall(INFO_SERVICE, 22);
        }

        @Override
        public Integer readPowertrain() {
            return nativeCall(INFO_SERVICE, 24);
        }

        @Override
        public Integer readDriverDoor() {
            return nativeCall(INFO_SERVICE, 5, 0);
        }

        @Override
        public Integer readSpeedRaw() {
            return nativeCall(INFO_SERVICE, 15);
        }

        @Override
        public Integer readState(Control control) {
            // Each control maps to a service, a transaction and, where needed, extra int
            // arguments. The diesel heater and both seat heaters share one transaction and differ
            // only in its argument.
            switch (control) {
                case AUTO_HOLD: return nativeCall(SETUP_SERVICE, 17);
                case HDC: return nativeCall(SETUP_SERVICE, 11);
                case CREEP: return nativeCall(SETUP_SERVICE, 15);
                case HANDLES: return nativeCall(BODY_SERVICE, 77);
                case DIESEL_HEATER: return nativeCall(AC_SERVICE, 35, -236);
                case DRIVER_SEAT_HEAT: return nativeCall(AC_SERVICE, 35, 0);
                case PASSENGER_SEAT_HEAT: return nativeCall(AC_SERVICE, 35, 1);
                case REVERSE_SOUND: return nativeCall(BODY_SERVICE, GET_OUT_SPEAKERS, REVERSE_SOUND_TYPE);
                case SUNROOF: return nativeCall(BODY_SERVICE, 46);
                case REAR_DEFOG: return nativeCall(AC_SERVICE, 20);
                case STEERING: return nativeCall(SETUP_SERVICE, GET_EPS_MODE);
                case ESP: return nativeCall(SETUP_SERVICE, GET_ESC_MODE);
                default:
                    throw new IllegalArgumentException("Unexpected control feedback query");
            }
        }

        @Override
        public Integer send(Control control, boolean enabled) {
            // Codes come from commandFor so they are defined in one place. An unsupported control
            // throws IllegalArgumentException, which execute catches as a RuntimeException.
            Command command = commandFor(control, enabled);
            return nativeCall(command.service, command.transaction, command.value);
        }

        @Override
        public Integer call(String service, int transaction, int... values) {
            return nativeCall(service, transaction, values);
        }

        /**
         * The request parcel holds the service name as interface token, followed by each value as
         * an int. Any exception, a missing or dead binder, or a failed transact yields null, and
         * both parcels are always recycled in finally.
         */
        private Integer nativeCall(String service, int transaction, int... values) {
            IBinder binder;
            Parcel data = null;
            Parcel reply = null;
            try {
                if (checkService == null) {
                    checkService = Class.forName("android.os.ServiceManager")
                            .getMethod("checkService", String.class);
                }
                binder = (IBinder) checkService.invoke(null, service);
                if (binder == null || !binder.isBinderAlive()) return null;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                data.writeInterfaceToken(service);
                for (int value : values) data.writeInt(value);
                // The reply must hold exactly one 4-byte int. Empty or larger replies are treated
                // as no answer rather than being partly read.
                if (!binder.transact(transaction, data, reply, 0) || reply.dataSize() != Integer.BYTES) return null;
                reply.setDataPosition(0);
                return reply.readInt();
            } catch (Exception ignored) {
                return null;
            } finally {
                if (data != null) data.recycle();
                if (reply != null) reply.recycle();
            }
        }
    }

    /**
     * Guards thread, worker, generation, running, requestQueued and confirmation. state is
     * volatile so getState can read it without taking this lock.
     */
    private final Object lifecycle = new Object();
    private final Listener listener;
    private final Transport transport;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final boolean driveModesEnabled;
    private volatile State state;
    /**
     * Fallback when readEquipment returns null and when a poll throws. It is touched from
     * worker-thread methods.
     */
    private Equipment lastEquipment = Equipment.projectProfile();

    private HandlerThread thread;
    private Handler worker;
    /**
     * Incremented by every start and stop. Posted tasks capture it as a token, and current(token)
     * rejects them once it has moved on.
     */
    private int generation;
    private boolean running;
    /**
     * The single request slot. It is set when a request is posted and cleared by execute's
     * finally, by finishFeedback or by stop. While it is set, further requests get BLOCKED or
     * return false.
     */
    private boolean requestQueued;
    /**
     * Non-null while a feedback control waits for confirmation. Its control becomes the
     * pendingControl of every polled State, which keeps all controls blocked.
     */
    private Confirmation confirmation;

    /**
     * The deadline is fixed when the object is built: 18 s for the sunroof and 5 s for everything
     * else. consecutiveMatches is changed only by verifyFeedback on the worker thread.
     */
    private static final class Confirmation {
        final Control control;
        final int target;
        final long deadline;
        int consecutiveMatches;

        Confirmation(Control control, int target) {
            this.control = control;
            this.target = target;
            deadline = SystemClock.elapsedRealtime()
                    + (control == Control.SUNROOF
                        ? ROOF_TIMEOUT_MS : SETTING_TIMEOUT_MS);
        }
    }

    /**
     * The token is read under the lock, but the binder polling runs outside it so slow calls never
     * hold the lock. The next run is scheduled after 1000 ms only if the same generation is still
     * running.
     */
    private final Runnable poller = new Runnable() {
        @Override public void run() {
            int token;
            synchronized (lifecycle) {
                if (!running) return;
                token = generation;
            }
            poll(token);
            synchronized (lifecycle) {
                if (current(token)) worker.postDelayed(this, 1_000L);
            }
        }
    };

    /**
     * Drive-mode controls are off unless the three-argument constructor enables them.
     */
    public VehicleControls(Context context, Listener listener) {
        this(context, listener, false);
    }

    public VehicleControls(Context context, Listener listener, boolean driveModesEnabled) {
        this(listener, new NativeTransport(context.getApplicationContext()), driveModesEnabled);
    }

    /**
     * Takes a Transport directly and always enables drive modes.
     */
    VehicleControls(Context context, Listener listener, Transport transport) {
        this(listener, transport, true);
    }

    private VehicleControls(Listener listener, Transport transport, boolean driveModesEnabled) {
        if (listener == null || transport == null) {
            throw new IllegalArgumentException("Listener/transport required");
        }
        this.listener = listener;
        this.transport = transport;
        this.driveModesEnabled = driveModesEnabled;
        // Starting from a built State means getState never returns null. With every reading null,
        // each fitted control carries a missing-data or power reason until the first poll.
        state = new State(Equipment.projectProfile(), null, null, null, null,
                null, null, null, null, false, false, null, null, null, 0L);
    }

    public State getState() {
        return state;
    }

    /**
     * Calling this while already running does nothing. Each start creates a new HandlerThread and
     * bumps generation, so tasks still queued from an earlier run are ignored.
     */
    public void start() {
        synchronized (lifecycle) {
            if (running) return;
            running = true;
            generation++;
            thread = new HandlerThread("WeltVehicleControls");
            thread.start();
            worker = new Handler(thread.getLooper());
            worker.post(poller);
        }
    }

    /**
     * Bumping generation invalidates every captured token. quitSafely still runs messages that are
     * already due, but they exit through current(token); delayed verification and poll messages
     * are discarded.
     */
    public void stop() {
        synchronized (lifecycle) {
            running = false;
            generation++;
            requestQueued = false;
            confirmation = null;
            if (worker != null) worker.removeCallbacks(poller);
            if (thread != null) thread.quitSafely();
            worker = null;
            thread = null;
        }
    }

    /** Posts one immediate poll to the worker thread. */
    public void refresh() {
        // Unlike the poller, this runnable does not reschedule itself, so it adds exactly one
        // read.
        synchronized (lifecycle) {
            if (!running) return;
            int token = generation;
            worker.post(new Runnable() {
                @Override public void run() {
                    poll(token);
                }
            });
        }
    }

    public void setAutoholdEnabled(boolean enabled) {
        request(Control.AUTO_HOLD, enabled);
    }

    public void setCreepEnabled(boolean enabled) {
        request(Control.CREEP, enabled);
    }

    public void setHdcEnabled(boolean enabled) {
        request(Control.HDC, enabled);
    }

    public void extendHandles() {
        request(Control.HANDLES, true);
    }

    public void setSunroofOpen(boolean open) {
        request(Control.SUNROOF, open);
    }

    public void setRearDefogEnabled(boolean enabled) {
        request(Control.REAR_DEFOG, enabled);
    }

    public void setDieselHeaterEnabled(boolean enabled) {
        request(Control.DIESEL_HEATER, enabled);
    }

    /**
     * The index selects from EPS_CHOICES, so index 1 sends raw mode 3. An out-of-range index
     * throws before anything is queued.
     */
    public void setSteeringMode(int index) {
        requestMode(Control.STEERING, index, EPS_CHOICES);
    }

    /**
     * Index 2 maps to raw 0, the one ESP target that sendDriveMode allows only when the vehicle is
     * standing still.
     */
    public void setEspMode(int index) {
        requestMode(Control.ESP, index, ESC_CHOICES);
    }

    /**
     * The target is 3 for a seat heater turned on, 1 for other controls turned on, and 0 for off.
     * A busy or stopped instance returns false without posting a Result, so the caller learns of a
     * refusal only from the return value.
     */
    public boolean requestComfort(Control control, boolean enabled, boolean stationaryRequired) {
        if (!isComfort(control)) throw new IllegalArgumentException("Unsupported comfort control");
        int target = enabled ? (isSeatHeat(control) ? 3 : 1) : 0;
        return queueRequest(control, target, stationaryRequired, false);
    }

    /**
     * Must be called while holding lifecycle.
     */
    private boolean current(int token) {
        return running && generation == token;
    }

    /**
     * Equipment is read first, because the per-control state reads run only for fitted features.
     * Range checks turn out-of-range values into null. A RuntimeException is passed on to the
     * caller, which decides what to fall back on.
     */
    private State read(Control pendingControl) {
        Equipment equipment = transport.readEquipment();
        if (equipment == null) {
            equipment = lastEquipment;
        } else {
            lastEquipment = equipment;
        }
        Integer powerMode = boundedMode(transport.readPowerMode(), 0, 3);
        Integer powertrainState = boundedMode(transport.readPowertrain(), 0, 3);
        Integer driverDoor = boundedMode(transport.readDriverDoor(), 0, 3);
        Integer speedRaw = validSpeed(transport.readSpeedRaw());
        // Drive modes need both the constructor flag and the equipment bit.
        boolean steeringFitted = driveModesEnabled && equipment.hasSteeringMode;
        boolean espFitted = driveModesEnabled && equipment.hasEspMode;
        return new State(equipment,
                equipment.hasAutoHold ? bool(transport.readState(Control.AUTO_HOLD)) : null,
                equipment.hasCreep ? bool(transport.readState(Control.CREEP)) : null,
                equipment.hasHdc ? bool(transport.readState(Control.HDC)) : null,
                equipment.hasPowerHandles
                        ? boundedMode(transport.readState(Control.HANDLES), 0, 1) : null,
                powerMode, powertrainState, driverDoor, speedRaw,
                steeringFitted, espFitted,
                steeringFitted ? transport.readState(Control.STEERING) : null,
                espFitted ? transport.readState(Control.ESP) : null,
                pendingControl,
                SystemClock.elapsedRealtime());
    }

    /**
     * pendingControl is captured under the lock, so a confirmation that starts mid-read shows up
     * only on the next poll. If the read throws, the fallback State has all readings null and
     * keeps the previous steering and ESP flags. A result from a stale generation is discarded
     * before it is stored or published.
     */
    private void poll(int token) {
        Control pendingControl;
        synchronized (lifecycle) {
            if (!current(token)) return;
            pendingControl = confirmation != null ? confirmation.control : null;
        }
        State next;
        try {
            next = read(pendingControl);
        } catch (RuntimeException ignored) {
            next = new State(lastEquipment, null, null, null, null, null, null,
                    null, null, state.hasSteering, state.hasEsp, null, null,
                    pendingControl, SystemClock.elapsedRealtime());
        }
        synchronized (lifecycle) {
            if (!current(token)) return;
            state = next;
        }
        publish(token, next);
    }

    /**
     * The sunroof uses 6 for open and 3 for closed. Every other boolean control uses 1 and 0, so
     * setSunroofOpen(true) queues target 6.
     */
    private void request(Control control, boolean enabled) {
        int target = control == Control.SUNROOF
                ? (enabled ? 6 : 3)
                : (enabled ? 1 : 0);
        request(control, target);
    }

    private void requestMode(Control control, int index, int[] choices) {
        if (index < 0 || index >= choices.length) {
            throw new IllegalArgumentException("Unsupported mode");
        }
        request(control, choices[index]);
    }

    private void request(Control control, int target) {
        queueRequest(control, target, false, true);
    }

    /**
     * The token is captured under the same lock that checks running and requestQueued, so a
     * request can't fall between a stop and a start. If the post fails, for example while the
     * looper quits, the slot is released. UNAVAILABLE or BLOCKED is reported only when
     * postUnavailable is true.
     */
    private boolean queueRequest(Control control, int target,
                                 boolean stationaryRequired, boolean postUnavailable) {
        synchronized (lifecycle) {
            int token = generation;
            if (!running || requestQueued) {
                if (postUnavailable) result(token, new Result(control,
                        running ? Status.BLOCKED : Status.UNAVAILABLE,
                        running ? "Выполняется команда" : "Управление недоступно"));
                return false;
            }
            requestQueued = true;
            if (!worker.post(new Runnable() {
                @Override public void run() {
                    execute(token, control, target, stationaryRequired);
                }
            })) {
                requestQueued = false;
                if (postUnavailable) result(token, new Result(
                        control, Status.UNAVAILABLE, "Управление недоступно"));
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on the worker thread. Feedback controls branch off at once. Simple controls take a
     * fresh read, store it, and pass the fitted, reason and already-set checks in that order
     * before anything is sent.
     */
    private void execute(int token, Control control, int target, boolean stationaryRequired) {
        synchronized (lifecycle) {
            if (!current(token)) return;
        }
        if (control == Control.SUNROOF || isComfort(control) || control == Control.DIESEL_HEATER
                || isDriveMode(control)) {
            executeFeedbackControl(token, control, target, stationaryRequired);
            return;
        }
        // targetEnabled is the boolean form of target for every simple control, not only HANDLES.
        // It is compared with the current value and passed to send.
        boolean targetEnabled = target == 1;
        Result result = null;
        try {
            State current = read(null);
            synchronized (lifecycle) {
                if (!current(token)) return;
                state = current;
            }
            if (!current.fitted(control)) {
                result = new Result(control, Status.UNAVAILABLE, "Нет в комплектации");
            } else if (current.reason(control) != null) {
                result = new Result(control, Status.BLOCKED, current.reason(control));
            } else if (control != Control.HANDLES
                    && Boolean.valueOf(targetEnabled).equals(current.value(control))) {
                result = new Result(control, Status.ALREADY_SET, "Состояние уже установлено");
            } else {
                // The blocked pending state is published before sending, so the listener disables
                // controls while the binder call is in flight.
                State pending = pendingState(current, control);
                synchronized (lifecycle) {
                    if (!current(token)) return;
                    state = pending;
                }
                publish(token, pending);
                // The token is checked again just before sending, so a stop between publish and
                // send prevents the command from going out.
                synchronized (lifecycle) {
                    if (!current(token)) return;
                }
                Integer response = transport.send(control, targetEnabled);
                // Only a reply of exactly 1 counts as accepted. null or any other value gives
                // FAILED.
                result = response != null && response == 1
                        ? new Result(control, Status.SENT,
                                "Команда отправлена; ожидается состояние автомобиля")
                        : new Result(control, Status.FAILED,
                                "Команда не принята сервисом автомобиля");
            }
        } catch (RuntimeException ignored) {
            result = new Result(control, Status.FAILED, "Связь с сервисом автомобиля недоступна");
        } finally {
            synchronized (lifecycle) {
                if (current(token)) requestQueued = false;
            }
        }
        synchronized (lifecycle) {
            if (!current(token)) return;
        }
        // The result is posted before poll publishes its state, so on the main thread the listener
        // gets the result first and then a state without pendingControl.
        result(token, result);
        poll(token);
    }

    /**
     * Marks the control pending using the last stored state, with no fresh read, then checks in
     * turn: drive modes enabled, READY when stationaryRequired is set, and equipment in 0..1. The
     * request slot stays taken until finishFeedback, which also covers the whole confirmation
     * phase.
     */
    private void executeFeedbackControl(int token, Control control, int target,
            boolean stationaryRequired) {
        State pending;
        synchronized (lifecycle) {
            if (!current(token)) return;
            pending = pendingState(state, control);
            state = pending;
        }
        publish(token, pending);
        try {
            if (isDriveMode(control) && !driveModesEnabled) {
                finishFeedback(token, new Result(control, Status.UNAVAILABLE, "Управление недоступно"));
                return;
            }
            if (stationaryRequired) {
                Integer powertrainState = transport.readPowertrain();
                if (!Integer.valueOf(2).equals(powertrainState)) {
                    finishFeedback(token, new Result(control, Status.BLOCKED, "Требуется режим READY"));
                    return;
                }
            }
            Integer equipment = transport.readControlEquipment(control);
            if (equipment == null || equipment < 0 || equipment > 1) {
                finishFeedback(token, new Result(control, Status.UNAVAILABLE, "Нет свежих данных о комплектации"));
                return;
            }
            if (equipment == 0) {
                finishFeedback(token, new Result(control, Status.UNAVAILABLE, "Нет в комплектации"));
                return;
            }
            // Wraps the transport so every helper call checks the generation first and returns
            // null after stop. The VoiceVehicleCommands helpers then see no answer, and no further
            // commands go out.
            VoiceVehicleCommands.Transport reserved = new VoiceVehicleCommands.Transport() {
                @Override
                public Integer call(String service, int transaction, int... values) {
                    synchronized (lifecycle) {
                        if (!current(token)) return null;
                    }
                    return transport.call(service, transaction, values);
                }
            };
            Result result;
            if (control == Control.STEERING || control == Control.ESP) {
                result = sendDriveMode(reserved, control, target);
            } else if (control == Control.DIESEL_HEATER) {
                result = sendDieselHeater(reserved, target == 1);
            } else if (isSeatHeat(control)) {
                VoiceVehicleCommands.Result stock = VoiceVehicleCommands.seatHeat(
                        reserved, control == Control.DRIVER_SEAT_HEAT ? VoiceVehicleCommands.DRIVER
                                : VoiceVehicleCommands.PASSENGER, target == 3 ? 1 : 0, equipment);
                result = stockResult(control, stock);
            } else if (control == Control.REVERSE_SOUND) {
                result = sendReverseSound(reserved, target);
            } else {
                // The enable flag is true for sunroof target 6 and for rear-defog target 1.
                result = sendRoofOrRearDefog(reserved, control,
                        target == (control == Control.SUNROOF ? 6 : 1), equipment);
            }
            // When a command was sent, the outcome is left to verifyFeedback. The Confirmation is
            // stored before the first check is scheduled so that its identity check passes.
            if (result.commandSent) {
                Confirmation waiting = new Confirmation(control, target);
                synchronized (lifecycle) {
                    if (!current(token)) return;
                    confirmation = waiting;
                }
                scheduleFeedback(token, waiting);
                return;
            }
            finishFeedback(token, result);
        } catch (RuntimeException failure) {
            finishFeedback(token, new Result(control, Status.FAILED,
                    "Связь с сервисом автомобиля недоступна"));
        }
    }

    /**
     * Both controls delegate to VoiceVehicleCommands. The sunroof passes 1 for open and 2 for
     * close, and the rear defog passes 1 or 0 with the equipment value.
     */
    private static Result sendRoofOrRearDefog(VoiceVehicleCommands.Transport transport,
                                              Control control, boolean enable,
                                              Integer equipment) {
        VoiceVehicleCommands.Result stock = control == Control.SUNROOF
                ? VoiceVehicleCommands.body(transport, VoiceVehicleCommands.SUNROOF,
                        enable ? VoiceVehicleCommands.OPEN : VoiceVehicleCommands.CLOSE, 4)
                : VoiceVehicleCommands.rearDefog(transport, enable ? 1 : 0, equipment);
        return stockResult(control, stock);
    }

    /**
     * A sentCount of exactly 1 gives SENT. Otherwise the helper's code and status strings pick
     * ALREADY_SET or BLOCKED, and anything else gives FAILED. The helper's message is kept as is.
     */
    private static Result stockResult(Control control, VoiceVehicleCommands.Result stock) {
        Status status = stock.sentCount == 1 ? Status.SENT
                : "already_at_target".equals(stock.code) ? Status.ALREADY_SET
                : "blocked".equals(stock.status) ? Status.BLOCKED : Status.FAILED;
        return new Result(control, status, stock.message);
    }

    /**
     * The current setting must read as 0 or 1 before it is compared and written.
     */
    private static Result sendReverseSound(VoiceVehicleCommands.Transport transport, int value) {
        Control control = Control.REVERSE_SOUND;
        String blocked = vehicleOnReason(boundedMode(transport.call(INFO_SERVICE, 22), 0, 3));
        if (blocked != null) return new Result(control, Status.BLOCKED, blocked);
        Integer current = boundedMode(transport.call(BODY_SERVICE, GET_OUT_SPEAKERS, REVERSE_SOUND_TYPE), 0, 1);
        if (current == null) return new Result(control, Status.BLOCKED, "Нет данных о звуке заднего хода");
        if (current == value) return new Result(control, Status.ALREADY_SET, "Настройка звука уже установлена");
        Integer response = transport.call(BODY_SERVICE, SET_OUT_SPEAKERS, REVERSE_SOUND_TYPE, value);
        return Integer.valueOf(1).equals(response)
                ? new Result(control, Status.SENT, "Запрошено изменение звука заднего хода")
                : new Result(control, Status.FAILED, "Команда не принята сервисом автомобиля");
    }

    /**
     * The vehicle must be on, and the current raw mode must map to an index, which modeIndex
     * allows for steering raw 2.
     */
    private static Result sendDriveMode(VoiceVehicleCommands.Transport transport,
            Control control, int target) {
        Integer powerMode = transport.call(INFO_SERVICE, 22);
        String blocked = vehicleOnReason(boundedMode(powerMode, 0, 3));
        if (blocked != null) return new Result(control, Status.BLOCKED, blocked);
        boolean steering = control == Control.STEERING;
        Integer current = transport.call(SETUP_SERVICE, steering ? GET_EPS_MODE : GET_ESC_MODE);
        if (modeIndex(control, current) == null) {
            return new Result(control, Status.BLOCKED, "Нет данных о состоянии");
        }
        if (current == target) return new Result(control, Status.ALREADY_SET, "Режим уже установлен");
        // Only turning ESP to raw 0 needs the car to be standing still. Other ESP targets and all
        // steering targets skip the speed read.
        if (!steering && target == 0) {
            String reason = stationaryReason(validSpeed(transport.call(INFO_SERVICE, 15)));
            if (reason != null) return new Result(control, Status.BLOCKED, reason);
        }
        int transaction = steering ? SET_EPS_MODE : SET_ESC_MODE;
        Integer response = transport.call(SETUP_SERVICE, transaction, target);
        return Integer.valueOf(1).equals(response)
                ? new Result(control, Status.SENT, "Запрошено изменение режима")
                : new Result(control, Status.FAILED, "Команда не принята сервисом автомобиля");
    }

    /**
     * The gates run in a fixed order: power mode 2, a readable and clear fault flag, powertrain 2,
     * a non-zero fuel reading, and a readable current setting that differs from the request. The
     * write uses transaction 34 with the same -236 argument that readState reads.
     */
    private static Result sendDieselHeater(VoiceVehicleCommands.Transport transport, boolean enable) {
        Control control = Control.DIESEL_HEATER;
        Integer powerMode = boundedMode(transport.call(INFO_SERVICE, 22), 0, 3);
        if (powerMode == null) return new Result(control, Status.BLOCKED, "Нет данных о питании автомобиля");
        if (powerMode != 2) return new Result(control, Status.BLOCKED, "Включите автомобиль");
        Boolean fault = bool(transport.call(AC_SERVICE, 35, -235));
        if (fault == null) return new Result(control, Status.BLOCKED, "Нет данных об ошибках подогревателя");
        if (fault) return new Result(control, Status.BLOCKED, "Ошибка подогревателя");
        if (!Integer.valueOf(2).equals(transport.call(INFO_SERVICE, 24))) {
            return new Result(control, Status.BLOCKED, "Требуется режим READY");
        }
        Integer fuel = boundedMode(transport.call(AC_SERVICE, 35, -231), 0, 2);
        if (fuel == null) return new Result(control, Status.BLOCKED, "Нет данных о топливе подогревателя");
        if (fuel == 0) return new Result(control, Status.BLOCKED, "Топлива недостаточно");
        Boolean current = bool(transport.call(AC_SERVICE, 35, -236));
        if (current == null) {
            return new Result(control, Status.BLOCKED, "Нет данных о разрешении дизельного догрева");
        }
        if (current == enable) {
            return new Result(control, Status.ALREADY_SET, "Настройка дизельного догрева уже установлена");
        }
        Integer response = transport.call(AC_SERVICE, 34, -236, enable ? 1 : 0);
        return response != null && response == 1
                ? new Result(control, Status.SENT, "Команда догрева отправлена")
                : new Result(control, Status.FAILED, "Команда догрева не принята сервисом автомобиля");
    }

    /**
     * Checks run every 350 ms, and only while the generation that sent the command is current.
     */
    private void scheduleFeedback(int token, Confirmation expected) {
        synchronized (lifecycle) {
            if (!current(token)) return;
            worker.postDelayed(new Runnable() {
                @Override public void run() {
                    verifyFeedback(token, expected);
                }
            }, FEEDBACK_INTERVAL_MS);
        }
    }

    /**
     * The identity check on confirmation stops stale runnables after finishFeedback or stop has
     * replaced or cleared it. The deadline is tested before the read, so a timeout is reported
     * even when the service no longer answers.
     */
    private void verifyFeedback(int token, Confirmation expected) {
        synchronized (lifecycle) {
            if (!current(token) || confirmation != expected) return;
        }
        Control control = expected.control;
        boolean roof = control == Control.SUNROOF;
        boolean diesel = control == Control.DIESEL_HEATER;
        boolean mode = isDriveMode(control);
        if (SystemClock.elapsedRealtime() >= expected.deadline) {
            String message = mode ? "Режим не подтверждён"
                    : roof ? "Положение люка не подтверждено"
                    : diesel ? "Разрешение дизельного догрева не подтверждено"
                    : control == Control.REVERSE_SOUND
                        ? "Настройка звука заднего хода не подтверждена"
                        : "Состояние обогрева не подтверждено";
            finishFeedback(token, new Result(control, Status.UNCONFIRMED, message, true));
            return;
        }
        Integer value = null;
        try {
            // Diesel, drive-mode and comfort states are read only while power mode is 2. Otherwise
            // value stays null and the match count resets.
            if ((!diesel && !mode && !isComfort(control))
                    || Integer.valueOf(2).equals(transport.readPowerMode())) {
                value = transport.readState(control);
            }
        } catch (RuntimeException ignored) {
            value = null;
        }
        // Sunroof readings of 2 or 4 end the wait at once as BLOCKED, with the pinch-protection
        // message, and commandSent stays true.
        if (roof && value != null && (value == 2 || value == 4)) {
            finishFeedback(token, new Result(control, Status.BLOCKED,
                    "Сработала защита люка от защемления", true));
            return;
        }
        // For example, with target 1 and readings 1, 1, 0, 1, 1, 1, the counts go 1, 2, 0, 1, 2,
        // 3. Confirmation comes on the sixth check, about 2.1 s after sending, well within the 5 s
        // deadline.
        expected.consecutiveMatches = value != null && value == expected.target
                ? expected.consecutiveMatches + 1 : 0;
        if (expected.consecutiveMatches >= CONFIRMING_SAMPLES) {
            String message = mode
                    ? control == Control.STEERING
                    ? "Режим усиления руля изменён"
                    : "Режим ESP изменён"
                    : roof ? (expected.target == 6 ? "Люк открыт полностью"
                               : "Люк закрыт")
                    : diesel ? (expected.target == 1
                               ? "Дизельный догрев разрешён"
                               : "Разрешение дизельного догрева снято")
                    : control == Control.REVERSE_SOUND
                        ? (expected.target == 1 ? "Звук заднего хода включён"
                            : "Звук заднего хода выключен")
                        : expected.target != 0
                            ? "Обогрев включён" : "Обогрев выключен";
            finishFeedback(token, new Result(control, Status.CONFIRMED, message, true));
        } else {
            scheduleFeedback(token, expected);
        }
    }

    /**
     * Unlike execute, poll runs before the result is posted, so here the listener sees the fresh
     * unblocked state first and then the result.
     */
    private void finishFeedback(int token, Result result) {
        synchronized (lifecycle) {
            if (!current(token)) return;
            confirmation = null;
            requestQueued = false;
        }
        poll(token);
        result(token, result);
    }

    private static State pendingState(State current, Control pendingControl) {
        return new State(current, pendingControl);
    }

    /**
     * The snapshot is rechecked on the main thread, so states from a stopped or restarted run are
     * not delivered.
     */
    private void publish(int token, final State snapshot) {
        main.post(new Runnable() {
            @Override public void run() {
                synchronized (lifecycle) {
                    if (!current(token)) return;
                }
                listener.onControlsState(snapshot);
            }
        });
    }

    /**
     * Only generation is compared, not running. That lets the UNAVAILABLE result from queueRequest
     * on a stopped instance through, because stop bumped generation before that token was
     * captured.
     */
    private void result(int token, final Result value) {
        main.post(new Runnable() {
            @Override public void run() {
                synchronized (lifecycle) {
                    if (generation != token) return;
                }
                listener.onControlResult(value);
            }
        });
    }

    /**
     * Bounds are inclusive. For example, boundedMode(3, 0, 3) returns 3 and boundedMode(4, 0, 3)
     * returns null.
     */
    private static Integer boundedMode(Integer value, int min, int max) {
        return value == null || value < min || value > max ? null : value;
    }

    /**
     * 0 becomes false and 1 becomes true. Any other value, or null, becomes null, so bad readings
     * count as missing.
     */
    private static Boolean bool(Integer value) {
        return value == null || value < 0 || value > 1 ? null : value == 1;
    }

    private static boolean isDriveMode(Control control) {
        return control == Control.STEERING || control == Control.ESP;
    }

    private static boolean isSeatHeat(Control control) {
        return control == Control.DRIVER_SEAT_HEAT
                || control == Control.PASSENGER_SEAT_HEAT;
    }

    private static boolean isComfort(Control control) {
        return control == Control.REAR_DEFOG || isSeatHeat(control)
                || control == Control.REVERSE_SOUND;
    }

    /**
     * Steering raw 1 and 3 give indexes 0 and 1, and the extra raw 2 gives index 2 even though
     * setSteeringMode can't request it. ESP raw 1, 2 and 0 give indexes 0, 1 and 2.
     */
    private static Integer modeIndex(Control control, Integer value) {
        if (value == null) return null;
        int[] choices = control == Control.STEERING ? EPS_CHOICES : ESC_CHOICES;
        for (int i = 0; i < choices.length; i++) {
            if (value == choices[i]) return i;
        }
        return control == Control.STEERING && value == 2 ? 2 : null;
    }

    /**
     * Only power mode 2 passes. null gives the no-data text and any other value asks to switch the
     * car on.
     */
    private static String vehicleOnReason(Integer powerMode) {
        return powerMode == null ? "Нет данных о питании автомобиля"
                : powerMode != 2 ? "Включите автомобиль" : null;
    }

    /**
     * The range check is done in double. The limit is 300 / 0.05625 = 5333.3, so a raw value of
     * 5333 (299.98) passes and 5334 (300.04) becomes null.
     */
    private static Integer validSpeed(Integer speedRaw) {
        return speedRaw == null || speedRaw < 0 || speedRaw * 0.05625 > 300.0
                ? null : speedRaw;
    }

    /**
     * A raw speed of exactly 0 is required. Any other valid value blocks, with the ESP-specific
     * message.
     */
    private static String stationaryReason(Integer speedRaw) {
        return speedRaw == null ? "Нет данных о скорости"
                : speedRaw != 0 ? "Остановите автомобиль, чтобы отключить ESP" : null;
    }

    private static final String INFO_SERVICE = "yfcarinfo";
    private static final String SETUP_SERVICE = "yfcarsetup";
    private static final String BODY_SERVICE = "yfcarcontrol";
    private static final String AC_SERVICE = "yfaircondition";
    private static final int SET_OUT_SPEAKERS = 25;
    private static final int GET_OUT_SPEAKERS = 26;
    private static final int SET_EPS_MODE = 3;
    private static final int GET_EPS_MODE = 4;
    private static final int SET_ESC_MODE = 8;
    private static final int GET_ESC_MODE = 9;
    private static final int REVERSE_SOUND_TYPE = 5;
    /**
     * With 350 ms between checks and 3 matches needed, the earliest confirmation comes about 1050
     * ms after sending. The 5 s deadline allows about 14 checks.
     */
    private static final long FEEDBACK_INTERVAL_MS = 350L;
    private static final int CONFIRMING_SAMPLES = 3;
    private static final long SETTING_TIMEOUT_MS = 5_000L;
    private static final long ROOF_TIMEOUT_MS = 18_000L;
    /**
     * Position in these arrays is the public mode index, and the stored value is the raw mode sent
     * to the service.
     */
    private static final int[] EPS_CHOICES = {1, 3};
    private static final int[] ESC_CHOICES = {1, 2, 0};
}
