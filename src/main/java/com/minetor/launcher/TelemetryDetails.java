/*
 * Turns a VehicleState snapshot into an ordered, read-only list of titled sections whose rows hold
 * ready-to-show label, value and detail strings. sections() is the only entry point: it calls one
 * builder per section and adds optional sections only when the equipment flags allow them. Every
 * builder uses the shared row helpers, which all end in row(), so a missing, empty, NaN or
 * out-of-range value always renders as the dash placeholder. Numbers use the Russian locale, and
 * each row carries a detail line about the value's origin or caveats.
 */
package com.minetor.launcher;

import com.minetor.launcher.vehicle.Equipment;
import com.minetor.launcher.vehicle.RangeEstimator;
import com.minetor.launcher.vehicle.TripStatistics;
import com.minetor.launcher.vehicle.VehicleState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Разделы подробной телеметрии автомобиля, собранные из {@link VehicleState}. */
public final class TelemetryDetails {

    /**
     * One display line of a section. The value is never null or empty when built through row(),
     * because both cases become the dash placeholder; the detail may be null.
     */
    public static final class Row {
        public final String label;
        public final String value;
        public final String detail;
        Row(String label, String value, String detail) {
            this.label = label;
            this.value = value;
            this.detail = detail;
        }
    }

    /**
     * A titled group of rows. The list is wrapped in an unmodifiable view, so callers cannot add
     * or remove rows through it.
     */
    public static final class Section {
        public final String title;
        public final List<Row> rows;
        Section(String title, List<Row> rows) {
            this.title = title;
            this.rows = Collections.unmodifiableList(rows);
        }
    }

    /**
     * Not instantiable; all access goes through the static sections().
     */
    private TelemetryDetails() {}

    /**
     * Builds every section in a fixed display order. A null source is replaced by a freshly
     * constructed VehicleState, so the screen still renders, with whatever defaults that object
     * holds. quickControls may be null; then the control rows show the dash.
     */
    public static List<Section> sections(VehicleState source, QuickControlsState quickControls) {
        VehicleState state = source != null ? source : new VehicleState();
        List<Section> sections = new ArrayList<>();
        sections.add(motion(state));
        sections.add(trip(state));
        sections.add(range(state));
        sections.add(battery(state));
        sections.add(charging(state));
        sections.add(body(state));
        sections.add(climate(state));
        // The thermal section appears if the car has a fuel heater, battery PTC heating or
        // heatConfig 1. Each of these conditions adds at least one row inside heating(), so the
        // section is never empty.
        if (state.equipment.hasFuelHeater || state.equipment.hasBatteryPtcHeating
                || state.equipment.heatConfig == 1) {
            sections.add(heating(state));
        }
        if (state.equipment.hasTpms) sections.add(tires(state));
        if (state.equipment.hasAutoHold || state.equipment.hasCreep || state.equipment.hasHdc) {
            sections.add(controls(state.equipment, quickControls));
        }
        // The sources section always comes last, after all optional sections.
        sections.add(sources(state));
        return Collections.unmodifiableList(sections);
    }

    /**
     * The physical speed and the on-screen speed are shown side by side, so the correction applied
     * for the display can be compared against the uncorrected value.
     */
    private static Section motion(VehicleState s) {
        return section("Движение",
                number("Скорость автомобиля", s.physicalSpeedKmh, 1, "км/ч", "yfcarinfo / 15 · до поправки"),
                number("Скорость на экране", s.speedKmh, 1, "км/ч",
                        "Расчёт лаунчера · с поправкой к приборке"),
                code("Передача", s.gearLabel(), s.gearRaw, "yfcarinfo / 16"),
                code("Режим движения", s.driveModeLabel(), s.driveModeRaw, "yfcarinfo / 34"),
                code("Рекуперация", s.recuperationLabel(), s.recuperationLevel,
                        "yfcarinfo / 8 · выбранная интенсивность"),
                flag("Педаль тормоза", s.brakePressed, "Нажата", "Отпущена", "yfcarinfo / 17"),
                code("Питание автомобиля", enumLabel(s.powerModeRaw, POWER),
                        s.powerModeRaw, "yfcarinfo / 22"),
                code("Силовая установка", enumLabel(s.powertrainModeRaw, POWERTRAIN),
                        s.powertrainModeRaw, "yfcarinfo / 24"));
    }

