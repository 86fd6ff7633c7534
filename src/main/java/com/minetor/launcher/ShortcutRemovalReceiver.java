/*
 * Clears every shortcut slot, stored in the "ui" preferences, whose app belongs to a package that
 * was just uninstalled; removals flagged with EXTRA_REPLACING, as during an update, are ignored.
 */
package com.minetor.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class ShortcutRemovalReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        removeIfUninstalled(context.getSharedPreferences("ui", Context.MODE_PRIVATE), intent);
    }

    /**
     * Returns whether cleanup ran; the package name is the scheme-specific part of the intent's
     * data URI.
     */
    static boolean removeIfUninstalled(SharedPreferences prefs, Intent intent) {
        if (!Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) || intent.getData() == null
                || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return false;
        }
        ShortcutArtworkCache.removePackage(prefs, intent.getData().getSchemeSpecificPart());
        return true;
    }
}
