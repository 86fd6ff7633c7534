/*
 * Builds the launcher's modal dialogs: an app picker, a clock offset editor, range estimation
 * settings, a grid of choices, and the sound alert settings, which are handed on to
 * SoundAlertsEditor. Every dialog starts from a Panel, which creates a Dialog with a titled,
 * bordered vertical body. Callers add views to panel.body and finish with Panel.show, which sizes
 * the window and centres it on the visible content area worked out by visibleContent. The small
 * callback interfaces return a boolean, and a dialog is dismissed only when that value is true.
 * ClockSourceStatus polls the clock source once a second to switch offset editing on or off, while
 * RangeEditor keeps its selections in fields until save validates them.
 */
package com.minetor.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.minetor.launcher.vehicle.Equipment;
import com.minetor.launcher.vehicle.RangeEstimator;
import com.minetor.launcher.vehicle.VehicleRepository;

import java.util.List;
import java.util.Locale;

final class V2Dialogs {

    /**
     * Package-visible ARGB colors shared by every dialog here. PANEL fills panel bodies, input
     * fields and unselected buttons, and LINE draws the body border, list dividers and rules.
     */
    static final int PANEL = 0xFF181A18;

    static final int LINE = 0xFF303431;

    /**
     * INK is the main text color and the text color of unselected buttons. MUTED is used for
     * secondary text, the stroke of unselected buttons and unchecked tints.
     */
    static final int INK = 0xFFF1F2EC;

    static final int MUTED = 0xFFA6ADA4;

    /**
     * ACCENT fills and strokes selected buttons and tints the slider and checked controls.
     * ACCENT_INK is the text color drawn on top of that fill.
     */
    static final int ACCENT = 0xFFC8E69A;

    private static final int ACCENT_INK = 0xFF101110;

    /**
     * Distances in km offered as consumption windows in RangeEditor. The windows array and the
     * loop in updateWindow are indexed in parallel with this array, so its order sets the order of
     * the buttons.
     */
    private static final int[] WINDOWS = {10, 50, 100};

    /**
     * Locale used to format consumption values, so the decimal separator is a comma like the one
     * shown in the number fields.
     */
    private static final Locale RUSSIAN = new Locale("ru");

    /**
     * Called when a row of the app picker is tapped. True dismisses the picker and false keeps it
     * open.
     */
    interface AppSelection {
        boolean select(ResolveInfo app);
    }

    /**
     * Passed on unchanged to SoundAlertsEditor by showSoundAlerts.
     */
    interface EditGuard {
        boolean mayEdit();
    }

    /**
     * Callbacks for showClockOffset. save receives minutes in the range -60 to 60 and returns true
     * to dismiss. ClockSourceStatus re-reads source() every second, and its permitsOffsetEditing
     * result decides whether the slider, the step buttons and save are enabled. setGpsSyncEnabled
     * returns false when the change is refused, and the switch is then reset to gpsSyncEnabled().
     */
    interface ClockOffsetSelection {
        boolean save(int offsetMinutes);

        DisplayClock.Source source();

        boolean gpsSyncEnabled();

        boolean setGpsSyncEnabled(boolean enabled);

        /**
         * The defaults report that no permission is needed, so the GPS permission button stays
         * hidden unless an implementation overrides needsGpsPermission.
         */
        default boolean needsGpsPermission() {
            return false;
        }

        default void requestGpsPermission() {
        }
    }

    /**
     * save always receives all four values. Only the field of the chosen mode is read from input,
     * and the other numbers are the values stored when the editor opened. True dismisses the
     * dialog.
     */
    interface RangeSelection {
        boolean save(RangeEstimator.Mode mode, double manualFactor, int autoWindowKm,
                     double nominalKwh);
    }

    /**
     * Holder of static dialog builders only, so it is never instantiated.
     */
    private V2Dialogs() {
    }

