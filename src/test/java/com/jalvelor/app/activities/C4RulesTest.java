/*
 * Unit tests for three rules. Upgrade command frames carry a CRC-16 and are padded to a fixed
 * length. A value the device reports picks which model code Ucmm records for it.
 * StableStatusHandler passes a status on only once the same report has repeated.
 */
package com.jalvelor.app.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.utils.StableStatusHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.Host;
import standin.UsbDeviceStandIn;

/** Rules the T1 Pro upgrade, the T1 family and the DM40 list rest on. */
@RunWith(RobolectricTestRunner.class)
public class C4RulesTest {

    @Test
    public void upgradeFramesCarryCrc16Ccitt() {
        // CRC-16/CCITT-FALSE check value
        assertEquals(0x29B1, WsUpgradeActivity.calculateCrc("123456789".getBytes(StandardCharsets.US_ASCII)));
        // The frame is the header 0xAA 0x55, then the CRC stored low byte first, then the command,
        // the two bytes 1, 0 and the payload. The CRC covers everything after the CRC itself, not
        // the header.
        byte[] start = WsUpgradeActivity.buildCommandPackage((byte) 0x80, new byte[]{0x11});
        int crc = WsUpgradeActivity.calculateCrc(new byte[]{(byte) 0x80, 1, 0, 0x11});
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, (byte) crc, (byte) (crc >> 8), (byte) 0x80, 1, 0, 0x11},
                Arrays.copyOf(start, 8));
        // Frames are padded to 64 bytes whatever the payload, so only the first 8 bytes are
        // compared.
        assertEquals(64, start.length);
    }

    @Test
    public void key71PicksTheT1Model() {
        System.setProperty("jalvelor.server", "http://127.0.0.1:9");
        UsbDeviceStandIn d = UsbDeviceStandIn.of("1038");
        T1FamilyTest.open(d);
        // The values and the codes pair by index. Each value goes into bytes 7 and 8 low byte
        // first, so 0x0201 is sent as 0x01, 0x02 and must give CODE11; 0x0101 and 0x0001 both give
        // CODE8.
        int[] values = {0x0101, 0x0201, 0x0102, 0x0202, 0x0002, 0x0001};
        String[] codes = {Ucmm.CODE8, Ucmm.CODE11, Ucmm.CODE10, Ucmm.CODE12, Ucmm.CODE9, Ucmm.CODE8};
        for (int i = 0; i < values.length; i++) {
            d.push(new byte[]{(byte) 0xC4, 11, 0, 0, 4, 71, 0, (byte) values[i], (byte) (values[i] >> 8), 0, 0});
            // Lets the pushed frame be handled before the model code is read.
            Host.run(100);
            assertEquals(codes[i], Ucmm.getInstance().getUcmrOfPID(1038).getDe());
        }
        // Detaching and running on lets the removal be handled before the next test starts.
        d.detach();
        Host.run(200);
    }

    @Test
    public void dm40StatusCountsOnlyWhenSteady() {
        StableStatusHandler h = new StableStatusHandler(5); // as SpActivity uses it
        // Each report pairs with what processStatus must return, -1 meaning nothing passed on.
        // Five 1s in a row give 1 once, and a sixth still gives -1; for the mixed run that
        // follows, 2 comes out only at the last report.
        int[] reports = {1, 1, 1, 1, 1, 1, 2, 1, 2, 2, 2, 2, 2, 2, 2};
        int[] results = {-1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2};
        for (int i = 0; i < reports.length; i++) {
            assertEquals("report " + i, results[i], h.processStatus(reports[i]));
        }
    }
}
