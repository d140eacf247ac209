/*
 * Serializable bean holding three strings, proj_name, proj_ver and f_sn, each with a plain getter
 * and setter; every field stays null until its setter runs.
 */
package com.jalvelor.app.bean;

import java.io.Serializable;

public class VersionInfo implements Serializable {
    private String proj_name;
    private String proj_ver;
    private String f_sn;

    public String getProj_name() {
        return proj_name;
    }

    public void setProj_name(String proj_name) {
        this.proj_name = proj_name;
    }

    public String getProj_ver() {
        return proj_ver;
    }

    public void setProj_ver(String proj_ver) {
        this.proj_ver = proj_ver;
    }

    public String getF_sn() {
        return f_sn;
    }

    public void setF_sn(String f_sn) {
        this.f_sn = f_sn;
    }
}
