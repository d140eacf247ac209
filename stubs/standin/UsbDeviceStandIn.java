/*
 * STAND-IN (not part of the app): a USB wireless-microphone receiver of vendor 13615 for Robolectric runs.
 * It is a HID device (interface class 3, one IN and one OUT endpoint) of a given product id, added to
 * Robolectric's UsbManager with permission. ShadowStandInUsbConnection hands every OUT frame to answer() and
 * returns the queued replies on the IN endpoint. The replies come from a register map that the app's writes
 * change; report() changes a register on the device side and sends the report the device would send.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RuntimeEnvironment;

public class UsbDeviceStandIn {

    public static final int VENDOR_ID = 13615;
    private static final Map<UsbEndpoint, UsbDeviceStandIn> BY_ENDPOINT = new IdentityHashMap<>();
    private static int nextBus = 2;

    public final int productId;
    public final UsbDevice device;
    /** Register map: address (or key) -> 16-bit value. */
    public final Map<Integer, Integer> regs = new ConcurrentHashMap<>();
    /** Every frame the app has sent, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    final List<ShadowStandInUsbConnection> connections = new CopyOnWriteArrayList<>();
    /** A device that never answers (the handshake error path). */
    public boolean silent;
    private final Protocol protocol;

    /** What a device family answers to one frame of the app's. */
    public interface Protocol {
        List<byte[]> answer(UsbDeviceStandIn device, byte[] frame);

        /** A frame the device sends on its own when the app reads and nothing is queued, or null. */
        default byte[] idle(UsbDeviceStandIn device) {
            return null;
        }
    }

    public UsbDeviceStandIn(int productId, Protocol protocol) {
        this.productId = productId;
        this.protocol = protocol;
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{hid});
        String serial = "SN" + productId;
        device = new UsbDevice.Builder("/dev/bus/usb/001/" + nextBus++, VENDOR_ID, productId, 0, 0, 0,
                "Jalvelor", "Receiver " + productId, "1.0", new UsbConfiguration[]{config}, serial,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        synchronized (BY_ENDPOINT) {
            BY_ENDPOINT.put(in, this);
            BY_ENDPOINT.put(out, this);
        }
    }

    /** The stand-in for a model code ("P0KT01", "P0KT02", "P0KT05", "P0KT06") or a product id ("1025", "0x0401"). */
    public static UsbDeviceStandIn of(String model) {
        if (model.startsWith("P0KT")) {
            return FourB.device(model, "Receiver " + model.substring(4));
        }
        return Families.device(Integer.decode(model));
    }

    static UsbDeviceStandIn forEndpoint(UsbEndpoint endpoint) {
        synchronized (BY_ENDPOINT) {
            return BY_ENDPOINT.get(endpoint);
        }
    }

    /** Plugs the device in: listed by UsbManager with permission, and ACTION_USB_DEVICE_ATTACHED is broadcast. */
    public UsbDeviceStandIn attach() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return this;
    }

    /** Every device made so far is gone (UsbManager keeps its list from one run to the next) and stops answering. */
    public static void unplugAll() {
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        synchronized (BY_ENDPOINT) {
            for (UsbDeviceStandIn d : BY_ENDPOINT.values()) {
                d.silent = true;
                shadowOf(usb).removeUsbDevice(d.device);
            }
        }
    }

    /** Unplugs the device: it stops answering and ACTION_USB_DEVICE_DETACHED is broadcast. */
    public void detach() {
        Context app = RuntimeEnvironment.getApplication();
        silent = true;
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    List<byte[]> answer(byte[] frame) {
        received.add(frame);
        return silent ? new ArrayList<>() : protocol.answer(this, frame);
    }

    byte[] idle() {
        return silent ? null : protocol.idle(this);
    }

    /** Sends a frame of the device's own to every open connection. */
    public void push(byte[] frame) {
        for (ShadowStandInUsbConnection c : connections) {
            c.queue(frame);
        }
    }

    /** Frames the app sent whose bytes start with the given prefix. */
    public List<byte[]> sent(int... prefix) {
        List<byte[]> found = new ArrayList<>();
        for (byte[] f : received) {
            boolean match = f.length >= prefix.length;
            for (int i = 0; match && i < prefix.length; i++) {
                match = (f[i] & 0xFF) == prefix[i];
            }
            if (match) found.add(f);
        }
        return found;
    }

    public int reg(int address) {
        return regs.getOrDefault(address, 0);
    }

    /** Stores text two bytes a register, low byte first, from the given address. */
    public void putText(int address, String text, int words) {
        byte[] b = Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), words * 2);
        for (int i = 0; i < words; i++) {
            regs.put(address + i, (b[2 * i] & 0xFF) | (b[2 * i + 1] & 0xFF) << 8);
        }
    }

    static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    /** A 64-byte frame: the given bytes, zero-padded. */
    static byte[] frame64(byte[] b) {
        return Arrays.copyOf(b, 64);
    }

    /** C4 frame: C4, length LE (payload + 7), 00, cmd, payload, checksum LE (negated byte sum). */
    static byte[] c4(int cmd, byte[] payload) {
        byte[] f = new byte[payload.length + 7];
        f[0] = (byte) 0xC4;
        f[1] = (byte) f.length;
        f[2] = (byte) (f.length >> 8);
        f[4] = (byte) cmd;
        System.arraycopy(payload, 0, f, 5, payload.length);
        int sum = 0;
        for (int i = 0; i < f.length - 2; i++) sum += f[i] & 0xFF;
        f[f.length - 2] = (byte) -sum;
        f[f.length - 1] = (byte) (-sum >> 8);
        return f;
    }

    static byte[] le16(int... values) {
        byte[] b = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            b[2 * i] = (byte) values[i];
            b[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return b;
    }
}
