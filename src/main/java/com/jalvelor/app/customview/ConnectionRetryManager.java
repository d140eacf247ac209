package com.jalvelor.app.customview;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * State is kept without locks, so every call and every forwarded message should run on the
 * Handler's thread.
 */
public class ConnectionRetryManager {

    private static final String TAG = "ConnectionRetryManager";

    // 消息类型：重连检查
    private static final int MSG_RETRY_CHECK = 1;

    // 重连间隔（毫秒）
    private final long mRetryIntervalMs;
    // 最大重连次数
    private final int mMaxRetries;
    // 当前重连次数
    private int mCurrentRetryCount = 0;
    // 是否启动重连循环的标志
    private boolean mIsActive = false;

    // 外部依赖
    private final Handler mHandler;
    private final RetryListener mListener;

    /**
     * 定义重连结果的接口
     */
    public interface RetryListener {
        /**
         * 每次重连时调用，用于通知外部执行实际的连接尝试。
         * @param currentCount 当前重连次数
         */
        void onRetry(int currentCount);

        /**
         * 当达到最大重连次数时调用。
         */
        void onMaxRetriesReached();
    }

    /**
     * 构造函数
     * @param handler 用于发送延时消息的 Handler
     * @param listener 重连事件的回调接口
     * @param maxRetries 最大重连次数
     * @param retryIntervalMs 重连间隔时间（毫秒）
     */
    public ConnectionRetryManager(Handler handler, RetryListener listener, int maxRetries, long retryIntervalMs) {
        this.mHandler = handler;
        this.mListener = listener;
        this.mMaxRetries = maxRetries;
        this.mRetryIntervalMs = retryIntervalMs;
    }

    /**
     * 启动重连循环
     */
    public void startRetryCycle() {
        android.util.Log.d(TAG, "startRetryCycle: ");
        // A repeated start while active is ignored and does not reset the count.
        if (mIsActive) return;
        mIsActive = true;
        mCurrentRetryCount = 0;
        scheduleNextRetryCheck();
    }

    public void stopRetryCycle() {
        android.util.Log.d(TAG, "stopRetryCycle: ");
        mIsActive = false;
        // Removing the queued check means a stop before the delay ends prevents the next onRetry.
        mHandler.removeMessages(MSG_RETRY_CHECK);
    }

    public void onConnectionSuccess() {
        stopRetryCycle();
    }


    private void scheduleNextRetryCheck() {
        // With maxRetries of 0 or less, nothing is ever posted, yet the cycle stays active until
        // stopped.
        if (!mIsActive || mMaxRetries <= 0 || mCurrentRetryCount > mMaxRetries) {
            return;
        }

        // 移除之前的消息，避免堆积，然后发送新的延时消息
        mHandler.removeMessages(MSG_RETRY_CHECK);
        mHandler.sendEmptyMessageDelayed(MSG_RETRY_CHECK, mRetryIntervalMs);
    }

    /**
     * 供外部 Handler 转发重连消息到此方法。
     * @param msg 来自 Handler 的消息
     */
    public void handleRetryMessage(Message msg) {
        android.util.Log.d(TAG, "handleRetryMessage: ");
        // Any owner message using what == 1 is treated as a retry tick while active. With
        // maxRetries 3, the ticks give onRetry(1), onRetry(2), onRetry(3), then onMaxRetriesReached.
        if (msg.what == MSG_RETRY_CHECK && mIsActive) {
            mCurrentRetryCount++;

            if (mCurrentRetryCount <= mMaxRetries) {
                //  通知外部执行实际的连接尝试
                mListener.onRetry(mCurrentRetryCount);

                // 准备下一次检查
                scheduleNextRetryCheck();
            } else {
                //  通知外部达到最大重连次数
                mListener.onMaxRetriesReached();
                // Stopped after the callback, so a startRetryCycle from inside onMaxRetriesReached
                // is ignored while still active, then cancelled here.
                stopRetryCycle();
            }
        }

    }
}
