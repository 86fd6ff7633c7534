/*
 * Stand-in for the network time server that the head unit's "ntp_server" setting names: an SNTP
 * server on 127.0.0.1, UDP port 123 (the launcher's fixed port; binding it needs root, as CI runs).
 * It answers each client request (mode 3, version 1 to 4) from its own clock, the machine's
 * System.currentTimeMillis: leap 0, the client's version, mode 4, stratum 1 with reference "LOCL",
 * the request's transmit time echoed as originate, and its receive and transmit times. Under
 * Robolectric the client's elapsed clock stands still during the exchange, so it measures a 0 ms
 * round trip; the server stamps receive and transmit from one reading to stay within that. Other
 * packets get no answer. It serves until closed, and stops by itself after a minute.
 */
package headunit;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public final class SntpServer implements AutoCloseable {
    private static final int PORT = 123, HEADER_BYTES = 48;
    private static final long NTP_UNIX_EPOCH_SECONDS = 2_208_988_800L, LIFETIME_MS = 60_000L;
    private final DatagramSocket socket;
    private final Thread thread;
    private volatile boolean closed;

    private SntpServer() throws IOException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        socket.setSoTimeout(200);
        thread = new Thread(this::serve, "SntpServer");
        thread.setDaemon(true);
    }

    /** Binds 127.0.0.1:123 and starts answering. */
    public static SntpServer start() throws IOException {
        SntpServer server = new SntpServer();
        server.thread.start();
        return server;
    }

    private void serve() {
        long stopAt = System.currentTimeMillis() + LIFETIME_MS;
        byte[] buffer = new byte[512];
        while (!closed && System.currentTimeMillis() < stopAt) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(request);
                byte[] reply = answer(buffer, request.getLength(), System.currentTimeMillis());
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                }
            } catch (SocketTimeoutException ignored) {
                // Looks at the stop conditions again.
            } catch (IOException e) {
                break;
            }
        }
        socket.close();
    }

    private static byte[] answer(byte[] request, int length, long nowMillis) {
        int version = (request[0] >>> 3) & 0x07;
        if (length < HEADER_BYTES || (request[0] & 0x07) != 3 || version < 1 || version > 4) {
            return null;
        }
        byte[] reply = new byte[HEADER_BYTES];
        reply[0] = (byte) (version << 3 | 4);
        reply[1] = 1;
        reply[2] = request[2];
        // Precision 2^-10 s, about the millisecond of the clock it reads.
        reply[3] = (byte) -10;
        reply[12] = 'L'; reply[13] = 'O'; reply[14] = 'C'; reply[15] = 'L';
        putTimestamp(reply, 16, nowMillis);
        System.arraycopy(request, 40, reply, 24, 8);
        putTimestamp(reply, 32, nowMillis);
        putTimestamp(reply, 40, nowMillis);
        return reply;
    }

    /** NTP seconds and a 32-bit fraction, rounded up so that reading back gives the same ms. */
    private static void putTimestamp(byte[] buffer, int offset, long unixMillis) {
        long seconds = Math.floorDiv(unixMillis, 1000L) + NTP_UNIX_EPOCH_SECONDS;
        long fraction = ((Math.floorMod(unixMillis, 1000L) << 32) + 999L) / 1000L;
        putWord(buffer, offset, seconds);
        putWord(buffer, offset + 4, fraction);
    }

    private static void putWord(byte[] buffer, int offset, long value) {
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    @Override
    public void close() throws InterruptedException {
        closed = true;
        thread.join(2_000L);
    }
}
