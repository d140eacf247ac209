/*
 * Pins the byte layout of the USB frames the app builds and parses: request frames, write and read
 * payloads, replies read by their type byte, and the decibel-to-parameter mapping.
 */
package com.jalvelor.app.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataConvertUtilTest {

    /**
     * Casts each int to a byte so test vectors can be written as unsigned hex.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void requestFramesCarryLittleEndianFieldsAndTheNegatedSum() {
        // Frame: C4, length 11, two zero bytes, the type, the payload, then the 16-bit negated sum
        // of the first nine bytes, little-endian: C4+0B+06+03 = 0xD8, and -0xD8 is 0xFF28, sent as
        // 28 FF.
        assertArrayEquals(bytes(0xC4, 0x0B, 0x00, 0x00, 0x06, 0x00, 0x00, 0x03, 0x00, 0x28, 0xFF),
                DataConvertUtil.buildSendData((byte) 6, DataConvertUtil.buildReadContinuousData(0, 3)));
        assertArrayEquals(bytes(0xC4, 0x0B, 0x00, 0x00, 0x06, 0x22, 0x20, 0x0A, 0x00, 0xDF, 0xFE),
                DataConvertUtil.buildSendData((byte) 6, DataConvertUtil.buildReadContinuousData(0x2022, 10)));
        assertArrayEquals(bytes(0xC4, 0x0B, 0x00, 0x00, 0x03, 0x30, 0x20, 0x32, 0x00, 0xAC, 0xFE),
                DataConvertUtil.buildSendData((byte) 3, DataConvertUtil.buildRandomWriteData(0x2030, 50)));
        assertArrayEquals(bytes(0x23, 0x20, 0x02, 0x00, 0x64, 0x00, 0xD0, 0x07),
                DataConvertUtil.buildWriteContinuousData(0x2023, 100, 2000));
        assertArrayEquals(bytes(0x0A, 0x10), DataConvertUtil.buildRandomReadData(0x100A));
    }

    @Test
    public void repliesAreParsedByType() {
        // Byte 5 is the type; for type 6, bytes 6 and 7 give address 3 and bytes 8 and 9 a count
        // of 3 words, which parseData returns as the six data bytes.
        byte[] block = bytes(0x4B, 0xC4, 0x15, 0x00, 0x00, 0x06, 0x03, 0x00, 0x03, 0x00, 'P', '0', 'K', 'T', '0', '1');
        assertEquals(3, DataConvertUtil.getAddress(block));
        assertArrayEquals("P0KT01".getBytes(), DataConvertUtil.parseData(block));

        byte[] report = bytes(0x4B, 0xC4, 0x0F, 0x00, 0x00, 0x03, 0x30, 0x20, 0x32, 0x00, 0x22, 0x20, 0x01, 0x00);
        assertEquals(0x2030, DataConvertUtil.getAddress(report));
        assertArrayEquals(bytes(0x32, 0x00), DataConvertUtil.parseData(report));
        assertArrayEquals(bytes(0x30, 0x20, 0x32, 0x00, 0x22, 0x20, 0x01, 0x00), DataConvertUtil.parseDataByRandom(report));

        // A type-2 reply has no address field, so getAddress gives -1.
        assertEquals(-1, DataConvertUtil.getAddress(bytes(0x4B, 0xC4, 0x07, 0x00, 0x00, 0x02, 0x00, 0x00)));
        assertEquals(0, DataConvertUtil.parseData(bytes(0x4B, 0xC4, 0x0B, 0x00, 0x00, 0x06, 0x00, 0x00, 0x09, 0x00)).length);
    }

    @Test
    public void decibelsTravelAsTenthsAboveTwoThousand() {
        // param = 2000 + 10 × dB, so -40 dB gives 1600 and 2100 gives 10 dB.
        assertEquals(1600, DataConvertUtil.valueToParam(-40));
        assertEquals(2000, DataConvertUtil.valueToParam(0));
        assertEquals(-20, DataConvertUtil.paramToValue(1800));
        assertEquals(10, DataConvertUtil.paramToValue(2100));
    }
}
