/*
 * Turns a table of integer configuration flags into named capability booleans. read() queries a
 * content provider and copies every non-null integer column into a map. It builds an instance only
 * when a key column is present and otherwise returns the caller's fallback, for example
 * projectProfile(). get() supplies per-key defaults for columns that are absent.
 */
package com.minetor.launcher.vehicle;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Equipment {
    public final boolean hasTpms, hasFuelHeater, hasDieselHeaterSwitch,
            hasBatteryPtcHeating, hasBatteryFuelHeating;
    public final boolean hasSeatHeating, hasPm25, hasAqs, hasFragrance,
            hasWirelessCharger, hasRearCamera, hasSurroundCamera, hasPowerTailgate, hasSunroof;
    public final boolean hasRearDefog, hasMirrorHeating, hasReverseSound, hasAutoHold,
            hasCreep, hasHdc, hasPowerHandles, hasSteeringMode, hasEspMode;
    public final int batteryHeatConfig, heatConfig;
    /** Raw car configuration values by key. */
    public final Map<String, Integer> values;
    public final String source;

    private Equipment(Map<String, Integer> map, String source) {
        this(map, source, true);
    }

    /**
     * accessoryObservations gates the tailgate, steering mode and ESP mode flags; when it is false
     * they stay off whatever the map holds. The map is copied and wrapped read-only, so later
     * changes to the caller's map do not leak in.
     */
    private Equipment(Map<String, Integer> map, String source, boolean accessoryObservations) {
        values = Collections.unmodifiableMap(new HashMap<>(map));
        this.source = source;
        // A missing heat key yields -1, which matches none of the codes tested below, so every
        // heating flag comes out false.
        heatConfig = get("car_heating_function", -1);
        batteryHeatConfig = get("car_battery_heat", -1);
        hasTpms = get("car_tpms", 0) == 1;
        // Battery heat code 4 gives PTC only, and 5 gives PTC plus fuel heater. Code 6 gives both,
        // plus the diesel switch when heatConfig is 1. Code 7 gives the fuel heater and that
        // switch but no PTC.
        hasFuelHeater = batteryHeatConfig == 5 || batteryHeatConfig == 6
                || batteryHeatConfig == 7;
        hasDieselHeaterSwitch = heatConfig == 1
                && (batteryHeatConfig == 6 || batteryHeatConfig == 7);
        hasBatteryPtcHeating = batteryHeatConfig == 4 || batteryHeatConfig == 5
                || batteryHeatConfig == 6;
        hasBatteryFuelHeating = hasFuelHeater;
        hasSeatHeating = get("car_seatch", 0) == 1;
        // Some flags accept any nonzero value while others need exactly 1. car_avm separates 1,
        // the rear camera, from 2, the surround camera.
        hasPm25 = get("car_pm25", 0) != 0;
        hasAqs = get("car_aqs", 0) != 0;
        hasFragrance = get("car_fs", 0) != 0;
        hasWirelessCharger = get("car_wcm", 0) != 0;
        hasRearCamera = get("car_avm", 0) == 1;
        hasSurroundCamera = get("car_avm", 0) == 2;
        hasPowerTailgate = accessoryObservations && get("car_ptg", 0) == 1;
        hasSunroof = get("car_psunfoof", 0) == 1;
        hasRearDefog = get("car_rwhd", 0) == 1;
        hasMirrorHeating = get("car_ermh", 0) == 1;
        hasReverseSound = get("car_avas", 0) > 0;
        hasAutoHold = get("car_esc", 0) == 1;
        // Creep is reported as present on every configuration.
        hasCreep = true;
        hasHdc = get("car_esc", 0) == 1;
        hasPowerHandles = get("car_auto_door_handle", 0) == 1;
        hasSteeringMode = accessoryObservations && get("car_eps", 0) == 1;
        hasEspMode = accessoryObservations && get("car_esc", 0) == 1;
    }

    public int get(String key, int fallback) {
        Integer value = values.get(key);
        return value != null ? value : fallback;
    }

    public static Equipment projectProfile() {
        Map<String, Integer> map = new HashMap<>();
        map.put("car_tpms", 1);
        map.put("car_heating_function", 1);
        map.put("car_battery_heat", 6);
        map.put("car_avm", 1);
        map.put("car_ptg", 1);
        map.put("car_seatch", 0);
        map.put("car_pm25", 0);
        map.put("car_aqs", 0);
        map.put("car_fs", 0);
        map.put("car_wcm", 0);
        map.put("car_bsd", 0);
        map.put("car_ldw", 0);
        map.put("car_frm", 0);
        map.put("car_fcm", 0);
        map.put("car_v2g", 0);
        map.put("car_hud", 0);
        map.put("car_rwhd", 1);
        map.put("car_ermh", 1);
        map.put("car_avas", 1);
        map.put("car_psunfoof", 1);
        map.put("car_esc", 1);
        map.put("car_auto_door_handle", 1);
        // false is passed here, so the tailgate flag stays off even though car_ptg is 1.
        return new Equipment(map,
                "Профиль автомобиля из проекта · 16.11.2026", false);
    }

    static Equipment read(Context context, Equipment fallback) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse(
                    "content://com.yftech.mainservice.ShareDataProvider/data/table_car_config"),
                    null, null, null, null);
            // A null or empty result returns the fallback instead of an instance built from an
            // empty map.
            if (cursor == null || !cursor.moveToFirst()) return fallback;
            Map<String, Integer> values = new HashMap<>();
            for (String column : cursor.getColumnNames()) {
                int index = cursor.getColumnIndex(column);
                if (!cursor.isNull(index)) {
                    // A column whose getInt throws is skipped on its own rather than failing the
                    // whole read.
                    try { values.put(column, cursor.getInt(index)); }
                    catch (RuntimeException ignored) {}
                }
            }
            // At least one of these two columns must be present before the table is treated as
            // real configuration.
            return values.containsKey("car_tpms") || values.containsKey("car_battery_heat")
                    ? new Equipment(values, "Комплектация из MCU / MainService") : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        } finally {
            // The cursor is closed on every path, including the early fallback returns.
            if (cursor != null) cursor.close();
        }
    }
}
