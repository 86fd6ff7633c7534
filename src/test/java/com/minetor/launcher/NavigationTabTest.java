/*
 * Drives the navigation tab with SDK_INT forced to 23 and the task permissions granted. It checks
 * the settings switch and the source choice, the two panels (OpenHeadUnitPanel and
 * WazeNavigationPanel) and whether they embed an ActivityView. It also covers how
 * OpenHeadUnitSession maps replies and how OpenHeadUnitTasks classifies running tasks. Panel tests
 * start a HeadUnit, open the tab through its dashboard button and advance simulated time with
 * unit.run. They then read the panel's shown texts or the next started activity. The source lives
 * in the ui preferences, so a test that wants Waze writes navigation_source before HeadUnit.start.
 */
package com.minetor.launcher;

import static com.minetor.launcher.LauncherViews.content;
import static com.minetor.launcher.LauncherViews.driving;
import static com.minetor.launcher.LauncherViews.find;
import static com.minetor.launcher.LauncherViews.first;
import static com.minetor.launcher.LauncherViews.latest;
import static com.minetor.launcher.LauncherViews.openSetting;
import static com.minetor.launcher.LauncherViews.text;
import static com.minetor.launcher.LauncherViews.texts;
import static com.minetor.launcher.LauncherViews.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityView;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import headunit.HeadUnit;
import headunit.OpenHeadUnit;
import headunit.RunningTasks;
import headunit.Waze;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 26 and the tab part of job 1: the V2 navigation tab on the Android 6 head unit. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTabTest {
    /**
     * Granted together with GET_TASKS before every test; targetsAndTheirTasks later revokes
     * GET_TASKS to reach the UNAVAILABLE state.
     */
    private static final String STACKS = "android.permission.MANAGE_ACTIVITY_STACKS";
    /**
     * Captured by the field initializer, which runs before presentAndroid6 overwrites SDK_INT.
     * This lets restoreSdk put the real level back, and JUnit's fresh instance per test captures
     * it anew each time.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    /**
     * Set by each test that starts a head unit; activity(), dashboard(), openTab() and tab()
     * dereference it, so they only work after HeadUnit.start.
     */
    private HeadUnit unit;

    /** The head unit runs Android 6 and grants the launcher the two task permissions. */
    @Before public void presentAndroid6() {
        // Rewrites the static field by reflection so any launcher code that branches on
        // Build.VERSION.SDK_INT sees API 23.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(STACKS, Manifest.permission.GET_TASKS);
    }

    @After public void restoreSdk() {
        // Without this, the forced 23 would stay in the static field for whatever runs next in the
        // same class loader.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test public void settingsTurnTheTabOnAndOffAndSwitchTheApp() {
        unit = HeadUnit.start();
        View panel = openNavigationSettings();
        Switch shown = first(panel, Switch.class);
        assertTrue(shown.isChecked());
        // Unchecking removes the tab button at once, with no looper run needed before tabButton
        // returns null.
        shown.performClick();
        assertNull(tabButton());
        shown.performClick();
        // Rechecking brings the tab back, and with no stored source the tab shows
        // OpenHeadUnitPanel.
        openTab();
        assertNotNull(first(dashboard(), OpenHeadUnitPanel.class));

        text(panel, TextView.class, "Waze").performClick();
        assertEquals("waze", ui().getString("navigation_source", null));
        // Choosing Waze drops the OpenHeadUnit panel before the tab is reopened; reopening then
        // builds WazeNavigationPanel.
        assertNull(first(dashboard(), OpenHeadUnitPanel.class));
        openTab();
        assertNotNull(first(dashboard(), WazeNavigationPanel.class));
    }

    @Test public void navigationEditsAreRefusedWhileMoving() {
        unit = HeadUnit.start();
        View panel = openNavigationSettings();
        // 40 km/h counts as moving while the panel is already open, so both clicks below must be
        // refused.
        activity().vehicle(driving(40));

        first(panel, Switch.class).performClick();
        text(panel, TextView.class, "Waze").performClick();
        // The refusal leaves the switch checked and writes neither key, so the tab button stays
        // and a toast explains why.
        assertTrue(first(panel, Switch.class).isChecked());
        assertFalse(ui().contains("navigation_source"));
        assertFalse(ui().contains("navigation_tab_enabled"));
        assertNotNull(tabButton());
        assertEquals("Настройки доступны после остановки", ShadowToast.getTextOfLatestToast());
    }

    @Test public void openHeadUnitPanelPollsTheStateAndShowsIt() throws Exception {
        OpenHeadUnit app = OpenHeadUnit.install(OpenHeadUnit.Build.WINDOWED);
        unit = HeadUnit.start();
        // The app is installed but not connected, so after one second the panel shows the connect
        // prompt and its two buttons.
        OpenHeadUnitPanel panel = tab(OpenHeadUnitPanel.class, 1);
        assertEquals("[Подключите телефон для Android Auto., Подключить по Wi-Fi, "
                + "Настроить подключение]", texts(panel).toString());

        app.connect();
        // Two seconds of simulated time let the panel query again and replace all three texts with
        // the connecting state.
        unit.run(Duration.ofSeconds(2));
        assertEquals("[Телефон подключается…]", texts(panel).toString());
    }

    @Test public void wifiButtonStartsTheWirelessConnection() throws Exception {
        OpenHeadUnit.install(OpenHeadUnit.Build.WINDOWED);
        unit = HeadUnit.start();
        OpenHeadUnitPanel panel = tab(OpenHeadUnitPanel.class, 1);

        text(panel, TextView.class, "Подключить по Wi-Fi").performClick();
        // The request text is set synchronously on click. A zero-second run drains only what is
        // already queued, which moves the panel to waiting; two more seconds bring the connecting
        // state.
        assertEquals("Запрашиваем подключение по Wi-Fi…", texts(panel).get(0));
        unit.run(Duration.ofSeconds(0));
        assertEquals("Ожидание беспроводного подключения телефона…", texts(panel).get(0));
        unit.run(Duration.ofSeconds(2));
        assertEquals("Телефон подключается…", texts(panel).get(0));
    }

    @Test public void setupButtonOpensOpenHeadUnit() throws Exception {
        OpenHeadUnit app = OpenHeadUnit.install(OpenHeadUnit.Build.WINDOWED);
        unit = HeadUnit.start();
        OpenHeadUnitPanel panel = tab(OpenHeadUnitPanel.class, 1);
        text(panel, TextView.class, "Настроить подключение").performClick();
        // The setup button starts the app's main activity rather than its projection.
        assertEquals(app.main, shadowOf(unit.app).getNextStartedActivity().getComponent());
    }

    @Test public void connectedProjectionStartsInsideTheTab() throws Exception {
        OpenHeadUnit app = OpenHeadUnit.install(OpenHeadUnit.Build.WINDOWED);
        // The app is connected before the launcher starts, so the first state the panel sees
        // already allows projection.
        app.connect();
        unit = HeadUnit.start();
        unit.run(Duration.ofSeconds(2));
        OpenHeadUnitPanel panel = tab(OpenHeadUnitPanel.class, 2);
        assertNotNull(first(panel, ActivityView.class));
        Intent started = shadowOf(unit.app).getNextStartedActivity();
        assertEquals(app.projection, started.getComponent());
        // The projection is started with expect_session set, and once it is embedded the panel
        // shows no texts at all.
        assertTrue(started.getBooleanExtra("expect_session", false));
        assertTrue(texts(panel).isEmpty());
    }

    @Test public void handoffBuildTakesOverTheStandaloneWindow() throws Exception {
        OpenHeadUnit app = OpenHeadUnit.install(OpenHeadUnit.Build.HANDOFF);
        app.connect();
        // The projection already runs as its own task before the launcher starts.
        RunningTasks.open(app.projection);
        unit = HeadUnit.start();
        unit.run(Duration.ofSeconds(2));
        OpenHeadUnitPanel panel = tab(OpenHeadUnitPanel.class, 2);
        // An empty task list means the standalone projection task is gone, and app.handoff is what
        // gets started into the ActivityView.
        assertTrue(runningTasks().isEmpty());
        assertNotNull(first(panel, ActivityView.class));
        assertEquals(app.handoff, shadowOf(unit.app).getNextStartedActivity().getComponent());
    }

    @Test public void wazeIsEmbeddedWhenItAllowsIt() throws Exception {
        Waze.install(true);
        // The source is written before start so the tab builds WazeNavigationPanel; with
        // install(true) the panel embeds Waze.
        ui().edit().putString("navigation_source", "waze").commit();
        unit = HeadUnit.start();
        WazeNavigationPanel panel = tab(WazeNavigationPanel.class, 1);
        assertNotNull(first(panel, ActivityView.class));
        assertEquals(Waze.LAUNCH, shadowOf(unit.app).getNextStartedActivity().getComponent());
        assertTrue(texts(panel).isEmpty());
    }

    @Test public void failedEmbeddedStartIsTriedAgain() {
        unit = HeadUnit.start();
        // With activity checking on, starting an activity that nothing resolves throws, so the
        // first setActive fails while Waze is absent.
        shadowOf(unit.app).checkActivities(true);
        final List<String> events = new ArrayList<>();
        Android6Projection projection = new Android6Projection(unit.app, Waze.LAUNCH,
                new Android6Projection.Listener() {
                    @Override public boolean mayStart() { return true; }
                    @Override public void started() { events.add("started"); }
                    @Override public void ended() { events.add("ended"); }
                    @Override public void failed() { events.add("failed"); }
                });
        // Makes the projection's own ActivityView surface available before the projection is
        // activated.
        projection.onSurfaceAvailable((ActivityView) projection.view());
        projection.setActive(true);
        Waze.install(true);
        // A second setActive(true) after the failure must retry rather than be ignored. The event
        // list is exactly failed then started, with no ended.
        projection.setActive(true);
        assertEquals(List.of("failed", "started"), events);
    }

    @Test public void wazeWithoutEmbeddingOpensFullScreen() throws Exception {
        Waze.install(false);
        ui().edit().putString("navigation_source", "waze").commit();
        unit = HeadUnit.start();
        WazeNavigationPanel panel = tab(WazeNavigationPanel.class, 1);
        assertEquals("Установленная версия Waze поддерживает только полноэкранный запуск.",
                texts(panel).get(0));

        text(panel, TextView.class, "Открыть Waze на весь экран").performClick();
        Intent started = shadowOf(unit.app).getNextStartedActivity();
        assertEquals(Waze.LAUNCH, started.getComponent());
        // The fallback launch carries CATEGORY_LAUNCHER, and no ActivityView is created in the
        // panel.
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertNull(first(panel, ActivityView.class));
    }

    @Test public void runningWazeTaskBlocksEmbedding() throws Exception {
        Waze.install(true);
        // A Waze task is already open before the launcher starts, even though Waze allows
        // embedding.
        RunningTasks.open(Waze.LAUNCH);
        ui().edit().putString("navigation_source", "waze").commit();
        unit = HeadUnit.start();
        WazeNavigationPanel panel = tab(WazeNavigationPanel.class, 1);
        assertEquals("[Waze уже открыт в отдельном окне., Открыть Waze на весь экран]",
                texts(panel).toString());
        assertNull(first(panel, ActivityView.class));
        // The panel starts nothing while Waze's task is running; it only offers the full-screen
        // button.
        assertNull(shadowOf(unit.app).getNextStartedActivity());
    }

    @Test public void navigationTabSurvivesRecreation() {
        unit = HeadUnit.start();
        openTab();
        // Recreation must keep both the selected tab and its panel, so dashboard() reads the new
        // activity afterwards.
        unit.activity.recreate();
        assertTrue(dashboard().isNavigationSelected());
        assertNotNull(first(dashboard(), OpenHeadUnitPanel.class));
    }

    @Test public void sessionMapsRepliesAndTimesOut() throws Exception {
        String query = "com.andrerinas.openheadunit.ACTION_QUERY_STATE";
        // A nonzero code gives UNKNOWN even for a valid Idle reply; so do a null or unparsable
        // body, another action, and a connected value that is not a boolean.
        assertEquals("UNKNOWN", state(1, query, false, "Idle"));
        assertEquals("UNKNOWN", OpenHeadUnitSession.readReply(0, null).name());
        assertEquals("UNKNOWN", OpenHeadUnitSession.readReply(0, "{").name());
        assertEquals("UNKNOWN", state(0, "other", false, "Idle"));
        assertEquals("UNKNOWN", state(0, query, "yes", "Idle"));
        assertEquals("CONNECTING", state(0, query, false, "Connecting"));
        // Connected with state Connected still reads CONNECTING. Only Projecting reads ACTIVE, and
        // StartingTransport stays UNKNOWN.
        assertEquals("CONNECTING", state(0, query, true, "Connected"));
        assertEquals("UNKNOWN", state(0, query, false, "StartingTransport"));
        assertEquals("ACTIVE", state(0, query, true, "Projecting"));
        assertEquals("IDLE", state(0, query, false, "Idle"));
        // wifiMode NATIVE turns an Idle reply into IDLE_NATIVE_WIFI.
        assertEquals("IDLE_NATIVE_WIFI", state(0, query, false, "Idle", "wifiMode", "NATIVE"));
        // With this versionCode and commit, the unlisted state b maps by flavor: github gives
        // CONNECTING and fdroid gives IDLE.
        assertEquals("CONNECTING", state(0, query, false, "b", "versionCode", 126,
                "commit", "f5d2ce1d9302", "flavor", "github"));
        assertEquals("IDLE", state(0, query, false, "b", "versionCode", 126,
                "commit", "f5d2ce1d9302", "flavor", "fdroid"));

        // A busy app answers after 5 s, past the 3.5 s timeout; late answers are dropped.
        OpenHeadUnit app = OpenHeadUnit.install(OpenHeadUnit.Build.WINDOWED);
        app.replyDelayMs = 5_000;
        Context context = RuntimeEnvironment.getApplication();
        List<Object> seen = new ArrayList<>();
        OpenHeadUnitSession session = new OpenHeadUnitSession(context,
                OpenHeadUnitSession.find(context), seen::add);
        session.start();
        // Trace: the reply is due at 5 s. At 3 s nothing has been reported, and by 4 s the timeout
        // has fired and the start listener got UNKNOWN.
        idle(3_000);
        assertEquals("[]", seen.toString());
        idle(1_000);
        assertEquals("[UNKNOWN]", seen.toString());
        // startWireless reports through the listener passed here; after 4 s without a reply that
        // listener gets NO_REPLY.
        session.startWireless(seen::add);
        idle(4_000);
        assertEquals("[UNKNOWN, NO_REPLY]", seen.toString());
        // By now the app has taken the late Wi-Fi start and connects, so it refuses another.
        idle(2_000);
        // Replies are now immediate, so idle(0) is enough to deliver the refusal as REJECTED.
        app.replyDelayMs = 0;
        session.startWireless(seen::add);
        idle(0);
        assertEquals("[UNKNOWN, NO_REPLY, REJECTED]", seen.toString());
        // Stops the session before the test ends.
        session.stop();
    }

    @Test public void targetsAndTheirTasks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no OpenHeadUnit installed, find returns null.
        assertNull(OpenHeadUnitSession.find(context));
        OpenHeadUnit welt = OpenHeadUnit.install(OpenHeadUnit.Build.FULL_SCREEN);
        OpenHeadUnitSession.Target fullScreen = OpenHeadUnitSession.find(context);
        // A FULL_SCREEN build is not embeddable. It is CLEAR with no task and SEPARATE once its
        // main activity runs.
        assertFalse(fullScreen.embeddable);
        assertEquals(OpenHeadUnitTasks.State.CLEAR, OpenHeadUnitTasks.inspect(context, fullScreen));
        RunningTasks.open(welt.main);
        assertEquals(OpenHeadUnitTasks.State.SEPARATE,
                OpenHeadUnitTasks.inspect(context, fullScreen));

        // An embeddable upstream build wins over the WELT one that runs only full screen.
        OpenHeadUnit upstream = OpenHeadUnit.install(OpenHeadUnit.UPSTREAM,
                OpenHeadUnit.Build.HANDOFF);
        OpenHeadUnitSession.Target handoff = OpenHeadUnitSession.find(context);
        assertEquals(upstream.handoff, handoff.projection);
        RunningTasks.open(upstream.handoff);
        // A running handoff task counts as EMBEDDED. Moved to the background it is CLEAR again,
        // and with the projection also open it is SEPARATE.
        assertEquals(OpenHeadUnitTasks.State.EMBEDDED, OpenHeadUnitTasks.inspect(context, handoff));
        RunningTasks.background(upstream.handoff);
        assertEquals(OpenHeadUnitTasks.State.CLEAR, OpenHeadUnitTasks.inspect(context, handoff));
        RunningTasks.open(upstream.handoff);
        RunningTasks.open(upstream.projection);
        assertEquals(OpenHeadUnitTasks.State.SEPARATE, OpenHeadUnitTasks.inspect(context, handoff));
        // Without GET_TASKS the task list cannot be read, and inspect reports UNAVAILABLE instead
        // of guessing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.GET_TASKS);
        assertEquals(OpenHeadUnitTasks.State.UNAVAILABLE,
                OpenHeadUnitTasks.inspect(context, handoff));

        // A windowed build in standard launch mode has no task to conflict with.
        OpenHeadUnit.install(OpenHeadUnit.Build.WINDOWED);
        assertEquals(OpenHeadUnitTasks.State.CLEAR,
                OpenHeadUnitTasks.inspect(context, OpenHeadUnitSession.find(context)));
    }

    /** Maps a state reply: code, action, connected, state, then further key-value pairs. */
    private static String state(int code, String action, Object connected, String state,
            Object... more) throws Exception {
        // ok is always true here. connected is typed Object so a test can send a string and see it
        // rejected.
        JSONObject reply = new JSONObject().put("ok", true).put("action", action)
                .put("connected", connected).put("state", state);
        // more is read as alternating String keys and values, e.g. "wifiMode", "NATIVE".
        for (int i = 0; i < more.length; i += 2) reply.put((String) more[i], more[i + 1]);
        return OpenHeadUnitSession.readReply(code, reply.toString()).name();
    }

    private static void idle(long ms) {
        // Advances the main looper clock by ms and runs what falls due; this is how the app's
        // delayed reply and the session timeout race.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MainActivity activity() {
        // Read on each call, so after recreate the helpers look at whatever unit.activity now
        // holds.
        return unit.activity.get();
    }

    private DashboardView dashboard() {
        return LauncherViews.dashboard(activity());
    }

    private static List<ActivityManager.RunningTaskInfo> runningTasks() {
        // Asks for at most 100 tasks, far more than these tests open.
        return ((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(100);
    }

    /** The dashboard's tab button for the navigation tab, or null without the tab. */
    private View tabButton() {
        // Matched by prefix on content description or text, so a longer description that starts
        // with the tab name still counts.
        return find(dashboard(), View.class, "Навигация");
    }

    private void openTab() {
        tabButton().performClick();
        // A zero-second run drains the work the click posted, so the panel is attached before
        // callers search for it.
        unit.run(Duration.ofSeconds(0));
    }

    /** Opens the tab and lets seconds pass; returns its panel of type. */
    private <T extends View> T tab(Class<T> type, int seconds) {
        openTab();
        unit.run(Duration.ofSeconds(seconds));
        // Returns null if the tab shows a panel of another type.
        return first(dashboard(), type);
    }

    /** Opens settings and NAVIGATION in the V2 menu; returns the navigation panel's views. */
    private View openNavigationSettings() {
        // openSetting taps the item and idles the looper, so latest() is already the navigation
        // dialog the item opened.
        openSetting(activity(), SettingsMenuV2.Item.NAVIGATION);
        return content(latest());
    }
}
