/*
 * Keeps open USB HID connections as Ucmr objects in one insertion-ordered registry keyed by
 * string; the key held in cur selects the connection used by send, sendDataDelay, getSelected and
 * receiver. connect opens and claims the first usable HID interface of a device, removes any older
 * entry with the same product id and builds a Ucmr. put stores a connection and quits any it
 * replaces. remove(int) quits a connection by product id, then clears cur or tears the app down as
 * the case needs. Listener setters let other code receive data, log text, audio samples, button
 * clicks and a change notice on puts and removals.
 */
package com.jalvelor.app.bis;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.jalvelor.app.R;
import com.jalvelor.app.listener.AudioRecordListener;
import com.jalvelor.app.listener.ChangeListener;
import com.jalvelor.app.listener.DataListener;
import com.jalvelor.app.listener.LogListener;
import com.jalvelor.app.listener.OnClickedListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Ucmm {
    /**
     * Device names and codes. Only CODE1 to CODE4 feed isValidDevice, and send compares cur with
     * CODE5 and CODE7 to choose a transfer method.
     */
    public final static String DEVICE1 = "PD400X";
    public final static String DEVICE2 = "DM30";
    public final static String DEVICE3 = "DM30 RGB";
    public final static String DEVICE4 = "PD200X";
    public final static String CODE1 = "P0KT01";
    public final static String CODE2 = "P0KT02";
    public final static String CODE3 = "P0KT06";
    public final static String CODE4 = "P0KT05";
    /**
     * These constants are read through Jalvelor.getInstance().getResources() when Ucmm is first
     * loaded, so that call must already work before the first use of Ucmm.
     */
    public final static String CODE5 = Jalvelor.getInstance().getResources().getString(R.string.DEVICE_NAME);
    public final static String CODE6 = Jalvelor.getInstance().getResources().getString(R.string.WM621);
    public final static String CODE7 = Jalvelor.getInstance().getResources().getString(R.string.WM622);
    public final static String CODE8 = Jalvelor.getInstance().getResources().getString(R.string.Wave_T1_Plus);
    public final static String CODE9 = Jalvelor.getInstance().getResources().getString(R.string.PD200XW);
    public final static String CODE10 = Jalvelor.getInstance().getResources().getString(R.string.PD200XW_T1Plus);
    public final static String CODE11 = Jalvelor.getInstance().getResources().getString(R.string.T1Plus_PD200XW);
    public final static String CODE12 = Jalvelor.getInstance().getResources().getString(R.string.PD200XW_PD200XW);
    public final static String CODE13 = Jalvelor.getInstance().getResources().getString(R.string.Wireless_Mic_Kit);
    public final static String CODE14 = Jalvelor.getInstance().getResources().getString(R.string.PD100W);
    public final static String CODE15 = Jalvelor.getInstance().getResources().getString(R.string.PD100W_T1Plus);
    public final static String CODE16 = Jalvelor.getInstance().getResources().getString(R.string.T1Plus_PD100W);
    public final static String CODE17 = Jalvelor.getInstance().getResources().getString(R.string.PD100W_PD100W);
    public final static String CODE18 = Jalvelor.getInstance().getResources().getString(R.string.DGM20W);
    public final static String CODE19 = Jalvelor.getInstance().getResources().getString(R.string.DGM20W_T1Plus);
    public final static String CODE20 = Jalvelor.getInstance().getResources().getString(R.string.T1Plus_DGM20W);
    public final static String CODE21 = Jalvelor.getInstance().getResources().getString(R.string.DGM20W_DGM20W);
    public final static String CODE22 = Jalvelor.getInstance().getResources().getString(R.string.Wave_T1_Pro);
    /**
     * Product ids compared with UsbDevice.getProductId(); in this class only the three WM650 ids
     * are used, by remove().
     */
    public final static int WM650_Type_C_PID = 1026;
    public final static int WM650_Lightning_PID = 1025;
    public final static int WM650_Camera_PID = 1027;
    public final static int WM621_Type_C_PID = 1033;
    public final static int WM621_Lightning_PID = 1034;
    public final static int WM621_Camera_PID = 1035;
    public final static int WM622_Type_C_PID = 1031;
    public final static int WM622_Camera_PID = 1032;
    public final static int PD200XW_T1_TypeC_PID = 1038;
    public final static int PD200XW_T1_Lightning_PID = 1039;
    public final static int PD200XW_T1_Camera_PID = 1040;
    public final static int PD200XW_PID = 1041;
    public final static int DM40_Live = 1042;
    public final static int PD100W_T1_TypeC_PID = 1044;
    public final static int PD100W_T1_Lightning_PID = 1045;
    public final static int PD100W_T1_Camera_PID = 1046;
    public final static int PD100W_PID = 1047;
    public final static int T1Pro_PID = 1048;
    public final static int T1Pro_Lightning_PID = 1049;
    public final static int DGM20W_T1_TypeC_PID = 1050;
    public final static int DGM20W_T1_Lightning_PID = 1051;
    public final static int DGM20W_T1_Camera_PID = 1052;
    public final static int DGM20W_PID = 1053;

    /**
     * Codes matched by isValidDevice(); filled once in the constructor with CODE1 to CODE4.
     */
    public final List<String> list = new ArrayList<>();

    /**
     * Optional listeners: each forwarding method checks for null and drops the event when none is
     * set.
     */
    public DataListener dataListener;
    public LogListener logListener;
    public AudioRecordListener recordListener;

    public OnClickedListener clickedListener;

    private ChangeListener changeListener;

    /**
     * Connections by key in insertion order. getUcmr(int) and getPositionByKey count positions in
     * that order, and put and ReplaceMapKey move an entry to the end.
     */
    private final LinkedHashMap<String, Ucmr> map = new LinkedHashMap<>();
    /**
     * Key of the selected connection. When it is null or empty, receiver forwards data from every
     * connection; send, sendDataDelay and getSelected act only when map has an entry under it.
     */
    private String cur;

    public String getCur() {
        return cur;
    }

    public void setCur(String cur) {
        this.cur = cur;
    }

    /**
     * Holder idiom: the single instance is built on the first getInstance() call, and JVM class
     * initialisation makes that happen once, even across threads.
     */
    private static class UsbConnectionManagerMapHolder {
        public static final Ucmm instance = new Ucmm();
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }


    public void setLogListener(LogListener logListener) {
        this.logListener = logListener;
    }


    /**
     * Forwarded only when Jalvelor.isRelease is false.
     */
    public void log(String value) {
        if (logListener != null && !Jalvelor.isRelease) {
            logListener.setLog(value);
        }
    }


    public void setRecordListener(AudioRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public void AudioDataRead(short[] audioData) {
        if (recordListener != null) {
            recordListener.setAudioDataRead(audioData);
        }
    }

    public void setOnClickedListener(OnClickedListener onClickedListener) {
        this.clickedListener = onClickedListener;
    }

    public void setOnClicked(int index, int Clicked) {
        if (clickedListener != null) {
            clickedListener.onButtonClick(index, Clicked);
        }
    }


    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public static Ucmm getInstance() {
        return UsbConnectionManagerMapHolder.instance;
    }

    private Ucmm() {
        list.add(CODE1);
        list.add(CODE2);
        list.add(CODE3);
        list.add(CODE4);
    }

    /**
     * A connection already stored under key is quit before it is replaced, so no open Ucmr is left
     * behind under that key. value must be non-null, because the log line reads from it. The
     * change listener fires after every put.
     */
    public void put(String key, Ucmr value) {
        Ucmr usbConnection = map.get(key);
        if (usbConnection != null) {
            usbConnection.quit();
            map.remove(key);
        }
        Tools.loge("put: " + key + " ------> " + "productID = " + value.getProductID() + ", modeCode = " + value.getDe() + ", deviceName = " + value.getName());
        map.put(key, value);
        if (changeListener != null) changeListener.addChangeListener();
    }

    public void RefreshDevicesCount() {
        if (changeListener != null) changeListener.addChangeListener();
    }

    public boolean isExist(String key) {
        if (key == null) return false;
        Ucmr value = map.get(key);
        return value != null;
    }

    /**
     * Scans in insertion order and matches on product id, not on key.
     */
    public boolean isExist(int pId) {
        for (Map.Entry<String, Ucmr> entry : map.entrySet()) {
            Ucmr value = entry.getValue();
            if (value.getProductID() == pId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing unless both keys are non-null and oldKey is present. cur is left unchanged, so
     * renaming the selected key leaves cur naming the old key.
     */
    public void ReplaceMapKey(String oldKey, String newKey) {
        if (oldKey == null || newKey == null || !map.containsKey(oldKey)) return;
        Ucmr value = map.get(oldKey);
        map.remove(oldKey);
        map.put(newKey, value);
    }

    /**
     * Returns the first connection with this product id in insertion order, or null.
     */
    public Ucmr getUcmrOfPID(int pId) {
        for (Map.Entry<String, Ucmr> entry : map.entrySet()) {
            Ucmr value = entry.getValue();
            if (value.getProductID() == pId) {
                return value;
            }
        }
        return null;
    }

    public Ucmr getUcmr(String key) {
        if (isExist(key)) {
            return map.get(key);
        }
        return null;
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Exact, case-sensitive match against CODE1 to CODE4 only.
     */
    public boolean isValidDevice(String key) {
        return list.contains(key);
    }

    /**
     * Example: with cur null or empty, every connection's data reaches dataListener. With cur set
     * to CODE1, only data received under that key is passed on and the rest is dropped.
     */
    public void receiver(String key, byte[] data) {
        if (dataListener != null) {
            if (TextUtils.isEmpty(cur)) {
                dataListener.onDataReceived(data);
            } else {
                if (TextUtils.equals(cur, key)) {
                    dataListener.onDataReceived(data);
                }
            }
        }
    }

    /**
     * Position 0 is the oldest entry; a negative or too-large position returns null.
     */
    public Ucmr getUcmr(int position) {
        int index = 0;
        for (Map.Entry<String, Ucmr> entry : map.entrySet()) {
            Ucmr value = entry.getValue();
            if (index == position) {
                return value;
            }
            index++;
        }
        return null;
    }

    /**
     * Position of cur in insertion order. When cur matches no key, including null, the loop runs
     * to the end and returns size(), for example 2 for a two-entry map, one past the last valid
     * position.
     */
    public int getPositionByKey() {
        int index = 0;
        for (Map.Entry<String, Ucmr> entry : map.entrySet()) {
            if (TextUtils.equals(cur, entry.getKey())) {
                break;
            }
            index++;
        }
        return index;
    }


    public void remove(int pId) {
        Tools.log("remove==" + pId);
        // Clears this product id from Jalvelor's tipsList when it is present.
        if (Jalvelor.getInstance().tipsList.contains(pId)) {
            int index = Jalvelor.getInstance().tipsList.indexOf(pId);
            Tools.logd("Ucmm:tipsList remove==" + pId);
            Jalvelor.getInstance().tipsList.remove(index);
            Tools.logd("Ucmm:tipsList success==" + pId);
        }
        // Detaching any of the three WM650 product ids clears Jalvelor's isRemindUpgrade flag.
        if (pId == WM650_Camera_PID || pId == WM650_Type_C_PID || pId == WM650_Lightning_PID) {
            Jalvelor.getInstance().isRemindUpgrade = false;
        }
        // The change notice fires here even when no entry matches, and fires again after a
        // matching entry is removed.
        if (changeListener != null) changeListener.addChangeListener();
        // 获取Map.Entry集合
        Iterator<Map.Entry<String, Ucmr>> iterator = map.entrySet().iterator();
        // 遍历Map.Entry集合
        while (iterator.hasNext()) {
            Map.Entry<String, Ucmr> entry = iterator.next();
            Ucmr value = entry.getValue();
            if (value == null) continue;
            if (pId == value.getProductID()) {
                value.quit();
                // Removing through the iterator keeps the loop valid. The break below means only
                // the first entry with this product id is removed.
                iterator.remove();
                if (changeListener != null) changeListener.addChangeListener();
                // After removal, if this is the product id being updated, cur is only cleared.
                // Otherwise an empty map tears the app down through onDes, and removing the
                // selected entry while others remain calls ccActivity(1). cur becomes null in
                // every branch except when a different entry stays selected.
                if (Jalvelor.getInstance().getCurUpdatePid() == pId) {
                    cur = null;
                    Tools.log("getCurUpdatePid==" + pId);
                } else {
                    if (isEmpty()) {
                        Jalvelor.getInstance().onDes();
                        cur = null;
                    } else {
                        if (TextUtils.equals(entry.getKey(), cur)) {
                            Jalvelor.getInstance().ccActivity(1);
                            cur = null;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Quits every connection and empties the map. Unlike remove, it neither notifies
     * changeListener nor touches cur or Jalvelor.
     */
    public void quitAll() {
        Iterator<Map.Entry<String, Ucmr>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Ucmr> entry = iterator.next();
            Ucmr value = entry.getValue();
            if (value != null)
                value.quit();
            iterator.remove();
        }
    }

    /**
     * Tries each interface in order and stops at the first HID-class one with endpoints that
     * opens, is claimed and has both an OUT and an IN endpoint. Returns false when none does,
     * including when permission is missing, in which case only a log line is written. On success
     * it builds a Ucmr after removing any connection with the same product id; connect itself does
     * not call put.
     */
    public boolean connect(UsbManager usbManager, UsbDevice device) {
        int interfaceCount = device.getInterfaceCount();
        boolean isConnected = false;
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface != null &&
                    usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID &&
                    usbInterface.getEndpointCount() > 0) {
                if (usbManager.hasPermission(device)) {
                    UsbDeviceConnection deviceConnection = usbManager.openDevice(device);
                    // claimInterface with force=true detaches a kernel driver bound to the
                    // interface if needed. A failed claim closes the connection below, so it is
                    // not left open.
                    if (deviceConnection != null && deviceConnection.claimInterface(usbInterface, true)) {
                        UsbEndpoint epOUT = getEndpoint(usbInterface, UsbConstants.USB_DIR_OUT);
                        UsbEndpoint epIN = getEndpoint(usbInterface, UsbConstants.USB_DIR_IN);
                        if (epOUT != null && epIN != null) {
                            isConnected = true;
                            Tools.loge("requestPermission=UsbConnection--connect:ProductId=" + device.getProductId());
                            if (getInstance().isExist(device.getProductId())) {
                                Tools.logd("isExis=" + "UsbConnection--connect:ProductId=" + device.getProductId());
                                getInstance().remove(device.getProductId());
                            }
                            Ucmr usbConnection = new Ucmr(
                                    usbInterface,
                                    deviceConnection,
                                    epOUT,
                                    epIN,
                                    device.getProductId(),
                                    device.getDeviceId());
                            // The serial number is set only when the device reports a non-empty
                            // one.
                            if (device.getSerialNumber() != null && !device.getSerialNumber().isEmpty())
                                usbConnection.setSerialNumber(device.getSerialNumber());
                        } else {
                            // When an IN or OUT endpoint is missing, the claimed interface is
                            // released and the connection closed, and the loop moves on to the
                            // next interface.
                            deviceConnection.releaseInterface(usbInterface);
                            deviceConnection.close();
                        }
                    } else if (deviceConnection != null) {
                        deviceConnection.close();
                    }
                } else {
                    Tools.log("requestPermission=has not Permission==" + device.getProductId());
                }
            }
            if (isConnected) break;
        }
        return isConnected;
    }

    /**
     * Returns the first endpoint of the given direction, which callers pass as USB_DIR_OUT or
     * USB_DIR_IN, or null when there is none.
     */
    private UsbEndpoint getEndpoint(UsbInterface usbInterface, int dir_in) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getDirection() == dir_in) {
                return ep;
            }
        }
        return null;
    }


    /**
     * Routes by the selected key. With cur equal to CODE5, cmd 0 goes to sendUpdateData with no
     * delay and any other cmd goes to sendKSD; CODE7 always uses sendKSD; every other key uses
     * send. Example: cur CODE7 with cmd 3 calls sendKSD(3, data). Nothing is sent when cur has no
     * connection.
     */
    public void send(byte cmd, byte[] data) {
        Ucmr connection = map.get(cur);
        if (connection != null) {
            if (cur.equals(CODE5)) {
                if (cmd == 0) {
                    connection.sendUpdateData(data, 0);
                } else {
                    connection.sendKSD(cmd, data);
                }
            } else if (cur.equals(CODE7)) {
                connection.sendKSD(cmd, data);
            } else {
                connection.send(cmd, data);
            }
        }
    }

    /**
     * Always uses sendUpdateData with the given delay, whatever device is selected, and does
     * nothing when cur has no connection.
     */
    public void sendDataDelay(byte[] data, int delay) {
        Ucmr connection = map.get(cur);
        if (connection != null) {
            connection.sendUpdateData(data, delay);
        }
    }

    public String getSelected() {
        Ucmr connection = map.get(cur);
        if (connection != null) {
            return connection.getName();
        }
        return null;
    }
}
