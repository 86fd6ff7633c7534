/*
 * Builds and shows a settings dialog of icon buttons grouped into three titled sections, sized to
 * the visible area of the owning Activity's content view. show constructs the menu, and open
 * styles the window, fits it, and refits it on layout changes until the dialog is dismissed.
 * fitWindow picks one or two columns and rebuilds every row only when that count changes. The ADB
 * button's status and enabled state live in fields, so they survive rebuilds and can be set before
 * the button exists. A click reports the chosen Item through Selection.
 */
package com.minetor.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

final class SettingsMenuV2 {
    /**
     * Declaration order is not display order: the addSection calls in fitWindow decide placement,
     * and each item appears there exactly once.
     */
    enum Item {
        RANGE("Запас хода", R.drawable.ic_setting_range),
        AVERAGE_WINDOW("Окно среднего расхода", R.drawable.ic_setting_average_window),
        SPEED("Поправка скорости", R.drawable.ic_setting_speed),
        SOUND_ALERTS("Звуковые уведомления", R.drawable.ic_setting_sound_alerts),
        BATTERY_TEMPERATURE("Температура батареи", R.drawable.ic_setting_battery_temperature),
        BLUETOOTH("Телефон Bluetooth", R.drawable.ic_setting_bluetooth),
        AUTOPLAY("Автовоспроизведение", R.drawable.ic_setting_autoplay),
        NETWORK("Обновить сеть 4G", R.drawable.ic_setting_network),
        ADB("ADB", R.drawable.ic_setting_adb),
        NAVIGATION("Навигация", R.drawable.ic_setting_navigation),
        CLOCK("Коррекция часов", R.drawable.ic_setting_clock),
        CLIMATE_INSET("Отступ над климатом", R.drawable.ic_setting_climate_inset),
        PIN_HOME("Домашний экран после загрузки", R.drawable.ic_setting_pin_home),
        SYSTEM("Системные настройки", R.drawable.ic_setting_system),
        HELP("Помощь", R.drawable.ic_setting_help);

        final String label;
        final int icon;

        Item(String label, int icon) {
            this.label = label;
            this.icon = icon;
        }
    }

    interface Selection {
        void open(Item item);
    }

    private final Dialog dialog;
    private final LinearLayout panel;
    private final LinearLayout groups;
    private final View owner;
    private final Selection selection;
    private final int bottomInsetPx;
    private final LayoutInflater inflater;
    /**
     * Shown on the ADB button until setAdbStatus replaces it; adbActionable starts false, so the
     * button begins disabled.
     */
    private String adbStatus = "Проверка…";
    private boolean adbActionable;
    private Button adbButton;
    /**
     * Zero until the first fitWindow, which therefore always builds the rows.
     */
    private int columns;

    static SettingsMenuV2 show(Activity activity, int bottomInsetPx, String version,
            Selection selection) {
        SettingsMenuV2 menu = new SettingsMenuV2(activity, bottomInsetPx, version, selection);
        menu.open();
        return menu;
    }

