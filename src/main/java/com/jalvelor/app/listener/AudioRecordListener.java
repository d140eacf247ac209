/*
 * Callback that receives a buffer of recorded audio as 16-bit samples.
 */
package com.jalvelor.app.listener;

public interface AudioRecordListener {
    void setAudioDataRead(short[] recordAudioData);
}
