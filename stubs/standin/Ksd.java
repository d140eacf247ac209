/*
 * STAND-IN (not part of the app): the KSD protocol of the WM650 (0x0401-0x0403) and WM622 (0x0407/0x0408)
 * receivers: frames [header, command, content], header 0x55 for the WM622 and 0x56 otherwise.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

/** KSD: the reply repeats the command with the value the device holds for it. */
public class Ksd implements UsbDeviceStandIn.Protocol {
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
