/*
 * Single-method callback interface whose addChangeListener takes no arguments and returns nothing.
 */
package com.jalvelor.app.listener;

public interface UsbConnectionChangeListener {
    void addChangeListener();
}
