/*
 * STAND-IN (not part of the app): the KSD protocol of the WM650 (0x0401-0x0403) and WM622 (0x0407/0x0408)
 * receivers: frames [header, command, content], header 0x55 for the WM622 and 0x56 otherwise.
 * Register map: key = command/tag, value = the three bytes that follow the tag in a record, low byte first
 * (versions [maj, min, patch], power [percent], settings [0, value, extra]). A read (content byte 0 = 0) answers
 * [header, cmd, record bytes]; a write (content [1, v, w]) stores [0, v, w] and answers [header, cmd, 2, v, w].
 * 50/48 answer the item list; 23 the transmitter state (register 0x17); 1 is a factory reset. The firmware
 * exchange: 55 55 t -> 55 02 01 (accept), then 55 70 offset count (big-endian 4 bytes each) requests until the
 * image (size in register IMAGE_SIZE) has come in 0x41-led 63-byte chunks, then 55 01 01. Register 21 set = the
 * device streams type-21 level frames with that level.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

/** KSD: the reply repeats the command with the value the device holds for it. */
public class Ksd implements UsbDeviceStandIn.Protocol {
    /** Size of the firmware image the device takes; bytes received so far; byte sum of what came in. */
    public static final int IMAGE_SIZE = 0x5500, IMAGE_RECEIVED = 0x5501, IMAGE_SUM = 0x5502;
    /** Bytes the device asks for in one 55 70 request. */
    public static final int CHUNK = 1008;
    private static final int[] ITEMS = {2, 3, 4, 5, 6, 7, 19, 20, 18, 12, 46, 47, 10, 24, 51};
    private static final int[] DEFAULTS = {0x000001, 0x000001, 0x000001, 80, 80, 80, 0x0100, 0x0100, 0x0A00,
            0x0700, 0x0200, 0x0100, 0x0200, 0x0200, 0x0000};
    private int requestOffset, requestLeft;

    static void defaults(UsbDeviceStandIn d, boolean reset) {
        boolean wm622 = d.productId == 0x0407 || d.productId == 0x0408;
        for (int i = 0; i < ITEMS.length; i++) {
            int v = ITEMS[i] == 12 && wm622 ? 0x010100 : DEFAULTS[i]; // WM622: JL noise on, slight
            if (reset) d.regs.put(ITEMS[i], v);
            else d.regs.putIfAbsent(ITEMS[i], v);
        }
    }

    @Override
    public List<byte[]> answer(UsbDeviceStandIn d, byte[] f) {
        defaults(d, false);
        List<byte[]> replies = new ArrayList<>();
        byte h = (byte) (d.productId == 0x0407 || d.productId == 0x0408 ? 0x55 : 0x56);
        int cmd = f[1] & 0xFF;
        if ((f[0] & 0xFF) == 0x41) {
            chunk(d, f, replies);
        } else if (cmd == 0x17) {
            replies.add(new byte[]{h, (byte) cmd, (byte) d.reg(0x17)});
        } else if (cmd == 50 || cmd == 48) {
            byte[] r = new byte[63];
            r[0] = h;
            r[1] = (byte) cmd;
            int n = 0;
            for (int tag : ITEMS) {
                r[3 + 4 * n] = (byte) tag;
                for (int i = 0; i < 3; i++) r[4 + 4 * n + i] = (byte) (d.reg(tag) >> 8 * i);
                n++;
            }
            r[2] = (byte) n;
            replies.add(r);
        } else if (cmd == 0x55) {
            d.regs.put(IMAGE_RECEIVED, 0);
            d.regs.put(IMAGE_SUM, 0);
            replies.add(new byte[]{0x55, 2, 1});
            request(d, 0, replies);
        } else if (cmd == 1) {
            defaults(d, true);
        } else if (f[2] == 1) {
            d.regs.put(cmd, (f[3] & 0xFF) << 8 | (f[4] & 0xFF) << 16);
            replies.add(new byte[]{h, (byte) cmd, 2, f[3], f[4]});
        } else {
            int v = d.reg(cmd);
            replies.add(new byte[]{h, (byte) cmd, (byte) v, (byte) (v >> 8), (byte) (v >> 16)});
        }
        return replies;
    }

    private void request(UsbDeviceStandIn d, int offset, List<byte[]> replies) {
        requestOffset = offset;
        requestLeft = Math.min(CHUNK, d.reg(IMAGE_SIZE) - offset);
        byte[] r = {0x55, 0x70, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < 4; i++) {
            r[2 + i] = (byte) (offset >> 8 * (3 - i));
            r[6 + i] = (byte) (requestLeft >> 8 * (3 - i));
        }
        replies.add(r);
    }

    private void chunk(UsbDeviceStandIn d, byte[] f, List<byte[]> replies) {
        int n = Math.min(63, requestLeft);
        int sum = d.reg(IMAGE_SUM);
        for (int i = 1; i <= n; i++) sum += f[i] & 0xFF;
        d.regs.put(IMAGE_SUM, sum);
        d.regs.put(IMAGE_RECEIVED, d.reg(IMAGE_RECEIVED) + n);
        requestLeft -= n;
        if (requestLeft > 0) return;
        int next = requestOffset + Math.min(CHUNK, d.reg(IMAGE_SIZE) - requestOffset);
        if (next < d.reg(IMAGE_SIZE)) request(d, next, replies);
        else replies.add(new byte[]{0x55, 1, 1});
    }

    @Override
    public byte[] idle(UsbDeviceStandIn d) {
        if (!d.regs.containsKey(21)) return null;
        byte h = (byte) (d.productId == 0x0407 || d.productId == 0x0408 ? 0x55 : 0x56);
        return new byte[]{h, 21, (byte) d.reg(21), (byte) d.reg(21)};
    }
}
