/*
 * Callback interface with one no-argument method, addChangeListener.
 */
package com.jalvelor.app.listener;

public interface ChangeListener {
    void addChangeListener();
}
