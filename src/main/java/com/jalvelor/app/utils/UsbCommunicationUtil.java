/*
 * Keeps one shared USB link to a device. It reads a 64-byte bulk packet with retries and decodes
 * it into 4-byte address/value entries. Those entries update the link state (txState) and the
 * battery level (power), and the state is pushed to every registered Ucmr and to the main Handler.
 * Reads run on the caller's thread, while each outgoing packet is queued as a delayed message on a
 * private HandlerThread and written by sendImpl, so sends are serialized. initialize must run
 * first to store the connection and out endpoint that sendImpl uses; release stops the send thread
 * and clears those references.
 */
package com.jalvelor.app.utils;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.Ucmr;
import com.jalvelor.app.bis.UdR;
import com.jalvelor.app.bis.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * USB通信工具类
 * 负责USB设备的数据接收、命令解析和处理
 */
public class UsbCommunicationUtil {
    private static final String TAG = "UsbCommunicationUtil";


    /**
     * Used as the what code on main Handler messages from both notifyMainHandler overloads; the
     * Bundle holds either "wireConnect", or "addressCmd" plus "valueByte".
     */
    public static final int MSG_RANDOM_CMD = 100231;
    public static final int MSG_INIT_DATA_CMD = 25123;

    /**
     * Stored by initialize and read by sendImpl on the send thread; release sets both to null,
     * after which sends are dropped.
     */
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbEndpoint mEpBukOut;
    private Handler mainHandler;

    /**
     * Stays 0 until a status arrives. It is set to 1 for wired products, or to the signed first
     * value byte of address 8327, and is copied into each Ucmr after every parsed packet.
     */
    private int txState = 0;
    /**
     * Battery level from address 8368, kept in the range 1-255; it stays 0 until a non-zero
     * reading, and while it is 0 each decoded entry queues a new level request.
     */
    private int power = 0;

    /**
     * Bound to the HandlerThread started in the constructor; null after release, which turns
     * sendDelay into a logged no-op.
     */
    private SendHandler sendHandler;

    /**
     * With the inclusive loop in receiveDataWithRetry, 5 allows up to 6 reads.
     */
    private static final int DEFAULT_RETRY_COUNT = 5;
    /**
     * Used both as the per-read timeout and as the send timeout.
     */
    private static final int DEFAULT_TIMEOUT_MS = 500;

    // 单例模式
    private static volatile UsbCommunicationUtil instance;

