/*
 * Paints a car launcher dashboard on a fixed 1080-unit-wide design canvas and turns touches on it
 * into action strings for the host. One Surface child draws everything, either with its own card
 * layout or by handing every snapshot to DashboardV2. Transparent Button targets sit over the
 * painted regions; they are built in design units by layoutTargets and scaled to pixels in
 * onLayout. The setters replace the vehicle, media and control snapshots, refresh the buttons'
 * enabled state and spoken text, and invalidate the surface; any change that alters which targets
 * exist sets layoutWidth to -1 so the next layout rebuilds them. Horizontal swipes page the
 * details tabs or the trip card, and the six shortcut slots are resolved from preferences through
 * the PackageManager and an artwork cache.
 */
package com.minetor.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;

import com.minetor.launcher.media.MediaState;
import com.minetor.launcher.vehicle.RangeEstimator;
import com.minetor.launcher.vehicle.VehicleState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DashboardView extends FrameLayout
{
    /**
     * Palette for the non-V2 layout, as opaque ARGB ints; the V2 layout draws with its own
     * colours.
     */
    private static final int BG = 0xFF0B1018;
    private static final int CARD = 0xFF131D29;
    private static final int LINE = 0xFF253344;
    private static final int WHITE = 0xFFEFF6FC;
    private static final int MUTED = 0xFF8C9EAF;
    private static final int MINT = 0xFF71E2C3;
    private static final int AMBER = 0xFFFFC17B;
    private static final int RED = 0xFFFF797E;

    /**
     * Receives the string id of every tap or long press the view does not handle itself, such as
     * "control:esp", "app:3", "edit:3", "pairing" or a "status:"/"comfort:" id; the view never
     * reads a result back.
     */
    public interface Actions
    {
        void action(String action);
    }

    /**
     * Ties one overlay button to the design-unit rectangle it covers and its tap action id, so
     * onLayout can place the button and updateDescriptions can find it by action.
     */
    private static final class Target
    {
        final RectF bounds;
        final Button button;
        final String action;

        Target(RectF bounds, Button button, String action)
        {
            // Copies the rectangle, so later changes to the caller's RectF (layout rectangles are
            // reused) do not move this button.
            this.bounds = new RectF(bounds);
            this.button = button;
            this.action = action;
        }
    }

    /**
     * Full-size child that does all painting; as an inner class it reads the dashboard's fields
     * directly. Every helper draws on c, which is only set inside onDraw, so the helpers may only
     * run during a draw. They share one Paint and one Path, so each helper sets the colour and
     * style it needs, and the ones that switch to STROKE put FILL back for the rest.
     */
    final class Surface extends View
    {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Path path = new Path();
        Canvas c;
        final Typeface regular = font("Roboto-Regular.ttf", "sans-serif");
        final Typeface medium = font("Roboto-Medium.ttf", "sans-serif-medium");
        final Typeface light = font("Roboto-Light.ttf", "sans-serif-light");

        Surface(Context context)
        {
            super(context);
            // Hidden from accessibility because the overlay buttons carry all the spoken
            // descriptions.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Loads a typeface from assets/fonts; createFromAsset throws a RuntimeException when the
         * asset is missing or unreadable, and the named system family is then used instead.
         */
        Typeface font(String file, String fallbackFamily)
        {
            try {
                return Typeface.createFromAsset(getContext().getAssets(), "fonts/" + file);
            } catch (RuntimeException ignored) {
                return Typeface.create(fallbackFamily, Typeface.NORMAL);
            }
        }

        /**
         * Thin wrappers that let code holding this Surface reach the dashboard's private control
         * helpers.
         */
        String[] quickControlActions()
        {
            return controlActions();
        }

        String quickControlName(String action)
        {
            return controlName(action);
        }

        String quickControlStatus(String action)
        {
            return controlStatus(action);
        }

        boolean quickControlAvailable(String action)
        {
            // Mode controls also need their capability flag and no command in flight (see
            // modeControlAvailable); other controls only need controls.available.
            return DashboardV2.isModeControl(action) ? modeControlAvailable(action) : controls.available(action);
        }

        void box(RectF r, int color, float radius)
        {
            // Leaves the paint in FILL style, which dot and the icon code rely on.
            p.setColor(color);
            p.setStyle(Paint.Style.FILL);
            c.drawRoundRect(r, radius, radius, p);
        }

        void line(float x1, float y1, float x2, float y2, int color, float width)
        {
            // Sets a round cap so short segments such as the chevrons look like rounded strokes.
            p.setColor(color); p.setStrokeWidth(width); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
            // Puts the style back to FILL because box, dot and text assume it.
            c.drawLine(x1, y1, x2, y2, p); p.setStyle(Paint.Style.FILL);
        }

        void text(String s, float x, float y, float size, int color, Typeface tf)
        {
            // A null string is drawn as empty rather than passed to drawText.
            p.setColor(color); p.setTypeface(tf); p.setTextSize(size); c.drawText(s == null ? "" : s, x, y, p);
        }

        /**
         * Draws a string in the medium face, whatever face the caller uses elsewhere, cut with an
         * ellipsis to fit width design units. Paint must be set to the final face and size before
         * measuring, because that is what the width test uses.
         */
        void fit(String s, float x, float y, float width, float size, int color)
        {
            if (s == null) s = "";
            p.setTypeface(medium);
            p.setTextSize(size);
            if (p.measureText(s) > width) {
                String t = s;
                while (t.length() > 0 && p.measureText(t + "…") > width) t = t.substring(0, t.length() - 1);
                s = t + "…";
            }
            text(s, x, y, size, color, medium);
        }

        void dot(float x, float y, int color, float radius)
        {
            // Relies on the paint already being in FILL style, which every other helper leaves
            // behind.
            p.setColor(color); c.drawCircle(x, y, radius, p);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            // details stays null until layoutTargets has run with a non-zero width, so nothing is
            // drawn before the first layout.
            if (details == null) return;
            c = canvas;
            c.save();
            // From here on every coordinate is in design units; a 540-pixel-wide view gives scale
            // 0.5, so the 1080-unit layout fills it exactly.
            c.scale(scale, scale);
            if (v2Layout != null) {
                // The V2 layout gets the whole snapshot in one call, including the current window
                // preference and the display clock time, and paints all its regions itself.
                v2Layout.draw(this, state, controls, media, detailPage, tabs, appNames, maxSpeed, metric,
                        batteryValue(), hasBatteryEnergy(), prefs.getInt("window_km", 10), rangeModeLabel(),
                        timeFormat, dateFormat, displayTimeMillis, prefs);
            } else {
                c.drawColor(BG);
                // Each card draws inside its own rectangle, so the order matters only in that the
                // background colour goes first.
                drawMusic(); drawClock(); drawBattery(); drawTrip(); drawVehicle(); drawDetails(); drawDock();
            }
            c.restore();
        }

        void drawMusic()
        {
            box(music, CARD, 26);
            box(new RectF(48, 40, 165, 162), -14664637, 21);
            icon("music", 83, 74, 47, MINT);
            // A connected source with an empty title shows a generic audio label; a missing or
            // disconnected source shows the placeholder.
            String title = media != null && media.connected
                    ? (media.title.length() == 0 ? "Bluetooth Audio" : media.title)
                    : "Музыка с телефона";
            // Second line: no media object means still waiting for a connection, connected prefers
            // the artist and then the phone name, and disconnected shows media.status.
            String artist = media == null ? "Ожидание Bluetooth" : media.connected
                    ? (media.artist.length() > 0 ? media.artist : media.phoneName) : media.status;
            text("СЕЙЧАС ИГРАЕТ", 191, 62, 18, MINT, medium); fit(title, 191, 102, 640, 32, WHITE); fit(artist, 191, 137, 540, 22, MUTED);
            box(new RectF(883, 40, 1032, 100), media != null && media.connected ? -14398905 : -14667713, 17);
            icon("bluetooth", 899, 54, 30, media != null && media.connected ? MINT : MUTED);
            text(media != null && media.connected ? "Связь" : "Связать", 939, 79, 20, WHITE, medium);
            icon("previous", 779, 125, 31, WHITE); icon(media != null && media.playing ? "pause" : "play", 873, 123, 34, WHITE); icon("next", 971, 125, 31, WHITE);
            // The bar is drawn only with a positive duration, which avoids dividing by zero;
            // progress is capped at 1 so a position past the end still fits. For example, 90 000
            // ms of 180 000 ms gives 0.5, filling from 191 to 447.5.
            if (media != null && media.durationMs > 0) {
                float progress = Math.min(1f, (float) media.positionMs / media.durationMs);
                line(191, 158, 704, 158, LINE, 3); line(191, 158, 191 + progress * 513, 158, MINT, 3);
            }
        }

        void drawClock()
        {
            // Formats the time and date from the wall clock at draw time; refreshClock only sets
            // the time zone and invalidates.
            Date now = new Date();
                text(timeFormat.format(now), 32, clock.top + 89, 90, WHITE, light);
                String rawDate = dateFormat.format(now);
                // The Russian weekday name comes out in lower case, so only the first character is
                // upper-cased and the rest is kept.
                String date = rawDate.substring(0, 1).toUpperCase(new Locale("ru")) + rawDate.substring(1);
                text(date, 36, clock.top + 136, 25, MUTED, regular);
            // A null raw mode becomes -1, which picks the generic car icon; 1 picks the eco icon
            // and 2 the sport icon, drawn in amber.
            int mode = state.driveModeRaw == null ? -1 : state.driveModeRaw;
            String icon = mode == 1 ? "eco" : mode == 2 ? "sport" : "car";
            icon(icon, 480, clock.top + 15, 72, mode == 2 ? AMBER : MINT);
            text(state.driveModeLabel(), 475, clock.top + 111, 22, mode == 2 ? AMBER : MINT, medium);
            fit("Рекуп. " + state.recuperationLabel().toLowerCase(new Locale("ru")), 425, clock.top + 145, 210, 18,
                    state.recuperationLevel == null ? MUTED : MINT);
            text(state.gearLabel(), 657, clock.top + 95, 65, WHITE, medium);
            // In maximum mode the trip's top speed is shown when a trip exists; without a trip it
            // falls back to the current speed while the label still says maximum.
            Double speed = maxSpeed && state.trip != null ? state.trip.maxSpeedKmh : state.speedKmh;
            text(fmt(speed, 0), 790, clock.top + 91, 56, WHITE, light); text(maxSpeed ? "МАКС · км/ч" : "км/ч", 790, clock.top + 131, 18, MUTED, medium);
            icon("settings", 962, clock.top + 55, 42, MUTED);
        }

        void drawBattery()
        {
            box(battery, -15258575, 26); float x = battery.left + 26, y = battery.top;
            text("БАТАРЕЯ", x, y + 41, 20, MINT, medium);
            icon(yes(state.charging) ? "charging" : "battery", battery.right - 77, y + 25, 44, MINT);
            // Picks what the big number shows from metric: 0 stored energy, 1 state of charge, 3
            // state of health, and anything else (2) the pack voltage.
            String value, unit, label; if (metric == 0) { value = fmt(state.batteryChargeKwh, 1); unit = "кВт·ч"; label = "ОСТАТОК ЭНЕРГИИ"; } else if (metric == 1) { value = fmt(state.socPercent, 1); unit = "%"; label = "ЗАРЯД"; } else if (metric == 3) { value = fmt(state.batterySohPercent, 1); unit = "%"; label = "ЗДОРОВЬЕ БАТАРЕИ · SOH"; } else { value = fmt(state.batteryVoltage, 1); unit = "В"; label = "НАПРЯЖЕНИЕ"; }
            // The paint is set to the value's size and face before measuring, so the unit starts
            // 14 units after the end of the drawn number.
            text(value, x, y + 124, 69, WHITE, light); p.setTextSize(69); p.setTypeface(light); text(unit, x + p.measureText(value) + 14, y + 120, 29, MUTED, regular);
            text(label, x, y + 158, 18, MUTED, medium);
            // The bar tracks state of health on the SOH metric and state of charge otherwise,
            // clamped to 0..1; 76.4 % fills 0.764 of the track, which is 52 units narrower than
            // the card.
            Double status = metric == 3 ? state.batterySohPercent : state.socPercent;
            float progress = status == null ? 0 : Math.max(0, Math.min(1, status.floatValue() / 100));
            box(new RectF(x, y + 181, battery.right - 26, y + 189), -14006968, 4);
            if (progress > 0) box(new RectF(x, y + 181, x + (battery.width() - 52) * progress, y + 189), MINT, 4);
            String range;
            // While charging, the remaining time is split into hours and minutes, and the hours
            // part is left out when it is zero: 135 min gives "2 ч 15 мин", 45 min gives "45 мин".
            if (yes(state.charging))
                range = "Заряжается" + (state.chargeMinutesRemaining == null ? "" : " · " + (state.chargeMinutesRemaining / 60 > 0 ? (state.chargeMinutesRemaining / 60) + " ч " : "") + (state.chargeMinutesRemaining % 60) + " мин");
            else
                range = state.rangeKm == null ? "Запас хода · —" : (state.rangeEstimated ? "≈ " : "") + fmt(state.rangeKm, 0) + " км · " + rangeModeLabel().toLowerCase(new Locale("ru"));
            fit(range,
                    x, y + 220, battery.width() - 52, 22, MINT);
            // The smaller line under it: while charging it carries the range that the main line
            // gave up; otherwise it shows the estimator detail, or the range status text when no
            // range is known yet.
            String rangeDetail = yes(state.charging) ? ((state.rangeEstimated ? "≈ " : "") + fmt(state.rangeKm, 0) + " км · " + rangeModeLabel())
                    : (state.rangeKm == null ? (state.rangeStatus == null || state.rangeStatus.length() == 0 ? "Ожидание данных автомобиля" : state.rangeStatus)
                    : (state.rangeMode == RangeEstimator.Mode.MANUAL ? ("Запас хода · ×" + fmt(state.rangeManualFactor, 2))
                    : state.rangeMode == RangeEstimator.Mode.AUTO ? ("За " + state.rangeAutoWindowKm + " км: " + fmt(state.rangeConsumptionKwhPer100Km, 1) + " кВт·ч/100 км")
                    : "Штатный запас хода"));
            fit(rangeDetail + "   ›", x, y + 251, battery.width() - 52, 18, MUTED);
            String heat = yes(state.batteryFuelHeating) ? "Дизель · нагрев батареи"
                    : yes(state.batteryPtcHeating) ? "PTC · нагрев батареи"
                    : yes(state.batteryCooling) ? "Охлаждение батареи" : "";
            // A temperature in the accepted range is put in front of any heating or cooling note.
            if (temperatureValid(state.batteryTempC))
                heat = fmt(state.batteryTempC, 1) + " °C" + (heat.length() > 0 ? " · " + heat : "");
            fit(heat, x, y + 281, battery.width() - 52, 18, yes(state.batteryFuelHeating) || yes(state.batteryPtcHeating) ? AMBER : MINT);
            // One dot per metric the tap can cycle to, right-aligned 14 units apart with the last
            // metric at the right edge; the current one is highlighted.
            int[] modes = batteryMetrics();
            for (int i = 0; i < modes.length; i++) {
                dot(battery.right - 26 - (modes.length - 1 - i) * 14, y + 151, modes[i] == metric ? MINT : -12822951, 3);
            }
        }

        void drawTrip()
        {
            box(trip, CARD, 26); float x = trip.left + 26, y = trip.top;
            // The heading leaves 188 units on the right for the two paging chevrons drawn next.
            fit(tripHeading(), x, y + 41, trip.width() - 188, 20, MUTED); float cy = y + 36;
            line(trip.right - 119, cy - 7, trip.right - 127, cy, MUTED, 3); line(trip.right - 127, cy, trip.right - 119, cy + 7, MUTED, 3);
            line(trip.right - 53, cy - 7, trip.right - 45, cy, MUTED, 3); line(trip.right - 45, cy, trip.right - 53, cy + 7, MUTED, 3);
            Double distance = tripDistance();
            // Only page 0 (the current trip) is marked with "≈"; odometer and trip A/B readings
            // are shown as reported.
            text(distance == null ? "—" : (tripPage == 0 ? "≈ " : "") + fmt(distance, 1), x, y + 114, 58, WHITE, light); text("км", trip.right - 85, y + 112, 25, MUTED, regular);
            String tripEnergy = state.trip == null || state.trip.estimatedConsumptionKwh == null
                    ? "Энергия: нет данных" : "≈ " + fmt(state.trip.estimatedConsumptionKwh, 2) + " кВт·ч · оценка";
            // On the other pages the energy line is replaced by the current trip's distance, so
            // the trip stays visible.
            if (tripPage != 0)
                tripEnergy = state.trip == null ? "Поездка: нет данных"
                        : "С запуска: ≈ " + fmt(state.trip.distanceKm, 1) + " км";
            fit(tripEnergy, x, y + 155, trip.width() - 136, 22, MINT);
            // Four page dots, one for each tripPage value 0..3.
            for (int i = 0; i < 4; i++) dot(trip.right - 78 + i * 13, y + 149, i == tripPage ? MINT : LINE, 3);
            line(x, y + 178, trip.right - 26, y + 178, LINE, 1);
            // Any window other than 10 or 50 reads the 100 km average, the same choice
            // drawConsumptionChart makes for its history.
            int window = prefs.getInt("window_km", 10); Double consumption = window == 10 ? state.consumption10 : window == 50 ? state.consumption50 : state.consumption100;
            text(fmt(consumption, 1), x, y + 239, 47, WHITE, light); text("кВт·ч/100 км", x + 154, y + 237, 20, MUTED, regular); text("ПОСЛЕДНИЕ " + window + " КМ   ›", x, y + 273, 18, MUTED, medium);
            // The amber marker flags a trip whose distance or energy data has gaps, and only on
            // the current-trip page.
            if (tripPage == 0 && state.trip != null && (state.trip.incomplete || state.trip.energyIncomplete))
                dot(trip.left + 13, y + 34, AMBER, 3);
        }

        void drawVehicle()
        {
            box(vehicle, CARD, 26); float y = vehicle.top;
            CarSchematic.draw(c, new RectF(vehicle.left + 14, y + 10, vehicle.left + 260, vehicle.bottom - 10), state);
            float x = vehicle.left + 280; float width = vehicle.width() - 306;
            text("АВТОМОБИЛЬ", x, y + 34, 18, MUTED, medium); dot(vehicle.right - 163, y + 28, state.connected ? MINT : AMBER, 4);
            text(state.connected ? "СВЯЗЬ ЕСТЬ" : "НЕТ СВЯЗИ", vehicle.right - 149, y + 34, 16, state.connected ? MINT : AMBER, medium);
            int open = 0, fault = 0, doorIndex = 0; boolean unknown = false;
            // Counts open doors and remembers the last open one; a null entry marks the door state
            // as unknown, but open doors still take priority in the message.
            for (int i = 0; i < state.doorsOpen.length; i++) { if (yes(state.doorsOpen[i])) { open++; doorIndex = i; } if (state.doorsOpen[i] == null) unknown = true; }
            // Exactly one open door is named by its index (front left, front right, rear left,
            // rear right); more than one shows a count.
            String doors = open == 1 ? new String[]{"Передняя левая дверь открыта", "Передняя правая дверь открыта", "Задняя левая дверь открыта", "Задняя правая дверь открыта"}[doorIndex] : open > 1 ? "Открыто дверей: " + open : unknown ? "Состояние дверей неизвестно" : "Двери закрыты";
            // A tyre counts as faulty on a communication fault or any non-zero pressure warning,
            // the same test drawTireCard uses.
            for (int i = 0; i < 4; i++) if (yes(state.tireCommunicationFault[i]) || state.tirePressureWarning[i] != null && state.tirePressureWarning[i] != 0) fault++;
            // The tyre warning replaces the door line only when no door is open, so an open door
            // is never hidden.
            fit(open == 0 && fault != 0 ? "TPMS · проверьте шины" : doors, x, y + 78, width, 26, open > 0 || fault != 0 ? AMBER : WHITE);
            String charge = "DC: " + portLabel(0) + "   ·   AC: " + portLabel(1);
            boolean hasBatteryPtc = state.equipment.hasBatteryPtcHeating;
            // With the battery heating chip present, the charge-port line is narrowed by 279 units
            // so it stops before the chip.
            fit(charge, x, y + 112, hasBatteryPtc ? width - 279 : width, 20, yes(state.chargePortsOpen[0]) || yes(state.chargePortsOpen[1]) ? AMBER : MUTED);
            if (hasBatteryPtc) {
                boolean active = yes(state.batteryPtcHeating) || yes(state.batteryPtcClimateSignal);
                float chipLeft = vehicle.right - 288;
                box(new RectF(chipLeft, y + 88, vehicle.right - 26, y + 120), active ? -12832728 : -14997450, 10);
                icon("heat", chipLeft + 10, y + 94, 20, active ? AMBER : MUTED);
                // The chip counts as active when either the PTC heating flag or the climate-side
                // PTC signal is set.
                fit(state.ptcLabel(), chipLeft + 39, y + 110, 212, 17, active ? AMBER : MUTED);
            }
            boolean hasLightSignals = state.positionLightsOn != null || state.lowBeamOn != null || state.highBeamOn != null;
            boolean hasSunroof = state.equipment.hasSunroof;
            // The row is split into three or four equal slots: lights take the first three and the
            // sunroof the fourth. With a width of 718 and a sunroof, each slot is 179.5 units.
            int sections = hasSunroof ? 4 : 3;
            float lightSlot = width / sections;
            if (hasLightSignals) {
                drawLampStatus("Габариты", state.positionLightsOn, x, y + 147, lightSlot - 8, MINT);
                drawLampStatus("Ближний", state.lowBeamOn, x + lightSlot, y + 147, lightSlot - 8, MINT);
                drawLampStatus("Дальний", state.highBeamOn, x + lightSlot * 2, y + 147, lightSlot - 8, -8471809);
            }
            if (hasSunroof) {
                String roof = sunroofLabel();
                // Without light signals the sunroof label takes the whole row in larger text.
                float roofX = hasLightSignals ? x + lightSlot * 3 : x;
                float roofWidth = hasLightSignals ? lightSlot - 4 : width;
                fit(roof, roofX, y + 147, roofWidth, hasLightSignals ? 16 : 20,
                        yes(state.sunroofOpen) ? AMBER : MUTED);
            }
            line(x, y + 162, vehicle.right - 26, y + 162, LINE, 1);
            // Cars with a fuel heater show its status (red on error, amber while running) and,
            // once ready, the fuel level; other cars show the generic status message.
            if (state.equipment.hasFuelHeater) {
                int heaterColor = yes(state.heaterError) ? RED : yes(state.heaterEnabled) || yes(state.batteryFuelHeating) ? AMBER : MUTED;
                icon("heat", x, y + 174, 24, heaterColor);
                fit(state.heaterLabel(), x + 39, y + 192, width - 39, 21, heaterColor);
                // The fuel level turns amber when its raw value is below 2.
                if (state.isReady()) fit(state.fuelLabel(), x + 39, y + 215, width - 39, 18,
                        state.fuelLevel != null && state.fuelLevel < 2 ? AMBER : MUTED);
            } else {
                fit(state.statusMessage, x, y + 196, width, 22, MUTED);
            }
        }

        void drawLampStatus(String label, Boolean active, float x, float y, float width, int color)
        {
            // Three states: null draws a dim dot and a dash, true the lamp's colour with "вкл",
            // false a muted "выкл".
            dot(x + 3, y - 5, active == null ? LINE : yes(active) ? color : MUTED, 3);
            fit(label + " · " + (active == null ? "—" : yes(active) ? "вкл" : "выкл"), x + 13, y, width - 13, 16,
                    yes(active) ? color : MUTED);
        }

        /**
         * Maps the raw sunroof code to a label; null, 7 and any code not listed give the no-data
         * label, and 2 and 4 share one label.
         */
        String sunroofLabel()
        {
            Integer raw = state.sunroofRaw;
            if (raw == null || raw == 7) return "Люк · —";
            if (raw == 3) return "Люк закрыт";
            if (raw == 0) return "Люк приподнят";
            if (raw == 1) return "Люк · вентиляция";
            if (raw == 2 || raw == 4) return "Люк · защита";
            if (raw == 5) return "Люк приоткрыт";
            if (raw == 6) return "Люк открыт";
            return "Люк · —";
        }

        /**
         * A connected cable wins over the flap state; a dash appears only when there is no cable
         * and the flap state is null.
         */
        String portLabel(int index) { return yes(state.connectorsPresent[index]) ? "кабель" : yes(state.chargePortsOpen[index]) ? "открыт" : state.chargePortsOpen[index] == null ? "—" : "закрыт"; }

        void drawDetails()
        {
            // The tab strip splits the card width minus 40 units of margin evenly among the pages;
            // each name is centred in its band by measuring it at the size it is drawn with.
            box(details, CARD, 26); float tabWidth = (details.width() - 40) / detailPageCount();
            String[] names = detailNames();
            for (int i = 0; i < detailPageCount(); i++) {
                float left = details.left + 20 + i * tabWidth;
                if (i == detailPage) box(new RectF(left, details.top + 14, left + tabWidth, details.top + 72), -14401217, 16);
                p.setTypeface(medium); p.setTextSize(23); float w = p.measureText(names[i]);
                text(names[i], left + (tabWidth - w) / 2, details.top + 52, 23, i == detailPage ? MINT : MUTED, medium);
            }
            // Page 0 is the consumption chart and page 1 the temperature chart; the controls page
            // is always the last one, so any other index is the tyre page, which only exists with
            // TPMS.
            if (detailPage == 0) drawConsumptionChart(); else if (detailPage == 1) drawTemperatureChart();
            else if (detailPage == controlsPage()) drawControls(); else drawTires();
            float y = details.bottom - 31; line(details.left + 43, y - 7, details.left + 35, y, MUTED, 3); line(details.left + 35, y, details.left + 43, y + 7, MUTED, 3);
            line(details.right - 43, y - 7, details.right - 35, y, MUTED, 3); line(details.right - 35, y, details.right - 43, y + 7, MUTED, 3);
            // Page dots are centred on x = 540, the middle of the design width; with four pages
            // the first dot sits at 517.5.
            for (int i = 0; i < detailPageCount(); i++) dot(540 - (detailPageCount() - 1) * 7.5f + i * 15, y, i == detailPage ? MINT : LINE, 4);
        }

        void drawControls()
        {
            String[] actions = controlActions();
            for (int index = 0; index < actions.length; index++) {
                String action = actions[index];
                RectF bounds = controlBounds(index);
                // enabled is a Boolean; null means the car has not reported the state, which also
                // hides the state dot below.
                Boolean enabled = controls.enabled(action);
                boolean active = yes(enabled), pending = action.equals(controls.pendingAction),
                        available = controls.available(action);
                // Colour priority is command in flight, then on, then available, then unavailable.
                int iconColor = pending ? AMBER : active ? MINT : available ? WHITE : MUTED;
                box(bounds, pending ? -12832728 : active ? -14401217 : -14997450, 16);
                // Icon size follows the cell height minus 66, clamped to 25..37: a 100-unit cell
                // gets 34, a 150-unit cell gets 37.
                float iconSize = Math.min(37, Math.max(25, bounds.height() - 66));
                icon(action, bounds.left + 18, bounds.top + 13, iconSize, iconColor);
                if (enabled != null) dot(bounds.right - 19, bounds.top + 20, active ? MINT : MUTED, 4);
                // Short cells put the title beside the icon, taller cells below it.
                if (bounds.height() < 108) {
                    float labelLeft = bounds.left + iconSize + 30;
                    fit(controlName(action), labelLeft, bounds.top + 31, bounds.width() - iconSize - 48, 18, iconColor);
                } else {
                    fit(controlName(action), bounds.left + 18, bounds.bottom - 38, bounds.width() - 36, 20, iconColor);
                }
                fit(controlStatus(action), bounds.left + 18, bounds.bottom - 14, bounds.width() - 36, 16,
                        pending ? AMBER : MUTED);
            }
        }

        void emptyChart(String title, String subtitle)
        {
            // Puts the two message lines just above the vertical middle of the details card.
            float y = details.top + details.height() * 0.49f;
            fit(title, details.left + 45, y, details.width() - 90, 27, WHITE);
            fit(subtitle, details.left + 45, y + 42, details.width() - 90, 21, MUTED);
        }

        RectF chartBounds()
        {
            // Leaves 83 units on the left for the axis labels that chartGrid writes at
            // details.left + 25.
            return new RectF(details.left + 83, details.top + 153, details.right - 35, details.bottom - 99);
        }

        void chartGrid(RectF b, double min, double max, String unit)
        {
            // Three grid lines, at the top, middle and bottom of the chart, labelled max, midpoint
            // and min.
            for (int i = 0; i < 3; i++) {
                float y = b.top + b.height() * i / 2;
                line(b.left, y, b.right, y, LINE, 1);
                double value = max - (max - min) * i / 2;
                // Whole values print with no decimals and others with one: a 0..30 scale gives 30,
                // 15, 0, while 0..25 gives 25, "12,5", 0.
                text(fmt(value, value == Math.rint(value) ? 0 : 1), details.left + 25, y + 6, 17, MUTED, regular);
            }
        }

        void drawConsumptionChart()
        {
            int window = prefs.getInt("window_km", 10);
            // The history follows the saved window preference, falling back to the 100 km series
            // for any other value.
            int[] source = window == 10 ? state.history10 : window == 50 ? state.history50 : state.history100;
            fit("Последние " + window + " км · кВт·ч/100 км", details.left + 30, details.top + 115,
                    details.width() - 60, 22, MUTED);
            // A line needs at least two samples; fewer show the waiting message.
            if (source == null || source.length < 2) {
                emptyChart("Ожидание истории расхода", "Здесь появится график штатных показаний");
                return;
            }
            // Starts at 10 so the scale never drops below 10. Negative values and values at or
            // above 0xFFFF are treated as no sample, both here and while drawing.
            double maxValue = 10;
            boolean usable = false;
            for (int v : source) {
                if (v >= 0 && v < 0xFFFF) { maxValue = Math.max(maxValue, v); usable = true; }
            }
            if (!usable) {
                emptyChart("История расхода недоступна", "Проверьте подключение к автомобилю");
                return;
            }
            // Rounds the top up to a multiple of 10: a peak of 23 gives a 0..30 scale.
            maxValue = Math.ceil(maxValue / 10) * 10;
            RectF b = chartBounds();
            chartGrid(b, 0, maxValue, "кВт·ч/100 км");
            // Clips to the chart so the fill and 4-unit stroke cannot spill past it; restored
            // after the loop.
            c.save(); c.clipRect(b); float px = 0, py = 0; boolean has = false;
            for (int i = 0; i < source.length; i++) {
                // A missing sample clears has, so the next good sample starts a new run instead of
                // bridging the gap.
                if (source[i] < 0 || source[i] >= 0xFFFF) { has = false; continue; }
                // Samples are spaced evenly by index, not by distance: with 5 samples, index 2
                // sits at half the width.
                float x = b.left + b.width() * i / (source.length - 1f);
                float y = b.bottom - (float) (source[i] / maxValue) * b.height();
                if (has) {
                    // Each segment gets a translucent band down to the baseline, drawn before its
                    // line so the line stays on top.
                    path.reset();
                    path.moveTo(px, b.bottom);
                    path.lineTo(px, py);
                    path.lineTo(x, y);
                    path.lineTo(x, b.bottom);
                    path.close();
                    p.setColor(0x1871E2C3);
                    p.setStyle(Paint.Style.FILL);
                    c.drawPath(path, p);
                    line(px, py, x, y, MINT, 4);
                }
                px = x; py = y; has = true;
            }
            c.restore();
            text(window + " км назад", b.left, b.bottom + 30, 17, MUTED, regular);
            text("Сейчас", b.right - 66, b.bottom + 30, 17, MUTED, regular);
            fit("Смахните, чтобы сменить карточку", details.left + 30, details.bottom - 47, details.width() - 60, 16, MUTED);
        }

        void drawTemperatureChart()
        {
            long[] times = state.temperatureHistoryElapsedMs;
            Double[] temps = state.temperatureHistoryC;
            // Uses only as many entries as both arrays have, so arrays of different lengths never
            // index past the shorter one.
            int count = Math.min(times == null ? 0 : times.length,
                    temps == null ? 0 : temps.length);
            // Only samples within the last 30 minutes (1 800 000 ms) before the history's own
            // "now" on the elapsed clock are plotted.
            long now = state.temperatureHistoryNowElapsedMs, start = now - 1_800_000L;
            // Starts min and max at the opposite ends of the accepted range so the first valid
            // sample sets both.
            double min = 120, max = -60; int usable = 0;
            for (int i = 0; i < count; i++) {
                if (!temperatureValid(temps[i]) || times[i] < start || times[i] > now) continue;
                min = Math.min(min, temps[i]); max = Math.max(max, temps[i]); usable++;
            }
            // With no plottable sample the card shows the battery summary instead of an empty
            // chart.
            if (usable == 0) {
                drawBatteryOverview();
                return;
            }
            fit("Температура батареи · последние 30 мин", details.left + 30, details.top + 115,
                    details.width() - 60, 22, MUTED);
            // Pads by 2 °C and rounds outward to multiples of 5: readings of 21.3..24.8 give a
            // 15..30 scale. Even a single reading gives two different bounds (20 gives 15..25), so
            // the division below never divides by zero.
            min = Math.floor((min - 2) / 5) * 5;
            max = Math.ceil((max + 2) / 5) * 5;
            RectF b = chartBounds();
            chartGrid(b, min, max, "°C");
            c.save(); c.clipRect(b); float px = 0, py = 0; boolean has = false;
            long previousTime = 0;
            for (int i = 0; i < count; i++) {
                if (!temperatureValid(temps[i]) || times[i] < start || times[i] > now) {
                    // An invalid or out-of-window sample ends the run, marking its last point with
                    // a dot so an isolated point stays visible.
                    if (has) dot(px, py, MINT, 4); has = false; continue;
                }
                // x is proportional to time inside the window, so gaps in time show as horizontal
                // space.
                float x = b.left + b.width() * (times[i] - start) / 1_800_000f;
                float y = b.bottom - (float) ((temps[i] - min) / (max - min)) * b.height();
                // Samples more than 30 s apart are drawn as separate points instead of a line.
                if (has && times[i] > previousTime && times[i] - previousTime <= 30_000L)
                    line(px, py, x, y, MINT, 3);
                else {
                    if (has) dot(px, py, MINT, 4);
                    dot(x, y, MINT, 4);
                }
                // previousTime lets the next sample test the 30 s gap; the check that the time is
                // strictly later also keeps out-of-order samples from being joined.
                px = x; py = y; previousTime = times[i]; has = true;
            }
            if (has) dot(px, py, MINT, 4);
            c.restore();
            text("−30 мин", b.left, b.bottom + 30, 17, MUTED, regular);
            text("Сейчас", b.right - 66, b.bottom + 30, 17, MUTED, regular);
            fit("°C · разрывы означают отсутствие показаний",
                    details.left + 30, details.bottom - 47, details.width() - 60, 16, MUTED);
        }

        void drawBatteryOverview()
        {
            // Cards of at least 420 units get a heading and push the 2×2 grid down; shorter ones
            // start the grid higher.
            boolean tall = details.height() >= 420;
            if (tall) text("Состояние батареи", details.left + 30, details.top + 115, 22, MUTED, regular);
            float gap = 14, left = details.left + 30, top = details.top + (tall ? 139 : 94);
            float cardWidth = (details.width() - 60 - gap) / 2;
            float cardHeight = (details.bottom - 70 - top - gap) / 2;
            // The raw isolation reading is used only when no kOhm value exists, and its unit label
            // changes to "raw" to match.
            boolean hasRawIsolation = state.isolationResistanceKOhm == null
                    && state.isolationResistanceRaw != null;
            Double isolationValue = hasRawIsolation
                    ? Double.valueOf(state.isolationResistanceRaw.doubleValue())
                    : state.isolationResistanceKOhm;
            Double[] values = {state.socPercent, state.batterySohPercent, state.batteryVoltage,
                    isolationValue};
            String[] labels = {"ЗАРЯД", "ЗДОРОВЬЕ · SOH", "НАПРЯЖЕНИЕ", "СОПРОТИВЛЕНИЕ ИЗОЛЯЦИИ"};
            String[] units = {"%", "%", "В", hasRawIsolation ? "raw" : "кОм"};
            for (int i = 0; i < 4; i++) {
                // Index 0..3 fills the grid row by row: i % 2 picks the column and i / 2 the row.
                float cardLeft = left + (i % 2) * (cardWidth + gap);
                float cardTop = top + (i / 2) * (cardHeight + gap);
                float cardRight = cardLeft + cardWidth;
                float cardBottom = cardTop + cardHeight;
                box(new RectF(cardLeft, cardTop, cardRight, cardBottom), -14997450, 17);
                fit(labels[i], cardLeft + 20, cardTop + 28, cardWidth - 40, 17, MUTED);
                String value = fmt(values[i], i == 3 ? 0 : 1);
                // Text size follows the card height minus 46, clamped to 32..46, then shrinks in
                // proportion if the value is wider than the card minus 112 units; a 200-unit value
                // with 150 allowed is drawn at three quarters of the size.
                float size = Math.min(46, Math.max(32, cardHeight - 46));
                p.setTypeface(light); p.setTextSize(size); float measured = p.measureText(value);
                float maxValueWidth = cardWidth - 112;
                if (measured > maxValueWidth) size *= maxValueWidth / measured;
                text(value, cardLeft + 20, cardBottom - 18, size, WHITE, light);
                // Measures again at the final size so the unit starts 12 units after the number
                // actually drawn.
                p.setTypeface(light); p.setTextSize(size); float valueWidth = p.measureText(value);
                text(units[i], cardLeft + 32 + valueWidth, cardBottom - 20, 23, MUTED, regular);
            }
        }

        boolean temperatureValid(Double temperature)
        {
            // Accepts only finite readings between -60 and 120 °C; the battery card, the chart and
            // its min/max start values all use these limits.
            return temperature != null && !temperature.isNaN() && !temperature.isInfinite()
                    && temperature >= -60 && temperature <= 120;
        }

        void drawTires()
        {
            // Without TPMS this page shows a message; in the non-V2 layout the page itself only
            // exists with TPMS.
            if (!state.equipment.hasTpms) {
                emptyChart("TPMS отсутствует в комплектации", "Другие показания доступны на соседних карточках");
                return;
            }
            text("Давление и температура шин", details.left + 30, details.top + 111, 22, MUTED, regular);
            float tireTop = details.top + 133, tireBottom = details.bottom - 71;
            float axleTop = (tireTop + tireBottom) / 2;
            // The car outline is placed at fixed x 398..682, centred on the 1080-unit width
            // between the left and right cards; the extra false argument selects a different
            // drawing mode of CarSchematic.
            CarSchematic.draw(c, new RectF(398, tireTop - 9, 682, tireBottom + 3), state, false);
            // Card order matches the tyre arrays and titles: 0 front left, 1 front right, 2 rear
            // left, 3 rear right, with front cards above the axle midpoint.
            drawTireCard(0, new RectF(details.left + 26, tireTop, details.left + 302, axleTop - 6));
            drawTireCard(1, new RectF(details.right - 302, tireTop, details.right - 26, axleTop - 6));
            drawTireCard(2, new RectF(details.left + 26, axleTop + 6, details.left + 302, tireBottom));
            drawTireCard(3, new RectF(details.right - 302, axleTop + 6, details.right - 26, tireBottom));
        }

        void drawTireCard(int index, RectF b)
        {
            boolean fault = yes(state.tireCommunicationFault[index]) || state.tirePressureWarning[index] != null && state.tirePressureWarning[index] != 0;
            box(b, fault ? -12832728 : -14997450, 15);
            String title = new String[]{"ПЕРЕДНЯЯ ЛЕВАЯ", "ПЕРЕДНЯЯ ПРАВАЯ", "ЗАДНЯЯ ЛЕВАЯ", "ЗАДНЯЯ ПРАВАЯ"}[index];
            text(title, b.left + 15, b.top + 24, 16, MUTED, medium);
            // The pressure baseline sits 65 units down, or 15 above the bottom in shorter cards.
            float pressureY = b.top + Math.min(65, b.height() - 15);
            // Divides the kPa value by 100 to show bar with two decimals: 250 kPa shows "2,50".
            text(fmt(state.tirePressureKpa[index] == null ? null
                    : state.tirePressureKpa[index] / 100.0, 2), b.left + 15,
                    pressureY, 32, fault ? AMBER : WHITE, medium);
            text("bar", b.left + 100, pressureY - 2, 16, MUTED, regular);
            text(fmt(state.tireTempC[index], 0) + " °C", b.right - 91, pressureY - 2, 21,
                    MUTED, regular);
        }

        boolean shortcutAssigned(int index)
        {
            // A slot counts as assigned once a component is parsed, even before its icon or label
            // loads.
            return appComponents[index] != null;
        }

        void drawShortcutIcon(int index, float left, float top, float size)
        {
            Drawable icon = appIcons[index];
            // Without an icon, an outlined rounded square marks the slot; the style goes back to
            // FILL afterwards.
            if (icon == null) {
                p.setColor(MUTED);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2);
                c.drawRoundRect(
                        new RectF(left + 4, top + 4, left + size - 4, top + size - 4),
                        8, 8, p);
                p.setStyle(Paint.Style.FILL);
                return;
            }
            // Bounds are set on every draw because the same Drawable is drawn at whatever size the
            // current layout asks for.
            icon.setBounds((int) left, (int) top, (int) (left + size),
                    (int) (top + size));
            icon.draw(c);
        }

        void drawDock()
        {
            // Six slots with five 10-unit gaps: a 1024-unit dock gives slots of about 162.3 units.
            float gap = 10, width = (dock.width() - 50) / 6;
            for (int i = 0; i < 6; i++) {
                float x = dock.left + i * (width + gap); box(new RectF(x, dock.top, x + width, dock.bottom), CARD, 23);
                if (!shortcutAssigned(i)) icon("plus", x + width / 2 - 19, (dock.top + dock.bottom) / 2 - 19, 38, MUTED);
                else {
                    drawShortcutIcon(i, x + width / 2 - 29, dock.top + 20, 58);
                    // Names are cut with the same ellipsis loop as fit but centred in the slot, so
                    // the paint is set to the label's face and size before measuring.
                    String name = appNames[i]; p.setTypeface(medium); p.setTextSize(19); float w = p.measureText(name);
                    float nameWidth = width - 28;
                    if (w > nameWidth) {
                        String t = name; while (t.length() > 0 && p.measureText(t + "…") > nameWidth) t = t.substring(0, t.length() - 1); name = t + "…";
                    }
                    text(name, x + (width - p.measureText(name)) / 2, dock.top + 118, 19, WHITE, medium);
                }
            }
        }

        /**
         * Draws the drive-mode glyph in the 48-unit box that icon has already set up; the sport
         * and eco variants share the car body and wheels drawn at the end.
         */
        void driveIcon(boolean sport)
        {
            p.setStyle(Paint.Style.FILL);
            p.setColor(sport ? -13096674 : -15189452);
            c.drawCircle(24, 24, 23, p);
            if (sport) {
                path.reset(); path.moveTo(13,34); path.cubicTo(4,34,2,27,4,20); path.cubicTo(6,25,9,23,8,15);
                path.cubicTo(17,22,19,27,17,32); path.close(); p.setColor(-2590398); c.drawPath(path,p);
                path.reset(); path.moveTo(12,33); path.cubicTo(7,32,7,28,9,25); path.cubicTo(9,29,13,25,13,23); path.cubicTo(17,28,17,31,15,34); path.close(); p.setColor(AMBER); c.drawPath(path,p);
                line(22,11,34,11,-5674434,1.5f); line(28,15,40,15,-5674434,1.5f);
            } else {
                line(7,14,7,26,-11690368,1.4f); line(13,19,13,28,-11690368,1.2f); path.reset(); path.moveTo(7,6); path.lineTo(2,17); path.lineTo(5,17); path.lineTo(2,21); path.lineTo(12,21); path.lineTo(9,17); path.lineTo(12,17); path.close(); p.setColor(-12352658); c.drawPath(path,p);
                path.reset(); path.moveTo(13,12); path.lineTo(9,21); path.lineTo(11,21); path.lineTo(8,25); path.lineTo(18,25); path.lineTo(15,21); path.lineTo(17,21); path.close(); p.setColor(-10505068); c.drawPath(path,p);
                path.reset(); path.moveTo(28,19); path.cubicTo(24,11,30,6,42,5); path.cubicTo(42,16,38,23,28,19); path.close(); p.setColor(MINT); c.drawPath(path,p);
                path.reset(); path.moveTo(26,23); path.cubicTo(29,17,33,13,38,10); p.setColor(-14460088); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f); c.drawPath(path,p);
            }
            path.reset(); path.moveTo(8,28); path.lineTo(14,26); path.lineTo(20,20); path.cubicTo(22,18,29,18,31,21); path.lineTo(35,26); path.lineTo(41,27); path.cubicTo(44,28,44,30,44,34); path.lineTo(8,34); path.cubicTo(6,33,6,30,8,28); path.close(); p.setStyle(Paint.Style.FILL); p.setColor(sport ? AMBER : -4790058); c.drawPath(path,p);
            path.reset(); path.moveTo(17,26); path.lineTo(22,21); path.lineTo(28,21); path.lineTo(32,26); path.close(); p.setColor(sport ? -11978450 : -14330035); c.drawPath(path,p); line(25,21,25,26,sport?AMBER:-4790058,1);
            line(39,29,42,29,WHITE,1.5f); line(8,30,10,30,sport?-1740976:-10773113,1.5f);
            for (int i=0;i<2;i++){ float wheelX=i==0?14:36; p.setColor(BG); p.setStyle(Paint.Style.FILL); c.drawCircle(wheelX,35,4.5f,p); p.setColor(sport?AMBER:MINT); c.drawCircle(wheelX,35,2.1f,p);}            line(11,42,39,42,sport?-7775173:-13078948,1.2f);
        }

        void icon(String name, float left, float top, float size, int color)
        {
            // Each glyph is drawn in a 48×48 box; translating and scaling maps it to the requested
            // spot and size, so size 72 draws at 1.5×.
            c.save(); c.translate(left, top); c.scale(size / 48f, size / 48f);
            p.setColor(color); p.setStrokeWidth(3); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); path.reset();
            if ("bluetooth".equals(name)) {
                path.moveTo(23,3); path.lineTo(37,14); path.lineTo(12,36); path.moveTo(23,3); path.lineTo(23,45); path.lineTo(37,34); path.lineTo(12,12); c.drawPath(path,p);
            } else if ("previous".equals(name) || "next".equals(name)) {
                // The previous-track glyph is the next-track glyph mirrored inside the 48-unit
                // box.
                if ("previous".equals(name)) { c.translate(48,0); c.scale(-1,1); }
                path.moveTo(9,9); path.lineTo(31,24); path.lineTo(9,39); path.close(); p.setStyle(Paint.Style.FILL); c.drawPath(path,p); c.drawRect(35,9,39,39,p);
            } else if ("play".equals(name)) { path.moveTo(15,8); path.lineTo(38,24); path.lineTo(15,40); path.close(); p.setStyle(Paint.Style.FILL); c.drawPath(path,p);
            } else if ("pause".equals(name)) { p.setStyle(Paint.Style.FILL); c.drawRoundRect(new RectF(12,8,20,40),2,2,p); c.drawRoundRect(new RectF(29,8,37,40),2,2,p);
            } else if ("music".equals(name)) { path.moveTo(17,35); path.lineTo(17,10); path.lineTo(36,6); path.lineTo(36,30); c.drawPath(path,p); p.setStyle(Paint.Style.FILL); c.drawOval(new RectF(6,30,18,40),p); c.drawOval(new RectF(25,25,37,35),p);
            } else if ("battery".equals(name) || "charging".equals(name)) {
                c.drawRoundRect(new RectF(3,11,42,37),5,5,p); c.drawLine(46,20,46,28,p); if ("charging".equals(name)) { path.moveTo(27,15); path.lineTo(17,25); path.lineTo(25,25); path.lineTo(20,34); c.drawPath(path,p);} else { p.setStyle(Paint.Style.FILL); c.drawRoundRect(new RectF(8,16,29,32),2,2,p);} 
            } else if ("plus".equals(name)) { c.drawLine(7,24,41,24,p); c.drawLine(24,7,24,41,p);
            } else if ("heat".equals(name)) { for(int i=0;i<3;i++){path.reset(); float x=10+i*14; path.moveTo(x,42); path.cubicTo(x+12,30,x-12,20,x,6); c.drawPath(path,p);} 
            } else if ("settings".equals(name)) { c.drawCircle(24,24,14,p); c.drawCircle(24,24,5,p); for(int i=0;i<8;i++){c.save(); c.rotate(i*45,24,24); c.drawLine(24,4,24,9,p); c.restore();}
            } else if ("brightness".equals(name)) { c.drawCircle(24,24,9,p); for(int i=0;i<8;i++){c.save(); c.rotate(i*45,24,24); c.drawLine(24,3,24,8,p); c.restore();}
            } else if ("screensaver".equals(name)) { c.drawRoundRect(new RectF(4,6,44,35),4,4,p); c.drawLine(17,43,31,43,p); c.drawLine(24,35,24,43,p); path.moveTo(27,12); path.cubicTo(14,9,12,29,28,29); path.cubicTo(20,26,20,17,27,12); c.drawPath(path,p);
            } else if ("auto-hold".equals(name)) { c.drawCircle(24,24,14,p); path.moveTo(8,6); path.cubicTo(-1,17,-1,31,8,42); path.moveTo(40,6); path.cubicTo(49,17,49,31,40,42); path.moveTo(17,31); path.lineTo(24,15); path.lineTo(31,31); path.moveTo(20,25); path.lineTo(28,25); c.drawPath(path,p); 
            } else if ("handles".equals(name)) { c.drawRoundRect(new RectF(5,15,43,34),5,5,p); c.drawRoundRect(new RectF(13,20,36,27),3,3,p); c.drawLine(24,10,24,2,p); c.drawLine(19,6,24,2,p); c.drawLine(29,6,24,2,p); 
            } else if ("hdc".equals(name)) { c.drawLine(4,29,44,43,p); c.save(); c.rotate(20,24,21); c.drawRoundRect(new RectF(8,15,38,28),4,4,p); path.moveTo(13,15); path.lineTo(18,7); path.lineTo(29,7); path.lineTo(34,15); c.drawPath(path,p); c.drawCircle(14,29,3,p); c.drawCircle(32,29,3,p); c.restore();
            } else if ("creep".equals(name)) { c.drawRoundRect(new RectF(8,18,39,31),4,4,p); path.moveTo(13,18); path.lineTo(18,10); path.lineTo(29,10); path.lineTo(34,18); c.drawPath(path,p); c.drawCircle(15,33,3,p); c.drawCircle(33,33,3,p); c.drawLine(4,42,41,42,p); c.drawLine(35,37,41,42,p); c.drawLine(35,47,41,42,p);
            } else if ("steering-assist".equals(name)) { c.drawCircle(24,24,19,p); c.drawCircle(24,24,5,p); c.drawLine(6,19,19,23,p); c.drawLine(42,19,29,23,p); c.drawLine(24,29,24,43,p);
            } else if ("esp".equals(name)) { c.drawRoundRect(new RectF(9,15,39,27),4,4,p); path.moveTo(13,15); path.lineTo(18,7); path.lineTo(30,7); path.lineTo(35,15); path.moveTo(14,27); path.lineTo(14,31); path.moveTo(34,27); path.lineTo(34,31); path.moveTo(14,34); path.cubicTo(9,39,17,40,12,45); path.moveTo(34,34); path.cubicTo(29,39,37,40,32,45); c.drawPath(path,p);
            } else if ("eco".equals(name) || "sport".equals(name)) { driveIcon("sport".equals(name));
            } else { c.drawRoundRect(new RectF(12,19,39,35),4,4,p); path.moveTo(16,19); path.lineTo(20,11); path.lineTo(32,11); path.lineTo(36,19); c.drawPath(path,p); p.setStyle(Paint.Style.FILL); c.drawCircle(18,36,4,p); c.drawCircle(34,36,4,p);} 
            // Any name not listed, such as "car", falls through to the generic car glyph above.
            // The style and canvas are restored here because some branches switch to FILL or add
            // their own transforms.
            p.setStyle(Paint.Style.FILL); c.restore();
        }
    }

    /**
     * scale is pixels per design unit; h is the view height in design units after removing the
     * bottom padding.
     */
    private float scale = 1f, h;
    /**
     * Card rectangles in design units, set by layoutTargets; the non-V2 layout fills them all,
     * while the V2 one only sets details, to the V2 panel.
     */
    private RectF music, clock, battery, trip, vehicle, details, dock;
    private boolean musicAppAvailable;
    private MediaState media;
    private VehicleState state = new VehicleState();
    private QuickControlsState controls = new QuickControlsState();
    /**
     * Battery reading: 0 energy, 1 charge, 2 voltage, 3 health; stored under "battery_metric".
     */
    private int metric;
    /**
     * detailPage indexes tabs in V2 or the fixed page list otherwise; tripPage is always 0..3 and
     * stored under "trip_page".
     */
    private int detailPage, tripPage;
    private final ArrayList<Target> targets = new ArrayList<Target>();
    private float touchDownX, touchDownY;
    /**
     * Where the current gesture started: 0 nowhere pageable, 1 details card, 2 trip card.
     */
    private int gestureRegion;
    /**
     * detailsGesture means a possible page swipe is being tracked; draggingDetails means it has
     * become a horizontal drag.
     */
    private boolean detailsGesture, draggingDetails;
    private boolean maxSpeed;
    private final int touchSlop;
    private OpenHeadUnitPanel navi;
    private WazeNavigationPanel waze;
    private boolean naviEnabled = true;
    private boolean useWaze;
    private boolean navigationStarted, navigationResumed;
    /**
     * Per-slot shortcut arrays indexed 0..5; shortcutPending marks slots whose icon or label still
     * has to be loaded.
     */
    private final Drawable[] appIcons = new Drawable[6];
    private final String[] appNames = {"Добавить", "Добавить", "Добавить", "Добавить", "Добавить", "Добавить"};
    private final ComponentName[] appComponents = new ComponentName[6];
    private final boolean[] shortcutPending = new boolean[6];
    private final Actions actions;
    private final SharedPreferences prefs;
    private final ShortcutArtworkCache shortcutArtwork; 
    /**
     * Size and padding of the last target build; -1 forces layoutTargets to rebuild on the next
     * call.
     */
    private int layoutWidth = -1, layoutHeight = -1, layoutBottom = -1;
    /**
     * The time follows the device locale, while the date is always formatted in Russian.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMMM", new Locale("ru"));
    private final Surface surface;
    private final DashboardV2 v2Layout;
    private DashboardV2.Tab[] tabs;
    /**
     * Whether the last clock sample was confirmed; refreshClock reuses it when re-sampling.
     */
    private boolean systemTimeConfirmed;
    private long displayTimeMillis;

    public DashboardView(Context context, Actions actions, SharedPreferences prefs)
    {
        // The public constructor picks the V2 layout from LauncherEdition.
        this(context, actions, prefs, LauncherEdition.isV2(context));
    }

    DashboardView(Context context, Actions actions, SharedPreferences prefs, boolean v2)
    {
        super(context);
        this.actions = actions;
        this.prefs = prefs;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A stored energy metric (0) is also reset to 1, because energy availability is only known
        // after the first vehicle update.
        metric = prefs.getInt("battery_metric", 1);
        shortcutArtwork = new ShortcutArtworkCache(context, prefs);
        if (metric < 1 || metric > 3) { metric = 1; prefs.edit().putInt("battery_metric", 1).apply(); }
        // Negative stored pages clamp to 0 and larger ones wrap modulo 4.
        tripPage = Math.max(0, prefs.getInt("trip_page", 0)) % 4;
        this.v2Layout = v2 ? new DashboardV2() : null;
        // Tabs must exist before anything reads tabs[detailPage]; the dashboard opens on the trip
        // tab.
        if (v2Layout != null) rebuildTabs(DashboardV2.Tab.TRIP);
        if (v2Layout != null) displayTimeMillis = DisplayClock.forDisplay(
                System.currentTimeMillis(),
                false,
                prefs.getInt("clock_offset_minutes", 0));
        setBackgroundColor(v2 ? DashboardV2.BACKGROUND : BG);
        setClipChildren(true);
        surface = new Surface(context);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Runs last so that shortcutArtwork and the surface already exist when shortcuts are
        // loaded and invalidated.
        reloadShortcuts();
    }

    public void setVehicle(VehicleState value)
    {
        // The previous state's equipment, controls and tab are read before state is replaced,
        // because every change check compares old with new.
        boolean oldTpms = state.equipment.hasTpms;
        boolean wasControlsPage = detailPage == controlsPage();
        DashboardV2.Tab wasV2Tab = v2Layout == null ? null : tabs[detailPage];
        boolean wasStatusPage = wasV2Tab == DashboardV2.Tab.STATUS;
        // Status buttons depend on the vehicle state, so they are only rebuilt when that tab is
        // showing and its targets differ.
        boolean statusTargetsChanged = wasStatusPage
                && DashboardV2.statusTargetsChanged(state, value);
        int oldComfortMask = DashboardV2.comfortCapabilities(state);
        int newComfortMask = DashboardV2.comfortCapabilities(value);
        // Availability flips when the comfort mask goes to or from zero, which adds or removes the
        // comfort tab itself.
        boolean comfortAvailabilityChanged = (oldComfortMask == 0) != (newComfortMask == 0);
        boolean comfortPageChanged = comfortAvailabilityChanged
                || wasV2Tab == DashboardV2.Tab.COMFORT && oldComfortMask != newComfortMask;
        int oldControlMask = controlCapabilities();
        state = value;
        // When stored energy becomes unavailable while it is the shown metric, the reading falls
        // back to charge and the choice is saved.
        if (metric == 0 && !hasBatteryEnergy()) { metric = 1; prefs.edit().putInt("battery_metric", metric).apply(); }
        if (oldTpms != state.equipment.hasTpms || oldControlMask != controlCapabilities()
                || statusTargetsChanged || comfortPageChanged) {
            if (v2Layout != null) {
                // V2 rebuilds the tab list only when tyres or comfort availability change, keeping
                // the current tab when it still exists.
                if (oldTpms != state.equipment.hasTpms || comfortAvailabilityChanged)
                    rebuildTabs(wasV2Tab);
            } else if (wasControlsPage) {
                // In the non-V2 layout the controls page is the last one, so its index moves when
                // TPMS changes; the selection follows it.
                detailPage = controlsPage();
            } else if (oldTpms && detailPage == 2 && !state.equipment.hasTpms) {
                // Losing TPMS while on the tyre page moves to page 0 instead of landing on a
                // shifted page.
                detailPage = 0;
            }
            // Clearing the cached width makes the next layout rebuild the targets even though the
            // size is unchanged.
            layoutWidth = -1;
            requestLayout();
        }
        updateDescriptions();
        surface.invalidate();
    }

    /**
     * Media only changes text and drawing, never which targets exist, so no relayout is needed.
     */
    public void setMedia(MediaState value) { media = value; updateDescriptions(); surface.invalidate(); }
    void setMusicAppAvailable(boolean available)
    {
        // The album target exists only while a music app is available, so a change forces a target
        // rebuild.
        if (musicAppAvailable == available) return;
        musicAppAvailable = available;
        layoutWidth = -1;
        requestLayout();
    }
    public void setControls(QuickControlsState value)
    {
        // The steering and ESP flags add or remove V2 control cells, so the grid is rebuilt only
        // when the V2 controls tab is showing.
        boolean rebuild = controls.hasSteering != value.hasSteering
                || controls.hasEsp != value.hasEsp;
        controls = value;
        if (v2Layout != null && tabs[detailPage] == DashboardV2.Tab.CONTROLS && rebuild) {
            layoutWidth = -1; requestLayout();
        }
        updateDescriptions();
        surface.invalidate();
    }
    void setBrightness(Integer value)
    {
        // Brightness is only shown by the V2 layout; in the other layout the value is ignored.
        if (v2Layout == null) return;
        v2Layout.brightness = value;
        updateDescriptions();
        surface.invalidate();
    }
    void comfortPreferencesChanged()
    {
        updateDescriptions();
        surface.invalidate();
    }
    public void refreshClock() { setClockSample(System.currentTimeMillis(),
            systemTimeConfirmed); }

    /**
     * Time zone is re-read on every sample so a zone change shows on the next refresh; V2 also
     * recomputes its display time with the saved minute offset.
     */
    void setClockSample(long systemMillis, boolean confirmed)
    {
        systemTimeConfirmed = confirmed;
        if (v2Layout != null) displayTimeMillis = DisplayClock.forDisplay(systemMillis,
                confirmed, prefs.getInt("clock_offset_minutes", 0));
        TimeZone zone = TimeZone.getDefault();
        timeFormat.setTimeZone(zone); dateFormat.setTimeZone(zone);
        surface.invalidate();
    }

    @Override public void invalidate()
    {
        // Drawing happens on the child Surface, so invalidating this view also invalidates it; the
        // null check covers calls made during super's constructor, before surface is set.
        super.invalidate();
        if (surface != null) surface.invalidate();
    }

    public void reloadShortcuts()
    {
        // Each slot is stored under "app_<index>" as a flattened component name; an empty or
        // unparsable string leaves the slot empty.
        for (int i = 0; i < appComponents.length; i++) {
            String flattened = prefs.getString("app_" + i, "");
            ComponentName component = ComponentName.unflattenFromString(flattened);
            if (component == null) {
                // Cached artwork is cleared only when the slot previously held a component.
                if (appComponents[i] != null) shortcutArtwork.clear(i);
                showEmptyShortcut(i);
                continue;
            }
            // Only a changed component resets the icon and label from the cache; an unchanged one
            // keeps what it already shows.
            if (!component.equals(appComponents[i])) {
                appComponents[i] = component;
                String cachedFlattened = component.flattenToString();
                appIcons[i] = shortcutArtwork.icon(i, cachedFlattened);
                // Without cached artwork, show the default activity icon until the real one loads.
                if (appIcons[i] == null) {
                    try {
                        appIcons[i] = getContext().getPackageManager()
                                .getDefaultActivityIcon();
                    } catch (RuntimeException ignored) {
                    }
                }
                String cachedLabel = shortcutArtwork.label(i, cachedFlattened);
                // Without a cached label the package name stands in until loadShortcut finds the
                // real one.
                appNames[i] = cachedLabel != null ? cachedLabel : component.getPackageName();
            }
            // Runs for every assigned slot, changed or not, so icons and labels are re-read from
            // the package manager.
            loadShortcut(i);
        }
        updateDescriptions();
        invalidate();
    }

    private void showEmptyShortcut(int index)
    {
        appComponents[index] = null;
        appIcons[index] = null;
        appNames[index] = "Добавить";
        shortcutPending[index] = false;
    }

    /**
     * Returns true, and drops the package from the artwork cache, when the package is unknown or
     * no longer installed. Other runtime errors return false so the shortcut is kept.
     */
    boolean removeShortcutsIfUninstalled(String packageName)
    {
        try {
            ApplicationInfo info = getContext().getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            // GET_UNINSTALLED_PACKAGES can return packages that are gone but whose data is kept,
            // so the installed flag decides.
            if ((info.flags & ApplicationInfo.FLAG_INSTALLED) != 0) return false;
        } catch (PackageManager.NameNotFoundException ignored) {
        } catch (RuntimeException ignored) {
            return false;
        }
        ShortcutArtworkCache.removePackage(prefs, packageName);
        return true;
    }

    private void loadShortcut(final int index)
    {
        ComponentName component = appComponents[index];
        final PackageManager packageManager = getContext().getPackageManager();
        // Marked pending before the lookup, so a failed activity lookup below leaves the slot
        // pending for retryShortcutIcons.
        shortcutPending[index] = true;
        ActivityInfo info;
        try {
            info = packageManager.getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            return;
        } catch (RuntimeException ignored) {
            return;
        }
        Drawable icon = null;
        String name = null;
        try {
            int resource = info.getIconResource();
            // An activity with no icon resource of its own uses loadIcon; otherwise the resource
            // is loaded from its package.
            if (resource == 0) {
                icon = info.loadIcon(packageManager);
            } else {
                icon = packageManager.getDrawable(info.packageName, resource, info.applicationInfo);
            }
            // A failed load keeps whatever icon the slot already had, either from the cache or the
            // default icon.
            if (icon != null) appIcons[index] = icon;
        } catch (RuntimeException ignored) {
        }
        try {
            CharSequence loadedLabel = info.loadLabel(packageManager);
            if (loadedLabel != null && loadedLabel.length() > 0) {
                name = loadedLabel.toString();
                appNames[index] = name;
            }
        } catch (RuntimeException ignored) {
        }
        // Stay pending, and retry later, while the icon or the label is still missing.
        shortcutPending[index] = icon == null || name == null;
        // Partial results are still cached, so a label found without an icon survives a restart.
        if (icon != null || name != null)
            shortcutArtwork.save(index, component.flattenToString(), icon, name);
    }

    boolean hasPendingShortcutIcons()
    {
        for (boolean pending : shortcutPending) if (pending) return true;
        return false;
    }

    boolean retryShortcutIcons(boolean removeUninstalled)
    {
        // Returns false at once when nothing is pending, so callers can poll cheaply.
        if (!hasPendingShortcutIcons()) return false;
        for (int i = 0; i < shortcutPending.length; i++) {
            if (shortcutPending[i]) {
                loadShortcut(i);
                // Only slots still pending after a new load attempt are checked for uninstall.
                // Pending is only ever set on assigned slots and cleared when a slot is emptied,
                // so the component here is non-null.
                if (removeUninstalled && shortcutPending[i]
                        && removeShortcutsIfUninstalled(appComponents[i].getPackageName())) {
                    showEmptyShortcut(i);
                }
            }
        }
        updateDescriptions();
        invalidate();
        // Returns whether any slot is still pending, so the caller can decide whether to retry
        // again.
        return hasPendingShortcutIcons();
    }

    /**
     * Reloads every slot pointing at the package and reports whether any did; slots of other
     * packages are left alone.
     */
    boolean reloadShortcutPackage(String packageName)
    {
        boolean changed = false;
        for (int i = 0; i < appComponents.length; i++) {
            ComponentName component = appComponents[i];
            if (component == null || !component.getPackageName().equals(packageName)) continue;
            loadShortcut(i);
            changed = true;
        }
        if (changed) {
            updateDescriptions();
            invalidate();
        }
        return changed;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Preferred height is a fixed ratio of the width plus bottom padding: 1080 px wide gives
        // 1501 px for the non-V2 layout and 1393 px for V2.
        int desired = (int) (w * (v2Layout == null ? 1.39f : 1.29f)) + getPaddingBottom();
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // Without a height limit the preferred height is used; the non-V2 layout, or V2 without an
        // exact height, grows to at least that height.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) h = desired;
        if (v2Layout == null || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
            h = Math.max(desired, h);
        // The navigation panel's margins must be set before super measures the children, or the
        // panel would measure with stale bounds.
        View currentPanel = currentNavigationPanel();
        if (currentPanel != null && isNavigationSelected() && w > 0) {
            setNavigationBounds((LayoutParams) currentPanel.getLayoutParams(), w, h);
        }
        // The view is always measured at exactly the chosen height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    private void setNavigationBounds(LayoutParams lp, int containerWidth, int containerHeight)
    {
        // Lays out the V2 regions in navigation mode for this size, then converts the panel
        // rectangle to pixels, inset by 8 design units on each side; width and height are at least
        // 1 px.
        float scale = containerWidth / 1080f;
        v2Layout.layout((containerHeight - getPaddingBottom()) / scale, true);
        RectF panel = v2Layout.panel;
        lp.leftMargin = Math.round((panel.left + 8) * scale);
        lp.topMargin = Math.round((panel.top + 8) * scale);
        int width = Math.round((panel.right - 8) * scale) - lp.leftMargin;
        int height = Math.round((panel.bottom - 8) * scale) - lp.topMargin;
        lp.width = Math.max(1, width);
        lp.height = Math.max(1, height);
    }

    public void setNavigationStarted(boolean started)
    {
        // Both panels follow the same rule: the host counts as visible only when the activity is
        // started and the navigation tab is selected.
        navigationStarted = started;
        if (navi != null) navi.setHostVisible(started && isNavigationSelected());
        if (waze != null) waze.setHostVisible(started && isNavigationSelected());
    }
    public void setNavigationResumed(boolean resumed)
    {
        navigationResumed = resumed;
        if (navi != null) {
            navi.setHostActive(resumed && isNavigationSelected());
        }
        if (waze != null) waze.setHostActive(resumed && isNavigationSelected());
    }

    private void rebuildTabs(DashboardV2.Tab current)
    {
        // The tab list depends on navigation being enabled, TPMS and comfort availability; the
        // current tab is kept by identity, falling back to the trip tab when it is gone.
        tabs = DashboardV2.Tab.visible(naviEnabled, state.equipment.hasTpms,
                DashboardV2.comfortCapabilities(state) != 0);
        detailPage = Arrays.asList(tabs).indexOf(current);
        if (detailPage < 0) detailPage = Arrays.asList(tabs).indexOf(DashboardV2.Tab.TRIP);
    }

    public void setNavigationOptions(boolean show, boolean showWaze)
    {
        // Does nothing in the non-V2 layout or when nothing changed.
        if (v2Layout == null || (naviEnabled == show && useWaze == showWaze)) return;
        DashboardV2.Tab current = tabs[detailPage];
        // Hiding navigation or switching panel type removes both existing panels; a new one is
        // created lazily the next time the tab is shown.
        if (!show || useWaze != showWaze) {
            if (navi != null) {
                navi.leaveTab();
                removeView(navi);
                navi = null;
            }
            if (waze != null) {
                waze.leaveTab();
                removeView(waze);
                waze = null;
            }
        }
        naviEnabled = show;
        useWaze = showWaze;
        rebuildTabs(current);
        // Re-normalises the page index and rebuilds targets and the panel for the new tab list.
        changeDetailPage(detailPage);
    }

    public boolean isNavigationSelected()
    {
        return v2Layout != null && tabs[detailPage] == DashboardV2.Tab.NAVIGATION;
    }

    /** Switches the v2 dashboard to the navigation tab when navigation is enabled. */
    public void showNavigation()
    {
        if (v2Layout == null || !naviEnabled) return;
        // With the tab enabled it is in the list, so the index is valid.
        changeDetailPage(Arrays.asList(tabs).indexOf(DashboardV2.Tab.NAVIGATION));
    }

    /**
     * useWaze decides which of the two panel fields is current; either may still be null.
     */
    private View currentNavigationPanel()
    { return useWaze ? waze : navi; }

    private void updateNavigationPanel()
    {
        if (isNavigationSelected()) {
            View currentPanel = currentNavigationPanel();
            // The panel is created on first use and added at 1×1 px; onMeasure sets its real
            // bounds.
            if (currentPanel == null) {
                if (useWaze) waze = new WazeNavigationPanel(getContext());
                else navi = new OpenHeadUnitPanel(getContext());
                LayoutParams lp = new LayoutParams(1, 1, Gravity.LEFT | Gravity.TOP);
                // Give the panel its page bounds right away when the view is already laid out.
                if (getWidth() > 0) setNavigationBounds(lp, getWidth(), getHeight());
                addView(currentNavigationPanel(), lp);
            }
            // Re-applies the stored lifecycle flags so a new panel or a returning tab gets the
            // current visible and active state.
            setNavigationStarted(navigationStarted);
            setNavigationResumed(navigationResumed);
        } else {
            // When another tab is selected, the existing panel is told it has left the tab; it
            // stays attached.
            if (navi != null) navi.leaveTab();
            else if (waze != null) waze.leaveTab();
        }
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
    { super.onSizeChanged(w,h,oldw,oldh); layoutTargets(); }

    @Override public void setPadding(int left, int top, int right, int bottom)
    { super.setPadding(left, top, right, bottom); requestLayout(); }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Targets are rebuilt when needed before positioning; each button's design rectangle is
        // scaled to pixels and cut to whole pixels.
        super.onLayout(changed,l,t,r,b); layoutTargets();
        for (Target target : targets) {
            RectF bounds = target.bounds;
            target.button.layout((int)(bounds.left*scale), (int)(bounds.top*scale), (int)(bounds.right*scale), (int)(bounds.bottom*scale));
        }
    }

    private void layoutTargets()
    {
        // Nothing can be laid out before the view has a width.
        if (getWidth() == 0) return;
        // Skips the rebuild while size and bottom padding are unchanged; setting layoutWidth to -1
        // elsewhere forces it.
        if (layoutWidth == getWidth() && layoutHeight == getHeight() && layoutBottom == getPaddingBottom()) return;
        layoutWidth = getWidth(); layoutHeight = getHeight(); layoutBottom = getPaddingBottom();
        // For example 1080×1501 px with no padding gives scale 1 and h 1501, so the dock spans
        // 1331..1479 and the details card 949..1311.
        scale = getWidth() / 1080f; h = (getHeight() - getPaddingBottom()) / scale;
        // All old buttons are removed before rebuilding, so each target exists exactly once.
        if (targets.size() > 0) { for (Target target : targets) removeView(target.button); targets.clear(); }
        if (v2Layout != null) { layoutV2(); return; }
        music = new RectF(28,20,1052,182); clock = new RectF(28,202,1052,363); battery = new RectF(28,383,524,685); trip = new RectF(544,383,1052,685);
        dock = new RectF(28,h-170,1052,h-22); vehicle = new RectF(28,705,1052,929); details = new RectF(28,949,1052,dock.top-20);

        addTarget(new RectF(878,40,1032,108),"bluetooth","pairing","Подключить Bluetooth; удерживайте для сопряжения");
        addTarget(new RectF(750,108,836,174),"previous",null,"Предыдущий трек");
        addTarget(new RectF(846,108,932,174),"play",null,"Воспроизведение / пауза");
        addTarget(new RectF(942,108,1028,174),"next",null,"Следующий трек");
        addTarget(new RectF(938,232,1030,322),"settings",null,"Настройки лаунчера");
        addTarget(battery,"battery","energy","Батарея; удерживайте для энергопотребления");
        addTarget(new RectF(battery.left+18,battery.top+197,battery.right-18,battery.top+268),"range-settings","energy","Запас хода; нажмите для выбора способа расчёта");
        addTarget(new RectF(trip.left+20,trip.top+8,trip.right-20,trip.top+173),"trip_cycle","trip-reset","Переключить показание пробега; удерживайте «Эта поездка» для сброса");
        addTarget(new RectF(trip.right-154,trip.top+8,trip.right-86,trip.top+65),"trip_previous",null,"Предыдущее показание пробега");
        addTarget(new RectF(trip.right-82,trip.top+8,trip.right-14,trip.top+65),"trip_next",null,"Следующее показание пробега");
        addTarget(new RectF(trip.left+18,trip.top+190,trip.right-18,trip.bottom-14),"window",null,"Изменить окно среднего расхода");
        addTarget(new RectF(792,clock.top+18,928,clock.bottom-15),"speed",null,"Скорость / максимум за поездку");
        addTarget(vehicle,"vehicle_details","diagnostics","Открыть сведения об автомобиле; удерживайте для помощи");
        // Tab targets use the same band width as the painted tabs in drawDetails, so touches line
        // up with labels.
        float band = (details.width()-40)/detailPageCount();
        String[] tabsNames = state.equipment.hasTpms
                ? new String[]{"График расхода","Состояние батареи","Давление и температура шин","Управление автомобилем"}
                : new String[]{"График расхода","Состояние батареи","Управление автомобилем"};
        for (int i = 0; i < detailPageCount(); i++) {
            addTarget(new RectF(details.left+20+i*band,details.top+12,details.left+20+(i+1)*band,details.top+76),"detail:"+i,null,tabsNames[i]);
        }
        // Control buttons exist only while the controls page is showing; other pages would
        // otherwise have invisible buttons over them.
        if (detailPage == controlsPage()) {
            for (int i = 0; i < controlActions().length; i++) {
                String action = controlActions()[i];
                addTarget(controlBounds(i),"control:" + action,null,controlName(action));
            }
        }
        addTarget(new RectF(details.left+12,details.bottom-62,details.left+84,details.bottom-4),"detail_previous",null,"Предыдущая карточка");
        addTarget(new RectF(details.right-84,details.bottom-62,details.right-12,details.bottom-4),"detail_next",null,"Следующая карточка");
        float slotWidth = (dock.width()-50)/6;
        for (int i = 0; i < 6; i++) {
            float x = dock.left + i*(slotWidth+10);
            // Tap opens the slot's app and long press asks to replace it; both ids carry the slot
            // index.
            addTarget(new RectF(x,dock.top,x+slotWidth,dock.bottom),"app:"+i,"edit:"+i,appNames[i] + "; удерживайте для замены");
        }
        updateDescriptions();
    }

    private void layoutV2()
    {
        // With navigation selected the regions are laid out around the map panel, and the music
        // targets are left out.
        v2Layout.layout(h, isNavigationSelected());
        details = v2Layout.panel;
        if (!isNavigationSelected()) {
            // The album area becomes a button only when a music app is available.
            if (musicAppAvailable) addTarget(v2Layout.album, "music-app", null,
                    "Открыть приложение «Музыка»");
            addTarget(v2Layout.previous, "previous", null, "Предыдущий трек");
            addTarget(v2Layout.play, "play", null,
                    "Воспроизведение / пауза");
            addTarget(v2Layout.next, "next", null, "Следующий трек");
            addTarget(v2Layout.bluetooth, "bluetooth", "pairing",
                    "Подключить Bluetooth; удерживайте для сопряжения");
        }
        addTarget(v2Layout.settings, "settings", null, "Настройки лаунчера");
        addTarget(v2Layout.telemetry, "telemetry", null, "Данные телеметрии автомобиля");
        addTarget(v2Layout.battery, "battery", "energy", "Батарея; удерживайте для энергопотребления");
        addTarget(v2Layout.range, "range-settings", "energy",
                "Запас хода; нажмите для выбора способа расчёта");
        addTarget(v2Layout.speed, "speed", null, "Скорость / максимум за поездку");
        addTarget(v2Layout.status, "state", null, "Состояние автомобиля");
        // V2 tab buttons get their labels from the tab enum, not from detailNames.
        for (int i = 0; i < tabs.length; i++) addTarget(v2Layout.tab(i, tabs.length), "detail:" + i,
                null, tabs[i].label);
        DashboardV2.Tab tab = tabs[detailPage];
        if (tab == DashboardV2.Tab.TRIP) {
            addTarget(v2Layout.trip, "trip-summary", "trip-reset",
                    "Эта поездка; удерживайте для сброса");
            for (int i = 0; i < DashboardV2.WINDOWS.length; i++) {
                int window = DashboardV2.WINDOWS[i];
                addTarget(v2Layout.window(i), "window:" + window, null,
                        "Средний расход за последние " + window + " км");
            }
        } else if (tab == DashboardV2.Tab.BATTERY) {
            addTarget(v2Layout.energy, "energy", null, "Энергопотребление в VehicleCenter");
        } else if (tab == DashboardV2.Tab.STATUS) {
            // Builds the status layout for the current state; only buttons that layout places get
            // targets, each with the id of its current body action.
            DashboardV2.StatusLayout statusLayout = v2Layout.new StatusLayout(state);
            if (statusLayout.roofButton != null)
                addTarget(statusLayout.roofButton, DashboardV2.roofAction(state).id, null, "Люк");
            if (statusLayout.defogButton != null)
                addTarget(statusLayout.defogButton, DashboardV2.defogAction(state).id, null,
                        state.rearDefogLabel());
            if (statusLayout.dieselButton != null)
                addTarget(statusLayout.dieselButton, DashboardV2.dieselAction(state).id, null,
                        "Дизельный подогреватель");
            if (statusLayout.driverSeatButton != null)
                addTarget(statusLayout.driverSeatButton, DashboardV2.seatAction(state, true).id,
                        null, "Обогрев сиденья водителя");
            if (statusLayout.passengerSeatButton != null)
                addTarget(statusLayout.passengerSeatButton, DashboardV2.seatAction(state, false).id,
                        null, "Обогрев сиденья пассажира");
        } else if (tab == DashboardV2.Tab.CONTROLS) {
            String[] actions = controlActions();
            for (int i = 0; i < actions.length; i++) {
                // Control cells come from v2Layout.control for the same action list that is drawn.
                addTarget(v2Layout.control(i, actions.length), "control:" + actions[i],
                        null, controlName(actions[i]));
            }
        } else if (tab == DashboardV2.Tab.COMFORT) {
            ArrayList<DashboardV2.ComfortItem> items =
                    DashboardV2.comfortItems(state);
            // Comfort buttons are placed by their position in the current item list and carry the
            // item's id as their action.
            for (int i = 0; i < items.size(); i++) {
                DashboardV2.ComfortItem item = items.get(i);
                addTarget(v2Layout.comfortButton(i, items.size()), item.id, null,
                        item.label);
            }
        }
        for (int i = 0; i < 6; i++) addTarget(v2Layout.shortcut(i), "app:" + i,
                "edit:" + i, appNames[i]);
        updateDescriptions();
    }

    private void addTarget(RectF bounds, final String action, final String longAction, String description)
    {
        // Each target is an empty, padding-free Button whose only visible effect is the ripple on
        // touch.
        Button button = new Button(getContext());
        button.setText(""); button.setMinHeight(0); button.setMinWidth(0);
        button.setPadding(0,0,0,0);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(v2Layout == null ? 0x3371E2C3 : 0x33C8E69A),
                new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(Color.WHITE)));
        button.setContentDescription(description);
        button.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View ignored) {
                if ("battery".equals(action)) {
                    // Cycles through the available metrics in list order (1, 3, 2, then 0 when
                    // energy exists) and saves the choice. A metric not in the list leaves index
                    // at 0, so the next pick is health.
                    int[] modes = batteryMetrics();
                    int index = 0;
                    for (int i = 0; i < modes.length; i++) if (modes[i] == metric) index = i;
                    metric = modes[(index + 1) % modes.length]; prefs.edit().putInt("battery_metric", metric).apply(); updateDescriptions(); invalidate();
                } else if ("speed".equals(action)) { maxSpeed = !maxSpeed; invalidate(); }
                else if ("window".equals(action)) {
                    int value = prefs.getInt("window_km", 10);
                    // Cycle 10 → 50 → 100 → 10 km.
                    int next = value == 10 ? 50 : value == 50 ? 100 : 10;
                    prefs.edit().putInt("window_km", next).apply();
                    invalidate();
                } else if (action.startsWith("window:")) {
                    // V2 window buttons carry the window in their id ("window:50" sets 50 km).
                    int value = Integer.parseInt(action.substring(7));
                    prefs.edit().putInt("window_km", value).apply();
                    updateDescriptions(); invalidate();
                } else if ("state".equals(action)) {
                    // Opens the tyre tab when v2Layout says a tyre alert applies, otherwise the
                    // status tab.
                    changeDetailPage(Arrays.asList(tabs).indexOf(
                            v2Layout.opensTireAlert(state)
                                    ? DashboardV2.Tab.TIRES : DashboardV2.Tab.STATUS));
                }
                else if ("trip-summary".equals(action)) { /* only the long press acts here */ }
                else if (action.startsWith("detail:")) changeDetailPage(Integer.parseInt(action.substring(7)));
                else if ("detail_next".equals(action)) changeDetailPage(detailPage + 1);
                else if ("detail_previous".equals(action)) changeDetailPage(detailPage - 1);
                else if ("vehicle_details".equals(action)) changeDetailPage(state.equipment.hasTpms ? 2 : 0);
                else if ("trip_previous".equals(action)) changeTripPage(tripPage - 1);
                else if ("trip_cycle".equals(action) || "trip_next".equals(action)) changeTripPage(tripPage + 1);
                else if (action.startsWith("status:")) {
                    // The id is resolved again against the current state, so an id from a button
                    // built for an earlier state sends nothing.
                    DashboardV2.BodyAction bodyAction = currentBodyAction(action);
                    if (bodyAction != null && bodyAction.available(state, controls)) actions.action(bodyAction.id);
                }
                else if (!action.startsWith("control:")
                        || !DashboardV2.isModeControl(action.substring(8))
                        || modeControlAvailable(action.substring(8))) actions.action(action);
            }
        });
        if (longAction != null) {
            button.setOnLongClickListener(new OnLongClickListener() {
                @Override public boolean onLongClick(View ignored) {
                    // Trip reset is sent in V2, or in the other layout only on the current-trip
                    // page; the long press is always consumed so no tap follows it.
                    if (!"trip-reset".equals(longAction) || v2Layout != null || tripPage == 0) actions.action(longAction); return true;
                }
            });
        }
        targets.add(new Target(bounds, button, action));
        // The 1×1 size is temporary; onLayout gives the button its real bounds.
        addView(button, new LayoutParams(1,1));
    }

    private int detailPageCount()
    { return v2Layout != null ? tabs.length
            : state.equipment.hasTpms ? 4 : 3; }
    private int controlsPage()
    { return v2Layout != null ? Arrays.asList(tabs).indexOf(DashboardV2.Tab.CONTROLS)
            : detailPageCount() - 1; }

    private DashboardV2.BodyAction currentBodyAction(String id)
    {
        DashboardV2.BodyAction action;
        // Each id prefix maps to its body action only when the car has that equipment.
        if (id.startsWith("status:roof-") && state.equipment.hasSunroof)
            action = DashboardV2.roofAction(state);
        else if (id.startsWith("status:defog-") && state.equipment.hasRearDefog)
            action = DashboardV2.defogAction(state);
        else if (id.startsWith("status:diesel-") && state.equipment.hasDieselHeaterSwitch)
            action = DashboardV2.dieselAction(state);
        else if (id.startsWith("status:seat-driver-") && state.equipment.hasSeatHeating)
            action = DashboardV2.seatAction(state, true);
        else if (id.startsWith("status:seat-passenger-") && state.equipment.hasSeatHeating)
            action = DashboardV2.seatAction(state, false);
        else return null;
        // The action is returned only when its current id matches exactly, so a stale id yields
        // null.
        return action.id.equals(id) ? action : null;
    }

    private int controlCapabilities()
    {
        // One bit per optional control: auto hold and creep give 0b1001, which is 9; setVehicle
        // compares masks to spot a changed control grid.
        return (state.equipment.hasAutoHold ? 1 : 0)
                | (state.equipment.hasHdc ? 1 << 1 : 0)
                | (state.equipment.hasPowerHandles ? 1 << 2 : 0)
                | (state.equipment.hasCreep ? 1 << 3 : 0);
    }
    private String[] detailNames()
    { return state.equipment.hasTpms ? new String[]{"Расход","Батарея", "Шины", "Управление"}
            : new String[]{"Расход","Батарея", "Управление"}; }
    private String[] controlActions()
    {
        // The order here sets each control's grid position, both for drawing and for the targets.
        ArrayList<String> actions = new ArrayList<String>();
        // Brightness and screensaver are always offered; the rest depend on equipment.
        actions.add("brightness");
        actions.add("screensaver");
        if (state.equipment.hasPowerHandles) actions.add("handles");
        if (state.equipment.hasAutoHold) actions.add("auto-hold");
        if (state.equipment.hasCreep) actions.add("creep");
        if (state.equipment.hasHdc) actions.add("hdc");
        // Steering assist and ESP appear only in the V2 layout.
        if (v2Layout != null && controls.hasSteering) actions.add("steering-assist");
        if (v2Layout != null && controls.hasEsp) actions.add("esp");
        return actions.toArray(new String[actions.size()]);
    }

    private String controlName(String action)
    {
        if ("steering-assist".equals(action)) return "Усиление руля";
        if ("esp".equals(action)) return "ESP";
        // Any action not named above, which includes "hdc", gets the last label.
        return "brightness".equals(action) ? "Яркость"
                : "screensaver".equals(action) ? "Скринсейвер"
                : "handles".equals(action) ? "Выдвинуть ручки"
                : "auto-hold".equals(action) ? "AUTO HOLD"
                : "creep".equals(action) ? "Ползущий режим"
        : "Помощь при спуске";
    }

    private RectF controlBounds(int index)
    {
        int actionCount = controlActions().length;
        int columns = 3;
        // Three columns, with rows rounded up: 6 actions give 2 rows and 7 give 3.
        int rows = (actionCount + columns - 1) / columns;
        float gap = 12;
        // Cell width is the card width minus 60 units of margin and two gaps, split in three: a
        // 1024-unit card gives about 313.3 units.
        float controlWidth = (details.width() - 60 - gap * (columns - 1)) / columns;
        float areaTop = details.top + 94;
        float areaHeight = details.height() - 164;
        float controlHeight = (areaHeight - gap * (rows - 1)) / rows;
        float left = details.left + 30 + (index % columns) * (controlWidth + gap);
        float top = areaTop + (index / columns) * (controlHeight + gap);
        return new RectF(left, top, left + controlWidth, top + controlHeight);
    }

    private void changeDetailPage(int page)
    { int n = detailPageCount(); detailPage = ((page % n) + n) % n; updateNavigationPanel(); layoutWidth = -1; layoutTargets(); requestLayout(); updateDescriptions(); surface.invalidate(); }
    private void changeTripPage(int page)
    { tripPage = ((page % 4) + 4) % 4; prefs.edit().putInt("trip_page", tripPage).apply(); updateDescriptions(); surface.invalidate(); }
    private boolean hasBatteryEnergy()
    {
        // Energy counts as available only for a finite, non-negative value.
        return state.batteryChargeKwh != null && !state.batteryChargeKwh.isNaN()
                && !state.batteryChargeKwh.isInfinite()
                && state.batteryChargeKwh >= 0;
    }

    private int[] batteryMetrics()
    {
        // Order of the tap cycle: charge, health, voltage, then energy when it exists.
        return hasBatteryEnergy() ? new int[]{1,3,2,0} : new int[]{1,3,2};
    }

    private Double batteryValue()
    {
        // Follows the same mapping as drawBattery, with voltage for metric 2 or any other value.
        return metric == 0 ? state.batteryChargeKwh
                : metric == 1 ? state.socPercent
                : metric == 3 ? state.batterySohPercent
                : state.batteryVoltage;
    }

    private String batteryLabel()
    {
        return metric == 0 ? "Остаток энергии" : metric == 1 ? "Заряд"
                : metric == 3 ? "Здоровье батареи, SOH" : "Напряжение";
    }
    private String tripHeading()
    { return new String[]{"ЭТА ПОЕЗДКА", "ОБЩИЙ ПРОБЕГ", "TRIP A", "TRIP B"}[tripPage]; }
    private Double tripDistance()
    { return tripPage == 1 ? state.odometerKm : tripPage == 2 ? state.tripAKm
            : tripPage == 3 ? state.tripBKm
            : state.trip == null ? null : state.trip.distanceKm; }
    private boolean inDetails(float rx, float ry)
    { return details != null && rx >= details.left*scale && rx <= details.right*scale && ry >= details.top*scale && ry <= details.bottom*scale; }
    private int pagingRegion(float rx, float ry)
    {
        // With the navigation tab showing, the map panel keeps its own gestures, so the details
        // card is not pageable.
        if (inDetails(rx, ry)) return isNavigationSelected() ? 0 : 1;
        // Only the upper 184 units of the trip card page it; the lower window area does not.
        if (trip != null && rx >= trip.left*scale && rx <= trip.right*scale
                && ry >= trip.top*scale && ry <= (trip.top + 184)*scale) return 2;
        return 0;
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Runs before child buttons see the event. It records the start on DOWN, lets a vertical
        // move go back to the parent, and takes over the stream once a horizontal move passes the
        // slop and is 1.5 times the vertical one.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX(); touchDownY = event.getY();
            gestureRegion = pagingRegion(touchDownX, touchDownY);
            detailsGesture = gestureRegion != 0; draggingDetails = false;
            // Inside the navigation panel the parent is also stopped from intercepting, so its
            // gestures are not taken by a scrolling parent, even though no paging happens there.
            if ((detailsGesture || isNavigationSelected() && inDetails(touchDownX, touchDownY))
                    && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        } else if (action == MotionEvent.ACTION_MOVE && detailsGesture) {
            float dx = event.getX() - touchDownX; float dy = event.getY() - touchDownY;
            if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                detailsGesture = false; if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false); return false;
            }
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                draggingDetails = true; if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true); return true;
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // State is cleared at the end only when no drag was claimed; a claimed drag is
            // finished in onTouchEvent.
            if (!draggingDetails) {
                detailsGesture = false; if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX(); touchDownY = event.getY();
            gestureRegion = pagingRegion(touchDownX, touchDownY);
            detailsGesture = gestureRegion != 0; draggingDetails = false;
            if (detailsGesture && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            // On DOWN over a pageable region the whole gesture is claimed even when no button is
            // under the finger.
            return detailsGesture || super.onTouchEvent(event);
        }
        if (!detailsGesture) return super.onTouchEvent(event);
        float dx = event.getX() - touchDownX; float dy = event.getY() - touchDownY;
        if (action == MotionEvent.ACTION_MOVE) {
            if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                detailsGesture = false; if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false); return false;
            }
            // A horizontal move claims the drag but does not page yet; paging is decided on UP.
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                draggingDetails = true; if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A swipe must travel the larger of 48 dp and 9 % of the width: 1080 px at density 1.5
            // needs 97.2 px.
            float threshold = Math.max(48 * getResources().getDisplayMetrics().density, getWidth() * 0.09f);
            if (action == MotionEvent.ACTION_UP && draggingDetails && Math.abs(dx) > threshold && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                // A leftward swipe (negative dx) goes to the next page; the trip card pages trips
                // and the details card pages tabs.
                if (gestureRegion == 2) changeTripPage(tripPage + (dx < 0 ? 1 : -1));
                else changeDetailPage(detailPage + (dx < 0 ? 1 : -1));
            }
            detailsGesture = false; draggingDetails = false;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            return true;
        }
        return true;
    }

    private void updateDescriptions()
    {
        // Comfort items are computed once per call, and only while the comfort tab is showing.
        ArrayList<DashboardV2.ComfortItem> items = v2Layout != null
                && tabs[detailPage] == DashboardV2.Tab.COMFORT
                ? DashboardV2.comfortItems(state) : null;
        for (Target target : targets) {
            if (items != null && target.action.startsWith("comfort:")) {
                // A comfort button is disabled until a matching item is found, so a stale id stays
                // disabled.
                target.button.setEnabled(false);
                for (DashboardV2.ComfortItem item : items) {
                    if (!item.id.equals(target.action)) continue;
                    target.button.setEnabled(item.available(state, controls));
                    target.button.setSelected(Boolean.TRUE.equals(item.state(state, prefs)));
                    target.button.setContentDescription(item.accessibilityLabel()
                            + ". " + item.reading(state, controls, prefs));
                    break;
                }
            }
            if (target.action.startsWith("status:")) {
                DashboardV2.BodyAction action = currentBodyAction(target.action);
                // Status buttons whose action no longer resolves are disabled and keep their old
                // description.
                target.button.setEnabled(action != null && action.available(state, controls));
                if (action != null) {
                    target.button.setContentDescription(action.description(state) + ". "
                            + (action.pending(controls) ? "Ожидание подтверждения"
                            : action.label));
                }
            }
            // The spoken unit follows metric: volts for 2, kWh for 0, percent for charge and
            // health.
            if ("battery".equals(target.action)) target.button.setContentDescription(batteryLabel()+": "+fmt(batteryValue(),1)+(metric==2?" вольт":metric==0?" кВт·ч":" процентов")+". Нажмите для смены показания, удерживайте для энергопотребления");
            if ("range-settings".equals(target.action)) {
                target.button.setContentDescription("Запас хода: " + fmt(state.rangeKm, 0)
                        + " км. " + rangeModeLabel()
                        + ". Нажмите для настройки, удерживайте для энергопотребления");
            }
            if ("play".equals(target.action)) target.button.setContentDescription(media != null && media.playing ? "Пауза" : "Воспроизвести");
            if ("trip_cycle".equals(target.action)) target.button.setContentDescription(tripHeading()+": "+fmt(tripDistance(),1)+" км. Нажмите или смахните для переключения показания"+(tripPage==0?"; удерживайте для сброса этой поездки":""));
            if ("trip-summary".equals(target.action)) target.button.setContentDescription("Эта поездка: " + fmt(state.trip == null ? null : state.trip.distanceKm,1) + " км. Удерживайте для сброса");
            if ("state".equals(target.action)) target.button.setContentDescription(
                    v2Layout.opensTireAlert(state)
                            ? "Проверьте шины; открыть давление и температуру"
                            : "Открыть сведения об автомобиле");
            if (target.action.startsWith("window:")) target.button.setSelected(target.action.equals("window:"+prefs.getInt("window_km",10)));
            if (target.action.startsWith("detail:")) {
                int page = Integer.parseInt(target.action.substring(7));
                // Tab targets beyond the current page count are skipped.
                if (page >= detailPageCount()) continue;
                String name = v2Layout != null ? tabs[page].label : detailNames()[page];
                target.button.setSelected(page == detailPage); target.button.setContentDescription(name + (page == detailPage ? ", выбрано" : ""));
            }
            if (target.action.startsWith("control:")) {
                String action = target.action.substring(8);
                if (DashboardV2.isModeControl(action))
                    target.button.setEnabled(modeControlAvailable(action));
                target.button.setSelected(Boolean.TRUE.equals(controls.enabled(action)));
                // In V2 the brightness cell reads the brightness percentage when it is known,
                // instead of the generic status text.
                String value = v2Layout != null && "brightness".equals(action)
                        && v2Layout.brightness != null
                        ? v2Layout.brightness + " %"
                        : controlStatus(action);
                target.button.setContentDescription(controlName(action) + ". " + value);
            }
            if (target.action.startsWith("app:")) target.button.setContentDescription(appNames[Integer.parseInt(target.action.substring(4))]+"; удерживайте для замены");
        }
    }

    /**
     * Formats with the Russian locale, so 12.345 with one digit gives "12,3"; null gives a dash.
     */
    private String fmt(Number value, int digits) { return value == null ? "—" : String.format(new Locale("ru"),"%."+digits+"f",value.doubleValue()); }
    private boolean yes(Boolean value) { return Boolean.TRUE.equals(value); }
    private boolean modeControlAvailable(String action)
    {
        boolean wired = "steering-assist".equals(action) ? controls.hasSteering : controls.hasEsp;
        // Any command in flight, for any control, blocks both mode controls.
        return wired && controls.available(action) && controls.pendingAction == null;
    }
    private String controlStatus(String action)
    {
        if (DashboardV2.isModeControl(action)) {
            String value = DashboardV2.modeLabel(action, controls);
            // An in-flight command for this control shows the sending text; otherwise the reason
            // appears only when the control is unavailable, appended to the mode value when there
            // is one.
            String reason = action.equals(controls.pendingAction) ? "Отправка…"
                    : controls.available(action) ? null : controls.reason(action);
            if (reason == null || reason.isEmpty()) return value != null ? value : "Нет данных";
            return value != null ? value + " · " + reason : reason;
        }
        // For the other controls an in-flight command wins over everything else, so it also shows
        // for brightness and screensaver.
        if (action.equals(controls.pendingAction)) return "Отправка…";
        if ("brightness".equals(action)) return "Настроить экран";
        if ("screensaver".equals(action)) return "Открыть заставку";
        if (!controls.available(action)) return controls.reason(action);
        // Handles are a one-shot command, so no on/off state is shown for them.
        if ("handles".equals(action)) return "Выдвинуть";
        Boolean value = controls.enabled(action);
        return value == null ? "Нет данных" : value ? "Включено" : "Выключено";
    }
    private String rangeModeLabel()
    {
        // MANUAL and AUTO name the estimator mode, with AUTO showing its window in km; any other
        // mode, including null, shows the system label.
        return state.rangeMode == RangeEstimator.Mode.MANUAL ? "Коэффициент"
                : state.rangeMode == RangeEstimator.Mode.AUTO
                ? "Авто · " + state.rangeAutoWindowKm + " км"
                : "Система";
    }
}
