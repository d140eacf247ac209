/*
 * Checks SigmaBus framing: a random-read payload is wrapped into a 51-byte frame, and a reply
 * splits into keyed items.
 */
package com.jalvelor.app.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import org.junit.Test;

public class SigmaBusTest {

    @Test
    public void framesArePaddedTo51WithTheNegatedSum() {
        byte[] frame = SigmaBus.packToRandomReadPacket(new byte[]{0x41, 0x00, 0x47, 0x00});
        assertEquals(51, frame.length);
        // The frame is C4, length 11 little-endian, 00 00, command 4, the payload, then the
        // negated 16-bit sum: C4+0B+04+41+47 is 0x15B, and 0x10000-0x15B is 0xFEA5, sent as A5 FE.
        assertArrayEquals(new byte[]{(byte) 0xC4, 0x0B, 0x00, 0x00, 0x04, 0x41, 0x00, 0x47, 0x00, (byte) 0xA5, (byte) 0xFE},
                Arrays.copyOf(frame, 11));
        assertArrayEquals(new byte[40], Arrays.copyOfRange(frame, 11, 51));
        assertArrayEquals(new byte[]{(byte) 0xC4, 0x07, 0x00, 0x00, 0x04, 0x31, (byte) 0xFF}, Arrays.copyOf(SigmaBus.BASIC_FRAME, 7));
    }

    @Test
    public void repliesSplitIntoKeyedItems() {
        byte[] packet = SigmaBus.packToSigmaPacket(new byte[]{0x47, 0x00, 0x01, 0x02, 0x41, 0x00, 0x01, 0x00}, SigmaBus.CP_CMD.REQ_RANDOM_READ);
        Map<Integer, byte[]> items = SigmaBus.extractParameters(packet);
        assertEquals(2, items.size());
        // Keys are read little-endian (0x47 is 71, 0x41 is 65), and bytesToInt reads 01 02 as
        // 0x0201.
        assertArrayEquals(new byte[]{1, 2}, items.get(71));
        assertArrayEquals(new byte[]{1, 0}, items.get(65));
        assertEquals(0x0201, SigmaBus.bytesToInt(items.get(71)));
        assertTrue(SigmaBus.extractParameters(new byte[64]).isEmpty());
    }
}
