/*
 * Stand-in for the Waze app (package com.waze) on the head unit: its exported launch activity, in a
 * build that allows embedding in another window or in one that runs only full screen. An intent
 * the launcher starts for it opens Waze in a task of its own (RunningTasks).
 */
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import org.robolectric.RuntimeEnvironment;

public final class Waze {
    public static final String PACKAGE = "com.waze";
    public static final ComponentName LAUNCH =
            new ComponentName(PACKAGE, "com.waze.FreeMapAppActivity");
    /** ActivityInfo flag of the Android 6 head unit: the activity may run in another's window. */
    static final int FLAG_ALLOW_EMBEDDED = 0x80000000;

    private Waze() {}

    /** Installs Waze; embeddable chooses the build whose launch activity allows embedding. */
    public static void install(boolean embeddable) throws PackageManager.NameNotFoundException {
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = PACKAGE;
        application.enabled = true;
        ActivityInfo launch = new ActivityInfo();
        launch.packageName = PACKAGE;
        launch.name = LAUNCH.getClassName();
        launch.applicationInfo = application;
        launch.exported = true;
        launch.enabled = true;
        launch.taskAffinity = PACKAGE;
        launch.flags = embeddable ? FLAG_ALLOW_EMBEDDED : 0;
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = application;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        // Added on its own, as Robolectric keeps intent filters only for activities added so.
        shadowOf(pm).addOrUpdateActivity(launch);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(LAUNCH, main);
    }

    /** Runs an intent started for Waze: its activity opens in a task of its own. */
    public static void start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null && PACKAGE.equals(component.getPackageName())) {
            RunningTasks.open(component);
        }
    }
}
