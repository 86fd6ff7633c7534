/*
 * Robolectric tests that pin down four launcher rules in isolation: the rows of the app-picker
 * adapter, the per-slot shortcut artwork cache kept in shared preferences, the validation applied
 * when alert preferences are read, and the column layout of the settings menu at different screen
 * widths. Each subject is built directly from the application context or from a freshly built
 * activity. The head unit is never started here. The helpers texts and rows reduce views to plain
 * lists, so each assertion compares a whole row or a whole menu at once.
 */
package com.minetor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import com.minetor.launcher.vehicle.AlertConfig;
import headunit.InstalledApps;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherRulesTest {
    /**
     * Robolectric's application context, used for both the package manager queries and the shared
     * preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Collects the text of every TextView that LauncherViews.all finds in the row, in the order it
     * returns them. A view that is not VISIBLE yields "-", so a hidden subtitle still shows up in
     * the compared list, as in ["Навигатор", "-"].
     */
    private static List<String> texts(View row) {
        List<String> texts = new ArrayList<>();
        for (TextView text : LauncherViews.all(row, TextView.class)) {
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "-");
        }
        return texts;
    }

    @Test public void appPickerRows() {
        InstalledApps.install("com.example.navigator", "Навигатор", Color.BLUE);
        // An empty label is installed on purpose, so the adapter's fallback to the package name
        // can be checked.
        InstalledApps.install("com.example.nameless", "", Color.RED);
        List<ResolveInfo> apps = new ArrayList<>();
        // Keeps only the two com.example. packages installed above, so the counts below do not
        // depend on any other launcher activities.
        for (ResolveInfo app : context.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            if (app.activityInfo.packageName.startsWith("com.example.")) apps.add(app);
        }
        // Sorting by package name puts "nameless" before "navigator" ('m' < 'v' at the third
        // letter). That fixes apps[0] as nameless and apps[1] as navigator.
        apps.sort((a, b) -> a.activityInfo.packageName.compareTo(b.activityInfo.packageName));
        AppPickerAdapter picker = new AppPickerAdapter(context, apps);
        // Three rows means a clear row plus two apps. Item 0 is null, and each app sits one
        // position later than in the list, so position 2 is apps[1].
        assertEquals(3, picker.getCount());
        assertNull(picker.getItem(0));
        assertSame(apps.get(1), picker.getItem(2));
        View row = picker.getView(0, null, null);
        assertEquals(List.of("Очистить ячейку", "Убрать приложение из этой ячейки"), texts(row));
        // A reused row is rebound: the label falls back to the package name, padding is reset.
        assertSame(row, picker.getView(1, row, null));
        assertEquals(List.of("com.example.nameless", "com.example.nameless"), texts(row));
        assertEquals(0, LauncherViews.first(row, ImageView.class).getPaddingLeft());
        row = picker.getView(2, null, null);
        assertEquals(List.of("Навигатор", "com.example.navigator"), texts(row));
        assertEquals(Color.BLUE, ((ColorDrawable) LauncherViews.first(row, ImageView.class)
                .getDrawable()).getColor());

        // With these two flags the adapter has no clear row. The count equals the app count,
        // positions map directly onto the list, and each row's second text view is hidden.
        AppPickerAdapter compact = new AppPickerAdapter(context, apps, true, false);
        assertEquals(2, compact.getCount());
        assertSame(apps.get(0), compact.getItem(0));
        assertEquals(List.of("Навигатор", "-"), texts(compact.getView(1, null, null)));
    }

    @Test public void shortcutArtworkKeys() {
        SharedPreferences prefs = LauncherViews.ui();
        ShortcutArtworkCache cache = new ShortcutArtworkCache(context, prefs);
        String radio = "com.example.radio/com.example.radio.Main";
        String maps = "com.example.maps/com.example.maps.Main";
        // Saving stores the component string under the key shortcut_art_ plus the slot number, and
        // the cached artwork is tied to that component.
        cache.save(1, radio, new ColorDrawable(Color.RED), "Радио");
        assertEquals(radio, prefs.getString("shortcut_art_1", null));
        assertEquals("Радио", cache.label(1, radio));
        // A ColorDrawable has no intrinsic size, so a width of 72 shows the cache hands back a
        // drawable of its own with a fixed size, not the one passed in.
        assertEquals(72, cache.icon(1, radio).getIntrinsicWidth());
        // Only the stored component gets its artwork back.
        assertNull(cache.label(1, maps));
        assertNull(cache.icon(1, maps));
        // A null component also gets nothing back.
        assertNull(cache.label(1, null));
        // A save without label keeps the label of the same app, not another app's.
        cache.save(1, radio, null, null);
        assertEquals("Радио", cache.label(1, radio));
        // Saving another component over the slot drops the old label and icon instead of carrying
        // them over to maps.
        cache.save(1, maps, null, null);
        assertNull(cache.label(1, maps));
        assertNull(cache.icon(1, maps));
        // Clearing the slot removes its stored component key.
        cache.clear(1);
        assertFalse(prefs.contains("shortcut_art_1"));
        // Indices 6 and -1 are rejected outright rather than returning null; the slots used in
        // this test lie within 0 to 5.
        assertThrows(IllegalArgumentException.class, () -> cache.label(6, radio));
        assertThrows(IllegalArgumentException.class, () -> cache.label(-1, radio));

        // removePackage empties every slot of that package and leaves the others.
        prefs.edit().putString("app_0", radio).putString("app_3", radio)
                .putString("app_4", maps).putString("app_5", "nonsense").commit();
        // Artwork is saved for slots 0 and 4, so that the removal can be seen to clear artwork as
        // well as the app_ keys.
        cache.save(0, radio, null, "Радио");
        cache.save(4, maps, null, "Карты");
        ShortcutArtworkCache.removePackage(prefs, "com.example.radio");
        assertFalse(prefs.contains("app_0") || prefs.contains("app_3"));
        // The artwork of a removed radio slot is gone as well.
        assertNull(cache.label(0, radio));
        assertEquals("Карты", cache.label(4, maps));
        assertEquals(maps, prefs.getString("app_4", null));
        // A value that is not a flattened component of the package is left as it is.
        assertEquals("nonsense", prefs.getString("app_5", null));
    }

    @Test public void alertPreferencesValidation() {
        // The "alerts" file starts out empty in each test, so the first read must return exactly
        // the defaults.
        SharedPreferences prefs = context.getSharedPreferences("alerts", 0);
        AlertConfig defaults = AlertConfig.defaults();
        AlertConfig config = AlertPreferences.read(prefs);
        assertEquals(defaults.firstKmh, config.firstKmh);
        assertEquals(defaults.secondRepeatSeconds, config.secondRepeatSeconds);
        assertTrue(config.battery20);

        // A threshold pair out of order reverts as a pair; each repeat reverts on its own.
        prefs.edit().putInt(AlertPreferences.FIRST_KMH, 100).putInt(AlertPreferences.SECOND_KMH, 95)
                .putInt(AlertPreferences.FIRST_REPEAT, 0)
                .putInt(AlertPreferences.SECOND_REPEAT, 20)
                .putBoolean(AlertPreferences.BATTERY_10, false).commit();
        // The thresholds 100 then 95 are out of order, so both fall back to 60 and 90. A repeat of
        // 0 falls back to 15, while the valid 20 is kept. The battery flags are read
        // independently: 10 is false, 20 keeps its default true.
        config = AlertPreferences.read(prefs);
        assertEquals(60, config.firstKmh);
        assertEquals(90, config.secondKmh);
        assertEquals(15, config.firstRepeatSeconds);
        assertEquals(20, config.secondRepeatSeconds);
        assertFalse(config.battery10);
        assertTrue(config.battery20);
        // Here 40 is valid on its own, but 301 is out of range for the second threshold, so the
        // whole pair reverts and first becomes 60. A repeat of 3601 reverts to 5.
        prefs.edit().putInt(AlertPreferences.FIRST_KMH, 40).putInt(AlertPreferences.SECOND_KMH, 301)
                .putInt(AlertPreferences.SECOND_REPEAT, 3601).commit();
        config = AlertPreferences.read(prefs);
        assertEquals(60, config.firstKmh);
        assertEquals(5, config.secondRepeatSeconds);
        // With the second threshold at 300, the 40 is accepted, so 300 is still inside the allowed
        // range.
        prefs.edit().putInt(AlertPreferences.SECOND_KMH, 300).commit();
        assertEquals(40, AlertPreferences.read(prefs).firstKmh);

        // Only the keys the alert settings own count; an unrelated key and null are both false.
        assertTrue(AlertPreferences.isAlertKey(AlertPreferences.TIRES_LOW));
        assertFalse(AlertPreferences.isAlertKey("extra_bottom_dp"));
        assertFalse(AlertPreferences.isAlertKey(null));
    }

    /** Rows of the menu's groups: the column count follows the screen width. */
    private static List<Integer> rows(SettingsMenuV2.Item[] chosen, String screen) {
        // The qualifiers must be set before the activity is built, so that the menu sees this
        // screen width.
        RuntimeEnvironment.setQualifiers(screen);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback records the chosen item in chosen[0], which lets the caller check clicks
        // after this method returns.
        SettingsMenuV2 menu = SettingsMenuV2.show(activity, 0, "", item -> chosen[0] = item);
        ViewGroup groups = LauncherViews.latest().findViewById(R.id.settings_groups);
        assertEquals(View.GONE,
                LauncherViews.latest().findViewById(R.id.settings_version).getVisibility());
        List<Integer> cells = new ArrayList<>();
        for (int i = 0; i < groups.getChildCount(); i++) {
            // Only LinearLayout children count as rows; any other children of the groups container
            // are skipped.
            if (groups.getChildAt(i) instanceof LinearLayout) {
                ViewGroup row = (ViewGroup) groups.getChildAt(i);
                // Each row is encoded as its child count, negated when the last child is a Space.
                // A lone item padded with a Space gives -2.
                cells.add(row.getChildCount() * (row.getChildAt(row.getChildCount() - 1)
                        instanceof Space ? -1 : 1));
            }
        }
        assertTrue(menu.isShowing());
        return cells;
    }

    @Test public void settingsMenuColumns() {
        SettingsMenuV2.Item[] chosen = new SettingsMenuV2.Item[1];
        // One column on a narrow screen; two on a wide one, each group's fifth item beside a
        // space.
        assertEquals(List.of(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1),
                rows(chosen, "w400dp-h800dp"));
        // Nine wide rows of 2, 2 and -2 make three groups of five items, matching the fifteen
        // single rows on the narrow screen.
        assertEquals(List.of(2, 2, -2, 2, 2, -2, 2, 2, -2), rows(chosen, "w1280dp-h720dp"));
        // The latest dialog is the wide menu from the second rows call. Clicking its CLOCK-tagged
        // view must report CLOCK and close the menu.
        View menu = LauncherViews.content(LauncherViews.latest());
        menu.findViewWithTag(SettingsMenuV2.Item.CLOCK).performClick();
        assertEquals(SettingsMenuV2.Item.CLOCK, chosen[0]);
        assertFalse(LauncherViews.latest().isShowing());
    }
}