    /**
     * The trip values come from the snapshot held in s.trip. When that snapshot is null, every
     * trip row falls back to the dash. The odometer and Trip A/B rows do not depend on the
     * snapshot.
     */
    private static Section trip(VehicleState s) {
        TripStatistics.Snapshot trip = s.trip;
        // A new SimpleDateFormat is created on each call, so no formatter instance is shared
        // between threads. A start time of zero or less is shown as the dash instead of the epoch
        // date.
        return section("Поездка и одометр",
                number("Общий пробег", s.odometerKm, 1, "км", "yfcarinfo / 7 (0)"),
                number("Trip A", s.tripAKm, 1, "км", "yfcarinfo / 7 (1)"),
                number("Trip B", s.tripBKm, 1, "км", "yfcarinfo / 7 (2)"),
                estimate("Расстояние поездки", trip == null ? null : trip.distanceKm, 2, "км",
                        trip != null && trip.incomplete
                                ? "Возможны пропуски данных о движении" : "Интеграл скорости"),
                number("Максимальная скорость", trip == null ? null : trip.physicalMaxSpeedKmh,
                        1, "км/ч", "Расчёт лаунчера · до поправки"),
                number("Максимум на экране", trip == null ? null : trip.maxSpeedKmh,
                        1, "км/ч", "Расчёт лаунчера · с поправкой к приборке"),
                estimate("Потраченная энергия", trip == null ? null : trip.estimatedConsumptionKwh,
                        2, "кВт·ч", trip != null && trip.energyIncomplete
                                ? "Возможны пропуски данных о расходе" : "Оценка по расходу и расстоянию"),
                estimate("Пробег с данными о расходе", trip != null ? trip.energyDistanceKm : null,
                        2, "км", "Расстояние, вошедшее в оценку энергии"),
                row("Начало поездки", trip == null || trip.startedWallMs <= 0 ? UNKNOWN
                        : new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", RU).format(new Date(trip.startedWallMs)),
                        "Часы ГУ · начало учёта в лаунчере"));
    }

    /**
     * Uses a mutable list because the extra rows depend on the range mode. MANUAL adds only the
     * factor, AUTO adds the window, energy and consumption rows, and any other mode adds neither.
     */
    private static Section range(VehicleState s) {
        List<Row> rows = new ArrayList<>();
        rows.add(number("Мгновенный расход", s.actualConsumption, 1, CONSUMPTION,
                "yfcarinfo / 9 · при остановке кэш может сохранять последнее показание"));
        // The first argument is the window length in km used in the label, and the second is the
        // index quoted in the detail text. For example, 50 and 10 give the label "Средний расход ·
        // 50 км" and the detail "(10)".
        rows.add(average(10, 2, s.consumption10, s.history10));
        rows.add(average(50, 10, s.consumption50, s.history50));
        rows.add(average(100, 20, s.consumption100, s.history100));
        rows.add(number("Штатный запас хода", s.systemRangeKm, 0, "км", "yfcarinfo / 11"));
        // Uses displayNumber directly so the approximate prefix follows s.rangeEstimated at run
        // time. The detail line is the status text from the range logic.
        rows.add(row("Запас хода на экране",
                displayNumber(s.rangeKm, 0, "км", s.rangeEstimated), s.rangeStatus));
        if (s.rangeMode == RangeEstimator.Mode.MANUAL) {
            rows.add(number("Ручной коэффициент", s.rangeManualFactor, 2, "",
                    "Настройка лаунчера"));
        }
        if (s.rangeMode == RangeEstimator.Mode.AUTO) {
            rows.add(number("Окно прогноза", s.rangeAutoWindowKm, 0, "км", "Настройка лаунчера"));
            rows.add(estimate("Доступная энергия для прогноза", s.rangeAvailableEnergyKwh, 2, "кВт·ч",
                    "Расчёт по заряду и заданной ёмкости, с поправкой SOH при наличии"));
            rows.add(number("Расход для прогноза", s.rangeConsumptionKwhPer100Km, 1, CONSUMPTION,
                    "Среднее положительных отсчётов за последние " + s.rangeAutoWindowKm + " км"));
        }
        return new Section("Расход и запас хода", rows);
    }

