/*
 * Callback that reports a button click identified by a main id and a sub id.
 */
package com.jalvelor.app.listener;

public interface OnClickedListener {
    void onButtonClick(int mainId, int subId);
}
