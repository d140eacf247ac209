/*
 * Drives one claimed USB interface through two HandlerThreads: one polls the IN endpoint,
 * re-posting itself 30 ms after each read, and the other performs the writes queued by send.
 * Construction starts both threads, broadcasts "usb_connect_action" and queues command 6 built by
 * buildReadContinuousData(0, 3). A reply at address 0 sets modelCode and, for a listed model,
 * triggers a second request (3, 8). The reply at address 3 sets deviceName and registers this
 * instance in UsbConnectionManagerMap under modelCode. connect does not store the instance itself,
 * so it enters the map only at that step. Every received packet is forwarded to the map's
 * receiver. quit stops both threads and closes the connection.
 */
package com.jalvelor.app.business;

import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * <pre>
 *     desc   : 底层USB接口数据读写
 * </pre>
 */
public class UsbConnectionManager {

    /**
     * Bundle keys shared by send, which writes them, and SendHandler, which reads them back.
     */
    public static final String KEY_CMD = "cmd";
    public static final String KEY_CONTENT = "content";
    private UsbInterface usbInterface;
    private UsbDeviceConnection usbDeviceConnection;
    /**
     * Kept so that quit can stop both threads.
     */
    private Looper looperReceiver, looperSend;
    private ReceiveHandler receiveHandler;
    private SendHandler sendHandler;
    private UsbEndpoint epBukOut, epBukIn;
    /**
     * Stays null until the address 0 reply arrives; until then the packets forwarded to the map
     * carry a null model code.
     */
    private String modelCode;
    private String deviceName;
    private int productID;


    /**
     * Starts I/O immediately, so the connection and both endpoints must already be open and
     * claimed.
     */
    UsbConnectionManager(UsbInterface usbInterface, UsbDeviceConnection usbDeviceConnection,
                         UsbEndpoint epBukOut, UsbEndpoint epBukIn, int productID) {
        this.usbInterface = usbInterface;
        this.usbDeviceConnection = usbDeviceConnection;
        this.epBukOut = epBukOut;
        this.epBukIn = epBukIn;
        this.productID = productID;
        start();
    }


    public String getDeviceName() {
        return deviceName;
    }

    public String getModelCode() {
        return modelCode;
    }

    public int getProductID() {
        return productID;
    }

    private void start() {
        HandlerThread threadReceiver = new HandlerThread("Usb");
        threadReceiver.start();
        looperReceiver = threadReceiver.getLooper();
        receiveHandler = new ReceiveHandler(looperReceiver);
        // Starts the polling loop; ReceiveHandler re-posts message 0 after every read.
        receiveHandler.sendEmptyMessage(0);

        HandlerThread threadSend = new HandlerThread("Usb");
        threadSend.start();
        looperSend = threadSend.getLooper();
        sendHandler = new SendHandler(looperSend);

        Intent intent = new Intent();
        intent.setAction("usb_connect_action");
        JalvelorApplication.getInstance().sendBroadcast(intent);
        byte[] reqModelCode = DataConvertUtil.buildReadContinuousData(0, 3);
        HelpTools.logd("reqModelCode:bytes = " + HelpTools.bytes2hex(reqModelCode));
        // Must follow the creation of sendHandler, because send drops the request while the
        // handler is null.
        send((byte) 6, reqModelCode);
    }


    private final class SendHandler extends Handler {

