/*
 * Lets the V1 and V2 packages of the launcher agree on which one runs the automation. The decision
 * uses this package's name, the package of the resolved default home activity, and the install
 * state and version of V1.
 */
package com.minetor.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/** Small guard for side-by-side installations of the V1 and V2 packages. */
public final class LauncherEdition {
    private static final String V1_PACKAGE = "com.minetor.launcher";
    private static final String V2_PACKAGE = "com.minetor.launcher.v2";
    /**
     * Lowest V1 versionCode beside which V2 may take over.
     */
    private static final int COEXISTENCE_AWARE_V1 = 15;

    private LauncherEdition() {}

    public static boolean isV2(Context context) {
        return V2_PACKAGE.equals(context.getPackageName());
    }

    /**
     * Decide whether this package owns the automation.
     * The V1 package owns it unless V2 is the default home. The V2 package
     * owns it when V1 is missing or disabled, or when V2 is the default home
     * and the installed V1 is new enough to coexist with it.
     */
    public static boolean ownsAutomation(Context context) {
        PackageManager manager = context.getPackageManager();
        ResolveInfo home = manager.resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY);
        // Any other home resolution, including none, leaves v2IsDefaultHome false.
        boolean v2IsDefaultHome = home != null && home.activityInfo != null
                && V2_PACKAGE.equals(home.activityInfo.packageName);
        // The V1 package decides from the default home alone.
        if (!isV2(context)) return !v2IsDefaultHome;
        try {
            PackageInfo legacy = manager.getPackageInfo(V1_PACKAGE, 0);
            if (legacy.applicationInfo == null || !legacy.applicationInfo.enabled) {
                return true;
            }
            // Beside an older V1 build, V2 stays inactive.
            return v2IsDefaultHome && legacy.versionCode >= COEXISTENCE_AWARE_V1;
        } catch (PackageManager.NameNotFoundException ignored) {
            return true;
        }
    }
}
