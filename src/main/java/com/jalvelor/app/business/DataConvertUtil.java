/*
 * Builds outgoing byte frames and reads fields out of incoming ones. The builders turn addresses
 * and values into little-endian byte arrays through littleEndian. buildSendData wraps such a
 * payload in a frame with a header, length, action type and two-byte checksum. The parse methods
 * choose payload bytes by the type byte at index 5, and getAddress uses bytToInt to read the
 * 16-bit address at indexes 6 and 7. paramToValue and valueToParam convert between stored
 * parameters and values using an offset of 2000 and a scale of 10.
 */
package com.jalvelor.app.business;

public class DataConvertUtil {

    /**
     * A read payload is just the address in littleEndian form; deviceName 0x03 gives 03 00.
     */
    public static byte[] buildRandomReadData(int addressInt) {
        byte[] dataAddress = littleEndian(addressInt);
        return dataAddress;
    }

    /**
     * Start address followed by count, both little-endian: (0x2022, 3) gives 22 20 03 00.
     */
    public static byte[] buildReadContinuousData(int startAddressInt, int addressLength) {
        byte[] dataStartAddress = littleEndian(startAddressInt);
        byte[] dataLengthAddress = littleEndian(addressLength);
        byte[] dataAll = new byte[dataStartAddress.length + dataLengthAddress.length];
        int dataStartLength = dataStartAddress.length;
        for (int i = 0; i < dataStartLength; i++) {
            dataAll[i] = dataStartAddress[i];
        }
        for (int i = dataStartLength; i < dataStartLength + dataLengthAddress.length; i++) {
            dataAll[i] = dataLengthAddress[i - dataStartLength];
        }
        return dataAll;
    }

    /**
     * Address followed by value: (0x2030, 5) gives 30 20 05 00. The hex round trip leaves
     * non-negative values unchanged.
     */
    public static byte[] buildRandomWriteData(int addressInt, int valueInt) {
        byte[] dataAddress = littleEndian(addressInt);
        byte[] dataValue = littleEndian(Integer.parseInt(Integer.toHexString(valueInt), 16));
        byte[] bytes = new byte[dataAddress.length + dataValue.length];
        int bytesLength = dataAddress.length;
        for (int i = 0; i < bytesLength; i++) {
            bytes[i] = dataAddress[i];
        }
        for (int i = bytesLength; i < bytesLength + dataValue.length; i++) {
            bytes[i] = dataValue[i - dataAddress.length];
        }
        return bytes;
    }

    /**
     * The layout is address, then number of values, then each value, all little-endian: (0x2027,
     * 1, 2) gives 27 20 02 00 01 00 02 00. The count is the number of values, not of bytes.
     */
    public static byte[] buildWriteContinuousData(int addressInt, int... valueInt) {
        byte[] dataAddress = littleEndian(addressInt);
        byte[] dataLength = littleEndian(Integer.parseInt(Integer.toHexString(valueInt.length), 16));
        // This first pass only sizes the array. Each value takes two bytes below 0x10000 and more
        // above.
        int bytesTotalLength = dataAddress.length + dataLength.length;
        int bytesAddressLength = dataAddress.length;
        for (int i = 0; i < valueInt.length; i++) {
            byte[] dataValue = littleEndian(Integer.parseInt(Integer.toHexString(valueInt[i]), 16));
            bytesTotalLength += dataValue.length;
        }
        byte[] bytes = new byte[bytesTotalLength];
        // Starts at 0 because the array length equals the total, and then tracks the next index to
        // write.
        int bytesHasBeenSet = bytesTotalLength - bytes.length;
        int bytesValueTotalLength = 0;
        for (int i = 0; i < valueInt.length; i++) {
            byte[] dataValue = littleEndian(Integer.parseInt(Integer.toHexString(valueInt[i]), 16));
            // The address and count are written during the first value's pass, just before that
            // value.
            if (i == 0) {
                for (int j = bytesHasBeenSet; j < bytesAddressLength; j++) {
                    bytes[j] = dataAddress[j];
                    bytesHasBeenSet += 1;
                }
                bytesAddressLength += dataLength.length;
                for (int j = dataAddress.length; j < bytesAddressLength; j++) {
                    bytes[j] = dataLength[j - dataAddress.length];
                    bytesHasBeenSet++;
                }
            }
            bytesAddressLength += dataValue.length;
            for (int j = bytesHasBeenSet; j < bytesAddressLength; j++) {
                // The source index subtracts the header length and the bytes of earlier values, so
                // each value is copied starting from its own index 0.
                bytes[j] = dataValue[j - dataLength.length - dataAddress.length - bytesValueTotalLength];
                bytesHasBeenSet += 1;
            }
            bytesValueTotalLength += dataValue.length;
        }
        return bytes;
    }


