/*
 * STAND-IN (not part of the app): the C4 record protocol (T1 family, WM621, T1 Pro, DM40): C4 frames whose
 * command 4 reads and 3 writes 4-byte items (key LE, value LE), 6 reads and 5 writes a block of words.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

/** C4 records: random and block reads and writes of keyed 16-bit values. */
public class C4Records implements UsbDeviceStandIn.Protocol {
    @Override
    public List<byte[]> answer(UsbDeviceStandIn d, byte[] f) {
        List<byte[]> replies = new ArrayList<>();
        if (pending > 0 || (f[0] & 0xFF) == 0xAA && (f[1] & 0xFF) == 0x55) return upgrade(d, f);
        if ((f[0] & 0xFF) != 0xC4) return replies;
        int cmd = f[4];
        int end = UsbDeviceStandIn.u16(f, 1) - 2;
        if (cmd == 4) {
            List<Integer> items = new ArrayList<>();
            for (int i = 5; i + 2 <= end; i += 2) {
                // a WM621 has no T1 registers (key 71 would make it a T1 kit): it leaves out what it lacks
                if (Families.isWm621(d.productId) && !d.regs.containsKey(UsbDeviceStandIn.u16(f, i))) continue;
                items.add(UsbDeviceStandIn.u16(f, i));
                items.add(d.reg(UsbDeviceStandIn.u16(f, i)));
            }
            replies.add(UsbDeviceStandIn.c4(4, UsbDeviceStandIn.le16(ints(items))));
        } else if (cmd == 3) {
            for (int i = 5; i + 4 <= end; i += 4) d.regs.put(UsbDeviceStandIn.u16(f, i), UsbDeviceStandIn.u16(f, i + 2));
            replies.add(UsbDeviceStandIn.c4(3, java.util.Arrays.copyOfRange(f, 5, end)));
        } else if (cmd == 6) {
            int address = UsbDeviceStandIn.u16(f, 5);
            int count = UsbDeviceStandIn.u16(f, 7);
            int[] words = new int[count + 2];
            words[0] = address;
            words[1] = count;
            for (int i = 0; i < count; i++) words[i + 2] = d.reg(address + i);
            replies.add(UsbDeviceStandIn.c4(6, UsbDeviceStandIn.le16(words)));
        } else if (cmd == 5) {
            int address = UsbDeviceStandIn.u16(f, 5);
            int count = UsbDeviceStandIn.u16(f, 7);
            for (int i = 0; i < count; i++) d.regs.put(address + i, UsbDeviceStandIn.u16(f, 9 + 2 * i));
        }
        return replies;
    }

    /** T1 Pro upgrade: the image size the device asks for, and the chunk it asks for at a time. */
    public static final int UP_SIZE = 0xFFFF;
    static final int CHUNK = 200;
    private int offset;
    private int pending;
    private final java.io.ByteArrayOutputStream chunk = new java.io.ByteArrayOutputStream();

    /** AA 55 exchange: 0x80 starts; the device asks for the image chunk by chunk (0x81: offset, count), then reports 0x82 result 0. */
    private List<byte[]> upgrade(UsbDeviceStandIn d, byte[] f) {
        List<byte[]> replies = new ArrayList<>();
        if (pending > 0) {
            int n = Math.min(pending, f.length);
            chunk.write(f, 0, n);
            pending -= n;
        } else if ((f[4] & 0xFF) == 0x80) {
            offset = 0;
            chunk.reset();
        } else if ((f[4] & 0xFF) == 0x81) {
            int count = UsbDeviceStandIn.u16(f, 11);
            chunk.reset();
            chunk.write(f, 13, Math.min(51, count));
            pending = count - Math.min(51, count);
        } else {
            return replies;
        }
        if (pending > 0) return replies;
        offset += chunk.size();
        chunk.reset();
        int size = d.reg(UP_SIZE);
        if (offset < size) {
            int count = Math.min(CHUNK, size - offset);
            replies.add(new byte[]{(byte) 0xAA, 0x55, 0, 0, (byte) 0x81, 6, 0, (byte) offset, (byte) (offset >> 8),
                    (byte) (offset >> 16), (byte) (offset >> 24), (byte) count, (byte) (count >> 8)});
        } else {
            replies.add(new byte[]{(byte) 0xAA, 0x55, 0, 0, (byte) 0x82, 1, 0, 0}); // result 0: done
        }
        return replies;
    }

    /** DM40 receivers stream their connection and power state and their level (key 8320), a 64-byte HID report;
     *  a T1 receiver given a level (key 0x44) streams it. */
    @Override
    public byte[] idle(UsbDeviceStandIn d) {
        if (d.regs.containsKey(0x44)) return UsbDeviceStandIn.frame64(UsbDeviceStandIn.c4(3, UsbDeviceStandIn.le16(0x44, d.reg(0x44))));
        if (!Families.isDm40(d.productId)) return null;
        return UsbDeviceStandIn.frame64(UsbDeviceStandIn.c4(3,
                UsbDeviceStandIn.le16(0x2087, d.reg(0x2087), 0x20B0, d.reg(0x20B0), 0x2080, d.reg(0x2080))));
    }

    static int[] ints(List<Integer> list) {
        return list.stream().mapToInt(Integer::intValue).toArray();
    }
}
