/*
 * Hosts a target activity inside an ActivityView and starts it only when the projection is active
 * and the surface is available, whichever comes last. The Listener can veto each launch and is
 * told about start, failure and completion. Completion clears launched, so a later surface or
 * setActive(true) can start the activity again. release drops the view so no further launch
 * happens.
 */
package com.minetor.launcher;

import android.app.ActivityView;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

final class Android6Projection extends ActivityView.ActivityViewCallback {
    interface Listener {
        boolean mayStart();
        void started();
        void ended();
        void failed();
    }

    private final Intent launch;
    private final Listener listener;
    private ActivityView container;
    private boolean active;
    private boolean ready;
    private boolean launched;

    Android6Projection(Context context, ComponentName target, Listener listener) {
        this(context, new Intent().setComponent(target).putExtra("expect_session", true), listener);
    }

    Android6Projection(Context context, Intent launch, Listener listener) {
        // Kept as a copy, and each start passes a fresh copy, so callers changing their intent
        // later do not affect launches.
        this.launch = new Intent(launch);
        this.listener = listener;
        container = new ActivityView(context);
        container.setCallback(this);
    }

    View view() { return container; }

    void setActive(boolean active) {
        this.active = active;
        if (active) launchWhenReady();
    }

    private void launchWhenReady() {
        // All four conditions must hold; launched stops a second start while one is running.
        if (container == null || !active || !ready || launched) return;
        try {
            if (!listener.mayStart()) return;
            launched = true;
            container.startActivity(new Intent(launch));
        } catch (RuntimeException | LinkageError error) {
            launched = false;
            listener.failed();
            return;
        }
        listener.started();
    }

    @Override public void onSurfaceAvailable(ActivityView view) {
        // Callbacks from any other ActivityView are ignored.
        if (view != container) return;
        ready = true;
        launchWhenReady();
    }

    @Override public void onSurfaceDestroyed(ActivityView view) {
        if (view == container) ready = false;
    }

    @Override public void onAllActivitiesComplete(ActivityView view) {
        if (view == container) {
            launched = false;
            listener.ended();
        }
    }

    void release() {
        ActivityView view = container;
        // Cleared before releasing so launchWhenReady returns early from then on.
        container = null;
        active = false;
        if (view != null) view.release();
    }
}