    /**
     * Builds one rolling-average row. The detail gains a sample count only when the history array
     * is non-null and non-empty. For example, a history of 37 entries appends " · отсчётов 37".
     */
    private static Row average(int km, int fieldIndex, Double value, int[] history) {
        String detail = "ICarInfo / 13 (" + fieldIndex + ") · покрытие окна неизвестно";
        if (history != null && history.length > 0) detail += " · отсчётов " + history.length;
        return number("Средний расход · " + km + " км", value, 1, CONSUMPTION, detail);
    }

    /**
     * The list is built from a fixed order, and the isolation row must stay at index 3 because the
     * replacement below writes to that position.
     */
    private static Section battery(VehicleState s) {
        List<Row> rows = new ArrayList<>(Arrays.asList(
                number("Заряд SOC", s.socPercent, 1, "%", "yfcarcontrol / 60 (10)"),
                number("Здоровье SOH", s.batterySohPercent, 1, "%", "yfcarinfo / 13 (4)"),
                number("Напряжение тяговой батареи", s.batteryVoltage, 1, "В", "yfcarinfo / 13 (5)"),
                raw("Сопротивление изоляции", s.isolationResistanceRaw,
                        "yfcarinfo / 13 (6) · Физическая шкала не подтверждена"),
                raw("Код ёмкости", s.batteryCapacityRaw,
                        "yfcarinfo / 13 (0) · Физическая шкала не подтверждена"),
                raw("Код средней температуры", s.batteryTemperatureRaw,
                        "yfcarinfo / 13 (1) · Физическая шкала не подтверждена"),
                raw("Код максимальной температуры", s.batteryTemperatureMaxRaw,
                        "yfcarinfo / 13 (2) · Физическая шкала не подтверждена"),
                raw("Код минимальной температуры", s.batteryTemperatureMinRaw,
                        "yfcarinfo / 13 (3) · Физическая шкала не подтверждена")));
        // When a converted kΩ value exists, it replaces the raw isolation row in place. The raw
        // code is kept in the detail text, so the row count and order do not change.
        if (s.isolationResistanceKOhm != null) {
            rows.set(3, number("Сопротивление изоляции", s.isolationResistanceKOhm, 1, "кОм",
                    "yfcarinfo / 13 (6)" + codeDetail(s.isolationResistanceRaw)));
        }
        if (s.batteryChargeKwh != null) {
            rows.add(number("Остаток энергии", s.batteryChargeKwh, 1, "кВт·ч", null));
        }
        if (s.batteryTempC != null) {
            rows.add(number("Средняя температура батареи", s.batteryTempC, 1, "°C",
                    "Значение после сопоставления в настройках"));
        }
        return new Section("Тяговая батарея", rows);
    }

    /**
     * The connector and charge-port arrays are read by position: index 1 is shown as AC and index
     * 0 as DC. Both arrays must have at least two elements.
     */
    private static Section charging(VehicleState s) {
        return section("Зарядка и порты",
                flag("Зарядка", s.charging, "Идёт", "Не идёт", "Сводка флагов AC и DC"),
                number("До окончания зарядки", s.chargeMinutesRemaining, 0, "мин",
                        "yfcarcontrol / 60 (11) · при активной зарядке"),
                flag("Медленная зарядка · AC", s.chargingSlow, "Активна", "Не активна",
                        "yfcarcontrol / 60 (7)"),
                flag("Кабель AC", s.connectorsPresent[1], "Подключён", "Отсоединён",
                        "yfcarcontrol / 60 (6)"),
                flag("Люк AC", s.chargePortsOpen[1], "Открыт", "Закрыт",
                        "yfcarcontrol / 43 (1)"),
                flag("Быстрая зарядка · DC", s.chargingFast, "Активна", "Не активна",
                        "yfcarcontrol / 60 (3)"),
                flag("Кабель DC", s.connectorsPresent[0], "Подключён", "Отсоединён",
                        "yfcarcontrol / 60 (2)"),
                flag("Люк DC", s.chargePortsOpen[0], "Открыт", "Закрыт",
                        "yfcarcontrol / 43 (0)"));
    }

