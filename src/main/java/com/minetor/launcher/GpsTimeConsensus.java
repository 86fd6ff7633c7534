/*
 * Screens raw GPS timestamps before the clock logic uses them. rmcUtc turns an NMEA RMC sentence
 * into UTC milliseconds, and accept passes a sample only when its spacing agrees with the previous
 * sample. Each instance keeps the last sample it saw, so each source needs its own instance, and
 * reset starts a new sequence. The first sample after construction or reset is always refused and
 * serves only as the baseline.
 */
package com.minetor.launcher;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

final class GpsTimeConsensus {
    private static final long MAX_SAMPLE_AGE_MS = 5_000L;
    private static final long EARLIEST_UTC_MS = 1_577_836_800_000L;
    private static final long LATEST_UTC_MS = 2_147_483_646_999L;
    private static final long MIN_SAMPLE_SPACING_MS = 250L;
    private static final long MAX_SAMPLE_SPACING_MS = 5_000L;
    private static final long MAX_CADENCE_ERROR_MS = 500L;
    /**
     * Talker prefixes accepted before "RMC".
     */
    private static final String[] RMC_HEADERS = {"GPRMC", "GNRMC", "GLRMC", "GARMC", "GBRMC", "BDRMC", "GQRMC"};
    /**
     * TIME is hhmmss with an optional fraction of one to nine digits, and DATE is ddmmyy.
     */
    private static final Pattern TIME = Pattern.compile("[0-9]{6}(\\.[0-9]{1,9})?");
    private static final Pattern DATE = Pattern.compile("[0-9]{6}");
    private long previousUtc = -1L;
    private long previousElapsed;

    boolean accept(long utcMillis, long elapsedRealtimeMillis, long now, long listeningSince) {
        // Rejections here leave the baseline unchanged; a repeated UTC value or a non-increasing
        // elapsed time is refused.
        if (utcMillis < EARLIEST_UTC_MS || utcMillis > LATEST_UTC_MS
                || elapsedRealtimeMillis < listeningSince || elapsedRealtimeMillis > now
                || now - elapsedRealtimeMillis > MAX_SAMPLE_AGE_MS
                || utcMillis == previousUtc || previousUtc >= 0L
                && elapsedRealtimeMillis <= previousElapsed) return false;
        long elapsedDelta = elapsedRealtimeMillis - previousElapsed;
        long utcDelta = utcMillis - previousUtc;
        // Example: a previous sample of utc 1000 at elapsed 5000 and a new one of utc 2000 at
        // elapsed 6020 give deltas of 1000 and 1020. They differ by 20, and the spacing is within
        // range, so the sample is valid.
        boolean valid = previousUtc >= 0L
                && elapsedDelta >= MIN_SAMPLE_SPACING_MS
                && elapsedDelta <= MAX_SAMPLE_SPACING_MS
                && utcDelta > 0L && Math.abs(utcDelta - elapsedDelta) <= MAX_CADENCE_ERROR_MS;
        // The baseline advances even when the sample is not valid, so the next sample is compared
        // with this one.
        previousUtc = utcMillis;
        previousElapsed = elapsedRealtimeMillis;
        return valid;
    }

    /**
     * previousElapsed is left as it is, because every use of it is gated on previousUtc being
     * non-negative.
     */
    void reset() { previousUtc = -1L; }

    static long rmcUtc(String sentence) {
        // Over-long input is refused before trimming.
        if (sentence == null || sentence.length() > 160) return -1L;
        String line = sentence.trim();
        int star = line.indexOf('*');
        // The expected layout is '$', a five-character header, a comma at index 6, and '*'
        // followed by exactly two checksum characters at the end.
        if (line.length() < 12 || line.charAt(0) != '$' || line.charAt(6) != ','
                || star != line.length() - 3 || !isRmc(line.substring(1, 6))
                || !checksumMatches(line, star)) return -1L;
        // The -1 limit keeps trailing empty fields, so field indices stay fixed.
        String[] fields = line.substring(1, star).split(",", -1);
        // Field 2 is the status and must be "A"; field 1 is the time and field 9 the date.
        if (fields.length < 10 || !"A".equals(fields[2]) || !TIME.matcher(fields[1]).matches()
                || !DATE.matcher(fields[9]).matches()) return -1L;
        // A mode field at index 12 may be empty, but otherwise it must be one letter from ADFRP.
        if (fields.length > 12 && !fields[12].isEmpty()
                && (fields[12].length() != 1 || "ADFRP".indexOf(fields[12].charAt(0)) < 0)) return -1L;
        String time = fields[1];
        String date = fields[9];
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.setLenient(false);
        calendar.clear();
        // The two-digit year is placed in the 2000s, and the month is made zero-based for
        // Calendar.
        calendar.set(2000 + Integer.parseInt(date.substring(4, 6)),
                Integer.parseInt(date.substring(2, 4)) - 1,
                Integer.parseInt(date.substring(0, 2)),
                Integer.parseInt(time.substring(0, 2)),
                Integer.parseInt(time.substring(2, 4)),
                Integer.parseInt(time.substring(4, 6)));
        if (time.length() > 6)
            calendar.set(Calendar.MILLISECOND, Integer.parseInt((time.substring(7) + "000").substring(0, 3)));
        try {
            // The non-lenient calendar throws here on impossible fields such as month 13, and that
            // case returns -1.
            long value = calendar.getTimeInMillis();
            return value >= EARLIEST_UTC_MS && value <= LATEST_UTC_MS ? value : -1L;
        } catch (IllegalArgumentException ignored) { return -1L; }
    }

    private static boolean isRmc(String value) {
        for (String validHeader : RMC_HEADERS) if (validHeader.equals(value)) return true;
        return false;
    }

    private static boolean checksumMatches(String line, int star) {
        // The two hex digits after '*' must equal the XOR of every character between '$' and '*';
        // any non-printable character fails the check.
        int expected = Character.digit(line.charAt(star + 1), 16);
        int lower = Character.digit(line.charAt(star + 2), 16);
        if (expected < 0 || lower < 0) return false;
        expected = (expected << 4) | lower;
        int calculated = 0;
        for (int index = 1; index < star; ++index) {
            char value = line.charAt(index);
            if (value < 32 || value > 126) return false;
            calculated ^= value;
        }
        return calculated == expected;
    }
}
