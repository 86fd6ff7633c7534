/*
 * Decides, from periodic vehicle samples, which comfort actions to request automatically (rear
 * defog, driver and passenger seat heating, reverse sound), and runs each one at most once per
 * ready interval, meaning while power mode and powertrain mode both read 2. The attempted bitmask,
 * the ready flag and a rear-stop flag are saved to the memory preferences under the boot id, so a
 * restart within the same boot resumes the interval instead of repeating actions. Only one request
 * is outstanding at a time: queue records it in pending, and complete must receive the matching
 * result before sample or manual can queue another.
 */
package com.minetor.launcher.vehicle;

import android.content.SharedPreferences;

/** Runs comfort actions once per ready interval, remembered per boot. */
public final class ReadyComfort {
    /**
     * Bits of attempted, one per automatic action; a set bit means the action was requested,
     * skipped because the state already matched, or overridden manually in this interval.
     */
    private static final int REAR = 1;
    private static final int DRIVER = 1 << 1;
    private static final int PASSENGER = 1 << 2;
    private static final int REVERSE = 1 << 3;
    /**
     * A sample whose timestamp is this many milliseconds or more behind now is stale; the same
     * limit bounds the gap between two rear defog readings that form an edge.
     */
    private static final long SAMPLE_MAX_AGE_MS = 5_000L;
    /**
     * Keys in the memory preferences; BOOT holds the boot id that the saved interval belongs to.
     */
    private static final String BOOT = "boot";
    private static final String READY = "ready";
    private static final String ATTEMPTED = "attempted";
    private static final String REAR_STOPPED = "rear_stopped";
    private static final String REVERSE_CHOICE = "reverse_choice";
    /**
     * preferences holds the user switches read by enabled; memory holds state kept across
     * restarts.
     */
    private final SharedPreferences preferences;
    private final SharedPreferences memory;
    private final String bootId;
    private final VehicleControls controls;
    private boolean ready;
    private int attempted;
    private boolean rearStopped;
    /**
     * The remembered reverse sound setting; null means none has been learned yet or the keep
     * option is off.
     */
    private Boolean reverseChoice;
    /**
     * The single request in flight; while it is non-null every queue call fails until complete
     * clears it.
     */
    private Pending pending;
    /**
     * The last rear defog reading and its sample time, used to detect an on-to-off change;
     * rearKeepDue is set by that change and waits until a request slot is free.
     */
    private Boolean previousRear;
    private long previousRearAt;
    private boolean rearKeepDue;

    public ReadyComfort(SharedPreferences preferences, SharedPreferences memory,
                        String bootId, VehicleControls controls) {
        this.preferences = preferences;
        this.memory = memory;
        this.bootId = bootId;
        this.controls = controls;
        // Saved interval state is restored only when the stored boot id matches and the interval
        // was saved as ready; a null bootId or a different boot starts with nothing attempted.
        if (bootId != null && bootId.equals(memory.getString(BOOT, null))
                && memory.getBoolean(READY, false)) {
            ready = true;
            attempted = memory.getInt(ATTEMPTED, 0);
            rearStopped = memory.getBoolean(REAR_STOPPED, false);
        }
        // The reverse choice is not tied to the boot, so it survives reboots for as long as the
        // keep option stays on.
        if (enabled(ComfortPreferences.KEEP_REVERSE_SOUND)
                && memory.contains(REVERSE_CHOICE)) {
            reverseChoice = memory.getBoolean(REVERSE_CHOICE, false);
        }
    }

    /** Apply a user-preference change without needing a vehicle frame. */
    public void preferencesChanged(String key) {
        // A null key means any preference may have changed, so both checks run.
        if ((key == null || ComfortPreferences.KEEP_REAR_DEFOG.equals(key))
                && !enabled(ComfortPreferences.KEEP_REAR_DEFOG)) {
            forgetRearEdge();
        }
        if ((key == null || ComfortPreferences.KEEP_REVERSE_SOUND.equals(key))
                && !enabled(ComfortPreferences.KEEP_REVERSE_SOUND)) {
            reverseChoice = null;
            memory.edit().remove(REVERSE_CHOICE).apply();
            // Clearing the REVERSE bit lets the sound be restored again in this interval once the
            // option is back on and a new choice is learned.
            if ((attempted & REVERSE) != 0) {
                attempted &= ~REVERSE;
                saveInterval();
            }
        }
    }

