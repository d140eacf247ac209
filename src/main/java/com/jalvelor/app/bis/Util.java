/*
 * Static helpers for a device protocol built from 16-bit little-endian words, plus audio-level and
 * parameter scaling math. The build*Data methods pack an address, a count or values into payloads
 * through littleEndian. buildSendData wraps a payload in a frame with a header, a command byte and
 * a checksum, and reqContinueData builds a payload and passes it with a command code to Ucmm. The
 * parse*, get and getAddress methods read fields out of received frames at fixed indexes and
 * decode them with bytToInt. The remaining methods turn RMS levels, decibels and raw values into
 * 0–32 steps, ratios or version strings.
 */
package com.jalvelor.app.bis;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;

public class Util
{
    /**
     * Payload of one 16-bit word, e.g. 300 gives {0x2C, 0x01}.
     */
    public static byte[] buildrrData(int iSize){
        return littleEndian(iSize);
    }

    /**
     * Four-byte payload: the address word, then the size word, each low byte first; address 0x0010
     * and size 4 give 10 00 04 00.
     */
    public static byte[] buildrcsData(int addr,int size){
        byte[] raddrData=littleEndian(addr);
        byte[] rdataSize=littleEndian(size);

        byte[] returnData = new byte[raddrData.length + rdataSize.length];

        int cnt = 0;
        for(int i=0;i<raddrData.length;i++){
            returnData[cnt] = raddrData[i];
            cnt++;
        }

        for(int i=raddrData.length;i<raddrData.length + rdataSize.length;i++){
            returnData[cnt] = rdataSize[i-raddrData.length];
            cnt++;
        }

        return returnData;
    }

    /**
     * Same four-byte layout as buildrcsData, but the second word is the value to write.
     */
    public static byte[] buildrwData(int addr,int data){
        byte[] raddrData = littleEndian(addr);
        // Only the low 16 bits of data are kept, so a negative value is sent as its 16-bit form.
        byte[] rdataData=littleEndian(data);

        byte[] returnData = new byte[raddrData.length + rdataData.length];

        int cnt = 0;
        for(int i=0;i<raddrData.length;i++){
            returnData[cnt] = raddrData[i];
            cnt++;
        }

        for(int i=raddrData.length;i<raddrData.length + rdataData.length;i++){
            returnData[cnt] = rdataData[i-raddrData.length];
            cnt++;
        }

        return returnData;
    }

    public static byte[] buildwcData(int addr,int... data){
        byte[] raddrData = littleEndian(addr);
        // For a non-negative count the hex round trip returns the count unchanged, so this is the
        // number of values as one word.
        byte[] rdataaSize=littleEndian(Integer.parseInt(Integer.toHexString(data.length), 16));

        // Each value adds exactly two bytes, so the total is 4 + 2 × data.length; with no values
        // only the address and count header is produced.
        int writeDataLen = raddrData.length + rdataaSize.length;
        for(int i=0;i<data.length;i++) {
            byte[] wdata = littleEndian(data[i]);
            writeDataLen += wdata.length;
        }

        byte[] returnData = new byte[writeDataLen];
        int cnt = 0;
        // The address and count header is written before the value loop.
        for(int i=0;i< raddrData.length + rdataaSize.length;i++){
            if(i < raddrData.length){
                returnData[cnt] = raddrData[i];
            }else{
                returnData[cnt] = rdataaSize[i - raddrData.length];
            }
            cnt++;
        }
        for(int j=0;j<data.length;j++) {
            byte[] wdata = littleEndian(data[j]);

            // The index range moves up by two for each value, and the subtraction brings it back
            // to 0..1, so each value's low byte and then high byte follow the previous value;
            // address 0x10 with values 1 and 2 gives 10 00 02 00 01 00 02 00.
            for(int i = raddrData.length + rdataaSize.length + 2*j;i < raddrData.length + rdataaSize.length + wdata.length + 2*j;i++){
                returnData[cnt] = wdata[i-raddrData.length - rdataaSize.length - 2*j];
                cnt++;
            }
        }
        return returnData;
    }

