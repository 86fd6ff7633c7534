/*
 * Polls a vendor Bluetooth service on a private worker thread, every 1.8 s or every 5 s while the
 * service is missing or failing. Each poll turns link states and track metadata into a MediaState
 * that is delivered to the listener on the main thread. Public calls from any thread are queued
 * onto that worker by submit, and both polls and queued tasks run under pollLock, so policy,
 * metadata and the timing fields see one thread at a time. A generation counter, bumped by start
 * and stop, lets polls, queued tasks and main-thread posts left over from an earlier run notice
 * that they are stale and do nothing. AutoPlaybackPolicy decides when to auto-connect and
 * auto-play, fed by ignition, user controls and preferences.
 */
package com.minetor.launcher.media;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;

import com.minetor.launcher.LauncherEdition;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public final class BluetoothController {
    /**
     * Called on the main thread, and only while the generation that produced the state is still
     * current.
     */
    public interface Listener { void onMediaState(MediaState state); }

    private static final String TAG = "WeltBluetooth";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final SharedPreferences prefs;
    private final Listener listener;
    private final VendorBluetoothApi api = new VendorBluetoothApi();
    /**
     * The policy's clock starts at construction time, in elapsedRealtime milliseconds.
     */
    private final AutoPlaybackPolicy policy = new AutoPlaybackPolicy(SystemClock.elapsedRealtime());
    private final Object pollLock = new Object();
    private HandlerThread thread;
    private Handler worker;
    private volatile boolean started;
    /**
     * Incremented on every start and stop; captured copies compared through isCurrent let stale
     * work bail out.
     */
    private volatile int generation;
    /**
     * Generation of the task now running under pollLock; publish stamps main-thread posts with it.
     */
    private int operationGeneration;
    private volatile MediaState latest;
    /**
     * Set only by publish, and non-empty only while the sco or hfp state read 2; cleared by stop.
     */
    private volatile String connectedPhoneAddress = "";
    private volatile boolean autoPlay;
    private volatile boolean autoConnect;
    /**
     * Follows ignition once it is known, and starts true so automation works before any ignition
     * report.
     */
    private boolean automationAllowed = true;
    private boolean ignitionKnown, ignitionOn, importedStock;
    private int enableAttempts;
    /**
     * Starting at -10000 means the 10000, 1100 and 2400 ms gaps count as already elapsed, even
     * right after boot.
     */
    private long lastEnableAt = -10000L, lastControlAt = -10000L, lastMetadataAt = -10000L;
    /**
     * explicitConnectUntil opens a 90 s window after connectLastPhone in which connecting is
     * allowed even when auto-connect or ignition would forbid it.
     */
    private long noticeUntil, explicitConnectUntil;
    private String notice = "", cachedAddress = "", phoneName = "";
    private Bundle metadata;

    public BluetoothController(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.prefs = context.getSharedPreferences("welt_media", Context.MODE_PRIVATE);
        autoPlay = prefs.getBoolean("auto_play", true);
        autoConnect = prefs.getBoolean("auto_connect", true);
        // Only preferences are applied here; the first poll reapplies them combined with
        // automationAllowed.
        policy.setEnabled(autoPlay);
        policy.setAutoConnectEnabled(autoConnect);
    }

    public synchronized void start() {
        if (started) return;
        started = true;
        final int gen = ++generation;
        thread = new HandlerThread("WeltBluetooth");
        thread.start();
        final Handler h = new Handler(thread.getLooper());
        worker = h;
        // The runnable reposts itself. Its initialized flag belongs to this start, so each start
        // applies the combined flags once.
        h.post(new Runnable() { private boolean initialized;
            @Override public void run() {
                if (!isCurrent(gen)) return;
                long delay = 1800L;
                synchronized (pollLock) {
                    // Checked again under the lock, because stop does not take pollLock and may
                    // have run while this task waited.
                    if (!isCurrent(gen)) return;
                    operationGeneration = gen;
                    if (!initialized) {
                        policy.setEnabled(autoPlay && automationAllowed);
                        policy.setAutoConnectEnabled(autoConnect && automationAllowed);
                        initialized = true;
                    }
                    try {
                        if (!api.available()) {
                            publishUnavailable("Служба Bluetooth недоступна");
                            delay = 5000L;
                        } else readAndAutomate();
                    } catch (Exception e) { failed(e); delay = 5000L; }
                }
                // Reposting only while current; together with stop's removeCallbacksAndMessages
                // this ends the loop.
                if (isCurrent(gen)) h.postDelayed(this, delay);
            }});
    }

    public synchronized void stop() {
        // Bumping generation invalidates tasks that are already running or past the callback
        // removal.
        started = false; connectedPhoneAddress = ""; generation++;
        if (worker != null) worker.removeCallbacksAndMessages(null);
        if (thread != null) thread.quitSafely();
        // Clearing main-thread posts keeps queued listener callbacks from firing after stop.
        worker = null; thread = null; main.removeCallbacksAndMessages(null);
    }

    /**
     * Null until the first publish.
     */
    public MediaState getState() { return latest; }
    /** Возвращает телефон только если актуальный опрос видит живое подключение. */
    public String getConnectedPhoneAddress() { return started ? connectedPhoneAddress : ""; }
    public boolean isAutoPlay() { return autoPlay; }
    public boolean isAutoConnect() { return autoConnect; }

    public void setAutoPlay(final boolean value) {
        autoPlay = value; prefs.edit().putBoolean("auto_play", value).apply();
        // The policy is changed on the worker to keep it single-threaded. When stopped, submit
        // drops the task, but the saved preference is applied by the next start.
        submit(new Runnable() { @Override public void run() { policy.setEnabled(value && automationAllowed); } });
    }

    public void setAutoConnect(final boolean value) {
        autoConnect = value; prefs.edit().putBoolean("auto_connect", value).apply();
        submit(new Runnable() { @Override public void run() { policy.setAutoConnectEnabled(value && automationAllowed); } });
    }

    public void setAutomatic(boolean value) { setAutoPlay(value); setAutoConnect(value); }
    public boolean isAutomatic() { return autoPlay && autoConnect; }
    public String getPreferredPhone() { return prefs.getString("last_phone", ""); }

    public void setPreferredPhone(String address) {
        final String clean = normalizeAddress(address);
        if (clean.length() == 0) throw new IllegalArgumentException("Invalid Bluetooth address");
        prefs.edit().putString("last_phone", clean).apply();
        // Resetting restarts the policy's timing so the new phone is tried promptly.
        submit(new Runnable() { @Override public void run() { policy.reset(SystemClock.elapsedRealtime()); } });
    }

    public void onIgnitionChanged(final boolean on) {
        submit(new Runnable() { @Override public void run() {
            // Repeated values are ignored. The first report sets ignitionKnown without counting as
            // a rising edge.
            if (ignitionKnown && ignitionOn == on) return;
            boolean rising = ignitionKnown && !ignitionOn && on;
            ignitionKnown = true; ignitionOn = on; automationAllowed = on;
            if (!on) explicitConnectUntil = 0L;
            policy.setEnabled(autoPlay && on);
            policy.setAutoConnectEnabled(autoConnect && on);
            if (on) {
                policy.reset(SystemClock.elapsedRealtime()); enableAttempts = 0;
                // The manual marker is cleared only on an off-to-on change, so a marker survives a
                // start where ignition is already on.
                if (rising) prefs.edit().remove("manual_address").remove("manual_elapsed").apply();
            }
        }});
    }

    public void connectLastPhone() {
        submit(new Runnable() { @Override public void run() {
            try {
                if (!api.available()) { message("Служба Bluetooth недоступна"); return; }
                // enableAttempts is reset so the poll may again try enabling the adapter up to
                // three times.
                policy.reset(SystemClock.elapsedRealtime()); explicitConnectUntil = SystemClock.elapsedRealtime() + 90000L; enableAttempts = 0;
                // A state of 10 matches BluetoothAdapter.STATE_OFF. Then only enable is called;
                // the poll connects once the adapter is on while the window lasts.
                if (api.state(1) == BluetoothAdapter.STATE_OFF) { api.enable(); message("Включение Bluetooth…"); }
                else connect(true);
            } catch (Exception e) { failed(e); }
        }});
    }

    public void previous() { control(137); }
    public void next() { control(136); }
    public void togglePlayback() { submit(new Runnable() { @Override public void run() {
        // Reads the last published state: 133 when it shows playing, 134 otherwise, including when
        // nothing is published yet.
        MediaState s = latest; sendControl(s != null && s.playing ? 133 : 134);
    }}); }

    private void control(final int action) { submit(new Runnable() { @Override public void run() { sendControl(action); } }); }

    private void sendControl(int action) {
        // Called before any check, so even a rejected or debounced press counts as user control.
        policy.userControlled();
        try {
            if (!api.available() || api.state(49) != 2 || api.state(65) != 2) { message("Сначала подключите телефон"); return; }
            // The debounce is shared with auto-play, which also sets lastControlAt. A press 800 ms
            // after an auto-play is dropped.
            long now = SystemClock.elapsedRealtime(); if (now - lastControlAt < 1100L) return;
            // Action 133 stores the current address and time. Polls then keep calling
            // userControlled while that phone stays media-connected.
            if (action == 133) prefs.edit().putString("manual_address", cachedAddress).putLong("manual_elapsed", now).apply();
            else if (action == 134) {
                prefs.edit().remove("manual_address").remove("manual_elapsed").apply();
                // The marker is removed before the call check, so a 134 during a call still clears
                // it.
                if (api.callActive()) { message("Музыка после завершения звонка"); return; }
            }
            // Resetting lastMetadataAt makes the next poll refetch metadata to reflect the
            // command.
            lastControlAt = now; if (!api.action(action, null)) message("Телефон не принял команду"); lastMetadataAt = -10000L;
        } catch (Exception e) { failed(e); }
    }

    /**
     * Falls back to launching the vendor app and returns false if neither activity starts.
     */
    public boolean openPairing() {
        try { context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true; }
        catch (Exception ignored) {
            try {
                Intent i = context.getPackageManager().getLaunchIntentForPackage("com.yftech.btphone");
                if (i != null) { context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true; }
            } catch (Exception e) { Log.w(TAG, "Native Bluetooth UI unavailable"); }
            return false;
        }
    }

    /**
     * Drops the task when stopped. Otherwise it is tagged with the current generation, runs under
     * pollLock, and sets operationGeneration so a publish from inside the task is accepted.
     */
    private synchronized void submit(Runnable task) { if (started && worker != null) { final int g = generation; worker.post(new Runnable() { public void run() { synchronized (pollLock) { if (isCurrent(g)) { operationGeneration = g; task.run(); } } } }); } }
    private boolean isCurrent(int g) { return started && generation == g; }

    private void readAndAutomate() throws Exception {
        long now = SystemClock.elapsedRealtime(); int adapterState = api.state(1), hfp = api.state(49), a2dp = api.state(65), sco = api.state(21);
        boolean media = hfp == 2 && a2dp == 2, busy = hfp == 1 || a2dp == 1 || sco == 1;
        // The address comes from info(49) when hfp is 2, else info(17) when sco is 2, else
        // info(65).
        String address = normalizeAddress(api.info(hfp == 2 ? 49 : (sco == 2 ? 17 : 65)));
        // Any phone seen connected on one of these links becomes the preferred phone.
        if (address.length() > 0 && (hfp == 2 || sco == 2 || a2dp == 2) && !address.equals(getPreferredPhone()))
            prefs.edit().putString("last_phone", address).apply();
        // When the address changes, the name is refetched and old metadata is dropped, so one
        // phone's track never shows under another.
        if (!address.equals(cachedAddress)) { cachedAddress = address; phoneName = address.length() == 0 ? "" : clean(api.name(address)); metadata = null; lastMetadataAt = -10000L; }
        if (!media) metadata = null;
        // Metadata is fetched at most every 2400 ms while media is up.
        if (media && now - lastMetadataAt >= 2400L) { metadata = api.metadata(); lastMetadataAt = now; }
        int play = metadata == null ? -1 : metadata.getInt("playState", -1);
        boolean call = api.callActive();
        policy.observe(media, play == 1, now);
        String manualAddress = prefs.getString("manual_address", "");
        long manualAt = prefs.getLong("manual_elapsed", -1L);
        // elapsedRealtime restarts at boot, so a stored time above now belongs to an earlier boot
        // and is ignored.
        if (media && address.equals(manualAddress) && manualAt >= 0L && now >= manualAt) policy.userControlled();
        // The marker is cleared once no link reads connected or connecting.
        if (!media && hfp == 0 && sco == 0 && manualAddress.length() > 0) prefs.edit().remove("manual_address").remove("manual_elapsed").apply();
        // Tried once per instance while no preferred phone is stored.
        if (!importedStock && getPreferredPhone().length() == 0) { importedStock = true; importStockLastPhone(); }
        // stop can run during the vendor calls above; if it has, automation and publishing are
        // skipped.
        if (!isCurrent(operationGeneration)) return;
        boolean owner = LauncherEdition.ownsAutomation(context);
        policy.setEnabled(autoPlay && automationAllowed && owner);
        boolean allowConnect = (autoConnect && automationAllowed && owner) || now < explicitConnectUntil;
        policy.setAutoConnectEnabled(allowConnect);
        if (media) explicitConnectUntil = 0L;
        // At most three enable attempts, 10 s apart. ignition on and connectLastPhone reset the
        // count.
        if (allowConnect && adapterState == BluetoothAdapter.STATE_OFF && enableAttempts < 3 && now - lastEnableAt >= 10000L) { api.enable(); lastEnableAt = now; enableAttempts++; }
        boolean hasPhone = getPreferredPhone().length() > 0;
        if (adapterState == BluetoothAdapter.STATE_ON && policy.shouldConnect(hasPhone, busy, now)) { policy.connectAttempted(now); connect(false); }
        // Only play states 0 to 4 count as known to the policy.
        if (policy.shouldPlay(call, play >= 0 && play <= 4, now)) {
            policy.playAttempted(now); lastControlAt = now;
            if (!api.action(134, null)) message("Запуск ожидает аудиофокус");
        }
        String label = call ? "Телефонный разговор" : (media ? "Bluetooth подключён" : (adapterState == BluetoothAdapter.STATE_OFF ? "Bluetooth выключен" : (busy ? "Подключение к телефону…" : (hasPhone ? "Телефон не подключён" : "Удерживайте Bluetooth для выбора телефона"))));
        String shownNotice = noticeUntil > now ? notice : label;
        // The phone address is published only while sco or hfp reads 2.
        publish(new MediaState(true, media, busy, play, call, string("title"), string("artist"), string("album"), phoneName, number("curPostionTime"), number("totalTime"), now, shownNotice), (sco == 2 || hfp == 2) ? address : "");
    }

    private void connect(boolean explicit) throws Exception {
        int hfp = api.state(49), a2dp = api.state(65), sco = api.state(21);
        // Both links up ends here. A phone with only some links up gets the missing link requested
        // on its own address.
        if (hfp == 2 && a2dp == 2) { message("Bluetooth подключён"); return; }
        String address = normalizeAddress(api.info(hfp == 2 ? 49 : 17));
        if (address.length() > 0 && (hfp == 2 || sco == 2)) {
            if (hfp != 2 && hfp != 1) api.action(97, address);
            else if (hfp == 2 && a2dp != 2 && a2dp != 1) api.action(129, address);
            message("Подключение аудио…"); return;
        }
        String preferred = getPreferredPhone();
        if (preferred.length() == 0) { importStockLastPhone(); preferred = getPreferredPhone(); }
        // Without a preferred phone, only an explicit request explains why nothing happens.
        if (preferred.length() == 0) { if (explicit) message("Удерживайте Bluetooth для выбора телефона"); return; }
        // A link still reading 1 means a connect is in progress, so no second request is sent.
        if (hfp == 1 || a2dp == 1 || sco == 1) return;
        if (api.bondState(preferred) != 2) { message("Выберите сопряжённый телефон в Bluetooth"); return; }
        if (api.action(7, preferred)) message("Подключение к телефону…"); else message("Повтор подключения к телефону…");
    }

    private void importStockLastPhone() {
        String[] files = { "/data/data/com.nforetek.bt/shared_prefs/nFore_Service.xml", "/data/user/0/com.nforetek.bt/shared_prefs/nFore_Service.xml", "/data/data/com.yftech.btservice/shared_prefs/BtService.xml" };
        for (String path : files) {
            // Unreadable files and files over 64 KiB are skipped.
            File file = new File(path); if (!file.canRead() || file.length() > 65536L) continue;
            FileInputStream in = null;
            try { in = new FileInputStream(file); XmlPullParser p = Xml.newPullParser(); p.setInput(in, "UTF-8");
                for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next())
                    if (e == XmlPullParser.START_TAG && "string".equals(p.getName()) && "auto_connect_address".equals(p.getAttributeValue(null, "name"))) {
                        // The first valid address found wins and stops the search. Parse errors
                        // just move on to the next file.
                        String address = normalizeAddress(p.nextText()); if (address.length() > 0) { prefs.edit().putString("last_phone", address).apply(); return; }
                    }
            } catch (Exception ignored) { } finally { try { if (in != null) in.close(); } catch (Exception ignored) { } }
        }
    }

    private String string(String key) { return metadata == null ? "" : clean(metadata.getString(key)); }
    private long number(String key) { return metadata == null ? 0L : Math.max(0L, metadata.getLong(key, 0L)); }
    /**
     * Null becomes empty, and values starting with either listed prefix are dropped as empty.
     */
    private static String clean(String s) { if (s == null) return ""; s = s.trim(); return s.startsWith("正在") || s.startsWith("加载") ? "" : s; }
    /**
     * " aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF". Dash-separated or short forms, and the
     * all-zero address, return "".
     */
    public static String normalizeAddress(String address) {
        if (address == null) return ""; address = address.trim().toUpperCase(Locale.US);
        return !address.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}") || "00:00:00:00:00:00".equals(address) ? "" : address;
    }
    /**
     * The notice replaces the status label for 5 s.
     */
    private void message(String s) { notice = s; noticeUntil = SystemClock.elapsedRealtime() + 5000L; }
    private void failed(Exception e) {
        Log.w(TAG, "Vendor Bluetooth unavailable: " + e.getClass().getSimpleName()); api.clear(); metadata = null;
        publishUnavailable(e instanceof SecurityException ? "Нет доступа к штатному Bluetooth" : "Служба Bluetooth недоступна");
    }
    private void publishUnavailable(String s) { publish(new MediaState(false, false, false, -1, false, "", "", "", "", 0L, 0L, SystemClock.elapsedRealtime(), s), ""); }
    private void publish(final MediaState state, final String addr) {
        // publish is stamped with the generation of the running task, and the listener call
        // rechecks it on the main thread.
        final int g = operationGeneration;
        if (!isCurrent(g)) return;
        latest = state; connectedPhoneAddress = addr;
        main.post(new Runnable() { public void run() { if (started && generation == g && listener != null) listener.onMediaState(state); } });
    }
}