        public SendHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Bundle data = msg.getData();
                if (data != null) {
                    byte cmd = data.getByte(KEY_CMD);
                    byte[] content = data.getByteArray(KEY_CONTENT);
                    sendImpl(cmd, content);
                } else {
                    HelpTools.log(" sen content is empty");
                }
            }
        }
    }

    /**
     * Builds a fixed 64-byte frame: byte 0 is 0x4B, the buildSendData output is copied from index
     * 1 and the rest stays zero. The output may be at most 63 bytes; a longer one throws
     * ArrayIndexOutOfBoundsException. A timeout of 0 makes bulkTransfer wait without limit,
     * blocking only the send thread.
     */
    private void sendImpl(byte cmd, byte[] content) {
        String contentValue = HelpTools.bytes2hex(content);
        String cmdStr = HelpTools.bytes2hex(new byte[]{cmd});
        byte[] temp = DataConvertUtil.buildSendData(cmd, content);
        byte[] dataSend = new byte[64];
        dataSend[0] = 0x4B;
        for (int i = 1; i < temp.length + 1; i++) {
            dataSend[i] = temp[i - 1];
        }
        // Local copies keep the null checks and the transfer on the same references even if quit
        // clears the fields meanwhile.
        UsbDeviceConnection connection = usbDeviceConnection;
        UsbEndpoint endpoint = epBukOut;
        if (connection == null) {
            HelpTools.loge("usbDeviceConnection is null");
            return;
        }
        if (endpoint == null) {
            HelpTools.loge("epBukOut is null");
            return;
        }
        HelpTools.log("send begin cmd = " + cmdStr + ",content = " + HelpTools.bytes2hex(dataSend));
        int result = connection.bulkTransfer(endpoint, dataSend, 64, 0);
        HelpTools.log("send result = " + result);
    }

    private final class ReceiveHandler extends Handler {

        public ReceiveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                receiverImpl();
                // After quit the handler is null, so the polling loop ends instead of re-posting.
                if (receiveHandler != null) {
                    receiveHandler.sendEmptyMessageDelayed(0, 30);
                }
            }
        }
    }

    private void receiverImpl() {
        UsbDeviceConnection connection = usbDeviceConnection;
        UsbEndpoint endpoint = epBukIn;
        if (connection == null) {
            HelpTools.loge("usbDeviceConnection is null");
            return;
        }
        if (endpoint == null) {
            HelpTools.loge("epBukIn is null");
            return;
        }
        byte[] recBuff = new byte[64];
        // Waits up to 100 ms, so one poll cycle lasts up to about 130 ms. A negative result means
        // no data, and nothing is parsed or forwarded.
        int rst = connection.bulkTransfer(endpoint, recBuff, 64, 100);
        if (rst > -1) {
            int address = DataConvertUtil.getAddress(recBuff);
            if (address != 8244) {
                HelpTools.log("receiver data = " + HelpTools.bytes2hex(recBuff));
            }
            try {
                // Only addresses 0 and 3 drive the handshake; every other address is forwarded to
                // the map below without change.
                switch (address) {
                    // 查询模型
                    case 0:
                        byte[] recbytes = DataConvertUtil.parseData(recBuff);
                        modelCode = new String(recbytes, "utf-8");
                        // A model code outside the map's list ends the handshake here, so the
                        // device is never registered.
                        if (UsbConnectionManagerMap.getInstance().isValidDevice(modelCode)) {
                            byte[] reqDeviceName = DataConvertUtil.
                                    buildReadContinuousData(3, 8);
                            send((byte) 6, reqDeviceName);
                        }
                        break;
                    // 查询设备名称
                    case 3:
                        byte[] deviceNameBytes = DataConvertUtil.parseData(recBuff);
                        deviceName = new String(deviceNameBytes, "utf-8");
                        // put quits and replaces any manager already stored under the same model
                        // code.
                        UsbConnectionManagerMap.getInstance().put(modelCode, this);
                        break;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e("UsbConnectionManager", "receiverImpl: ", e);
            }
            // When byte 5 is 3, the payload is read as 4-byte groups of a 2-byte address and a
            // 2-byte value. A 10-byte payload gives count 2, and its last 2 bytes are ignored. The
            // groups are only logged.
            if (recBuff [5] == 0x03) {
                byte[] bytesByRandom = DataConvertUtil.parseDataByRandom(recBuff);
                int count = bytesByRandom.length / 4;
                for (int i = 0; i < count; i++) {
                    byte[] temp = new byte[4];
                    for (int j = i * 4, k = 0; j < (i + 1) * 4; j++, k++) {
                        temp[k] = bytesByRandom[j];
                    }
                    byte[] address1 = new byte[2];
                    byte[] value = new byte[2];
                    for (int m = 0; m < address1.length; m++) {
                        address1[m] = temp[m];
                        value[m] = temp[m + 2];
                    }
                    int valueInt = DataConvertUtil.bytToInt(value);
                    int add = DataConvertUtil.bytToInt(address1);
                    if (add != 8244) {
                        HelpTools.loge("UsbConnection DM30 address = " + HelpTools.bytes2hex(address1) + ",value = " + HelpTools.bytes2hex(value));
                    }
                }
            }
            // Forwarded for every read, including the model and name replies; the map decides
            // whether the listener sees it.
            UsbConnectionManagerMap.getInstance().receiver(modelCode, recBuff);
        }
    }

    /**
     * Returns at once: the frame is written later on the send thread. After quit the request is
     * dropped with a log entry.
     */
    public void send(byte cmd, byte[] content) {
        if (sendHandler == null) {
            HelpTools.log("Handler is null");
        } else {
            Bundle bundle = new Bundle();
            bundle.putByte(KEY_CMD, cmd);
            bundle.putByteArray(KEY_CONTENT, content);
            Message message = Message.obtain();
            message.what = 1;
            message.setData(bundle);
            sendHandler.sendMessage(message);
        }

    }

    /**
     * Stopping the loopers discards queued messages, so pending sends never run. The product id's
     * entry in usbPermissionMap is reset to null, as after an attach.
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
        UsbBroadcastReceiver.usbPermissionMap.put(productID, null);
        HelpTools.loge("quit " + modelCode + "--->" + deviceName);
    }

}
