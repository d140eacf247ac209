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
        if ((f[0] & 0xFF) != 0xC4) return replies;
        int cmd = f[4];
        int end = UsbDeviceStandIn.u16(f, 1) - 2;
        if (cmd == 4) {
            List<Integer> items = new ArrayList<>();
            for (int i = 5; i + 2 <= end; i += 2) {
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

    /** DM40 receivers stream their connection and power state. */
    @Override
    public byte[] idle(UsbDeviceStandIn d) {
        if (!Families.isDm40(d.productId)) return null;
        return UsbDeviceStandIn.c4(3, UsbDeviceStandIn.le16(0x2087, d.reg(0x2087), 0x20B0, d.reg(0x20B0)));
    }

    static int[] ints(List<Integer> list) {
        return list.stream().mapToInt(Integer::intValue).toArray();
    }
}
