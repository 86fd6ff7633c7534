/*
 * Builds the sound-alert settings screen inside a V2Dialogs.Panel: switches for fuel, speed,
 * battery and tire alerts, plus number buttons for the two speed thresholds and their repeat
 * intervals. Values come from AlertPreferences.read, and each change is written straight back to
 * the same SharedPreferences keys only after EditGuard.mayEdit allows it. Fuel and tire rows
 * appear only when the Equipment reports a fuel heater or TPMS. Number buttons open a second panel
 * that checks the entry against a range built from the other threshold before saving and
 * relabelling the button.
 */
package com.minetor.launcher;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.minetor.launcher.vehicle.AlertConfig;
import com.minetor.launcher.vehicle.Equipment;

final class SoundAlertsEditor {
    /**
     * Supplies the activity, the body container and the widget factories used throughout.
     */
    private final V2Dialogs.Panel panel;
    private final SharedPreferences prefs;
    /**
     * Asked before every write and before opening a number editor.
     */
    private final V2Dialogs.EditGuard guard;

    SoundAlertsEditor(V2Dialogs.Panel panel, SharedPreferences prefs,
            V2Dialogs.EditGuard guard) {
        this.panel = panel;
        this.prefs = prefs;
        this.guard = guard;
    }

    /**
     * Widgets start from one config snapshot read here; a null equipment hides both optional
     * sections.
     */
    void show(Equipment equipment) {
        AlertConfig config = AlertPreferences.read(prefs);
        ScrollView scroll = new ScrollView(panel.activity);
        LinearLayout root = panel.column();
        scroll.addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Weight 1 lets the scroll view take the dialog's remaining height.
        panel.body.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // The speed header is created early so it gets top spacing only when the fuel section sits
        // above it.
        TextView speed = panel.text("Скорость", 18, V2Dialogs.ACCENT, true);
        if (equipment != null && equipment.hasFuelHeater) {
            root.addView(panel.text("Голосовые предупреждения о топливе",
                    18, V2Dialogs.ACCENT, true));
            root.addView(toggle("Мало топлива в подогревателе",
                    AlertPreferences.FUEL_LOW, config.fuelLow, V2Dialogs.INK));
            root.addView(toggle("Топливо в подогревателе закончилось",
                    AlertPreferences.FUEL_EMPTY, config.fuelEmpty, V2Dialogs.INK));
            speed.setPadding(0, panel.dp(20), 0, 0);
        }
        root.addView(speed);
        TextView note = panel.text("При превышении первого порога скорость мигает жёлтым, "
                        + "второго — красным. Когда превышены оба порога, звучит только "
                        + "второй сигнал.",
                15, V2Dialogs.MUTED, false);
        note.setPadding(0, panel.dp(5), 0, panel.dp(10));
        root.addView(note);

        LinearLayout cards = new LinearLayout(panel.activity);
        // Cards sit side by side only when the usable width reaches 580 dp times the font scale,
        // never scaled below 1; at scale 1.3 that needs 754 dp.
        int usableWidth = panel.dialogWidth(0.82f) - panel.body.getPaddingLeft() * 2;
        float textScale = Math.max(1f, panel.activity.getResources()
                .getConfiguration().fontScale);
        boolean horizontal = usableWidth >= panel.dp(Math.round(580f * textScale));
        cards.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        cards.setBaselineAligned(false);
        // Index 0 is the first-threshold card and index 1 the second; a margin goes only between
        // the two cards.
        for (int index = 0; index < 2; index++) {
            LinearLayout.LayoutParams params = horizontal
                    ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            if (index > 0 && horizontal) params.setMarginStart(panel.dp(12));
            if (index > 0 && !horizontal) params.topMargin = panel.dp(8);
            cards.addView(speedCard(index == 1, config), params);
        }
        root.addView(cards);

        TextView car = panel.text("Состояние автомобиля", 18, V2Dialogs.ACCENT, true);
        car.setPadding(0, panel.dp(20), 0, panel.dp(4));
        root.addView(car);
        root.addView(toggle("Заряд батареи 20 %", AlertPreferences.BATTERY_20,
                config.battery20, V2Dialogs.INK));
        root.addView(toggle("Заряд батареи 10 %", AlertPreferences.BATTERY_10,
                config.battery10, V2Dialogs.INK));
        if (equipment != null && equipment.hasTpms) {
            root.addView(toggle("Давление в шине ниже 2 бар", AlertPreferences.TIRES_LOW,
                    config.tiresLow, V2Dialogs.INK));
        }
        panel.show(0.82f);
    }

