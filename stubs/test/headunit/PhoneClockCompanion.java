/*
 * Stand-in for the paired phone running the «Часы WELT» companion app, which tells the head unit
 * its time over Bluetooth RFCOMM. pair() makes the phone known to the head unit's Bluetooth as
 * Robolectric models it (adapter on, the phone bonded at its address) and takes the RFCOMM socket
 * that Robolectric's shadows hand out for the clock service (ShadowBluetoothDevice gives every
 * createRfcommSocketToServiceRecord the same socket, so it is the one the head unit connects).
 * On it the companion reads "WELT1 GET <nonce>" and, for a well-formed request, answers
 * "WELT1 TIME <nonce> <its clock in Unix ms> <its zone>"; then it reads the head unit's
 * "WELT1 OK <nonce>" or "WELT1 ERROR <nonce>" and keeps it. Its clock is the machine's
 * System.currentTimeMillis. It waits at most 20 s for each line, and ends after one exchange.
 */
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothSocket;

public final class PhoneClockCompanion implements AutoCloseable {
    private static final UUID SERVICE = UUID.fromString("4455f648-263c-4c10-bf2a-673a5cf816bf");
    private static final long LINE_WAIT_MS = 20_000L;
    private final String zone;
    private final InputStream fromHeadUnit;
    private final OutputStream toHeadUnit;
    private final Thread thread;
    private volatile String acknowledgement;

    private PhoneClockCompanion(BluetoothSocket socket, String zone) {
        this.zone = zone;
        ShadowBluetoothSocket link = shadowOf(socket);
        fromHeadUnit = link.getOutputStreamSink();
        toHeadUnit = link.getInputStreamFeeder();
        thread = new Thread(this::exchange, "PhoneClockCompanion");
        thread.setDaemon(true);
    }

    /** Pairs the phone at address (upper-case "AA:BB:…") and starts the companion. */
    public static PhoneClockCompanion pair(String address, String zone) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice phone = adapter.getRemoteDevice(address);
        shadowOf(phone).setBondState(BluetoothDevice.BOND_BONDED);
        PhoneClockCompanion companion = new PhoneClockCompanion(
                phone.createRfcommSocketToServiceRecord(SERVICE), zone);
        companion.thread.start();
        return companion;
    }

    /** The head unit's last line ("WELT1 OK <nonce>" or "WELT1 ERROR <nonce>"), or null. */
    public String acknowledgement() {
        return acknowledgement;
    }

    private void exchange() {
        try {
            String[] request = readLine().split(" ", -1);
            if (request.length != 3 || !"WELT1".equals(request[0]) || !"GET".equals(request[1])
                    || !request[2].matches("[0-9a-f]{32}")) return;
            String nonce = request[2];
            send("WELT1 TIME " + nonce + " " + System.currentTimeMillis() + " " + zone);
            String answer = readLine();
            if (answer.equals("WELT1 OK " + nonce) || answer.equals("WELT1 ERROR " + nonce)) {
                acknowledgement = answer;
            }
        } catch (IOException | InterruptedException ignored) {
            // The link is gone or the head unit went quiet: the exchange ends.
        }
    }

    private String readLine() throws IOException, InterruptedException {
        StringBuilder line = new StringBuilder();
        long giveUpAt = System.currentTimeMillis() + LINE_WAIT_MS;
        while (System.currentTimeMillis() < giveUpAt) {
            if (fromHeadUnit.available() == 0) {
                Thread.sleep(5);
                continue;
            }
            int value = fromHeadUnit.read();
            if (value == '\n') return line.toString();
            line.append((char) value);
        }
        throw new IOException("No line from the head unit");
    }

    private void send(String line) throws IOException {
        toHeadUnit.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        toHeadUnit.flush();
    }

    @Override
    public void close() throws InterruptedException {
        thread.interrupt();
        thread.join(2_000L);
    }
}
