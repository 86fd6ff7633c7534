/*
 * Shows a rounded dark panel that tries to host the app named by PACKAGE in an embedded window
 * through Android6Projection, and otherwise shows a notice with an optional button that starts the
 * app full screen. The host drives it through setHostVisible and setHostActive. Window attach,
 * size changes and package broadcasts all go through scheduleRefresh, which posts one refresh only
 * while the panel is visible, active and attached. refresh checks the launch activity, the API
 * level and a permission before it creates a single projection sized to the current view. Any
 * failure goes through fail, which sets blocked so later refreshes stop retrying until the host
 * reactivates or the package changes.
 */
package com.minetor.launcher;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class WazeNavigationPanel extends FrameLayout {
    private static final String PACKAGE = "com.waze";
    // Activity flag that marks the launch activity as embeddable in another window.
    private static final int ALLOW_EMBEDDED = 0x80000000;
    private static final String MISSING = "Для навигации установите на ГУ Waze. Версия 4.91.0.2 совместима с Android 6 и открывается на весь экран.";
    private static final String STACKS = "android.permission.MANAGE_ACTIVITY_STACKS";

    private final LinearLayout notice;
    private final TextView message;
    private final Button fullscreen;
    /**
     * One shared Runnable, so removeCallbacks can cancel a pending refresh before another is
     * posted and at most one stays queued.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() { refresh(); }
    };

    private boolean hostVisible;
    private boolean hostActive;
    /**
     * Set by fail so refresh stops recreating the projection; cleared only by setHostActive(true)
     * or a package broadcast.
     */
    private boolean blocked;
    private Android6Projection projection;
    /**
     * Size the current projection was created at; refresh disposes and rebuilds the projection
     * when the view no longer matches it.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * An install, update, removal or state change of the package drops the embedded window and
     * clears blocked, so the next refresh checks everything again; broadcasts for other packages
     * are ignored.
     */
    private final BroadcastReceiver packageChanges = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent.getData() == null || !PACKAGE.equals(intent.getData().getSchemeSpecificPart())) return;
            disposeProjection();
            blocked = false;
            scheduleRefresh();
        }
    };

    WazeNavigationPanel(Context context) {
        super(context);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(V2Dialogs.PANEL);
        panel.setCornerRadius(dp(10));
        setBackground(panel);
        setClipToOutline(true);
        // Hidden until the host calls setHostVisible(true).
        setVisibility(GONE);

        notice = new LinearLayout(context);
        notice.setOrientation(LinearLayout.VERTICAL);
        notice.setGravity(Gravity.CENTER);
        notice.setPadding(dp(16), dp(10), dp(16), dp(10));
        notice.setBackgroundColor(V2Dialogs.PANEL);
        // Clickable so the notice consumes touches instead of letting them reach the projection
        // view behind it.
        notice.setClickable(true);
        addView(notice, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(18);
        message.setTextColor(V2Dialogs.INK);
        notice.addView(message);

        fullscreen = new Button(context);
        fullscreen.setText("Открыть Waze на весь экран");
        fullscreen.setAllCaps(false);
        fullscreen.setTextColor(V2Dialogs.ACCENT);
        fullscreen.setMinHeight(dp(48));
        fullscreen.setVisibility(GONE);
        fullscreen.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { openFullscreen(); }
        });
        LinearLayout.LayoutParams fullscreenParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        fullscreenParams.topMargin = dp(12);
        notice.addView(fullscreen, fullscreenParams);
    }

    /**
     * Hiding also deactivates, which cancels the pending refresh and pauses the projection;
     * showing only schedules a refresh, and that still waits for setHostActive(true).
     */
    void setHostVisible(boolean visible) {
        if (hostVisible == visible) return;
        hostVisible = visible;
        setVisibility(visible ? VISIBLE : GONE);
        if (!visible) setHostActive(false);
        else scheduleRefresh();
    }

    /**
     * Activation clears blocked, so reopening the tab retries after a failure. Deactivation keeps
     * the projection and only pauses it, so refresh can resume it if the size is unchanged.
     */
    void setHostActive(boolean active) {
        if (active == hostActive) return;
        hostActive = active;
        if (active) {
            blocked = false;
            scheduleRefresh();
        } else {
            removeCallbacks(refresh);
            if (projection != null) projection.setActive(false);
        }
    }

    void leaveTab() { setHostVisible(false); }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        // Registered on attach and unregistered on detach, so each registration is paired with
        // exactly one removal.
        getContext().registerReceiver(packageChanges, filter);
        scheduleRefresh();
    }

    @Override protected void onDetachedFromWindow() {
        getContext().unregisterReceiver(packageChanges);
        removeCallbacks(refresh);
        // Detaching releases the projection entirely; after reattaching, the next refresh builds a
        // new one.
        disposeProjection();
        super.onDetachedFromWindow();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A new size no longer matches screenWidth and screenHeight, so the refresh rebuilds the
        // projection.
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        removeCallbacks(refresh);
        if (hostVisible && hostActive && isAttachedToWindow()) post(refresh);
    }

    /**
     * Returns the launch intent only when it resolves to a component inside PACKAGE; returns null
     * when there is no launch intent, no component, or a component in another package.
     */
    private Intent localLaunch() {
        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        ComponentName component = intent == null ? null : intent.getComponent();
        return component == null || !PACKAGE.equals(component.getPackageName()) ? null : intent;
    }

    private void refresh() {
        // A width or height of 1 px or less means layout has not happened yet; onSizeChanged
        // schedules another pass once real dimensions arrive.
        if (!hostActive || !hostVisible || !isAttachedToWindow() || getWidth() <= 1 || getHeight() <= 1 || blocked) return;
        if (projection != null && (getWidth() != screenWidth || getHeight() != screenHeight)) disposeProjection();
        // Same size and an existing projection: resume it instead of recreating it.
        if (projection != null) { projection.setActive(true); return; }

        final Intent intent = localLaunch();
        if (intent == null) { showMessage(MISSING, false); return; }

        try {
            final ActivityInfo info = getContext().getPackageManager().getActivityInfo(intent.getComponent(), 0);
            // A launch activity that is not exported or disabled, or whose application is
            // disabled, is treated like a missing package and gets no fullscreen button.
            if (!info.exported || !info.enabled || !info.applicationInfo.enabled) {
                showMessage(MISSING, false);
                return;
            }
            // Without the embeddable flag, only the fullscreen button is offered.
            if ((info.flags & ALLOW_EMBEDDED) == 0) {
                showMessage("Установленная версия Waze поддерживает только полноэкранный запуск.", true);
                return;
            }
            // Embedding needs exactly API 23 and the stack-management permission granted to this
            // app; on any other API level the panel falls back to the button.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M ||
                    getContext().checkSelfPermission(STACKS) != PackageManager.PERMISSION_GRANTED) {
                showMessage("На этом ГУ недоступен оконный режим Waze.", true);
                return;
            }
            showMessage("Открывается Waze…", false);
            // The projection gets a copy with all flags cleared; the intent from localLaunch is
            // left unchanged.
            projection = new Android6Projection(getContext(), new Intent(intent).setFlags(0),
                new Android6Projection.Listener() {
                // Returns false once the host is hidden or inactive. If the task check gives a
                // reason, it goes through fail so the panel stays blocked.
                @Override public boolean mayStart() {
                    if (!hostActive || !hostVisible) return false;
                    String block = existingTaskReason(info.launchMode);
                    if (block == null) return true;
                    fail(block);
                    return false;
                }

                // Hiding the notice uncovers the projection view, which sits at index 0 beneath
                // it.
                @Override public void started() { notice.setVisibility(GONE); }

                @Override public void ended() { fail("Окно Waze закрыто."); }

                @Override public void failed() { fail("Не удалось открыть Waze в окне."); }
            });
            // Recorded here so refresh can detect a later resize.
            screenWidth = getWidth();
            screenHeight = getHeight();
            // Index 0 places the projection below the notice, so any later showMessage covers it
            // again.
            addView(projection.view(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            projection.setActive(true);
        } catch (PackageManager.NameNotFoundException missingPackage) {
            showMessage(MISSING, false);
        } catch (RuntimeException | LinkageError failure) {
            fail("Не удалось открыть Waze в окне.");
        }
    }

    // Returns why Waze cannot be embedded because of an existing task, or null when it can start.
    private String existingTaskReason(int embeddedLaunchMode) {
        Context context = getContext();
        // Without GET_TASKS, the task list is never read and the method returns the cannot-check
        // reason, which also blocks embedding.
        boolean trustedTaskData = context.checkSelfPermission(Manifest.permission.GET_TASKS) == PackageManager.PERMISSION_GRANTED;
        ActivityManager activityManager = trustedTaskData
                ? (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE) : null;
        // Reads at most 100 tasks; a null list blocks the same way.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager == null ? null : activityManager.getRunningTasks(100);
        if (tasks == null) return "Не удалось проверить открытые окна Waze.";
        for (ActivityManager.RunningTaskInfo task : tasks) {
            // True only when the task has activities and the launch mode is singleTask or
            // singleInstance; with other launch modes, a task that is not running is skipped.
            boolean hasBackStack = task.numActivities > 0 &&
                    (embeddedLaunchMode == ActivityInfo.LAUNCH_SINGLE_TASK ||
                    embeddedLaunchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE);
            // A task counts when either its top or its base activity is in PACKAGE.
            boolean wazeTask = belongsToWaze(task.topActivity) || belongsToWaze(task.baseActivity);
            if (!wazeTask) continue;
            // A running task blocks under any launch mode. Example: numRunning 1 gives "already
            // open"; numRunning 0 with numActivities 3 and singleTask gives "was opened";
            // numRunning 0 with standard mode is skipped.
            if (task.numRunning > 0) return "Waze уже открыт в отдельном окне.";
            if (hasBackStack) return "Waze был открыт в отдельном окне.";
        }
        return null;
    }

    private static boolean belongsToWaze(ComponentName component) {
        return component != null && PACKAGE.equals(component.getPackageName());
    }

    /**
     * blocked is set before disposing so no refresh recreates the projection; if the package can
     * no longer be launched, MISSING replaces the text and the button is hidden.
     */
    private void fail(String text) {
        blocked = true;
        disposeProjection();
        boolean canLaunch = localLaunch() != null;
        showMessage(canLaunch ? text : MISSING, canLaunch);
    }

    private void disposeProjection() {
        // A second call finds projection null and returns at once.
        Android6Projection old = projection;
        if (old == null) return;
        View view = old.view();
        old.release();
        projection = null;
        removeView(view);
    }

    /**
     * Starts the launch intent unchanged; if startActivity throws, the button stays only while the
     * package still resolves.
     */
    private void openFullscreen() {
        Intent intent = localLaunch();
        if (intent == null) { showMessage(MISSING, false); return; }
        try {
            getContext().startActivity(intent);
        } catch (RuntimeException failure) {
            showMessage("Не удалось запустить Waze на ГУ.", localLaunch() != null);
        }
    }

    /**
     * Every message shows the notice again over any projection; allowFullscreen controls only the
     * button.
     */
    private void showMessage(String text, boolean allowFullscreen) {
        notice.setVisibility(VISIBLE);
        message.setText(text);
        fullscreen.setVisibility(allowFullscreen ? VISIBLE : GONE);
    }

    /**
     * Converts dp to pixels at the display density and rounds, e.g. 10 dp at density 1.5 gives 15
     * px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
