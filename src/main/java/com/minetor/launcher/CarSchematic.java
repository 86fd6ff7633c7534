/*
 * Draws a top-down car, plus an optional column of two charge sockets, onto a Canvas, scaled to
 * fit and centred in a given frame. The public draw entry sets up the fit transform. It then hands
 * off to one Painter, which reuses a single Paint and Path for every shape and draws beams,
 * wheels, body, lamps, glass, an optional sunroof, four doors and the sockets in that order, so
 * later shapes cover earlier ones. State values are nullable: true lights or opens a part and
 * false draws it idle. For doors, sockets and the sunroof, null (or a null VehicleState) gets its
 * own muted look, while lamps treat null as off. Every transform sits inside a save/restore pair,
 * so the caller's canvas matrix is left as it was.
 */
package com.minetor.launcher;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.minetor.launcher.vehicle.VehicleState;

/** Top-down car schematic drawn from the vehicle state. */
public final class CarSchematic {
    /**
     * Opaque ARGB colours shared by all parts: AMBER marks open flaps and doors, MINT marks low
     * beam, side lights and a plugged connector, and MUTED marks unknown state and labels.
     */
    private static final int BODY = 0xFF597486;
    private static final int EDGE = 0xFF94ACBA;
    private static final int GLASS = 0xFF1E3948;
    private static final int MINT = 0xFF71E2C3;
    private static final int AMBER = 0xFFFFC17B;
    private static final int HIGH_BEAM = 0xFF85BEFF;
    private static final int DARK = 0xFF0B1721;
    private static final int MUTED = 0xFF536B7C;
    private static final int OPEN_FILL = 0xFF88613D;

    private CarSchematic() {}

    public static void draw(Canvas canvas, RectF frame, VehicleState s) {
        draw(canvas, frame, s, true);
    }

    public static void draw(Canvas canvas, RectF frame, VehicleState s, boolean includeChargeSockets) {
        // A zero-size or negative frame draws nothing, but a null state is still drawn, with every
        // part in its unknown or off look.
        if (canvas == null || frame == null || frame.width() <= 0f || frame.height() <= 0f) return;
        // The virtual box is 200 units wide for the car alone and 240 with sockets, because
        // sockets centred at x=218 with half-width 15 reach x=233. For example, a 480x240 frame
        // with sockets gives scale min(2,1)=1, so the 240-wide drawing is shifted 120 units right
        // to centre it.
        float vw = includeChargeSockets ? 240f : 200f, vh = 240f;
        float scale = Math.min(frame.width() / vw, frame.height() / vh);
        // This outer save pairs with the final restore and undoes the fit transform.
        canvas.save();
        canvas.translate(frame.left + (frame.width() - vw * scale) / 2f, frame.top + (frame.height() - vh * scale) / 2f);
        canvas.scale(scale, scale);
        Painter p = new Painter(canvas);
        canvas.save();
        // The car is moved down 12 units so that high-beam rays, which reach y=-8, land at y=4
        // inside the box; the sockets are drawn after the restore and so do not get this shift.
        canvas.translate(0f, 12f);
        p.car(s);
        canvas.restore();
        if (includeChargeSockets) {
            // Index 0 is the upper, fast (DC) socket and index 1 the lower (AC) one, so both
            // arrays need at least two entries.
            if (s != null) {
                p.socket(218, 59, s.chargePortsOpen[0], s.connectorsPresent[0], true);
                p.socket(218, 143, s.chargePortsOpen[1], s.connectorsPresent[1], false);
            } else {
                p.socket(218, 59, null, null, true);
                p.socket(218, 143, null, null, false);
            }
            // The socket helpers leave the Paint in stroke mode, so fill mode is set again here
            // before the labels are drawn.
            p.fill(MUTED);
            p.paint.setTextSize(12f);
            canvas.drawText("DC", 209, 34, p.paint);
            canvas.drawText("AC", 209, 118, p.paint);
        }
        canvas.restore();
    }

