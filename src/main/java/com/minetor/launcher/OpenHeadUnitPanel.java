/*
 * A FrameLayout panel that shows another app's projection window inside a launcher tab, with a
 * notice layer on top for status text and for retry, Wi-Fi and setup buttons. Callers drive it
 * with setHostVisible and setHostActive. activate checks the target, requires API 23 and the stack
 * permission, then starts an OpenHeadUnitSession monitor whose state callbacks run through
 * updateSessionView. That posts the mount runnable, which creates an Android6Projection only once
 * the state is ACTIVE and canOpenProjection passes. The flags blocked, launched and
 * waitingForWireless are shared by every path and decide what renderState shows. All timing uses
 * post, postDelayed and removeCallbacks on this view.
 */
package com.minetor.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class OpenHeadUnitPanel extends FrameLayout {
    private static final String TAG = "WeltNavigation";
    private static final int PANEL = 0xff181a18;
    /**
     * With checks every HANDOFF_CHECK_MS, a handoff wait polls about 5000 / 200 = 25 times before
     * canOpenProjection gives up.
     */
    private static final long HANDOFF_TIMEOUT_MS = 5_000L;
    private static final long HANDOFF_CHECK_MS = 200L;
    /**
     * claimVisibleHost and activate both stop early when this permission is not granted.
     */
    private static final String STACK_PERMISSION = "android.permission.MANAGE_ACTIVITY_STACKS";

    /**
     * screen holds the projection view. notice is added after it, so it draws on top and hides the
     * projection until renderState sets it GONE.
     */
    private final FrameLayout screen;
    private final LinearLayout notice;
    private final TextView message;
    private final Button action;
    private final Button setup;
    private final OpenHeadUnitSession.HostBinding hostBinding;
    /**
     * hostVisible follows whether the tab is shown. hostActive follows whether a session should
     * run, and only setHostActive changes it.
     */
    private boolean hostVisible;
    private boolean hostActive;
    private OpenHeadUnitSession.Target target;
    private OpenHeadUnitSession monitor;
    private Android6Projection projection;
    private OpenHeadUnitSession.State state = OpenHeadUnitSession.State.UNKNOWN;
    /**
     * Set by the projection's started callback and cleared only in disposeProjection. While true,
     * renderState hides the notice.
     */
    private boolean launched;
    /**
     * Set only by problem. It is cleared by activate, or by a new idle or connecting state after
     * the window was closed during a session.
     */
    private boolean blocked;
    private boolean waitingForWireless;
    private OpenHeadUnitSession.WirelessReply wirelessReply;
    private boolean stateReceived;
    /**
     * While true, an IDLE_NATIVE_WIFI first state triggers an automatic Wi-Fi request in
     * updateSessionView.
     */
    private boolean firstStateOnTab = true;
    private boolean retriedClosedWindow;
    /**
     * Marks a block caused by a second window close while ACTIVE, so that the next idle or
     * connecting state can lift it.
     */
    private boolean closedDuringSession;
    /**
     * Set when requestWireless had to wait for a pending handoff. The next updateSessionView
     * retries the request.
     */
    private boolean deferredWireless;
    /**
     * Limits hostBinding.requestWindow to one call for each handoff wait while the task is
     * SEPARATE.
     */
    private boolean repeatedClaim;
    /**
     * 0 means no handoff wait is running. Otherwise it is a SystemClock.elapsedRealtime deadline.
     */
    private long handoffDeadline;
    /**
     * The size the current projection was created at. mountIfReady recreates the projection when
     * the view size differs.
     */
    private int screenWidth;
    private int screenHeight;

    OpenHeadUnitPanel(Context context) {
        super(context);
        hostBinding = new OpenHeadUnitSession.HostBinding(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(PANEL);
        background.setCornerRadius(dp(10));
        setBackground(background);
        // Clipping to the rounded background outline also clips the projection view at the
        // corners.
        setClipToOutline(true);
        // Hidden until setHostVisible(true).
        setVisibility(GONE);

        screen = new FrameLayout(context);
        // Both layers fill the panel.
        addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        notice = new LinearLayout(context);
        notice.setOrientation(LinearLayout.VERTICAL);
        notice.setGravity(Gravity.CENTER);
        notice.setPadding(dp(16), dp(10), dp(16), dp(10));
        notice.setBackgroundColor(PANEL);
        // Being clickable makes the notice take touches, so taps do not reach the projection
        // underneath.
        notice.setClickable(true);
        addView(notice, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(18);
        message.setTextColor(V2Dialogs.INK);
        notice.addView(message);

        action = new Button(context);
        action.setAllCaps(false);
        action.setMinHeight(dp(48));
        action.setTextSize(16);
        action.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        action.setTextColor(V2Dialogs.ACCENT);
        LinearLayout.LayoutParams actionParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = dp(12);
        notice.addView(action, actionParams);

        setup = new Button(context);
        setup.setAllCaps(false);
        setup.setText("Настроить подключение");
        setup.setTextColor(V2Dialogs.ACCENT);
        setup.setMinHeight(dp(48));
        // showMessage hides this button each time. Only the renderState paths and
        // showWirelessButton show it again, after their showMessage call.
        setup.setVisibility(GONE);
        setup.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                openSetup();
            }
        });
        notice.addView(setup, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Repeated calls with the same value do nothing. Hiding also deactivates and releases the
     * binding. Showing claims the host only when attached; otherwise onAttachedToWindow does it.
     */
    void setHostVisible(boolean visible) {
        if (hostVisible == visible) {
            return;
        }
        hostVisible = visible;
        setVisibility(visible ? VISIBLE : GONE);
        if (!visible) {
            setHostActive(false);
            hostBinding.release();
            firstStateOnTab = true;
        } else if (isAttachedToWindow()) {
            claimVisibleHost(OpenHeadUnitSession.find(getContext()));
        }
    }

    /**
     * Returns silently unless visible on API 23 with the permission. A launched projection is
     * dropped before rebinding when the new target supports handoff, is not already bound and is
     * not EMBEDDED.
     */
    private void claimVisibleHost(OpenHeadUnitSession.Target nextTarget) {
        if (!hostVisible || Build.VERSION.SDK_INT != Build.VERSION_CODES.M || getContext()
                .checkSelfPermission(STACK_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (launched && nextTarget != null && nextTarget.supportsHandoff() &&
                !hostBinding.isBoundTo(nextTarget) &&
                OpenHeadUnitTasks.inspect(getContext(), nextTarget) !=
                        OpenHeadUnitTasks.State.EMBEDDED) {
            disposeProjection();
        }
        hostBinding.bind(nextTarget);
    }

    /**
     * Activation waits for attachment when the view is detached; onAttachedToWindow then calls
     * activate.
     */
    void setHostActive(boolean active) {
        if (active == hostActive) {
            return;
        }
        hostActive = active;
        if (active) {
            if (isAttachedToWindow()) {
                activate();
            }
        } else {
            suspend();
        }
    }

    void leaveTab() {
        setHostVisible(false);
        // setHostVisible resets this flag only when visibility actually changes, so leaveTab also
        // resets it when the panel was already hidden.
        firstStateOnTab = true;
    }

    /**
     * Restores the state chosen while detached: an active session takes priority over a plain
     * visible claim.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (hostActive) {
            activate();
        } else if (hostVisible) {
            claimVisibleHost(OpenHeadUnitSession.find(getContext()));
        }
    }

    @Override protected void onDetachedFromWindow() {
        // suspend runs first so the monitor and the pending callbacks stop before the binding and
        // the projection are torn down.
        suspend();
        hostBinding.release();
        disposeProjection();
        super.onDetachedFromWindow();
    }

    /**
     * Stops the monitor and all pending callbacks. It keeps the projection object but deactivates
     * it, so activate can reuse it when the target is unchanged.
     */
    private void suspend() {
        removeCallbacks(mount);
        clearHandoffWait();
        deferredWireless = false;
        repeatedClaim = false;
        clearWirelessWait();
        if (monitor != null) {
            monitor.stop();
        }
        monitor = null;
        if (projection != null) {
            projection.setActive(false);
        }
    }

    private void activate() {
        // Suspending first means repeated activation never leaves two monitors running.
        suspend();
        OpenHeadUnitSession.Target latestTarget =
                OpenHeadUnitSession.find(getContext());
        claimVisibleHost(latestTarget);
        // The old projection is reused only for the same projection component on an embeddable
        // target that was not blocked.
        if (target == null ||
                latestTarget == null ||
                !latestTarget.projection.equals(target.projection) ||
                !latestTarget.embeddable || blocked) {
            disposeProjection();
        }
        target = latestTarget;
        // Per-session flags reset here. Each check below that fails calls problem, which sets
        // blocked again.
        blocked = false;
        closedDuringSession = false;
        retriedClosedWindow = false;
        stateReceived = false;
        state = OpenHeadUnitSession.State.UNKNOWN;
        if (target == null) {
            problem("Установите Open HeadUnit WELT для CQ1301.");
            return;
        }
        if (!target.embeddable) {
            problem("Эта версия Open HeadUnit не разрешает показывать проекцию в окне. " +
                    "Установите совместимую сборку Open HeadUnit WELT.");
            return;
        }
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
            problem("Оконный режим этой сборки рассчитан на ГУ с Android 6.");
            return;
        }
        if (getContext().checkSelfPermission(STACK_PERMISSION) !=
                PackageManager.PERMISSION_GRANTED) {
            problem("Для показа навигации в окне обновите системную версию лаунчера V2 на ГУ.");
            return;
        }
        // Shows the initial message before the monitor reports anything.
        renderState();
        monitor = new OpenHeadUnitSession(getContext(), target,
                new OpenHeadUnitSession.Listener() {
                    @Override public void onState(OpenHeadUnitSession.State value) {
                        Log.i(TAG, "Open HeadUnit session: " + value);
                        stateReceived = true;
                        state = value;
                        if (state == OpenHeadUnitSession.State.ACTIVE) {
                            clearWirelessWait();
                        }
                        // An idle or connecting state means a fresh session, so one closed-window
                        // retry is allowed again and a closed-window block is lifted.
                        if (state.isIdle() ||
                                state == OpenHeadUnitSession.State.CONNECTING) {
                            retriedClosedWindow = false;
                            if (closedDuringSession) {
                                closedDuringSession = false;
                                blocked = false;
                            }
                        }
                        updateSessionView();
                    }
                });
        monitor.start();
        postMount();
    }

    /**
     * Returns while a handoff is pending. canOpenProjection has then shown its own message and
     * scheduled checkHandoff, which calls back here.
     */
    private void updateSessionView() {
        if (!hostActive || monitor == null || blocked) {
            return;
        }
        if (target.supportsHandoff() && !canOpenProjection()) {
            return;
        }
        renderState();
        // For example, entering the tab when the first report is IDLE_NATIVE_WIFI requests Wi-Fi
        // once. Later reports have cleared firstStateOnTab.
        boolean reconnectFirstState =
                firstStateOnTab && state == OpenHeadUnitSession.State.IDLE_NATIVE_WIFI;
        if (state != OpenHeadUnitSession.State.UNKNOWN) {
            firstStateOnTab = false;
        }
        if ((reconnectFirstState || deferredWireless) && state.isIdle() &&
                !launched) {
            requestWireless();
        } else {
            deferredWireless = false;
        }
        postMount();
    }

    /**
     * A new size may force mountIfReady to recreate the projection at the new dimensions.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (hostActive) {
            postMount();
        }
    }

    private final Runnable mount = new Runnable() { @Override public void run() {
        mountIfReady();
    }};

    /**
     * Removing before posting merges bursts of requests into a single mount run.
     */
    private void postMount() {
        removeCallbacks(mount);
        post(mount);
    }

    private void mountIfReady() {
        int width = getWidth();
        int height = getHeight();
        // A size of 1 pixel or less means layout has not happened yet. The next onSizeChanged
        // posts the mount again.
        if (!hostActive || monitor == null || blocked || !isAttachedToWindow() ||
                width <= 1 || height <= 1) {
            return;
        }
        if (projection != null && (width != screenWidth || height != screenHeight)) {
            disposeProjection();
        }
        // When the state is not ACTIVE, an existing projection stays as it is and is not
        // activated.
        if (state != OpenHeadUnitSession.State.ACTIVE) {
            return;
        }
        try {
            if (projection == null) {
                if (!canOpenProjection()) {
                    return;
                }
                projection = new Android6Projection(getContext(),
                        target.projection, new Android6Projection.Listener() {
                    // Checked again at start time, because the state or the task check may have
                    // changed since the projection was created.
                    @Override public boolean mayStart() {
                        return hostActive && !blocked &&
                                state == OpenHeadUnitSession.State.ACTIVE &&
                                canOpenProjection();
                    }
                    @Override public void started() {
                        Log.i(TAG, "Embedded projection start requested");
                        launched = true;
                        if (hostActive) {
                            renderState();
                        }
                    }
                    // On the first close while ACTIVE, the state goes back to UNKNOWN and the
                    // monitor is asked to refresh. A second close while still ACTIVE blocks the
                    // panel, and closedDuringSession lets a later idle or connecting state clear
                    // that block.
                    @Override public void ended() {
                        Log.i(TAG, "Embedded projection window closed");
                        disposeProjection();
                        if (!hostActive) {
                            return;
                        }
                        if (state == OpenHeadUnitSession.State.ACTIVE &&
                                !retriedClosedWindow) {
                            retriedClosedWindow = true;
                            state = OpenHeadUnitSession.State.UNKNOWN;
                            stateReceived = false;
                            showMessage("Проверяем подключение телефона…", null, null);
                            monitor.refreshAfterChildExit();
                        } else if (state == OpenHeadUnitSession.State.ACTIVE) {
                            closedDuringSession = true;
                            problem("Окно Open HeadUnit закрыто.");
                        } else {
                            renderState();
                        }
                    }
                    @Override public void failed() {
                        problem("ГУ не удалось открыть окно Open HeadUnit.");
                    }
                });
                screenWidth = width;
                screenHeight = height;
                screen.addView(projection.view(), new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            projection.setActive(true);
        } catch (RuntimeException | LinkageError error) {
            disposeProjection();
            problem("Прошивке ГУ не удалось создать окно навигации.");
        }
    }

    /**
     * Clears launched even when there is no projection, so the notice returns on the next
     * renderState.
     */
    private void disposeProjection() {
        if (projection != null) {
            projection.release();
            screen.removeAllViews();
            projection = null;
        }
        launched = false;
    }

    /**
     * Cancels any handoff wait so checkHandoff cannot overwrite the error text.
     */
    private void problem(String text) {
        clearHandoffWait();
        blocked = true;
        showRetry(text);
    }

    /**
     * Retry resets firstStateOnTab so the automatic Wi-Fi request can fire again. For
     * handoff-capable targets it asks the binding for the window before reactivating.
     */
    private void showRetry(String text) {
        showMessage(text, "Повторить", new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (hostActive) {
                    firstStateOnTab = true;
                    if (target != null && target.supportsHandoff()) {
                        hostBinding.requestWindow();
                    }
                    activate();
                }
            }
        });
    }

    /**
     * Has side effects: it may dispose the projection, show a waiting message, schedule a poll or
     * call problem. It returns true only for CLEAR or EMBEDDED once no handoff wait applies.
     */
    private boolean canOpenProjection() {
        if (target.supportsHandoff() && hostBinding.takeClosedStandalone() &&
                launched) {
            disposeProjection();
        }
        OpenHeadUnitTasks.State taskState =
                OpenHeadUnitTasks.inspect(getContext(), target);
        // Waits while the task state is known and either no window has been claimed yet or the
        // task runs SEPARATE.
        if (target.supportsHandoff() &&
                taskState != OpenHeadUnitTasks.State.UNAVAILABLE &&
                (!hostBinding.hasClaimedWindow() ||
                        taskState == OpenHeadUnitTasks.State.SEPARATE)) {
            if (taskState == OpenHeadUnitTasks.State.SEPARATE && launched) {
                disposeProjection();
            }
            if (taskState == OpenHeadUnitTasks.State.SEPARATE &&
                    hostBinding.hasClaimedWindow() && !repeatedClaim) {
                repeatedClaim = true;
                hostBinding.requestWindow();
            }
            long now = SystemClock.elapsedRealtime();
            // For example, a first check at t=1000 sets the deadline to 6000. Polls every 200 ms
            // show the waiting message, and the first check at 6000 or later blocks the panel.
            if (handoffDeadline == 0) {
                handoffDeadline = now + HANDOFF_TIMEOUT_MS;
            }
            if (now >= handoffDeadline) {
                problem("Open HeadUnit не передал окно навигации.");
            } else {
                showMessage("Открываем проекцию во вкладке…", null, null);
                removeCallbacks(checkHandoff);
                postDelayed(checkHandoff, HANDOFF_CHECK_MS);
            }
            return false;
        }
        // Leaving the wait resets the deadline, so a later wait gets its own full timeout.
        clearHandoffWait();
        repeatedClaim = false;
        if (taskState == OpenHeadUnitTasks.State.CLEAR ||
                taskState == OpenHeadUnitTasks.State.EMBEDDED) {
            return true;
        }
        Log.i(TAG, "Open HeadUnit window check: " + taskState);
        if (taskState == OpenHeadUnitTasks.State.SEPARATE) {
            problem("Open HeadUnit уже открыт отдельно. Для автоматического " +
                    "перехода обновите Open HeadUnit WELT. В этой версии " +
                    "закройте отдельное окно и нажмите «Повторить».");
        } else {
            problem("Не удалось проверить открытые окна Open HeadUnit. Проверьте, " +
                    "что на ГУ установлена системная версия лаунчера V2.");
        }
        return false;
    }

    private final Runnable checkHandoff = new Runnable() {
        @Override public void run() {
            updateSessionView();
        }
    };

    private void clearHandoffWait() {
        handoffDeadline = 0;
        removeCallbacks(checkHandoff);
    }

    /**
     * Order of priority: blocked keeps the error, launched hides the notice, then the Wi-Fi wait,
     * the idle prompt, an explicitly reported UNKNOWN, and finally the connecting or opening text.
     */
    private void renderState() {
        if (blocked) {
            return;
        }
        if (launched) {
            notice.setVisibility(GONE);
            return;
        }
        if (waitingForWireless) {
            showMessage(state == OpenHeadUnitSession.State.CONNECTING
                            ? "Телефон подключается…"
                            : wirelessReply == null
                            ? "Запрашиваем подключение по Wi-Fi…"
                            : "Ожидание беспроводного подключения телефона…", null, null);
            setup.setVisibility(VISIBLE);
            return;
        }
        if (state.isIdle()) {
            showWirelessButton("Подключите телефон для Android Auto.");
            return;
        }
        // stateReceived separates an UNKNOWN the monitor actually reported from the UNKNOWN set
        // before any report or by the closed-window retry.
        if (state == OpenHeadUnitSession.State.UNKNOWN && stateReceived) {
            showRetry("Open HeadUnit не сообщил состояние подключения.");
            setup.setVisibility(VISIBLE);
            return;
        }
        showMessage(state == OpenHeadUnitSession.State.CONNECTING
                ? "Телефон подключается…"
                : "Открывается Open HeadUnit…", null, null);
    }

    private void showWirelessButton(String text) {
        showMessage(text, "Подключить по Wi-Fi", new View.OnClickListener() {
            @Override public void onClick(View view) {
                requestWireless();
            }
        });
        setup.setVisibility(VISIBLE);
    }

    /**
     * When the window check fails during a handoff wait, the request is deferred. When it fails
     * otherwise, problem has already shown an error and the request is dropped.
     */
    private void requestWireless() {
        if (monitor == null || !hostActive || blocked || launched ||
                waitingForWireless ||
                state == OpenHeadUnitSession.State.ACTIVE) {
            return;
        }
        if (!canOpenProjection()) {
            deferredWireless = handoffDeadline != 0;
            return;
        }
        deferredWireless = false;
        waitingForWireless = true;
        renderState();
        // After 10 s, wirelessWait ends the wait and shows the idle prompt again unless the state
        // has moved on.
        postDelayed(wirelessWait, 10_000);
        Log.i(TAG, "Requested wireless connection with no_ui");
        monitor.startWireless(new OpenHeadUnitSession.WirelessListener() {
            @Override public void onReply(OpenHeadUnitSession.WirelessReply reply) {
                handleWirelessReply(reply);
            }
        });
    }

    /**
     * ACCEPTED keeps the wait running with different text. Any other reply ends it, but a
     * CONNECTING session keeps the connecting message instead of the Wi-Fi button.
     */
    private void handleWirelessReply(OpenHeadUnitSession.WirelessReply reply) {
        Log.i(TAG, "Open HeadUnit wireless reply: " + reply);
        if (!waitingForWireless || blocked) {
            return;
        }
        if (reply == OpenHeadUnitSession.WirelessReply.ACCEPTED) {
            wirelessReply = reply;
            renderState();
            return;
        }
        clearWirelessWait();
        if (state == OpenHeadUnitSession.State.CONNECTING) {
            renderState();
            return;
        }
        showWirelessButton(reply == OpenHeadUnitSession.WirelessReply.REJECTED
                ? "Open HeadUnit отклонил запрос на подключение по Wi-Fi."
                : "Open HeadUnit не подтвердил запрос на подключение по Wi-Fi.");
    }

    private void openSetup() {
        // getLaunchIntentForPackage returns null when the package has no launchable activity. That
        // case reaches the error below.
        Intent intent = getContext().getPackageManager()
                .getLaunchIntentForPackage(target.packageName);
        if (intent != null) {
            try {
                getContext().startActivity(intent);
                return;
            } catch (RuntimeException ignored) {
                // A failed launch falls through to the error message below.
            }
        }
        problem("Не удалось открыть настройки Open HeadUnit.");
    }

    /**
     * Always hides setup, so callers that need it set it visible afterwards. A null listener
     * clears the previous button handler.
     */
    private void showMessage(String text, String buttonText, View.OnClickListener listener) {
        notice.setVisibility(VISIBLE);
        setup.setVisibility(GONE);
        message.setText(text);
        action.setVisibility(buttonText == null ? GONE : VISIBLE);
        action.setText(buttonText);
        action.setOnClickListener(listener);
    }

    private final Runnable wirelessWait = new Runnable() {@Override public void run() {
        clearWirelessWait();
        if (hostActive) {
            renderState();
        }
    }};

    /**
     * Also tells the monitor to stop handling a pending Wi-Fi reply, so a late reply does not act
     * on a finished wait.
     */
    private void clearWirelessWait() {
        waitingForWireless = false;
        wirelessReply = null;
        removeCallbacks(wirelessWait);
        if (monitor != null) {
            monitor.cancelWirelessReply();
        }
    }

    /**
     * For example, at density 1.5, dp(10) = round(15.0) = 15 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