    public static UsbCommunicationUtil getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first check see a fully
        // built instance, and the second check inside the lock stops two threads from each
        // creating one.
        if (instance == null) {
            synchronized (UsbCommunicationUtil.class) {
                if (instance == null) {
                    instance = new UsbCommunicationUtil();
                }
            }
        }
        return instance;
    }

    private UsbCommunicationUtil() {
        // One thread per instance; since the instance is a singleton and release does not restart
        // it, sendDelay drops every send after release.
        HandlerThread controlThread = new HandlerThread(TAG);
        controlThread.start();
        sendHandler = new SendHandler(controlThread.getLooper());
    }

    /**
     * 初始化USB通信
     * 在首次初始化时采用重试机制尝试建立连接，但即使失败也不影响应用继续运行
     *
     * @param usbDeviceConnection USB设备连接
     * @param epBukIn            输入端点
     * @param epBukOut           输出端点
     * @param productID          产品ID
     * @return 初始化是否成功（true表示已尝试初始化，不代表连接实际成功）
     */
    public boolean initialize(UsbDeviceConnection usbDeviceConnection, UsbEndpoint epBukIn, UsbEndpoint epBukOut, int productID) {
        // Stored before the null check, so even a rejected call replaces the connection and
        // endpoint that sendImpl uses.
        mUsbDeviceConnection = usbDeviceConnection;
        mEpBukOut = epBukOut;
        Log.d(TAG, "initialize - productID=" + productID);

        // 验证参数
        if (mUsbDeviceConnection == null || epBukIn == null || epBukOut == null) {
            Log.e(TAG, "USB连接或端点为null，初始化失败");
            return false;
        }

        // 重试机制和处理
        byte[] initData = receiveDataWithRetry(mUsbDeviceConnection, epBukIn, epBukOut, DEFAULT_RETRY_COUNT, DEFAULT_TIMEOUT_MS, productID);
        if (initData != null) {
            Log.d(TAG, "USB通信初始化成功，接收到初始数据");
            return true;
        } else {
            Log.w(TAG, "USB通信初始化失败，但继续运行以支持重连机制");
            return true;
        }
    }

    /**
     * 通过USB接收数据，并在失败后进行重试
     *
     * @param usbDeviceConnection USB设备连接
     * @param epBukIn            输入端点
     * @param epBukOut           输出端点
     * @param retryCount         最大重试次数
     * @param timeout            单次尝试超时时间(ms)
     * @param productID          产品ID
     * @return 接收到的数据字节数组，如果失败则返回null
     */
    public byte[] receiveDataWithRetry(UsbDeviceConnection usbDeviceConnection,
                                       UsbEndpoint epBukIn, 
                                       UsbEndpoint epBukOut,
                                       int retryCount, 
                                       int timeout, 
                                       int productID) {
        Log.d(TAG, "receiveDataWithRetry - productID=" + productID);
        
        // Only the connection and the in endpoint are needed for reading.
        if (usbDeviceConnection == null || epBukIn == null) {
            Log.d(TAG, "USB连接或端点为null");
            return null;
        }

        byte[] buffer = new byte[64];
        int result;
        int attempt = 0;

        // attempt runs from 0 to retryCount inclusive, so the default of 5 allows 6 transfers,
        // each waiting up to timeout ms.
        while (attempt <= retryCount) {
            try {
                // 清空缓冲区
                Arrays.fill(buffer, (byte) 0);
                
                // 尝试接收数据
                result = usbDeviceConnection.bulkTransfer(epBukIn, buffer, buffer.length, timeout);

                // bulkTransfer returns the byte count, or a negative value on failure; a 0-byte
                // read counts as success and returns an empty array, which processReceivedData
                // passes back unparsed.
                if (result >= 0) {
                    // 接收成功
                    byte[] receivedData = new byte[result];
                    System.arraycopy(buffer, 0, receivedData, 0, result);
                    Log.d(TAG, "USB数据接收成功，长度: " + result + "，重试次数: " + attempt);

                    // 处理接收到的数据
                    return processReceivedData(receivedData, productID);
                } else {
                    Log.d(TAG, "USB数据传输失败，返回值: " + result + "，第" + (attempt + 1) + "次重试");
                }
            } catch (Exception e) {
                // 捕获异常，记录错误信息后不等待直接进入下一次尝试
                Log.d(TAG, "USB数据接收异常，第" + (attempt + 1) + "次尝试", e);
                // An exception skips the backoff sleep below, so retries after exceptions follow
                // each other at once.
                attempt++;
                continue;
            }

            attempt++;

            // 如果不再重试，直接退出循环
            if (attempt > retryCount) {
                break;
            }

            // 使用指数退避策略进行重试
            try {
                // With the defaults, the waits after failed reads 1 to 5 are 100, 200, 400, 800
                // and 1000 ms (1600 capped), 2.5 s in all.
                Thread.sleep(calculateBackoffTime(attempt));
            } catch (InterruptedException e) {
                // 中断异常处理
                Thread.currentThread().interrupt();
                Log.d(TAG, "重试等待被中断", e);
                // The interrupt flag is restored before giving up, so the caller can still see it.
                break;
            }
        }

        Log.d(TAG, "USB数据接收失败，已达最大重试次数: " + retryCount);
        return null;
    }
    
    /**
     * 使用默认重试次数和超时时间的重载方法
     */
    public byte[] receiveDataWithRetry(UsbDeviceConnection usbDeviceConnection,
                                       UsbEndpoint epBukIn, 
                                       UsbEndpoint epBukOut,
                                       int productID) {
        return receiveDataWithRetry(usbDeviceConnection, epBukIn, epBukOut, 
                DEFAULT_RETRY_COUNT, DEFAULT_TIMEOUT_MS, productID);
    }

    /**
     * 处理接收到的数据
     */
    private byte[] processReceivedData(byte[] data, int productID) {
        // 检查数据是否有效
        if (data == null || data.length < 5) {
            // Packets shorter than 5 bytes have no command byte at index 4, so they are returned
            // without parsing or notifying Ucmm.
            return data;
        }

        try {
            // 解析数据
            int addr = Util.getAddress(data);
            byte[] value = Util.parseDataByR4B(data);
            // Each entry is 4 bytes: 2 for the address and 2 for the value. Bytes past a multiple
            // of 4 are ignored; for example, 10 bytes give pLen 2.
            int pLen = value.length / 4;
            byte cmd = data[4];

            // 记录日志
            if ((8320 == addr || 68 == addr) && pLen == 1) {
                Log.d(TAG, "Level数据:" + data.length + " = " + Tools.bytes2hex(data));
            } else {
                Log.d(TAG, "接收数据:" + data.length + " = " + Tools.bytes2hex(data));
            }

            Log.d(TAG, "命令码: " + cmd);

            // 处理命令码
            if (cmd == 3 || cmd == 4) {
                // Runs before the Ucmr loop, so a status carried in this packet reaches the
                // receivers in the same call.
                processRandomCommands(value, pLen, 4, productID);
            }

            // 通知UCMR接口状态发生了变化
            synchronized (Ucmm.getInstance()) {
                int ml = Ucmm.getInstance().size();
                for (int i = 0; i < ml; i++) {
                    Ucmr tmpr = Ucmm.getInstance().getUcmr(i);
                    if (tmpr == null || tmpr.getName() == null) {
                        continue;
                    }
                    tmpr.setTxState(txState);
                }
            }

            // 调用处理方法
            Ucmm.getInstance().receiver((String) DhdCommonUtils.getDm40Ids().get(productID), data);

        } catch (Exception e) {
            // Any parse or callback exception is only logged; the raw packet is still returned, so
            // the read still counts as received.
            Log.d(TAG, "处理接收数据异常", e);
        }

        return data;
    }

    /**
     * 处理命令数据
     */
    private void processRandomCommands(byte[] value, int pLen, int dataLen, int productID) {
        // 如果长度为1且小于4，不需要解析
        if (pLen == 1 && value.length < 4) {
            return;
        }

        for (int i = 0; i < pLen; i++) {
            // 解析word - byte数据
            byte[] payload = new byte[dataLen];
            byte[] addrByte = new byte[2];
            byte[] valueByte = new byte[2];
            int addressCmd;

            // A single entry is read straight from value; otherwise entry i is copied from
            // value[i*4..i*4+3], so i=1 takes bytes 4-7.
            if (pLen != 1) {
                int m = 0;
                for (int n = (i * dataLen); n < (i + 1) * dataLen; n++) {
                    payload[m] = value[n];
                    m++;
                }
            }

            for (int m = 0; m < 2; m++) {
                // Bytes 0-1 of an entry form the address, and bytes 2-3 the value.
                addrByte[m] = pLen == 1 ? value[m] : payload[m];
                valueByte[m] = pLen == 1 ? value[m + 2] : payload[m + 2];
            }

            addressCmd = Util.bytToInt(addrByte);

            // 根据命令地址处理不同的命令
            randomCmdList(addressCmd, valueByte, productID);
        }
    }

    /**
     * 计算重试间隔时间(指数退避)
     */
    private long calculateBackoffTime(int attempt) {
        // 基础间隔为100ms，每次尝试后翻倍，但最大不超过1000ms
        return Math.min(1000, 100 * (1L << (attempt - 1)));
    }

    /**
     * 设置主Handler
     */
    public void setMainHandler(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    /**
     * 格式化版本号
     */
    public String formatVersion(int intVersion) {
        // Built for three-digit codes: 123 gives "1.2.3", and larger values keep every leading
        // digit in the first part, so 1023 gives "10.2.3".
        int hundreds = intVersion / 100;
        int tens = intVersion / 10 % 10;
        int ones = intVersion % 10;
        return hundreds + "." + tens + "." + ones;
    }

    // Getters和Setters
    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getTxState() {
        return txState;
    }

    public void setTxState(int txState) {
        this.txState = txState;
    }

    /**
     * 处理随机命令列表
     */
    private void randomCmdList(int addressCmd, byte[] valueByte, int productID) {
        // 处理有线连接命令
        if (productID == 1058 || productID == 1043) {
            // Wired products (IDs 1058 and 1043) are marked connected for every entry, whatever
            // its address.
            Log.d(TAG, "wireConnect: " + txState);
            txState = 1;
            // 通知有线连接状态
            notifyMainHandler(MSG_RANDOM_CMD, "wireConnect", 1);
        }
        // 处理无线连接命令
        else {
            if (addressCmd == 8327) { // 0x2087 连接状态命令
                // Taken as a signed byte, so raw values above 127 become negative.
                txState = valueByte[0];
                // 通知无线连接状态
                notifyMainHandler(MSG_RANDOM_CMD, "addressCmd", addressCmd, "valueByte", valueByte);
            }
            Log.d(TAG, "wirelessConnect: " + txState);
        }

        // 处理电量命令
        if (addressCmd == 8368) { // 0x20B0 电量命令
            // For example, 0xC8 gives 200; a reading of 0 leaves the last level in place.
            int p = valueByte[0] & 0xFF; // 转换为0-255范围的无符号值
            if (p > 0) {
                power = p;
            }
            Log.d(TAG, "111111  p--->: " + p);
        }

        // 如果尚未获取到电量，请求电量数据
        if (power <= 0) {
            // Runs once per decoded entry, so while power is 0 a packet with several entries
            // queues several level requests 200 ms later.
            List<Integer> initList = new ArrayList<>(Collections.singletonList(8368));
            byte[] initStr = UdR.reqInitData(initList);
            this.sendDelay((byte) 4, initStr, 200);
        }

        //如果初始化错误，则重发初始化命令
        if(productID>0 && txState==0){
            // A productID of 0 or less never triggers the resend.
            LogUtils.d("重发命令");
            byte[] initStr = UdR.reqInitData(DhdCommonUtils.reconnectCmd);
            this.sendDelay((byte) 4, initStr, 100);
        }

        Log.d(TAG, "处理随机命令，地址: " + addressCmd + ", 值: " + Tools.bytes2hex(valueByte) + " txState=" + txState);
    }

    /**
     * 通知主Handler状态变化 - int类型
     */
    private void notifyMainHandler(int msg, String key, int value) {
        if (mainHandler != null) {
            Message message = mainHandler.obtainMessage();
            message.what = msg;
            Bundle bundle = new Bundle();
            bundle.putInt(key, value);
            message.setData(bundle);
            mainHandler.sendMessage(message);
        }
    }

    /**
     * 通知主Handler状态变化 - byte[]类型
     */
    private void notifyMainHandler(int msg, String key, int address, String valueKey, byte[] valueBytes) {
        if (mainHandler != null) {
            Message message = mainHandler.obtainMessage();
            message.what = msg;
            Bundle bundle = new Bundle();
            bundle.putInt(key, address);
            bundle.putByteArray(valueKey, valueBytes);
            message.setData(bundle);
            mainHandler.sendMessage(message);
        }
    }

    /**
     * 发送数据到设备 - 内部实现
     *
     * @param cmd     命令码
     * @param content 发送的内容字节数组
     */
    private void sendImpl(byte cmd, byte[] content) {
        if (content == null || content.length == 0) {
            return;
        }
        // 将内容转换为十六进制字符串
        String bytes2hex = Tools.bytes2hex(content);
        // 将单个字节转换为十六进制字符串
        String hexCmd = Tools.bytes2hex(new byte[]{cmd});
        // 构建发送数据
        byte[] bytBuff = Util.buildSendData(cmd, content);
        // 创建固定长度的发送缓冲区（64字节）
        byte[] bufferToSend = new byte[64];
        // 将构建的数据复制到发送缓冲区
        for (int i = 0; i < bytBuff.length; i++) {
            // buildSendData's result must fit in 64 bytes; the rest of the buffer stays zero, and
            // all 64 bytes are always sent.
            bufferToSend[i] = bytBuff[i];
        }

        // Read once into locals, so the null checks and the transfer use the same references even
        // if release clears the fields meanwhile.
        UsbDeviceConnection connection = mUsbDeviceConnection;
        UsbEndpoint epBukOut = mEpBukOut;
        // 检查USB连接状态
        if (connection == null) {
            Tools.loge("usbDeviceConnection is null");
            return;
        }
        // 检查USB端点
        if (epBukOut == null) {
            Tools.loge("epBukOut is null");
            return;
        }

        // 执行批量数据传输
        int result = connection.bulkTransfer(epBukOut, bufferToSend, bufferToSend.length, DEFAULT_TIMEOUT_MS);
        // The transfer result is only logged; a failed send is not retried.
        Tools.loge("send [" + result + "] cmd = " + hexCmd + ",content = " + Tools.bytes2hex(bufferToSend));
        Ucmm.getInstance().log("send [" + result + "] cmd = " + hexCmd + ",content = " + Tools.bytes2hex(bufferToSend));
    }

    /**
     * 延迟发送数据到USB设备
     *
     * @param cmd         命令码
     * @param content     发送的内容字节数组
     * @param delayMintue 延迟时间（毫秒）
     */
    public void sendDelay(byte cmd, byte[] content, int delayMintue) {
        // 检查处理器是否初始化
        if (sendHandler == null) {
            Tools.log("Handler is null");
            return;
        }
        // 创建消息数据包并设置命令码和内容
        Bundle data = new Bundle();
        data.putByte("cmd", cmd);
        data.putByteArray("content", content);
        // 创建消息并设置数据
        Message message = Message.obtain();
        // Must match the what checked in SendHandler.handleMessage, which ignores every other
        // value.
        message.what = 1;  // 设置消息类型标识
        // Messages with equal due times are handled in the order queued, one at a time on the send
        // thread.
        message.setData(data);

        // 延迟发送消息到处理器
        sendHandler.sendMessageDelayed(message, delayMintue);
    }

    /**
     * 释放资源，关闭Handler线程和释放引用
     * 应在不再需要工具类功能时调用此方法
     */
    public void release() {
        // 关闭发送处理器的线程
        if (sendHandler != null) {
            // quitSafely still delivers messages that are already due, but drops delayed ones
            // still pending, so queued sends can be lost.
            sendHandler.getLooper().quitSafely();
            sendHandler = null;
        }
        // 释放连接对象引用，避免内存泄漏
        mUsbDeviceConnection = null;
        mEpBukOut = null;
        mainHandler = null;
    }

    /**
     * 发送处理Handler
     */
    private final class SendHandler extends Handler {

        public SendHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Bundle data = msg.getData();
                if (data != null) {
                    byte cmd = data.getByte("cmd");
                    byte[] content = data.getByteArray("content");
                    sendImpl(cmd, content);
                } else {
                    Tools.log(" sen content is empty");
                }
            }
        }
    }
}