    /**
     * Every helper sets colour and style on the shared Paint before it draws, so helpers can be
     * called in any order; each new shape resets the shared Path first.
     */
    private static final class Painter {
        final Canvas canvas;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        Painter(Canvas canvas) {
            this.canvas = canvas;
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        void fill(int color) { paint.setColor(color); paint.setStyle(Paint.Style.FILL); }
        void stroke(int color, float width) { paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width); }
        void round(float l, float t, float r, float b, float radius, int color) {
            fill(color); canvas.drawRoundRect(new RectF(l, t, r, b), radius, radius, paint);
        }
        void outline(float l, float t, float r, float b, float radius, int color, float width) {
            stroke(color, width); canvas.drawRoundRect(new RectF(l, t, r, b), radius, radius, paint);
        }
        void line(float x1, float y1, float x2, float y2, int color, float width) {
            stroke(color, width); canvas.drawLine(x1, y1, x2, y2, paint);
        }
        void circle(float cx, float cy, float radius, int color) {
            fill(color); canvas.drawCircle(cx, cy, radius, paint);
        }
        /**
         * Drawing order matters: beams go under the body so their bases are hidden, wheels go
         * under the body outline, and doors are drawn last over their dark openings.
         */
        void car(VehicleState s) {
            Boolean markers = s == null ? null : s.positionLightsOn;
            Boolean low = s == null ? null : s.lowBeamOn;
            Boolean high = s == null ? null : s.highBeamOn;
            beams(Boolean.TRUE.equals(low), Boolean.TRUE.equals(high));
            round(51, 54, 63, 88, 5, DARK);
            round(137, 54, 149, 88, 5, DARK);
            round(51, 145, 63, 181, 5, DARK);
            round(137, 145, 149, 181, 5, DARK);
            path.reset();
            path.moveTo(90, 20); path.cubicTo(70, 20, 61, 28, 60, 48); path.lineTo(57, 167);
            path.cubicTo(57, 190, 69, 202, 90, 202); path.lineTo(110, 202);
            path.cubicTo(131, 202, 143, 190, 143, 167); path.lineTo(140, 48);
            path.cubicTo(139, 28, 130, 20, 110, 20); path.close();
            fill(BODY); canvas.drawPath(path, paint); stroke(EDGE, 2); canvas.drawPath(path, paint);
            line(75, 34, 125, 34, 0xFF718D9E, 2); line(70, 58, 130, 58, 0xFF496576, 1.5f);
            // High beam takes priority, so with both beams on the headlamps show HIGH_BEAM and not
            // MINT.
            int headColor = Boolean.TRUE.equals(high) ? HIGH_BEAM : Boolean.TRUE.equals(low) ? MINT : 0xFF718997;
            round(65, 34, 76, 39, 2, headColor); round(124, 34, 135, 39, 2, headColor);
            int markerColor = Boolean.TRUE.equals(markers) ? 0xFFFF9290 : 0xFF754F5B;
            round(67, 190, 80, 194, 2, markerColor); round(120, 190, 133, 194, 2, markerColor);
            if (Boolean.TRUE.equals(markers)) {
                line(63, 38, 63, 46, MINT, 3); line(137, 38, 137, 46, MINT, 3);
                line(65, 186, 65, 191, 0xFFFF9290, 2.5f); line(135, 186, 135, 191, 0xFFFF9290, 2.5f);
            }
            path.reset(); path.moveTo(73, 65); path.lineTo(127, 65); path.lineTo(133, 90); path.lineTo(67, 90); path.close();
            fill(GLASS); canvas.drawPath(path, paint);
            line(78, 70, 122, 70, 0xFF365767, 2); round(71, 94, 129, 149, 11, 0xFF698696);
            // Without a sunroof, the plain roof panel drawn just before stays visible.
            if (s != null && s.equipment != null && s.equipment.hasSunroof) sunroof(s.sunroofRaw);
            path.reset(); path.moveTo(70, 154); path.lineTo(130, 154); path.lineTo(127, 176); path.lineTo(73, 176); path.close();
            fill(GLASS); canvas.drawPath(path, paint);
            // Dark door openings are painted before the doors, so a door rotated open shows the
            // gap behind it.
            round(58, 84, 69, 126, 3, DARK); round(131, 84, 142, 126, 3, DARK);
            round(58, 129, 69, 171, 3, DARK); round(131, 129, 142, 171, 3, DARK);
            // Door indices go by position: hinge x 60 is the left side and 140 the right, top 84
            // the front and 129 the rear. This means doorsOpen needs at least four entries.
            door(60, 84, true, doorState(s, 0));
            door(140, 84, false, doorState(s, 1));
            door(60, 129, true, doorState(s, 2));
            door(140, 129, false, doorState(s, 3));
            round(50, 78, 59, 84, 3, MUTED); round(141, 78, 150, 84, 3, MUTED);
            line(72, 181, 128, 181, MUTED, 1.2f);
        }
        Boolean doorState(VehicleState s, int index) { return s == null ? null : s.doorsOpen[index]; }
        /**
         * Side 0 is the left lamp at x=70, with dir -1 so its cone leans outward. The low beam is
         * a translucent cone tilted 19 units sideways, and the high beam is a wider upright cone
         * up to y=-8. For example, the left low-beam cone's far edge spans x 60-9=51±9, from 42 to
         * 60.
         */
        void beams(boolean low, boolean high) {
            for (int side = 0; side < 2; side++) {
                float x = side == 0 ? 70 : 130, dir = side == 0 ? -1 : 1;
                if (low) {
                    path.reset(); path.moveTo(x - 4, 35); path.lineTo(x + 4, 35);
                    path.lineTo(x + 19 * dir + 9, 3); path.lineTo(x + 19 * dir - 9, 3); path.close();
                    fill(0x2471E2C3); canvas.drawPath(path, paint);
                    for (int i = 0; i < 3; i++) line(x + (i - 1) * 5, 29, x + (i - 1) * 5 + 15 * dir, 5, MINT, 1.8f);
                }
                if (high) {
                    path.reset(); path.moveTo(x - 5, 35); path.lineTo(x + 5, 35); path.lineTo(x + 10, -8); path.lineTo(x - 10, -8); path.close();
                    fill(0x2485BEFF); canvas.drawPath(path, paint);
                    for (int i = 0; i < 3; i++) line(x + (i - 1) * 6, 28, x + (i - 1) * 6, -7, HIGH_BEAM, 2f);
                }
            }
        }
        void sunroof(Integer raw) {
            // Only raw values 0 through 6 are drawn as a state; null or any other value gives the
            // muted frame with three dashes and returns early.
            boolean known = raw != null && raw >= 0 && raw <= 6;
            // The cases chosen here are: 3 is the shade look, 0 to 2 the tilted look, and 4 to 6
            // the split-panel look; 2 and 4 also get the amber dot. For example, raw 2 is both
            // tilted and dotted.
            boolean shade = known && raw == 3;
            boolean tilted = known && raw <= 2;
            boolean raised = known && (raw == 2 || raw == 4);
            // The frame uses EDGE for the shade case and AMBER for every other known value; the
            // MUTED branch is only used by the unknown path, which returns first.
            int frameColor = shade ? EDGE : known ? AMBER : MUTED;
            round(77, 99, 123, 144, 6, 0xFF4A6575);
            round(80, 102, 120, 141, 4, DARK);
            line(77, 106, 77, 138, 0xFF829AA8, 1.1f);
            line(123, 106, 123, 138, 0xFF829AA8, 1.1f);
            if (!known) {
                for (int i = 0; i < 3; i++) line(87 + i * 10, 121, 91 + i * 10, 121, MUTED, 2f);
                return;
            }
            if (raised) circle(124, 100, 2.2f, AMBER);
            if (shade) {
                round(81, 103, 119, 140, 4, GLASS); outline(81, 103, 119, 140, 4, frameColor, 1.4f);
                line(86, 108, 112, 108, 0xFF426474, 1.5f);
            } else if (tilted) {
                path.reset(); path.moveTo(81, 103); path.lineTo(119, 103); path.lineTo(122, 133); path.lineTo(78, 133); path.close();
                fill(GLASS); canvas.drawPath(path, paint); stroke(frameColor, 1.7f); canvas.drawPath(path, paint);
                line(80, 135, 82, 140, frameColor, 1.5f); line(120, 135, 118, 140, frameColor, 1.5f);
                line(84, 140, 116, 140, 0xFF344D5C, 1.3f); line(86, 108, 112, 108, 0xFF426474, 1.5f);
            } else {
                // Value 6 moves the split down to y=132, which shrinks the lower glass panel; 4
                // and 5 split at y=117.
                float splitY = raw == 6 ? 132 : 117;
                outline(81, 103, 119, splitY - 3, 3, frameColor, 1.6f);
                round(80, splitY, 120, 146, 4, GLASS); outline(80, splitY, 120, 146, 4, frameColor, 1.6f);
                line(85, splitY + 4, 115, splitY + 4, 0xFF426474, 1.5f);
            }
        }
        /**
         * The door outline is mirrored by dir so both doors have the same shape. An open door is
         * rotated 64 degrees about its hinge point, which swings its free end outward from the
         * body, for example about 36 units left for the left door. The hinge dot is drawn after
         * the restore, so it stays at the unrotated hinge.
         */
        void door(float hinge, float top, boolean left, Boolean open) {
            boolean isOpen = Boolean.TRUE.equals(open);
            float dir = left ? 1 : -1;
            canvas.save();
            if (isOpen) canvas.rotate(left ? 64 : -64, hinge, top);
            path.reset(); path.moveTo(hinge, top); path.lineTo(hinge + 9 * dir, top + 4); path.lineTo(hinge + 10 * dir, top + 34);
            path.lineTo(hinge + 2 * dir, top + 40); path.lineTo(hinge - 3 * dir, top + 35); path.lineTo(hinge - 3 * dir, top + 7); path.close();
            // There are three looks: open is OPEN_FILL with a thick amber edge, null is a dark
            // fill with a muted edge, and closed is BODY with EDGE.
            fill(isOpen ? OPEN_FILL : open == null ? 0xFF425967 : BODY); canvas.drawPath(path, paint);
            stroke(isOpen ? AMBER : open == null ? MUTED : EDGE, isOpen ? 2.7f : 1.2f); canvas.drawPath(path, paint);
            line(hinge + 5 * dir, top + 9, hinge + 5 * dir, top + 26, isOpen ? 0xFFF2C58F : GLASS, isOpen ? 3 : 2.5f);
            line(hinge + 2 * dir, top + 31, hinge + 5 * dir, top + 31, isOpen ? AMBER : EDGE, 1.6f);
            canvas.restore();
            if (isOpen) circle(hinge, top, 2.3f, AMBER);
        }
        /**
         * The socket box is 30x36 units centred on (cx, cy). The accent colour goes by priority:
         * plugged first, then open flap, then muted. So a plugged socket with its flap also open
         * is outlined in MINT.
         */
        void socket(float cx, float cy, Boolean open, Boolean connected, boolean fast) {
            boolean plugged = Boolean.TRUE.equals(connected);
            boolean flapOpen = Boolean.TRUE.equals(open);
            int accent = plugged ? MINT : flapOpen ? AMBER : MUTED;
            float l = cx - 15, t = cy - 18, r = cx + 15, b = cy + 18;
            round(l, t, r, b, 7, DARK); outline(l, t, r, b, 7, accent, 1.6f);
            // A closed cover is drawn only when the flap is neither open nor plugged, and an
            // unknown flap gets a darker cover than a known closed one.
            if (!flapOpen && !plugged) round(cx - 11, cy - 14, cx + 11, cy + 14, 4, open == null ? 0xFF263744 : 0xFF3C5160);
            // The symbol is drawn in EDGE only when the flap is known closed and nothing is
            // plugged; in every other case it follows the accent.
            int symbol = plugged || flapOpen || open == null ? accent : EDGE;
            if (fast) fastSymbol(cx, cy, symbol); else slowSymbol(cx, cy, symbol);
            if (flapOpen) {
                // The open flap is drawn hinged on the left side of the box and reaching 26 units
                // left of the centre, into the gap between the car and the socket.
                path.reset(); path.moveTo(l, cy - 15); path.lineTo(l, cy + 15); path.lineTo(cx - 26, cy + 8); path.lineTo(cx - 26, cy - 19); path.close();
                fill(OPEN_FILL); canvas.drawPath(path, paint); stroke(AMBER, 1.8f); canvas.drawPath(path, paint);
                line(l, cy - 12, l, cy + 12, AMBER, 2.3f);
            }
            if (plugged) {
                round(cx - 6, cy + 1, cx + 6, cy + 13, 3, MINT);
                // The cable curves down and to the right, ending 34 units below the centre.
                path.reset(); path.moveTo(cx, cy + 13); path.cubicTo(cx, cy + 27, cx + 14, cy + 21, cx + 14, cy + 34);
                stroke(MINT, 3); canvas.drawPath(path, paint);
            }
        }
        void fastSymbol(float cx, float cy, int color) {
            outline(cx - 8, cy - 12, cx + 5, cy + 11, 2, color, 1.6f); line(cx - 11, cy + 12, cx + 8, cy + 12, color, 1.8f);
            path.reset(); path.moveTo(cx, cy - 9); path.lineTo(cx - 5, cy); path.lineTo(cx - 1, cy); path.lineTo(cx - 4, cy + 8); path.lineTo(cx + 2, cy - 2); path.lineTo(cx - 2, cy - 2); path.close();
            fill(color); canvas.drawPath(path, paint); path.reset(); path.moveTo(cx + 5, cy - 7); path.lineTo(cx + 10, cy - 3); path.lineTo(cx + 10, cy + 6); path.cubicTo(cx + 10, cy + 10, cx + 6, cy + 10, cx + 6, cy + 6); stroke(color, 1.8f); canvas.drawPath(path, paint);
        }
        void slowSymbol(float cx, float cy, int color) {
            path.reset(); path.moveTo(cx - 9, cy - 11); path.cubicTo(cx - 6, cy - 17, cx - 3, cy - 5, cx, cy - 11); path.cubicTo(cx + 3, cy - 17, cx + 6, cy - 5, cx + 9, cy - 11); stroke(color, 1.8f); canvas.drawPath(path, paint);
            line(cx - 4, cy - 4, cx - 4, cy, color, 2.2f); line(cx + 4, cy - 4, cx + 4, cy, color, 2.2f); round(cx - 7, cy, cx + 7, cy + 8, 3, color); line(cx, cy + 8, cx, cy + 13, color, 2.5f);
        }
    }
}
