/*
 * Callback that hands each received raw byte frame to its registered consumer.
 */
package com.jalvelor.app.listener;

public interface DataReceiverListener {
    void receiver(byte[] data);

}