    //将int低位在前，高位在后
    public static byte[] littleEndian(int i){
        // Bits above the lowest 16 are dropped, so 0x12345 becomes {0x45, 0x23}.
        return new byte[]{(byte) (i & 0xff), (byte) ((i >> 8) & 0xff)};
    }

    public static String ByteToString(byte[] byteData){
        if(byteData == null)return null;
        try {
            int length = byteData.length;
            // Decoding stops at the first byte of 0x80 or more (negative as a Java byte), which
            // cuts off any multi-byte UTF-8 character and everything after it; trim then removes
            // NUL padding and other characters up to space from both ends.
            for(int i=0;i< byteData.length;i++ ){
                if(byteData[i] < 0) {
                    length = i;
                    break;
                }
            }
            return new String(byteData,0, length,"UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] toByteArray(String hex){
        // Spaces are removed first, then each pair of hex digits becomes one byte, high digit
        // first; a trailing odd digit is ignored, so "0A 1" gives {0x0A}.
        String charHex = hex.replaceAll(" ", "");
        byte[] eByteData = new byte[charHex.length()/2];
        for(int i=0,indexData=0;i<eByteData.length;i++,indexData+=2){
            byte high = (byte) (Character.digit(charHex.charAt(indexData), 16) & 0xff);
            byte low = (byte) (Character.digit(charHex.charAt(indexData + 1), 16) & 0xff);
            eByteData[i] = (byte) (high << 4 | low);
        }
        return eByteData;
    }



    /**
     * Frame layout: 0xC4, total length (2 bytes, low first), 0x00, command, payload, then checksum
     * (2 bytes, low first); the total length is the payload length + 7.
     */
    public static byte[] buildSendData(byte commandSet, byte[] data) {
        byte[] sendData = new byte[data.length + 7];

        sendData[0] = (byte) 0xC4;

        sendData[1] = (byte)(sendData.length & 0xFF);
        sendData[2] = (byte)((sendData.length & 0xFF00) >> 8);

        sendData[3] = (byte) 0x00;

        sendData[4] = commandSet;

        for(int i=0;i<data.length;i++){
            sendData[i+5] = data[i];
        }

        int sum = 0;
        for (int i = 0; i < data.length + 5; i++)
        {
            int value = (sendData[i] & 0x000000FF);
            sum = sum + value;
        }
        // The checksum is the two's complement of the sum of all bytes before it, so those bytes
        // plus the checksum word add to 0 modulo 65536; command 0x06 with payload 10 00 04 00
        // gives length 0x0B 0x00, a byte sum of 0xE9 and checksum bytes 17 FF.
        sum = (~sum) + 1;

        sendData[sendData.length - 2] = (byte)(sum & 0xFF);
        sendData[sendData.length - 1] = (byte)((sum & 0xFF00) >> 8);

        return sendData;
    }

    /**
     * Reads the command byte at index 5: for 0x03/0x04 it returns the word at indexes 8–9, and for
     * 0x06 it returns data[8] words starting at index 10; any other command, or an empty array,
     * gives an empty result.
     */
    public static byte[] parseData(byte[] data){
        byte[] rData = new byte[0];
        if(data.length == 0)return rData;
        if(data[5] == 0x03 || data[5] == 0x04){
            rData = new byte[]{data[8],data[9]};
        }else if(data[5] == 0x06){
            rData = new byte[data[8]*2];
            for(int i=0;i<rData.length;i++){
                rData[i] = data[i+10];
            }
        }
        return rData;
    }

    /**
     * Command byte at index 5; the declared length is the little-endian word at indexes 2–3, and
     * the payload is length − 7 bytes from index 6, so a length of 7 or less yields an empty
     * array.
     */
    public static byte[] parseDataByR(byte[] data){
        byte[] rData = new byte[0];
        if(data.length == 0)return rData;
        if(data[5] == 0x03 || data[5] == 0x04){
            int dlen = bytToInt(new byte[]{data[2],data[3]});
            if(dlen > 7){
                rData = new byte[dlen - 7];
                for(int i=0;i<rData.length;i++){
                    rData[i] = data[i+6];
                }
            }

        }
        return rData;
    }

    /**
     * Uses the buildSendData layout (length at 1–2, command at 4). For 0x03/0x04 the payload is
     * length − 7 bytes from index 5, copied only while the source index is below 64, so later
     * positions stay zero. For 0x05/0x06 it is data[7] words from index 9.
     */
    public static byte[] parseDataByR4B(byte[] data){
        byte[] rData = new byte[0];
        if(data.length == 0)return rData;
        if(data[4] == 0x03 || data[4] == 0x04){
            int dlen = bytToInt(new byte[]{data[1],data[2]});
            if(dlen > 7){
                rData = new byte[dlen - 7];
                for(int i=0;i<rData.length;i++){
                    if((i+5) < 64)rData[i] = data[i+5];
                }
            }
        }else if(data[4] == 0x05 || data[4] == 0x06){
            rData = new byte[data[7]*2];
            for(int i=0;i<rData.length;i++){
                rData[i] = data[i+9];
            }
        }
        return rData;
    }

    /**
     * Both branches read the same word at indexes 6–7, so commands 0x03–0x06 at index 5 give that
     * word as 0–65535; any other command, or an empty array, gives -1.
     */
    public static int get(byte[] data){
        byte[] rData = new byte[0];
        if(data.length == 0)return -1;
        if(data[5] == 0x05 || data[5] == 0x06){
            rData = new byte[]{data[6],data[7]};
        }else if(data[5] == 0x04 || data[5] == 0x03){
            rData = new byte[]{data[6],data[7]};
        }
        if(rData.length == 0)return -1;
        return bytToInt(rData);
    }

    /**
     * Command byte at index 4, as in parseDataByR4B, and the address word at indexes 5–6; the
     * result is -1 when the command is not 0x03–0x06 or the array is empty.
     */
    public static int getAddress(byte[] data){
        byte[] rData = new byte[0];
        if(data.length == 0)return -1;
        if(data[4] == 0x04 || data[4] == 0x03 || data[4] == 0x05 || data[4] == 0x06){
            rData = new byte[]{data[5],data[6]};
        }
        if(rData.length == 0)return -1;
        return bytToInt(rData);
    }

    /**
     * Reads the array as little-endian: the bytes are reversed, written as two-digit hex and
     * parsed, so {0x34, 0x12} gives "1234" = 4660; an empty array makes parseInt throw
     * NumberFormatException.
     */
    public static int bytToInt(byte[] bytData){
        byte[] bytData2 = new byte[bytData.length];
        for(int i=0;i<bytData.length;i++){
            bytData2[i] = bytData[bytData.length - 1 - i];
        }
        StringBuilder strbuf = new StringBuilder();
        for(int i=0; i<bytData2.length; i++) {
            String hexResult = Integer.toHexString(bytData2[i] & 0xFF);
            if (hexResult.length() == 1) {
                hexResult = '0' + hexResult;
            }
            strbuf.append(hexResult);
        }
        return Integer.parseInt(strbuf.toString(), 16);
    }


    public static byte[] concat(byte[] a, byte[] b) {
        // The result holds a followed by b; neither input is changed.
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Average level of the buffer in dBFS.
     */
    public static float analyzeAudioBuffer(short[] buffer) {
        float sum = 0f;
        for (int i = 0; i<buffer.length; i++) {
            sum += buffer[i]*buffer[i];
        }
        float amplitude = (float) Math.sqrt(sum/buffer.length);
        // A constant full-scale 32767 gives 0 and half scale about -6; an all-zero buffer gives
        // negative infinity and an empty one NaN.
        float value = (float) Math.log10(Math.abs(amplitude)/32767f) * 20f;
        return value;
    }

    public static int mapDecibelValue(float decibelValue) {
        float minDecibel = 0.0f;
        float maxDecibel = 0.85f;
        // The input is clamped to 0..0.85 and scaled to 0..32, so 0.425 maps to 16 and anything at
        // or above 0.85 maps to 32.
        float clampedValue = Math.max(minDecibel, Math.min(decibelValue, maxDecibel));
        float normalizedValue = (clampedValue - minDecibel) / (maxDecibel - minDecibel);
        int resultValue = (int) (normalizedValue * 32);
        Ucmm.getInstance().log("Recording data -----normalizedValue=" + normalizedValue + "--------value--=" + resultValue);
        return resultValue;
    }

    public static float RangeConvert(float value,float min,float max) {
        // Clamps value into min..max and scales it to 0..1; value 15 with range 10..20 gives 0.5.
        float normalizedValue = (Math.max(min, Math.min(value, max)) - min) / (max - min);
        return normalizedValue;
    }

    /**
     * Only a 4-byte array is accepted. The first byte is skipped and the other three are printed
     * unsigned, so {x, 1, 2, 0xFF} gives "1.2.255"; any other length gives null.
     */
    public static String ByteToVersion(byte[] data) {
        if(data.length == 4){
            String string = String.format(Locale.getDefault(),
                    "%d.%d.%d",
                    data[1] & 0xFF,
                    data[2] & 0xFF,
                    data[3] & 0xFF);
            return string;
        }
        return null;
    }

    /**
     * Returns true only when version1 is strictly lower, comparing dot-separated numbers from left
     * to right and treating missing parts as 0. "1.2.3" against "1.10" is true, "1.2" against
     * "1.2.0" is false, and a non-numeric part throws NumberFormatException.
     */
    public static boolean compareVersion(String version1, String version2) {
        if (version1 == null || version2 == null) {
            return false;
        }

        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");

        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            int v1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int v2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (v1 < v2) {
                return true;
            } else if (v1 > v2) {
                return false;
            }
        }
        return false;
    }


    /**
     * Each value becomes two bytes, low first, as in littleEndian, so {0x1234, 5} gives 34 12 05
     * 00.
     */
    public static byte[] concatMoreParams(int[] values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN); // 2 字节
        for (int value : values) {
            buffer.putShort((short) (value & 0xFFFF)); // 拆分高低字节（小端序）
        }
        return buffer.array();
    }

    // 计算音频 RMS 值
    public static float calculateVolume(short[] audioData) {
        float sum = 0;
        for (short sample : audioData) {
            sum += sample * sample;
        }
        // An empty array gives NaN, from 0 divided by 0.
        return (float) Math.sqrt(sum / audioData.length);
    }

    // 将 RMS 转换为 dB 值
    public static float rmsToDb(float rms) {
        if (rms > 0) {
            // An RMS of 32767 gives 0 dB, and any smaller level gives a negative value.
            return (float) Math.log10(rms / Short.MAX_VALUE) * 20;
        } else {
            return -160; // 避免 log(0) 错误
        }
    }


    /**
     * Sizes above 26 return without sending; otherwise the address/size payload goes out as
     * command 0x06, the code for which parseData and parseDataByR4B read a word count.
     */
    public static void reqContinueData(int offset,int rsize){
        if(rsize > 26)return;
        byte[] rcsData=Util.buildrcsData(offset,rsize);
        Ucmm.getInstance().send((byte) 0x06,rcsData);
    }






    public static int param70To32(int value){
        int max_value = 69;
        // Maps 0..69 onto 0..32 with truncation: 69 gives 32 and 35 gives 16; inputs outside that
        // range are not clamped.
        int output = (int) ((value * 32f) / max_value);
        return output;
    }

    public static int paramTo32(int value){
        int max_value = 255;
        // 255 gives 32 and 128 gives 16, truncated.
        int output = (int) ((value * 32f) / max_value);
        return output;
    }

    public static int paramToValue(int value){
        int min_value = 2000;
        // Inverse of valueToParam: 2350 gives 35, and truncation toward zero makes 1995 give 0.
        int output = (int) ((value - min_value) / 10f);
        return output;
    }

    public static int param_DbTo32(float value){
        float min_value = -38;
        float max_value = -6;
        if(value > max_value)value = max_value;
        if(value < min_value)value = min_value;
        // The input is clamped to -38..-6 dB and then scaled: -22 gives 16, and -6 or above gives
        // 32.
        int output = (int) ((value  - min_value) / (max_value - min_value) * 32f);
        return output;
    }

    public static int valueToParam(float value){
        int min_value = 2000;
        // 35 gives 2350.
        int output = (int) (value * 10f + min_value);
        return output;
    }







}
