/*
 * Paints the whole launcher dashboard onto a supplied canvas surface and exposes the rectangles
 * that touch handling tests against. layout() must run first: it scales a fixed source design by
 * screen height into shared RectF fields for the header buttons, tab rail, content panel and dock,
 * and every geometry helper and draw routine reads those rectangles. draw() then paints
 * background, media header, instruments, tab rail, the panel card, the selected tab's content and
 * the dock, in that order, so later layers cover earlier ones. Static helpers turn vehicle and
 * quick-control state into labels, BodyAction targets and ComfortItem lists, so callers can
 * compare or dispatch them without drawing. Apart from geometry, the only state kept between
 * frames is the speed-alert blink timing and the lazily decoded tire bitmap.
 */
package com.minetor.launcher;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import com.minetor.launcher.media.MediaState;
import com.minetor.launcher.vehicle.ComfortPreferences;
import com.minetor.launcher.vehicle.TelemetryCodec;
import com.minetor.launcher.vehicle.TripStatistics;
import com.minetor.launcher.vehicle.VehicleState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

final class DashboardV2 {
    /**
     * Colours are packed ARGB ints as Canvas and Paint take them. BACKGROUND has package
     * visibility so code outside this class can clear with the same colour; the rest stay private
     * to this painter.
     */
    static final int BACKGROUND = -15724272;
    private static final int PANEL = -15197672;
    private static final int SELECTED = -14275038;
    private static final int ACCENT = -3610982;
    private static final int TEXT = -920852;
    private static final int MUTED = -5853788;
    private static final int LINE = -13091528;
    private static final int CAUTION = -13293024;
    /** Signal colours for the digital speed readout only. */
    private static final int SPEED_YELLOW = -9892;
    private static final int SPEED_YELLOW_DIM = -5467580;
    private static final int SPEED_RED = -34436;
    private static final int SPEED_RED_DIM = -5022111;
    private static final int AMBER = -16787;
    private static final int RED = -28785;
    /**
     * Spacing in source-design pixels. EDGE is the outer margin of the dock and rail, and GAP is
     * the gutter between neighbouring cards, dock slots, consumption-window segments and between
     * the rail and the panel.
     */
    private static final float EDGE = 24f;
    private static final float GAP = 16f;
    private static final float COLUMN_PAD = 24f;
    /**
     * Width kept free at the right end of the instrument row for the recuperation text;
     * drawInstruments places its last divider this far left of status.right.
     */
    private static final float RECUPERATION_COLUMN_WIDTH = 374f;

    /**
     * Half of one blink cycle: the alert digits stay lit for 600 ms and dim for 600 ms, so a full
     * cycle takes 1.2 s.
     */
    private static final long SPEED_BLINK_HALF_MS = 600L;

    /** Time the speed alert level last changed; the blink phase counts from here, so a new
     *  alert always begins in its lit phase. */
    private long speedAlertSince;
    /**
     * Starts at 0, the no-alert level, so the first non-zero level seen by speedColor counts as a
     * change and starts a fresh lit phase.
     */
    private int lastSpeedAlert;
    /**
     * Elapsed-realtime moment of the redraw already posted; speedColor compares against it so a
     * frame drawn before that moment does not queue a second identical invalidate.
     */
    private long nextSpeedRedraw;

    /**
     * Consumption averaging windows in kilometres, one segment each in window(i). drawTrip
     * highlights the entry equal to the selected window and falls back to the 10 km data for any
     * value other than 50 or 100.
     */
    static final int[] WINDOWS = {10, 50, 100};
    /**
     * Used for uppercasing the date's first letter, lowercasing composed labels and formatting
     * numbers in reading(), so case rules and decimal separators follow Russian conventions.
     */
    private static final Locale RUSSIAN = new Locale("ru");
    private static final float HEADER_TEXT_X = 40f;
    private static final float INSET = 32f;
    /**
     * Index order matters: even indices are the left side and 0 and 1 the front, which is how
     * drawTires places each entry, and the same indices address doorsOpen and the per-wheel tire
     * arrays.
     */
    private static final String[] DOORS = {"Передняя левая", "Передняя правая", "Задняя левая", "Задняя правая"};
    static final String DIESEL_HEATER_LABEL = "Дизельный подогреватель";
    static final String DRIVER_SEAT_LABEL = "Обогрев сиденья водителя";
    static final String PASSENGER_SEAT_LABEL = "Обогрев сиденья пассажира";
    private static final String DIESEL_BATTERY_LABEL = "Подогрев АКБ дизелем";

    /**
     * Screen brightness percentage shown on the brightness tile; while null the tile shows a
     * prompt to configure the screen instead of a number.
     */
    Integer brightness;

    /**
     * Ratio of the real height to the 1580-pixel source height, capped at 1 so the design is only
     * ever shrunk. Most vertical positions and many sizes are multiplied by it.
     */
    private float headerScale;
    private float headerOffset;

    /**
     * Package-visible so the owning view can hit-test touches against exactly the rectangles that
     * were drawn; all are overwritten in place by layout().
     */
    final RectF album = new RectF();
    final RectF previous = new RectF();
    final RectF play = new RectF();
    final RectF next = new RectF();
    final RectF bluetooth = new RectF();
    final RectF settings = new RectF();
    final RectF telemetry = new RectF();
    final RectF battery = new RectF();
    final RectF range = new RectF();
    final RectF speed = new RectF();
    final RectF status = new RectF();
    final RectF rail = new RectF();
    final RectF panel = new RectF();
    final RectF dock = new RectF();
    final RectF trip = new RectF();
    final RectF energy = new RectF();

    /**
     * Only y coordinates are scaled; x values stay in source pixels. Example: height 790 gives
     * headerScale 0.5, so the artwork square is min(111, 59.5) = 59.5 px tall and starts 12.5 px
     * from the top. Status must be set before rail, and dock before rail and panel, because those
     * read status.bottom and dock.top.
     */
    void layout(float height, boolean headerCollapsed) {
        headerScale = Math.min(1f, height / 1580f);
        headerOffset = 0f;
        float artwork = Math.min(111f, 119f * headerScale);
        album.set(HEADER_TEXT_X, 25f * headerScale, HEADER_TEXT_X + artwork,
                25f * headerScale + artwork);
        header(previous, 606, 24, 710, 144);
        header(play, 710, 24, 836, 144);
        header(next, 836, 24, 938, 144);
        header(bluetooth, 959, 24, 1058, 144);
        // The offset is zeroed before the four media buttons and only applied afterwards, so
        // previous, play, next and bluetooth never move; with headerCollapsed everything below is
        // pulled up by 130 source pixels before scaling.
        headerOffset = headerCollapsed ? 130f : 0f;
        header(settings, 961, 151, 1058, 241);
        header(telemetry, 961, 249, 1058, 334);
        header(battery, 428, 159, 651, 334);
        header(range, 672, 159, 958, 334);
        header(speed, 24, 326, 250, 384);
        header(status, 24, 389, 1056, 456);
        // The dock is anchored to the bottom edge with a scaled height of 134 source pixels, and
        // the rail and panel then stretch to fill the space between the status strip and the dock.
        dock.set(EDGE, height - EDGE - 134f * headerScale,
                1056f, height - EDGE);
        // The rail runs from one gutter below the status strip to one gutter above the dock; the
        // panel shares its vertical extent and continues to the dock's right edge.
        rail.set(EDGE, status.bottom + GAP, 232f, dock.top - GAP);
        panel.set(rail.right + GAP, rail.top, dock.right, rail.bottom);
        // The trip summary occupies the top 29.9% of the panel, and the energy band sits at the
        // panel bottom, 118 scaled pixels high with a 13-pixel margin below it.
        trip.set(panel.left + INSET, panel.top, panel.right - INSET,
                panel.top + panel.height() * 0.299f);
        energy.set(panel.left + INSET, panel.bottom - 118f * headerScale,
                panel.right - INSET, panel.bottom - 13f);
    }

    /**
     * Keeps x as given and maps both y edges through headerY, so every header rectangle picks up
     * the current offset and scale.
     */
    private void header(RectF out, float left, float top, float right, float bottom) {
        out.set(left, headerY(top), right, headerY(bottom));
    }

    /** Shifts a source y coordinate up by the header offset and applies the header scale. */
    private float headerY(float sourceY) {
        // Example with headerCollapsed at scale 0.5: source y 249 becomes (249 - 130) * 0.5 = 59.5.
        return (sourceY - headerOffset) * headerScale;
    }

    /**
     * Splits the rail into count equal slices. Example: rail height 700 with 7 tabs gives 100 px
     * each, so index 2 spans rail.top + 200 to rail.top + 300. A new RectF is returned on every
     * call.
     */
    RectF tab(int index, int count) {
        float height = rail.height() / count;
        return new RectF(rail.left, rail.top + index * height,
                rail.right, rail.top + (index + 1) * height);
    }

    /**
     * Six equal slots with five gutters exactly fill the dock width. Example: dock width 1032
     * gives (1032 - 80) / 6 = 158.67 px per slot, and slot 1 starts 174.67 px from the dock's left
     * edge.
     */
    RectF shortcut(int index) {
        float width = (dock.width() - GAP * 5) / 6;
        float left = dock.left + index * (width + GAP);
        return new RectF(left, dock.top, left + width, dock.bottom);
    }

    /**
     * Three equal segments with two gutters across the inset panel width, placed at 44.5% of the
     * panel height, with a scaled height of 65 source pixels.
     */
    RectF window(int index) {
        float usable = panel.width() - INSET * 2 - GAP * 2;
        float width = usable / 3;
        float left = panel.left + INSET + index * (width + GAP);
        float top = panel.top + panel.height() * 0.445f;
        return new RectF(left, top, left + width, top + 65f * headerScale);
    }

    /**
     * Two-column grid; rows = ceil(count / 2), and the panel height minus insets and gutters is
     * shared equally between rows. Example: count 5 gives 3 rows, and index 4 lands in column 0 of
     * row 2.
     */
    RectF control(int index, int count) {
        float width = (panel.width() - INSET * 2 - GAP) / 2;
        int rows = (count + 1) / 2;
        float height = (panel.height() - INSET * 2 - GAP * (rows - 1)) / rows;
        float left = panel.left + INSET + (index % 2) * (width + GAP);
        float top = panel.top + INSET + (index / 2) * (height + GAP);
        return new RectF(left, top, left + width, top + height);
    }

    /**
     * These two actions cycle through modes rather than switching on and off; drawControls adds a
     * chevron to their tiles while they are available.
     */
    static boolean isModeControl(String action) {
        return "steering-assist".equals(action)
                || "esp".equals(action);
    }

    /**
     * Reads steeringMode for steering assist and espMode for anything else. Mode 1 has one label
     * for both controls, while 0 and 2 differ by control; a null or unknown mode yields null so
     * the caller can show nothing.
     */
    static String modeLabel(String action, QuickControlsState quickControls) {
        Integer mode = "steering-assist".equals(action)
                ? quickControls.steeringMode : quickControls.espMode;
        if (mode == null) {
            return null;
        }
        switch (mode) {
            case 0:
                return "steering-assist".equals(action)
                        ? "Стандарт" : "Нормальный";
            case 1:
                return "Спорт";
            case 2:
                return "steering-assist".equals(action)
                        ? "Комфорт" : "Отключён";
            default:
                return null;
        }
    }

    /**
     * Bit 0 reverse sound, bit 1 rear defog, bit 2 seat heating: exactly the three flags
     * comfortItems tests, so two states with the same mask produce the same comfort item list.
     */
    static int comfortCapabilities(VehicleState state) {
        return (state.equipment.hasReverseSound ? 1 : 0)
                | (state.equipment.hasRearDefog ? 1 << 1 : 0)
                | (state.equipment.hasSeatHeating ? 1 << 2 : 0);
    }

    /**
     * Each item has a string id, a short card label and a SharedPreferences key. The key is null
     * only for REVERSE_SOUND, whose value is read live from the vehicle instead of from stored
     * settings.
     */
    enum ComfortItem {
        REVERSE_SOUND("comfort:reverse-sound", "Внешний звук", null),
        KEEP_REVERSE("comfort:keep-reverse", "Запоминать настройку",
                ComfortPreferences.KEEP_REVERSE_SOUND),
        KEEP_DEFOG("comfort:keep-defog", "Поддерживать обогрев",
                ComfortPreferences.KEEP_REAR_DEFOG),
        AUTO_DEFOG("comfort:auto-defog", "Вкл. обогрев при READY",
                ComfortPreferences.AUTO_REAR_DEFOG),
        AUTO_DRIVER("comfort:auto-driver", "Водитель",
                ComfortPreferences.AUTO_DRIVER_SEAT_HEAT),
        AUTO_PASSENGER("comfort:auto-passenger", "Пассажир",
                ComfortPreferences.AUTO_PASSENGER_SEAT_HEAT);

