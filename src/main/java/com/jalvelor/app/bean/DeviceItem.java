/*
 * Holds one entry for a device. The four-argument constructor marks it connected and keeps its
 * Ucmr handle, product id and name-type flag. The name-only constructor builds a disconnected
 * entry with a null Ucmr, product id 0 and the flag false, so callers must null-check getUcmr.
 * Fields are set only in the constructors.
 */
package com.jalvelor.app.bean;

import com.jalvelor.app.bis.Ucmr;

public class DeviceItem {

    private Ucmr ucmr;
    private String deviceName;
    private boolean isConnected;
    private int productID;
    private boolean isNameType;

    public DeviceItem(Ucmr ucmr, String deviceName, int productID, boolean isNameType) {
        this.ucmr = ucmr;
        this.deviceName = deviceName;
        this.isConnected = true;
        this.productID = productID;
        this.isNameType = isNameType;
    }

    public DeviceItem(String deviceName) {
        this.deviceName = deviceName;
        this.isConnected = false;
        this.ucmr = null;
        this.productID = 0;
        this.isNameType = false;
    }

    public Ucmr getUcmr() {
        return ucmr;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public int getProductID() {
        return productID;
    }

    public boolean isNameType() {
        return isNameType;
    }
}
