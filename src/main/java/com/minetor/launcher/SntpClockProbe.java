/*
 * Sends one SNTP request over UDP and turns the reply into a DisplayClock.Reference that pairs an
 * estimated wall-clock time with the elapsedRealtime at which the reply arrived. query builds the
 * 48-byte packet and stamps its transmit field with local time plus a random offset, so the echoed
 * originate field can be matched. readReply checks header fields, the echo and timing consistency,
 * then adds half the network delay to the server's transmit time. The helpers read and write
 * 32-bit big-endian words.
 */
package com.minetor.launcher;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;

final class SntpClockProbe {
    private static final int HEADER_BYTES = 48;

    /**
     * 2^32 seconds: one NTP era, and also the scale of the 32-bit fraction field.
     */
    private static final long ERA_SECONDS = 1L << 32;

    private static final long NTP_UNIX_EPOCH_SECONDS = 2_208_988_800L;
    private static final int NTP_PORT = 123;
    private static final int MAX_NETWORK_DELAY_MS = 2000;

    private static final SecureRandom RANDOM = new SecureRandom();

    private SntpClockProbe() {}

    static DisplayClock.Reference query(String server, int timeoutMs) throws IOException {
        if (server == null || server.trim().isEmpty() || timeoutMs <= 0) {
            throw new IOException("Missing SNTP server or timeout");
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress address = InetAddress.getByName(server);
            socket.connect(address, NTP_PORT);
            socket.setSoTimeout(timeoutMs);
            byte[] request = new byte[HEADER_BYTES];
            // With the bit layout readReply decodes, 0x23 is leap 0, version 4 and mode 3
            // (client).
            request[0] = 0x23;
            // The random value stays below 4294967; even at 999 ms the fraction is 4290672328, and
            // adding 4294966 gives 4294967294, still under 2^32, so the word never overflows.
            int originalRequestId = RANDOM.nextInt((int) (ERA_SECONDS / 1000));
            long nowMs = System.currentTimeMillis();
            // floorDiv and floorMod keep milliseconds in 0..999 even for negative times.
            long seconds = Math.floorDiv(nowMs, 1_000L) + NTP_UNIX_EPOCH_SECONDS;
            long milliseconds = Math.floorMod(nowMs, 1_000L);
            // Milliseconds scaled to a 32-bit fraction, e.g. 500 ms gives 500 << 32 / 1000 = 2^31.
            long fraction = milliseconds << 32;
            fraction /= 1_000L;
            putWord(request, 40, seconds);
            putWord(request, 44, fraction + originalRequestId);

            byte[] response = new byte[512];
            DatagramPacket responsePacket = new DatagramPacket(response, response.length);
            DatagramPacket requestPacket =
                    new DatagramPacket(request, request.length, address, NTP_PORT);
            // The monotonic clock brackets send and receive, so wall-clock changes cannot distort
            // the round trip.
            long sentAtElapsed = SystemClock.elapsedRealtime();
            socket.send(requestPacket);
            socket.receive(responsePacket);
            long receivedAtElapsed = SystemClock.elapsedRealtime();
            return readReply(response, responsePacket.getLength(), request,
                    sentAtElapsed, receivedAtElapsed, timeoutMs);
        } catch (SecurityException ex) {
            throw new IOException("SNTP socket unavailable", ex);
        }
    }

    /**
     * Takes explicit timestamps and buffers, so it works on any captured reply without a socket.
     */
    static DisplayClock.Reference readReply(byte[] reply, int length, byte[] request,
            long sentAtElapsed, long receivedAtElapsed, int timeoutMs) throws IOException {
        if (length < HEADER_BYTES || length > reply.length || request.length < HEADER_BYTES) {
            throw new IOException("Incomplete SNTP header");
        }
        int leap = (reply[0] & 0xC0) >>> 6;
        int version = (reply[0] >>> 3) & 0x07;
        int mode = reply[0] & 0x07;
        int stratum = reply[1] & 0xFF;
        // Rejects leap indicator 3, versions other than 3 or 4, any mode but server (4), and
        // stratum 0 or above 15.
        if (leap == 3 || (version != 3 && version != 4) || mode != 4
                || stratum < 1 || stratum > 15) {
            throw new IOException("SNTP peer did not return synchronized server time");
        }
        // The server must echo the request's transmit timestamp (bytes 40-47) as its originate
        // timestamp (bytes 24-31).
        for (int i = 0; i < 8; i++) {
            if (reply[24 + i] != request[40 + i]) {
                throw new IOException("Unmatched SNTP originate timestamp");
            }
        }
        long serverReceiveMs = readUnixMillis(reply, 32);
        long serverTransmitMs = readUnixMillis(reply, 40);
        long roundTripMs = receivedAtElapsed - sentAtElapsed;
        long serverProcessingMs = serverTransmitMs - serverReceiveMs;
        // Server processing may exceed the round trip by at most 1 ms, since the two are measured
        // on different clocks.
        if (sentAtElapsed < 0 || roundTripMs < 0 || roundTripMs > timeoutMs
                || serverProcessingMs < 0 || serverProcessingMs > roundTripMs + 1) {
            throw new IOException("Inconsistent SNTP timestamps");
        }
        long networkDelayMs = Math.max(0, roundTripMs - serverProcessingMs);
        if (networkDelayMs > MAX_NETWORK_DELAY_MS) {
            throw new IOException("Excessive SNTP delay");
        }
        // Example: round trip 120 ms with 20 ms processing gives 100 ms network delay, so arrival
        // is transmit time plus 50 ms.
        long arrivalEstimateMs = serverTransmitMs + networkDelayMs / 2;
        return new DisplayClock.Reference(arrivalEstimateMs, receivedAtElapsed);
    }

    private static long readUnixMillis(byte[] buffer, int offset) throws IOException {
        long seconds = word(buffer, offset);
        long fraction = word(buffer, offset + 4);
        if (seconds == 0 && fraction == 0) {
            throw new IOException("Missing SNTP timestamp");
        }
        // Second counts below 2^31 are read as the next NTP era and gain 2^32.
        if (seconds < (ERA_SECONDS >>> 1)) seconds += ERA_SECONDS;
        long unixSeconds = seconds - NTP_UNIX_EPOCH_SECONDS;
        // The fraction is below 2^32, so multiplying by 1000 fits in a long before shifting back
        // to milliseconds.
        long milliseconds = (fraction * 1_000L) >>> 32;
        return unixSeconds * 1_000L + milliseconds;
    }

    private static long word(byte[] buffer, int offset) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            // Bytes are masked to unsigned, so the result is a 0..2^32-1 big-endian value.
            value = (value << 8) | (buffer[offset + i] & 0xFFL);
        }
        return value;
    }

    /**
     * Writes only the low 32 bits big-endian; higher bits are dropped.
     */
    private static void putWord(byte[] buffer, int offset, long value) {
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) value;
            value >>>= 8;
        }
    }
}
