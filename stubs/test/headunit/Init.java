/*
 * Stand-in for init on the head unit as the launcher reaches it through the hidden
 * android.os.SystemProperties: a shadow that extends Robolectric's, so every other property keeps
 * working. Writing ctl.start or ctl.restart with the value adbd makes init start or restart its
 * adbd service, and init.svc.adbd shows the service's state. init takes a command up
 * CONTROL_DELAY_MS after the write. A start leaves "stopped" until the daemon runs; a restart ends
 * the running daemon and shows "restarting"; TRANSITION_MS after the command init runs a new adbd
 * and shows "running". A daemon that exits is restarted the same way; one that cannot be run
 * (adbdMissing) leaves the service "stopped". The daemon is a real process named adbd (a link
 * named adbd to sleep, which ends by itself after ADBD_LIFETIME_S), so it appears in /proc with
 * comm adbd, and each start gives it a new PID. Commands take effect as the simulated clock
 * (SystemClock) passes, seen on each access.
 */
package headunit;

import android.os.SystemClock;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemProperties;

@Implements(className = "android.os.SystemProperties", isInAndroidSdk = false)
public class Init extends ShadowSystemProperties {
    public static final long CONTROL_DELAY_MS = 50L, TRANSITION_MS = 300L;
    static final int ADBD_LIFETIME_S = 120;
    private static final String ADBD_STATE = "init.svc.adbd";

    /** Whether the adbd executable is missing, so init cannot run the daemon. */
    public static volatile boolean adbdMissing;
    private static String adbdState = "stopped";
    /** When a pending restart ends the daemon and when a pending start runs it (simulated clock). */
    private static long stopAt = Long.MAX_VALUE, startAt = Long.MAX_VALUE;
    private static Process adbd;
    private static Path adbdLink;

    @Implementation
    protected static String native_get(String key) { return native_get(key, ""); }

    @Implementation
    protected static String native_get(String key, String def) {
        if (ADBD_STATE.equals(key)) return adbdState();
        return ShadowSystemProperties.native_get(key, def);
    }

    @Implementation
    protected static void native_set(String key, String value) {
        if (("ctl.start".equals(key) || "ctl.restart".equals(key)) && "adbd".equals(value)) {
            control(key.equals("ctl.restart"));
        } else {
            ShadowSystemProperties.native_set(key, value);
        }
    }

    /** The state init shows in init.svc.adbd. */
    public static synchronized String adbdState() {
        advance();
        return adbdState;
    }

    /** The PID of the running adbd process, or null. */
    public static synchronized String adbdPid() {
        advance();
        return adbd != null && adbd.isAlive() ? String.valueOf(adbd.pid()) : null;
    }

    private static synchronized void control(boolean restart) {
        advance();
        long now = SystemClock.elapsedRealtime();
        if (restart) {
            stopAt = now + CONTROL_DELAY_MS;
            startAt = now + TRANSITION_MS;
        } else if ("stopped".equals(adbdState) && startAt == Long.MAX_VALUE) {
            startAt = now + TRANSITION_MS;
        }
    }

    private static void advance() {
        long now = SystemClock.elapsedRealtime();
        if ("running".equals(adbdState) && (adbd == null || !adbd.isAlive())
                && startAt == Long.MAX_VALUE) {
            adbdState = "restarting";
            startAt = now + TRANSITION_MS;
        }
        if (now >= stopAt) {
            stopAt = Long.MAX_VALUE;
            stopDaemon();
            adbdState = "restarting";
        }
        if (now < startAt) return;
        startAt = Long.MAX_VALUE;
        try {
            if (adbdMissing) throw new IOException("No adbd executable");
            adbd = new ProcessBuilder(link().toString(), String.valueOf(ADBD_LIFETIME_S))
                    .redirectErrorStream(true).start();
            adbdState = "running";
        } catch (IOException failed) {
            adbd = null;
            adbdState = "stopped";
        }
    }

    private static void stopDaemon() {
        if (adbd == null) return;
        adbd.destroy();
        try {
            adbd.waitFor(2, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        adbd = null;
    }

    /** The adbd executable: a link named adbd to the system's sleep, made once per sandbox. */
    private static Path link() throws IOException {
        if (adbdLink == null) {
            Path dir = Files.createTempDirectory("headunit-init");
            File sleep = new File("/bin/sleep").exists() ? new File("/bin/sleep")
                    : new File("/usr/bin/sleep");
            adbdLink = Files.createSymbolicLink(dir.resolve("adbd"), sleep.toPath());
            // The last daemon ends with the test run.
            Runtime.getRuntime().addShutdownHook(new Thread(Init::boot));
            // Deleted in reverse order: the link, then its directory.
            dir.toFile().deleteOnExit();
            adbdLink.toFile().deleteOnExit();
        }
        return adbdLink;
    }

    /**
     * init as the head unit boots: adbd stopped, and a daemon left from an earlier boot ended
     * (Robolectric runs no resetter of a project shadow; the other properties it resets itself).
     */
    public static synchronized void boot() {
        stopDaemon();
        adbdMissing = false;
        adbdState = "stopped";
        stopAt = Long.MAX_VALUE;
        startAt = Long.MAX_VALUE;
    }
}
