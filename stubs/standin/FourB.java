/*
 * STAND-IN (not part of the app): the 4B register protocol of the P-series receivers (P0KT01/02/05/06).
 * Frames are 4B + C4 frames: [5] command, [6..7] address LE. 6 = block read (count LE at [8]), answered with the
 * words from the register map; 5 = block write; 3 = random write of (address, value) pairs; 4 = random read.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FourB implements UsbDeviceStandIn.Protocol {

    /** Product ids by model code (PD400 0x100, DM30 0x101, DM30 RGB 0x106: business.UsbBroadcastReceiver). */
    static final java.util.Map<String, Integer> PRODUCT_IDS = java.util.Map.of("P0KT01", 0x100, "P0KT02", 0x101, "P0KT05", 0x105, "P0KT06", 0x106);

    /** A P-series receiver with the given model code and name and the registers its screens read. */
    public static UsbDeviceStandIn device(String model, String name) {
        UsbDeviceStandIn d = new UsbDeviceStandIn(PRODUCT_IDS.get(model), new FourB());
        d.putText(0x0000, model, 3);
        d.putText(0x0003, name, 8);
        int[] block = {
                0, 60, 50, 0, 1, 1800, 2030, 100, 200, 2,     // 0x2022 mute, gainBase, gainAdv, eqMode, comp on, threshold, max gain, attack, release, ratio
                1, 1900, 100, 200, 50, 2000, 1, 0, 1700, 0,   // 0x202C limit on, threshold, attack, release, volume, remix, tone, dis, level, userMode
                1, 60, 2};                                    // 0x2036 LED on, brightness, mode
        for (int i = 0; i < block.length; i++) d.regs.put(0x2022 + i, block[i]);
        d.regs.put(0x000B, 1);
        d.regs.put(0x000C, 2);
        d.regs.put(0x000D, 3);
        d.regs.put(0x0010, 2);
        d.regs.put(0x0011, 0);
        d.regs.put(0x0012, 1);
        d.putText(0x001E, "PX" + model.substring(4) + "2024000123", 26);
        return d;
    }

    /** The device changes a register itself (a button on the receiver) and reports it. */
    public static void report(UsbDeviceStandIn d, int address, int value) {
        d.regs.put(address, value);
        d.push(frame(3, UsbDeviceStandIn.le16(address, value)));
    }

    static byte[] frame(int cmd, byte[] payload) {
        byte[] c4 = UsbDeviceStandIn.c4(cmd, payload);
        byte[] f = new byte[c4.length + 1];
        f[0] = 0x4B;
        System.arraycopy(c4, 0, f, 1, c4.length);
        return f;
    }

    /** Set (any value) in a device's map: it stops answering the state block reads from 0x2022 on. */
    public static final int NO_BLOCK_READS = 0x10000;

    @Override
    public List<byte[]> answer(UsbDeviceStandIn d, byte[] f) {
        List<byte[]> replies = new ArrayList<>();
        if ((f[0] & 0xFF) != 0x4B || (f[1] & 0xFF) != 0xC4) return replies;
        int cmd = f[5];
        int length = UsbDeviceStandIn.u16(f, 2);
        int address = UsbDeviceStandIn.u16(f, 6);
        if (cmd == 6 && !(address >= 0x2022 && d.regs.containsKey(NO_BLOCK_READS))) {
            int count = UsbDeviceStandIn.u16(f, 8);
            int[] words = new int[count + 2];
            words[0] = address;
            words[1] = count;
            for (int i = 0; i < count; i++) words[i + 2] = d.reg(address + i);
            replies.add(frame(6, UsbDeviceStandIn.le16(words)));
        } else if (cmd == 5) {
            int count = UsbDeviceStandIn.u16(f, 8);
            for (int i = 0; i < count; i++) d.regs.put(address + i, UsbDeviceStandIn.u16(f, 10 + 2 * i));
        } else if (cmd == 3) {
            for (int i = 6; i + 4 <= length - 1; i += 4) d.regs.put(UsbDeviceStandIn.u16(f, i), UsbDeviceStandIn.u16(f, i + 2));
        } else if (cmd == 4) {
            List<Integer> items = new ArrayList<>();
            for (int i = 6; i + 2 <= length - 1; i += 2) {
                items.add(UsbDeviceStandIn.u16(f, i));
                items.add(d.reg(UsbDeviceStandIn.u16(f, i)));
            }
            replies.add(frame(4, UsbDeviceStandIn.le16(items.stream().mapToInt(Integer::intValue).toArray())));
        }
        return replies;
    }
}
