/*
 * Callback that passes one log message string to its implementer.
 */
package com.jalvelor.app.listener;

public interface LogListener {
    void setLog(String log);
}
