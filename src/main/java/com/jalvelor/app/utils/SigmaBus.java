/*
 * Builds and parses fixed 51-byte packets for a byte-oriented command protocol. packToSigmaPacket
 * writes the start byte, a little-endian length, a zero byte, the command code, the payload and a
 * two-byte checksum from calculateChecksum, then zero-pads the result. extractParameters runs the
 * reverse path: it cuts the frame out of the packet, prints error frames through checkFrame,
 * strips the header and checksum, and splits the payload into key/value items. Every member is
 * static and no state is shared.
 */
package com.jalvelor.app.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SigmaBus {
    public enum CP_CMD {
        REQ_ERROR_CODE(0x02),
        REQ_RANDOM_WRITE(0x03),
        REQ_RANDOM_READ(0x04),
        REQ_SEQU_WRITE(0x05),
        REQ_SEQU_READ(0x06);

        public final int value;

        CP_CMD(int value) {
            this.value = value;
        }
    }

    public static final int CP_BEGIN = 0xC4;
    public static final int PROTOCOL_RECEIVED_MAX_LENGTH = 51;  // 返回的包长度
    public static final int CP_ADDR = 0;
    public static final int EASESSION_FRAME_MAX_LENGTH = 51;
    public static final int ITEM_LENGTH = 4;


    /**
     * An empty random-read request has length 7, and the checksum over 0xC4+7+0+4 = 207 is 0x31
     * 0xFF, so this frame is C4 07 00 00 04 31 FF followed by 44 zero bytes.
     */
    public static final byte[] BASIC_FRAME = packToRandomReadPacket(new byte[]{});


    //返回的数据
    public static byte[] extractFrameFromPacket(byte[] packet) {
        if (packet.length != 51) {
            return new byte[0];
        }
        // Bytes 1-2 hold the frame length, low byte first, so 0x0F 0x00 gives 15; a length above
        // 51 makes copyOfRange pad the copy with zeros.
        int cp_len = (packet[1] & 0xFF) | ((packet[2] & 0xFF) << 8);
        int cp_begin = 0;
        int cp_end = cp_begin + cp_len;
        byte[] basicFrame = Arrays.copyOfRange(packet, cp_begin, cp_end);
        return basicFrame;
    }
    public static byte[] extractParamFromFrame(byte[] basicFrame) {
        int basic_payload_begin = 5;

        if (basicFrame.length < 7) {
            return new byte[0];
        }

        // Drops the 5-byte header and the trailing 2 checksum bytes, so a 7-byte frame yields an
        // empty payload.
        int basic_payload_end = basicFrame.length - 2;
        byte[] basicFramePayload = Arrays.copyOfRange(basicFrame, basic_payload_begin, basic_payload_end);
        return basicFramePayload;
    }
    /**
     * Reads an unsigned little-endian 16-bit value, e.g. {0x34, 0x12} gives 0x1234; any other
     * array length gives 0.
     */
    public static int bytesToInt(byte[] bytes) {
        int int_len = 2;
        if (bytes.length != 2) {
            return 0;
        }
        int result = 0;
        for (int i = 0; i < int_len; i++) {
            // 将每个字节转换为无符号的 int，并向左移位然后累加
            result |= (bytes[i] & 0xFF) << (8 * i);
        }

        return result;
    }
    public static Map<Integer, byte[]> extractParameters(byte[] packet) {
        int packet_length = 51;
        if (packet.length != packet_length) {
            return Collections.emptyMap();
        }
        Map<Integer, byte[]> parameters = new HashMap<>();

        byte[] basicFrame = extractFrameFromPacket(packet);
        checkFrame(basicFrame);
        byte[] basicFramePayload = extractParamFromFrame(basicFrame);

        // Each item is 4 bytes, and leftover bytes that cannot fill an item are ignored; a
        // repeated key keeps its last value.
        int N = basicFramePayload.length / ITEM_LENGTH;


        for (int i = 0; i < N; i++) {
            int idx = i * ITEM_LENGTH;
            // The key is the first two item bytes, low byte first; the value stays as two raw
            // bytes for bytesToInt.
            int key = (basicFramePayload[idx] & 0xFF) | ((basicFramePayload[idx + 1] & 0xFF) << 8);
            byte[] value = {basicFramePayload[idx + 2], basicFramePayload[idx + 3]};
            parameters.put(key, value);
        }

        return parameters;
    }

    public static byte[] calculateChecksum(byte[] payload, int cmd) {
        int length = payload.length + 7;
        // Negating the sum makes the summed frame bytes plus the 16-bit checksum equal zero modulo
        // 65536; the zero byte at offset 3 is left out, which does not change the total.
        int checksum = (CP_BEGIN & 0xFF) + (length & 0xFF) + ((length >> 8) & 0xFF) + (cmd);
        for (byte b : payload) {
            checksum += (b & 0xFF);
        }
        checksum = ~checksum+1 ;
        byte[] checksumBytes = new byte[2];
        checksumBytes[0] = (byte) ((checksum & 0xFF));
        checksumBytes[1] = (byte) (((checksum & 0xFFFF) >> 8) & 0xFF);
        return checksumBytes;
    }

    public static byte[] packToSigmaPacket(byte[] payload, CP_CMD cmd) {
        int length = payload.length + 7;
        byte[] checksumBytes = calculateChecksum(payload, cmd.value);
        List<Byte> frame = new ArrayList<>();
        frame.add((byte) CP_BEGIN);
        frame.add((byte) (length & 0xFF));
        frame.add((byte) ((length >> 8) & 0xFF));
        frame.add((byte) 0x00);
        frame.add((byte) (cmd.value));
        for (byte b : payload) {
            frame.add(b);
        }
        frame.add(checksumBytes[0]);
        frame.add(checksumBytes[1]);

        // Frames are padded to 51 bytes, but a payload over 44 bytes gives a longer frame that is
        // neither padded nor truncated.
        while (frame.size() < PROTOCOL_RECEIVED_MAX_LENGTH) {
            frame.add((byte) 0x00);
        }

        byte[] frameBytes = new byte[frame.size()];
        for (int i = 0; i < frame.size(); i++) {
            frameBytes[i] = frame.get(i);
        }
        return frameBytes;
    }

    public static byte[] packToRandomReadPacket(byte[] payload) {
        return packToSigmaPacket(payload, CP_CMD.REQ_RANDOM_READ);
    }


    public static void checkFrame(byte[] basicFrame) {
        int cmd_index = 4;
        int code_begin = 5;
        if (basicFrame.length < 7) {
            return;
        }
        // Error frames are only printed, with the code bytes shown as signed Java bytes, and
        // extractParameters keeps parsing afterwards.
        if ((basicFrame[cmd_index] & 0xFF) == (CP_CMD.REQ_ERROR_CODE.value)) {
            System.out.println("req_error_code: " + basicFrame[code_begin] + ", " + basicFrame[code_begin + 1]);
        }

    }



}
