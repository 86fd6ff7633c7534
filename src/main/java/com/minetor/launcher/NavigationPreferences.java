/*
 * Stores whether the navigation tab is shown and which app it hosts, and builds a settings panel
 * to edit both. The tab is enabled by default, and the source counts as Waze only when the stored
 * string is exactly "waze"; a missing or other value means Open HeadUnit. The panel starts from
 * the stored values, hides the source group while the tab is off and hides the Waze note unless
 * Waze is chosen. Each edit first asks guard.mayEdit. A refused edit puts the widget back to the
 * stored value, and an accepted one writes with apply and runs changed.
 */
package com.minetor.launcher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

final class NavigationPreferences {
    private static final String ENABLED = "navigation_tab_enabled";
    private static final String SOURCE = "navigation_source";
    private static final String OPEN_HEAD_UNIT = "open_headunit";
    private static final String WAZE = "waze";

    private NavigationPreferences() {}

    static boolean isEnabled(SharedPreferences preferences) {
        return preferences.getBoolean(ENABLED, true);
    }

    static boolean isWaze(SharedPreferences preferences) {
        return WAZE.equals(preferences.getString(SOURCE, OPEN_HEAD_UNIT));
    }

    static void show(Activity activity, SharedPreferences prefs,
                     V2Dialogs.EditGuard guard, Runnable changed) {
        V2Dialogs.Panel panel = new V2Dialogs.Panel(activity,
                SettingsMenuV2.Item.NAVIGATION.label);

        ScrollView scroll = new ScrollView(activity);
        LinearLayout col = panel.column();
        scroll.addView(col);
        panel.body.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        Switch enabled = new Switch(activity);
        enabled.setText("Показывать вкладку");
        enabled.setTextColor(V2Dialogs.INK);
        enabled.setTextSize(18);
        enabled.setGravity(Gravity.CENTER_VERTICAL);
        enabled.setMinimumHeight(panel.dp(54));
        enabled.setSwitchPadding(panel.dp(12));
        enabled.setShowText(false);
        // In a ColorStateList the first matching state set wins, so the checked colour must come
        // before the empty catch-all set.
        enabled.setTrackTintList(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked}, new int[]{}
        }, new int[]{0xFF65744D, 0xFF535953}));
        enabled.setThumbTintList(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked}, new int[]{}
        }, new int[]{V2Dialogs.ACCENT, V2Dialogs.MUTED}));
        enabled.setChecked(isEnabled(prefs));
        col.addView(enabled);

        final LinearLayout sources = panel.column();
        panel.addRule(sources);
        sources.addView(panel.text("Приложение во вкладке", 16, V2Dialogs.ACCENT, true));

        RadioGroup group = new RadioGroup(activity);
        RadioButton headUnit = addSource(panel, group, "Open HeadUnit");
        final RadioButton waze = addSource(panel, group, "Waze");
        // Works by id, which is why addSource gives each button a generated id.
        group.check(isWaze(prefs) ? waze.getId() : headUnit.getId());
        sources.addView(group);

        final TextView note = panel.text(
                "Waze работает с самого ГУ. Версия 4.91.0.2 для Android 6 "
                        + "открывается на весь экран по кнопке во вкладке.",
                15, V2Dialogs.MUTED, false);
        note.setVisibility(waze.isChecked() ? View.VISIBLE : View.GONE);
        sources.addView(note);
        sources.setVisibility(enabled.isChecked() ? View.VISIBLE : View.GONE);
        col.addView(sources);

        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Putting back the stored value fires this listener again only if the checked
                // state actually changes. That second pass sets the same value, so it stops there.
                if (!guard.mayEdit()) {
                    button.setChecked(isEnabled(prefs));
                    return;
                }
                prefs.edit().putBoolean(ENABLED, checked).apply();
                sources.setVisibility(checked ? View.VISIBLE : View.GONE);
                changed.run();
            }
        });

        // Shared by both buttons and compared by identity with waze. Clicking the source already
        // stored returns early, with no write and no callback.
        View.OnClickListener selected = new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (!guard.mayEdit()) {
                    // Puts the group's selection back on the stored source after a refused click.
                    group.check((isWaze(prefs) ? waze : headUnit).getId());
                    return;
                }
                boolean useWaze = view == waze;
                if (isWaze(prefs) == useWaze) return;
                prefs.edit().putString(SOURCE,
                        useWaze ? WAZE : OPEN_HEAD_UNIT).apply();
                note.setVisibility(useWaze ? View.VISIBLE : View.GONE);
                changed.run();
            }
        };
        headUnit.setOnClickListener(selected);
        waze.setOnClickListener(selected);

        panel.show(0.70f);
    }

    /**
     * The generated id lets RadioGroup.check and single selection work for buttons that are
     * created in code.
     */
    private static RadioButton addSource(V2Dialogs.Panel panel, RadioGroup group, String label) {
        RadioButton button = new RadioButton(panel.activity);
        button.setId(View.generateViewId());
        button.setText(label);
        button.setTextColor(V2Dialogs.INK);
        button.setTextSize(18);
        button.setMinimumHeight(panel.dp(52));
        button.setButtonTintList(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked}, new int[]{}
        }, new int[]{V2Dialogs.ACCENT, V2Dialogs.MUTED}));
        group.addView(button, new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }
}
