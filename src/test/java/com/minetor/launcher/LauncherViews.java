package com.minetor.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.minetor.launcher.vehicle.VehicleState;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Finds what the launcher shows and reaches what it keeps, for the tests. */
final class LauncherViews {
    private LauncherViews() {}

    /** root and the views under it that are of type, in layout order (depth first). */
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

    /** The first view of type under root, or null. */
    static <T extends View> T first(View root, Class<T> type) {
        List<T> found = all(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The first view of type under root whose content description or text starts with label, or
     * null.
     */
    static <T extends View> T find(View root, Class<T> type, String label) {
        for (T view : all(root, type)) {
            if (starts(view.getContentDescription(), label)
                    || view instanceof TextView && starts(((TextView) view).getText(), label)) {
                return view;
            }
        }
        return null;
    }

    /** As find, for a view that must be there. */
    static <T extends View> T view(View root, Class<T> type, String label) {
        T found = find(root, type, label);
        if (found == null) throw new AssertionError("No view «" + label + "»");
        return found;
    }

    private static boolean starts(CharSequence said, String label) {
        return said != null && said.toString().startsWith(label);
    }

    /** The view of type whose text is exactly text. */
    static <T extends TextView> T text(View root, Class<T> type, String text) {
        for (T view : all(root, type)) {
            if (text.contentEquals(view.getText())) return view;
        }
        throw new AssertionError("No «" + text + "»");
    }

    /** The texts of the shown, non-empty text views under root, in layout order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : all(root, TextView.class)) {
            if (view.isShown() && view.getText().length() > 0) texts.add(view.getText().toString());
        }
        return texts;
    }

    /** The strings a view draws with drawText, one a line. */
    static String drawn(View view) {
        StringBuilder out = new StringBuilder();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()),
                Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap) {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                out.append(text).append('\n');
            }
        });
        return out.toString();
    }

    static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    static View content(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    static DashboardView dashboard(MainActivity activity) {
        return first(activity.getWindow().getDecorView(), DashboardView.class);
    }

    /** The content description of the dashboard's view that label describes. */
    static String described(MainActivity activity, String label) {
        return String.valueOf(view(dashboard(activity), View.class, label).getContentDescription());
    }

    /** Clicks the dashboard's view that label describes. */
    static void tap(MainActivity activity, String label) {
        view(dashboard(activity), View.class, label).performClick();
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

    /** Whole pixels for dp, as the launcher converts its insets. */
    static int px(MainActivity activity, int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density);
    }

    /** Opens the V2 settings menu, taps item and runs what that posted. */
    static void openSetting(MainActivity activity, SettingsMenuV2.Item item) {
        activity.action("settings");
        latest().findViewById(R.id.settings_groups).findViewWithTag(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static VehicleState driving(double kmh) {
        VehicleState state = new VehicleState();
        state.speedKmh = kmh;
        return state;
    }

    static SharedPreferences ui() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0);
    }

    static SharedPreferences media() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("welt_media", 0);
    }
}
