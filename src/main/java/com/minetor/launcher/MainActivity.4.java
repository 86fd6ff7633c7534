/*
 * Settings dialogs for a dashboard activity: each method builds a dialog, checks what the user
 * enters, and writes the result into the connected service's vehicle or Bluetooth component, or
 * into shared preferences. The number-entry dialogs pass null as the Save listener and attach the
 * real handler in an OnShowListener. That way a bad value only shows an error on the field and
 * leaves the dialog open, because the stock button listener would close it. Every write re-checks
 * the service field, since the dialog can still be open long after its first check.
 */
package com.minetor.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.minetor.launcher.vehicle.VehicleState;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

/**
 * Opens the settings dialogs; the service and vehicle state fields are set outside these methods,
 * and each method must cope with them being null.
 */
public final class MainActivity extends Activity implements LauncherService.Observer, DashboardView.Actions {
    private DashboardView dashboard;
    private SharedPreferences preferences;
    private LauncherService service;
    /**
     * Latest vehicle snapshot; the temperature calibration reads the raw battery sensor value from
     * it.
     */
    private VehicleState vehicleState;

    /**
     * Edits the nominal battery capacity in kWh when the flag is true, otherwise the manual range
     * factor; only the range, error text, presets and target setter differ between the two.
     */
    private void editRangeNumber(final boolean capacity) {
        if (service == null) return;
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(true);
        input.setTextSize(26);
        // The current value is formatted with Locale.US so the field shows a dot, which
        // Double.parseDouble accepts without the comma replacement.
        input.setText(String.format(Locale.US, "%.2f", capacity ? service.vehicle.getNominalBatteryCapacityKwh().doubleValue() : service.vehicle.getManualRangeFactor()));
        input.setHint(capacity ? "кВт·ч" : "Коэффициент от 0 до 1");
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the field spans the dialog width.
        box.addView(input, new LinearLayout.LayoutParams(-1, -2));
        if (!capacity) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            final double[] presets = {0.7, 0.8, 0.9, 1.0};
            for (final double preset : presets) {
                Button button = new Button(this);
                // The label uses Russian number formatting with a decimal comma, but a click
                // always writes the dot form into the field.
                button.setText(String.format(new Locale("ru"), "%.2f", preset));
                button.setTextSize(21);
                button.setMinHeight(64);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        input.setText(String.format(Locale.US, "%.2f", preset));
                    }
                });
                // Zero width with weight 1 makes the four preset buttons share the row equally.
                row.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
            }
            box.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(capacity ? "Номинальная ёмкость АКБ" : "Ручной коэффициент")
                .setMessage(capacity
                        ? "Паспортная энергия батареи. Для вашего автомобиля: 351,4 В × 150 А·ч = 52,71 кВт·ч. Автопрогноз учитывает заряд и доступный SOH; вводить поправку на износ повторно не нужно."
                        : "Штатный запас хода умножается на это число. Например, 0,80 уменьшает 300 км до 240 км. Диапазон от 0 до 1.")
                .setView(box)
                .setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null)
                .create();
        // The positive button exists only once the dialog is shown, so its listener is replaced
        // here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        try {
                            // Commas become dots so input such as "0,8" parses to 0.8.
                            String raw = input.getText().toString().trim().replace(',', '.');
                            double value = Double.parseDouble(raw);
                            // Out-of-range values are turned into the same exception that
                            // Double.parseDouble throws for bad text, since NumberFormatException
                            // extends IllegalArgumentException. One catch block then handles both.
                            // Capacity must be within 1 to 200 and the factor within 0 to 1, both
                            // bounds inclusive.
                            if (Double.isNaN(value) || Double.isInfinite(value) || (capacity ? value < 1 || value > 200 : value < 0 || value > 1)) throw new IllegalArgumentException();
                            if (service != null) {
                                if (capacity) service.vehicle.setNominalBatteryCapacityKwh(value);
                                else service.vehicle.setManualRangeFactor(value);
                            }
                            // The dialog closes only after a valid value; the service write is
                            // skipped, not failed, when the service is gone.
                            dialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            input.setError(capacity ? "Введите ёмкость от 1 до 200 кВт·ч" : "Введите коэффициент от 0 до 1");
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Sets how many kilometres the average consumption is measured over; the choice index maps
     * directly into the values array.
     */
    private void chooseWindow() {
        final int[] values = {10, 50, 100};
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int which) {
                preferences.edit().putInt("window_km", values[which]).apply();
                // Redraws the dashboard so it picks up the new window at once.
                dashboard.invalidate();
                d.dismiss();
            }
        };
        if (LauncherEdition.isV2(this)) {
            // Preselection uses the position of the stored value in the sorted values array, with
            // 10 km as the default when nothing is stored.
            int current = preferences.getInt("window_km", 10);
            V2Dialogs.showChoices(this, "Окно среднего расхода", new String[]{"10 км", "50 км", "100 км"}, Arrays.binarySearch(values, current), listener);
            return;
        }
        // The plain item list closes on its own after a tap; the explicit dismiss in the listener
        // covers the other dialog path.
        new AlertDialog.Builder(this).setTitle("Средний расход")
                .setItems(new String[] {"Последние 10 км", "Последние 50 км", "Последние 100 км"}, listener)
                .show();
    }

    /**
     * Picks extra bottom space, in dp, reserved above the climate area; 0 is the automatic option.
     */
    private void chooseInset() {
        final int[] values = {0, 120, 240, 340};
        // binarySearch gives a negative result for a stored value not in the list, and the max
        // turns it into 0. Any unknown value therefore preselects "Auto".
        int initial = Math.max(0, Arrays.binarySearch(values, preferences.getInt("extra_bottom_dp", 0)));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int which) {
                preferences.edit().putInt("extra_bottom_dp", values[which]).apply();
                // Called right after saving so the new inset is used without a restart.
                applyBottomInset();
                d.dismiss();
            }
        };
        if (LauncherEdition.isV2(this)) {
            V2Dialogs.showChoices(this, "Отступ над климатом",
                    new String[]{"Авто", "+120 dp", "+240 dp", "+340 dp"}, initial, listener);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Дополнительное место для климата")
                .setSingleChoiceItems(new String[]{"Авто · штатные границы окна", "+ 120 dp", "+ 240 dp", "+ 340 dp"}, initial, listener)
                .show();
    }

    /**
     * The current autoplay state is read once and only shapes the message; both buttons set the
     * value outright instead of toggling it.
     */
    private void chooseAutoplay() {
        boolean enabled = service != null && service.bluetooth.isAutoPlay();
        new AlertDialog.Builder(this)
                .setTitle("Автовоспроизведение после подключения")
                .setMessage((enabled ? "Сейчас включено. " : "Сейчас выключено. ")
                        + "Запускать музыку при подключении телефона. После ручной паузы музыка возобновится автоматически только при новом подключении или включении автомобиля.")
                .setPositiveButton("Включить", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (service != null) service.bluetooth.setAutoPlay(true);
                    }
                })
                .setNegativeButton("Выключить", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (service != null) service.bluetooth.setAutoPlay(false);
                    }
                })
                .show();
    }

    /**
     * Calibrates the battery temperature sensor by storing an offset between a reference reading
     * the user types in and the current raw value.
     */
    private void calibrateTemperature() {
        if (service == null || vehicleState == null || vehicleState.batteryTemperatureRaw == null) {
            toast("Нет показаний батареи");
            return;
        }
        // The raw value is captured when the dialog opens, so the offset is measured against that
        // reading even if newer readings arrive meanwhile.
        final int raw = vehicleState.batteryTemperatureRaw;
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setHint("°C по проверенному датчику");
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Сопоставление температуры батареи")
                .setMessage("Введите текущую среднюю температуру батареи из проверенного источника. По этому значению будет настроен датчик и начнётся запись графика.")
                .setView(input)
                .setPositiveButton("Сохранить", null)
                .setNeutralButton("Сбросить", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // A null offset clears the calibration; the neutral button uses the stock
                        // listener, so the dialog closes as well.
                        if (service != null) service.vehicle.setBatteryTemperatureOffset(null);
                    }
                })
                .setNegativeButton("Отмена", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        try {
                            double actual = Double.parseDouble(input.getText().toString().replace(',', '.'));
                            // The reference reading must lie within −60 to 120 °C.
                            if (Double.isNaN(actual) || Double.isInfinite(actual) || actual < -60 || actual > 120) {
                                throw new IllegalArgumentException();
                            }
                            // Example: raw 25 and a typed 28 store an offset of +3.
                            if (service != null) service.vehicle.setBatteryTemperatureOffset(actual - raw);
                            dialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            input.setError("Введите температуру от −60 до 120 °C");
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Sets the percentage correction applied to displayed speed, stored as a multiplying factor.
     */
    private void calibrateSpeed() {
        if (service == null) { toast("Подключение к службам…"); return; }
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(true);
        input.setTextSize(26);
        input.setHint("Поправка, %");
        // A factor is shown as a percentage: 1.05 appears as "5.00", 0.97 as "-3.00".
        input.setText(String.format(Locale.US, "%.2f", (service.vehicle.getSpeedDisplayFactor() - 1.0) * 100.0));
        // The pattern always shows a sign and at most two decimals, with Russian symbols. A
        // default factor of 1.025 would read "+2,5 %".
        DecimalFormat format = new DecimalFormat("+0.##;-0.##", new DecimalFormatSymbols(new Locale("ru")));
        final String fallback = format.format((service.vehicle.getDefaultSpeedDisplayFactor() - 1.0) * 100.0) + " %";
        Button fallbackButton = new Button(this);
        fallbackButton.setText("По умолчанию · " + fallback);
        fallbackButton.setTextSize(22);
        fallbackButton.setMinHeight(64);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(input, new LinearLayout.LayoutParams(-1, -2));
        box.addView(fallbackButton, new LinearLayout.LayoutParams(-1, -2));
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Скорость на приборной панели")
                .setMessage("Поправка к текущей и максимальной скорости от −20 до +20 %. По умолчанию " + fallback + ". Поездка рассчитывается по исходной скорости автомобиля.")
                .setView(box)
                .setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null)
                .create();
        // Set after create() because the handler needs the dialog to dismiss it; the reset does
        // not go through the percent range check.
        fallbackButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (service != null) service.vehicle.resetSpeedDisplayFactor();
                dialog.dismiss();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        try {
                            double percent = Double.parseDouble(input.getText().toString().replace(',', '.'));
                            if (Double.isNaN(percent) || Double.isInfinite(percent) || percent < -20 || percent > 20) throw new IllegalArgumentException();
                            // The percent is converted back to a factor: −3 becomes 0.97 and +20
                            // becomes 1.2.
                            if (service != null) service.vehicle.setSpeedDisplayFactor(percent / 100.0 + 1.0);
                            dialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            input.setError("Введите поправку от −20 до +20 %");
                        }
                    }
                });
            }
        });
        dialog.show();
    }
}
