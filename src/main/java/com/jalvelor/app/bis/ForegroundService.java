/*
 * Runs as a started service that keeps itself in the foreground and drives a repeating task on its
 * own thread. onCreate starts a HandlerThread and binds a ServiceHandler to its looper. Each
 * onStartCommand builds a notification through NotificationUtil, calls startForeground with it,
 * shows a toast and posts one message. Each handled message sleeps 3 s, logs and posts the next
 * one, so every start adds a chain that runs until onDestroy quits the looper.
 */
package com.jalvelor.app.bis;

import static com.jalvelor.app.bis.Tools.log;
import static java.lang.Thread.currentThread;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.jalvelor.app.R;
import com.jalvelor.app.activities.WelcomeActivity;
import com.jalvelor.app.utils.NotificationUtil;

public class ForegroundService extends Service {

    private Looper serviceLooper;
    private ServiceHandler serviceHandler;


    private static final int NOTIFICATION_ID = 1;

    /**
     * Starts at 100 and is post-incremented by startForegroundServiceFromForeground, so successive
     * calls post notifications 100, 101, 102 rather than replacing one.
     */
    int customNotificationId = 100;

    // Handler class to handle messages
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on ServiceThread, so the 3 s sleep never blocks the main thread. Sending a new
         * message re-queues this same work, and arg1 is never read. On interrupt it restores the
         * flag and sends nothing, which ends that chain.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                Thread.sleep(3000); // Simulating a background task
                log("ForegroundService "+"当前进程编号" + currentThread().getName() + " ·····正在处理任务");
                Message message = serviceHandler.obtainMessage();
                message.arg1 = 1;
                serviceHandler.sendMessage(message);
            } catch (InterruptedException e) {
                currentThread().interrupt();
            }
        }
    }

    @Override
    public void onCreate() {
        log("ForegroundService onCreate");
        // Initialize the handler thread and service looper
        HandlerThread thread = new HandlerThread("ServiceThread");
        thread.start();
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("ForegroundService onStartCommand");
        //通知工具类实例
        NotificationUtil notificationUtil=new NotificationUtil(this);
        //用于设置标题和文本内容
        String notificationTitle = "通知标题";
        String notificationContent = "通知内容";
        //用于设置通知的图标
        int smallIconResourceId = R.mipmap.lanucher_icon;
        //用于处理当用户点击通知时->要启动的 Activity
        PendingIntent pendingIntent;
        Intent mintent=new Intent(this,WelcomeActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent for
        // WelcomeActivity. FLAG_IMMUTABLE is required when targeting Android 12 or later.
        pendingIntent = PendingIntent.getActivity(this,0,mintent,
                PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        //用于设置通知的渠道
        NotificationCompat.Builder builder=notificationUtil.createNotificationBuilder(
                "your_custom_channel_id", "your_custom_channel_name");
        Notification notification=notificationUtil.createNotification(
                notificationTitle, notificationContent,
                smallIconResourceId, pendingIntent, builder);

        // If the service was started with startForegroundService, the system requires this call
        // within a few seconds. Id 100 makes each start replace the same notification.
        startForeground(100, notification);

        Toast.makeText(this, "service starting", Toast.LENGTH_SHORT).show();
        // Simulate a background task
        Message message = serviceHandler.obtainMessage();
        message.arg1 = startId;
        serviceHandler.sendMessage(message);

        //if return start_sticky,when system kill service,system will restart
        return START_STICKY;
    }
    /**
     * Posts or updates a notification with the current customNotificationId and then advances the
     * id. It uses the same channel and PendingIntent setup as onStartCommand.
     */
    private void startForegroundServiceFromForeground() {

        NotificationUtil notificationUtil=new NotificationUtil(this);

        String notificationTitle = "通知标题";
        String notificationContent = "通知内容"+customNotificationId;

        int smallIconResourceId = R.mipmap.lanucher_icon;

        PendingIntent pendingIntent;
        Intent intent=new Intent(this,WelcomeActivity.class);

        pendingIntent = PendingIntent.getActivity(this,0,intent,
                PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder=notificationUtil.createNotificationBuilder(
                "your_custom_channel_id", "your_custom_channel_name");

        // 发送或更新通知
        notificationUtil.sendOrUpdateNotification(
                notificationTitle, notificationContent,
                smallIconResourceId, pendingIntent, builder, customNotificationId++);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This is the service should not provide binding.
        return null;
    }

    @Override
    public void onDestroy() {
        // Quitting drops queued messages, which ends every chain. A message already in its sleep
        // still finishes, and its follow-up send to the quit looper is refused.
        serviceLooper.quit();
        super.onDestroy();
        log("ForegroundServiceonDestroy");
    }

    private void doBackgroundWork() {
    }
}
