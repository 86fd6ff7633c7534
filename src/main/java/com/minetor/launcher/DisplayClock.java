/*
 * Decides what time the launcher clock shows. A user minute offset, held within ±60, is added
 * unless the time is negotiated. A Reference pairs a wall-clock reading with elapsed boot time,
 * and matches checks whether the wall clock still agrees with the elapsed time passed since then.
 * restore rebuilds a stored reference only when its boot id and values still fit, and Source
 * lists which time sources allow the offset to be edited.
 */
package com.minetor.launcher;

/** Display-time rules for the launcher clock. */
final class DisplayClock {
    static final int MIN_MINUTES = -60;
    static final int MAX_MINUTES = 60;
    static final String OFFSET_KEY = "clock_offset_minutes";
    /**
     * This is the base allowed drift between wall-clock and elapsed time before a reference stops
     * matching.
     */
    private static final long TOLERANCE_MS = 5_000L;

    private DisplayClock() {}

    /** Applies the clamped minute offset unless the time is negotiated. */
    static long forDisplay(long nowMillis, boolean negotiated, int offsetMinutes) {
        // Out-of-range offsets are clamped, not rejected; for example 90 becomes 60 and adds
        // 3,600,000 ms.
        int clamped = Math.max(MIN_MINUTES, Math.min(MAX_MINUTES, offsetMinutes));
        return negotiated ? nowMillis : nowMillis + clamped * 60_000L;
    }

    /** Relation between wall-clock time and elapsed boot time. */
    static final class Reference {
        final long unixMillis, elapsedMillis;
        final boolean previouslyConfirmed;
        Reference(long unixMillis, long elapsedMillis) {
            this(unixMillis, elapsedMillis, false);
        }
        Reference(long unixMillis, long elapsedMillis, boolean previouslyConfirmed) {
            this.unixMillis = unixMillis;
            this.elapsedMillis = elapsedMillis;
            this.previouslyConfirmed = previouslyConfirmed;
        }
        boolean matches(long currentUnixMillis, long currentElapsedMillis) {
            // The match fails if the elapsed clock now reads less than the stored one, or if the
            // stored values are not usable.
            if (elapsedMillis < 0 || currentElapsedMillis < elapsedMillis || unixMillis <= 0) {
                return false;
            }
            long elapsedDelta = currentElapsedMillis - elapsedMillis;
            long expected = unixMillis + elapsedDelta;
            // A confirmed reference allows 1 extra ms per 10 s elapsed, up to 24 s more. For
            // example, after 100,000,000 ms elapsed the tolerance is 5,000+10,000=15,000 ms, and
            // it stops growing at 29 s in total.
            long tolerance = TOLERANCE_MS + (previouslyConfirmed
                ? Math.min(24_000L, elapsedDelta / 10_000L) : 0L);
            return currentUnixMillis >= expected - tolerance
                && currentUnixMillis <= expected + tolerance;
        }
        Reference withConfirmation(boolean confirmation) {
            // The same instance is returned when the flag is unchanged, so callers can compare by
            // identity to see whether anything changed.
            return confirmation == previouslyConfirmed
                ? this : new Reference(unixMillis, elapsedMillis, confirmation);
        }
        /** Returns null unless the stored reference matches the current boot id and elapsed bound. */
        static Reference restore(String bootId, String storedBootId,
                long unixMillis, long elapsedMillis, boolean confirmed,
                long maximumElapsedMillis) {
            // An empty or null stored id never restores, even if the current id is also empty.
            return bootId == null || bootId.isEmpty()
                    || !bootId.equals(storedBootId)
                    || unixMillis <= 0 || elapsedMillis < 0
                    || elapsedMillis > maximumElapsedMillis
                ? null : new Reference(unixMillis, elapsedMillis, confirmed);
        }
    }

    /** Time sources for the clock. */
    enum Source {
        MANUAL, NTP, BLUETOOTH, GPS;
        /** Bluetooth and GPS time is shown without an offset. */
        boolean permitsOffsetEditing() {
            return this == MANUAL || this == NTP;
        }
    }
}