    /**
     * Writes the value's hex digits as bytes, lowest byte first, and pads one-byte results to two.
     * For example, 0x03 gives 03 00, 0 gives 00 00, and 0x2022 gives 22 20. Values of 0x10000 or
     * more give three or four bytes, e.g. 0x10000 gives 00 00 01.
     */
    public static byte[] littleEndian(int addressValue) {
        byte[] bytesNew;
        String addressValueHex;
        addressValueHex = Integer.toHexString(addressValue);

        // toByteArray needs an even number of digits, so an odd count gets a leading zero.
        if (addressValueHex.length() % 2 != 0) {
            addressValueHex = "0" + addressValueHex;
        }
        byte[] bytes = toByteArray(addressValueHex);
        if (bytes.length == 1) {
            bytesNew = new byte[2];
            bytesNew[0] = bytes[0];
            bytesNew[1] = 0;
        } else {
            bytesNew = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                bytesNew[i] = bytes[bytes.length - i - 1];
            }
        }

        HelpTools.bytes2hex(bytesNew);
        return bytesNew;
    }

    /**
     * Takes two hex digits per byte, high nibble first, after removing spaces: "2022" gives 20 22.
     */
    private static byte[] toByteArray(String hexString) {
        hexString = hexString.replaceAll(" ", "");
        final byte[] byteArray = new byte[hexString.length() / 2];
        int k = 0;
        for (int i = 0; i < byteArray.length; i++) {//因为是十六进制，最多只会占用4位，转换成字节需要两个16进制的字符，高位在先
            byte high = (byte) (Character.digit(hexString.charAt(k), 16) & 0xff);
            byte low = (byte) (Character.digit(hexString.charAt(k + 1), 16) & 0xff);
            byteArray[i] = (byte) (high << 4 | low);
            k += 2;
        }
        return byteArray;
    }

    /**
     * Frame layout: fixed byte 0xc4, total length (low byte, then high byte), a zero byte, the
     * action type, the payload, then a two-byte checksum. The total length is the payload length
     * plus 7.
     */
    public static byte[] buildSendData(byte actionType, byte[] address) {
        int bytesLength = 7 + address.length;
        byte[] bytes = new byte[bytesLength];
        bytes[0] = (byte) 0xc4;
        bytes[1] = (byte) (bytesLength & 0xff);
        bytes[2] = (byte) ((bytesLength & 0xff00) >> 8);
        bytes[3] = 0x00;
        bytes[4] = actionType;
        for (int i = 0; i < address.length; i++) {
            bytes[5 + i] = address[i];
        }
        // 校验和：前面所有字节之和取补码，低位在先
        int sum = 0;
        for (int i = 0; i < bytes.length - 2; i++) {
            sum += bytes[i] & 0xff;
        }
        // The checksum is the two's-complement negation of the sum of every byte before it. For
        // example, c4 09 00 00 01 with payload 03 00 sums to 0xD1, which gives checksum bytes 2F
        // FF; sum plus checksum is 0 in its low 16 bits.
        int a = (~sum) + 1;
        bytes[bytes.length - 2] = (byte) (a & 0xff);
        bytes[bytes.length - 1] = (byte) ((a >> 8) & 0xff);
        return bytes;
    }

    /**
     * Returns a frame's payload based on the type at index 5. For 0x03 or 0x04 it is the bytes at
     * 8 and 9; for 0x06 it is count×2 bytes from index 10, with the count at index 8. Any other
     * type, or a frame too short, gives an empty array.
     */
    public static byte[] parseData(byte[] bytes) {
        byte[] bytes1 = new byte[0];
        if (bytes.length < 6) return bytes1;
        int dataType = bytes[5];
        if (dataType == 0x03 || dataType == 0x04) {
            if (bytes.length < 10) return bytes1;
            bytes1 = new byte[2];
            bytes1[0] = bytes[8];
            bytes1[1] = bytes[9];
        } else if (dataType == 0x06) {
            if (bytes.length < 9) return bytes1;
            byte length = bytes[8];
            // The count is a signed byte, so counts above 127 read as negative and are rejected,
            // as are frames shorter than 10 + count×2.
            if (length < 0 || 10 + length * 2 > bytes.length) return bytes1;
            bytes1 = new byte[length * 2];
            for (int i = 0; i < length * 2; i++) {
                bytes1[i] = bytes[10 + i];
            }
        }
        return bytes1;
    }

    /**
     * Reads a little-endian length from indexes 2 and 3 and returns length − 7 bytes starting at
     * index 6; a length of 9 returns bytes 6 and 7. Only types 0x03 and 0x04 are handled, and a
     * length of 7 or less or a short frame gives an empty array.
     */
    public static byte[] parseDataByRandom(byte[] bytes) {
        byte[] bytes1 = new byte[0];
        if (bytes.length < 6) return bytes1;
        int dataType = bytes[5];
        if (dataType == 0x03 || dataType == 0x04) {
            int length = bytToInt(new byte[]{bytes[2], bytes[3]});
            if (length > 7 && 6 + (length - 7) <= bytes.length) {
                bytes1 = new byte[length - 7];
                for (int i = 0; i < length - 7; i++) {
                    bytes1[i] = bytes[6 + i];
                }
            }
        }
        return bytes1;
    }

    /**
     * For types 0x03 to 0x06, returns the little-endian 16-bit value at indexes 6 and 7;
     * otherwise, or for frames under 8 bytes, it returns −1. Bytes 03 00 give 3, the value
     * SplashActivity compares with AddressConstant.deviceName.
     */
    public static int getAddress(byte[] bytes) {
        byte[] bytes1 = new byte[0];
        if (bytes.length < 8) return -1;
        int dataType = bytes[5];
        if (dataType == 0x06 || dataType == 0x05) {
            byte[] bytes_temp = new byte[2];

            byte data2 = bytes[6];
            byte data3 = bytes[7];

            bytes_temp[0] = data2;
            bytes_temp[1] = data3;

            bytes1 = bytes_temp;
        } else if (dataType == 0x04 || dataType == 0x03) {
            byte[] bytes_temp = new byte[2];

            byte data2 = bytes[6];
            byte data3 = bytes[7];

            bytes_temp[0] = data2;
            bytes_temp[1] = data3;
            bytes1 = bytes_temp;
        }

        if (bytes1.length == 0) return -1;
        return bytToInt(bytes1);
    }

    /**
     * Reverses the bytes and parses their hex as one number, so the input is read as
     * little-endian: 22 20 gives 0x2022 = 8226. Each byte is masked and zero-padded, so 0x05 adds
     * "05".
     */
    public static int bytToInt(byte[] addrValue) {
        byte[] bytesNew = new byte[addrValue.length];
        for (int i = 0; i < addrValue.length; i++) {
            bytesNew[i] = addrValue[addrValue.length - 1 - i];
        }

        StringBuilder addrH = new StringBuilder();
        for (int i = 0; i < bytesNew.length; i++) {
            String temp = Integer.toHexString(bytesNew[i] & 0xFF);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            addrH.append(temp);
        }
        int value = Integer.parseInt(addrH.toString(), 16);
        return value;
    }

    /**
     * Removes the 2000 offset and divides by 10, truncating toward zero: 2150 gives 15 and 1985
     * gives −1.
     */
    public static int paramToValue(int data) {
        return (int) ((data - 2000) / 10f);
    }

    /**
     * Also truncates: 1.5 gives 2015, but paramToValue(2015) returns 1, so the decimal is lost on
     * the way back.
     */
    public static int valueToParam(float data) {
        return (int) (data * 10 + 2000);
    }

}