    public void sample(VehicleState s, long now) {
        // Rejects missing, non-positive, future or stale timestamps; for example, now 12000 with a
        // sample at 7000 gives age 5000, which is not below 5000, so the sample is dropped and the
        // rear edge is forgotten.
        if (s == null || s.sampleElapsedMs <= 0 || s.sampleElapsedMs > now
                || (now - s.sampleElapsedMs) >= SAMPLE_MAX_AGE_MS) {
            forgetRearEdge();
            return;
        }
        // The first reverse setting seen while power mode is 2 becomes the remembered choice,
        // unless a reverse sound request is in flight whose result could still be changing that
        // setting.
        if (enabled(ComfortPreferences.KEEP_REVERSE_SOUND) && reverseChoice == null
                && s.equipment.hasReverseSound && s.reverseSoundEnabled != null
                && Integer.valueOf(2).equals(s.powerModeRaw)) {
            if (pending == null || pending.control != VehicleControls.Control.REVERSE_SOUND) {
                rememberReverse(s.reverseSoundEnabled);
            }
        }

        // notReady is true only for modes 0, 1 and 3; leaving ready clears the interval so every
        // action can run again next time.
        if (notReady(s.powerModeRaw) || notReady(s.powertrainModeRaw)) {
            if (ready) {
                ready = false;
                rearStopped = false;
                attempted = 0;
                saveInterval();
            }
            forgetRearEdge();
            return;
        }
        // A mode that is neither 2 nor in 0..3, such as null or 5, keeps the interval as it is but
        // takes no action.
        if (!Integer.valueOf(2).equals(s.powerModeRaw)
                || !Integer.valueOf(2).equals(s.powertrainModeRaw)) {
            forgetRearEdge();
            return;
        }
        if (!ready) {
            ready = true;
            saveInterval();
        }

        /* The rear defog edge is tracked before the pending guard so that
         * an on -> off change is not missed while a request is in flight. */
        Boolean rear = s.equipment.hasRearDefog ? s.rearDefogEnabled : null;
        if (!rearStopped && rear != null && enabled(ComfortPreferences.KEEP_REAR_DEFOG)) {
            /* A previous observation that is too old (or from the future)
             * does not count as the start of an edge. */
            long age = s.sampleElapsedMs - previousRearAt;
            // With the previous reading at 1000 ms and this sample at 7000 ms the age is 6000, so
            // the older reading is dropped and an off reading now cannot count as an edge.
            if (previousRear != null && (age < 0 || age >= SAMPLE_MAX_AGE_MS)) {
                forgetRearEdge();
            }
            // An on reading cancels any pending restore, because the defog is already on.
            if (rear) {
                rearKeepDue = false;
            } else if (Boolean.TRUE.equals(previousRear)) {
                /* The defog went from on to off: turn it back on. */
                rearKeepDue = true;
            }
            previousRear = rear;
            previousRearAt = s.sampleElapsedMs;
        } else {
            forgetRearEdge();
        }
        // While a request is pending only edge tracking runs; every action waits for complete.
        if (pending != null) return;

        // Actions are tried in a fixed priority order, and each return stops the lower ones, so at
        // most one request is queued per sample.
        if (!rearStopped && runOnce(REAR, ComfortPreferences.AUTO_REAR_DEFOG,
                VehicleControls.Control.REAR_DEFOG, rear, true)) return;
        // If queue fails, rearKeepDue stays set and the restore is retried on a later sample as
        // long as the reading is still off.
        if (!rearStopped && rearKeepDue && Boolean.FALSE.equals(rear)) {
            if (queue(VehicleControls.Control.REAR_DEFOG, true, false)) {
                rearKeepDue = false;
            }
            return;
        }
        if (s.equipment.hasSeatHeating) {
            if (runOnce(DRIVER, ComfortPreferences.AUTO_DRIVER_SEAT_HEAT,
                    VehicleControls.Control.DRIVER_SEAT_HEAT,
                    s.driverSeatHeating, true)) return;
            if (runOnce(PASSENGER, ComfortPreferences.AUTO_PASSENGER_SEAT_HEAT,
                    VehicleControls.Control.PASSENGER_SEAT_HEAT,
                    s.passengerSeatHeating, true)) return;
        }
        // Reverse sound is driven toward the remembered choice instead of a fixed true.
        if (s.equipment.hasReverseSound && reverseChoice != null) {
            runOnce(REVERSE, ComfortPreferences.KEEP_REVERSE_SOUND,
                    VehicleControls.Control.REVERSE_SOUND,
                    s.reverseSoundEnabled, reverseChoice);
        }
    }