        final String id;
        final String label;
        final String preference;

        ComfortItem(String id, String label, String preference) {
            this.id = id;
            this.label = label;
            this.preference = preference;
        }

        /**
         * Returns the live reverse-sound flag, which may be null while unknown, for REVERSE_SOUND;
         * a stored switch defaults to false, so every other item never returns null.
         */
        Boolean state(VehicleState state, SharedPreferences preferences) {
            if (preference == null) {
                return state.reverseSoundEnabled;
            }
            return preferences.getBoolean(preference, false);
        }

        /**
         * Comparing through Integer.valueOf(2).equals(...) keeps a null powerModeRaw from being
         * unboxed and simply makes the item unavailable.
         */
        boolean available(VehicleState state, QuickControlsState quick) {
            // Stored preferences are always switchable; the live reverse sound needs READY and no pending action.
            return preference != null
                    || (state.reverseSoundEnabled != null
                            && Integer.valueOf(2).equals(state.powerModeRaw)
                            && quick.pendingAction == null);
        }

        /**
         * REVERSE_SOUND gets a fuller spoken label than its short card text; every other item
         * reuses its visible label.
         */
        String accessibilityLabel() {
            return this == REVERSE_SOUND ? "Внешний звук заднего хода" : label;
        }

        /**
         * A pending reverse-sound command takes precedence over the stored or live value.
         * Otherwise a null value reads as waiting for data, and true or false map to the on and
         * off texts.
         */
        String reading(VehicleState state, QuickControlsState quick,
                       SharedPreferences preferences) {
            if (this == REVERSE_SOUND
                    && "reverse-sound".equals(quick.pendingAction)) {
                return "Отправка…";
            }
            Boolean value = state(state, preferences);
            return value == null
                    ? "Ожидание данных"
                    : value ? "Включено" : "Выключено";
        }
    }

    /**
     * Items are always added in pairs, so the list size is 0, 2, 4 or 6 and the first item of each
     * pair sits at an even index; comfortButton and drawComfort both rely on that pairing. List
     * order is card order.
     */
    static ArrayList<ComfortItem> comfortItems(VehicleState state) {
        ArrayList<ComfortItem> items = new ArrayList<>(6);
        if (state.equipment.hasReverseSound) {
            items.add(ComfortItem.REVERSE_SOUND);
            items.add(ComfortItem.KEEP_REVERSE);
        }
        if (state.equipment.hasRearDefog) {
            items.add(ComfortItem.KEEP_DEFOG);
            items.add(ComfortItem.AUTO_DEFOG);
        }
        if (state.equipment.hasSeatHeating) {
            items.add(ComfortItem.AUTO_DRIVER);
            items.add(ComfortItem.AUTO_PASSENGER);
        }
        return items;
    }

    RectF comfortButton(int index, int count) {
        // Because the item count is even, count / 2 is the row count. Example: panel height 600
        // and 6 items give min(196, 536 / 3) = 178.67 px per row, and index 3 is row 1, right
        // column. The card spans 25% to 91% of its row, leaving the top for the pair heading.
        float height = Math.min(196f, (panel.height() - 2 * INSET) / (count / 2));
        float top = panel.top + INSET + (index / 2) * height;
        float width = (panel.width() - 2 * INSET - GAP) / 2f;
        float left = panel.left + INSET + (index % 2) * (width + GAP);
        return new RectF(left, top + height * 0.25f, left + width, top + height * 0.91f);
    }

    private void drawComfort(DashboardView.Surface surface, VehicleState state,
                             QuickControlsState quick, SharedPreferences preferences) {
        // With no equipment there are no items, so a single muted notice replaces the grid and
        // nothing else is drawn.
        ArrayList<ComfortItem> items = comfortItems(state);
        if (items.isEmpty()) {
            surface.fit("Нет доступных функций комфорта", panel.left + INSET,
                    panel.top + 68f, panel.width() - 2 * INSET, 29f, MUTED);
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            ComfortItem item = items.get(i);
            RectF button = comfortButton(i, items.size());
            if (i % 2 == 0) {
                // Only the first item of each pair draws a heading, spanning the full inset panel
                // width. Since pairs start with REVERSE_SOUND, KEEP_DEFOG or AUTO_DRIVER, the last
                // branch is the seat-heating heading. It is raised above the card by at most 13 px
                // or 13% of the card height.
                surface.fit(item == ComfortItem.REVERSE_SOUND
                                ? "Звук заднего хода"
                                : item == ComfortItem.KEEP_DEFOG
                                        ? state.rearDefogLabel()
                                        : "Вкл. обогрев сидений при READY",
                        button.left, button.top - Math.min(13f, button.height() * 0.13f),
                        panel.width() - 2 * INSET, 29f, TEXT);
            }
            Boolean active = item.state(state, preferences);
            boolean available = item.available(state, quick);
            card(surface, button, yes(active) ? SELECTED : PANEL, yes(active) ? ACCENT : LINE, 18f);
            // Label and state sizes follow the card height but are capped at 29 and 24 px, so
            // short cards get proportionally smaller text.
            float labelSize = Math.min(29f, button.height() * 0.27f);
            float stateSize = Math.min(24f, button.height() * 0.24f);
            float labelWidth = button.width() - 36f;
            surface.p.setTypeface(surface.medium);
            surface.p.setTextSize(labelSize);
            // The typeface and size are set before measuring so the measured width matches the
            // drawn text. Example: natural width 300 against 250 available scales the size by 249
            // / 300, about 0.83, leaving one pixel of slack.
            float natural = surface.p.measureText(item.label);
            if (natural > labelWidth) {
                labelSize *= (labelWidth - 1f) / natural;
            }
            surface.fit(item.label, button.left + 18f, button.top + button.height() * 0.43f,
                    labelWidth, labelSize, available ? TEXT : MUTED);
            surface.fit(item.reading(state, quick, preferences), button.left + 18f,
                    button.top + button.height() * 0.76f, button.width() - 36f, stateSize,
                    yes(active) ? ACCENT : MUTED);
        }
    }

    /**
     * tabs[page] must be a valid index. The order of painting defines the layering: background,
     * header, rail, panel card, tab content and finally the dock.
     */
    void draw(DashboardView.Surface surface, VehicleState state, QuickControlsState quickControls,
              MediaState media, int page, Tab[] tabs, String[] shortcutLabels,
              boolean showMaxSpeed, int batteryMetric, Double batteryValue, boolean hasHealthMetric,
              int consumptionWindow, String rangeSource, SimpleDateFormat timeFormat,
              SimpleDateFormat dateFormat, long nowMs, SharedPreferences preferences) {
        surface.c.drawColor(BACKGROUND);
        // The media header is painted on every tab except navigation.
        if (tabs[page] != Tab.NAVIGATION) drawPlayer(surface, media);
        drawHeader(surface, state, showMaxSpeed, batteryMetric, batteryValue, hasHealthMetric,
                rangeSource, timeFormat, dateFormat, nowMs);
        drawTabs(surface, tabs, page);
        card(surface, panel, PANEL, LINE, 24f);
        switch (tabs[page]) {
            case TRIP: drawTrip(surface, state, consumptionWindow); break;
            case BATTERY: drawBattery(surface, state); break;
            case TIRES: drawTires(surface, state); break;
            case STATUS: drawStatus(surface, state, quickControls); break;
            case CONTROLS: drawControls(surface, quickControls); break;
            case COMFORT: drawComfort(surface, state, quickControls, preferences); break;
            default: break;
        }
        drawDock(surface, shortcutLabels);
    }

    /**
     * Title falls back to a generic Bluetooth name when connected with an empty title, and the
     * artist line falls back to the phone name. With media null the second line shows a waiting
     * text; when disconnected it shows media.status.
     */
    private void drawPlayer(DashboardView.Surface surface, MediaState media) {
        surface.box(album, -14276315, 19);
        centeredIcon(surface, "music", album, 53f, TEXT);

        // connected is false whenever media is null, so the later media.durationMs and media.title
        // reads happen only on a non-null object.
        boolean connected = media != null && media.connected;
        String title = connected
                ? (media.title.isEmpty() ? "Bluetooth Audio" : media.title)
                : "Музыка с телефона";
        String artist = media == null ? "Ожидание Bluetooth"
                : connected ? (media.artist.isEmpty() ? media.phoneName : media.artist) : media.status;
        surface.fit(title, 186f, 64f * headerScale, 417f, 33f, TEXT);
        surface.fit(artist, 186f, 104f * headerScale, 406f, 24f, MUTED);

        if (connected && media.durationMs > 0L) {
            float y = 130f * headerScale;
            // The ratio is capped at 1 so a position past the duration cannot overrun the track.
            // Example: 30 s of a 120 s track gives 0.25 and a fill ending at 186 + 99.75.
            float progress = Math.min(1f, (float) media.positionMs / media.durationMs);
            surface.line(186f, y, 585f, y, LINE, 4f);
            if (progress > 0f) {
                surface.line(186f, y, 186f + 399f * progress, y, ACCENT, 4f);
            }
        }
        centeredIcon(surface, "previous", previous, 40f, TEXT);
        boolean playing = media != null && media.playing;
        strokeCircle(surface, play.centerX(), play.centerY(), 43f * headerScale, ACCENT);
        centeredIcon(surface, playing ? "pause" : "play", play, 43f, TEXT);
        centeredIcon(surface, "next", next, 40f, TEXT);
        surface.line(949f, 48f * headerScale, 949f, 120f * headerScale, LINE, 2f);
        centeredIcon(surface, "bluetooth", bluetooth, 46f,
                (connected || media != null && media.connecting) ? ACCENT : MUTED);
    }

    /**
     * batteryMetric selects what the battery block shows: 0 remaining energy, 1 charge percent, 2
     * voltage and 3 state of health, judging by the labels and units chosen for each value below.
     */
    private void drawHeader(DashboardView.Surface surface, VehicleState state, boolean showMaxSpeed,
                            int batteryMetric, Double batteryValue, boolean hasHealthMetric,
                            String rangeSource, SimpleDateFormat timeFormat,
                            SimpleDateFormat dateFormat, long nowMs) {
        Date now = new Date(nowMs);
        String dateText = dateFormat.format(now);
        surface.text(timeFormat.format(now), HEADER_TEXT_X, headerY(258f), 118f * headerScale, TEXT, surface.medium);
        // Uppercases only the first character of the formatted date using Russian case rules;
        // dateFormat must produce at least one character, otherwise substring(0, 1) throws.
        surface.fit(dateText.substring(0, 1).toUpperCase(RUSSIAN) + dateText.substring(1), HEADER_TEXT_X,
                headerY(304f), 364f, 29f, MUTED);
        surface.line(412f, headerY(174f), 412f, headerY(309f), LINE, 2f);
        String batteryLabel = batteryMetric == 2 ? "Напряжение"
                : batteryMetric == 3 ? "Здоровье · SOH"
                        : batteryMetric == 0 ? "Остаток энергии" : "Заряд";
        // Voltage and energy are shown with one decimal, percentages with none. Example: metric 2
        // with 12.64 reads as 12,6 followed by the volt unit.
        surface.fit(reading(batteryValue,
                        batteryMetric != 1 && batteryMetric != 3 ? 1 : 0,
                        batteryMetric == 2 ? " В"
                                : batteryMetric == 0 ? " кВт·ч" : "%"),
                battery.left + 10f, headerY(222f), 208f, 56f * headerScale, TEXT);
        drawChargeGauge(surface, battery.left + 10f, headerY(239f), state.socPercent);
        if (yes(state.charging)) {
            surface.icon("charging", battery.right - 51f, headerY(227f), 42f, ACCENT);
        }
        surface.fit(batteryLabel, battery.left + 10f, headerY(303f), 207f, 24f, MUTED);
        // One dot per metric, right-aligned 13 px apart, with the last dot 8 px inside the battery
        // block; the fourth dot appears only when a health metric exists.
        int dotCount = hasHealthMetric ? 4 : 3;
        int activeDot = batteryMetric == 1 ? 0
                : batteryMetric == 3 ? 1
                        : batteryMetric == 2 ? 2 : 3;
        for (int i = 0; i < dotCount; i++) {
            float cx = battery.right - 8f - (dotCount - 1 - i) * 13;
            surface.dot(cx, headerY(321f), i == activeDot ? ACCENT : LINE, 2.8f);
        }

        surface.line(663f, headerY(174f), 663f, headerY(309f), LINE, 2f);
        String rangeText = reading(state.rangeKm, 0, " км");
        // The approximate sign is prefixed only when the range is both estimated and known, so an
        // unknown range stays a bare dash.
        surface.fit(state.rangeEstimated && state.rangeKm != null ? "≈" + rangeText : rangeText,
                range.left + 18f, headerY(222f), 261f, 56f * headerScale, TEXT);
        surface.fit("Запас хода  ›", range.left + 18f, headerY(263f), 261f, 27f, TEXT);
        /* A vehicle range status replaces the source text only while no range is known. */
        surface.fit(state.rangeKm == null && state.rangeStatus != null && !state.rangeStatus.isEmpty()
                        ? state.rangeStatus
                        : (state.rangeFallback
                                ? rangeSource + " · штатный"
                                : rangeSource),
                range.left + 18f, headerY(303f), 264f, 22f, MUTED);
        drawSettingsGear(surface);
        drawTelemetryButton(surface);

        drawInstruments(surface, state, showMaxSpeed);
        drawStatusStrip(surface, state);
    }