    private SettingsMenuV2(Activity activity, int inset, String version, Selection selection) {
        owner = activity.findViewById(android.R.id.content);
        bottomInsetPx = inset;
        this.selection = selection;
        dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.setTitle("Настройки");
        // Tapping outside dismisses the dialog, which also runs the dismiss listener that open
        // installs.
        dialog.setCanceledOnTouchOutside(true);
        inflater = dialog.getLayoutInflater();
        // Inflated without a parent; setContentView below attaches it.
        panel = (LinearLayout) inflater.inflate(R.layout.v2_settings_menu, null);
        groups = panel.findViewById(R.id.settings_groups);
        panel.findViewById(R.id.settings_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView versionView = panel.findViewById(R.id.settings_version);
        if (version == null || version.isEmpty()) versionView.setVisibility(View.GONE);
        else versionView.setText("Версия " + version);
        dialog.setContentView(panel);
    }

    boolean isShowing() {
        return dialog.isShowing();
    }

    void setAdbStatus(String status, boolean actionable) {
        // Skips unchanged updates. Before the rows are built adbButton is null, so the values are
        // only stored and are applied when addSection creates the button.
        if (adbStatus.equals(status) && adbActionable == actionable) return;
        adbStatus = status;
        adbActionable = actionable;
        updateAdbButton();
    }

    private void updateAdbButton() {
        if (adbButton == null) return;
        adbButton.setText(Item.ADB.label + "\n" + adbStatus);
        adbButton.setEnabled(adbActionable);
        // When not actionable, the button is dimmed to 0.7 alpha as well as disabled.
        adbButton.setAlpha(adbActionable ? 1f : 0.7f);
    }

    private void open() {
        Window window = dialog.getWindow();
        // A transparent background and zero decor padding leave only the panel visible against the
        // 0.45 dim.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setDimAmount(0.45f);
        // The window is sized before show, so it opens at its fitted size.
        fitWindow();
        // Refit the menu whenever the owner view's bounds change while it is open.
        final View.OnLayoutChangeListener listener =
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                            int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Only real bound changes trigger a refit; layout passes that keep the
                        // same bounds are ignored.
                        if (left != oldLeft || top != oldTop || right != oldRight
                                || bottom != oldBottom) fitWindow();
                    }
                };
        owner.addOnLayoutChangeListener(listener);
        // Removing the listener on dismiss stops refits of a closed dialog and drops the owner
        // view's reference to this menu.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                owner.removeOnLayoutChangeListener(listener);
            }
        });
        dialog.show();
    }

    private void fitWindow() {
        Rect frame = new Rect();
        Rect available = V2Dialogs.visibleContent(owner, frame, bottomInsetPx);
        // Width is capped at 824 dp and keeps 16 dp free on each side. At density 2 with 1200 px
        // available, this gives min(1648, 1136) = 1136 px. The max with 1 keeps sizes positive in
        // tiny areas.
        int width = Math.max(1, Math.min(dp(824), available.width() - dp(32)));
        int height = Math.max(1, available.height() - dp(32));
        float fontScale = owner.getResources().getConfiguration().fontScale;
        float contentScale = Math.max(1.0f, fontScale);
        // Two columns need at least 448 dp of inner width, scaled up when the font scale is above
        // 1. At density 2 and fontScale 1.3, that is 896 × 1.3 = 1164.8 px.
        int wantedColumns = width - panel.getPaddingLeft() - panel.getPaddingRight()
                >= dp(448) * contentScale ? 2 : 1;
        if (columns != wantedColumns) {
            columns = wantedColumns;
            // A rebuild replaces every button, including adbButton, which addSection reassigns.
            groups.removeAllViews();
            addSection("Поездка и батарея", Item.RANGE, Item.AVERAGE_WINDOW, Item.SPEED,
                    Item.SOUND_ALERTS, Item.BATTERY_TEMPERATURE);
            addSection("Связь и система", Item.BLUETOOTH, Item.AUTOPLAY, Item.NETWORK, Item.ADB,
                    Item.SYSTEM);
            addSection("Экран лаунчера", Item.NAVIGATION, Item.CLOCK, Item.CLIMATE_INSET,
                    Item.PIN_HOME, Item.HELP);
        }
        // Measures at the exact final width with the height capped, so attrs.height can shrink the
        // window to the panel's content.
        panel.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.width = width;
        attrs.height = Math.min(height, panel.getMeasuredHeight());
        attrs.gravity = Gravity.CENTER;
        // With CENTER gravity, x and y move the window by the offset from the centre of frame, as
        // left by visibleContent, to the centre of available.
        attrs.x = available.centerX() - frame.centerX();
        attrs.y = available.centerY() - frame.centerY();
        window.setAttributes(attrs);
    }

    private void addSection(String title, Item... items) {
        TextView label = new TextView(panel.getContext());
        label.setText(title);
        label.setTextSize(16);
        label.setTextColor(V2Dialogs.ACCENT);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        label.setIncludeFontPadding(false);
        LinearLayout.LayoutParams labelParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // The first title gets no top margin; each later title is spaced 20 dp from the previous
        // section.
        labelParams.topMargin = groups.getChildCount() == 0 ? 0 : dp(20);
        groups.addView(label, labelParams);
        // Rows step by the column count. Five items in two columns give rows starting at 0, 2 and
        // 4, and the last row holds one button and a Space.
        for (int start = 0; start < items.length; start += columns) {
            LinearLayout row = new LinearLayout(panel.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBaselineAligned(false);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = dp(start == 0 ? 8 : 12);
            groups.addView(row, rowParams);
            for (int column = 0; column < columns; column++) {
                LinearLayout.LayoutParams cellParams =
                        new LinearLayout.LayoutParams(
                                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                if (column > 0) cellParams.setMarginStart(dp(12));
                int index = start + column;
                if (index < items.length) {
                    final Item item = items[index];
                    Button button = (Button) inflater.inflate(R.layout.v2_settings_button,
                            row, false);
                    button.setText(item.label);
                    button.setTag(item);
                    button.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, 0, 0, 0);
                    if (item == Item.ADB) {
                        adbButton = button;
                        updateAdbButton();
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A disabled ADB button also ignores clicks here.
                            if (!view.isEnabled()) return;
                            // ADB leaves the menu open, and its button keeps showing the status
                            // from setAdbStatus; every other item dismisses the dialog before it
                            // is reported.
                            if (item != Item.ADB) dialog.dismiss();
                            selection.open(item);
                        }
                    });
                    row.addView(button, cellParams);
                } else row.addView(new Space(panel.getContext()), cellParams);
            }
        }
    }

    /**
     * Converts dp to pixels with rounding; 12 dp at density 2.625 is 31.5, which rounds to 32.
     */
    private int dp(int value) {
        return Math.round(value * owner.getResources().getDisplayMetrics().density);
    }
}
