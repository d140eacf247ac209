package com.jalvelor.app.utils;

import java.util.LinkedList;

/**
 * 状态稳定性处理器
 * <p>
 * 用于过滤状态跳动，确保状态变更的稳定性和准确性。
 * </p>
 *
 * <h3>核心机制:</h3>
 * <ul>
 *   <li>稳定性检查: 需要连续 N 次相同才认为状态稳定（默认 3 次）</li>
 *   <li>变更确认: 稳定状态变化后需再次稳定若干次才采纳（默认 3 次）</li>
 * </ul>
 *
 * <h3>使用示例:</h3>
 * <pre>{@code
 * StableStatusHandler handler = new StableStatusHandler();
 * int confirmedStatus = handler.processStatus(reportedStatus);
 * if (confirmedStatus != -1) {
 *     // 获得稳定状态，进行相应处理
 * }
 * }</pre>
 *
 */
public class StableStatusHandler {
    /** 默认稳定性确认次数：连续 N 次相同才认为状态稳定 */
    private static final int DEFAULT_STABLE_CONFIRM_COUNT = 3;
    /** 默认变更确认次数：稳定状态变化后需再次稳定若干次才采纳 */
    private static final int DEFAULT_CHANGE_CONFIRM_COUNT = 3;

    /** 稳定状态检测队列 */
    private final LinkedList<Integer> mStableStatusQueue = new LinkedList<>();
    /** 变更确认队列 */
    private final LinkedList<Integer> mChangeCheckQueue = new LinkedList<>();

    /** 上一个最终确认的状态 */
    private int mLastFinalStatus = -1;
    /** 当前稳定状态 */
    private int mCurrentStableStatus = -1;

    /**
     * Both counts are at least 1; the constructor clamps zero or negative values to 1.
     */
    private final int mStableConfirmCount;
    private final int mChangeConfirmCount;

    /**
     * 构造函数
     *
     * @param stableConfirmCount 稳定性确认次数
     * @param changeConfirmCount 变更确认次数
     */
    public StableStatusHandler(int stableConfirmCount, int changeConfirmCount) {
        this.mStableConfirmCount = Math.max(1, stableConfirmCount);
        this.mChangeConfirmCount = Math.max(1, changeConfirmCount);
    }

    /**
     * 使用默认参数的构造函数
     */
    public StableStatusHandler() {
        this(DEFAULT_STABLE_CONFIRM_COUNT, DEFAULT_CHANGE_CONFIRM_COUNT);
    }

    /**
     * 仅指定稳定性确认次数的构造函数
     *
     * @param stableConfirmCount 稳定性确认次数
     */
    public StableStatusHandler(int stableConfirmCount) {
        this(stableConfirmCount, DEFAULT_CHANGE_CONFIRM_COUNT);
    }

    /**
     * 处理状态值
     * <p>
     * 传入设备上报的状态，返回处理后的状态结果：
     * <ul>
     *   <li>返回 -1: 未满足状态条件（状态变化中或等待稳定）</li>
     *   <li>返回其他值: 已稳定且变化的状态值</li>
     * </ul>
     *
     * @param status 当前状态
     * @return 已确认且稳定的状态，或 -1 表示未满足状态条件
     */
    public int processStatus(int status) {
        // -1 serves both as "no result" and as "no final state yet", so a stable status of -1
        // looks the same as still waiting. With defaults 3/3, the first status is returned on its
        // 3rd identical report. A later change from 1 to 2 is returned on the 5th consecutive
        // report of 2: three reports to become stable, then three stable results, sharing the
        // first.
        updateStableQueue(status);

        int stableStatus = calculateCurrentStableStatus();

        if (stableStatus == -1) {
            // 状态还不稳定，继续等待
            return -1;
        }

        // 更新当前稳定状态
        mCurrentStableStatus = stableStatus;

        // 处理变更确认逻辑
        return processChangeCheck();
    }

    /**
     * 更新稳定状态队列
     *
     * @param status 新状态
     */
    private void updateStableQueue(int status) {
        // Sliding window of the latest N reports. One differing report blocks stability until it
        // leaves the window, N calls later counting itself.
        mStableStatusQueue.offer(status);

        if (mStableStatusQueue.size() > mStableConfirmCount) {
            // 移除最旧的状态，保持队列大小为确认次数
            mStableStatusQueue.poll();
        }
    }

    /**
     * 计算当前稳定状态
     *
     * @return 当前稳定状态，所有状态一致时返回该值，否则返回 -1
     */
    private int calculateCurrentStableStatus() {
        if (mStableStatusQueue.size() < mStableConfirmCount) {
            // 状态采集未完成
            return -1;
        }

        // 检查队列中所有状态值是否一致
        int first = mStableStatusQueue.getFirst();
        for (int status : mStableStatusQueue) {
            if (status != first) {
                // 状态不一致，返回未完成
                return -1;
            }
        }

        return first;
    }

    /**
     * 处理变更确认逻辑
     *
     * @return 已确认的稳定状态，或 -1 表示未满足状态条件
     */
    private int processChangeCheck() {
        // 首次进入系统，直接记录为最终状态
        if (mLastFinalStatus == -1) {
            // The first stable status is adopted at once, without change confirmation.
            mLastFinalStatus = mCurrentStableStatus;
            return mLastFinalStatus;
        }

        // 当前稳定状态与上一个最终确认状态相同，无需变更
        if (mCurrentStableStatus == mLastFinalStatus) {
            // Falling back to the final status discards any partial progress toward a change.
            mChangeCheckQueue.clear();
            return -1;
        }

        // 新稳定状态出现，放入变更检查队列
        mChangeCheckQueue.offer(mCurrentStableStatus);

        // This queue gets one entry per call that yields a stable status, so it counts consecutive
        // stable calls.
        if (mChangeCheckQueue.size() > mChangeConfirmCount) {
            mChangeCheckQueue.poll();
        }

        // 变更检查队列中是否有足够状态且全部相同
        if (mChangeCheckQueue.size() == mChangeConfirmCount && isAllSame(mChangeCheckQueue)) {
            // 状态确认通过，更新最终状态
            mLastFinalStatus = mCurrentStableStatus;
            mChangeCheckQueue.clear();
            return mCurrentStableStatus;
        }

        return -1;
    }

    /**
     * 检查队列中所有元素是否相同
     *
     * @param queue 待检查的队列
     * @return 如果所有元素相同返回 true，否则返回 false
     */
    private boolean isAllSame(LinkedList<Integer> queue) {
        // Never called on an empty queue: the caller first requires its size to equal a count of
        // at least 1.
        int first = queue.getFirst();
        for (int value : queue) {
            if (value != first) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取上一个最终确认的状态
     *
     * @return 上一个最终确认的状态
     */
    public int getLastFinalStatus() {
        return mLastFinalStatus;
    }

    /**
     * 获取稳定状态队列的副本
     *
     * @return 稳定状态队列的副本
     */
    public LinkedList<Integer> getStableStatusQueue() {
        // Returns copies, so callers cannot alter the handler's queues.
        return new LinkedList<>(mStableStatusQueue);
    }

    /**
     * 获取变更确认队列的副本
     *
     * @return 变更确认队列的副本
     */
    public LinkedList<Integer> getChangeCheckQueue() {
        return new LinkedList<>(mChangeCheckQueue);
    }

    /**
     * 重置所有状态
     */
    public void reset() {
        // After a reset, the next stable status is again returned directly as a first entry.
        mStableStatusQueue.clear();
        mChangeCheckQueue.clear();
        mLastFinalStatus = -1;
        mCurrentStableStatus = -1;
    }
}
