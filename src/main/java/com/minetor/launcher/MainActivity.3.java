/*
 * Handles the launcher's dashboard actions and its system and vehicle setting dialogs. Brightness,
 * screensaver and 4G reset go through `systemControls`; vehicle toggles and modes go through
 * `service.controls`; range settings go through `service.vehicle`. `service` can be null, so every
 * path checks it first. Dialog callbacks check again and compare the captured controls or
 * repository with the current one, because the connection may change while a dialog is open.
 * `changePinnedHome` enables or disables a home component and confirms the result with Android's
 * own home resolution.
 */
package com.minetor.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.minetor.launcher.vehicle.RangeEstimator;
import com.minetor.launcher.vehicle.VehicleControls;
import com.minetor.launcher.vehicle.VehicleRepository;
import java.util.Locale;

public final class MainActivity extends Activity
	implements LauncherService.Observer, DashboardView.Actions {
	private DashboardView dashboard;
	private LauncherService service;
	private QuickControlsState latestControls;
	private SystemControls systemControls;

	/**
	 * When enabling, success counts only if Android then resolves the HOME intent to `targetHome`;
	 * otherwise the component goes back to `restoredComponentState`. When disabling, it sends the
	 * user to the system home settings instead.
	 */
	private void changePinnedHome(
		ComponentName targetHome,
		boolean enabled,
		int restoredComponentState) {
		PackageManager packageManager = getPackageManager();
		final int newState = enabled
			? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
			: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		try {
			// DONT_KILL_APP keeps the process that owns the component running while its enabled
			// state changes.
			packageManager.setComponentEnabledSetting(
				targetHome, newState,
				PackageManager.DONT_KILL_APP);
		} catch (RuntimeException ignored) {
			toast("Не удалось изменить домашний экран");
			return;
		}
		if (enabled) {
			Intent homeIntent = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_HOME);
			ComponentName current;
			try {
				// A failed lookup becomes null, so it goes down the same restore path as any
				// component other than the target.
				current = homeIntent.resolveActivity(packageManager);
			} catch (RuntimeException ignored) {
				current = null;
			}
			if (targetHome.equals(current)) {
				// Android already treats the selected screen as primary.
				toast("Лаунчер закреплён в качестве основного");
				return;
			}
			// Android did not pick the target: put the previous state back.
			try {
				// This step undoes the enable, so a component Android did not accept as home is
				// not left in the new state.
				packageManager.setComponentEnabledSetting(
					targetHome, restoredComponentState,
					PackageManager.DONT_KILL_APP);
			} catch (RuntimeException ignored) {
				toast("Проверьте домашний экран в настройках Android");
				return;
			}
			toast("Android не подтвердил выбор V2. Сохранён прежний режим.");
		} else {
			try {
				// The component stays disabled even if this screen cannot open; only a toast tells
				// the user what to do.
				startActivity(new Intent("android.settings.HOME_SETTINGS"));
			} catch (RuntimeException ignored) {
				toast("Закрепление снято. Выберите главный экран в настройках Android.");
			}
		}
	}

	private void controlAction(String action) {
		// Brightness and screensaver need only `systemControls`, so they are handled before the
		// service check.
		if ("brightness".equals(action)) { showBrightness(); return; }
		if ("screensaver".equals(action)) {
			systemControls.screensaver(new SystemControls.Callback<Boolean>() {
				public void onResult(Boolean ignored, String error) {
					if (error != null) toast(error); }});
			return;
		}
		if (service == null) { toast("Подключение к службам…"); return; }
		if ("handles".equals(action)) { service.controls.extendHandles(); return; }
		// On V2, steering assist and ESP open a multi-choice dialog instead of a boolean toggle.
		if (LauncherEdition.isV2(this)
			&& ("steering-assist".equals(action) || "esp".equals(action))) {
			showVehicleMode(action);
			return;
		}
		VehicleControls.State state = service.controls.getState();
		// Any action other than auto-hold or creep reads `hdcEnabled`. An unrecognised action
		// therefore reads HDC state but matches none of the setters below, so it changes nothing.
		final Boolean current = "auto-hold".equals(action)
			? state.autoHoldEnabled
			: "creep".equals(action) ? state.creepEnabled : state.hdcEnabled;
		// Null means the state is not known yet. A refresh is requested and nothing is sent, so
		// the user must tap again.
		if (current == null) {
			service.controls.refresh();
			toast("Ожидание состояния автомобиля");
			return;
		}
		// The new value is the opposite of the current one; for example, `autoHoldEnabled` true
		// sends `setAutoholdEnabled(false)`.
		if ("auto-hold".equals(action)) service.controls.setAutoholdEnabled(!current);
		if ("creep".equals(action)) service.controls.setCreepEnabled(!current);
		if ("hdc".equals(action)) service.controls.setHdcEnabled(!current);
	}

	private void showVehicleMode(final String action) {
		// `latestControls` is read once, so the availability check and the dialog contents come
		// from the same snapshot.
		final QuickControlsState state = latestControls;
		if (state == null || !state.available(action)) {
			String message = state == null ? null : state.reason(action);
			toast(message == null || message.isEmpty()
				? "Ожидание состояния автомобиля" : message);
			return;
		}
		final boolean steering = "steering-assist".equals(action);
		// An unknown mode is passed as -1. When ESP can't be turned off, index 2 (the third
		// option) is passed together with the reason.
		final Integer selected = steering
			? state.steeringMode : state.espMode;
		final String disabledEsp = steering ? null : state.espOffReason;
		final VehicleControls controls = service.controls;
		V2Dialogs.showChoices(
			this, steering ? "Усиление руля" : "ESP",
			steering
				? new String[]{"Стандарт", "Спорт"}
				: new String[]{"Нормальный", "Спорт", "Отключить"},
			selected == null ? -1 : selected,
			disabledEsp != null ? 2 : -1, disabledEsp,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// A choice is dropped if the service went away or was replaced after the
					// dialog opened.
					if (service == null || service.controls != controls) {
						toast("Подключение к службам…");
						return;
					}
					if (steering) {
						// The tapped index is the mode value: 0 or 1 for steering, 0 to 2 for ESP.
						controls.setSteeringMode(which);
					} else {
						controls.setEspMode(which);
					}
				}
			});
	}

	private void showBrightness() {
		systemControls.readBrightness(new SystemControls.Callback<Integer>() {
			public void onResult(final Integer value, String error) {
				// The reading arrives asynchronously, so it is ignored if the activity is already
				// finishing.
				if (isFinishing()) return;
				// The dashboard is updated before the error check, so it also receives null.
				dashboard.setBrightness(value);
				if (error != null || value == null) {
					toast(error == null ? "Яркость недоступна" : error); return; }
				final SeekBar slider = new SeekBar(MainActivity.this);
				// The slider covers 0–80 and the shown value is progress + 20, giving 20–100 %;
				// for example, a reading of 55 sets progress 35.
				slider.setMax(80); slider.setProgress(value - 20);
				final TextView label = new TextView(MainActivity.this);
				label.setTextSize(26); label.setText(value + " %");
				label.setPadding(20, 12, 20, 12);
				LinearLayout layout = new LinearLayout(MainActivity.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.addView(label, new LinearLayout.LayoutParams(-1, -2));
				layout.addView(slider, new LinearLayout.LayoutParams(-1, 72));
				slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar bar, int progress, boolean touch) {
						label.setText((progress + 20) + " %"); }
					public void onStartTrackingTouch(SeekBar bar) {}
					public void onStopTrackingTouch(SeekBar bar) {}});
				// The positive button gets a null listener here; its real handler is attached in
				// `onShow` so that a tap does not dismiss the dialog.
				final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
					.setTitle("Яркость экрана").setView(layout)
					.setPositiveButton("Применить", null)
					.setNegativeButton("Отмена", null).create();
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					public void onShow(DialogInterface ignored) {
						// Keep the dialog open until the change is confirmed.
						dialog.getButton(DialogInterface.BUTTON_POSITIVE)
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View ignored) {
									// The button stays disabled while the request is pending,
									// which blocks duplicate submissions. It is enabled again only
									// on failure and only if the dialog is still showing.
									dialog.getButton(DialogInterface.BUTTON_POSITIVE)
										.setEnabled(false);
									systemControls.setBrightness(
										slider.getProgress() + 20,
										new SystemControls.Callback<Integer>() {
									public void onResult(Integer applied, String failure) {
										// The applied value is shown even if a failure is also
										// reported.
										if (applied != null) dashboard.setBrightness(applied);
										if (failure != null) {
											toast(failure);
											if (dialog.isShowing())
												dialog.getButton(
													DialogInterface.BUTTON_POSITIVE).setEnabled(true);
										} else {
											dialog.dismiss();
										}
									}});
								}});
					}}); dialog.show();
			}});
	}

	private void resetNetwork() {
		// Reset starts only after this confirmation.
		new AlertDialog.Builder(this)
			.setTitle("Обновить сеть 4G?")
			.setMessage("Штатное переподключение TBox занимает около двух минут. В это время мобильный интернет ГУ может быть недоступен.")
			.setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface ignored, int choice) {
					systemControls.resetNetwork(new SystemControls.Callback<Boolean>() {
						public void onResult(Boolean submitted, String error) {
							// The `submitted` flag is not read; only the error decides which
							// message is shown.
							toast(error == null ? "Запрос обновления сети отправлен" : error); }});
				}}).setNegativeButton("Отмена", null).show();
	}

	private String rangeModeName(RangeEstimator.Mode mode) {
		// Any mode other than MANUAL or AUTO, null included, gets the "Система" label.
		return mode == RangeEstimator.Mode.MANUAL ? "Коэффициент"
			: mode == RangeEstimator.Mode.AUTO ? "Автоматически"
			: "Система";
	}

	private void showRangeSettings() {
		// The gate applies when `moving()` returns true; the V2 save callback checks it again at
		// save time.
		if (moving()) { toast("Настройки доступны после остановки"); return; }
		if (service == null) { toast("Подключение к службам…"); return; }
		if (LauncherEdition.isV2(this)) {
			final VehicleRepository repository = service.vehicle;
			V2Dialogs.showRange(this, repository,
				new V2Dialogs.RangeSelection() {
					public boolean save(RangeEstimator.Mode mode, double multiplier,
						int windowKm, double capacity) {
						if (moving()) { toast("Настройки доступны после остановки"); return false; }
						// The save is refused if the repository captured when the dialog opened is
						// no longer the service's current one.
						if (service == null || service.vehicle != repository) {
							toast("Откройте настройки после подключения к службам"); return false; }
						repository.setRangeConfiguration(mode, multiplier, windowKm, capacity); return true; }});
			return;
		}
		// The labels show current values. The ru locale formats decimals with a comma.
		String[] choices = new String[] {
			"Режим · " + rangeModeName(service.vehicle.getRangeMode()),
			"Ручной коэффициент · " + String.format(
				new Locale("ru"), "%.2f", service.vehicle.getManualRangeFactor()),
			"Расход для авто · последние " + service.vehicle.getAutoRangeWindowKm() + " км",
			"Номинальная ёмкость АКБ · " + String.format(
				new Locale("ru"), "%.2f",
				service.vehicle.getNominalBatteryCapacityKwh()) + " кВт·ч"};
		new AlertDialog.Builder(this).setTitle("Запас хода")
			.setItems(choices, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The index follows the order of `choices`.
					if (which == 0) chooseRangeMode();
					if (which == 1) editRangeNumber(false);
					if (which == 2) chooseRangeWindow();
					if (which == 3) editRangeNumber(true);
				}}).setNegativeButton("Закрыть", null).show();
	}

	private void chooseRangeMode() {
		if (service == null) return;
		// The order of this array must match the order of the option strings; any mode that isn't
		// MANUAL or AUTO preselects SYSTEM.
		final RangeEstimator.Mode[] modes = new RangeEstimator.Mode[] {
			RangeEstimator.Mode.SYSTEM, RangeEstimator.Mode.MANUAL, RangeEstimator.Mode.AUTO};
		int selected = service.vehicle.getRangeMode() == modes[1] ? 1
			: service.vehicle.getRangeMode() == modes[2] ? 2 : 0;
		new AlertDialog.Builder(this).setTitle("Источник запаса хода")
			.setSingleChoiceItems(new String[] {
				"Система · штатное показание",
				"Коэффициент · система × коэффициент",
				"Автоматически · по расходу и заряду"}, selected,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The dialog can outlive the connection, so the service is checked again
						// before writing.
						if (service != null) service.vehicle.setRangeMode(modes[which]);
						dialog.dismiss();
					}}).setNegativeButton("Отмена", null).show();
	}

	private void chooseRangeWindow() {
		if (service == null) return;
		final int[] values = new int[] {10, 50, 100};
		int current = service.vehicle.getAutoRangeWindowKm();
		// Any stored window other than 10 or 50 preselects 100 km. For example, a stored 75 shows
		// 100 km checked, but nothing is saved until the user taps an option.
		int selected = current == 10 ? 0 : current == 50 ? 1 : 2;
		new AlertDialog.Builder(this).setTitle("Расход для автоматического прогноза")
			.setSingleChoiceItems(new String[] {
				"Последние 10 км", "Последние 50 км", "Последние 100 км"}, selected,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (service != null) service.vehicle.setAutoRangeWindowKm(values[which]);
						dialog.dismiss();
					}}).setNegativeButton("Отмена", null).show();
	}
}
