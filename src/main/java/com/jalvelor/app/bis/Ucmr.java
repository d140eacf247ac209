/*
 * Drives one opened USB device through its bulk OUT and IN endpoints, working out its model code,
 * display name, transmitter state, power levels and firmware versions from the replies. The
 * constructor sorts the device by product ID into the KSD protocol (sendKSDImpl and readKSDData)
 * or the address/key protocol (sendImpl, receiverImpl and randomCmdList), and start() launches two
 * HandlerThread loopers. The receive looper polls the IN endpoint every 30 ms and updates the
 * state fields. The send looper runs every bulk write and the version-check chain in queue order,
 * so the public send methods only post Messages. Results go to the Ucmm singleton and to the
 * "usb_connect_action" and "tx_state_refresh" broadcasts, and quit() tears down both loopers and
 * the connection.
 */
package com.jalvelor.app.bis;

import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jalvelor.app.utils.DhdCommonUtils;
import com.jalvelor.app.utils.SharedPreferencesUtils;
import com.jalvelor.app.utils.UsbCommunicationUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Ucmr {

    /**
     * Bundle keys that the send methods write and SendHandler reads back to rebuild the command
     * byte and payload on the send thread.
     */
    public  static  final  String  KEY_CMD = "cmd";
    public  static  final  String  KEY_CONTENT = "content";
    /**
     * Upper bound for versionPost in SendHandler's what 4 branch. The test is versionPost <= 4 and
     * the counter starts at 0, so the branch passes for counts 0 through 4 and stops on the sixth
     * pass.
     */
    private final static int MIX_RETRY = 4;
    /**
     * Set in the constructor for the getState(1) IDs and for 0x0407/0x0408. It selects KSD framing
     * and the readKSDData poll loop over the key/value path.
     */
    boolean isKSD = false;
    private String de;//设备码
    private String name;//设备名称
    private int productID;//产品ID
    private int DeviceId;//设备唯一标识
    private UsbInterface usbInterface;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbEndpoint epBukOut;
    private UsbEndpoint epBukIn;
    private UsbCommunicationUtil usbCommSingleton;
    private ReceiveHandler receiveHandler;
    private SendHandler sendHandler;
    private Looper looperSend;
    private Looper looperReceiver;
    /**
     * Transmitter presence. The KSD path stores UdR.getTxState results and acts on 1 to 3.
     * randomCmdList stores 0 to 8, where 0 means no transmitter.
     */
    private int TxState = 0;
    /**
     * Power levels stay 0 until a reply reports them, and readKSDData keeps queuing power queries
     * while a value is still 0.
     */
    private int Rxpower = 0;
    private int Tx1power = 0;
    private int Tx2power = 0;
    /**
     * Counts version-check passes in SendHandler. Only sendCheckUpdate resets it to 0.
     */
    private int versionPost = 0;

    /**
     * Style code decoded from key 71 replies, range 0 to 8. getDeviceCode and the name selection
     * in randomCmdList use it.
     */
    private int SaveDeviceStyle = 0;
    private String curRx_version = null;
    private String curTx1_version = null;


    private String curTx2_version = null;
    private String newRx_version = null;
    private String newTx_version = null;

    private String imposeRelease = null;
    private String CN_Log = null;
    private String EN_Log = null;

    /**
     * -1 means no mute value has been reported. Both fields are reset to -1 whenever the matching
     * transmitter is cleared.
     */
    private int Tx1mute = -1;
    private int Tx2mute = -1;

    /**
     * Gates command 50 replies in readKSDData. It is raised again when the transmitter status
     * changes and cleared after one reply is parsed.
     */
    private boolean isInitStart = true;

    /**
     * When true, sendImpl prefixes byte 75 and receiverImpl reads the address with Util.get.
     * start() clears it for the listed product IDs, which then use Util.getAddress and item
     * parsing.
     */
    private boolean is4B = true;

    private String SerialNumber=null;

    /**
     * Keys 11, 12 and 13 are the version keys that randomCmdList decodes. start() appends one
     * power key, 0x208f or 66, and randomCmdList requests this list for getState(0) devices.
     */
    private List<Integer> versionList = new ArrayList<>(Arrays.asList(11, 12, 13));

    public void setImposeRelease(String release) {
        this.imposeRelease = release;
    }

    public String getImposeRelease() {

        return imposeRelease;
    }

    public void setCN_Log(String CN_Log) {
        this.CN_Log = CN_Log;
    }

    public String getCN_Log() {

        return CN_Log;
    }

    public void setEN_Log(String EN_Log) {
        this.EN_Log = EN_Log;
    }

    public String getEN_Log() {

        return EN_Log;
    }

    public int getTxState() {

        return TxState;
    }

    public void setTxState(int state) {

        this.TxState = state;
    }

    public int getSaveDeviceStyle() {

        return SaveDeviceStyle;
    }

    public int getTx1power() {

        return Tx1power;
    }

    public int getTx2power() {

        return Tx2power;
    }

    public int getRxPower() {

        return Rxpower;
    }

    public String getName() {
        return name;
    }

    public String getDe() {

        return de;
    }

    public int getProductID() {

        return productID;
    }

    public int getDeviceId() {

        return DeviceId;
    }

    public String getCurRx_version() {

        return curRx_version;
    }

    public String getCurTx1_version() {

        return curTx1_version;
    }

    public String getCurTx2_version() {

        return curTx2_version;
    }

    public String getNewTx_version() {

        return newTx_version;
    }

    /**
     * A non-null value stops SendHandler from re-requesting the Tx version. It also keeps
     * readKSDData from scheduling another check once newRx_version is set too.
     */
    public void setNewTx_version(String newTx_version) {


        this.newTx_version = newTx_version;

        if (null != this.newTx_version) {
            Tools.log("newTx_version=[" + this.newTx_version + "]");
        } else {
            Tools.log("newTx_version=[null]");
        }
    }

    public String getNewRx_version() {

        return newRx_version;
    }

    public void setNewRx_version(String newRx_version) {

        this.newRx_version = newRx_version;

        if (null != this.newRx_version) {
            Tools.log("newRx_version=[" + this.newRx_version + "]");
        } else {
            Tools.log("newRx_version=[null]");
        }
    }

    /**
     * 设置设备唯一序列号
     */

    public void  setSerialNumber(String SNnumber)
    {
        this.SerialNumber=SNnumber;
        if (null != SerialNumber) {
            Tools.log("setSerialNumber=[" + SerialNumber + "]");
        } else {
            Tools.log("setSerialNumber=[null]");
        }
    }

    /**
     * 设备唯一序列号
     */
    public String getSerialNumber()
    {
         return SerialNumber;
    }

    /**
     * Stores the USB handles and sorts the device by product ID. In release builds four IDs return
     * before start(); 1033 equals 0x0409. These instances have no handlers, so every send method
     * logs and returns.
     */
    Ucmr(UsbInterface usbInterface,
           UsbDeviceConnection usbDeviceConnection,
           UsbEndpoint epBukOut,
           UsbEndpoint epBukIn,
           int productID, int DeviceId) {
        this.usbInterface = usbInterface;
        this.usbDeviceConnection = usbDeviceConnection;
        this.epBukOut = epBukOut;
        this.epBukIn = epBukIn;
        this.productID = productID;
        this.DeviceId = DeviceId;

        if (Jalvelor.isRelease) {
            if (productID == 1033 || productID == 0x040b || productID == 0x0418 || productID == 0x0419) {
                return;
            }
        }

        // KSD devices get a fixed code and name, are registered at once and set the
        // device-specific service URL. CODE5 is used for getState(1) and CODE7 for 0x0407/0x0408.
        if (getState(1) || productID == 0x0407 || productID == 0x0408) {

            isKSD = true;

            if (getState(1)) {
                de = Ucmm.CODE5;
                name = Ucmm.CODE5;
            } else {
                de = Ucmm.CODE7;
                name = Ucmm.CODE7;
            }

            De_Servicer(de);
        } else if (productID == 0x0409 || productID == 0x040b || getState(0)) {

            // Among the non-KSD fixed-code devices, getState(0) IDs take CODE22 and 0x0409/0x040b
            // take CODE6. Both are registered right away.
            if (getState(0)) {
                de = Ucmm.CODE22;
                name = Ucmm.CODE22;
            } else {
                de = Ucmm.CODE6;
                name = Ucmm.CODE6;
            }

            De_Servicer(de);

        } else {

            // The remaining devices are not registered here. Registration happens in start() for
            // Dm40 IDs, or in receiverImpl once the model code and name arrive.
            SharedPreferencesUtils.putString("ServiceUrl", Base_Servicer);
        }


        start();
    }

    /**
     * Puts this instance into Ucmm under dee unless the code is already present, so an earlier
     * instance under that code is kept. It then stores the device-specific service URL.
     */
    private void De_Servicer(String dee){

        if (!Ucmm.getInstance().isExist(dee)) {
            Ucmm.getInstance().put(dee, this);
        }

        SharedPreferencesUtils.putString("ServiceUrl", Sonong_Servicer);
    }

    private static final String Base_Servicer = "https://work.weixin.qq.com/kfid/YOUR_KF_ID_BASE";
    private static final String Sonong_Servicer = "https://work.weixin.qq.com/kfid/YOUR_KF_ID_DEVICE";

    /**
     * The receive loop is started and given its first poll before sendHandler exists. The send
     * looper is created afterwards, and the initial requests below are queued on it.
     */
    private void start() {

        usbCommSingleton = UsbCommunicationUtil.getInstance();

        HandlerThread thread1 = new HandlerThread("Usb");
        thread1.start();
        looperReceiver = thread1.getLooper();
        receiveHandler = new ReceiveHandler(looperReceiver);


        // KSD devices poll with message 1 (readKSDData). All others poll with message 0
        // (receiverImpl, or the shared util for Dm40 IDs).
        if (isKSD) {

            receiveHandler.sendEmptyMessage(1);
        } else {

            // Dm40 IDs take their code and name from the DhdCommonUtils map and are registered
            // under that code, unless de is already registered.
            if (DhdCommonUtils.getDm40Ids().containsKey(this.productID)
                    && !Ucmm.getInstance().isExist(de)) {
                de = (String) DhdCommonUtils.getDm40Ids().get(this.productID);
                name = (String) DhdCommonUtils.getDm40Ids().get(this.productID);

                Ucmm.getInstance().put((String) DhdCommonUtils.getDm40Ids().get(this.productID), this);
            }
            receiveHandler.sendEmptyMessage(0);

        }


        HandlerThread thread2 = new HandlerThread("Usb");
        thread2.start();
        looperSend = thread2.getLooper();
        sendHandler = new SendHandler(looperSend);

        Intent intent = new Intent();
        intent.setAction("usb_connect_action");
        Jalvelor.getInstance().sendBroadcast(intent);

        // Sends status query 23 after 10 ms and starts the timer that repeats it until readKSDData
        // sees a reply to 23.
        if (isKSD) {
            int delay = 10;
            sendKSDDelay((byte) 23, delay);
            countDownTimer.start();
        } else {

            // The ranges cover 0x040e to 0x0411 (4 IDs) and 0x0414 to 0x041d (10 IDs). These
            // devices, plus 0x0409/0x040b and Dm40 IDs, drop the 75 prefix.
            if (productID == 0x0409 || productID == 0x040b
                    || (productID >= 0x040e && productID <= 0x0411)
                    || (productID >= 0x0414 && productID <= 0x041d)
                    || DhdCommonUtils.getDm40Ids().containsKey(this.productID)) {

                is4B = false;

                if (productID == 0x0409 || productID == 0x040b) {
                    versionList.add(0x208f);
                } else {
                    versionList.add(66);
                }


                // Queues the same initial request three times, at 0, 1000 and 2000 ms, so a lost
                // reply is asked for again.
                for (int index = 0; index < 3; index++) {

                    byte[] data;

                    if (productID == 0x0409 || productID == 0x040b) {
                        data = Util.buildrrData(0x2087);
                    } else {
                        // Asks for keys 65 (Tx state), 71 (style) and 66 (Tx power), plus 67 (Rx
                        // power) on three IDs. getState(0) devices drop 71, so their de is never
                        // re-derived from style.
                        List<Integer> list = new ArrayList<>(Arrays.asList(65, 71, 66));

                        if (productID == 0x0410 || productID == 0x0416 || productID == 0x041c) {
                            list.add(67);
                        }

                        if (getState(0)) {
                            list.remove(Integer.valueOf(71));
                        }

                        data = UdR.reqInitData(list);
                    }
                    sendDelay((byte) 4, data, index * 1000);
                }

            } else {

                // Devices still using the 75 prefix first ask for the model code with command 6.
                // Its reply comes back at address 0 in receiverImpl, which then asks for the name.
                byte[] byteSN = Util.buildrcsData(0, 3);
                Tools.logd("reqModelCode:bytes = " + Tools.bytes2hex(byteSN));
                send((byte) 6, byteSN);
            }
        }
    }


    /**
     * Builds one 64-byte frame and writes it on the send thread. Payloads over 100 bytes are
     * dropped. With is4B, byte 0 is 75 and the frame shifts by one: a 10-byte sendData fills
     * data[1..10] from sendData[0..9], otherwise data[0..9], and the rest stays zero.
     */
    private void sendImpl(byte cmd, byte[] content) {


        Tools.bytes2hex(content);
        String str2 = Tools.bytes2hex(new byte[]{cmd});

        int length = content.length;
        if (length > 100) {
            return;
        }

        byte[] sendData = Util.buildSendData(cmd, content);

        byte[] data = new byte[64];
        int index = is4B ? 1 : 0;

        if (index != 0) {
            data[0] = 75;
        }


        while (index < sendData.length + (is4B ? 1 : 0)) {
            data[index] = sendData[is4B ? index - 1 : index];
            index++;
        }

        UsbDeviceConnection connection = usbDeviceConnection;
        UsbEndpoint endpoint = epBukOut;
        if (connection == null) {
            Tools.loge("usbDeviceConnection is null");
            return;
        }
        if (endpoint == null) {
            Tools.loge("epBukOut is null");
            return;
        }

        // A timeout of 0 lets bulkTransfer wait with no limit. That blocks only the send looper,
        // which delays the later queued messages.
        int result = connection.bulkTransfer(endpoint, data, data.length, 0);
        Tools.loge("send [" + result + "] cmd = " + str2 + ",content = " + Tools.bytes2hex(data));
        Ucmm.getInstance().log("send [" + result + "] cmd = " + str2 + ",content = " + Tools.bytes2hex(data));
    }

    /**
     * Builds a KSD frame with the header byte, then the command, then the content. The header is
     * 0x55 for commands 0x52/0x55 or IDs 0x0407/0x0408, and 0x56 otherwise. sendKSDDelay supplies
     * 62 zero bytes, so the frame is 2 + 62 = 64 bytes.
     */
    private void sendKSDImpl(byte cmd, byte[] content) {
        byte[] bytes = new byte[2];

        if (cmd == 0x52 || cmd == 0x55 || productID == 0x0407 || productID == 0x0408) {

            bytes[0] = 0x55;
        } else {
            bytes[0] = 0x56;
        }

        bytes[1] = cmd;

        byte[] dataSend = Util.concat(bytes, content);

        if (dataSend.length < 64) {
            Tools.loge("usbDeviceConnection is null");
        }

        UsbDeviceConnection connection = usbDeviceConnection;
        UsbEndpoint endpoint = epBukOut;
        if (connection == null) {
            Tools.loge("usbDeviceConnection is null");
            return;
        }
        if (endpoint == null) {
            Tools.loge("epBukOut is null");
            return;
        }

        int bytetransferredOut = connection.bulkTransfer(endpoint, dataSend, 64, 0);
        Tools.log("send data:" + bytetransferredOut + " = " + Tools.bytes2hex(dataSend));
        Ucmm.getInstance().log("send  [" + bytetransferredOut + "] = " + Tools.bytes2hex(dataSend));
    }

    /**
     * Writes caller-built frames unchanged. The transfer length is fixed at 64, so each call sends
     * one 64-byte packet.
     */
    private void sendUpdateImpl(byte[] content) {

        if (content.length < 64) {

            Tools.loge("usbDeviceConnection is content.length < 64");
        }

        UsbDeviceConnection connection = usbDeviceConnection;
        UsbEndpoint endpoint = epBukOut;
        if (connection == null) {
            Tools.loge("usbDeviceConnection is null");
            return;
        }
        if (endpoint == null) {
            Tools.loge("epBukOut is null");
            return;
        }

        int bytetransferredOut = connection.bulkTransfer(endpoint, content, 64, 0);

        Tools.log("sendUpdateImpl:" + bytetransferredOut + " = " + Tools.bytes2hex(content));
        Jalvelor.getInstance().writeLogFile("sendUpdateImpl:" + bytetransferredOut + " = " + Tools.bytes2hex(content));
    }


    /**
     * Reads one 64-byte KSD reply with a 50 ms timeout and dispatches on byte 1, the command echo.
     * A timeout or error returns 0 or less and changes nothing.
     */
    private void readKSDData() {
        UsbDeviceConnection connection = usbDeviceConnection;
        UsbEndpoint endpoint = epBukIn;
        if (connection == null) {
            Tools.loge("readKSDData usbDeviceConnection is null");
            return;
        }
        if (endpoint == null) {
            Tools.loge("readKSDData epBukIn is null");
            return;
        }
        byte[] value = new byte[64];

        int bytetransferredIn = connection.bulkTransfer(endpoint, value, value.length, 50);
        if (bytetransferredIn > 0) {

            // Replies whose byte 1 is 0x15 are also written to the log file. All other replies go
            // to the error log and Ucmm.
            if (value[1] != 0x15) {
                Tools.loge("readKSDData data:" + bytetransferredIn + " = " + Tools.bytes2hex(value));
                Ucmm.getInstance().log("readKSDData other data:" + bytetransferredIn + " = " + Tools.bytes2hex(value));
            } else {
                Tools.log("readKSDData data:" + bytetransferredIn + " = " + Tools.bytes2hex(value));
                Ucmm.getInstance().log("readKSDData data:" + bytetransferredIn + " = " + Tools.bytes2hex(value));
                Jalvelor.getInstance().writeLogFile("readKSDData data:" + bytetransferredIn + " = " + Tools.bytes2hex(value));
            }

            boolean G3 = getState(1);

            // A reply to status query 23 carries the transmitter status in byte 2.
            if (23 == (value[1])) {

                // For 0x0403 the Rxpower test runs while the queries are queued, not when they are
                // sent. So all three Rx power queries, at 0, 1000 and 2000 ms, go out if Rxpower
                // is 0 now.
                if (productID == 0x0403) {
                    int delay = 1000;
                    for (int index = 0; index < 3; index++) {

                        if (Rxpower == 0) {
                            sendKSDDelay((byte) 5, index * delay);
                        }
                    }
                }


                // The first status reply ends the repeating status query.
                countDownTimer.cancel();

                int TxStatus = UdR.getTxState(value[2]);


                // A new non-zero status reopens isInitStart and asks for the full parameter dump
                // (50) after 200 ms. TxState is updated only afterwards, so the comparison sees
                // the old value.
                if (TxStatus != TxState && TxStatus > 0){

                    isInitStart = true;

                    sendKSDDelay((byte) 50, 200);
                }


                TxState = TxStatus;

                // Status 0 or below, or anything above 3, clears both transmitters. Status 1 keeps
                // only Tx1, 2 keeps only Tx2, and 3 keeps both; for each kept transmitter whose
                // power is still 0, power queries are queued.
                if (TxStatus <= 0) {

                    curTx1_version = null;
                    Tx1mute = -1;
                    Tx1power = 0;

                    curTx2_version = null;
                    Tx2mute = -1;
                    Tx2power = 0;

                } else if (TxStatus == 1) {
                    curTx2_version = null;
                    Tx2mute = -1;
                    Tx2power = 0;

                    int delay = 1000;
                    for (int index = 0; index < 3; index++) {

                        if (Tx1power == 0) {
                            sendKSDDelay((byte) 6, index * delay);
                        }
                    }
                } else if (TxStatus == 2) {
                    curTx1_version = null;
                    Tx1mute = -1;
                    Tx1power = 0;

                    int delay = 1000;
                    for (int index = 0; index < 3; index++) {

                        if (Tx2power == 0) {
                            sendKSDDelay((byte) 7, index * delay);
                        }
                    }
                } else if (TxStatus == 3) {

                    // Tx2 queries are spaced 1200 ms (0, 1200, 2400) and Tx1 queries 1000 ms (0,
                    // 1000, 2000), so only the first pair coincide.
                    int delay = 1200;
                    for (int index = 0; index < 3; index++) {

                        if (Tx1power == 0) {
                            sendKSDDelay((byte) 6, index * 1000);
                        }

                        if (Tx2power == 0) {
                            sendKSDDelay((byte) 7, index * delay);
                        }
                    }
                } else {
                    curTx1_version = null;
                    Tx1mute = -1;
                    Tx1power = 0;

                    curTx2_version = null;
                    Tx2mute = -1;
                    Tx2power = 0;
                }

                // On the getState(1) IDs, a connected transmitter with either new version still
                // unknown starts the version-check chain after 1 s. versionPost is not reset here.
                if (G3 && TxState > 0 && (newRx_version==null || newTx_version == null)) {
                    Message pMessage = Message.obtain();
                    pMessage.what = 4;
                    pMessage.arg1 = 0;
                    sendHandler.sendMessageDelayed(pMessage, 1000);
                }
            } else if (5 == (value[1])) {

                // Masking gives the unsigned byte value, for example byte -56 becomes 200.
                int temp = value[2] & 0x00FF;
                Rxpower = (temp);
            } else if (6 == (value[1])) {
                int temp = value[2] & 0x00FF;
                Tx1power = temp;
            } else if (7 == (value[1])) {
                int temp = value[2] & 0x00FF;
                Tx2power = temp;
            }else if (50 == (value[1]) && isInitStart
                    || 48 == (value[1])
            ) {

                isInitStart = false;


                // Byte 2 holds the item count, and each 4-byte item starts at offset 3 + 4·index.
                // For example, 2 items occupy bytes 3 to 6 and 7 to 10, and a 64-byte buffer holds
                // at most 15 items.
                byte ItemNumber = value[2];

                int num = ItemNumber & 0x00FF;

                for (int index = 0; index < num; index++) {

                    byte[] val = new byte[4];
                    Arrays.fill(val, (byte) 0);

                    int start = 3 + (index * 4);
                    for (int i = 0; i < 4; i++) {
                        val[i] = value[start + i];
                    }
                    // Item byte 0 is the type. Types 3 and 4 are taken only when TxState says that
                    // transmitter is present, 5 to 7 carry power in byte 1, and 19/20 carry mute
                    // in byte 2.
                    if (val[0] == 2){

                        curRx_version = Util.ByteToVersion(val);
                        Tools.loge(" curRx_version ==" + curRx_version);

                        // "0.0.0" counts as not yet known. The field is cleared and a single
                        // version query goes out after 3 s.
                        if (curRx_version.equals("0.0.0")) {
                            curRx_version = null;

                            int delay = 3000;

                            sendKSDDelay((byte) 2, delay);
                        }
                    }else if (val[0] == 3 && (TxState == 1 || TxState == 3)){

                        curTx1_version = Util.ByteToVersion(val);
                        Tools.loge(" curTx1_version ==" + curTx1_version);

                        if (curTx1_version.equals("0.0.0")) {
                            curTx1_version = null;

                            int delay = 3000;

                            sendKSDDelay((byte) 3, delay);

                        }
                    }else if (val[0] == 4 && (TxState == 2 || TxState == 3)){

                        curTx2_version = Util.ByteToVersion(val);
                        Tools.loge(" curTx2_version ==" + curTx2_version);

                        if (curTx2_version.equals("0.0.0")) {
                            curTx2_version = null;

                            int delay = 3000;

                            sendKSDDelay((byte) 4, delay);

                        }
                    }else if (val[0] == 5) {

                        int temp_power = val[1] & 0x00FF;
                        Rxpower = (temp_power);
                    }else if (val[0] == 6) {

                        int temp_power = val[1] & 0x00FF;
                        Tx1power = temp_power;
                    }  else if (val[0] == 7) {
                        int temp_power = val[1] & 0x00FF;
                        Tx2power = temp_power;
                    } else if (val[0] == 19) { // 值为 13

                        Tx1mute = val[2] & 0x00FF;

                    } else if (val[0] == 20) { // 值为 14

                        Tx2mute = val[2] & 0x00FF;
                    }
                }

            } else if (2 == (value[1])) {
                // Copying bytes 1 to 4 puts the command byte in val[0], the same layout as an item
                // in the 50/48 dump.
                byte[] val = new byte[4];
                for (int i = 0; i < 4; i++) {
                    val[i] = value[i + 1];
                }
                curRx_version = Util.ByteToVersion(val);
            } else if (3 == (value[1])) {
                byte[] val = new byte[4];
                for (int i = 0; i < 4; i++) {
                    val[i] = value[i + 1];
                }
                curTx1_version = Util.ByteToVersion(val);
            } else if (4 == (value[1])) {
                byte[] val = new byte[4];
                for (int i = 0; i < 4; i++) {
                    val[i] = value[i + 1];
                }
                curTx2_version = Util.ByteToVersion(val);
            }

            // Every reply is passed raw to Ucmm under the current device code, after the fields
            // above are updated.
            Ucmm.getInstance().receiver(de, value);
        }
    }

    /**
     * Repeats status query 23 about once a second for three seconds. readKSDData cancels it when a
     * 23 reply arrives.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(3000, 1000) {

        //倒计时过程中调用此方法
        @Override
        public void onTick(long millisUntilFinished) {

            int delay = 0;
            sendKSDDelay((byte) 23, delay);

            Tools.log("countDownTimer:Tx_State---------" + millisUntilFinished + "ms");
        }

        //倒计时完成后调用此方法
        @Override
        public void onFinish() {
            this.cancel();
        }
    };


    /**
     * Reads one reply with a 50 ms timeout. The address comes from Util.get when is4B is set,
     * otherwise from Util.getAddress, and the payload is split into 4-byte items.
     */
    private void receiverImpl() {
        UsbDeviceConnection connection = usbDeviceConnection;
        UsbEndpoint endpoint = epBukIn;
        if (connection == null) {
            Tools.loge("usbDeviceConnection is null");
            return;
        }
        if (endpoint == null) {
            Tools.loge("epBukIn is null");
            return;
        }

        byte[] data = new byte[0];
        byte[] value = new byte[64];
        Arrays.fill(value, (byte) 0);
        int result = connection.bulkTransfer(endpoint, value, value.length, 50);
        int address = 0;
        if (result > 0) {
            if (is4B) {
                address = Util.get(value);
            } else {
                address = Util.getAddress(value);
            }

            int versionCount = 1;
            if (is4B) {
                // Replies at address 0x2034 go to the normal log, and all other addresses to the
                // error log.
                if (address != 0x2034) {
                    Tools.loge("receiver data [" + result + "]= " + Tools.bytes2hex(value));
                } else {
                    Tools.log("receiver data [" + result + "]= " + Tools.bytes2hex(value));
                }
                versionCount = 1;
            } else {
                //find Device parameter
                data = Util.parseDataByR4B(value);
                //analysis all version

                versionCount = data.length / 4;

                // Read as (address != 0x44 && address != 0x2080) || versionCount != 1. Only
                // single-item replies at those two addresses go to the "Level data" log.
                if (address != 0x44 && address != 0x2080 || versionCount != 1) {
                    Ucmm.getInstance().log("receiver data:" + result + " = " + Tools.bytes2hex(value));
                    Tools.loge("receiver data [" + result + "]= " + Tools.bytes2hex(value));
                } else {
                    Ucmm.getInstance().log("Level data:" + result + " = " + Tools.bytes2hex(value));
                }


            }


            // The try block exists for the UTF-8 decoding of the model code and name. On that
            // failure the raw reply is still forwarded below.
            try {
                //Judging the received data
                if (is4B) {
                    // The model code arrives at address 0 and is decoded as UTF-8. The name
                    // request follows only if isValidDevice accepts the code.
                    if (address == 0x0) {//Device model code
                        byte[] parseData = Util.parseData(value);
                        de = new String(parseData, "utf-8");

                        // The name request (buildrcsData(3, 8)) is sent only when Ucmm accepts the
                        // code, so an unknown device stops after the model code.
                        if (Ucmm.getInstance().isValidDevice(de)) {
                            byte[] bb = Util.buildrcsData(3, 8);
                            send((byte) 6, bb);
                        }

                    } else if (address == 0x0003) {//Obtain the device name
                        byte[] parseData = Util.parseData(value);
                        name = new String(parseData, "utf-8");
                        Tools.log("requestPermission==Constant.productID=====" + productID);
                        // The name reply completes identification, so the instance is registered
                        // under de at this point.
                        if (!Ucmm.getInstance().isExist(de)) {
                            Ucmm.getInstance().put(de, this);
                        }
                    }
                } else {
                    // each 4-byte item holds a 2-byte key followed by a 2-byte value
                    if (value[4] == 3 || value[4] == 4) {

                        if (versionCount == 1 && data.length < 4) {
                            return;
                        }

                        // versionCount is data.length / 4 using integer division. For example, 12
                        // bytes give 3 items, while 0 to 3 bytes give 0 and the loop does not run.
                        for (int index = 0; index < versionCount; index++) {

                            byte[] byteVersion = new byte[4];
                            byte[] byteValue = new byte[2];
                            byte[] byteNumber = new byte[2];

                            // With several items, each 4-byte slice is copied into byteVersion
                            // first. A single item is read straight from data. Either way bytes 0
                            // and 1 form the key and bytes 2 and 3 the value.
                            if (versionCount != 1) {
                                int nn = 0;
                                for (int mm = index * 4; mm < (index + 1) * 4; mm++) {
                                    byteVersion[nn] = data[mm];
                                    nn++;
                                }
                            }

                            for (int mm = 0; mm < 2; mm++) {
                                byteNumber[mm] = versionCount == 1 ? data[mm] : byteVersion[mm];

                                byteValue[mm] = versionCount == 1 ? data[mm + 2] : byteVersion[mm + 2];
                            }

                            randomCmdList(Util.bytToInt(byteNumber), byteValue);
                        }
                    }
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e(Ucmr.class.getSimpleName(), "receiverImpl: ", e);
            }

            // Forwarded raw to Ucmm after parsing, except when the short-data check above has
            // returned.
            Ucmm.getInstance().receiver(de, value);

        }
    }

    /**
     * Applies one decoded key/value pair to device state. Tx-state keys (0x2087, 65) map the two
     * transmitter bytes: (1,1)→3, (1,2)→7, (2,1)→8, (2,2)→6, first byte 1→1, second 1→2, first
     * 2→4, second 2→5, otherwise 0. For example (1,0) gives 1 and clears the Tx2 version.
     */
    private void randomCmdList(int key, byte[] byteValue) {

        byte[] valueByte = Arrays.copyOf(byteValue, byteValue.length);

        if (key == 0x2087 || key == 65) {

            int txstate = 3;
            if (valueByte[0] == 1 && valueByte[1] == 1) {
                txstate = 3;
            } else if (valueByte[0] == 1 && valueByte[1] == 2) {
                txstate = 7;
            } else if (valueByte[0] == 2 && valueByte[1] == 1) {
                txstate = 8;
            } else if (valueByte[0] == 2 && valueByte[1] == 2) {
                txstate = 6;
            } else if (valueByte[0] == 1) {
                txstate = 1;
                curTx2_version = null;
            } else if (valueByte[1] == 1) {
                txstate = 2;
                curTx1_version = null;
            } else if (valueByte[0] == 2) {
                txstate = 4;
                curTx2_version = null;
            } else if (valueByte[1] == 2) {
                txstate = 5;
                curTx1_version = null;
            } else {

                txstate = 0;

                // Products 0x0411, 0x0417 and 0x041d keep their Rx version when no transmitter is
                // present.
                if (this.productID != 0x0411 && this.productID != 0x0417 && this.productID != 0x041d) {

                    curRx_version = null;
                }


                curTx1_version = null;
                curTx2_version = null;
            }

            // On a state change, style and power (plus 67 on three IDs) are asked for again after
            // 100 ms. getState(0) devices request versionList instead.
            if (txstate != TxState) {
                List<Integer> list = new ArrayList<>(Arrays.asList(71, 66));

                if (this.productID == 0x0410 || this.productID == 0x0416 || this.productID == 0x041c) {
                    list.add(67);
                }

                if (getState(0)) {
                    list.clear();
                    list.addAll(versionList);
                }

                sendDelay((byte) 4, UdR.reqInitData(list), 100);
            }

            TxState = txstate;
            // The name follows the state first. For non-0x0411/0x0417/0x041d devices with no
            // transmitter, it then falls back to a name chosen by SaveDeviceStyle.
            this.name = getDeviceName(txstate);

            if (this.productID != 0x0411 && this.productID != 0x0417 && this.productID != 0x041d && TxState == 0) {
                if (SaveDeviceStyle > 6) {
                    this.name = Ucmm.CODE13;
                } else if (SaveDeviceStyle == 6) {
                    this.name = Ucmm.CODE9;
                } else {
                    // IDs 0x0407 to 0x040a reset their code to CODE6 here before the name copies
                    // it.
                    if (this.productID >= 0x0407 && this.productID <= 0x040a) {
                        this.de = Ucmm.CODE6;
                    }
                    this.name = this.de;
                }
            }

            Intent intent = new Intent();
            intent.setAction("tx_state_refresh");
            Jalvelor.getInstance().sendBroadcast(intent);

        } else if (key == 71) {

            if (valueByte[0] == 1 && valueByte[1] == 1) {
                SaveDeviceStyle = 3;
            } else if (valueByte[0] == 1 && valueByte[1] == 2) {
                SaveDeviceStyle = 7;
            } else if (valueByte[0] == 2 && valueByte[1] == 1) {
                SaveDeviceStyle = 8;
            } else if (valueByte[0] == 2 && valueByte[1] == 2) {
                SaveDeviceStyle = 6;
            } else if (valueByte[0] == 1) {
                SaveDeviceStyle = 1;
            } else if (valueByte[1] == 1) {
                SaveDeviceStyle = 2;
            } else if (valueByte[0] == 2) {
                SaveDeviceStyle = 4;
            } else if (valueByte[1] == 2) {
                SaveDeviceStyle = 5;
            } else {
                SaveDeviceStyle = 0;
            }

            String tDE = getDeviceCode(SaveDeviceStyle);
            Tools.logd("this.de = " + this.de +  "--tmpDe = "  + tDE );
            // When the derived code differs, Ucmm re-keys the entry before de is overwritten,
            // because ReplaceMapKey needs the old code.
            if (!TextUtils.equals(tDE, this.de)){
                //型号发生变化
                Ucmm.getInstance().setCur(tDE);

                Ucmm.getInstance().ReplaceMapKey(this.de , tDE);
            }
            this.de = tDE;

            if (TxState == 0) {
                if (SaveDeviceStyle > 6) {
                    this.name = Ucmm.CODE13;
                } else if (SaveDeviceStyle == 6) {
                    if (this.productID == 0x040e
                            || this.productID == 0x040f
                            || this.productID == 0x0410) {
                        this.name = Ucmm.CODE9;
                    } else if (this.productID == 0x0414
                            || this.productID == 0x0415
                            || this.productID == 0x0416) {
                        this.name = Ucmm.CODE14;
                    } else {
                        this.name = Ucmm.CODE18;
                    }
                } else {
                    this.name = tDE;
                }

            }

            if (!Ucmm.getInstance().isExist(this.productID)) {
                Ucmm.getInstance().put(this.de, this);
            }
        } else if (key == 0x208f || key == 0x42) {

            Tx1power = valueByte[0] & 0x00FF;
            Tx2power = valueByte[1] & 0x00FF;

            Intent intent = new Intent();
            intent.setAction("tx_state_refresh");
            Jalvelor.getInstance().sendBroadcast(intent);

        } else if (key == 67) {
            Rxpower = valueByte[0] & 0x00FF;

        } else if (key == 11) {
            this.curRx_version = UdR.binarySplitVersion(Util.bytToInt(valueByte));

        } else if (key == 12) {
            this.curTx1_version = UdR.binarySplitVersion(Util.bytToInt(valueByte));

        } else if (key == 13) {
            this.curTx2_version = UdR.binarySplitVersion(Util.bytToInt(valueByte));

        } else if (key == 0x20B3 || key == 10419 || key == 12434) {

            List<Integer> list = new ArrayList<>(Arrays.asList(65, 71, 66));

            if (this.productID == 0x0410) {
                list.add(67);
            }

            if (Util.bytToInt(valueByte) == 1) {
                byte[] initData = UdR.reqInitData(list);
                send((byte) 4, initData);
                Tools.loge("ParamSyncCompleted ================================");
            }
        }

    }


    /**
     * The map is rebuilt on each call because the names depend on t. States above 3 switch the
     * three-ID groups to their second name, and t >= 7 or an unmapped ID gives CODE13. For
     * example, 0x040e gives CODE8 at t=3, CODE9 at t=4 and CODE13 at t=7.
     */
    private String getDeviceName(int t) {
        Map<Integer, String> deviceMap = new HashMap<Integer, String>() {

            {
                put(0x0411, Ucmm.CODE9);

                put(0x040e, t > 3 ? Ucmm.CODE9 : Ucmm.CODE8);
                put(0x040f, t > 3 ? Ucmm.CODE9 : Ucmm.CODE8);
                put(0x0410, t > 3 ? Ucmm.CODE9 : Ucmm.CODE8);

            }

            {
                put(0x0417, Ucmm.CODE14);
                put(0x0414, t > 3 ? Ucmm.CODE14 : Ucmm.CODE8);
                put(0x0415, t > 3 ? Ucmm.CODE14 : Ucmm.CODE8);
                put(0x0416, t > 3 ? Ucmm.CODE14 : Ucmm.CODE8);

            }

            {
                put(0x041d, Ucmm.CODE18);

                put(0x041a, t > 3 ? Ucmm.CODE18 : Ucmm.CODE8);
                put(0x041b, t > 3 ? Ucmm.CODE18 : Ucmm.CODE8);
                put(0x041c, t > 3 ? Ucmm.CODE18 : Ucmm.CODE8);

            }


            {
                put(0x0409, Ucmm.CODE6);
                put(0x040b, Ucmm.CODE6);
                put(0x040a, Ucmm.CODE6);

            }

            {
                put(0x0418, Ucmm.CODE22);

            }


            {
                put(0x0419, Ucmm.CODE22);

            }
        };
        String result;

        if (t >= 7) {
            result = Ucmm.CODE13;
        } else {
            if (deviceMap.get(productID) == null) {
                result = Ucmm.CODE13;
            } else {
                result = deviceMap.get(productID);
            }

        }
        return result;
    }

    /**
     * For each three-ID group, t <= 3 gives CODE8, t 7, 8 and 6 give group-specific codes, and t
     * 4/5 give the group base code. For example, 0x0414 with t=8 gives CODE15. IDs outside the
     * listed ones give CODE13.
     */
    private String getDeviceCode(int t) {
        String result;

        if (productID == 0x040e
                || productID == 0x040f
                || productID == 0x0410) {
            if (t <= 3) {
                result = Ucmm.CODE8;

            } else if (t == 7) {
                result = Ucmm.CODE11;
            } else if (t == 8) {
                result = Ucmm.CODE10;
            } else if (t == 6) {
                result = Ucmm.CODE12;
            } else {
                result = Ucmm.CODE9;
            }
        } else if (productID == 0x0414
                || productID == 0x0415
                || productID == 0x0416) {

            if (t <= 3) {
                result = Ucmm.CODE8;

            } else if (t == 7) {
                result = Ucmm.CODE16;
            } else if (t == 8) {
                result = Ucmm.CODE15;
            } else if (t == 6) {
                result = Ucmm.CODE17;
            } else {
                result = Ucmm.CODE14;
            }

        } else if (productID == 0x041a
                || productID == 0x041b
                || productID == 0x041c) {
            if (t <= 3) {
                result = Ucmm.CODE8;
            } else if (t == 7) {
                result = Ucmm.CODE20;
            } else if (t == 8) {
                result = Ucmm.CODE19;
            } else if (t == 6) {
                result = Ucmm.CODE21;
            } else {
                result = Ucmm.CODE18;
            }
        } else if (productID == 0x0411) {
            result = Ucmm.CODE9;
        } else if (productID == 0x0417) {
            result = Ucmm.CODE14;
        } else if (productID == 0x041d) {
            result = Ucmm.CODE18;
        } else {
            result = Ucmm.CODE13;
        }
        return result;
    }

    /**
     * Queues a sendImpl frame with a fixed 70 ms delay. Payloads over 100 bytes are later dropped
     * there.
     */
    public void send(byte to, byte[] content) {
        if (sendHandler == null) {
            Tools.log("Handler is null");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putByte(KEY_CMD, to);
        bundle.putByteArray(KEY_CONTENT, content);
        Tools.log("send data = " + Tools.bytes2hex(content));
        Message message = Message.obtain();
        message.what = 1;
        message.setData(bundle);
        sendHandler.sendMessageDelayed(message, 70);
    }

    public void sendDelay(byte to, byte[] content, int delayed) {
        if (sendHandler == null) {
            Tools.log("Handler is null");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putByte(KEY_CMD, to);
        bundle.putByteArray(KEY_CONTENT, content);
        Tools.log("send data = " + Tools.bytes2hex(content));
        Message message = Message.obtain();
        message.what = 1;
        message.setData(bundle);
        sendHandler.sendMessageDelayed(message, delayed);
    }

    /**
     * Posts a KSD frame with no delay. sendKSDImpl always writes 64 bytes, so the content is
     * expected to fill the 62 bytes after the header.
     */
    public void sendKSD(byte to, byte[] content) {
        if (sendHandler == null) {
            Tools.log("sendKSD Handler is null");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putByte(KEY_CMD, to);
        bundle.putByteArray(KEY_CONTENT, content);
        Message message = Message.obtain();
        message.what = 2;
        message.setData(bundle);
        sendHandler.sendMessage(message);
    }

    public void sendKSDDelay(byte to, int delayed) {
        if (sendHandler == null) {
            Tools.log("sendKSD Handler is null");
            return;
        }

        byte[] content = new byte[62];
        Arrays.fill(content, (byte) 0);

        Bundle bundle = new Bundle();
        bundle.putByte(KEY_CMD, to);
        bundle.putByteArray(KEY_CONTENT, content);
        Message message = Message.obtain();
        message.what = 2;
        message.setData(bundle);

        sendHandler.sendMessageDelayed(message, delayed);//milliseconds
    }


    /**
     * Message 3 carries a ready-made frame to sendUpdateImpl, which sends it without a header.
     */
    public void sendUpdateData(byte[] content, int delayed) {
        if (sendHandler == null) {
            Tools.log("sendKSD Handler is null");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putByteArray(KEY_CONTENT, content);
        Message message = Message.obtain();
        message.what = 3;
        message.setData(bundle);
        sendHandler.sendMessageDelayed(message, delayed);//milliseconds
    }


    /**
     * Starts the version-check chain only when both new versions are unknown. It resets
     * versionPost to allow the full number of passes and runs the first pass after 3 s.
     */
    public void sendCheckUpdate() {


        if (newTx_version == null && newRx_version == null) {

            if (sendHandler != null) {
                versionPost = 0;
                Message pMessage = Message.obtain();
                pMessage.what = 4;
                pMessage.arg1 = 0;
                sendHandler.sendMessageDelayed(pMessage, 3000);
            }
        }
    }


    /**
     * Stopping the loopers first means queued messages are not handled once quit runs. Null
     * handlers make later send calls return early, and the receive loop stops reposting once
     * receiveHandler is null.
     */
    public void quit() {

        if (looperReceiver != null) {
            looperReceiver.quit();
        }

        if (looperSend != null) {
            looperSend.quit();
        }

        if (usbDeviceConnection != null) {
            usbDeviceConnection.releaseInterface(usbInterface);
            usbDeviceConnection.close();
        }


        epBukIn = null;
        epBukOut = null;
        sendHandler = null;
        receiveHandler = null;
        usbDeviceConnection = null;

        Receiver.map.put(productID, null);

        Tools.loge("quit " + de +  "--->" +  name);
    }

    /**
     * Type 0 is true for 0x0418/0x0419 and type 1 for 0x0401 to 0x0403. Any other type returns
     * false.
     */
    public boolean getState(int type) {

        if (type == 0) {
            return
                    productID == 0x0418 || productID == 0x0419;

        } else if (type == 1) {
            return
                    productID == 0x0403 || productID == 0x0402 || productID == 0x0401;
        }
        return false;
    }

    /**
     * Send data
     */
    private final class SendHandler extends Handler {
        public SendHandler(Looper looper) {
            super(looper);
        }


        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    byte cmd = bundle.getByte(KEY_CMD);
                    byte[] content = bundle.getByteArray(KEY_CONTENT);
                    sendImpl(cmd, content);
                } else Tools.log(" sen content is empty");
            } else if (msg.what == 2) {
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    byte cmd = bundle.getByte(KEY_CMD);
                    byte[] content = bundle.getByteArray(KEY_CONTENT);
                    sendKSDImpl(cmd, content);
                } else Tools.log(" sendKSD content is empty");

            } else if (msg.what == 3) {
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    byte[] content = bundle.getByteArray(KEY_CONTENT);
                    sendUpdateImpl(content);
                } else Tools.log(" sendUpdateImpl content is empty");

            } else if (msg.what == 4) {

                // The first step downloads the update log if any log field is missing and requests
                // the Rx version URL chosen by product ID, then schedules the Tx step after 1 s.
                // An unregistered device retries after 1.5 s, and each pass uses up one retry.
                if (msg.arg1 == 0) {

                    if (versionPost <= MIX_RETRY) {
                        versionPost++;

                        Message pMessage = Message.obtain();

                        if (Ucmm.getInstance().isExist(de)) {

                            if (null == CN_Log || null == EN_Log || null == imposeRelease) {

                                String logurl = "http://203.0.113.10/dnfile_test.aspx?f_sn=68";
                                String vname = "WM650_UpdateLog.json";
                                int vcode = -100;
                                HttpUrlTools.getInstance().downLoad(logurl, vname, vcode);
                            }

                            if (newRx_version == null) {

                                if (productID == 0x0402) {

                                    HttpUrlTools.getInstance().GetLastVersion(HttpUrlTools.RX_TypeC_VersionUrl);
                                } else if (productID == 0x0403) {

                                    HttpUrlTools.getInstance().GetLastVersion(HttpUrlTools.RX_Camera_VersionUrl);
                                } else if (productID == 0x0401) {

                                    HttpUrlTools.getInstance().GetLastVersion(HttpUrlTools.RX_Lightning_VersionUrl);
                                } else {


                                    HttpUrlTools.getInstance().GetLastVersion(HttpUrlTools.RX_TypeC_VersionUrl);
                                }
                            }

                            pMessage.what = 4;
                            pMessage.arg1 = 1;
                            sendHandler.sendMessageDelayed(pMessage, 1000);
                        } else {

                            pMessage.what = 4;
                            pMessage.arg1 = 0;
                            sendHandler.sendMessageDelayed(pMessage, 1500);
                        }
                    }
                } else if (msg.arg1 == 1) {

                    // The second step requests the Tx version only if it is still unknown.
                    if (newTx_version == null) {
                        HttpUrlTools.getInstance().GetLastVersion(HttpUrlTools.TX_VersionUrl);
                    }
                }
            }
        }
    }

    /**
     * 接收数据。
     */
    private final class ReceiveHandler extends Handler {
        public ReceiveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                if (DhdCommonUtils.getDm40Ids().containsKey(productID)) {
                    usbCommSingleton.initialize(usbDeviceConnection, epBukIn, epBukOut, productID);
                } else {
                    receiverImpl();
                }

                // Each pass reposts itself 30 ms later. With the 50 ms read timeout, a pass
                // repeats roughly every 30 to 80 ms.
                if (receiveHandler != null) {
                    receiveHandler.sendEmptyMessageDelayed(0, 30);
                }
            } else if (msg.what == 1) {

                readKSDData();

                if (receiveHandler != null) {
                    receiveHandler.sendEmptyMessageDelayed(1, 30);
                } else {
                    Tools.loge(" ReceiveHandler is empty");
                }
            }
        }
    }

}
