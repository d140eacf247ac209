/*
 * Each static method builds one request payload with DataConvertUtil, logs it as hex through
 * HelpTools, and hands it with a one-byte request code to the shared UsbConnectionManagerMap
 * instance. Single-address writes pair buildRandomWriteData with req_random_write. Single-address
 * reads pair buildRandomReadData with req_random_read, block reads pair buildReadContinuousData
 * with req_continuous_read, and continuouslyWrite pairs buildWriteContinuousData with
 * req_continuous_write. The class keeps no state of its own, so calls can come in any order. Most
 * setter addresses have a matching read method on the same address, which lets a written value be
 * read back.
 */
package com.jalvelor.app.business;

/**
 * 所有设备的protocol读取（随机读取、连续读取）、写入函数
 */

public class UsbDataRequest {

    /**
     * Request codes passed as the first argument of send. The code must match the builder that
     * produced the payload, so a method that switches builders has to switch codes with it.
     */
    public static final byte req_error = 0x02;
    public static final byte req_random_write = 0x03;
    public static final byte req_random_read = 0x04;
    public static final byte req_continuous_write = 0x05;
    public static final byte req_continuous_read = 0x06;

    //usb随机写入
    public static void setLedShowOnOff(int style) {
        // Every setter takes the same three steps: build an address-plus-value payload, log it,
        // and send it. This class checks no range, so the int goes to the builder exactly as the
        // caller passed it.
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x2036, style);
        // The log line is written before send is called, so the hex appears in the log even when
        // the send itself does not reach the device.
        HelpTools.logd("setTone:param = " + style + "--bytes = " + HelpTools.bytes2hex(bytes));
        // The method returns void, so the caller gets no sign here of whether the device took the
        // write.
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setLedBright(int light) {
        // 0x2036, 0x2037 and 0x2038 sit next to each other, and req2036_2038 reads all three back
        // in one continuous request.
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x2037, light);
        HelpTools.logd("setTone:param = " + light + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setLedShowMode(int led_mode) {
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x2038, led_mode);
        HelpTools.logd("setTone:param = " + led_mode + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setUserMode(int user_mode) {
        // 0x2035 is read back by reqUserMode as a continuous read with second argument 1, not by a
        // random read.
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x2035, user_mode);
        HelpTools.logd("setUserMode:param = " + user_mode + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setVolume(int volume) {
        // The same address, 0x2030, is read by reqVolume.
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x2030, volume);
        HelpTools.logd("setVolume:param = " + volume + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setMute(int mute) {
        // 0x2022 is the lowest address any setter here writes. reqMute reads it alone, and
        // req2022_202B reads it together with the nine addresses after it.
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x2022, mute);
        HelpTools.logd("setMute:param = " + mute + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setTone(int tone) {
        // reqTone reads 0x2032 back, and so does the block read that starts at 0x202C.
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x2032, tone);
        HelpTools.logd("setTone:param = " + tone + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setDis(int dis) {
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x2033, dis);
        HelpTools.logd("setDis:param = " + dis + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setRemix(int remix) {
        // setRemix is one of six setters that convert the caller's value with valueToParam before
        // building. The other five are setCompThreshold, setCompMaxGain, setLimitThreshold,
        // setLevel and setReset. The device receives the converted number, and the log prints both
        // numbers.
        int param = DataConvertUtil.valueToParam(remix);
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x2031, param);
        HelpTools.logd("setRemix:value = " + param + "---param = " + remix + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setEqMode(int param) {
        // setEqMode through setCompRate write 0x2025 to 0x202B in order, one address each.
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x2025, param);
        HelpTools.logd("setEqMode:param = " + param + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setCompEnable(int param) {
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x2026, param);
        HelpTools.logd("setCompEnable:param = " + param + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setCompThreshold(int param) {
        // Converted like setRemix, unlike the attack, release and rate setters next to it, which
        // send the raw int.
        int value = DataConvertUtil.valueToParam(param);
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x2027, value);
        HelpTools.logd("setCompThreshold:value=" + param + " -- param = " + value + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setCompMaxGain(int param) {
        // Converted with valueToParam before building, the same as setCompThreshold.
        int value = DataConvertUtil.valueToParam(param);
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x2028, value);
        HelpTools.logd("setCompMaxGain:value= " + param + "---param = " + value + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setCompAttack(int param) {
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x2029, param);
        HelpTools.logd("setCompAttack:param = " + param + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setCompRelease(int param) {
        // 0x202A continues directly after 0x2029; the addresses are hexadecimal, so 0x2029 plus 1
        // is 0x202A.
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x202A, param);
        HelpTools.logd("setCompRelease:param = " + param + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setCompRate(int param) {
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x202B, param);
        HelpTools.logd("setCompRate:param = " + param + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setLimitEnable(int param) {
        // 0x202C to 0x202F are written by the four limit setters, and req202C_2034 starts its
        // block read at 0x202C.
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x202C, param);
        HelpTools.logd("setLimitEnable:param = " + param + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setLimitThreshold(int param) {
        // setLimitThreshold is the only limit setter that converts its value before building.
        int value = DataConvertUtil.valueToParam(param);
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x202D, value);
        HelpTools.logd("setLimitEnableThreshold:value = " + param + "--param = " + value + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setLimitAttack(int param) {
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x202E, param);
        HelpTools.logd("setLimitAttack:param = " + param + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setLimitRelease(int param) {
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x202F, param);
        HelpTools.logd("setLimitRelease:param = " + param + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setGainBase(int param) {
        // 0x2023 and 0x2024 fill the gap between setMute at 0x2022 and setEqMode at 0x2025.
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x2023, param);
        HelpTools.logd("setGainBase:param = " + param + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setGainAdv(int param) {
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x2024, param);
        HelpTools.logd("setGainAdv:param = " + param + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setLevel(int param) {
        int value = DataConvertUtil.valueToParam(param);
        // 0x2034 is converted before sending; reqLevel reads the same address back.
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x2034, value);
        HelpTools.logd("setLevel :value = " + param + "--param = " + value + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    public static void setReset(int param) {
        int value = DataConvertUtil.valueToParam(param);
        // 0x100A is the only write address outside the range 0x2022 to 0x2038 that the other
        // setters use, and no read method in this class targets it.
        byte[] bytes = DataConvertUtil.buildRandomWriteData(0x100A, value);
        HelpTools.logd("setReset :value = " + param + "--param = " + value + "--bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_write, bytes);
    }

    //usb连续读取 功能码 req_continuous_read

    public static void reqModelCode() {
        // The start addresses chain: 0x0000 plus 3 is 0x0003, where reqDeviceName starts, and
        // 0x0003 plus 8 is 0x000B, where reqFirmwareRev starts.
        byte[] bytes = DataConvertUtil.buildReadContinuousData(0x0000, 3);
        HelpTools.logd("reqModelCode:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_continuous_read, bytes);
    }

    public static void reqDeviceName() {
        // Second argument 8, the largest of the first three identity reads.
        byte[] bytes = DataConvertUtil.buildReadContinuousData(0x0003, 8);
        HelpTools.logd("reqDeviceName:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_continuous_read, bytes);
    }

    public static void reqFirmwareRev() {
        byte[] bytes = DataConvertUtil.buildReadContinuousData(0x000B, 3);
        HelpTools.logd("reqFirmwareRev:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_continuous_read, bytes);
    }

    public static void reqDsp1Rev() {
        // The start is 0x0010, with the same second argument 3 as reqModelCode and reqFirmwareRev.
        byte[] bytes = DataConvertUtil.buildReadContinuousData(0x0010, 3);
        HelpTools.logd("reqDsp1Rev:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_continuous_read, bytes);
    }

    public static void reqSerialNumberTop10() {
        // The three serial-number reads chain the same way. 0x001E plus 10 is 0x0028, 0x0028 plus
        // 10 is 0x0032, and the last call uses 12, so 10 + 10 + 12 = 32. No single call here
        // covers all 32 positions.
        byte[] bytes = DataConvertUtil.buildReadContinuousData(0x001E, 10);
        HelpTools.logd("reqDsp1Rev:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_continuous_read, bytes);
    }

    public static void reqSerialNumberTop11_20() {
        // Second part of the serial-number chain. Its start, 0x0028, equals the previous start
        // 0x001E plus its 10.
        byte[] bytes = DataConvertUtil.buildReadContinuousData(0x0028, 10);
        HelpTools.logd("reqDsp1Rev:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_continuous_read, bytes);
    }

    public static void reqSerialNumberTop21_32() {
        // The last serial-number part uses 12 rather than 10. This brings the total across the
        // three calls to 32.
        byte[] bytes = DataConvertUtil.buildReadContinuousData(0x0032, 12);
        HelpTools.logd("reqDsp1Rev:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_continuous_read, bytes);
    }

    public static void reqUserMode() {
        // A continuous read with second argument 1 reaches a single address, the same one
        // setUserMode writes.
        byte[] bytes = DataConvertUtil.buildReadContinuousData(0x2035, 1);
        HelpTools.logd("reqUserMode:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_continuous_read, bytes);
    }

    //usb随机读取 功能码 req_random_read
    public static void reqMute() {
        // A random read needs only the address, so the builder here takes one argument, with no
        // value and no second number.
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x2022);
        HelpTools.logd("reqMute:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    public static void reqGainBase() {
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x2023);
        HelpTools.logd("reqGainBase:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    public static void reqGainAdv() {
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x2024);
        HelpTools.logd("reqGainAdv:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    public static void reqEqModel() {
        // Reads 0x2025, the address setEqMode writes.
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x2025);
        HelpTools.logd("reqEqModel:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    public static void reqCompEnable() {
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x2026);
        HelpTools.logd("reqCompEnable:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    public static void reqCompThreshold() {
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x2027);
        HelpTools.logd("reqCompThreshold:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    public static void reqCompMaxGain() {
        // Reads back 0x2028, which setCompMaxGain writes as a converted value.
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x2028);
        HelpTools.logd("reqCompMaxGain:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    public static void reqCompAttack() {
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x2029);
        HelpTools.logd("reqCompAttack:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    public static void reqCompRelease() {
        // 0x202A and 0x202B are read one at a time here and in reqCompRate. Both are also covered
        // by req2022_202B.
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x202A);
        HelpTools.logd("reqCompRelease:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    public static void reqCompRate() {
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x202B);
        HelpTools.logd("reqCompRate:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    public static void reqLimitEnable() {
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x202C);
        HelpTools.logd("reqLimitEnable:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    public static void reqLimitThreshold() {
        // Reads 0x202D, which setLimitThreshold writes after conversion.
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x202D);
        HelpTools.logd("reqLimitThreshold:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    public static void reqLimitAttack() {
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x202E);
        HelpTools.logd("reqLimitAttack:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    public static void reqLimitRelease() {
        // Reads 0x202F, the address setLimitRelease writes.
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x202F);
        HelpTools.logd("reqLimitAttack:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    public static void reqVolume() {
        // The random reads from reqVolume down to reqLevel cover 0x2030 to 0x2034 in order.
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x2030);
        HelpTools.logd("reqVolume:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    public static void reqRemix() {
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x2031);
        HelpTools.logd("reqRemix:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    public static void reqTone() {
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x2032);
        HelpTools.logd("reqTone:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    public static void reqDis() {
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x2033);
        HelpTools.logd("reqDis:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    public static void reqLevel() {
        // 0x2034 is the highest address with its own random read here. The addresses 0x2035 to
        // 0x2038 are reached only by continuous reads.
        byte[] bytes = DataConvertUtil.buildRandomReadData(0x2034);
        HelpTools.logd("reqLevel:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_random_read, bytes);
    }

    //usb连续读取 功能码 req_continuous_read
    public static void req2022_202B() {
        // 0x2022 with 10 spans 0x2022 through 0x202B, since 0x2022 plus 9 is 0x202B. These are the
        // same ten addresses read one at a time by reqMute through reqCompRate.
        byte[] bytes = DataConvertUtil.buildReadContinuousData(0x2022, 10);
        HelpTools.logd("req2022_202B:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_continuous_read, bytes);
    }

    public static void req202C_2034() {
        // Starts at 0x202C, the first limit address, with the same second argument 10 as
        // req2022_202B.
        byte[] bytes = DataConvertUtil.buildReadContinuousData(0x202C, 10);
        HelpTools.logd("req202C_2034:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_continuous_read, bytes);
    }

    public static void req2036_2038() {
        // 0x2036 with 3 spans 0x2036 to 0x2038, the three addresses written by setLedShowOnOff,
        // setLedBright and setLedShowMode.
        byte[] bytes = DataConvertUtil.buildReadContinuousData(0x2036, 3);
        HelpTools.logd("req2036_2038:bytes = " + HelpTools.bytes2hex(bytes));
        UsbConnectionManagerMap.getInstance().send(req_continuous_read, bytes);
    }

    //usb连续写入 功能码 req_continuous_write
    public static void continuouslyWrite(int address, int... params) {
        // The parameter is varargs, so callers may pass any number of ints, none at all, or an int
        // array directly. An empty array or a null array reaches the builder without any check in
        // this method.
        byte[] bytes = DataConvertUtil.buildWriteContinuousData(address, params);
        HelpTools.logd("req2022_202B:bytes = " + HelpTools.bytes2hex(bytes));
        // Unlike every other write in this class, this one goes out with req_continuous_write, so
        // the payload must come from buildWriteContinuousData.
        UsbConnectionManagerMap.getInstance().send(req_continuous_write, bytes);
    }
}
