/*
 * Stand-in for the apps installed on the head unit and for its package installer. install puts an
 * app into Robolectric's package manager with one launcher activity, its label and its icon, as
 * the launcher's app picker and shortcut slots read them (the other app stand-ins install their
 * own package entries and launcher activities the same way); uninstall removes it and then sends
 * PACKAGE_REMOVED as Android does, to the running receivers and to the receivers the manifests
 * declare (Robolectric registers those by action only, so a "package:" broadcast would miss them).
 */
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public final class InstalledApps {
    /** The icon resource id each app's launcher activity names. */
    private static final int ICON = 0x7f020001;

    private InstalledApps() {}

    /** Installs packageName with the launcher activity packageName.Main; returns its component. */
    public static ComponentName install(String packageName, String label, int iconColor) {
        PackageInfo info = packageInfo(packageName);
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        ActivityInfo activity = activity(info.applicationInfo,
                new ComponentName(packageName, packageName + ".Main"));
        activity.icon = ICON;
        ComponentName component = install(info, activity);
        packages().addDrawableResolution(packageName, ICON, new ColorDrawable(iconColor));
        return component;
    }

    /** A package entry for packageName, with its application. */
    public static PackageInfo packageInfo(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        return info;
    }

    /** An exported activity of application. */
    public static ActivityInfo activity(ApplicationInfo application, ComponentName name) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = name.getPackageName();
        activity.name = name.getClassName();
        activity.applicationInfo = application;
        activity.exported = true;
        return activity;
    }

    /** Installs the package info with launcher as its launcher activity; returns its component. */
    public static ComponentName install(PackageInfo info, ActivityInfo launcher) {
        ShadowPackageManager packages = packages();
        packages.installPackage(info);
        // Added on its own, as Robolectric keeps intent filters only for activities added so.
        packages.addOrUpdateActivity(launcher);
        ComponentName component = new ComponentName(launcher.packageName, launcher.name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(component, filter);
        return component;
    }

    /** Uninstalls packageName and broadcasts the removal. */
    public static void uninstall(String packageName) {
        Context context = RuntimeEnvironment.getApplication();
        packages().deletePackage(packageName);
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.fromParts("package", packageName, null));
        context.sendBroadcast(removed);
        for (ResolveInfo receiver : context.getPackageManager()
                .queryBroadcastReceivers(removed, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name)
                        .getDeclaredConstructor().newInstance()).onReceive(context, removed);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static ShadowPackageManager packages() {
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        return shadowOf(manager);
    }
}
