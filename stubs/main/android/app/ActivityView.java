/*
 * Stand-in for android.app.ActivityView, the hidden Android 6 view that hosts another activity's
 * window and which SDK 35 no longer has. It is a plain View: once attached and laid out it reports
 * its surface (posted after the layout pass), on detach it reports the surface gone, and
 * startActivity starts the intent through its context instead of inside the view. After release()
 * no callback is made.
 */
package android.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public class ActivityView extends View {
    public abstract static class ActivityViewCallback {
        public abstract void onAllActivitiesComplete(ActivityView view);
        public abstract void onSurfaceAvailable(ActivityView view);
        public abstract void onSurfaceDestroyed(ActivityView view);
    }

    private ActivityViewCallback callback;
    private boolean surface;

    public ActivityView(Context context) {
        super(context);
    }

    public void setCallback(ActivityViewCallback callback) {
        this.callback = callback;
        if (surface && callback != null) callback.onSurfaceAvailable(this);
    }

    public void startActivity(Intent intent) {
        getContext().startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void release() {
        callback = null;
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (surface || !isAttachedToWindow()) return;
        surface = true;
        // Reported after the layout pass, as the surface comes from the window, so a callback that
        // removes this view does not change its parent's children while they are laid out.
        post(new Runnable() {
            @Override public void run() {
                if (surface && callback != null) callback.onSurfaceAvailable(ActivityView.this);
            }
        });
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!surface) return;
        surface = false;
        if (callback != null) callback.onSurfaceDestroyed(this);
    }
}