    /**
     * Each card holds its enable switch and two number buttons; the card label doubles as the
     * parameter text in dialog titles and content descriptions.
     */
    private LinearLayout speedCard(boolean second, AlertConfig config) {
        LinearLayout card = panel.column();
        card.setPadding(panel.dp(12), 0, panel.dp(12), panel.dp(12));
        card.setBackground(panel.shape(-14539230, V2Dialogs.LINE, 12));
        String label = second ? "Второй порог" : "Первый порог";
        card.addView(toggle(label,
                second ? AlertPreferences.SECOND_ENABLED : AlertPreferences.FIRST_ENABLED,
                second ? config.secondEnabled : config.firstEnabled,
                second ? -25708 : -11926));
        LinearLayout row = new LinearLayout(panel.activity);
        row.setBaselineAligned(false);
        numberButton(row, label,
                second ? AlertPreferences.SECOND_KMH : AlertPreferences.FIRST_KMH,
                "Скорость", "км/ч", second ? config.secondKmh : config.firstKmh);
        numberButton(row, label,
                second ? AlertPreferences.SECOND_REPEAT : AlertPreferences.FIRST_REPEAT,
                "Повтор", "с", second ? config.secondRepeatSeconds : config.firstRepeatSeconds);
        card.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return card;
    }

