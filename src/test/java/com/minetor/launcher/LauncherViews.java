package com.minetor.launcher;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.minetor.launcher.vehicle.VehicleState;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Finds what the launcher shows, for the tests. */
final class LauncherViews {
    private LauncherViews() {}

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(all(group.getChildAt(i), type));
            }
        }
        return found;
    }

    static <T extends View> T first(View root, Class<T> type) {
        return all(root, type).get(0);
    }

    /** The view whose text is exactly text. */
    static TextView text(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            if (text.equals(view.getText().toString())) return view;
        }
        throw new AssertionError("no «" + text + "»");
    }

    static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    static View content(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** What shortcut slot index tells the driver, as DashboardView describes it. */
    static String slot(MainActivity activity, int index) {
        List<String> slots = new ArrayList<>();
        for (View view : all(activity.getWindow().getDecorView(), View.class)) {
            CharSequence description = view.getContentDescription();
            if (description != null && description.toString().endsWith("; удерживайте для замены")) {
                slots.add(description.toString().replace("; удерживайте для замены", ""));
            }
        }
        return slots.get(index);
    }

    static DashboardView dashboard(MainActivity activity) {
        return first(activity.getWindow().getDecorView(), DashboardView.class);
    }

    /** Whole pixels for dp, as the launcher converts its insets. */
    static int px(MainActivity activity, int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density);
    }

    /** Opens the V2 settings menu and taps item. */
    static void openSetting(MainActivity activity, SettingsMenuV2.Item item) {
        activity.action("settings");
        latest().findViewById(R.id.settings_groups).findViewWithTag(item).performClick();
    }

    static VehicleState driving(double kmh) {
        VehicleState state = new VehicleState();
        state.speedKmh = kmh;
        return state;
    }

    static SharedPreferences ui() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0);
    }
}
