package com.jalvelor.app.bean;

import java.io.Serializable;

public class DeviceModel implements Serializable {
    private int vid;
    private int pid;
    private String deviceName;
    private String version;
    private String copyrightDesc;
}
