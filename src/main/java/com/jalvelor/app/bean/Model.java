package com.jalvelor.app.bean;

import java.io.Serializable;

/**
 * Without a declared serialVersionUID, changing fields breaks reading older serialized copies.
 */
public class Model implements Serializable {
    private  int pid;
    private  int vid;
    /**
     * 版权信息
     */
    private String copyrightDesc;  //版权声明
    private String deviceName;
    /**
     * 版本号
     */
    private String version;
}
