/*
 * Callback that hands a received chunk of raw bytes to its implementer.
 */
package com.jalvelor.app.listener;

public interface DataListener {
    void onDataReceived(byte[] data);
}