    /**
     * Three instruments: speed, gear and drive mode, plus the recuperation level on the right.
     * With the trip maximum shown, the speed and its caption are centred together as one block.
     */
    private void drawInstruments(DashboardView.Surface surface, VehicleState state, boolean showMaxSpeed) {
        // The speed, gear and mode texts are each vertically centred on the speed rectangle's
        // centre line, so all three columns share a visual midline.
        float rowCenter = speed.centerY();
        float speedTextSize = 44f * headerScale;
        // An unknown speed forces the alert level to 0, so no blinking or alert colour is shown
        // without a speed value.
        int speedAlert = state.speedKmh == null ? 0 : state.speedAlertLevel;
        Double maxSpeed = state.trip == null ? null : state.trip.maxSpeedKmh;
        // With the trip maximum enabled and no alert, the large digits show the maximum; during an
        // alert they revert to the current speed and the caption carries the maximum instead.
        String speedText = reading(showMaxSpeed && speedAlert == 0
                ? maxSpeed : state.speedKmh, 0, " км/ч");
        float speedBaseline = glyphBaseline(surface, speedText, rowCenter, speedTextSize);
        float speedWidth = speed.right - HEADER_TEXT_X - 12f;
        if (showMaxSpeed) {
            String maximum = speedAlert == 0
                    ? "Макс. за поездку"
                    : "Макс. " + reading(maxSpeed, 0, " км/ч");
            // instrumentGlyphs still holds the speed text's bounds from glyphBaseline above;
            // bottom must be read now, because setGlyphBounds overwrites the shared rect with the
            // caption's bounds.
            int speedTextBottom = instrumentGlyphs.bottom;
            setGlyphBounds(surface, maximum, 19f);
            float gap = 3f * headerScale;
            float blockHeight = instrumentGlyphs.height() + gap;
            // Both lines are centred as one block. Example: speed bounds -32..0, caption bounds
            // -14..4 and gap 3 give a block of 21, so the speed baseline rises 10.5 and the
            // caption baseline sits 0 + 3 + 14 below it.
            speedBaseline -= blockHeight / 2f;
            float maximumBaseline = speedBaseline + speedTextBottom + gap - instrumentGlyphs.top;
            surface.fit(maximum, HEADER_TEXT_X, maximumBaseline, speedWidth, 19f, MUTED);
        }
        surface.fit(speedText, HEADER_TEXT_X, speedBaseline, speedWidth, speedTextSize,
                speedColor(surface, speedAlert));

        // The gear and mode columns share the space between the speed column and the recuperation
        // column; the middle divider is their midpoint, pulled left by 64 scaled pixels.
        float recuperationDivider = status.right - RECUPERATION_COLUMN_WIDTH;
        /* Two dashboard columns for transmission and drive mode. */
        float middleDivider = (speed.right + recuperationDivider - 128f * headerScale) / 2f;
        String gear = state.gearLabel();
        float gearSize = 48f * headerScale;
        float gearBaseline = glyphBaseline(surface, gear, rowCenter, gearSize);
        // Uses the gear text's bounds left by glyphBaseline to centre the glyph body, rather than
        // the advance width, between speed.right and middleDivider.
        float gearLeft = (speed.right + middleDivider
                - instrumentGlyphs.left - instrumentGlyphs.right) / 2f;
        // A null raw drive mode becomes -1. Only modes 1 and 2 get an icon and a larger text size,
        // and the colour is accent for 1, amber for 2 and muted otherwise.
        int driveMode = state.driveModeRaw == null ? -1 : state.driveModeRaw;
        boolean modeVisual = driveMode == 1 || driveMode == 2;
        String mode = state.driveModeLabel();
        float modeSize = 31f;
        if (modeVisual) modeSize = 35f;
        modeSize *= headerScale;
        float modeBaseline = glyphBaseline(surface, mode, rowCenter, modeSize);
        float modeIconSize = 46f * headerScale;
        float modeTextOffset = modeVisual ? modeIconSize + 10f * headerScale : 0f;
        // Start x of the icon-and-text group, computed from the mode text bounds measured just
        // above and the icon offset, then centred in the column between middleDivider and
        // recuperationDivider.
        float modeIconX = (middleDivider + recuperationDivider
                - (modeVisual ? modeIconSize / 48f : instrumentGlyphs.left)
                - (modeTextOffset + instrumentGlyphs.right)) / 2f;
        float dividerTop = rowCenter - 17f * headerScale;
        float dividerBottom = rowCenter + 17f * headerScale;
        surface.line(speed.right, dividerTop, speed.right, dividerBottom, LINE, 2f);
        surface.line(middleDivider, dividerTop, middleDivider, dividerBottom, LINE, 2f);
        surface.line(recuperationDivider, dividerTop, recuperationDivider, dividerBottom, LINE, 2f);
        surface.text(gear, gearLeft, gearBaseline, gearSize, TEXT, surface.medium);
        int modeColor = driveMode == 1 ? ACCENT
                : driveMode == 2 ? AMBER : MUTED;
        if (modeVisual) {
            surface.icon(driveMode == 1 ? "eco" : "sport",
                    modeIconX, rowCenter - modeIconSize / 2f,
                    modeIconSize, modeColor);
        }
        surface.text(mode, modeIconX + modeTextOffset, modeBaseline, modeSize, modeColor, surface.medium);
        // The label is right-aligned 16 px inside the status strip's right edge and is muted while
        // the recuperation level is unknown.
        String recuperation = "Рекуперация " + state.recuperationLabel().toLowerCase(RUSSIAN);
        alignRight(surface, recuperation, status.right - 16f,
                glyphBaseline(surface, recuperation, rowCenter, 29f),
                29f,
                state.recuperationLevel == null ? MUTED : TEXT);
    }

    /**
     * Shared scratch bounds, overwritten by every glyphBaseline and setGlyphBounds call; any
     * reader must use it before the next measurement.
     */
    private final Rect instrumentGlyphs = new Rect();

    /** Aligns the measured glyph body to [center], independent of language and descenders. */
    private float glyphBaseline(DashboardView.Surface surface, String text, float center, float size) {
        setGlyphBounds(surface, text, size);
        // Bounds are relative to the baseline, with top negative. Example: centre 100 with bounds
        // -30..2 gives baseline 114, so the glyphs span 84 to 116 and centre on 100 whatever the
        // descenders.
        return center - (instrumentGlyphs.top + instrumentGlyphs.bottom) / 2f;
    }

    /**
     * Uses the medium typeface so the measured bounds match text drawn through surface.text with
     * surface.medium.
     */
    private void setGlyphBounds(DashboardView.Surface surface, String text, float size) {
        surface.p.setTypeface(surface.medium);
        surface.p.setTextSize(size);
        surface.p.getTextBounds(text, 0, text.length(), instrumentGlyphs);
    }

    /**
     * Fits text into the width with its glyph body centred on the given y, instead of taking y as
     * the baseline.
     */
    private void fitAtCenter(DashboardView.Surface surface, String value, float left, float center,
                             float width, float size, int color) {
        surface.fit(value, left, glyphBaseline(surface, value, center, size), width, size, color);
    }

    private void drawSettingsGear(DashboardView.Surface surface) {
        float size = 49f * headerScale;
        // The outline is drawn in a 48-unit box; translate and scale map it onto a square centred
        // in the settings rectangle, and restore undoes the transform. The paint is reset to FILL
        // at the end, as the other stroke helpers do.
        surface.c.save();
        surface.c.translate(settings.centerX() - size / 2f, settings.centerY() - size / 2f);
        surface.c.scale(size / 48f, size / 48f);
        surface.path.reset();
        surface.path.moveTo(SETTINGS_GEAR_OUTLINE[0], SETTINGS_GEAR_OUTLINE[1]);
        // Reads coordinates in pairs; the table holds 48 values, an even count, so i + 1 always
        // stays in range.
        for (int i = 2; i < SETTINGS_GEAR_OUTLINE.length; i += 2) {
            surface.path.lineTo(SETTINGS_GEAR_OUTLINE[i], SETTINGS_GEAR_OUTLINE[i + 1]);
        }
        surface.path.close();
        surface.p.setColor(MUTED);
        surface.p.setStrokeWidth(3f);
        surface.p.setStrokeJoin(Paint.Join.ROUND);
        surface.p.setStyle(Paint.Style.STROKE);
        surface.c.drawPath(surface.path, surface.p);
        surface.c.drawCircle(24f, 24f, 7f, surface.p);
        surface.p.setStyle(Paint.Style.FILL);
        surface.c.restore();
    }

    /** Cog outline as absolute x, y points in a 48px box. */
    private static final int[] SETTINGS_GEAR_OUTLINE = {
            20, 3, 28, 3, 30, 9, 34, 11, 40, 9, 44, 16, 39, 20, 39, 28,
            44, 32, 40, 39, 34, 37, 30, 39, 28, 45, 20, 45, 18, 39, 14, 37,
            8, 39, 4, 32, 9, 28, 9, 20, 4, 16, 8, 9, 14, 11, 18, 9
    };

    /**
     * Only the current digits blink. Time is elapsed, never wall-clock based, so changing
     * the date or time cannot restart or disturb a vehicle fault cycle.
     */
    private int speedColor(DashboardView.Surface surface, int level) {
        long now = SystemClock.elapsedRealtime();
        // Any level change, including a return to 0, restarts the phase and forgets the pending
        // redraw, so a new alert always starts lit.
        if (level != lastSpeedAlert) {
            lastSpeedAlert = level;
            speedAlertSince = now;
            nextSpeedRedraw = 0L;
        }
        if (level == 0) return TEXT;
        long elapsed = now - speedAlertSince;
        /* Schedules a single redraw at the next half-period boundary. */
        long wait = SPEED_BLINK_HALF_MS - (elapsed % SPEED_BLINK_HALF_MS);
        long redrawAt = now + wait;
        if (redrawAt != nextSpeedRedraw) {
            nextSpeedRedraw = redrawAt;
            surface.postInvalidateDelayed(wait);
        }
        // Level 2 uses the red pair, and any other non-zero level the yellow pair.
        boolean bright = (elapsed / SPEED_BLINK_HALF_MS) % 2 == 0;
        if (level == 2) {
            return bright ? SPEED_RED : SPEED_RED_DIM;
        }
        return bright ? SPEED_YELLOW : SPEED_YELLOW_DIM;
    }

    private void drawTelemetryButton(DashboardView.Surface surface) {
        // A five-segment pulse trace drawn around a point 27 scaled pixels below the button top; x
        // offsets are unscaled source pixels.
        float cx = telemetry.centerX();
        float cy = telemetry.top + 27f * headerScale;
        surface.line(cx - 22f, cy + 6f, cx - 12f, cy + 6f, ACCENT, 3f);
        surface.line(cx - 12f, cy + 6f, cx - 5f, cy - 9f, ACCENT, 3f);
        surface.line(cx - 5f, cy - 9f, cx + 4f, cy + 11f, ACCENT, 3f);
        surface.line(cx + 4f, cy + 11f, cx + 12f, cy - 3f, ACCENT, 3f);
        surface.line(cx + 12f, cy - 3f, cx + 22f, cy - 3f, ACCENT, 3f);
        centered(surface, "Данные", cx, telemetry.bottom - 14f * headerScale, 20f, TEXT);
    }

    private void drawChargeGauge(DashboardView.Surface surface, float left, float top, Double percent) {
        float height = 23f * headerScale;
        // The body is 124 px wide with a small terminal nub beyond it. The fill is inset 4 px, and
        // the percentage is capped at 100, so a full charge fills 116 px; 62% fills 71.92 px. Null
        // or non-positive values leave the body empty.
        RectF body = new RectF(left, top, left + 124f, top + height);
        card(surface, body, BACKGROUND, MUTED, 5f);
        float nubLeft = left + 124f + 4f;
        surface.line(nubLeft, top + 0.34f * height, nubLeft, top + 0.67f * height, MUTED, 3f);
        if (percent == null || percent <= 0) return;
        float fillWidth = Math.min(100f, percent.floatValue()) * 116f / 100f;
        surface.box(new RectF(left + 4f, top + 4f, left + 4f + fillWidth, top + height - 4f),
                ACCENT, 3f);
    }

