/*
 * STAND-IN (not part of the app): Robolectric's UsbDeviceConnection with a working IN endpoint. An OUT transfer
 * goes to the UsbDeviceStandIn that owns the endpoint, whose replies are queued for this connection alone; an IN
 * transfer returns the next queued 64-byte frame, else the device's own idle frame, else -1 (nothing to read).
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowStandInUsbConnection extends ShadowUsbDeviceConnection {

    private final ConcurrentLinkedQueue<byte[]> replies = new ConcurrentLinkedQueue<>();

    void queue(byte[] frame) {
        replies.add(UsbDeviceStandIn.frame64(frame));
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbDeviceStandIn device = UsbDeviceStandIn.forEndpoint(endpoint);
        if (device == null) return -1;
        if (!device.connections.contains(this)) device.connections.add(this);
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            for (byte[] reply : device.answer(Arrays.copyOfRange(buffer, offset, offset + length))) {
                queue(reply);
            }
            return length;
        }
        byte[] frame = replies.poll();
        if (frame == null) frame = device.idle();
        if (frame == null) return -1;
        int n = Math.min(length, frame.length);
        System.arraycopy(frame, 0, buffer, offset, n);
        return n;
    }
}