    /**
     * The key is stored as the tag, and every accepted toggle writes that boolean at once.
     */
    private Switch toggle(String text, String key, boolean value, int color) {
        Switch widget = new Switch(panel.activity);
        widget.setText(text);
        widget.setTextSize(17);
        widget.setTextColor(color);
        widget.setGravity(Gravity.CENTER_VERTICAL);
        widget.setMinimumHeight(panel.dp(54));
        widget.setSwitchPadding(panel.dp(12));
        widget.setShowText(false);
        widget.setTag(key);
        // The checked state is listed first because the empty state set matches every state and
        // would otherwise win.
        int[][] states = {{android.R.attr.state_checked}, new int[0]};
        widget.setTrackTintList(new ColorStateList(states, new int[] {-10128307, -11314861}));
        widget.setThumbTintList(new ColorStateList(states,
                new int[] {V2Dialogs.ACCENT, V2Dialogs.MUTED}));
        widget.setChecked(value);
        widget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // When editing is refused, the switch flips back so the visible state keeps
                // matching the stored value.
                if (guard.mayEdit()) prefs.edit().putBoolean(key, checked).apply();
                else {
                    // Revert the switch without re-entering this listener.
                    button.setOnCheckedChangeListener(null);
                    button.setChecked(!checked);
                    button.setOnCheckedChangeListener(this);
                }
            }
        });
        return widget;
    }

    /**
     * Buttons share the row equally, and only buttons after the first get a start margin.
     */
    private void numberButton(LinearLayout row, String parameter, String key,
            String measure, String unit, int value) {
        Button control = panel.button("", false);
        control.setPadding(panel.dp(4), panel.dp(5), panel.dp(4), panel.dp(5));
        control.setMinimumHeight(panel.dp(56));
        control.setTextSize(16);
        control.setTag(key);
        updateNumberButton(control, parameter, measure, unit, value);
        control.setOnClickListener(view -> {
            if (guard.mayEdit()) editNumber(control, parameter, key, measure, unit);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        if (row.getChildCount() > 0) params.setMarginStart(panel.dp(8));
        row.addView(control, params);
    }

    /**
     * The text shows measure above value and unit; the content description adds the parameter
     * name.
     */
    private static void updateNumberButton(Button button, String parameter,
            String measure, String unit, int value) {
        button.setText(measure + "\n" + value + ' ' + unit);
        button.setContentDescription(parameter + ", " + measure + ", " + value + ' ' + unit);
    }

    /**
     * Config is read again here, so ranges reflect thresholds saved after the screen opened.
     */
    private void editNumber(Button origin, String parameter, String key,
            String measure, String unit) {
        AlertConfig config = AlertPreferences.read(prefs);
        boolean firstSpeed = AlertPreferences.FIRST_KMH.equals(key);
        boolean secondSpeed = AlertPreferences.SECOND_KMH.equals(key);
        boolean speed = firstSpeed || secondSpeed;
        boolean firstRepeat = AlertPreferences.FIRST_REPEAT.equals(key);
        // Speed thresholds must stay ordered: first < second.
        int min = speed ? (firstSpeed ? AlertConfig.MIN_SPEED : config.firstKmh + 1)
                : AlertConfig.MIN_REPEAT;
        // Example: with first 60 and second 90 km/h, the first threshold accepts 1..89 and the
        // second 61..300; repeat intervals accept 1..3600 seconds.
        int max = speed ? (firstSpeed ? config.secondKmh - 1 : AlertConfig.MAX_SPEED)
                : AlertConfig.MAX_REPEAT;
        int value = speed
                ? (firstSpeed ? config.firstKmh : config.secondKmh)
                : (firstRepeat ? config.firstRepeatSeconds : config.secondRepeatSeconds);
        V2Dialogs.Panel dialog = new V2Dialogs.Panel(panel.activity,
                parameter + " · " + measure);
        EditText input = new EditText(panel.activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Four digits cover the largest limit, 3600, and the unsigned number input type allows no
        // minus sign.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        input.setGravity(Gravity.CENTER);
        input.setSelectAllOnFocus(true);
        input.setTextColor(V2Dialogs.INK);
        input.setTextSize(24);
        input.setText(String.valueOf(value));
        input.setContentDescription(parameter + ", " + measure + ", " + unit);
        input.setBackground(dialog.shape(V2Dialogs.PANEL, V2Dialogs.MUTED, 10));
        // The same text serves as the inline error when the entry is out of range.
        String rangeText = "От " + min + " до " + max + ' ' + unit;
        TextView range = dialog.text(rangeText, 15, V2Dialogs.MUTED, false);
        range.setGravity(Gravity.CENTER);
        range.setPadding(0, dialog.dp(6), 0, 0);
        dialog.body.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dialog.dp(52)));
        dialog.body.addView(range);
        // The guard is checked again at the moment of saving; an empty or unparsable entry becomes
        // 0, which is below every minimum, so it shows the range error.
        View.OnClickListener save = view -> {
            if (!guard.mayEdit()) return;
            int entered;
            try {
                entered = Integer.parseInt(input.getText().toString());
            } catch (NumberFormatException ignored) {
                entered = 0;
            }
            if (entered < min || entered > max) {
                input.setError(rangeText);
                input.requestFocus();
                return;
            }
            // Only the button that opened the editor is relabelled; the dialog closes only after a
            // valid save.
            prefs.edit().putInt(key, entered).apply();
            updateNumberButton(origin, parameter, measure, unit, entered);
            dialog.dialog.dismiss();
        };
        dialog.addAction("Сохранить", true, save);
        // The keyboard's Done action runs the same save and is consumed; other actions pass
        // through.
        input.setOnEditorActionListener((field, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            save.onClick(input);
            return true;
        });
        dialog.show(0.56f);
    }
}
