/*
 * Shows the «Данные» dialog: vehicle telemetry from TelemetryDetails.sections, built inside a
 * V2Dialogs.Panel. A horizontally scrolling strip holds one tab button per section title, and the
 * scrolling area below lists the chosen section's rows as label, value and a muted detail line.
 * MainActivity calls update on every vehicle or controls push while the dialog shows, including
 * with null state after a disconnect. Each update rebuilds the rows, rebuilds the tab strip only
 * when the section titles change, and keeps the chosen tab by its title.
 */
package com.minetor.launcher;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.minetor.launcher.vehicle.VehicleState;

import java.util.ArrayList;
import java.util.List;

final class TelemetryDialog {
    /**
     * Share of the visible width requested from Panel.show, subject to its limits in dialogWidth.
     */
    private static final float WIDTH = .82f;

    private final V2Dialogs.Panel panel;
    /**
     * Tab buttons, indexed in parallel with sections.
     */
    private final LinearLayout tabs;
    private final ScrollView scroll;
    private final LinearLayout rows;
    private List<TelemetryDetails.Section> sections = new ArrayList<>();
    /**
     * The chosen tab. The title survives updates in which optional sections appear or vanish; the
     * index is the fallback when the chosen title itself is gone.
     */
    private String selectedTitle;
    private int selectedIndex;

    private TelemetryDialog(Activity activity) {
        panel = new V2Dialogs.Panel(activity, "Данные");

        HorizontalScrollView tabScroll = new HorizontalScrollView(activity);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(activity);
        tabScroll.addView(tabs, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, panel.dp(48)));
        panel.body.addView(tabScroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.addRule(panel.body);

        // Weight 1 lets the rows scroll while the header and the tab strip stay on screen.
        scroll = new ScrollView(activity);
        rows = panel.column();
        scroll.addView(rows, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.body.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Either argument may be null: TelemetryDetails then renders defaults and dashes. The dialog
     * opens on the first section.
     */
    static TelemetryDialog show(Activity activity, VehicleState state,
                                QuickControlsState controls) {
        TelemetryDialog dialog = new TelemetryDialog(activity);
        dialog.update(state, controls);
        dialog.panel.show(WIDTH);
        return dialog;
    }

    /**
     * Sections are never empty, because motion and sources are always built, so the selection
     * always resolves to a valid index.
     */
    void update(VehicleState state, QuickControlsState controls) {
        List<TelemetryDetails.Section> next = TelemetryDetails.sections(state, controls);
        boolean sameTitles = next.size() == sections.size();
        for (int index = 0; sameTitles && index < next.size(); index++) {
            sameTitles = next.get(index).title.equals(sections.get(index).title);
        }
        sections = next;
        int index = -1;
        for (int candidate = 0; candidate < sections.size(); candidate++) {
            if (sections.get(candidate).title.equals(selectedTitle)) index = candidate;
        }
        // A vanished tab falls back to the same position, clamped to the new last tab.
        if (index < 0) index = Math.min(selectedIndex, sections.size() - 1);
        selectedIndex = index;
        selectedTitle = sections.get(index).title;
        if (sameTitles) {
            styleTabs();
        } else {
            buildTabs();
        }
        showRows();
    }

    boolean isShowing() {
        return panel.dialog.isShowing();
    }

    void dismiss() {
        panel.dialog.dismiss();
    }

    /**
     * Each button captures its position, which matches sections until the titles change and the
     * strip is built again.
     */
    private void buildTabs() {
        tabs.removeAllViews();
        for (int index = 0; index < sections.size(); index++) {
            Button tab = panel.button(sections.get(index).title, index == selectedIndex);
            // button() removes all padding, so the label gets some room inside its outline.
            tab.setPadding(panel.dp(18), 0, panel.dp(18), 0);
            int position = index;
            tab.setOnClickListener(v -> select(position));
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, panel.dp(48));
            if (index > 0) parameters.setMarginStart(panel.dp(8));
            tabs.addView(tab, parameters);
        }
    }

    private void styleTabs() {
        for (int index = 0; index < tabs.getChildCount(); index++) {
            panel.styleButton((TextView) tabs.getChildAt(index), index == selectedIndex);
        }
    }

    /**
     * A tap on another tab shows its rows from the top; a tap on the chosen tab does nothing.
     */
    private void select(int index) {
        if (index == selectedIndex || index >= sections.size()) return;
        selectedIndex = index;
        selectedTitle = sections.get(index).title;
        styleTabs();
        showRows();
        scroll.scrollTo(0, 0);
    }

    /**
     * Rows are separated by rules, and a null detail leaves only the label and value line. The
     * scroll position is left alone, so a periodic update does not jump back to the top.
     */
    private void showRows() {
        rows.removeAllViews();
        List<TelemetryDetails.Row> selected = sections.get(selectedIndex).rows;
        if (selected.isEmpty()) {
            TextView empty = panel.text("Нет данных", 17, V2Dialogs.MUTED, false);
            empty.setPadding(0, panel.dp(14), 0, panel.dp(18));
            rows.addView(empty);
            return;
        }
        for (int index = 0; index < selected.size(); index++) {
            if (index > 0) panel.addRule(rows);
            TelemetryDetails.Row row = selected.get(index);
            LinearLayout line = new LinearLayout(panel.activity);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.addView(panel.text(row.label, 17, V2Dialogs.INK, false),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView value = panel.text(row.value, 18, V2Dialogs.INK, true);
            value.setGravity(Gravity.END);
            LinearLayout.LayoutParams valueParameters = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            valueParameters.setMarginStart(panel.dp(12));
            line.addView(value, valueParameters);
            rows.addView(line);
            if (row.detail != null) {
                TextView detail = panel.text(row.detail, 14, V2Dialogs.MUTED, false);
                detail.setPadding(0, panel.dp(2), 0, 0);
                rows.addView(detail);
            }
        }
    }
}