    /**
     * The strip has two layouts: with a fuel heater, a heater summary on the left and alert and
     * fuel on the right of a divider; without one, a single line showing the vehicle alert or the
     * status message.
     */
    private void drawStatusStrip(DashboardView.Surface surface, VehicleState state) {
        surface.line(status.left, status.top, status.right, status.top, LINE, 1.5f);
        surface.line(status.left, status.bottom, status.right, status.bottom, LINE, 1.5f);
        float cy = status.centerY();
        float textLine = 13f * headerScale;
        String vehicleAlert = vehicleAlert(state);
        // Heater colour priority: error is red; otherwise an enabled heater or active battery fuel
        // heating is amber; everything else is muted.
        if (state.equipment.hasFuelHeater) {
            int dieselColor = yes(state.heaterError) ? RED
                    : yes(state.heaterEnabled) || yes(state.batteryFuelHeating) ? AMBER : MUTED;
            surface.icon("heat", 45f, status.centerY() - 16.5f * headerScale,
                    33f * headerScale, dieselColor);
            // A second line about battery fuel heating appears when that equipment exists and it
            // is either inactive or the heater reports an error; otherwise the summary alone is
            // centred.
            if (state.equipment.hasBatteryFuelHeating
                    && (!yes(state.batteryFuelHeating) || yes(state.heaterError))) {
                fitAtCenter(surface, dieselSummary(state), 98f, cy - textLine, 420f, 24f, dieselColor);
                fitAtCenter(surface, DIESEL_BATTERY_LABEL + " · " + dieselHeatingState(state).toLowerCase(RUSSIAN),
                        98f, cy + textLine, 420f, 20f,
                        yes(state.batteryFuelHeating) ? AMBER : MUTED);
            } else {
                fitAtCenter(surface, dieselSummary(state), 98f, cy, 420f, 26f, dieselColor);
            }
            // The divider appears only when something follows it. When both the alert and fuel are
            // shown, they split into two lines above and below the centre.
            boolean ready = state.isReady();
            boolean vehicleAlertPresent = vehicleAlert != null;
            if (ready || vehicleAlertPresent) {
                surface.line(535f, cy - 15f * headerScale, 535f, cy + 15f * headerScale, LINE, 1.5f);
            }
            if (vehicleAlertPresent) {
                fitAtCenter(surface, vehicleAlert + "  ›", 559f,
                        ready ? cy - textLine : cy, 475f, 22f, AMBER);
            }
            if (ready) {
                // Fuel levels below 2 are coloured amber; a null level is never treated as low.
                boolean lowFuel = state.fuelLevel != null && state.fuelLevel < 2;
                fitAtCenter(surface, state.fuelLabel(), 559f,
                        vehicleAlertPresent ? cy + textLine : cy, 475f,
                        vehicleAlertPresent ? 20f : 24f, lowFuel ? AMBER : MUTED);
            }
        } else {
            // The chevron marks the alert as tappable, matching the alert text opensTireAlert
            // compares against.
            fitAtCenter(surface, vehicleAlert == null ? state.statusMessage : vehicleAlert + "  ›",
                    47f, cy, 988f, 25f, vehicleAlert == null ? MUTED : AMBER);
        }
    }

    /**
     * Each tab's icon is drawn at design size and scaled about its anchor point by min(1, tab
     * height / 126). Example: 100 px tabs give scale 0.794, with the icon anchor 11.9 px above
     * centre and the label 34.9 px below.
     */
    private void drawTabs(DashboardView.Surface surface, Tab[] tabs, int page) {
        card(surface, rail, PANEL, LINE, 24f);
        for (int i = 0; i < tabs.length; i++) {
            RectF r = tab(i, tabs.length);
            boolean selected = i == page;
            int color = selected ? ACCENT : TEXT;
            if (selected) {
                surface.box(new RectF(r.left + 3f, r.top + 2f, r.right - 2f, r.bottom - 2f),
                        SELECTED, 19f);
                surface.box(new RectF(r.left, r.top + 13f, r.left + 7f, r.bottom - 13f), ACCENT, 4f);
            }
            // Separators go between tabs only, so none is drawn above the first.
            if (i > 0) surface.line(r.left + 13f, r.top, r.right - 13f, r.top, LINE, 1f);
            float base = r.centerY() - 15f * Math.min(1f, r.height() / 126f);
            float scale = Math.min(1f, r.height() / 126f);
            surface.c.save();
            surface.c.scale(scale, scale, r.centerX(), base);
            switch (tabs[i]) {
                case TRIP:
                    roadIcon(surface, r.centerX(), base, color);
                    break;
                case BATTERY:
                    surface.icon("battery", r.centerX() - 32f, base - 31f, 64f, color);
                    break;
                case TIRES:
                    tireIcon(surface, r.centerX(), base, color);
                    break;
                case STATUS:
                    surface.icon("car", r.centerX() - 35f, base - 37f, 70f, color);
                    break;
                case CONTROLS:
                    slidersIcon(surface, r.centerX(), base, color);
                    break;
                case COMFORT:
                    comfortIcon(surface, r.centerX(), base, color);
                    break;
                case NAVIGATION:
                    navigationIcon(surface, r.centerX(), base, color);
                    break;
                default: break;
            }
            surface.c.restore();
            centered(surface, tabs[i].label, r.centerX(), r.centerY() + 44f * scale, 26f * scale, color);
        }
    }

    private void comfortIcon(DashboardView.Surface surface, float c, float y, int color) {
        /* Seat outline with three heat waves above it. */
        surface.line(c - 19f, y - 15f, c - 12f, y + 13f, color, 4f);
        surface.line(c - 12f, y + 13f, c + 23f, y + 13f, color, 4f);
        surface.line(c - 8f, y + 25f, c + 20f, y + 25f, color, 4f);
        // Three heat waves spaced 10 px apart to the right of the seat centre, each made of two
        // strokes forming a zigzag.
        for (int i = 0; i < 3; i++) {
            float x = c + i * 10f;
            surface.line(x, y + 3f, x + 3f, y - 8f, color, 3f);
            surface.line(x + 3f, y - 8f, x, y - 18f, color, 3f);
        }
    }

    /**
     * Two diverging road edges with three short centre dashes, spaced 16 px apart.
     */
    private void roadIcon(DashboardView.Surface surface, float c, float y, int color) {
        surface.line(c - 11f, y - 22f, c - 24f, y + 22f, color, 3.5f);
        surface.line(c + 11f, y - 22f, c + 24f, y + 22f, color, 3.5f);
        for (int i = -1; i <= 1; i++)
            surface.line(c, y + i * 16f - 4f, c, y + i * 16f + 4f, color, 3.5f);
    }

    private void navigationIcon(DashboardView.Surface surface, float c, float y, int color) {
        surface.line(c - 21f, y + 3f, c + 20f, y - 22f, color, 3.5f);
        surface.line(c + 20f, y - 22f, c + 3f, y + 23f, color, 3.5f);
        surface.line(c + 3f, y + 23f, c - 3f, y + 6f, color, 3.5f);
        surface.line(c - 3f, y + 6f, c - 21f, y + 3f, color, 3.5f);
    }

    private void tireIcon(DashboardView.Surface surface, float c, float y, int color) {
        strokeCircle(surface, c, y, 24f, color);
        surface.dot(c, y, color, 3f);
        // Five spokes, each rotated a further 72 degrees about the hub; save and restore keep each
        // rotation from accumulating.
        for (int i = 0; i < 5; i++) {
            surface.c.save();
            surface.c.rotate(i * 72f, c, y);
            surface.line(c, y - 9f, c, y - 15f, color, 3.5f);
            surface.c.restore();
        }
    }

    /**
     * Three slider rails 17 px apart; the middle knob sits left of centre and the outer two right,
     * each rail broken around its knob.
     */
    private void slidersIcon(DashboardView.Surface surface, float c, float y, int color) {
        for (int i = -1; i <= 1; i++) {
            float py = y + i * 17f;
            float knob = c + (i == 0 ? -9f : 9f);
            surface.line(c - 26f, py, knob - 6f, py, color, 3.5f);
            surface.line(knob + 6f, py, c + 26f, py, color, 3.5f);
            strokeCircle(surface, knob, py, 6f, color);
        }
    }

    /**
     * Vertical positions are fractions of the panel height so the whole trip view stretches with
     * the panel; horizontally it uses the trip rectangle's inset edges and the panel centre.
     */
    private void drawTrip(DashboardView.Surface surface, VehicleState state, int window) {
        TripStatistics.Snapshot trip = state.trip;
        float x = this.trip.left, right = this.trip.right, c = panel.centerX(), h = panel.height(),
                top = panel.top;
        surface.text("Эта поездка", x, top + 0.062f * h, 29f, TEXT, surface.medium);
        surface.fit(trip == null || trip.distanceKm == null
                        ? "—" : "≈" + reading(trip.distanceKm, 1, " км"),
                x, top + 0.149f * h, 678f, 64f * headerScale, TEXT);
        // An amber dot in the top-right corner marks a snapshot whose distance or energy data is
        // incomplete.
        if (trip != null && (trip.incomplete || trip.energyIncomplete)) {
            surface.dot(right - 6f, top + 0.05f * h, AMBER, 5f);
        }
        surface.fit(trip == null || trip.estimatedConsumptionKwh == null
                        ? "—" : "≈" + reading(trip.estimatedConsumptionKwh, 1, " кВт·ч"),
                x, top + 0.223f * h, 373f, 45f * headerScale, TEXT);
        surface.text("Израсходовано", x, top + 0.272f * h,
                23f, MUTED, surface.medium);
        surface.line(panel.centerX(), top + 0.184f * h, panel.centerX(), top + 0.259f * h, LINE, 1.5f);
        surface.fit("Макс. " + reading(trip == null ? null : trip.maxSpeedKmh, 0, " км/ч"),
                c + COLUMN_PAD, top + 0.233f * h, right - c - COLUMN_PAD, 28f, MUTED);
        surface.line(x, this.trip.bottom, right, this.trip.bottom, LINE, 1.5f);
        // Any window other than 50 or 100 reads the 10 km average, the same fallback used for the
        // chart history.
        Double average = window == 50 ? state.consumption50 : window == 100 ? state.consumption100
                : state.consumption10;
        float statsLabelY = top + 0.359f * h;
        float statsValueY = top + 0.425f * h;
        surface.line(c, top + 0.327f * h, c, top + 0.429f * h, LINE, 1.5f);
        consumptionReading(surface, "Средний расход",
                average, x, statsLabelY, statsValueY, c - x - COLUMN_PAD);
        // Instantaneous consumption is shown only while the measured speed is above zero; standing
        // still shows a dash.
        consumptionReading(surface, "Мгновенный расход",
                state.physicalSpeedKmh != null && state.physicalSpeedKmh > 0d
                        ? state.actualConsumption : null,
                c + COLUMN_PAD, statsLabelY, statsValueY, right - c - COLUMN_PAD);

        for (int i = 0; i < WINDOWS.length; i++) {
            RectF segment = window(i);
            boolean selected = WINDOWS[i] == window;
            card(surface, segment, selected ? ACCENT : PANEL, selected ? ACCENT : LINE, 14f);
            centered(surface, WINDOWS[i] + " км", segment.centerX(), segment.centerY() + 9f,
                    26f, selected ? BACKGROUND : TEXT);
        }
        // The chart runs from just below the window segments to 68.1% of the panel height; its
        // left edge is 48 px in from x, leaving room for the axis labels drawn at x.
        drawConsumptionChart(surface, new RectF(x + 48f, window(0).bottom + 22f,
                        right, top + 0.681f * h), x,
                window == 50 ? state.history50 : window == 100 ? state.history100 : state.history10,
                window);
        // Odometer and the two trip counters, one ruled row each at 7.7% of the panel height
        // apart, with values right-aligned to one decimal.
        String[] labels = {"Общий пробег", "Trip A", "Trip B"};
        Double[] values = {state.odometerKm, state.tripAKm, state.tripBKm};
        for (int i = 0; i < 3; i++) {
            float rowTop = top + (0.751f + i * 0.077f) * h;
            surface.line(x, rowTop, right, rowTop, LINE, 1f);
            surface.text(labels[i], x, rowTop + 0.054f * h, 27f, MUTED, surface.medium);
            alignRight(surface, reading(values[i], 1, " км"),
                    right, rowTop + 0.054f * h, 34f, TEXT);
        }
    }

    private void consumptionReading(DashboardView.Surface surface, String label, Double value, float left,
                                    float labelY, float valueY, float width) {
        surface.fit(label, left, labelY, width, 27f, TEXT);
        surface.fit(reading(value, 1, " кВт·ч/100 км"), left, valueY, width, 36f * headerScale, TEXT);
    }

