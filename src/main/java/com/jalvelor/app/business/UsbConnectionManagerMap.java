/*
 * Keeps a singleton registry of live UsbConnectionManager instances keyed by model code, in
 * insertion order so that positions can be used as indexes. connect opens an HID interface on a
 * permitted device and builds a UsbConnectionManager, which registers itself here through put once
 * its handshake completes. currentSelectModelCode picks the connection used by send and
 * getSelectedDeviceName and filters the packets passed to dataReceiverListener. put and remove
 * notify usbConnectionChangeListener, except that a remove leaving the map empty calls the
 * application's onDestroy instead.
 */
package com.jalvelor.app.business;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.util.Log;

import com.jalvelor.app.listener.DataReceiverListener;
import com.jalvelor.app.listener.UsbConnectionChangeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UsbConnectionManagerMap {

    public static final String MODEL_CODE_PX400L = "P0KT01";
    public static final String MODEL_CODE_DM30 = "P0KT02";
    public static final String MODEL_CODE_DM30_RGB = "P0KT06";
    /**
     * Accepted model codes; isValidDevice checks membership, and a device reporting any other code
     * is never registered.
     */
    public final List<String> modelCodeList = new ArrayList<>();
    /**
     * Iteration follows insertion order, and because put removes an existing key first, a
     * re-registered model moves to the end.
     */
    private final LinkedHashMap<String, UsbConnectionManager> usbConnectionManagerMap = new LinkedHashMap<>();

    private UsbConnectionManagerMap() {
        modelCodeList.add(MODEL_CODE_PX400L);
        modelCodeList.add(MODEL_CODE_DM30);
        modelCodeList.add(MODEL_CODE_DM30_RGB);
    }


    public String getCurrentSelectModelCode() {
        return currentSelectModelCode;
    }

    public void setCurrentSelectModelCode(String currentSelectModelCode) {
        this.currentSelectModelCode = currentSelectModelCode;
    }

    /**
     * Null or empty means nothing is selected, in which case receiver forwards packets from every
     * connection.
     */
    private String currentSelectModelCode;
    public DataReceiverListener dataReceiverListener;

    public void setUsbConnectionChangeListener(UsbConnectionChangeListener usbConnectionChangeListener) {
        this.usbConnectionChangeListener = usbConnectionChangeListener;
    }

    private UsbConnectionChangeListener usbConnectionChangeListener;


    /**
     * The holder class is loaded on the first getInstance call, giving lazy, class-loader-guarded
     * creation.
     */
    private static class UsbConnectionManagerMapHolder {
        public static final UsbConnectionManagerMap instance = new UsbConnectionManagerMap();
    }

    public static UsbConnectionManagerMap getInstance() {
        return UsbConnectionManagerMapHolder.instance;
    }

    /**
     * One connection per model code: a second device of the same model quits and replaces the
     * first, which also resets the first's permission entry.
     */
    public void put(String key, UsbConnectionManager usbConnectionManager) {
        UsbConnectionManager value = usbConnectionManagerMap.get(key);
        if (value != null) {
            value.quit();
            usbConnectionManagerMap.remove(key);
        }
        HelpTools.loge("put: " + key + " ------> productID = " + usbConnectionManager.getProductID() + ", modeCode = " + usbConnectionManager.getModelCode() + ", deviceName = " + usbConnectionManager.getDeviceName());
        usbConnectionManagerMap.put(key, usbConnectionManager);
        {
            if (usbConnectionChangeListener != null) {
                usbConnectionChangeListener.addChangeListener();
            }
        }
    }

    public int size() {
        return usbConnectionManagerMap.size();
    }

    public boolean isEmpty() {
        return usbConnectionManagerMap.isEmpty();
    }

    public boolean isValidDevice(String modelCode) {
        return modelCodeList.contains(modelCode);
    }

    /**
     * With "P0KT02" selected, packets from "P0KT01" and packets with a null code from unfinished
     * handshakes are dropped; with nothing selected, every packet passes.
     */
    public void receiver(String modelCode, byte[] content) {
        if (dataReceiverListener != null) {
            if (TextUtils.isEmpty(currentSelectModelCode)) {
                dataReceiverListener.receiver(content);
            } else {
                if (TextUtils.equals(currentSelectModelCode, modelCode)) {
                    dataReceiverListener.receiver(content);
                }
            }
        }
    }

    /**
     * Walks entries in insertion order and returns null when position is negative or not below
     * size().
     */
    public UsbConnectionManager getUsbConnectionManager(int position) {
        int i = 0;
        UsbConnectionManager value = null;
        for (Map.Entry<String, UsbConnectionManager> entry : usbConnectionManagerMap.entrySet()) {
            if (i == position) {
                value = entry.getValue();
                break;
            }
            i++;
        }
        return value;
    }

    /**
     * Returns size() when the selection is absent; with 2 connections and nothing selected it
     * returns 2, so callers must check the result against size().
     */
    public int getPositionByKey() {
        int i = 0;
        for (Map.Entry<String, UsbConnectionManager> entry : usbConnectionManagerMap.entrySet()) {
            if (TextUtils.equals(currentSelectModelCode, entry.getKey())) {
                return i;
            }
            i++;
        }
        return i;
    }

    /**
     * Stops after the first manager with this product id and skips null values.
     */
    public void remove(int productID) {
        // 遍历并remove
        Iterator<Map.Entry<String, UsbConnectionManager>> iterator = usbConnectionManagerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, UsbConnectionManager> entry = iterator.next();
            UsbConnectionManager usbConnectionManager = entry.getValue();
            if (usbConnectionManager == null) {
                continue;
            }
            if (usbConnectionManager.getProductID() == productID) {
                usbConnectionManager.quit();
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the walk.
                iterator.remove();
                // When the last connection goes, the application is shut down and the selection
                // cleared, and the listener is not called.
                if (isEmpty()) {
                    JalvelorApplication.getInstance().onDestroy();
                    currentSelectModelCode = null;
                    break;
                }
                // Losing the selected device closes the connect screen and clears the selection
                // before the listener runs.
                if (TextUtils.equals(entry.getKey(), currentSelectModelCode)) {
                    JalvelorApplication.getInstance().closeConnectActivity(2);
                    currentSelectModelCode = null;
                }
                if (usbConnectionChangeListener != null) {
                    usbConnectionChangeListener.addChangeListener();
                }
                break;
            }
        }
    }

    /**
     * Quits and removes every entry but leaves the selection and the listeners untouched.
     */
    public void quitAll() {
        Iterator<Map.Entry<String, UsbConnectionManager>> iterator = usbConnectionManagerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            UsbConnectionManager value = iterator.next().getValue();
            if (value != null) {
                value.quit();
            }
            iterator.remove();
        }
    }


    /**
     * Tries interfaces in order. An interface is skipped if it is not class 3, has no endpoints,
     * lacks permission, fails to open or claim, or lacks an endpoint in either direction. Each
     * skip after a successful open closes that connection first. True only means I/O has started;
     * registration waits for the handshake replies.
     */
    public boolean connect(UsbManager usbManager, UsbDevice device) {
        UsbInterface mInterface;
        UsbDeviceConnection mConnection;
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            mInterface = device.getInterface(i);
            if (mInterface != null) {
                // 是否为 HID 类型接口
                if (!(mInterface.getInterfaceClass() == 3) || mInterface.getEndpointCount() <= 0) {
                    continue;
                }
                if (usbManager.hasPermission(device)) {
                    mConnection = usbManager.openDevice(device);
                } else {
                    HelpTools.log("has not Permission");
                    continue;
                }
                // Passing true to claimInterface lets Android detach a kernel driver that holds
                // the interface.
                if (mConnection == null || !mConnection.claimInterface(mInterface, true)) {
                    if (mConnection != null) {
                        mConnection.close();
                    }
                    continue;
                }
                // Takes the first endpoint in each direction, whatever its transfer type.
                UsbEndpoint epBukOut = getEndpoint(mInterface, UsbConstants.USB_DIR_OUT/*主机方向*/), epBukIn = getEndpoint(mInterface, UsbConstants.USB_DIR_IN/*设备方向*/);
                if (epBukOut == null || epBukIn == null) {
                    mConnection.releaseInterface(mInterface);
                    mConnection.close();
                    continue;
                }
                Log.e("UsbConnection", "connect: " + device.getProductId());
                new UsbConnectionManager(mInterface, mConnection, epBukOut, epBukIn, device.getProductId());
                return true;
            }
        }
        return false;
    }

    /**
     * @param usbInterface usb 接口
     * @param direction    方向参数, 标识是 输入参数 还是 输出参数
     * @return 获取 UsbEndpoint
     */
    private UsbEndpoint getEndpoint(UsbInterface usbInterface, int direction) {
        // Returns the first endpoint whose direction matches, or null if there is none.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            if (usbInterface.getEndpoint(i).getDirection() == direction) {
                return usbInterface.getEndpoint(i);
            }
        }
        return null;
    }

    /**
     * With no selection, or a selected model that has disconnected, the command is silently
     * dropped.
     */
    public void send(byte cmd, byte[] content) {
        UsbConnectionManager usbConnectionManager = usbConnectionManagerMap.get(currentSelectModelCode);
        if (usbConnectionManager != null) {
            usbConnectionManager.send(cmd, content);
        }
    }


    /**
     * Null when nothing is selected or the selected model is no longer registered.
     */
    public String getSelectedDeviceName() {
        UsbConnectionManager usbConnectionManager = usbConnectionManagerMap.get(currentSelectModelCode);
        if (usbConnectionManager != null) {
            return usbConnectionManager.getDeviceName();
        }
        return null;
    }

    public void setDataReceiverListener(DataReceiverListener dataReceiverListener) {
        this.dataReceiverListener = dataReceiverListener;
    }
}
