/*
 * STAND-IN (not part of the app): the receiver families that are told apart by product id.
 * KSD (WM650 0x0401-0x0403, WM622 0x0407/0x0408): frames [header, command, content]; C4 records (T1 family,
 * WM621, T1 Pro, DM40): C4 frames whose command 4 reads and 3 writes 4-byte items (key LE, value LE), 6 reads
 * and 5 writes a block. Each answers from the device's register map.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

public class Families {

    static boolean isKsd(int pid) {
        return pid >= 0x0401 && pid <= 0x0403 || pid == 0x0407 || pid == 0x0408;
    }

    static boolean isDm40(int pid) {
        return pid == 1042 || pid == 1043 || pid >= 1056 && pid <= 1058;
    }

    /** The stand-in for a product id, its registers set as a receiver with its transmitters on. */
    public static UsbDeviceStandIn device(int pid) {
        if (isKsd(pid)) {
            UsbDeviceStandIn d = new UsbDeviceStandIn(pid, new Ksd());
            d.regs.put(0x17, 3);
            return d;
        }
        UsbDeviceStandIn d = new UsbDeviceStandIn(pid, new C4Records());
        d.regs.put(65, 0x0001);     // transmitter 1 online
        d.regs.put(71, 0x0001);     // style 1
        d.regs.put(66, 0x5050);     // battery
        d.regs.put(0x2087, 0x0101); // DM40 connection
        d.regs.put(0x20B0, 80);     // DM40 power
        d.regs.put(8327, 0x0101);   // WM621 both online
        return d;
    }

    /** KSD: the reply repeats the command with the value the device holds for it. */
    static class Ksd implements UsbDeviceStandIn.Protocol {
        @Override
        public List<byte[]> answer(UsbDeviceStandIn d, byte[] f) {
            List<byte[]> replies = new ArrayList<>();
            int header = d.productId == 0x0407 || d.productId == 0x0408 ? 0x55 : 0x56;
            int cmd = f[1] & 0xFF;
            if (cmd == 0x17) {
                replies.add(new byte[]{(byte) header, (byte) cmd, (byte) d.reg(0x17)});
            }
            return replies;
        }
    }

    /** C4 records: random and block reads and writes of keyed 16-bit values. */
    static class C4Records implements UsbDeviceStandIn.Protocol {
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
            if (!isDm40(d.productId)) return null;
            return UsbDeviceStandIn.c4(3, UsbDeviceStandIn.le16(0x2087, d.reg(0x2087), 0x20B0, d.reg(0x20B0)));
        }

        static int[] ints(List<Integer> list) {
            return list.stream().mapToInt(Integer::intValue).toArray();
        }
    }
}