    /** Invalid samples (negative or 0xffff and above) break the line instead of being plotted. */
    private void drawConsumptionChart(DashboardView.Surface surface, RectF chart, float labelLeft,
                                      int[] history, int window) {
        // The peak starts at 10, so the axis never tops out below 10. Samples that are negative or
        // at least 0xffff are skipped both here and when plotting.
        int peak = 10;
        int points = 0;
        if (history != null) {
            for (int sample : history) {
                if (sample < 0 || sample >= 0xffff) continue;
                peak = Math.max(peak, sample);
                points++;
            }
        }
        if (points < 2 || chart.height() <= 0f) {
            surface.fit("История расхода пока недоступна", labelLeft, chart.centerY() + 8f,
                    chart.width(), 22f, MUTED);
            return;
        }
        // Rounds the peak up to a multiple of 10. Example: peak 137 gives top 140, with gridlines
        // labelled 140, 70 and 0; the middle label uses integer division, so a top of 150 gives
        // 75.
        int top = ((peak + 9) / 10) * 10;
        for (int row = 0; row <= 2; row++) {
            float y = chart.top + row * chart.height() / 2f;
            surface.line(chart.left, y, chart.right, y, LINE, 1f);
            surface.fit(Integer.toString((2 - row) * top / 2), labelLeft, y + 7f, 43f, 20f, MUTED);
        }
        surface.c.save();
        // Clipping keeps lines and dots inside the chart rectangle; restore removes the clip
        // before the axis captions are drawn below it.
        surface.c.clipRect(chart);
        float previousX = 0f, previousY = 0f;
        boolean contiguous = false;
        for (int i = 0; i < history.length; i++) {
            int sample = history[i];
            if (sample < 0 || sample >= 0xffff) {
                contiguous = false;
                continue;
            }
            // x comes from the sample's index, so skipped samples keep their slot and leave a
            // visible gap; at least two valid samples imply history.length of at least 2, so the
            // divisor is never zero.
            float x = chart.left + chart.width() * i / (history.length - 1f);
            // A sample equal to top lands on chart.top, and 0 on chart.bottom.
            float y = chart.bottom - chart.height() * sample / top;
            if (contiguous) surface.line(previousX, previousY, x, y, ACCENT, 3.4f);
            else surface.dot(x, y, ACCENT, 2.4f);
            previousX = x;
            previousY = y;
            contiguous = true;
        }
        surface.c.restore();
        surface.text(window + " км назад", chart.left, chart.bottom + 28f, 21f, MUTED, surface.medium);
        alignRight(surface, "Сейчас", chart.right, chart.bottom + 28f, 21f, MUTED);
    }

    /**
     * Layout from top to bottom: a 2x2 metric grid using 64% of the space above the energy band,
     * then charging or heating status, an optional diesel band and temperature chart, and the
     * energy link at the bottom.
     */
    private void drawBattery(DashboardView.Surface surface, VehicleState state) {
        float left = energy.left;
        float width = energy.right - left;
        float top = panel.top + 22f;
        // The grid takes 64% of the height between the panel top and the energy band; mid splits
        // it into two equal rows.
        float bottom = top + (energy.top - top) * 0.64f;
        float mid = (top + bottom) / 2f;
        float divider = panel.centerX();
        /* A centered 2×2 grid: the same gutter separates each row and column. */
        surface.line(divider, top + 8f, divider, bottom - 10f, LINE, 1.5f);
        surface.line(left, mid, left + width, mid, LINE, 1.5f);
        float columnWidth = divider - left - COLUMN_PAD;
        batteryMetric(surface, "Заряд", reading(state.socPercent, 0, " %"),
                left, top, mid, columnWidth);
        batteryMetric(surface, "Здоровье батареи",
                reading(state.batterySohPercent, 0, " % SOH"),
                divider + COLUMN_PAD, top, mid, columnWidth);
        float lowerTop = mid + 10f;
        batteryMetric(surface, "Напряжение", reading(state.batteryVoltage, 1, " В"),
                left, lowerTop, bottom, columnWidth);
        // Shows the isolation resistance in kilo-ohms when converted, otherwise the raw value with
        // a raw suffix.
        batteryMetric(surface, "Сопротивление изоляции",
                state.isolationResistanceKOhm != null
                        ? reading(state.isolationResistanceKOhm, 0, " кОм")
                        : reading(state.isolationResistanceRaw, 0, " raw"),
                divider + COLUMN_PAD, lowerTop,
                bottom, columnWidth);
        surface.line(left, bottom, left + width, bottom, LINE, 1.5f);
        String chargeState = chargingLabel(state);
        // PTC heating needs both the equipment flag and an active signal, and takes precedence
        // over cooling; an empty string means neither applies.
        String heating = state.equipment.hasBatteryPtcHeating && yes(state.batteryPtcHeating)
                ? "PTC · нагрев АКБ"
                : yes(state.batteryCooling) ? "Охлаждение батареи" : "";
        boolean hasTemperature = surface.temperatureValid(state.batteryTempC);
        float contentBottom = energy.top;
        if (state.equipment.hasBatteryFuelHeating) {
            boolean otherContent = yes(state.charging) || !heating.isEmpty() || hasTemperature;
            float allocatedHeight = contentBottom - bottom;
            // When charging, heating or temperature content is shown, the diesel band takes at
            // most 70 scaled pixels or 34% of the space; otherwise it takes all of it, centring
            // its text there.
            float dieselHeight = otherContent
                    ? Math.min(70f * headerScale, allocatedHeight * 0.34f) : allocatedHeight;
            contentBottom -= dieselHeight;
            if (otherContent) surface.line(left, contentBottom, left + width, contentBottom, LINE, 1f);
            drawDieselHeating(surface, state, left, left + width,
                    contentBottom + dieselHeight / 2f + 9f, 1f);
        }
        float heightAvailable = contentBottom - bottom;
        // Charging shows a DC or AC plug icon when the charger type is known, or the generic
        // charging icon otherwise, plus the remaining time when known.
        if (yes(state.charging)) {
            float by = bottom + 0.37f * heightAvailable;
            if (yes(state.chargingFast) || yes(state.chargingSlow)) {
                chargeIcon(surface, left + 24f, by - 43f, 59f,
                        yes(state.chargingFast), false, ACCENT);
            } else {
                surface.icon("charging", left + 24f, by - 43f, 59f, ACCENT);
            }
            surface.fit(chargeState, left + 111f, by, width - 124f, 33f, TEXT);
            if (state.chargeMinutesRemaining != null) {
                surface.fit("До конца " + chargeTime(state.chargeMinutesRemaining), left + 111f,
                        by + Math.min(39f, 0.35f * heightAvailable), width - 124f, 27f, MUTED);
            }
        } else {
            float by = bottom + 0.36f * heightAvailable;
            if (!heating.isEmpty()) {
                surface.icon("heat", left + 25f, by - 30f, 34f, AMBER);
                surface.fit(heating, left + 79f, by, width - 94f, 29f, AMBER);
                by += 38f;
            }
            if (hasTemperature) {
                surface.fit("Температура АКБ · " + reading(state.batteryTempC, 1, " °C"),
                        left, by, width, 26f, TEXT);
            }
        }
        // The temperature chart only fills the lower part of the area when nothing else competes
        // for it: a valid temperature, not charging and no heating or cooling text.
        if (hasTemperature && !yes(state.charging) && heating.isEmpty()) {
            drawTemperatureHistory(surface,
                    new RectF(left, bottom + heightAvailable * 0.54f, left + width, contentBottom - 12f),
                    state);
        }

        surface.line(left, energy.top, energy.right, energy.top, LINE, 1.5f);
        float ey = energy.centerY();
        chargeIcon(surface, left + 25f, ey - 30f, 52f, true, false, ACCENT);
        surface.fit("Энергопотребление", left + 111f, ey, energy.width() - 171f, 33f, TEXT);
        surface.text("VehicleCenter", left + 111f, ey + 35f, 25f, MUTED, surface.medium);
        externalIcon(surface, energy.right - 43f, ey - 15f, TEXT);
    }

    private void batteryMetric(DashboardView.Surface surface, String label, String value, float left,
                               float top, float bottom, float width) {
        float height = bottom - top;
        surface.fit(label, left, top + 0.34f * height, width, 26f, MUTED);
        surface.fit(value, left, top + 0.84f * height, width, 57f * headerScale, TEXT);
    }

    /**
     * DC is checked before AC, so if both flags are set the DC label wins.
     */
    private String chargingLabel(VehicleState state) {
        if (yes(state.chargingFast)) return "Зарядка DC";
        if (yes(state.chargingSlow)) return "Зарядка AC";
        return "Заряжается";
    }

    /**
     * Example: 135 minutes gives "2 ч 15 мин" and 45 gives "45 мин"; the hour part is left out
     * below 60.
     */
    private String chargeTime(int minutes) {
        return (minutes >= 60 ? minutes / 60 + " ч " : "") + (minutes % 60) + " мин";
    }