    /** Queues a user-requested change; while ready, the matching automatic
     *  action is marked as done for this interval. */
    public boolean manual(VehicleControls.Control control, boolean target) {
        // A failed queue, for example while a request is pending, changes nothing and returns
        // false. Turning rear defog off by hand sets rearStopped, which blocks both automatic
        // defog and the on-to-off restore for the rest of the interval. Reverse sound sets no bit
        // here, because its choice is learned in complete.
        if (!queue(control, target, true)) return false;
        if (ready) {
            switch (control) {
                case REAR_DEFOG -> { rearStopped = !target; forgetRearEdge();
                    attempted |= REAR; }
                case DRIVER_SEAT_HEAT -> attempted |= DRIVER;
                case PASSENGER_SEAT_HEAT -> attempted |= PASSENGER;
                default -> { }
            }
            saveInterval();
        }
        return true;
    }

    /** Finishes the pending request; true if it was an automatic one. */
    public boolean complete(VehicleControls.Result r) {
        // A result for a different control is ignored and the pending request stays in place.
        if (pending == null || r.control != pending.control) return false;
        Pending finished = pending;
        pending = null;
        if (finished.manual && finished.control
                == VehicleControls.Control.REVERSE_SOUND
                && enabled(ComfortPreferences.KEEP_REVERSE_SOUND)
                && (r.status == VehicleControls.Status.CONFIRMED
                || r.status == VehicleControls.Status.ALREADY_SET)) {
            /* Only a confirmed manual choice is remembered. */
            rememberReverse(finished.enabled);
        }
        return !finished.manual;
    }

    private boolean runOnce(int bit, String preference,
                            VehicleControls.Control control,
                            Boolean current, boolean target) {
        // Returns false with no side effects when the action was already handled, is switched off,
        // or its current state is unknown.
        if ((attempted & bit) != 0 || !enabled(preference) || current == null) return false;
        // When the state already matches, the bit is set with nothing queued and false lets lower
        // actions run in the same sample; a failed queue returns true without setting the bit, so
        // the action is retried later and lower actions wait.
        boolean due = current != target;
        if (due) {
            if (!queue(control, target, false)) return true;
        }
        attempted |= bit;
        saveInterval();
        return due;
    }

    private boolean queue(VehicleControls.Control control, boolean enabled, boolean manual) {
        // Automatic requests pass true as the third argument to requestComfort and manual ones
        // pass false; a false return from controls leaves nothing pending.
        if (pending != null || !controls.requestComfort(control, enabled, !manual)) return false;
        pending = new Pending(control, enabled, manual);
        return true;
    }

    private void forgetRearEdge() {
        previousRear = null;
        previousRearAt = 0;
        rearKeepDue = false;
    }

    private void rememberReverse(boolean enabled) {
        reverseChoice = enabled;
        memory.edit().putBoolean(REVERSE_CHOICE, enabled).apply();
    }

    private void saveInterval() {
        // With no boot id nothing is persisted, and the interval lives only in this object.
        if (bootId == null) return;
        memory.edit().putString(BOOT, bootId).putBoolean(READY, ready)
                .putInt(ATTEMPTED, attempted)
                .putBoolean(REAR_STOPPED, rearStopped).apply();
    }

    private boolean enabled(String key) { return preferences.getBoolean(key, false); }

    private static boolean notReady(Integer mode) {
        // Returns false for null and for values outside 0..3, which sample treats as neither ready
        // nor not ready.
        return mode != null && mode >= 0 && mode <= 3 && mode != 2;
    }

    private static final class Pending {
        final VehicleControls.Control control;
        final boolean enabled;
        final boolean manual;
        Pending(VehicleControls.Control control, boolean enabled, boolean manual) {
            this.control = control;
            this.enabled = enabled;
            this.manual = manual;
        }
    }
}
