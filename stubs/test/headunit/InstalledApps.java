/*
 * Stand-in for the apps installed on the head unit and for its package installer. install puts an
 * app into Robolectric's package manager with one launcher activity, its label and its icon, as
 * the launcher's app picker and shortcut slots read them; uninstall removes it and then sends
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
        ShadowPackageManager packages = packages();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        packages.installPackage(info);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        activity.applicationInfo = info.applicationInfo;
        activity.icon = ICON;
        activity.exported = true;
        packages.addOrUpdateActivity(activity);
        ComponentName component = new ComponentName(packageName, activity.name);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(component, launcher);
        packages.addDrawableResolution(packageName, ICON, new ColorDrawable(iconColor));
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