    /** Last 30 minutes of battery temperature; gaps longer than 30 s break the line. */
    private void drawTemperatureHistory(DashboardView.Surface surface, RectF chart, VehicleState state) {
        // Skipped entirely when either array is missing or the chart is shorter than 16 px.
        long[] times = state.temperatureHistoryElapsedMs;
        Double[] temperatures = state.temperatureHistoryC;
        if (times == null || temperatures == null || chart.height() < 16f) return;
        // Only indices present in both arrays are read, so arrays of different lengths never index
        // past the shorter one.
        int points = Math.min(times.length, temperatures.length);
        // The window is the 30 minutes ending at temperatureHistoryNowElapsedMs, so end - start is
        // always 1,800,000 ms and the x divisor is never zero.
        long start = state.temperatureHistoryNowElapsedMs - 30L * 60_000L;
        long end = state.temperatureHistoryNowElapsedMs;
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < points; i++) {
            if (times[i] >= start && times[i] <= end
                    && surface.temperatureValid(temperatures[i])) {
                low = Math.min(low, temperatures[i]);
                high = Math.max(high, temperatures[i]);
            }
        }
        // No valid sample in the window means nothing is drawn. Padding by one degree either way
        // keeps high - low at least 2, so a flat series draws a level line instead of dividing by
        // zero.
        if (low == Double.POSITIVE_INFINITY) return;
        low -= 1d;
        high += 1d;
        surface.line(chart.left, chart.bottom, chart.right, chart.bottom, LINE, 1f);
        float previousX = 0f, previousY = 0f;
        long previousTime = 0L;
        boolean contiguous = false;
        for (int i = 0; i < points; i++) {
            if (!surface.temperatureValid(temperatures[i])
                    || times[i] < start || times[i] > end) {
                contiguous = false;
                continue;
            }
            // x is proportional to the sample's time in the window; y is proportional to its place
            // in the padded range.
            float x = chart.left + chart.width() * (times[i] - start) / (float) (end - start);
            float y = chart.bottom - chart.height()
                    * (float) ((temperatures[i] - low) / (high - low));
            // A segment is drawn only from a plotted previous sample, with strictly increasing
            // time and a gap of at most 30 s; any other valid sample starts again with a dot.
            if (contiguous && times[i] > previousTime && times[i] - previousTime <= 30_000L) {
                surface.line(previousX, previousY, x, y, ACCENT, 2.5f);
            } else {
                surface.dot(x, y, ACCENT, 3f);
            }
            previousX = x;
            previousY = y;
            previousTime = times[i];
            contiguous = true;
        }
    }

    private void drawTires(DashboardView.Surface surface, VehicleState state) {
        float left = panel.left + INSET, right = panel.right - INSET, panelCenterX = panel.centerX();
        // Decoded once and kept in tireCar; if decoding returns null the check runs again on the
        // next tire frame, and the car picture is simply skipped meanwhile.
        if (tireCar == null) {
            tireCar = BitmapFactory.decodeResource(surface.getResources(), R.drawable.car_tires);
        }
        float carWidth = Math.min(344f, panel.width() * 0.43f);
        // Keeps the car image's 276:316 aspect ratio; the width is 43% of the panel, capped at 344
        // px.
        float carHeight = 316f * carWidth / 276f;
        float carLeft = panelCenterX - carWidth / 2f, carTop = panel.centerY() - carHeight / 2f;
        if (tireCar != null) {
            RectF car = new RectF(carLeft, carTop, carLeft + carWidth, carTop + carHeight);
            surface.c.drawBitmap(tireCar, null, car, tireCarPaint);
        }
        for (int i = 0; i < DOORS.length; i++) {
            boolean warning = tireWarning(state, i);
            boolean isLeft = i % 2 == 0;
            float boxLeft = isLeft ? left : right - 224f;
            float side = isLeft ? -1f : 1f;
            // Front wheels sit 24.5% of the car height above the panel centre and rear wheels the
            // same distance below; each leader line bends 16 px further outwards vertically.
            float y = panel.centerY() + (i < 2 ? -1f : 1f) * carHeight * 0.245f;
            float wheelX = panelCenterX + side * carWidth * 0.212f;
            float kneeY = y + (i < 2 ? -16f : 16f);
            float labelY = kneeY - 37f;
            // The horizontal leader stops 16 px short of the text box on the wheel's side, and the
            // text column is 224 px wide.
            float lineEnd = isLeft ? boxLeft + 224f + 16f : boxLeft - 16f;
            float kneeX = wheelX + side * 38f;
            int leaderColor = warning ? AMBER : MUTED;
            surface.line(wheelX, y, kneeX, kneeY, leaderColor, 2f);
            surface.line(kneeX, kneeY, lineEnd, kneeY, leaderColor, 2f);
            if (warning) {
                surface.dot(boxLeft - 12f, labelY - 8f, AMBER, 4f);
            }
            surface.fit(DOORS[i], boxLeft, labelY, 224f, 24f, warning ? AMBER : TEXT);
            // Pressure arrives in kPa and is shown in bar with two decimals. Example: 235 kPa
            // gives 2.35.
            Double bar = state.tirePressureKpa[i] == null ? null : state.tirePressureKpa[i] / 100d;
            surface.fit(reading(bar, 2, " бар"), boxLeft, labelY + 51f,
                    224f, 39f, warning ? AMBER : TEXT);
            surface.fit(reading(state.tireTempC[i], 0, " °C"), boxLeft,
                    labelY + 93f, 224f, 29f, MUTED);
            // The hint distinguishes a lost sensor from a pressure warning; a communication fault
            // takes precedence.
            if (warning) {
                surface.fit(yes(state.tireCommunicationFault[i])
                                ? "Нет связи с датчиком"
                                : "Проверьте давление",
                        boxLeft, labelY + 127f, 224f, 19f, AMBER);
            }
        }
    }

    /** True when the status strip currently shows the tire warning. */
    boolean opensTireAlert(VehicleState state) {
        // True only when no door, charge-port or sunroof alert outranks the tire warning, since
        // vehicleAlert returns the first match.
        return "Проверьте шины".equals(vehicleAlert(state));
    }

    /**
     * && binds tighter than ||, so a communication fault alone is enough; otherwise a non-null,
     * non-zero pressure warning code counts, and null means no warning.
     */
    private static boolean tireWarning(VehicleState state, int wheel) {
        return yes(state.tireCommunicationFault[wheel])
                || state.tirePressureWarning[wheel] != null
                && state.tirePressureWarning[wheel] != 0;
    }

    /** Alert priority: doors, charge ports, sunroof, then tires. */
    private String vehicleAlert(VehicleState state) {
        // The first matching condition wins. Open charge ports are reported without any equipment
        // check, while the sunroof and tire checks require their equipment flags.
        if (openDoorCount(state) > 0) return doorLabel(state);
        if (yes(state.chargePortsOpen[0]) || yes(state.chargePortsOpen[1])) {
            return "Открыт зарядный лючок";
        }
        // The tire alert needs TPMS equipment and at least one wheel with a warning; without TPMS
        // no tire alert is raised even if the state reports one.
        if (yes(state.sunroofOpen) && state.equipment.hasSunroof) return "Люк открыт";
        if (state.equipment.hasTpms) {
            for (int i = 0; i < DOORS.length; i++) {
                if (tireWarning(state, i)) return "Проверьте шины";
            }
        }
        return null;
    }

    /** Status panel geometry. Unavailable equipment receives no row and no gap. */
    final class StatusLayout {
        /**
         * Bottom of the car picture and door summary area; the action rows start from here.
         */
        final float bodyBottom;
        final RectF roofButton;
        final RectF defogButton;
        final RectF dieselButton;
        final RectF driverSeatButton;
        final RectF passengerSeatButton;
        final float actionStep;
        final float seatStep;
        final float readingStep;

        /**
         * Example: panel height 700 at scale 1 with all equipment and five reading rows: actions
         * take 270, seats 94, so contentHeight is 320; readingsHeight = min(210, max(161, 0)) =
         * 161, readingStep = min(82, 159 / 5) = 31.8 and bodyBottom = top + min(350, 161).
         */
        StatusLayout(VehicleState state) {
            int actionRows = (state.equipment.hasSunroof ? 1 : 0)
                    + (state.equipment.hasRearDefog ? 1 : 0)
                    + (state.equipment.hasDieselHeaterSwitch ? 1 : 0);
            int readingRows = readingRows(state);
            actionStep = 90f * headerScale;
            seatStep = state.equipment.hasSeatHeating ? 94f * headerScale : 0f;
            float actionsHeight = actionRows * actionStep;
            float contentHeight = panel.height() - GAP * headerScale - actionsHeight - seatStep;
            // The readings area is held between 23% and 30% of the panel height, trying to leave
            // 64 scaled pixels per reading row.
            float readingsHeight = Math.min(
                    panel.height() * 0.30f,
                    Math.max(panel.height() * 0.23f, contentHeight - readingRows * 64 * headerScale));
            readingStep = Math.min(82f * headerScale, (contentHeight - readingsHeight) / readingRows);
            bodyBottom = panel.top + Math.min(panel.height() * 0.50f,
                    contentHeight - readingRows * readingStep);

            // Rows stack in a fixed order: roof, defog, diesel, then seats. Each missing piece of
            // equipment leaves its button null and takes no height, and drawStatus walks the rows
            // in the same order.
            float rowTop = bodyBottom;
            roofButton = state.equipment.hasSunroof ? buttonAt(rowTop) : null;
            if (roofButton != null) rowTop += actionStep;
            defogButton = state.equipment.hasRearDefog ? buttonAt(rowTop) : null;
            if (defogButton != null) rowTop += actionStep;
            dieselButton = state.equipment.hasDieselHeaterSwitch ? buttonAt(rowTop) : null;
            if (dieselButton != null) rowTop += actionStep;
            // Seat heating shares one row between two half-width buttons, separated by 7 scaled
            // pixels either side of the panel centre.
            if (state.equipment.hasSeatHeating) {
                float seatTop = rowTop + 6f * headerScale;
                float seatBottom = rowTop + seatStep - 6f * headerScale;
                float middle = panel.centerX();
                float inset = 7f * headerScale;
                driverSeatButton = new RectF(panel.left + INSET, seatTop,
                        middle - inset, seatBottom);
                passengerSeatButton = new RectF(middle + inset, seatTop,
                        panel.right - INSET, seatBottom);
            } else {
                driverSeatButton = null;
                passengerSeatButton = null;
            }
        }

        /**
         * A 198 px wide button right-aligned to the inset panel edge, with 10 scaled pixels of
         * padding above and below inside its row.
         */
        private RectF buttonAt(float rowTop) {
            float right = panel.right - INSET;
            return new RectF(right - 198f, rowTop + 10f * headerScale,
                    right, rowTop + actionStep - 10f * headerScale);
        }
    }

    private void drawStatus(DashboardView.Surface surface, VehicleState state, QuickControlsState quickControls) {
        StatusLayout layout = new StatusLayout(state);
        float left = panel.left + INSET;
        float right = panel.right - INSET;
        float top = panel.top;
        // The car and door text shrink further when the body area is shorter than 208 px, but
        // never grow past the header scale.
        float carScale = Math.min(headerScale, (layout.bodyBottom - top) / 208f);
        float carRight = panel.left + panel.width() * 0.37f;
        CarSchematic.draw(surface.c, new RectF(left - 11f, top + 15f * carScale, carRight + 3f,
                layout.bodyBottom - 13f * carScale), state, false);
        int openLeafCount = openDoorCount(state);
        boolean allDoorsKnown = true;
        // A single null door makes the closed-doors message change to the unknown-doors text.
        for (Boolean leaf : state.doorsOpen) if (leaf == null) allDoorsKnown = false;
        float summaryLeft = carRight + 8f;
        float summaryWidth = right - summaryLeft;
        // One open door names it, several list each open door, and none reports all closed or
        // unknown; the doorsOpen indices match DOORS.
        if (openLeafCount == 1) {
            float y = top + (layout.bodyBottom - top) * 0.33f;
            surface.fit(DOORS[firstOpenDoor(state)] + " дверь", summaryLeft, y, summaryWidth,
                    32f * carScale, TEXT);
            surface.text("Открыта", summaryLeft, y + 43f * carScale, 35f * carScale, AMBER,
                    surface.medium);
            surface.fit(allDoorsKnown ? "Остальные двери закрыты"
                            : "Есть двери без данных", summaryLeft, y + 81f * carScale,
                    summaryWidth, 24f * carScale, MUTED);
        } else if (openLeafCount > 1) {
            float y = top + (layout.bodyBottom - top) * 0.22f;
            surface.text("Открыто дверей: " + openLeafCount, summaryLeft, y, 32f * carScale,
                    AMBER, surface.medium);
            float listY = y + 32f * carScale;
            for (int i = 0; i < DOORS.length; i++) {
                if (!yes(state.doorsOpen[i])) continue;
                surface.fit(DOORS[i], summaryLeft, listY, summaryWidth, 23f * carScale, TEXT);
                listY += 31f * carScale;
            }
        } else {
            surface.fit(allDoorsKnown ? "Двери закрыты" : "Двери · нет данных",
                    summaryLeft, top + (layout.bodyBottom - top) * 0.54f,
                    summaryWidth, 32f * carScale, allDoorsKnown ? TEXT : MUTED);
        }
        float row = layout.bodyBottom;
        if (layout.roofButton != null) {
            // Sunroof raw values 2 and 4, both labelled as pinch protection by roofReading, show
            // red; any other open reading shows amber.
            int roofColor = state.sunroofRaw != null
                    && (state.sunroofRaw == 2 || state.sunroofRaw == 4) ? RED
                    : yes(state.sunroofOpen) ? AMBER : MUTED;
            drawActionRow(surface, "Люк", roofReading(state.sunroofRaw), roofColor,
                    left, row, layout.roofButton, roofAction(state), state, quickControls);
            row += layout.actionStep;
        }
        if (layout.defogButton != null) {
            drawActionRow(surface, state.rearDefogLabel(), defogReading(state.rearDefogEnabled),
                    yes(state.rearDefogEnabled) ? AMBER : MUTED,
                    left, row, layout.defogButton, defogAction(state), state, quickControls);
            row += layout.actionStep;
        }
        if (layout.dieselButton != null) {
            // Fuel level 0 only counts as low while READY; Integer.valueOf(0).equals(...)
            // tolerates a null level.
            boolean lowFuel = state.isReady() && Integer.valueOf(0).equals(state.fuelLevel);
            int dieselColor = yes(state.heaterError) ? RED
                    : yes(state.heaterEnabled) || lowFuel ? AMBER : MUTED;
            drawActionRow(surface, DIESEL_HEATER_LABEL, dieselReading(state), dieselColor,
                    left, row, layout.dieselButton, dieselAction(state), state, quickControls);
            row += layout.actionStep;
        }
        if (layout.driverSeatButton != null) {
            surface.line(left, row, right, row, LINE, 1.5f);
            drawSeat(surface, state, quickControls, layout.driverSeatButton, true);
            drawSeat(surface, state, quickControls, layout.passengerSeatButton, false);
            row += layout.seatStep;
        }
        surface.line(left, row, right, row, LINE, 1.5f);

        // Text in the reading rows shrinks with the row height relative to 55 px. The AC port
        // (index 1) is drawn above the DC port (index 0).
        float readingStep = layout.readingStep;
        float textScale = Math.min(headerScale, readingStep / 55f);
        drawPort(surface, state, 1, left, right, row + 0.59f * readingStep, textScale);
        drawPort(surface, state, 0, left, right, row + 1.59f * readingStep, textScale);
        row += 2f * readingStep;
        // Optional rows follow in the same order readingRows counts them, so the computed height
        // matches the rows drawn.
        if (state.equipment.hasBatteryFuelHeating) {
            surface.line(left, row, right, row, LINE, 1.5f);
            drawDieselHeating(surface, state, left, right, row + readingStep * 0.63f, textScale);
            row += readingStep;
        }
        if (state.equipment.hasBatteryPtcHeating) {
            surface.line(left, row, right, row, LINE, 1.5f);
            surface.fit(state.ptcLabel(), left, row + 0.63f * readingStep,
                    right - left, 26f * textScale,
                    yes(state.batteryPtcHeating) || yes(state.batteryPtcClimateSignal)
                            ? AMBER : MUTED);
            row += readingStep;
        }
        // The lights row appears when any lamp state is known; lamp() skips individual unknown
        // lamps but keeps their thirds of the row.
        if (hasLights(state)) {
            surface.line(left, row, right, row, LINE, 1.5f);
            float lampWidth = (right - left) / 3f;
            lamp(surface, "Габариты", state.positionLightsOn, left, row + readingStep * 0.68f,
                    lampWidth, textScale);
            lamp(surface, "Ближний", state.lowBeamOn, left + lampWidth, row + readingStep * 0.68f,
                    lampWidth, textScale);
            lamp(surface, "Дальний", state.highBeamOn, left + 2f * lampWidth, row + readingStep * 0.68f,
                    lampWidth, textScale);
        }
    }

    /**
     * True when at least one of the three lamp states is known.
     */
    private static boolean hasLights(VehicleState state) {
        return state.positionLightsOn != null || state.lowBeamOn != null
                || state.highBeamOn != null;
    }

    /**
     * Always two charge-port rows, plus one each for PTC heating, battery fuel heating and known
     * lights; StatusLayout sizes rows from this count.
     */
    private static int readingRows(VehicleState state) {
        return 2 + (state.equipment.hasBatteryPtcHeating ? 1 : 0)
                + (state.equipment.hasBatteryFuelHeating ? 1 : 0)
                + (hasLights(state) ? 1 : 0);
    }

    /** True when the status rows or the action offered by any visible button differ. */
    static boolean statusTargetsChanged(VehicleState previous, VehicleState current) {
        return previous.equipment.hasSunroof != current.equipment.hasSunroof
                || previous.equipment.hasRearDefog != current.equipment.hasRearDefog
                || previous.equipment.hasDieselHeaterSwitch != current.equipment.hasDieselHeaterSwitch
                || previous.equipment.hasSeatHeating != current.equipment.hasSeatHeating
                || readingRows(previous) != readingRows(current)
                || (current.equipment.hasSunroof
                        && roofAction(previous) != roofAction(current))
                || (current.equipment.hasRearDefog
                        && defogAction(previous) != defogAction(current))
                || (current.equipment.hasDieselHeaterSwitch
                        && dieselAction(previous) != dieselAction(current))
                || (current.equipment.hasSeatHeating
                        && (seatAction(previous, true) != seatAction(current, true)
                                || seatAction(previous, false) != seatAction(current, false)));
    }

    /**
     * id is the action's string key, label the button text, and control the key matched against
     * quickControls.pendingAction; one control is shared by its on, off and idle variants.
     */
    enum BodyAction {
        ROOF_OPEN("status:roof-open", "Открыть", "sunroof"),
        ROOF_CLOSE("status:roof-close", "Закрыть", "sunroof"),
        ROOF_IDLE("status:roof-idle", "Недоступно", "sunroof"),
        DEFOG_ON("status:defog-on", "Включить", "rear-defog"),
        DEFOG_OFF("status:defog-off", "Выключить", "rear-defog"),
        DEFOG_IDLE("status:defog-idle", "Недоступно", "rear-defog"),
        DIESEL_ON("status:diesel-on", "Включить", "diesel-heater"),
        DIESEL_OFF("status:diesel-off", "Выключить", "diesel-heater"),
        DIESEL_IDLE("status:diesel-idle", "Недоступно", "diesel-heater"),
        DRIVER_SEAT_ON("status:seat-driver-on", "Включить", "driver-seat-heat"),
        DRIVER_SEAT_OFF("status:seat-driver-off", "Выключить", "driver-seat-heat"),
        DRIVER_SEAT_IDLE("status:seat-driver-idle", "Недоступно", "driver-seat-heat"),
        PASSENGER_SEAT_ON("status:seat-passenger-on", "Включить", "passenger-seat-heat"),
        PASSENGER_SEAT_OFF("status:seat-passenger-off", "Выключить", "passenger-seat-heat"),
        PASSENGER_SEAT_IDLE("status:seat-passenger-idle", "Недоступно", "passenger-seat-heat");

        final String id;
        final String label;
        final String control;

        BodyAction(String id, String label, String control) {
            this.id = id;
            this.label = label;
            this.control = control;
        }

        /**
         * Pending for any variant sharing the same control, so a button shows waiting whichever
         * direction was requested.
         */
        boolean pending(QuickControlsState quickControls) {
            return control.equals(quickControls.pendingAction);
        }

        /**
         * Any pending action anywhere, or a power mode other than 2, disables every body button.
         * The idle variants are never available; roof and defog actions need nothing more.
         */
        boolean available(VehicleState state, QuickControlsState quickControls) {
            if (quickControls.pendingAction != null
                    || !Integer.valueOf(2).equals(state.powerModeRaw)) {
                return false;
            }
            switch (this) {
                case DIESEL_ON: case DIESEL_OFF:
                    return state.equipment.hasDieselHeaterSwitch
                            && dieselInhibitReason(state) == null;
                case DRIVER_SEAT_ON: case DRIVER_SEAT_OFF:
                case PASSENGER_SEAT_ON: case PASSENGER_SEAT_OFF:
                    return state.equipment.hasSeatHeating;
                case ROOF_IDLE: case DEFOG_IDLE: case DIESEL_IDLE:
                case DRIVER_SEAT_IDLE: case PASSENGER_SEAT_IDLE:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Spoken description built from the current reading; the default branch covers the diesel
         * heater control.
         */
        String description(VehicleState state) {
            switch (control) {
                case "sunroof": return "Люк. " + roofReading(state.sunroofRaw);
                case "rear-defog":
                    return state.rearDefogLabel() + ". " + defogReading(state.rearDefogEnabled);
                case "driver-seat-heat":
                    return "Обогрев сиденья водителя. "
                            + TelemetryCodec.seatHeatLabel(state.driverSeatHeating);
                case "passenger-seat-heat":
                    return "Обогрев сиденья пассажира. "
                            + TelemetryCodec.seatHeatLabel(state.passengerSeatHeating);
                default:
                    return DIESEL_HEATER_LABEL + ". " + dieselReading(state);
            }
        }
    }

    /**
     * Raw 3, which roofReading labels as closed, offers opening; the vented and open states 0, 1,
     * 5 and 6 offer closing; pinch protection, unknown and null values are idle.
     */
    static BodyAction roofAction(VehicleState state) {
        if (state.sunroofRaw == null) return BodyAction.ROOF_IDLE;
        switch (state.sunroofRaw) {
            case 0: case 1: case 5: case 6:
                return BodyAction.ROOF_CLOSE;
            case 3:
                return BodyAction.ROOF_OPEN;
            default:
                return BodyAction.ROOF_IDLE;
        }
    }

    /**
     * A known state offers its opposite; null means idle.
     */
    static BodyAction defogAction(VehicleState state) {
        return state.rearDefogEnabled == null ? BodyAction.DEFOG_IDLE
                : state.rearDefogEnabled ? BodyAction.DEFOG_OFF : BodyAction.DEFOG_ON;
    }

    static BodyAction dieselAction(VehicleState state) {
        return state.heaterEnabled == null ? BodyAction.DIESEL_IDLE
                : state.heaterEnabled ? BodyAction.DIESEL_OFF : BodyAction.DIESEL_ON;
    }

    /**
     * Picks the driver or passenger variant, then idle, off or on from a null, true or false
     * heating flag.
     */
    static BodyAction seatAction(VehicleState state, boolean driver) {
        Boolean active = driver ? state.driverSeatHeating : state.passengerSeatHeating;
        return active == null ? driver ? BodyAction.DRIVER_SEAT_IDLE : BodyAction.PASSENGER_SEAT_IDLE
                : active ? driver ? BodyAction.DRIVER_SEAT_OFF : BodyAction.PASSENGER_SEAT_OFF
                        : driver ? BodyAction.DRIVER_SEAT_ON : BodyAction.PASSENGER_SEAT_ON;
    }

    /** Returns why the diesel heater switch is blocked, or null when it may be used. */
    private static String dieselInhibitReason(VehicleState state) {
        // Checks run in a fixed order and the first match wins, so an error is reported before
        // READY, and an empty tank before missing health data.
        if (yes(state.heaterError)) return "Ошибка подогревателя";
        if (!state.isReady()) return "Управление в READY";
        if (Integer.valueOf(0).equals(state.fuelLevel)) return "Недостаточно топлива";
        if (state.heaterError == null) return "Нет данных об исправности";
        // After the zero check, only fuel levels 1 and 2 are accepted; null, negative or higher
        // values all report missing fuel data.
        if (state.fuelLevel == null || state.fuelLevel < 1 || state.fuelLevel > 2) {
            return "Нет данных о топливе";
        }
        return null;
    }

    /**
     * Error, active battery heating or unknown permission show the heater's own label; otherwise
     * the text reflects whether heating is enabled.
     */
    private static String dieselSummary(VehicleState state) {
        if (yes(state.heaterError) || yes(state.batteryFuelHeating)
                || state.heaterEnabled == null) {
            return state.heaterLabel();
        }
        return state.heaterEnabled
                ? "Дизельный подогрев разрешён" : "Разрешение догрева снято";
    }

    /** Shows the heater permission, followed by the inhibit reason when one applies. */
    private static String dieselReading(VehicleState state) {
        // Example: heater enabled but not READY gives the permission text followed by the READY
        // reason.
        String permission = state.heaterEnabled == null ? "Нет данных"
                : state.heaterEnabled ? "Догрев разрешён" : "Разрешение снято";
        String inhibit = dieselInhibitReason(state);
        // The reason is hidden when every relevant input is still unknown, so a state with no data
        // at all shows only the no-data text.
        if (inhibit != null && (state.heaterEnabled != null || state.heaterError != null
                || state.isReady() && state.fuelLevel != null)) {
            return permission + " · " + inhibit;
        }
        return permission;
    }

    /**
     * Raw values outside 0 to 6 read as no data, the same as null.
     */
    static String roofReading(Integer raw) {
        if (raw == null) return "Нет данных";
        switch (raw) {
            case 0: return "Приподнят";
            case 1: return "Вентиляция";
            case 2: case 4: return "Защита от защемления";
            case 3: return "Закрыт";
            case 5: return "Приоткрыт";
            case 6: return "Открыт";
            default: return "Нет данных";
        }
    }

    static String defogReading(Boolean enabled) {
        return enabled == null ? "Нет данных" : enabled ? "Включён" : "Выключен";
    }

    /**
     * A ruled row with label and value on the left and the action button on the right; the text
     * column stops 18 px before the button.
     */
    private void drawActionRow(DashboardView.Surface surface, String label, String value, int valueColor,
                               float left, float top, RectF button, BodyAction action,
                               VehicleState state, QuickControlsState quickControls) {
        surface.line(left, top, button.right, top, LINE, 1.5f);
        float textWidth = button.left - left - 18f;
        float centerY = button.centerY();
        surface.fit(label, left, centerY - 3f * headerScale,
                textWidth, 28f * headerScale, TEXT);
        surface.fit(value, left, centerY + 27f * headerScale, textWidth,
                23f * headerScale, valueColor);
        boolean available = action.available(state, quickControls);
        boolean pending = action.pending(quickControls);
        // Button colours: pending uses caution with amber, available uses the selected fill, and
        // otherwise the plain panel.
        card(surface, button, pending ? CAUTION : available ? SELECTED : PANEL,
                pending ? AMBER : available ? -10061488 : LINE, 16f);
        centered(surface, pending ? "Ожидание…" : action.label, button.centerX(),
                centerY + 9f * headerScale, 26f * headerScale,
                pending ? AMBER : available ? ACCENT : MUTED);
    }

    /**
     * Same colour rules as drawActionRow. The heat level uses 49% of the width on the left, and
     * the action label is right-aligned on the same baseline.
     */
    private void drawSeat(DashboardView.Surface surface, VehicleState state, QuickControlsState quickControls,
                          RectF button, boolean driver) {
        BodyAction action = seatAction(state, driver);
        Boolean active = driver ? state.driverSeatHeating : state.passengerSeatHeating;
        boolean available = action.available(state, quickControls);
        boolean pending = action.pending(quickControls);
        card(surface, button, pending ? CAUTION : available ? SELECTED : PANEL,
                pending ? AMBER : available ? -10061488 : LINE, 16f);
        float textLeft = button.left + 14f;
        float textRight = button.right - 14f;
        surface.fit(driver ? "Обогрев сиденья водителя" : "Обогрев сиденья пассажира",
                textLeft, button.top + button.height() * 0.40f, textRight - textLeft, 23f * headerScale, TEXT);
        surface.fit(TelemetryCodec.seatHeatLabel(active), textLeft,
                button.top + button.height() * 0.80f, (textRight - textLeft) * 0.49f,
                22f * headerScale, yes(active) ? AMBER : MUTED);
        alignRight(surface, pending ? "Ожидание…" : action.label, textRight,
                button.top + button.height() * 0.80f, 22f * headerScale,
                pending ? AMBER : available ? ACCENT : MUTED);
    }

    /**
     * Three-state text: null reads as no data.
     */
    private static String dieselHeatingState(VehicleState state) {
        if (state.batteryFuelHeating == null) return "Нет данных";
        return state.batteryFuelHeating ? "Активен" : "Не активен";
    }

    /**
     * 180 px are kept free on the right for the state text, which is right-aligned.
     */
    private void drawDieselHeating(DashboardView.Surface surface, VehicleState state, float left, float right,
                                   float y, float scale) {
        surface.fit(DIESEL_BATTERY_LABEL, left, y, right - left - 180f, 26f * scale, TEXT);
        alignRight(surface, dieselHeatingState(state), right, y, 26f * scale,
                yes(state.batteryFuelHeating) ? AMBER : MUTED);
    }

    private void drawPort(DashboardView.Surface surface, VehicleState state, int index, float left,
                          float right, float y, float scale) {
        // Index 0 is the DC port, drawn with the lightning icon, and index 1 the AC port with the
        // plug icon.
        boolean open = yes(state.chargePortsOpen[index]);
        boolean connected = yes(state.connectorsPresent[index]);
        // Colour priority: open is amber, a connected cable is accent, unknown port state is
        // muted, and closed is plain text.
        int accent = open ? AMBER : connected ? ACCENT
                : state.chargePortsOpen[index] == null ? MUTED : TEXT;
        chargeIcon(surface, left + 2f, y - 32f * scale, 48f * scale,
                index == 0, open, accent);
        surface.fit(index == 0 ? "Быстрая зарядка · DC" : "Медленная зарядка · AC",
                left + 67f * scale, y + 4f * scale, 402f, 26f * scale, TEXT);
        String portState = state.chargePortsOpen[index] == null ? "Нет данных"
                : open ? "Открыт" : "Закрыт";
        alignRight(surface, connected ? open ? "Открыт · кабель" : "Кабель подключён"
                : portState, right, y + 4f * scale, 25f * scale, accent);
    }

    /**
     * Unknown lamps draw nothing; a known lamp shows a dot and its on or off text in accent or
     * muted.
     */
    private void lamp(DashboardView.Surface surface, String label, Boolean enabled, float left, float y,
                      float width, float scale) {
        if (enabled == null) return;
        surface.dot(left + 4f, y - 6f * scale, enabled ? ACCENT : MUTED, 4f * scale);
        surface.fit(label + (enabled ? " · вкл." : " · выкл."), left + 16f, y, width - 22f,
                20f * scale, enabled ? ACCENT : MUTED);
    }

    /** Draws charger iconography in 48x48 coordinates. */
    private void chargeIcon(DashboardView.Surface surface, float left, float top, float size, boolean fast,
                            boolean cable, int color) {
        surface.c.save();
        surface.c.translate(left, top);
        surface.c.scale(size / 48f, size / 48f);
        surface.path.reset();
        // fast draws a filled lightning bolt; otherwise a stroked plug with prongs and cable.
        if (fast) {
            surface.path.moveTo(24f, 3f);
            surface.path.lineTo(8f, 27f);
            surface.path.lineTo(21f, 27f);
            surface.path.lineTo(17f, 45f);
            surface.path.lineTo(38f, 20f);
            surface.path.lineTo(24f, 20f);
            surface.path.close();
            surface.p.setStyle(Paint.Style.FILL);
        } else {
            surface.path.moveTo(10f, 17f);
            surface.path.lineTo(10f, 24f);
            surface.path.cubicTo(10f, 39f, 34f, 39f, 34f, 24f);
            surface.path.lineTo(34f, 17f);
            surface.path.moveTo(7f, 17f);
            surface.path.lineTo(37f, 17f);
            surface.path.moveTo(15f, 17f);
            surface.path.lineTo(15f, 6f);
            surface.path.moveTo(29f, 17f);
            surface.path.lineTo(29f, 6f);
            surface.path.moveTo(22f, 36f);
            surface.path.lineTo(22f, 44f);
            surface.p.setStyle(Paint.Style.STROKE);
            surface.p.setStrokeWidth(3.5f);
        }
        surface.p.setColor(color);
        surface.c.drawPath(surface.path, surface.p);
        surface.p.setStyle(Paint.Style.FILL);
        // The extra amber hook at the right edge marks an open port.
        if (cable) {
            surface.line(42f, 15f, 42f, 37f, AMBER, 2f);
            surface.line(42f, 15f, 47f, 10f, AMBER, 2f);
        }
        surface.c.restore();
    }

    /**
     * Tiles come from the surface's action list in order and are laid out by control(i, count).
     */
    private void drawControls(DashboardView.Surface surface, QuickControlsState quickControls) {
        String[] actions = surface.quickControlActions();
        for (int i = 0; i < actions.length; i++) {
            String action = actions[i];
            RectF tile = control(i, actions.length);
            boolean enabled = yes(quickControls.enabled(action));
            boolean pending = action.equals(quickControls.pendingAction);
            boolean available = surface.quickControlAvailable(action);
            boolean esp = "esp".equals(action);
            // ESP mode 2, which modeLabel names as the disabled mode, is shown in caution colours
            // like a pending action.
            boolean espError = esp && Integer.valueOf(2).equals(quickControls.espMode);
            int foreground = pending || espError ? AMBER : enabled ? ACCENT
                    : available ? TEXT : MUTED;
            card(surface, tile, pending || espError ? CAUTION : enabled ? SELECTED : PANEL,
                    enabled ? -12036548 : LINE, 20f);
            float iconSize = Math.min(68f, tile.height() * 0.37f);
            float iconX = tile.left + 24f;
            surface.icon(action, iconX, tile.top + 24f, iconSize, foreground);
            String name = "screensaver".equals(action)
                    ? "Заставка" : surface.quickControlName(action);
            surface.fit(name, iconX, tile.top + tile.height() * 0.69f,
                    tile.width() - 48f, 29f, foreground);
            String status;
            // The brightness tile shows this class's brightness field rather than the surface's
            // status; screensaver tiles never show a status line.
            if ("brightness".equals(action)) {
                status = brightness == null ? "Настроить экран" : brightness + " %";
            } else if ("screensaver".equals(action)
                    || "handles".equals(action) && available && !pending) {
                status = "";
            } else {
                status = surface.quickControlStatus(action);
            }
            if (!status.isEmpty()) {
                surface.fit(status, iconX, tile.bottom - 24f, tile.width() - 48f,
                        23f, enabled || pending || espError ? foreground : MUTED);
            }
            // The chevron marks tiles that open a further choice: brightness always, and mode
            // controls only while available.
            if ("brightness".equals(action)
                    || (isModeControl(action) && available)) {
                alignRight(surface, "›", tile.right - 27f, tile.top + 62f, 44f, foreground);
            }
        }
    }

    /**
     * Unassigned slots show a plus icon; assigned ones show their icon and a label truncated to
     * fit.
     */
    private void drawDock(DashboardView.Surface surface, String[] labels) {
        for (int i = 0; i < labels.length; i++) {
            RectF slot = shortcut(i);
            card(surface, slot, PANEL, LINE, 21f);
            if (!surface.shortcutAssigned(i)) {
                centeredIcon(surface, "plus", slot, 41f, TEXT);
            } else {
                float iconSize = Math.min(59f, slot.height() * 0.49f);
                float iconY = slot.top + slot.height() * 0.16f;
                surface.drawShortcutIcon(i, slot.centerX() - iconSize / 2f, iconY, iconSize);
                surface.p.setTypeface(surface.medium);
                surface.p.setTextSize(21f);
                String label = labels[i];
                // Removes one character at a time until the label plus ellipsis fits within the
                // slot width minus 14 px; in the worst case only the ellipsis remains.
                if (surface.p.measureText(label) > slot.width() - 14f) {
                    int length = label.length();
                    while (length > 0
                            && surface.p.measureText(label.substring(0, length) + "…")
                            > slot.width() - 14f) length--;
                    label = label.substring(0, length) + "…";
                }
                centered(surface, label, slot.centerX(), slot.bottom - 24f, 21f, TEXT);
            }
        }
    }

    enum Tab {
        NAVIGATION("Навигация"),
        TRIP("Поездка"), BATTERY("Батарея"), TIRES("Шины"), STATUS("Состояние"),
        CONTROLS("Управление"), COMFORT("Комфорт");

        final String label;
        Tab(String label) { this.label = label; }

        /**
         * EnumSet iterates in declaration order, so NAVIGATION comes first when shown; the page
         * index passed to draw refers to this filtered array.
         */
        static Tab[] visible(boolean showNavigation, boolean showTires, boolean showComfort) {
            EnumSet<Tab> tabs = EnumSet.allOf(Tab.class);
            if (!showNavigation) tabs.remove(NAVIGATION);
            if (!showTires) tabs.remove(TIRES);
            if (!showComfort) tabs.remove(COMFORT);
            return tabs.toArray(new Tab[0]);
        }
    }

    /**
     * Fills the rounded rectangle, then strokes its 1.3 px outline on top, leaving the shared
     * paint in FILL mode for the next caller.
     */
    private static void card(DashboardView.Surface surface, RectF r, int fill, int stroke, float radius) {
        surface.box(r, fill, radius);
        surface.p.setColor(stroke);
        surface.p.setStyle(Paint.Style.STROKE);
        surface.p.setStrokeWidth(1.3f);
        surface.c.drawRoundRect(r, radius, radius, surface.p);
        surface.p.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws a 3 px ring and resets the paint to FILL.
     */
    private static void strokeCircle(DashboardView.Surface surface, float cx, float cy, float radius,
                                     int color) {
        surface.p.setColor(color);
        surface.p.setStyle(Paint.Style.STROKE);
        surface.p.setStrokeWidth(3f);
        surface.c.drawCircle(cx, cy, radius, surface.p);
        surface.p.setStyle(Paint.Style.FILL);
    }

    /**
     * Centres a square icon of the given size in the bounds.
     */
    private static void centeredIcon(DashboardView.Surface surface, String name, RectF bounds,
                                     float size, int color) {
        surface.icon(name, bounds.centerX() - size / 2f,
                bounds.centerY() - size / 2f, size, color);
    }

    /**
     * A box outline open at the top right with a diagonal arrow out of it, all relative to x and
     * y.
     */
    private static void externalIcon(DashboardView.Surface surface, float x, float y, int color) {
        surface.line(x, y + 7f, x, y + 33f, color, 3f);
        surface.line(x, y + 33f, x + 30f, y + 33f, color, 3f);
        surface.line(x + 30f, y + 33f, x + 30f, y + 20f, color, 3f);
        surface.line(x + 10f, y + 23f, x + 35f, y - 3f, color, 3f);
        surface.line(x + 35f, y - 3f, x + 21f, y - 3f, color, 3f);
        surface.line(x + 35f, y - 3f, x + 35f, y + 11f, color, 3f);
    }

    /**
     * Measures with the same typeface and size surface.text will use, so the text centres exactly
     * on centerX.
     */
    private static void centered(DashboardView.Surface surface, String text, float centerX,
                                 float baseline, float size, int color) {
        surface.p.setTypeface(surface.medium);
        surface.p.setTextSize(size);
        surface.text(text, centerX - surface.p.measureText(text) / 2f, baseline,
                size, color, surface.medium);
    }

    /**
     * Measures the text with the drawing typeface and size, so its right edge lands on right.
     */
    private static void alignRight(DashboardView.Surface surface, String text, float right,
                                   float baseline, float size, int color) {
        surface.p.setTypeface(surface.medium);
        surface.p.setTextSize(size);
        surface.text(text, right - surface.p.measureText(text), baseline, size, color,
                surface.medium);
    }

    /** Formats a finite number with digit grouping and the given decimals, or a dash. */
    private static String reading(Number value, int decimals, String unit) {
        // Null, NaN and infinite values all read as a single dash.
        if (value == null || Double.isNaN(value.doubleValue()) || Double.isInfinite(value.doubleValue())) {
            return "—";
        }
        // Russian formatting uses a decimal comma and grouping; any no-break space separator is
        // swapped for a plain space. Example: 12.64 with one decimal gives 12,6 plus the unit.
        String number = String.format(RUSSIAN, "%,." + decimals + "f", value.doubleValue());
        return number.replace('\u00A0', ' ') + unit;
    }

    /**
     * Null-tolerant check: null and false both count as no.
     */
    private static boolean yes(Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    /**
     * Counts only doors reported open; unknown doors are not counted.
     */
    private static int openDoorCount(VehicleState state) {
        int count = 0;
        for (Boolean open : state.doorsOpen) if (yes(open)) count++;
        return count;
    }

    /**
     * Returns 0 when no door is open; callers only use it once openDoorCount is at least 1.
     */
    private static int firstOpenDoor(VehicleState state) {
        for (int i = 0; i < state.doorsOpen.length; i++) {
            if (yes(state.doorsOpen[i])) return i;
        }
        return 0;
    }

    /**
     * A single open door is named; several are reported as a count.
     */
    private static String doorLabel(VehicleState state) {
        int count = openDoorCount(state);
        return count == 1 ? DOORS[firstOpenDoor(state)] + " дверь открыта"
                : "Открыто дверей: " + count;
    }

    /**
     * Decoded on the first tires frame and kept for the lifetime of this object.
     */
    private Bitmap tireCar;
    /**
     * Bitmap filtering smooths the car picture when it is scaled into its rectangle.
     */
    private final Paint tireCarPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
}
