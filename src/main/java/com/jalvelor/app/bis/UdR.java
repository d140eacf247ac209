/*
 * Static helpers that turn device settings and queries into request byte arrays for 16-bit
 * register addresses, and hand each array with a request-type byte to the Ucmm singleton's send
 * method, plus a few decoders for data that comes back. Single-register setters build their bytes
 * with Util.buildrwData and send type 3, single reads use Util.buildrrData with type 4, and block
 * reads use Util.buildrcsData with a start address and count and send type 6. The EQ block writers
 * build their payload by hand as a run of four-byte records. The class keeps no state, and each
 * method sends as soon as it is called, so the device sees requests in the order the methods are
 * called.
 */
package com.jalvelor.app.bis;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every method is static and shares nothing but the request-type constants, so the methods can be
 * called in any order without setup.
 */
public class UdR {

    /**
     * Request-type bytes passed as the first argument to send: random write for single-register
     * writes, random read for single reads, continuous read and write for address ranges.
     */
    public static final byte req_error = 2;
    public static final byte req_random_write = 3;
    public static final byte req_random_read = 4;
    public static final byte req_continuous_write = 5;
    public static final byte req_continuous_read = 6;

    /**
     * Writes one value to register 0x2036, the first of the three registers 0x2036 to 0x2038 that
     * req2036_2038 reads back in one request.
     */
    public static void setLedShowOnOff(int onOff) {
        int address = 0x2036;
        byte[] params = Util.buildrwData(address, onOff);
        Tools.logd("setTone:param = " + onOff + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    /**
     * Register 0x2037, the middle one of the three read back by req2036_2038.
     */
    public static void setLedBright(int onOff) {
        int address = 0x2037;
        byte[] params = Util.buildrwData(address, onOff);
        Tools.logd("setTone:param = " + onOff + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    /**
     * Register 0x2038, the last of the three read back by req2036_2038.
     */
    public static void setLedShowMode(int mode) {
        int address = 0x2038;
        byte[] params = Util.buildrwData(address, mode);
        Tools.logd("setTone:param = " + mode + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }





    /**
     * Writes 0x2035, the register that reqUserMode reads back with a one-register continuous read.
     */
    public static void setUserMode(int mode) {
        int address = 0x2035;
        byte[] params = Util.buildrwData(address, mode);
        Tools.logd("setUserMode:param = " + mode + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    public static void setVolume(int volume) {
        int address = 0x2030;
        byte[] params = Util.buildrwData(address, volume);
        Tools.logd("setVolume:param = " + volume + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    public static void setMute(int mode) { // 1 暂停  0 解除
        int address = 0x2022;
        byte[] params = Util.buildrwData(address, mode);
        Tools.logd("setMute:param = " + mode + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    public static void setTone(int value) {
        int address = 0x2032;
        byte[] params = Util.buildrwData(address, value);
        Tools.logd("setTone:param = " + value + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    public static void setDis(int value) {
        int address = 0x2033;
        byte[] params = Util.buildrwData(address, value);
        Tools.logd("setDis:param = " + value + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    /**
     * Unlike the plain setters, this one converts the caller's value through Util.valueToParam
     * before building the write, so the register receives the converted number. The log prints
     * that converted number under the label "value" and the raw input under "param".
     */
    public static void setRemix(int value) {
        int address = 0x2031;
        int param = Util.valueToParam(value);
        byte[] params = Util.buildrwData(address, param);
        Tools.logd("setRemix:value = " + param + "---param = " + value + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    /**
     * Writes register 0x2025 alone; the EQ block writers below put the same address into their
     * mode record as the bytes 0x25, 0x20.
     */
    public static void setEqMode(int mode) {  // 0-flat 2-custom
        int address = 0x2025;
        byte[] params = Util.buildrwData(address, mode);
        Tools.logd("setEqMode:param = " + mode + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    /**
     * Sends eleven four-byte records in one random write. The first two bytes of each record match
     * the little-endian form of a 0x20xx address, as 0x25, 0x20 matches 0x2025 used by setEqMode.
     * The last two bytes carry the value.
     */
    public static void setEqMode2(int mode) {  // 0-flat 2-custom
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The ten band records (i = 0..9) come first and are all written as zero, then the mode
        // record goes last at i = 10.
        for (int i = 0; i < 11; i++) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (i == 10) {
                baos.write(0x25);
                baos.write(0x20);
                baos.write(mode);
                baos.write(0x00);
            } else {
                // Band address bytes step by five, starting at 0x39. For example, i = 3 gives 0x39
                // + 15 = 0x48, and i = 9 gives 0x66, so every value still fits in one byte.
                baos.write(0x39 + i * 0x05);
                baos.write(0x20);
                baos.write(0x00);
                baos.write(0x00);
            }
            byte[] buff = baos.toByteArray();
            os.write(buff, 0, buff.length);

        }

        Tools.logd("setEqMode:param = " + mode + "--bytes = " + Tools.bytes2hex(os.toByteArray()));
        Ucmm.getInstance().send(req_random_write, os.toByteArray());
    }

    /**
     * Builds eleven records, one of them a mode record at index position. The mode value is 0x04
     * when leftEqDatas is 1 and 0x14 for any other value. Each of the other ten is a band record
     * with a 0x01 or 0x00 flag. A position outside 0..10 never matches, so all eleven records
     * become band records and no mode record is sent.
     */
    public static void setCustomEqMode2(int leftEqDatas, int position) {


        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The two branches differ only in the mode value and in which band records get 0x01. Here
        // the first three bands get 0x01; the other branch sets 0x01 on the remaining bands
        // instead.
        if (leftEqDatas == 1) {
            // 0x0F - 4 = 11 iterations, one per record.
            for (int i = 0; i < 0x0F - 4; i++) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (i == position) {
                    baos.write(0x25);
                    baos.write(0x20);
                    baos.write(0x04);
                    baos.write(0x00);
                } else {
                    // When the mode record takes slot 0, band records run from i = 1, so (i - 1)
                    // moves them back to start at 0x39. For example, i = 1 gives 0x39 and i = 10
                    // gives 0x66.
                    if (position == 0) {
                        baos.write(0x39 + (i - 1) * 0x05);
                        baos.write(0x20);
                        // With position 0, i = 1, 2 and 3 pass this test, so bands 0x39, 0x3E and
                        // 0x43 get 0x01: three bands, the same count as the i < 3 test on the
                        // other path.
                        if (i < 4) {
                            baos.write(0x01);
                        } else {
                            baos.write(0x00);
                        }
                        baos.write(0x00);
                    } else {
                        // With position not 0, the band address uses i directly, so the slot taken
                        // by the mode record is skipped. For example, position 10 gives bands 0x39
                        // to 0x66 and then the mode record.
                        baos.write(0x39 + (i) * 0x05);
                        baos.write(0x20);
                        if (i < 3) {
                            baos.write(0x01);
                        } else {
                            baos.write(0x00);
                        }
                        baos.write(0x00);
                    }
                }
                byte[] buff = baos.toByteArray();
                os.write(buff, 0, buff.length);
            }
        } else {
            // Mirror of the branch above with the flags inverted: the first three bands get 0x00,
            // the rest 0x01, and the mode value is 0x14.
            for (int i = 0; i < 0x0F - 4; i++) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (i == position) {
                    baos.write(0x25);
                    baos.write(0x20);
                    baos.write(0x14);
                    baos.write(0x00);
                } else {
                    if (position == 0) {
                        baos.write(0x39 + (i - 1) * 0x05);
                        baos.write(0x20);
                        if (i < 4) {
                            baos.write(0x00);
                        } else {
                            baos.write(0x01);
                        }
                        baos.write(0x00);
                    } else {
                        baos.write(0x39 + (i) * 0x05);
                        baos.write(0x20);
                        if (i < 3) {
                            baos.write(0x00);
                        } else {
                            baos.write(0x01);
                        }
                        baos.write(0x00);
                    }
                }
                byte[] buff = baos.toByteArray();
                os.write(buff, 0, buff.length);
            }

        }

        Tools.logd("setCustomEqMode2:param = " + leftEqDatas + "--bytes = " + Tools.bytes2hex(os.toByteArray()));
        Ucmm.getInstance().send(req_random_write, os.toByteArray());
    }


    /**
     * Sends three band records and then a mode record with value 0x04, the same mode value
     * setCustomEqMode2 uses when leftEqDatas is 1. The mode argument only appears in the log.
     */
    public static void setBasicReset(int mode) {


        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (int i = 0; i < 0x04; i++) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (i == 3) {
                baos.write(0x25);
                baos.write(0x20);
                baos.write(0x04);
                baos.write(0x00);
            } else {
                // Address bytes 0x3C, 0x41 and 0x46 each sit three above the band addresses 0x39,
                // 0x3E and 0x43, which are the three bands that setCustomEqMode2 flags first. Each
                // gets the value bytes 0xD0, 0x07.
                baos.write(0x3C + i * 0x05);
                baos.write(0x20);
                baos.write(0xD0);
                baos.write(0x07);
            }

            byte[] buff = baos.toByteArray();
            os.write(buff, 0, buff.length);
        }

        Tools.logd("setCustomEqMode2:param = " + mode + "--bytes = " + Tools.bytes2hex(os.toByteArray()));
        Ucmm.getInstance().send(req_random_write, os.toByteArray());


    }

    /**
     * Same layout as setBasicReset but covers seven records and then a mode record with 0x14, the
     * mode value of setCustomEqMode2's other branch. The mode argument is only logged.
     */
    public static void setHighReset(int mode) {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (int i = 0; i < 0x08; i++) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (i == 7) {
                baos.write(0x25);
                baos.write(0x20);
                baos.write(0x14);
                baos.write(0x00);
            } else {
                // 0x4B + i * 5 gives 0x4B through 0x69, each three above a band address from 0x48
                // to 0x66, which are the bands after the first three.
                baos.write(0x4B + i * 0x05);
                baos.write(0x20);
                baos.write(0xD0);
                baos.write(0x07);
            }

            byte[] buff = baos.toByteArray();
            os.write(buff, 0, buff.length);
        }

        Tools.logd("setCustomEqMode2:param = " + mode + "--bytes = " + Tools.bytes2hex(os.toByteArray()));
        Ucmm.getInstance().send(req_random_write, os.toByteArray());


    }


    /**
     * Produces exactly the same eleven records as setEqMode2: ten zeroed band records and then the
     * 0x2025 record carrying mode.
     */
    public static void setCustomEQSwitch(int mode) {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (int i = 0; i < 0x0b; i++) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (i == 10) {
                baos.write(0x25);
                baos.write(0x20);
                baos.write(mode);
                baos.write(0x00);
            } else {
                baos.write(0x39 + i * 0x05);
                baos.write(0x20);
                baos.write(0x00);
                baos.write(0x00);
            }

            byte[] buff = baos.toByteArray();
            os.write(buff, 0, buff.length);
        }

        Tools.logd("setCustomEqMode2:param = " + mode + "--bytes = " + Tools.bytes2hex(os.toByteArray()));
        Ucmm.getInstance().send(req_random_write, os.toByteArray());


    }

    public static void setCompEnable(int mode) {
        int address = 0x2026;
        byte[] params = Util.buildrwData(address, mode);
        Tools.logd("setCompEnable:param = " + mode + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    /**
     * Like setRemix, the threshold passes through Util.valueToParam first, as do setCompMaxGain,
     * setLimitThreshold, setLevel and setReset; the other setters send the raw int.
     */
    public static void setCompThreshold(int threshold) {
        int address = 0x2027;
        int param = Util.valueToParam(threshold);
        byte[] params = Util.buildrwData(address, param);
        Tools.logd("setCompThreshold:value=" + threshold + " -- param = " + param + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    public static void setCompMaxGain(int maxGain) {
        int address = 0x2028;
        int param = Util.valueToParam(maxGain);
        byte[] params = Util.buildrwData(address, param);
        Tools.logd("setCompMaxGain:value= " + maxGain + "---param = " + param + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    public static void setCompAttack(int attack) {
        int address = 0x2029;
        byte[] params = Util.buildrwData(address, attack);
        Tools.logd("setCompAttack:param = " + attack + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    public static void setCompRelease(int release) {
        int address = 0x202A;
        byte[] params = Util.buildrwData(address, release);
        Tools.logd("setCompRelease:param = " + release + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    public static void setCompRate(int rate) {
        int address = 0x202B;
        byte[] params = Util.buildrwData(address, rate);
        Tools.logd("setCompRate:param = " + rate + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    public static void setLimitEnable(int enable) {
        int address = 0x202C;
        byte[] params = Util.buildrwData(address, enable);
        Tools.logd("setLimitEnable:param = " + enable + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    public static void setLimitThreshold(int threshold) {
        int address = 0x202D;
        int param = Util.valueToParam(threshold);
        byte[] params = Util.buildrwData(address, param);
        Tools.logd("setLimitEnableThreshold:value = " + threshold + "--param = " + param + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    /**
     * 0x202D + 1 = 0x202E, the register just after the limit threshold.
     */
    public static void setLimitAttack(int attack) {
        int address = 0x202D + 0x1;
        byte[] params = Util.buildrwData(address, attack);
        Tools.logd("setLimitAttack:param = " + attack + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    public static void setLimitRelease(int release) {
        // The expression evaluates to 0x202F, the register read back by reqLimitRelease.
        int address = 0x202D + +0x2;
        byte[] params = Util.buildrwData(address, release);
        Tools.logd("setLimitRelease:param = " + release + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    public static void setGainBase(int gainBase) {
        int address = 0x2023;
        byte[] params = Util.buildrwData(address, gainBase);
        Tools.logd("setGainBase:param = " + gainBase + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }


    public static void setGainAdv(int gainAdv) {
        int address = 0x2024;
        byte[] params = Util.buildrwData(address, gainAdv);
        Tools.logd("setGainAdv:param = " + gainAdv + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }


    public static void setLevel(int level) {
        int address = 0x2034;
        int param = Util.valueToParam(level);
        byte[] params = Util.buildrwData(address, param);
        Tools.logd("setLevel :value = " + level + "--param = " + param + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }

    /**
     * 0x100A lies outside the 0x20xx range used by every other setter here, and its value also
     * goes through Util.valueToParam.
     */
    public static void setReset(int mode){
        int address = 0x100A;
        int param = Util.valueToParam(mode);
        byte[] params = Util.buildrwData(address, param);
        Tools.logd("setReset :value = " + mode + "--param = " + param + "--bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_write, params);
    }





    /**
     * Continuous read of three registers starting at 0x0000; the identity reads below follow on
     * from this address.
     */
    public static void reqModelCode() {
        int address = 0x0000;
        int length = 0x03;
        byte[] params = Util.buildrcsData(address, length);
        Tools.logd("reqModelCode:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_continuous_read, params);
    }


    /**
     * Eight registers from 0x0003 cover 0x0003 through 0x000A, right after the model code range.
     */
    public static void reqDeviceName() {
        int address = 0x0003;
        int length = 0x08;
        byte[] params = Util.buildrcsData(address, length);
        Tools.logd("reqDeviceName:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_continuous_read, params);
    }


    public static void reqFirmwareRev() {
        int address = 0x000B;
        int length = 0x03;
        byte[] params = Util.buildrcsData(address, length);
        Tools.logd("reqFirmwareRev:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_continuous_read, params);
    }

    public static void reqDsp1Rev() {
        int address = 0x0010;
        int length = 0x03;
        byte[] params = Util.buildrcsData(address, length);
        Tools.logd("reqDsp1Rev:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_continuous_read, params);
    }
    /**
     * Twenty-six registers from 0x001E cover 0x001E through 0x0037. The log line carries the
     * reqDsp1Rev label, so logs for this read appear under that text.
     */
    public static void reqSerialNumber() {
        int address = 0x001E;
        int length = 26;
        byte[] params = Util.buildrcsData(address, length);
        Tools.logd("reqDsp1Rev:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_continuous_read, params);
    }

    /**
     * Reads the single register 0x2035 as a one-register continuous read (type 6) rather than a
     * random read (type 4).
     */
    public static void reqUserMode() {
        int address = 0x2035;
        int length = 0x01;
        byte[] params = Util.buildrcsData(address, length);
        Tools.logd("reqUserMode:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_continuous_read, params);
    }

    /**
     * Random-read requests such as this one carry only an address; the reply handling lives
     * outside this class.
     */
    public static void reqMute() {
        int address = 0x2022;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqMute:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }


    public static void reqGainBase() {
        int address = 0x2023;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqGainBase:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }


    public static void reqGainAdv() {
        int address = 0x2024;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqGainAdv:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }

    public static void reqEqModel() {
        int address = 0x2025;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqEqModel:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }

    public static void reqCompEnable() {
        int address = 0x2026;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqCompEnable:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }

    public static void reqCompThreshold() {
        int address = 0x2027;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqCompThreshold:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }


    public static void reqCompMaxGain() {
        int address = 0x2028;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqCompMaxGain:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }

    public static void reqCompAttack() {
        int address = 0x2029;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqCompAttack:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }

    public static void reqCompRelease() {
        int address = 0x202A;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqCompRelease:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }

    public static void reqCompRate() {
        int address = 0x202B;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqCompRate:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }

    public static void reqLimitEnable() {
        int address = 0x202C;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqLimitEnable:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }

    public static void reqLimitThreshold() {
        int address = 0x202D;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqLimitThreshold:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }

    public static void reqLimitAttack() {
        int address = 0x202D + 0x01;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqLimitAttack:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }

    /**
     * Reads 0x202F, the register setLimitRelease writes; its log line uses the reqLimitAttack
     * label.
     */
    public static void reqLimitRelease() {
        int address = 0x202D + 0x02;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqLimitAttack:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }

    public static void reqVolume() {
        int address = 0x2030;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqVolume:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }

    public static void reqRemix() {
        int address = 0x2031;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqRemix:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }

    public static void reqTone() {
        int address = 0x2032;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqTone:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }

    public static void reqDis() {
        int address = 0x2033;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqDis:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }

    public static void reqLevel() {
        int address = 0x2034;
        byte[] params = Util.buildrrData(address);
        Tools.logd("reqLevel:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_random_read, params);
    }


    /**
     * Ten registers from 0x2022 cover exactly 0x2022 through 0x202B, from mute through compressor
     * rate, in one continuous read.
     */
    public static void req2022_202B() {
        int address = 0x2022;
        int size = 0x0a;
        byte[] params = Util.buildrcsData(address, size);
        Tools.logd("req2022_202B:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_continuous_read, params);
    }


    /**
     * 0x1a = 26 registers from 0x2039 cover 0x2039 through 0x2052, starting at the first band
     * address used by the EQ writers.
     */
    public static void getEQ1qdataSource() {
        int address = 0x2039;
        int size = 0x1a;
        byte[] params = Util.buildrcsData(address, size);
        Tools.logd("getEQ1qdataSource = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_continuous_read, params);
    }
    /**
     * Ten registers from 0x202C run through 0x2035, so this read also returns the user-mode
     * register, not just 0x202C to 0x2034.
     */
    public static void req202C_2034() {
        int address = 0x202C;
        int size = 0x0a;
        byte[] params = Util.buildrcsData(address, size);
        Tools.logd("req202C_2034:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_continuous_read, params);
    }


    /**
     * Reads back the three LED registers written by setLedShowOnOff, setLedBright and
     * setLedShowMode.
     */
    public static void req2036_2038() {
        int address = 0x2036;
        int size = 0x03;
        byte[] params = Util.buildrcsData(address, size);
        Tools.logd("req2036_2038:bytes = " + Tools.bytes2hex(params));
        Ucmm.getInstance().send(req_continuous_read, params);
    }


    /**
     * Sends the varargs values with a start address as a continuous write (type 5) built by
     * Util.buildwcData. The log line reuses the req2022_202B label.
     */
    public static void continuouslyWrite(int address, int... params) {
        byte[] writeParams = Util.buildwcData(address, params);
        Tools.logd("req2022_202B:bytes = " + Tools.bytes2hex(writeParams));
        Ucmm.getInstance().send(req_continuous_write, writeParams);
    }

    /**
     * Sends 62 zero bytes with a request type chosen by the caller instead of one of the class
     * constants; unlike the other senders, nothing is logged.
     */
    public static void reqKSDData(byte maxType){
        byte[] bytes = new byte[62];
        Arrays.fill(bytes, (byte) 0x00);
        Ucmm.getInstance().send(maxType,bytes);
    }

    /**
     * Packs each Integer into two bytes from Util.littleEndian and returns the packed array
     * without sending it. A null or empty list gives a zero-length array.
     */
    public static byte[] reqInitData(List<Integer> initData){
        if(initData == null || initData.isEmpty()){
            return new byte[0];
        }

        // Sized for two bytes per entry, including null entries.
        byte[] initBt= new byte[initData.size()*2];
        int getValue = 0;
        for(int i=0;i<initData.size();i++){
            Integer iData= initData.get(i);
            // Null entries are skipped without advancing getValue, so later entries move forward
            // and the unused bytes stay zero at the end. For example, [1, null, 3] gives six
            // bytes: the pairs for 1 and 3, then 0x00, 0x00.
            if(iData!=null) {
                byte[] btTemp = Util.littleEndian(iData);
                if(btTemp!=null&&btTemp.length==2){
                    // 正常通路

                }else{
                    // Any result from Util.littleEndian that is not exactly two bytes is replaced
                    // by two zero bytes, so each non-null entry still fills one slot.
                    btTemp=new byte[]{0x00,0x00};
                }
                for (byte aBtTemp : btTemp) {
                    initBt[getValue] = aBtTemp;
                    getValue++;
                }
            }

        }
        Tools.loge("InitData = "+Tools.bytes2hex(initBt));
        return initBt;
    }

    /**
     * Splits a decimal int into hundreds, tens and units. For example, 123 gives "1.2.3", 7 gives
     * "0.0.7", and 1234 gives "12.3.4" because the first part takes everything above the last two
     * digits. Zero or a negative number gives "0.0.0".
     */
    public static String binarySplitVersion(int version){
        if(version <=0){
            return "0.0.0";
        }
        int firstVal = version/100;
        int secondVal = (version%100)/10;
        int tempVal = version%10;
        return String.format("%d.%d.%d",firstVal,secondVal,tempVal);
    }

    /**
     * Runs the raw reply through Util.parseDataByR4B, then cuts the result into two-byte rows in
     * order, one row per list entry.
     */
    public static List<byte[]> parserContinueData(byte[] continueDatas){
        List<byte[]> readDatas = new ArrayList<>();
        byte[] btTmp = Util.parseDataByR4B(continueDatas);
        // Stopping at length - 1 drops an odd trailing byte. For example, five bytes give rows
        // (0,1) and (2,3), and an empty array gives an empty list.
        for(int i= 0;i<btTmp.length-1;i=i+2){
            byte[] oneRow = {btTmp[i],btTmp[i+1]};
            readDatas.add(oneRow);
        }

        return readDatas;
    }

    /**
     * Maps the raw tx state byte; anything other than 1, 2 or 3 becomes 0.
     */
    public static int getTxState(byte loss){
        // The three values are distinct, so the order of these checks does not change the result.
        if(0x01 == loss){
            return 1;
        }else  if(0x03 == loss){
            return 3;
        }else  if(0x02 == loss){
            return 2;
        }
        return 0;
    }

}
