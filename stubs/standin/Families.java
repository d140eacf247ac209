/*
 * STAND-IN (not part of the app): picks the protocol family of a receiver by product id and sets the registers
 * of a receiver with its transmitters on.
 */
package standin;

public class Families {

    static boolean isKsd(int pid) {
        return pid >= 0x0401 && pid <= 0x0403 || pid == 0x0407 || pid == 0x0408;
    }

    static boolean isDm40(int pid) {
        return pid == 1042 || pid == 1043 || pid >= 1056 && pid <= 1058;
    }

    static boolean isWm621(int pid) {
        return pid == 1033 || pid == 1035;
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
        if (isWm621(pid)) {
            d.regs.remove(71);
            d.regs.remove(65);
            int[] wm621 = {8317, 0, 8336, 0, 8335, 0x4B50, 8318, 20, 8319, 10, 8330, 0, 8337, 0x0101,
                    8339, 0x0000, 8340, 0, 8332, 0, 8333, 1, 8334, 0, 8322, 1, 8323, 1, 8324, 1, 8325, 1, 8329, 0};
            for (int i = 0; i < wm621.length; i += 2) d.regs.put(wm621[i], wm621[i + 1]);
            return d;
        }
        if (pid == 0x0418 || pid == 0x0419) {   // T1 Pro: versions 1.2.3 (receiver), 1.1.0 (Tx1)
            d.regs.put(11, 123);
            d.regs.put(12, 110);
            d.regs.put(0x41, 0x0001);
            d.regs.put(0x42, 0x0050);
        }
        if (isDm40(pid)) {   // versions (one byte each): receiver 105, mic 21
            d.regs.put(11, 105);
            d.regs.put(12, 21);
        }
        d.regs.put(0x3092, 1);      // T1 family: parameters in sync (receiver, Tx1, Tx2)
        d.regs.put(0x20B3, 1);
        d.regs.put(0x28B3, 1);
        d.regs.put(12414, 10);      // T1 Plus gain
        return d;
    }
}
