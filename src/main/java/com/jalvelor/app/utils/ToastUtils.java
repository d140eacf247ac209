/*
 * Shows toast messages from any thread, using the application context returned by
 * Jalvelor.getInstance(). Most entry points run the display at once when already on the main
 * looper and otherwise post it to a main-looper Handler; showCustom always posts. Each display
 * helper cancels the shared mToast before creating and showing its replacement, so only the latest
 * toast is tracked. The variants cover plain text or resource ids, a centered text view built in
 * code, inflated layouts with an image or long text, and a caller-chosen position. A null context
 * makes every display path return without showing anything.
 */
package com.jalvelor.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Jalvelor;

import java.util.List;

public class ToastUtils {
    /**
     * The one toast shared by every display path; each path cancels it before assigning a new one,
     * and cancel() also resets it to null.
     */
    private static Toast mToast;
    /**
     * Bound to the main looper when the class loads, so a post from any thread runs on the UI
     * thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    // 常量定义
    private static final int TOAST_CORNER_RADIUS = 16; // 圆角半径
    private static final int TEXT_COLOR_WHITE = Color.parseColor("#FFFFFF"); // 字体颜色：白色
    private static final int BG_COLOR_BLACK = Color.parseColor("#CC000000"); // 背景颜色：黑色，透明度80%（#CC = 80%透明度）
    /**
     * Used as raw pixels on all four sides, not passed through dpToPx.
     */
    private static final int TOAST_PADDING = 20; // Toast内边距，单位px

    /**
     * 显示短Toast（字符串）
     *
     * @param msg 要显示的消息
     */
    public static void showShort(String msg) {
        // When called off the main thread the toast is posted, so it can appear after this call
        // has returned.
        show(msg, Toast.LENGTH_SHORT);
    }

    /**
     * 显示短Toast（资源ID）
     *
     * @param resId 字符串资源ID
     */
    public static void showShort(int resId) {
        // The resource-id path leaves the string lookup to Toast.makeText, which runs on the main
        // thread.
        show(resId, Toast.LENGTH_SHORT);
    }

    /**
     * 显示长Toast（字符串）
     *
     * @param msg 要显示的消息
     */
    public static void showLong(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }

    /**
     * 显示长Toast（资源ID）
     *
     * @param resId 字符串资源ID
     */
    public static void showLong(int resId) {
        show(resId, Toast.LENGTH_LONG);
    }

    /**
     * 显示居中的黑色背景Toast（短）
     *
     * @param msg 要显示的消息
     */
    public static void showCenterBlackShort(String msg) {
        // A null or empty message is dropped only later, in showCenterBlackInternal, after any
        // thread switch.
        showCenterBlack(msg, Toast.LENGTH_SHORT);
    }

    /**
     * 显示居中的黑色背景Toast（长）
     *
     * @param msg 要显示的消息
     */
    public static void showCenterBlackLong(String msg) {
        showCenterBlack(msg, Toast.LENGTH_LONG);
    }