    /**
     * The picker shows a plain message when the adapter has no rows. Otherwise it shows a list
     * whose height depends on the row count and the screen space, followed by a cancel action.
     */
    static void showApps(Activity activity, List<ResolveInfo> apps, boolean insetNavigationBar,
                         AppSelection selection) {
        Panel panel = new Panel(activity, "Выбор приложения");
        AppPickerAdapter adapter = new AppPickerAdapter(activity, apps, true, insetNavigationBar);
        // Depends on the adapter's count and not on apps.size(), so any rows the adapter leaves
        // out also count towards the empty message.
        if (adapter.getCount() == 0) {
            TextView empty = panel.text("Нет приложений для запуска", 17, MUTED, false);
            empty.setPadding(0, panel.dp(14), 0, panel.dp(18));
            panel.body.addView(empty);
        } else {
            ListView list = new ListView(activity);
            list.setAdapter(adapter);
            list.setCacheColorHint(Color.TRANSPARENT);
            list.setDivider(new ColorDrawable(LINE));
            list.setDividerHeight(panel.dp(1));
            // The white mask only sets the ripple's bounds. The visible press color is ACCENT's
            // RGB at alpha 0x33.
            list.setSelector(new RippleDrawable(
                    ColorStateList.valueOf(0x33C8E69A), null,
                    new ColorDrawable(Color.WHITE)));
            // A tap dismisses the picker only when select returns true, so the caller can keep it
            // open after a failed launch.
            list.setOnItemClickListener((parent, view, position, id) -> {
                if (selection.select(adapter.getItem(position))) {
                    panel.dialog.dismiss();
                }
            });
            // The list is as tall as its rows (59dp each, at most 7), capped at 43% of the visible
            // height. For example, at density 2 with a 1000px area the cap is 430px: 3 apps need
            // 354px and get exactly that, while 12 apps would need 826px and scroll within 430px.
            int listCap = Math.round(panel.available().height() * .43f);
            int exactHeight = panel.dp(Math.min(adapter.getCount(), 7) * 59);
            panel.body.addView(list, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    Math.min(listCap, exactHeight)));
        }
        panel.addAction("Отмена", false, v -> panel.dialog.dismiss());
        // The picker is 76% of the visible width, subject to the limits in dialogWidth.
        panel.show(.76f);
    }

    static void showRange(Activity activity, VehicleRepository repository,
                          RangeSelection selection) {
        // The panel is created first so RangeEditor can fill panel.body before show is called.
        new RangeEditor(new Panel(activity, "Запас хода"), repository, selection).show();
    }

    static void showSoundAlerts(Activity activity, SharedPreferences preferences,
                                Equipment equipment, EditGuard editGuard) {
        new SoundAlertsEditor(new Panel(activity, "Звуковые уведомления"),
                preferences, editGuard).show(equipment);
    }

    /**
     * Lets the user set an offset of -60 to +60 minutes with a slider and step buttons, toggle GPS
     * time sync, and see a live status line that can lock the offset controls.
     */
    static void showClockOffset(Activity activity, int currentMinutes,
                                ClockOffsetSelection selection) {
        Panel panel = new Panel(activity, "Коррекция часов");

        // The scroll view has weight 1 so the content scrolls while the save action added later
        // stays on screen. Its height is bounded by the cap in body's onMeasure and by the
        // exact-height measurement in show.
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout content = panel.column();
        scrollView.addView(content, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.body.addView(scrollView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout adjustRow = new LinearLayout(activity);
        adjustRow.setGravity(Gravity.CENTER_VERTICAL);
        adjustRow.setBaselineAligned(false);
        Button minus = panel.button("\u2212", false);
        Button plus = panel.button("+", false);
        minus.setTextSize(24);
        plus.setTextSize(24);
        minus.setContentDescription("Уменьшить поправку на минуту");
        plus.setContentDescription("Увеличить поправку на минуту");
        // Left empty here, because valueMirror fills it from the slider progress.
        TextView value = panel.text("", 26, INK, true);
        value.setGravity(Gravity.CENTER);
        adjustRow.addView(minus, new LinearLayout.LayoutParams(panel.dp(56), panel.dp(52)));
        adjustRow.addView(value, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        adjustRow.addView(plus, new LinearLayout.LayoutParams(panel.dp(56), panel.dp(52)));
        content.addView(adjustRow);

        SeekBar slider = new SeekBar(activity);
        // Progress 0 to 120 maps to minutes as progress minus 60. For example, currentMinutes -90
        // is clamped to -60 and gives progress 0, while 15 gives progress 75.
        slider.setMax(120);
        slider.setKeyProgressIncrement(1);
        slider.setProgressTintList(ColorStateList.valueOf(ACCENT));
        slider.setThumbTintList(ColorStateList.valueOf(ACCENT));
        int clamped = Math.min(DisplayClock.MAX_MINUTES,
                Math.max(DisplayClock.MIN_MINUTES, currentMinutes));
        slider.setProgress(clamped + 60);
        SeekBar.OnSeekBarChangeListener valueMirror = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 45 gives -15 minutes and the text "−15 мин", with U+2212
                // as the minus sign. Zero gets no sign.
                int minutes = progress - 60;
                String sign = minutes < 0 ? "\u2212" : minutes > 0 ? "+" : "";
                String text = sign + Math.abs(minutes) + " мин";
                value.setText(text);
                seekBar.setContentDescription("Поправка часов, " + text);
                // Each step button is disabled at its end of the range and whenever the slider
                // itself is disabled. The alpha shows this state.
                minus.setEnabled(seekBar.isEnabled() && minutes > DisplayClock.MIN_MINUTES);
                plus.setEnabled(seekBar.isEnabled() && minutes < DisplayClock.MAX_MINUTES);
                minus.setAlpha(minus.isEnabled() ? 1f : .4f);
                plus.setAlpha(plus.isEnabled() ? 1f : .4f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        slider.setOnSeekBarChangeListener(valueMirror);
        // The progress was set before this listener was installed, so it is called once by hand to
        // fill the label and the button state.
        valueMirror.onProgressChanged(slider, slider.getProgress(), false);
        // ProgressBar clamps setProgress to its range, and each change goes through valueMirror,
        // which keeps the label in step.
        minus.setOnClickListener(v -> slider.setProgress(slider.getProgress() - 1));
        plus.setOnClickListener(v -> slider.setProgress(slider.getProgress() + 1));
        content.addView(slider, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, panel.dp(48)));

        LinearLayout limits = new LinearLayout(activity);
        // Uses the slider's horizontal padding so the −60 and +60 labels line up with the ends of
        // the track.
        limits.setPadding(slider.getPaddingLeft(), 0, slider.getPaddingRight(), 0);
        // Hidden from accessibility because the slider's content description already announces the
        // current value.
        limits.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        limits.addView(panel.text("\u221260", 14, MUTED, false),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        limits.addView(panel.text("+60", 14, MUTED, false));
        content.addView(limits);

        panel.addRule(content);
        // Records the position just after the rule, so the status view created later can be
        // inserted above the GPS switch.
        int sourceStart = content.getChildCount();

        Switch gpsSync = new Switch(activity);
        gpsSync.setText("Синхронизация времени по GPS");
        gpsSync.setTextSize(18);
        gpsSync.setTextColor(INK);
        gpsSync.setGravity(Gravity.CENTER_VERTICAL);
        gpsSync.setMinimumHeight(panel.dp(54));
        gpsSync.setSwitchPadding(panel.dp(12));
        gpsSync.setShowText(false);
        // ColorStateList takes the first row that matches, and the empty row matches every state,
        // so the checked row must come first.
        int[][] switchStates = {
                {android.R.attr.state_checked},
                {}
        };
        gpsSync.setTrackTintList(new ColorStateList(switchStates,
                new int[]{0xFF65744D, 0xFF535953}));
        gpsSync.setThumbTintList(new ColorStateList(switchStates,
                new int[]{ACCENT, MUTED}));
        // Set before the change listener is installed, so showing the initial state does not call
        // setGpsSyncEnabled.
        gpsSync.setChecked(selection.gpsSyncEnabled());
        content.addView(gpsSync, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Button allowLocation = panel.button("Разрешить GPS для часов", false);
        // The visibility of this button is managed by ClockSourceStatus.updateStatus.
        allowLocation.setOnClickListener(v -> selection.requestGpsPermission());
        content.addView(allowLocation, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView source = panel.text("GPS сверяет время без интернета. После успешной сверки "
                        + "по GPS или Bluetooth ручная поправка отключается.",
                16, MUTED, false);
        source.setPadding(0, panel.dp(8), 0, 0);
        content.addView(source);

        View save = panel.addAction("Сохранить", true, v -> {
            // The source is checked again at click time because it can change between the
            // once-a-second status polls. The saved value is progress minus 60.
            if (selection.source().permitsOffsetEditing()
                    && selection.save(slider.getProgress() - 60)) {
                panel.dialog.dismiss();
            }
        });
        // Created after the save action so it can enable and disable that button. Its constructor
        // runs updateStatus once straight away.
        ClockSourceStatus sourceStatus = new ClockSourceStatus(
                activity, selection, slider, minus, plus, save, allowLocation);
        gpsSync.setOnCheckedChangeListener((button, enabled) -> {
            // When the callback refuses the change, the switch is put back to the actual state.
            // The status is then refreshed at once instead of on the next tick.
            if (!selection.setGpsSyncEnabled(enabled)) {
                button.setChecked(selection.gpsSyncEnabled());
            }
            sourceStatus.updateStatus();
        });
        content.addView(sourceStatus, sourceStart);
        // Exact height makes show measure the body and fix the window height to it, capped to the
        // visible area.
        panel.show(.70f, true);
    }

    static void showChoices(Activity activity, String title, String[] labels, int selected,
                            DialogInterface.OnClickListener onChoice) {
        // Passing -1 and null means no choice is disabled and no note is shown.
        showChoices(activity, title, labels, selected, -1, null, onChoice);
    }

    /**
     * Lays out the labels as a grid of buttons. Tapping one calls onChoice with the dialog and the
     * label's index, and never dismisses the dialog itself.
     */
    static void showChoices(Activity activity, String title, String[] labels, int selected,
                            int unavailable, String unavailableText,
                            DialogInterface.OnClickListener onChoice) {
        Panel panel = new Panel(activity, title);
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout content = panel.column();
        scrollView.addView(content, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.body.addView(scrollView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        int dialogWidth = panel.dialogWidth(.72f);
        // Three labels may fit in a single row of three. Any other count tries two columns.
        int widestAcceptableColumns = labels.length == 3 ? 3 : 2;
        // Assumes equal left and right body padding. For example, at density 2 with a dialog width
        // of 800px: 800 − 96 = 704, and for three labels (704 − 48) / 3 = 218px, which is at least
        // the 144px minimum, so there are 3 columns. A 400px dialog gives 85px per button and
        // falls back to 1 column.
        int contentWidth = dialogWidth
                - panel.body.getPaddingLeft() * 2;
        // The font scale only ever raises the minimum button width. At scale 1.3, 72dp becomes
        // 94dp.
        float largeFontScale = Math.max(1f, activity.getResources()
                .getConfiguration().fontScale);
        int minimumButtonWidth = panel.dp(Math.round(72 * largeFontScale));
        // Fall back to a single column when the buttons would get too narrow.
        int columnCount = (contentWidth
                - (widestAcceptableColumns - 1) * panel.dp(12))
                / widestAcceptableColumns < minimumButtonWidth
                ? 1 : widestAcceptableColumns;
        // Each row holds up to columnCount buttons, and a short last row stretches its buttons by
        // weight. For example, five labels in two columns form rows of 0–1, 2–3 and 4.
        for (int rowStart = 0; rowStart < labels.length; rowStart += columnCount) {
            LinearLayout row = new LinearLayout(activity);
            row.setBaselineAligned(false);
            for (int index = rowStart;
                 index < Math.min(rowStart + columnCount, labels.length); index++) {
                // An index of -1 or one out of range highlights no button.
                Button button = panel.button(labels[index], index == selected);
                button.setMinHeight(panel.dp(56));
                // The unavailable choice stays visible but cannot be tapped. The optional note
                // below can explain why.
                if (index == unavailable) {
                    button.setEnabled(false);
                    button.setAlpha(.55f);
                }
                int choiceIndex = index;
                // The dialog is passed in so the caller can dismiss it. Nothing here closes it.
                button.setOnClickListener(v -> onChoice.onClick(panel.dialog, choiceIndex));
                LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                // The gap goes only between buttons, never before the first one in a row.
                if (index > rowStart) parameters.setMarginStart(panel.dp(12));
                row.addView(button, parameters);
            }
            LinearLayout.LayoutParams rowParameters = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (rowStart > 0) rowParameters.topMargin = panel.dp(12);
            content.addView(row, rowParameters);
        }
        if (unavailableText != null) {
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            parameters.topMargin = panel.dp(12);
            content.addView(panel.text(unavailableText, 15, MUTED, false), parameters);
        }
        panel.show(.72f);
    }

    /**
     * Shows which source the clock is using and controls the enabled state of the offset controls.
     * As a Runnable it reposts itself every second while attached to a visible window.
     */
    private static final class ClockSourceStatus extends TextView implements Runnable {
        /**
         * Bound to the main looper so every poll runs on the UI thread that owns these views.
         */
        private final Handler updates = new Handler(Looper.getMainLooper());
        private final ClockOffsetSelection selection;
        private final SeekBar slider;
        private final View minus;
        private final View plus;
        private final View save;
        private final View allowGps;

        ClockSourceStatus(Activity activity, ClockOffsetSelection selection,
                          SeekBar slider, View minus, View plus, View save,
                          View allowGps) {
            super(activity);
            this.selection = selection;
            this.slider = slider;
            this.minus = minus;
            this.plus = plus;
            this.save = save;
            this.allowGps = allowGps;
            setTextSize(17);
            setTextColor(INK);
            setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            updateStatus();
        }

        /**
         * Maps the source to a status line, shows the GPS permission button when needed, and
         * switches the slider, step buttons and save on or off when editability changes.
         */
        private void updateStatus() {
            DisplayClock.Source source = selection.source();
            String status;
            if (source == DisplayClock.Source.BLUETOOTH) {
                status = "Часы ГУ синхронизированы по Bluetooth";
            } else if (source == DisplayClock.Source.GPS) {
                status = "Часы ГУ синхронизированы по GPS";
            } else if (source == DisplayClock.Source.NTP) {
                status = "Время ГУ подтверждено по NTP";
            } else {
                status = "Действует ручная поправка";
            }
            // The text is only set when it changes, so the same string is not reset every second.
            if (!status.contentEquals(getText())) {
                setText(status);
            }

            // The button is shown only while GPS sync is on and the callback still reports that a
            // permission is missing.
            allowGps.setVisibility(selection.gpsSyncEnabled()
                    && selection.needsGpsPermission() ? View.VISIBLE : View.GONE);
            boolean editable = source.permitsOffsetEditing();
            // Returns early when the slider already matches, so the controls are only touched when
            // editability changes. While editing stays allowed, valueMirror manages the step
            // buttons.
            if (slider.isEnabled() == editable) {
                return;
            }
            slider.setEnabled(editable);
            // Progress bounds 0 and max match the −60 and +60 limits used in valueMirror, because
            // progress is minutes plus 60 and max is 120.
            minus.setEnabled(editable && slider.getProgress() > 0);
            plus.setEnabled(editable && slider.getProgress() < slider.getMax());
            save.setEnabled(editable);
            minus.setAlpha(minus.isEnabled() ? 1f : .4f);
            plus.setAlpha(plus.isEnabled() ? 1f : .4f);
            save.setAlpha(editable ? 1f : .4f);
        }

        @Override
        public void run() {
            updateStatus();
            // Each entry point removes pending callbacks before calling run, so only one chain of
            // one-second repeats exists at a time.
            updates.postDelayed(this, 1_000);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Removing pending callbacks first keeps a reattach from starting a second polling
            // chain.
            updates.removeCallbacks(this);
            run();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // updates is null if this is called before this class's field initializers have run,
            // which happens after the super constructor. When the view is detached,
            // onAttachedToWindow starts polling instead.
            if (updates == null || !isAttachedToWindow()) return;
            updates.removeCallbacks(this);
            // A hidden window stops polling, and becoming visible again refreshes the status at
            // once.
            if (visibility == View.VISIBLE) run();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Stops polling before detaching, so no tick touches the views after the dialog is
            // gone.
            updates.removeCallbacks(this);
            super.onDetachedFromWindow();
        }
    }

    /**
     * Offers three range modes as radio buttons. The manual-factor and auto-consumption field
     * groups are shown to match the chosen mode, and save validates only the active mode's input.
     */
    private static final class RangeEditor {
        private final Panel panel;
        private final VehicleRepository repository;
        private final RangeSelection callback;
        /**
         * Saved back unchanged for any mode whose field is not read, so switching mode keeps the
         * other stored setting.
         */
        private final double originalManualFactor;
        private final double originalNominalKwh;
        private final TextView[] windows = new TextView[WINDOWS.length];
        private final RadioGroup modes;
        private final LinearLayout manualFields;
        private final EditText manualFactor;
        private final LinearLayout autoFields;
        private final EditText nominalCapacity;
        private final TextView consumption;
        private final TextView consumptionWindow;
        /**
         * The current choices, changed by the radio group and the window buttons. They are stored
         * only when save succeeds.
         */
        private RangeEstimator.Mode mode;
        private int autoWindowKm;

        RangeEditor(Panel panel, VehicleRepository repository, RangeSelection callback) {
            this.panel = panel;
            this.repository = repository;
            this.callback = callback;
            originalManualFactor = repository.getManualRangeFactor();
            originalNominalKwh = repository.getNominalBatteryCapacityKwh();
            autoWindowKm = repository.getAutoRangeWindowKm();
            mode = repository.getRangeMode();

            ScrollView scrollView = new ScrollView(panel.activity);
            // Lets content draw into the scroll view's padding instead of being clipped at its
            // edge.
            scrollView.setClipToPadding(false);
            LinearLayout content = panel.column();
            scrollView.addView(content, new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            panel.body.addView(scrollView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            modes = new RadioGroup(panel.activity);
            modes.setOrientation(RadioGroup.VERTICAL);
            // The order of these calls does not affect ids, because each id comes from the mode's
            // ordinal.
            addMode(RangeEstimator.Mode.SYSTEM, "Система", "Показание автомобиля");
            addMode(RangeEstimator.Mode.MANUAL, "Коэффициент", "Поправка к показанию автомобиля");
            addMode(RangeEstimator.Mode.AUTO, "Автоматически", "По заряду и расходу");
            content.addView(modes);

            manualFields = panel.column();
            // The rule is placed inside the group, so it hides along with the manual fields.
            panel.addRule(manualFields);
            manualFactor = addNumber(manualFields, "Ручной коэффициент", null, originalManualFactor);
            TextView factorHint = panel.text("От 0 до 1. Коэффициент 0,8 уменьшает показание "
                            + "на 20%.", 14, MUTED, false);
            factorHint.setPadding(0, panel.dp(8), 0, 0);
            manualFields.addView(factorHint);
            content.addView(manualFields);

            autoFields = panel.column();
            panel.addRule(autoFields);
            autoFields.addView(panel.text("Расход за последние", 17, INK, true));
            LinearLayout windowRow = new LinearLayout(panel.activity);
            windowRow.setOrientation(LinearLayout.HORIZONTAL);
            for (int index = 0; index < WINDOWS.length; index++) {
                int distance = WINDOWS[index];
                TextView window = panel.button(distance + " км", false);
                // distance is a fresh local in each iteration, so each button captures its own
                // window.
                window.setOnClickListener(v -> updateWindow(distance));
                LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                        0, panel.dp(48), 1);
                if (index > 0) parameters.setMarginStart(panel.dp(12));
                windowRow.addView(window, parameters);
                windows[index] = window;
            }
            LinearLayout.LayoutParams rowParameters = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParameters.topMargin = panel.dp(8);
            autoFields.addView(windowRow, rowParameters);
            panel.addRule(autoFields);

            nominalCapacity = addNumber(autoFields, "Ёмкость батареи", "кВт·ч",
                    originalNominalKwh);
            panel.addRule(autoFields);
            consumption = panel.text("", 23, INK, true);
            consumption.setGravity(Gravity.CENTER);
            autoFields.addView(consumption);
            consumptionWindow = panel.text("", 14, MUTED, false);
            consumptionWindow.setGravity(Gravity.CENTER);
            autoFields.addView(consumptionWindow);
            content.addView(autoFields);

            modes.setOnCheckedChangeListener((group, checkedId) -> {
                // Radio ids are the mode ordinal + 1.
                if (checkedId <= 0) return;
                // Switching mode first hides the keyboard, because the focused field may belong to
                // a group that showModeFields is about to hide.
                mode = RangeEstimator.Mode.values()[checkedId - 1];
                hideKeyboard();
                showModeFields();
            });
            // Checked after the listener is installed, so the stored mode goes through it and
            // shows the right fields and consumption value.
            modes.check(mode.ordinal() + 1);
            panel.addAction("Готово", true, v -> save());
        }

        /**
         * The radio id is the mode's ordinal plus 1, so id 0 (the View.NO_ID value) is never used.
         * The label has a title line and a smaller, muted description line.
         */
        private void addMode(RangeEstimator.Mode optionMode, String title, String description) {
            RadioButton button = new RadioButton(panel.activity);
            button.setId(optionMode.ordinal() + 1);
            button.setTextColor(INK);
            button.setTextSize(20);
            button.setMinimumHeight(panel.dp(60));
            button.setPadding(panel.dp(8), panel.dp(8), 0, panel.dp(8));
            button.setGravity(Gravity.CENTER_VERTICAL);
            button.setButtonTintList(new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}},
                    new int[]{ACCENT, MUTED}));
            SpannableString text = new SpannableString(title + "\n" + description);
            // The description spans start just past the newline. For example, "Система" has 7
            // characters, so the spans run from index 8 to the end.
            int lineStart = title.length() + 1;
            text.setSpan(new ForegroundColorSpan(MUTED), lineStart, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new RelativeSizeSpan(.75f), lineStart, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            button.setText(text);
            modes.addView(button, new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Adds a label, an input field and an optional unit. The field shows value with a comma as
         * the decimal mark, so 0.8 appears as "0,8".
         */
        private EditText addNumber(LinearLayout parent, String label, String unit, double value) {
            LinearLayout row = new LinearLayout(panel.activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(panel.text(label, 17, INK, true),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            EditText field = new EditText(panel.activity);
            field.setSingleLine(true);
            // A text input type, not a numeric one, so a comma can be typed. readNumber turns it
            // back into a dot before parsing.
            field.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            field.setSelectAllOnFocus(true);
            field.setContentDescription(unit == null ? label : label + ", " + unit);
            field.setTextColor(INK);
            field.setTextSize(18);
            field.setText(Double.toString(value).replace('.', ','));
            field.setGravity(Gravity.CENTER);
            field.setPadding(panel.dp(8), 0, panel.dp(8), 0);
            field.setBackground(panel.shape(PANEL, MUTED, 10));
            LinearLayout.LayoutParams fieldParameters = new LinearLayout.LayoutParams(
                    panel.dp(96), panel.dp(48));
            fieldParameters.setMarginStart(panel.dp(8));
            row.addView(field, fieldParameters);
            if (unit != null) {
                TextView unitView = panel.text(unit, 14, MUTED, false);
                unitView.setPadding(panel.dp(8), 0, 0, 0);
                row.addView(unitView);
            }
            parent.addView(row);
            return field;
        }

        /**
         * Marks the chosen window button and shows the average consumption for it. A null value
         * from the repository means no figure is available yet. For example, 15.27 is shown as
         * "15,3 кВт·ч / 100 км".
         */
        private void updateWindow(int distance) {
            autoWindowKm = distance;
            for (int index = 0; index < WINDOWS.length; index++) {
                panel.styleButton(windows[index], WINDOWS[index] == distance);
            }
            Double value = repository.getRangeConsumptionForWindow(distance);
            consumption.setText(value == null ? "Расход пока недоступен"
                    : String.format(RUSSIAN, "%.1f кВт·ч / 100 км", value));
            consumptionWindow.setText("Средний расход за последние " + distance + " км");
        }

        /**
         * SYSTEM mode hides both groups. AUTO also refreshes the consumption figure for the
         * current window.
         */
        private void showModeFields() {
            manualFields.setVisibility(mode == RangeEstimator.Mode.MANUAL
                    ? View.VISIBLE : View.GONE);
            autoFields.setVisibility(mode == RangeEstimator.Mode.AUTO
                    ? View.VISIBLE : View.GONE);
            if (mode == RangeEstimator.Mode.AUTO) updateWindow(autoWindowKm);
        }

        /**
         * Acts only when an EditText has focus. Focus then moves to the body, which is focusable
         * in touch mode, so the field lets go of the keyboard.
         */
        private void hideKeyboard() {
            View focused = panel.dialog.getCurrentFocus();
            if (!(focused instanceof EditText)) {
                return;
            }
            InputMethodManager inputMethod =
                    panel.activity.getSystemService(InputMethodManager.class);
            if (inputMethod != null) {
                inputMethod.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
            panel.body.requestFocus();
        }

        /**
         * Only the active mode's field is parsed and validated. On failure an error is shown on
         * that field and nothing is saved. If the callback returns false the dialog stays open
         * with the user's input.
         */
        private void save() {
            double factor = originalManualFactor;
            double nominalKwh = originalNominalKwh;
            if (mode == RangeEstimator.Mode.MANUAL) {
                factor = readNumber(manualFactor);
                if (!RangeEstimator.validManualFactor(factor)) {
                    manualFactor.setError("Введите коэффициент от 0 до 1");
                    return;
                }
            } else if (mode == RangeEstimator.Mode.AUTO) {
                nominalKwh = readNumber(nominalCapacity);
                if (!RangeEstimator.validNominalCapacity(nominalKwh)) {
                    nominalCapacity.setError("Введите ёмкость от 1 до 200 кВт·ч");
                    return;
                }
            }
            if (callback.save(mode, factor, autoWindowKm, nominalKwh)) {
                panel.dialog.dismiss();
            }
        }

        /**
         * Accepts either a comma or a dot and ignores surrounding spaces, so "0,75" gives 0.75.
         * Empty or unparsable text becomes NaN, which is then handed to the RangeEstimator
         * validator.
         */
        private static double readNumber(EditText field) {
            try {
                return Double.parseDouble(
                        field.getText().toString().trim().replace(',', '.'));
            } catch (NumberFormatException unused) {
                return Double.NaN;
            }
        }

        void show() {
            panel.show(.70f);
        }
    }

    /**
     * Base of every dialog here. It owns the Dialog, the vertical body with its header and rule,
     * and the helpers that size and position the window against the owner's visible area.
     */
    static final class Panel {
        final Activity activity;
        final Dialog dialog;
        final LinearLayout body;
        /**
         * Filled again by each available() call with the window's visible display frame. show uses
         * it for the centring offset.
         */
        final Rect frame = new Rect();

        final View owner;
        final int bottomInsetPx;

        Panel(Activity activity, String title) {
            this.activity = activity;
            // available() depends on owner and bottomInsetPx, which body's onMeasure and show use
            // for sizing.
            owner = activity.findViewById(android.R.id.content);
            // Extra bottom space comes from the "ui" preferences in dp, defaults to 0, and is
            // converted to px once here.
            bottomInsetPx = dp(activity.getSharedPreferences("ui", Activity.MODE_PRIVATE)
                    .getInt("extra_bottom_dp", 0));
            dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
            dialog.setTitle(title);
            dialog.setCanceledOnTouchOutside(true);

            // Caps the body's height at the visible height minus 32dp. At density 2 with a 720px
            // area the limit is 656px: an UNSPECIFIED spec or an EXACTLY 900 spec becomes AT_MOST
            // 656, while EXACTLY 500 is kept as is.
            body = new LinearLayout(activity) {
                @Override
                protected void onMeasure(int width, int height) {
                    int availableHeight = Math.max(1, available().height() - dp(32));
                    int heightMode = MeasureSpec.getMode(height);
                    int availableSpec = heightMode == MeasureSpec.UNSPECIFIED
                            || MeasureSpec.getSize(height) > availableHeight
                            ? MeasureSpec.makeMeasureSpec(availableHeight,
                            MeasureSpec.AT_MOST) : height;
                    super.onMeasure(width, availableSpec);
                }
            };
            body.setOrientation(LinearLayout.VERTICAL);
            body.setBackground(shape(PANEL, LINE, 18));
            body.setPadding(dp(24), dp(16), dp(24), dp(16));
            // Lets the body take focus away from input fields, which hideKeyboard and show rely
            // on.
            body.setFocusableInTouchMode(true);

            LinearLayout headerRow = new LinearLayout(activity);
            headerRow.setGravity(Gravity.CENTER_VERTICAL);
            headerRow.addView(text(title, 26, INK, true),
                    new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView close = button("×", false);
            close.setTextSize(29);
            close.setContentDescription("Закрыть");
            // Replaces the bordered background from button() with a plain ripple, so the close
            // button has no outline.
            close.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x33C8E69A), null,
                    new ColorDrawable(Color.WHITE)));
            close.setOnClickListener(view -> dialog.dismiss());
            headerRow.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
            body.addView(headerRow);
            // Callers add content after this rule, and addAction puts actions after the content,
            // so call order sets the vertical order.
            addRule(body);
            dialog.setContentView(body);
        }

        void show(float widthPercent) {
            show(widthPercent, false);
        }

        /**
         * Applies the window styling, the width and the optional exact height, then shifts the
         * dialog so it is centred on the visible content area instead of the whole frame.
         */
        void show(float widthPercent, boolean exactHeight) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The transparent window background and zero decor padding leave only the body's
                // rounded shape on screen, at exactly the computed width.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.getDecorView().setPadding(0, 0, 0, 0);
                window.setDimAmount(.38f);
                // The keyboard stays hidden when the dialog opens, and the window resizes when the
                // keyboard appears.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                Rect area = available();
                WindowManager.LayoutParams layout = window.getAttributes();
                layout.width = dialogWidth(widthPercent);
                layout.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // Measures the body at its final width to fix the window height. This gives
                // weighted scroll views a definite height instead of WRAP_CONTENT.
                if (exactHeight) {
                    int maxHeight = Math.max(1, area.height() - dp(32));
                    body.measure(View.MeasureSpec.makeMeasureSpec(layout.width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
                    layout.height = Math.min(maxHeight, body.getMeasuredHeight());
                }
                layout.gravity = Gravity.CENTER;
                // CENTER gravity centres the dialog in the frame, so the offset moves it to the
                // area's centre. For example, with a frame spanning x 0–1920 and an area spanning
                // 200–1920, x becomes 1060 − 960 = 100.
                layout.x = area.centerX() - frame.centerX();
                layout.y = area.centerY() - frame.centerY();
                window.setAttributes(layout);
            }
            // Focusing the body before showing keeps an input field from taking focus and raising
            // the keyboard when the dialog opens.
            body.requestFocus();
            dialog.show();
        }

        /**
         * Computed fresh on every call, because the visible frame changes with system bars and the
         * keyboard.
         */
        Rect available() {
            return visibleContent(owner, frame, bottomInsetPx);
        }

        /**
         * Aims for widthPercent of the area but never less than 360dp, then caps the result at the
         * area minus 32dp and keeps it at least 1. At density 2: a 1600px area at 0.72 gives
         * 1152px, while a 600px area gives max(720, 432) = 720, capped to 568.
         */
        int dialogWidth(float widthPercent) {
            int areaWidth = available().width();
            int idealWidth = Math.max(dp(360), Math.round(areaWidth * widthPercent));
            return Math.max(1, Math.min(areaWidth - dp(32), idealWidth));
        }

        /**
         * Adds the button at the current end of the body and returns it, so callers can enable or
         * dim it, as showClockOffset does with save.
         */
        View addAction(String label, boolean accent, View.OnClickListener listener) {
            Button button = button(label, accent);
            button.setOnClickListener(listener);
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
            parameters.topMargin = dp(12);
            body.addView(button, parameters);
            return button;
        }

        void addRule(LinearLayout parent) {
            View separator = new View(activity);
            separator.setBackgroundColor(LINE);
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
            parameters.topMargin = dp(8);
            parameters.bottomMargin = dp(8);
            parent.addView(separator, parameters);
        }

        LinearLayout column() {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            return layout;
        }

        TextView text(String value, int spSize, int color, boolean strong) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextSize(spSize);
            view.setTextColor(color);
            if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            return view;
        }

        /**
         * Minimum widths and padding are removed so weighted rows can make buttons narrow.
         * Removing the state list animator means a press causes no elevation change.
         */
        Button button(String label, boolean selected) {
            Button view = new Button(activity);
            view.setText(label);
            view.setAllCaps(false);
            view.setTextSize(17);
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            view.setGravity(Gravity.CENTER);
            view.setMinWidth(0);
            view.setMinimumWidth(0);
            view.setPadding(0, 0, 0, 0);
            view.setStateListAnimator(null);
            styleButton(view, selected);
            return view;
        }

        /**
         * Also used by updateWindow to move the highlight. A selected button gets the accent fill
         * and stroke with dark text, and an unselected one gets the panel fill with a muted
         * stroke.
         */
        void styleButton(TextView view, boolean selected) {
            view.setSelected(selected);
            view.setTextColor(selected ? ACCENT_INK : INK);
            view.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x33A6ADA4),
                    shape(selected ? ACCENT : PANEL, selected ? ACCENT : MUTED, 10),
                    null));
        }

        GradientDrawable shape(int fill, int stroke, int radiusDp) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(fill);
            drawable.setStroke(dp(1), stroke);
            drawable.setCornerRadius(dp(radiusDp));
            return drawable;
        }

        /**
         * Rounds to whole pixels. For example, at density 2.625, 24dp becomes 63px.
         */
        int dp(int value) {
            return Math.round(value
                    * activity.getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Writes the visible display frame into the frame argument, intersects the owner's on-screen
     * bounds with it, and falls back to the whole frame when they do not overlap. It then takes
     * the extra bottom inset away but always leaves at least 1px. For example, a 1000px-tall area
     * with an extra inset of 1200 loses 999px, leaving 1px. A negative inset counts as 0.
     */
    static Rect visibleContent(View owner, Rect frame, int extraBottomPx) {
        owner.getWindowVisibleDisplayFrame(frame);
        int[] origin = new int[2];
        owner.getLocationOnScreen(origin);
        Rect content = new Rect(origin[0], origin[1],
                origin[0] + owner.getWidth(), origin[1] + owner.getHeight());
        if (!content.intersect(frame)) {
            content.set(frame);
        }
        int inset = Math.max(0, extraBottomPx);
        content.bottom -= Math.min(inset, Math.max(0, content.height() - 1));
        return content;
    }
}
