/*
 * Stand-in for the Waze app (package com.waze) on the head unit: its exported launch activity, in a
 * build that allows embedding in another window or in one that runs only full screen.
 */
package headunit;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

public final class Waze {
    public static final String PACKAGE = "com.waze";
    public static final ComponentName LAUNCH =
            new ComponentName(PACKAGE, "com.waze.FreeMapAppActivity");
    /** ActivityInfo flag of the Android 6 head unit: the activity may run in another's window. */
    static final int FLAG_ALLOW_EMBEDDED = 0x80000000;

    private Waze() {}

    /** Installs Waze; embeddable chooses the build whose launch activity allows embedding. */
    public static void install(boolean embeddable) {
        PackageInfo info = InstalledApps.packageInfo(PACKAGE);
        ActivityInfo launch = InstalledApps.activity(info.applicationInfo, LAUNCH);
        launch.taskAffinity = PACKAGE;
        launch.flags = embeddable ? FLAG_ALLOW_EMBEDDED : 0;
        InstalledApps.install(info, launch);
    }
}