    /**
     * Toast显示的通用方法
     *
     * @param msg      要显示的消息
     * @param duration Toast显示时长（Toast.LENGTH_SHORT 或 Toast.LENGTH_LONG）
     */
    private static void show(final String msg, final int duration) {
        // 判断当前线程是否为主线程
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 如果是主线程，直接显示
            showToast(msg, duration);
        } else {
            // 如果不是主线程，则在主线程中执行
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showToast(msg, duration);
                }
            });
        }
    }

    /**
     * Toast显示的通用方法（资源ID）
     *
     * @param resId    字符串资源ID
     * @param duration Toast显示时长（Toast.LENGTH_SHORT 或 Toast.LENGTH_LONG）
     */
    private static void show(final int resId, final int duration) {
        // 判断当前线程是否为主线程
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 如果是主线程，直接显示
            showToast(resId, duration);
        } else {
            // 如果不是主线程，则在主线程中执行
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showToast(resId, duration);
                }
            });
        }
    }

    /**
     * 显示居中的黑色背景Toast的通用方法
     *
     * @param msg      要显示的消息
     * @param duration Toast显示时长（Toast.LENGTH_SHORT 或 Toast.LENGTH_LONG）
     */
    private static void showCenterBlack(final String msg, final int duration) {
        // 判断当前线程是否为主线程
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 如果是主线程，直接显示
            showCenterBlackInternal(msg, duration);
        } else {
            // 如果不是主线程，则在主线程中执行
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showCenterBlackInternal(msg, duration);
                }
            });
        }
    }

    /**
     * 实际显示Toast的方法
     */
    private static void showToast(String msg, int duration) {
        // The context is fetched on each call rather than cached; until the application instance
        // exists, nothing is shown.
        Context context = Jalvelor.getInstance();
        if (context == null) {
            return; // 避免空指针异常
        }

        // Cancelling first makes a new message replace the visible one instead of queuing behind
        // it.
        if (mToast != null) {
            mToast.cancel(); // 取消已存在的Toast
        }
        mToast = Toast.makeText(context, msg, duration);
        mToast.show(); // 显示Toast
    }

    /**
     * 实际显示Toast的方法（资源ID）
     */
    private static void showToast(int resId, int duration) {
        Context context = Jalvelor.getInstance();
        if (context == null) {
            return; // 避免空指针异常
        }

        if (mToast != null) {
            mToast.cancel(); // 取消已存在的Toast
        }
        mToast = Toast.makeText(context, resId, duration);
        mToast.show(); // 显示Toast
    }

    /**
     * 实际显示居中的黑色背景Toast的方法
     */
    public static void showCenterBlackInternal(String msg, int duration) {
        Context context = Jalvelor.getInstance();
        // Unlike the other paths, this one also ignores a null or empty message, and it does no
        // thread switch of its own, so it depends on being reached through showCenterBlack or from
        // the main thread.
        if (context == null || msg == null || msg.isEmpty()) {
            return; // 避免空指针异常
        }

        if (mToast != null) {
            mToast.cancel(); // 取消已存在的Toast
        }

        mToast = new Toast(context);
        mToast.setDuration(duration);
        mToast.setGravity(Gravity.CENTER, 0, 0); // 居中显示

        LinearLayout layout = getLinearLayout(context);
        TextView textView = new TextView(context);
        // At density 2.0 the fixed 280 by 72 dp box becomes 560 by 144 pixels, whatever the
        // message length.
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                dpToPx(280), // 根据实际内容调整宽度
                dpToPx(72)   // 根据实际内容调整高度
        ));
        textView.setText(msg);
        textView.setTextColor(TEXT_COLOR_WHITE); // 白色文字
        textView.setTextSize(14); // 字体大小
        textView.setGravity(Gravity.CENTER); // 文字居中
        layout.addView(textView);

        mToast.setView(layout);
        mToast.show(); // 显示
    }

    /**
     * 将dp单位转换为像素
     *
     * @param dp 要转换的dp值
     * @return 转换后的像素值
     */
    private static int dpToPx(int dp) {
        // Multiplies by the screen density and rounds, e.g. 72 dp at density 1.5 gives 108 px.
        // getInstance() is not null-checked here, so callers must check the context first, as
        // showCenterBlackInternal does.
        return Math.round(dp * Jalvelor.getInstance().getResources().getDisplayMetrics().density);
    }

    /**
     * 创建LinearLayout用于Toast样式
     *
     * @param context 上下文
     * @return 构建好的LinearLayout
     */
    private static LinearLayout getLinearLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        // The height 72 is in pixels, while the text view placed inside is 72 dp tall.
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, // 自适应宽度，可根据需求调整
                72 // 设置高度
        ));


        //定义一个圆角矩形的xml文件
        layout.setBackgroundResource(R.drawable.list_dark_radius8_bg);
        layout.setPadding(TOAST_PADDING, TOAST_PADDING, TOAST_PADDING, TOAST_PADDING); // 设置内边距为20px
        return layout;
    }
    /**
     * 取消当前的Toast
     */
    public static void cancel() {
        // Runs with no thread switch; afterwards the next display path finds mToast null and skips
        // the cancel.
        if (mToast != null) {
            mToast.cancel(); // 取消Toast
            mToast = null; // 清空引用
        }
    }

    /**
     * 自定义Toast显示的方法
     *
     * @param msg      要显示的消息
     * @param duration Toast显示时长（Toast.LENGTH_SHORT 或 Toast.LENGTH_LONG）
     * @param gravity  Toast的位置
     * @param xOffset  Toast X轴的偏移量
     * @param yOffset  Toast Y轴的偏移量
     */
    public static void showCustom(final String msg, final int duration, final int gravity, final int xOffset, final int yOffset) {
        // Posts even from the main thread, so the toast shows on a later loop pass; the context
        // check also happens only then.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = Jalvelor.getInstance();
                if (context == null) {
                    return; // 避免空指针异常
                }

                if (mToast != null) {
                    mToast.cancel(); // 取消已存在的Toast
                }

                mToast = Toast.makeText(context, msg, duration);
                mToast.setGravity(gravity, xOffset, yOffset); // 设置Toast的位置
                mToast.show(); // 显示Toast
            }
        });
    }

    /**
     * 显示带图片和文本的Toast消息
     *
     * @param pic  图片资源ID
     * @param tips 提示文本
     * @param msg  主要信息文本
     */
    public static void showToastWithPic(int pic, String tips, String msg) {
        // The context is checked here and again in showToastWithPicInternal, because a posted call
        // runs later and the context is fetched afresh.
        Context context = Jalvelor.getInstance();
        if (context == null) {
            return; // 避免空指针异常
        }

        // 判断当前线程是否为主线程
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToastWithPicInternal(pic, tips, msg);
        } else {
            // 使用Handler在主线程中执行
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToastWithPicInternal(pic, tips, msg);
                }
            });
        }
    }

    /**
     * 实际显示带图片和文本的Toast消息的方法
     */
    private static void showToastWithPicInternal(int pic, String tips, String msg) {
        Context context = Jalvelor.getInstance();
        if (context == null) {
            return;
        }

        if (mToast != null) {
            mToast.cancel();
        }

        // The inflated layout must contain iv_mute, mute_tips and mute_Tx, or the setters below
        // throw NullPointerException.
        View layout = LayoutInflater.from(context).inflate(R.layout.mute_dialog, null);

        ImageView iv_mute = layout.findViewById(R.id.iv_mute);
        TextView mute_tips = layout.findViewById(R.id.mute_tips);
        TextView mute_text = layout.findViewById(R.id.mute_Tx);

        iv_mute.setImageResource(pic);
        mute_tips.setText(tips);
        mute_text.setText(msg);

        mToast = new Toast(context);
        mToast.setView(layout);
        // Duration and position are fixed here at short and top center; callers cannot change
        // them.
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        mToast.show();
    }

    /**
     * 显示长文本 Toast
     *
     * @param msg 要显示的文本
     */
    public static void showLongText(String msg) {
        Context context = Jalvelor.getInstance();
        if (context == null) {
            return; // 避免空指针异常
        }

        // 判断当前线程是否为主线程
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showLongTextInternal(msg);
        } else {
            // 使用Handler在主线程中执行
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showLongTextInternal(msg);
                }
            });
        }
    }

    /**
     * 实际显示长文本 Toast 的方法
     */
    private static void showLongTextInternal(String msg) {
        Context context = Jalvelor.getInstance();
        if (context == null) {
            return;
        }

        if (mToast != null) {
            mToast.cancel();
        }

        // copy_dialog must contain copy_tips; the message is then shown centered for the long
        // duration.
        View layout = LayoutInflater.from(context).inflate(R.layout.copy_dialog, null);
        TextView tv = layout.findViewById(R.id.copy_tips);
        tv.setText(msg);

        mToast = new Toast(context);
        mToast.setView(layout);
        mToast.setDuration(Toast.LENGTH_LONG);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

    /**
     * 统计列表中特定字符串的出现次数
     *
     * @param strings 字符串列表
     * @param target  要统计的目标字符串
     * @return 出现次数
     */
    public static int countString(List<String> strings, String target) {
        // A null list or target gives 0, and a null element never matches because equals is called
        // on target; ["a", null, "a"] with "a" gives 2.
        if (strings == null || target == null) {
            return 0;
        }
        int count = 0;
        for (String str : strings) {
            if (target.equals(str)) {
                count++;
            }
        }
        return count;
    }
}
