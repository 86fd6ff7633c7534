/*
 * Helpers for a newline-terminated ASCII exchange. A random hex challenge is sent, and one reply
 * line is read under length and character limits. parse then checks that the reply echoes the
 * challenge before turning its timestamp into a Sample. The caller supplies the measured
 * round-trip time, and half of it is added to the companion's time.
 */
package com.minetor.launcher;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.UUID;

final class PhoneClockWire {
    static final UUID SERVICE = UUID.fromString("4455f648-263c-4c10-bf2a-673a5cf816bf");
    static final long MAX_RTT_MS = 5_000L;
    private static final int MAX_LINE = 160;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    static final class Sample {
        final long utcAtReceipt;
        final String zone;

        Sample(long utcAtReceipt, String zone) {
            this.utcAtReceipt = utcAtReceipt;
            this.zone = zone;
        }
    }

    /**
     * 16 random bytes become 32 lowercase hex characters, high nibble first; the byte 0xa7 gives
     * "a7".
     */
    static String challenge(SecureRandom random) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        char[] out = new char[32];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            out[i * 2] = HEX[value >>> 4];
            out[i * 2 + 1] = HEX[value & 0x0f];
        }
        return new String(out);
    }

    static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes("US-ASCII"));
        out.flush();
    }

    /**
     * Returns the line without its newline. The length check runs before each append, so 160
     * printable characters are accepted and a 161st throws. Any control byte, including '\r', also
     * throws.
     */
    static String read(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int value;
        while ((value = in.read()) >= 0) {
            if (value == '\n') return line.toString();
            if (line.length() == MAX_LINE || value < 0x20 || value > 0x7e) {
                throw new IOException("Invalid Bluetooth time frame");
            }
            line.append((char) value);
        }
        // Reaching end of stream before a newline is an error even when characters were already
        // read.
        throw new EOFException("Incomplete Bluetooth time frame");
    }

    static Sample parse(String line, String expectedChallenge, long roundTripMs) throws IOException {
        // The -1 limit keeps trailing empty fields, so a trailing space produces six parts and
        // fails the length check.
        String[] part = line.split(" ", -1);
        if (roundTripMs < 0 || roundTripMs > MAX_RTT_MS || part.length != 5
                || !"WELT1".equals(part[0]) || !"TIME".equals(part[1])
                || !expectedChallenge.equals(part[2]) || !part[3].matches("[0-9]{13}")
                || !part[4].matches("[A-Za-z0-9_+./-]{1,64}")) {
            throw new IOException("Invalid or stale Bluetooth time response");
        }
        long companionUtc = Long.parseLong(part[3]);
        // Treats the companion's stamp as taken halfway through the round trip. A 300 ms round
        // trip adds 150, and because of integer division 301 also adds 150.
        return new Sample(companionUtc + roundTripMs / 2, part[4]);
    }

    private PhoneClockWire() {}
}