    /**
     * Door flags are read by the same index as CORNERS, so doorsOpen must have at least four
     * entries in that corner order. The detail quotes the same index i.
     */
    private static Section body(VehicleState s) {
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < CORNERS.length; i++) {
            rows.add(flag(CORNERS[i] + " дверь", s.doorsOpen[i], "Открыта", "Закрыта",
                    "yfcarinfo / 5 (" + i + ")"));
        }
        if (s.equipment.hasSunroof) {
            rows.add(code("Люк", enumLabel(s.sunroofRaw, ROOF), s.sunroofRaw, "yfcarcontrol / 46"));
        }
        if (s.equipment.hasRearDefog) {
            rows.add(onOff(s.rearDefogLabel(), s.rearDefogEnabled,
                    "yfaircondition / 20 · состояние штатного выключателя"));
        }
        if (s.equipment.hasSeatHeating) {
            rows.add(onOff("Обогрев сиденья водителя", s.driverSeatHeating,
                    "yfaircondition / 35 (0) · сигнал переднего левого сиденья"));
            rows.add(onOff("Обогрев сиденья пассажира", s.passengerSeatHeating,
                    "yfaircondition / 35 (1) · сигнал переднего правого сиденья"));
        }
        // The light rows are added only when the state has a value. Unlike the door rows, a
        // missing light signal removes the row instead of showing the dash.
        if (s.positionLightsOn != null) rows.add(onOff("Габариты", s.positionLightsOn, null));
        if (s.lowBeamOn != null) rows.add(onOff("Ближний свет", s.lowBeamOn, null));
        if (s.highBeamOn != null) rows.add(onOff("Дальний свет", s.highBeamOn, null));
        return new Section("Кузов", rows);
    }

    private static Section climate(VehicleState s) {
        return section("Климат салона",
                onOff("Климатическая система", s.climateEnabled, "yfaircondition / 4 · состояние системы"),
                setpoint("Уставка водителя", s.driverSetpointRaw, "yfaircondition / 12 (0)"),
                setpoint("Уставка пассажира", s.passengerSetpointRaw, "yfaircondition / 12 (1)"),
                onOff("Синхронизация зон", s.climateSyncEnabled, "yfaircondition / 25"),
                number("Ступень вентилятора", s.climateFanLevel, 0, "",
                        "yfaircondition / 14 · выбранная ступень 1–8"));
    }

    /**
     * Converts a climate setpoint code into degrees Celsius. Codes 0 to 30 map linearly as (raw +
     * 33) × 0.5: code 0 gives 16.5 °C, code 7 gives 20.0 °C, and code 30 gives 31.5 °C. Code 31 is
     * pinned to 16.0 and code 32 to 32.0. The raw code is appended to the detail.
     */
    private static Row setpoint(String label, Integer raw, String detail) {
        // A null code, or one outside 0–32, is shown as a plain raw row instead of a temperature.
        if (raw == null || raw < 0 || raw > 32) return raw(label, raw, detail);
        double celsius = raw == 31 ? 16.0 : raw == 32 ? 32.0 : (raw + 33) * 0.5;
        return number(label, celsius, 1, "°C", detail + codeDetail(raw));
    }

    /**
     * Rows are added per equipment flag. Their order is fuel heater, battery fuel heating, PTC,
     * then cooling.
     */
    private static Section heating(VehicleState s) {
        Equipment equipment = s.equipment;
        List<Row> rows = new ArrayList<>();
        if (equipment.hasFuelHeater) {
            rows.add(flag("Разрешение дизельного догрева", s.heaterEnabled,
                    "Разрешён", "Запрещён", "yfaircondition / 35 (-236) · разрешение запуска"));
            rows.add(flag("Ошибка дизельного подогревателя", s.heaterError,
                    "Есть", "Нет", "yfaircondition / 35 (-235)"));
            // The heater fuel row appears only when s.isReady() is true. A null fuel level passes
            // the dash to code(), which then falls back to the raw row; since the raw value is
            // also null, the row shows the dash.
            if (s.isReady()) {
                rows.add(code("Топливо подогревателя", s.fuelLevel == null ? UNKNOWN : s.fuelLabel(),
                        s.fuelLevel, "yfaircondition / 35 (-231)"));
            }
            rows.add(raw("Рабочий код подогревателя", s.heaterWorkRaw,
                    "yfcarinfo / 13 (7) · коды расшифрованы частично"));
        }
        // The detail text depends on heatConfig: 0 selects the work-code description, and any
        // other value selects the climate-side signal description.
        if (equipment.hasBatteryFuelHeating) {
            rows.add(flag("Дизельный нагрев батареи", s.batteryFuelHeating, "Активен", "Не активен",
                    equipment.heatConfig == 0
                            ? "yfcarinfo / 13 (7) · рабочие коды 4/6"
                            : "yfaircondition / 35 (-233)"));
        }
        // Only a Boolean TRUE shows "Нагрев". Both false and null show the dash, so this row does
        // not tell "off" apart from "unknown".
        if (equipment.hasBatteryPtcHeating) {
            rows.add(row("Сигнал нагрева PTC от BMS", Boolean.TRUE.equals(s.batteryPtcHeating)
                            ? "Нагрев" : UNKNOWN,
                    "yfcarinfo / 13 (8)" + codeDetail(s.ptcWorkRaw)
                            + " · подтверждённый сигнал нагрева raw 1"));
            if (equipment.heatConfig == 1) {
                rows.add(flag("Флаг PTC батареи от климата", s.batteryPtcClimateSignal,
                        "Активен", "Не активен", "yfaircondition / 35 (-234) · сигнал термоуправления АКБ"));
            }
        }
        if (equipment.heatConfig == 1) {
            rows.add(flag("Охлаждение батареи", s.batteryCooling, "Активно", "Не активно",
                    "yfaircondition / 35 (-232)"));
        }
        return new Section("Термоуправление", rows);
    }

    /**
     * Each wheel gets four consecutive rows: pressure, temperature, link and status. All per-wheel
     * arrays are read by the WHEELS index and must hold at least four entries.
     */
    private static Section tires(VehicleState s) {
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < WHEELS.length; i++) {
            rows.add(number(WHEELS[i] + " · давление", s.tirePressureKpa[i], 2, "кПа",
                    "yfcarinfo / 3 (" + i + ", 1)"));
            rows.add(number(WHEELS[i] + " · температура", s.tireTempC[i], 0, "°C",
                    "yfcarinfo / 3 (" + i + ", 0)"));
            rows.add(flag(WHEELS[i] + " · связь", s.tireCommunicationFault[i], "Ошибка связи",
                    "Связь есть", "yfcarinfo / 3 (" + i + ", 4)"));
            rows.add(code(WHEELS[i] + " · статус", enumLabel(s.tirePressureWarning[i], TIRE_WARNINGS),
                    s.tirePressureWarning[i], "yfcarinfo / 4 (" + i + ", 1)"));
        }
        return new Section("Шины · TPMS", rows);
    }

    /**
     * Each present function gets one on/off row. A null controls object shows the dash on every
     * row instead of failing.
     */
    private static Section controls(Equipment equipment, QuickControlsState controls) {
        List<Row> rows = new ArrayList<>();
        if (equipment.hasAutoHold) {
            rows.add(onOff("AUTO HOLD", controls == null ? null : controls.autoHoldEnabled, "yfcarsetup / 17"));
        }
        if (equipment.hasCreep) {
            rows.add(onOff("Ползущий режим",
                    controls == null ? null : controls.creepEnabled, "yfcarsetup / 15"));
        }
        if (equipment.hasHdc) {
            rows.add(onOff("Помощь при спуске", controls == null ? null : controls.hdcEnabled, "yfcarsetup / 11"));
        }
        return new Section("Штатные функции", rows);
    }

    /**
     * The sample time is converted from milliseconds to seconds only when positive. For example,
     * 12345 ms becomes "12,3 с"; zero or a negative value shows the dash.
     */
    private static Section sources(VehicleState s) {
        return section("Источники",
                row("Опрос автомобиля", s.statusMessage,
                        "Поля получены последовательным чтением. Возраст кэша MCU неизвестен."),
                row("Комплектация", s.equipment.source, "Источник признаков наличия оборудования"),
                number("Метка опроса", s.sampleElapsedMs > 0 ? s.sampleElapsedMs / 1000.0 : null,
                        1, "с", "Время от запуска ГУ · монотонные часы Android"));
    }

    /**
     * Wraps the varargs array as a fixed-size list. Builders that append rows afterwards create
     * their own ArrayList instead.
     */
    private static Section section(String title, Row... rows) {
        return new Section(title, Arrays.asList(rows));
    }

    /**
     * The single point where null or empty values become the dash placeholder. Every other helper
     * ends here.
     */
    private static Row row(String label, String value, String detail) {
        return new Row(label, value == null || value.isEmpty() ? UNKNOWN : value, detail);
    }

    /**
     * Formats the value as an exact reading, without the approximate prefix.
     */
    private static Row number(String label, Number value, int decimals, String unit, String detail) {
        return row(label, displayNumber(value, decimals, unit, false), detail);
    }

    /**
     * Same as number() but prefixes "≈ " to mark a computed estimate.
     */
    private static Row estimate(String label, Number value, int decimals, String unit, String detail) {
        return row(label, displayNumber(value, decimals, unit, true), detail);
    }

    /**
     * Formats with grouping and a fixed number of decimals in the Russian locale. For example,
     * 12345.67 with 1 decimal and unit "км" becomes "12 345,7 км". An empty unit adds no trailing
     * space.
     */
    private static String displayNumber(Number value, int decimals, String unit, boolean estimated) {
        if (value == null) return UNKNOWN;
        double numeric = value.doubleValue();
        // NaN and infinite values are treated as unknown, so they never appear as formatted text.
        if (Double.isNaN(numeric) || Double.isInfinite(numeric)) return UNKNOWN;
        String prefix = estimated ? "≈ " : "";
        return prefix + String.format(RU, "%,." + decimals + "f", numeric)
                + (unit.isEmpty() ? "" : " " + unit);
    }

    /**
     * Picks the yes or no text for true or false, and the dash for null.
     */
    private static Row flag(String label, Boolean value, String yes, String no, String detail) {
        String text = value == null ? UNKNOWN : value ? yes : no;
        return row(label, text, detail);
    }

    private static Row onOff(String label, Boolean value, String detail) {
        return flag(label, value, "Вкл.", "Выкл.", detail);
    }

    /**
     * Shows an undecoded integer as "raw N", or the dash when it is null.
     */
    private static Row raw(String label, Integer value, String detail) {
        return row(label, value == null ? UNKNOWN : "raw " + value, detail);
    }

    /**
     * Shows a decoded label with the raw code appended to the detail. When the label is the dash,
     * the row falls back to the raw form, so an out-of-range code still shows its number.
     */
    private static Row code(String label, String value, Integer raw, String detail) {
        if (UNKNOWN.equals(value)) return raw(label, raw, detail);
        return row(label, value, detail + codeDetail(raw));
    }

    /**
     * Returns an empty suffix for null, so a missing code leaves the detail unchanged.
     */
    private static String codeDetail(Integer raw) {
        return raw == null ? "" : " · raw " + raw;
    }

    /**
     * Looks up the label by array index, with bounds checking. For example, with POWER, code 2
     * gives "Включено", while code 4 or -1 gives the dash, which code() then turns into "raw 4" or
     * "raw -1".
     */
    private static String enumLabel(Integer raw, String[] labels) {
        return raw != null && raw >= 0 && raw < labels.length ? labels[raw] : UNKNOWN;
    }

    /**
     * The locale used for number grouping, the decimal comma and the date format.
     */
    private static final Locale RU = new Locale("ru", "RU");
    /**
     * The placeholder shown for any missing or undisplayable value. code() compares labels against
     * it to detect lookups that failed.
     */
    private static final String UNKNOWN = "—";
    private static final String CALCULATED = "Расчёт лаунчера";
    private static final String CONSUMPTION = "кВт·ч/100 км";
    private static final String INFO = "yfcarinfo / ";
    private static final String AIR = "yfaircondition / ";
    private static final String CONTROL = "yfcarcontrol / ";
    private static final String NO_SCALE = "Физическая шкала не подтверждена";

    /**
     * The order here defines the doorsOpen index mapping used by body().
     */
    private static final String[] CORNERS = {"Передняя левая", "Передняя правая",
            "Задняя левая", "Задняя правая"};
    /**
     * The order here defines the index for every per-wheel TPMS array read in tires().
     */
    private static final String[] WHEELS = {"Переднее левое", "Переднее правое",
            "Заднее левое", "Заднее правое"};
    /**
     * The array position is the raw power-mode code passed to enumLabel.
     */
    private static final String[] POWER = {"Выключено", "ACC (резерв SDK)",
            "Включено", "START (резерв SDK)"};
    private static final String[] POWERTRAIN = {"Выключена", "Ожидание", "READY", "Аварийное отключение"};
    private static final String[] ROOF = {"Приподнят", "Вентиляция", "Защита от защемления", "Закрыт",
            "Защита от защемления", "Приоткрыт", "Открыт"};
    private static final String[] TIRE_WARNINGS = {"Норма", "Низкое давление", "Высокое давление",
            "Высокая температура", "Неисправность датчика", "Быстрая утечка",
            "Низкое напряжение датчика", "Неизвестный статус"};
}
