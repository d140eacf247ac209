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
}
