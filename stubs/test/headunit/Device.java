/*
 * Stand-in for the device identity of the head unit: Android 6.0 (API 23), model CQ1301, device
 * j6headunit, with the launcher installed as a privileged system app in /system/priv-app
 * (FLAG_SYSTEM plus the hidden privateFlags bit PRIVATE_FLAG_PRIVILEGED, 0x8). It replaces Robolectric's own identity (SDK 35,
 * model "robolectric", a plain installed app) in Build and in the launcher's ApplicationInfo;
 * Robolectric restores Build after each test.
 */
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

public final class Device {
    static final int PRIVATE_FLAG_PRIVILEGED = 0x8;

    private Device() {}

    /** Presents the head unit's identity to the launcher installed in app. */
    public static void presentHeadUnit(Application app) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        ShadowBuild.setModel("CQ1301");
        ShadowBuild.setDevice("j6headunit");
        privileged(app.getApplicationInfo());
        privileged(shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo);
    }

    private static void privileged(ApplicationInfo info) {
        info.flags |= ApplicationInfo.FLAG_SYSTEM;
        info.flags &= ~ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        info.privateFlags |= PRIVATE_FLAG_PRIVILEGED;
        info.sourceDir = "/system/priv-app/WeltLauncher/WeltLauncher.apk";
    }
}
