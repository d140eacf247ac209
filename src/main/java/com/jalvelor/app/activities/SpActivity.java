/*
 * Shows the connected and remembered devices as a list of cards and opens a device's own screen
 * when asked. AddDevicesItem rebuilds the whole list from the live entries in Ucmm and from the
 * persisted devicesList; TxPowerUpdate patches battery and state on cards already in the list.
 * Input arrives on one main-looper Handler: Ucmm data frames (what 0), a startup agreement check
 * (what 1), a self-repeating 0x17 query (what 2) and status from UsbCommunicationUtil (what
 * 100231). A broadcast receiver also feeds it. onResume installs the Ucmm listeners and hands the
 * handler to the USB utility, and onPause removes the data and log listeners again. The "agree"
 * preference controls the privacy dialog and whether device screens open on their own.
 */
package com.jalvelor.app.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.HttpUrlTools;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.Ucmr;
import com.jalvelor.app.bis.Util;
import com.jalvelor.app.listener.ChangeListener;
import com.jalvelor.app.listener.DataListener;
import com.jalvelor.app.listener.LogListener;
import com.jalvelor.app.project.d.activities.DActivity;
import com.jalvelor.app.project.p.activities.PActivity;
import com.jalvelor.app.utils.DhdCommonUtils;
import com.jalvelor.app.utils.LogUtils;
import com.jalvelor.app.utils.SharedPreferencesUtils;
import com.jalvelor.app.utils.StableStatusHandler;
import com.jalvelor.app.utils.UsbCommunicationUtil;
import com.jalvelor.app.utils.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pl.droidsonroids.gif.GifImageView;

public class SpActivity extends BActivity implements View.OnClickListener {
    RelativeLayout plug_RelativeLayout, AppLog_layout;
    LinearLayout listview_devices, devicesCounts_layout, log_layout;
    ScrollView devicesLayout;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only delivers while this
     * activity exists.
     */
    MsgBroadcastReceiver msgBroadcastReceiver;
    TextView devices_offline, devices_counts, connectTipsTV;
    /**
     * Preference key that records whether the privacy agreement was accepted. showDialog's buttons
     * write it; automatic navigation, the startup check and the onResume query all read it.
     */
    public static final String key = "agree";
    /**
     * Device keys remembered across sessions. It is replaced by each
     * DhdCommonUtils.manageDevicesList result and written back with SharedPreferencesUtils.putList
     * after rebuilds and deletions, so cards for unplugged devices can still be drawn.
     */
    List<String> devicesList;
    boolean ucd = false;
    /**
     * Counts re-sends of the 0x17 query in handler case 2 and is reset in onResume. With MIX_RETRY
     * at 5 and no reply, the query goes out for StateRetry values 0 to 5, which is six sends per
     * resume.
     */
    private int StateRetry = 0;
    private static final int MIX_RETRY = 5;

    /**
     * 防闪烁状态处理器
     */
    private StableStatusHandler stableHandler;

    /**
     * Shows a localized animated image chosen by language in onCreate; tapping it opens the user
     * service page.
     */
    private GifImageView service_center;
    /**
     * Last DM40 state from handler case 100231: 1 when a wire is connected, otherwise the first
     * value byte. updateDm40View copies it into the Ucmr and treats zero or negative values as
     * offline.
     */
    private int dm40TxStatus = 0;
    /**
     * Set when a 0x55 or 0x56 frame with command 0x17 arrives, which ends the retry loop in case
     * 2; cleared in onResume before a new loop starts.
     */
    private boolean isConnect = false;

    /**
     * 单例模式的USB通信工具类
     */
    private UsbCommunicationUtil usbCommSingleton;

    public void detached() {
        ucd = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.sp);
        plug_RelativeLayout = findViewById(R.id.waitting_layout);
        connectTipsTV = findViewById(R.id.connect_tips);
        listview_devices = findViewById(R.id.listview_devices);
        devicesCounts_layout = findViewById(R.id.devicesCounts_layout);
        devices_offline = findViewById(R.id.devices_offline);
        devices_counts = findViewById(R.id.devices_counts);
        devicesLayout = findViewById(R.id.devicesLayout);
        service_center = findViewById(R.id.service_center);
        log_layout = findViewById(R.id.log_layout);
        AppLog_layout = findViewById(R.id.AppLog_layout);

        // 初始化防闪烁状态处理器
        stableHandler = new StableStatusHandler(5);

        // All three clicks go through onClick at the end of the class, which tells them apart by
        // view id.
        findViewById(R.id.personal_center).setOnClickListener(this);
        findViewById(R.id.service_center).setOnClickListener(this);
        findViewById(R.id.jalvelorLogo).setOnClickListener(this);

        // 初始化USB通信单例实例
        usbCommSingleton = UsbCommunicationUtil.getInstance();

        // Only the language code is compared, so every Chinese locale variant gets the Chinese
        // image.
        boolean isZh = TextUtils.equals(Locale.getDefault().getLanguage(), "zh");

        if (isZh) {
            service_center.setImageResource(R.drawable.service_gif_cn);
        } else {
            service_center.setImageResource(R.drawable.service_gif_en);
        }

        // The three actions are handled in MsgBroadcastReceiver: USB attach sets ucd, a missing
        // agreement shows the dialog, and a state refresh patches the cards.
        msgBroadcastReceiver = new SpActivity.MsgBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("usb_connect_action");
        filter.addAction("permission_granted_and_no_agree");
        filter.addAction("tx_state_refresh"); // 更新Tx status
        // Android 13 起注册广播需指定导出标志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(msgBroadcastReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(msgBroadcastReceiver, filter);
        }

        //将所有数据清0
        SharedPreferencesUtils.ClearAll();

        // Read after the ClearAll call above, so it holds whatever getList returns once the store
        // is cleared. A null result becomes an empty list so later size and contains calls need no
        // null checks.
        devicesList = SharedPreferencesUtils.getList();

        if (devicesList == null) {
            devicesList = new ArrayList<>();
        }

        // The version check only runs in release builds.
        if (Jalvelor.isRelease) {
            ViewUtil.checkVersion(1);
        }

        // Message 1 runs 200 ms later and shows the privacy dialog if the agreement is not yet
        // stored and the Jalvelor status is not 1.
        handler.sendEmptyMessageDelayed(1, 200);

        // Foreground mode is only switched on once the agreement was accepted earlier.
        if (SharedPreferencesUtils.getBoolean(key)) {
            Jalvelor.getInstance().setForeground(true);
        }
    }

    /**
     * Rebuilds every card from scratch; the from argument is only logged to tell callers apart.
     * The first pass draws one card per live Ucmr and collects its key in tmpList. The second pass
     * adds a disabled card for each remembered name not in tmpList. Example: 2 live devices and 3
     * remembered names give devices_offline "2", devices_counts "3", two live cards and one greyed
     * card.
     */
    private void AddDevicesItem(int from) {
        LogUtils.d("AddDevicesItem from " + from);
        List<String> tmpList = new ArrayList<>();
        Ucmm ucmm = Ucmm.getInstance();
        int count = ucmm.size();

        // With nothing live and nothing remembered, only the plug-in placeholder shows. The old
        // children stay in listview_devices but are hidden.
        if (count == 0 && devicesList.isEmpty()) {
            plug_RelativeLayout.setVisibility(View.VISIBLE);
            devicesCounts_layout.setVisibility(View.GONE);
            devicesLayout.setVisibility(View.GONE);
            listview_devices.setVisibility(View.GONE);

            return;
        } else {
            plug_RelativeLayout.setVisibility(View.GONE);
            devicesCounts_layout.setVisibility(View.VISIBLE);
            devicesLayout.setVisibility(View.VISIBLE);
            listview_devices.setVisibility(View.VISIBLE);
            devices_offline.setText(count + "");
            devices_counts.setText(Math.max(devicesList.size(), count) + "");// 显示最大值
            listview_devices.removeAllViews();
        }

        for (int i = 0; i < count; i++) {
            Ucmr ucmr = ucmm.getUcmr(i);
            // A null entry gets no card and no tmpList key, so a remembered name for it is drawn
            // as disconnected in the second pass.
            if (ucmr == null) continue;

            View view = LayoutInflater.from(this).inflate(R.layout.devices_item, listview_devices, false);
            TextView devicesName = view.findViewById(R.id.devicesName);
            ImageView devicesIcon = view.findViewById(R.id.devicesIcon);
            Button set_up = view.findViewById(R.id.set_up);


            // The branches below are tried in order. A P-series code wins over any product ID
            // match, and IDs 1041, 1047 and 1053 are caught before the range test further down.
            int productID = ucmr.getProductID();

            // True only for the four P-series codes; their card key is then the trimmed display
            // name instead of getDe.
            boolean isName = false;
            // An entry with no name skips the whole card through the final else continue, so it is
            // neither shown nor added to tmpList.
            if (ucmr.getName() != null) {
                String deviceName = ucmr.getName().trim();
                devicesName.setText(deviceName);
                //P系列处理
                if (TextUtils.equals(ucmr.getDe(), "P0KT01") || TextUtils.equals(ucmr.getDe(), "P0KT02") || TextUtils.equals(ucmr.getDe(), "P0KT06") || TextUtils.equals(ucmr.getDe(), "P0KT05")) {
                    DhdCommonUtils.setDeviceIcon(devicesIcon, deviceName);
                    isName = true;
                } else if (productID == 1041) {
                    DhdCommonUtils.setDeviceIcon(devicesIcon, productID);
                } else if (productID == 1047) {
                    DhdCommonUtils.setDeviceIcon(devicesIcon, productID);
                } else if (DhdCommonUtils.getDm40Ids().containsKey(productID)) {
                    updateDm40View(ucmr, view, set_up, productID);
                    DhdCommonUtils.setDeviceIcon(devicesIcon, productID);
                } else if (productID == 1053) {
                    DhdCommonUtils.setDeviceIcon(devicesIcon, productID);
                } else {
                    // Only codes CODE5, CODE6 and CODE7, or product IDs 1038 to 1040 and 1044 to
                    // 1052, get the progress layout. Any other ID reaching here keeps the layout's
                    // default icon.
                    if (TextUtils.equals(ucmr.getDe(), Ucmm.CODE5) || TextUtils.equals(ucmr.getDe(), Ucmm.CODE6) || TextUtils.equals(ucmr.getDe(), Ucmm.CODE7) || (productID >= 1038 && productID < 1041) || (productID >= 1044 && productID < 1053)) {
                        View devices_list_progress = view.findViewById(R.id.progress_layout);
                        View devices_list_connect = view.findViewById(R.id.no_connceted_layout);
                        devices_list_progress.setVisibility(View.VISIBLE);
                        devices_list_connect.setVisibility(View.GONE);
                        LinearLayout mic1_layout = view.findViewById(R.id.mic1_layout);
                        LinearLayout mic2_layout = view.findViewById(R.id.mic2_layout);
                        LinearLayout rx_layout = view.findViewById(R.id.rx_layout);

                        ProgressBar progressBarMic1 = view.findViewById(R.id.progressbar_Mic1);
                        ProgressBar progressBarMic2 = view.findViewById(R.id.progressbar_Mic2);
                        ProgressBar progressBarRx = view.findViewById(R.id.progressbar_rx);
                        TextView mic1_progressValue = view.findViewById(R.id.mic1_progressValue);
                        TextView mic2_progressValue = view.findViewById(R.id.mic2_progressValue);
                        TextView rx_progressValue = view.findViewById(R.id.rx_progressValue);

                        // The low-battery threshold is 10 percent, raised to 20 for Mic1 in states
                        // 4, 6 and 8 and for Mic2 in states 5, 6 and 7 within those ID ranges.
                        // Example: state 6 with 15 percent is 15 ≤ 20, so the low style; state 1
                        // with 15 percent is 15 > 10, so the normal style.
                        int mic1Size = 10, mic2Size = 10;
                        if (productID >= 1038 && productID < 1041 || productID >= 1044 && productID < 1053) {
                            mic1Size = ucmr.getTxState() == 4 || ucmr.getTxState() == 6 || ucmr.getTxState() == 8 ? 20 : 10;
                            mic2Size = ucmr.getTxState() == 5 || ucmr.getTxState() == 6 || ucmr.getTxState() == 7 ? 20 : 10;
                        }

                        if (ucmr.getTx1power() <= mic1Size) {
                            progressBarMic1.setProgressDrawable(getDrawable(R.drawable.progressbar_bg_low)); // 设置低电量样式
                        } else {
                            progressBarMic1.setProgressDrawable(getDrawable(R.drawable.progressbar_bg)); // 恢复正常
                        }
                        if (ucmr.getTx2power() <= mic2Size) {
                            progressBarMic2.setProgressDrawable(getDrawable(R.drawable.progressbar_bg_low)); // 设置低电量样式
                        } else {
                            progressBarMic2.setProgressDrawable(getDrawable(R.drawable.progressbar_bg)); // 恢复正常
                        }

                        // States 1 and 4 show only Mic1 and states 2 and 5 only Mic2. States 3, 6,
                        // 7 and 8 show both, and anything else counts as offline.
                        if (1 == ucmr.getTxState() || 4 == ucmr.getTxState()) {//Mic1
                            progressBarMic1.setProgress(ucmr.getTx1power());
                            mic1_progressValue.setText(ucmr.getTx1power() + "%");
                            progressBarMic2.setProgress(0);
                            mic2_progressValue.setText(R.string.Offline);
                        } else if (2 == ucmr.getTxState() || 5 == ucmr.getTxState()) {//Mic2
                            progressBarMic1.setProgress(0);
                            mic1_progressValue.setText(R.string.Offline);
                            progressBarMic2.setProgress(ucmr.getTx2power());
                            mic2_progressValue.setText(ucmr.getTx2power() + "%");
                        } else if (3 == ucmr.getTxState() || 6 == ucmr.getTxState() || 7 == ucmr.getTxState() || 8 == ucmr.getTxState()) {//Mic1/Mic2
                            progressBarMic1.setProgress(ucmr.getTx1power());
                            mic1_progressValue.setText(ucmr.getTx1power() + "%");
                            progressBarMic2.setProgress(ucmr.getTx2power());
                            mic2_progressValue.setText(ucmr.getTx2power() + "%");
                        } else {//Offline
                            // For 1048 and 1049 an offline state leaves the bars at their layout
                            // defaults and set_up enabled.
                            if (productID != 1049 && productID != 1048) {
                                progressBarMic1.setProgress(0);
                                mic1_progressValue.setText(R.string.Offline);
                                progressBarMic2.setProgress(0);
                                mic2_progressValue.setText(R.string.Offline);

                                set_up.setEnabled(false);
                                LogUtils.d("set_up 1");
                            }
                        }

                        // The other devices take their layout state from getTxState when it is
                        // positive and otherwise from the saved style. A transmitter that is off
                        // therefore keeps the last single or combined layout it had.
                        if (TextUtils.equals(ucmr.getDe(), Ucmm.CODE5) || TextUtils.equals(ucmr.getDe(), Ucmm.CODE6) || TextUtils.equals(ucmr.getDe(), Ucmm.CODE7)) {
                            DhdCommonUtils.setDeviceIcon(devicesIcon, productID);
                        } else {
                            int state = 0; // 默认的tmpState为0
                            if (ucmr.getTxState() > 0) {
                                state = ucmr.getTxState();
                            } else {
                                state = ucmr.getSaveDeviceStyle();
                            }
                            // 单个Mic
                            if (1 == state || 4 == state) {
                                mic2_layout.setVisibility(View.GONE);
                                TextView mic1_name = view.findViewById(R.id.mic1_name);
                                mic1_name.setText("Mic");
                            } else if (2 == state || 5 == state) {
                                mic1_layout.setVisibility(View.GONE);
                                TextView mic2_name = view.findViewById(R.id.mic2_name);
                                mic2_name.setText("Mic");
                            }
                            // 针对组合模式
                            if (7 == state || 6 == state || 8 == state) {
                                devicesIcon.setVisibility(View.GONE);

                                View layout_group = view.findViewById(R.id.group_layout);
                                layout_group.setVisibility(View.VISIBLE);

                                ImageView deviceIcon_group1 = view.findViewById(R.id.deviceIcon_group1);
                                ImageView deviceIcon_group2 = view.findViewById(R.id.deviceIcon_group2);

                                String[] names = ucmr.getDe().split("/");
                                if (names.length != 2) continue;

                                // State 6 picks both icons by name. State 7 uses the product ID
                                // for the first icon and the name for the second, and state 8 does
                                // the reverse.
                                if (6 == state) {
                                    DhdCommonUtils.setDeviceIcon(deviceIcon_group1, names[0]);
                                    DhdCommonUtils.setDeviceIcon(deviceIcon_group2, names[1]);
                                } else if (7 == state) {
                                    DhdCommonUtils.setDeviceIcon(deviceIcon_group1, productID);
                                    DhdCommonUtils.setDeviceIcon(deviceIcon_group2, names[1]);
                                } else {
                                    DhdCommonUtils.setDeviceIcon(deviceIcon_group1, names[0]);
                                    DhdCommonUtils.setDeviceIcon(deviceIcon_group2, productID);
                                }
                            }

                            // Worked out the same way as state above, from the live state or else
                            // the saved style.
                            int tmpState = 0;

                            if (ucmr.getTxState() > 0) {
                                tmpState = ucmr.getTxState();
                            } else {
                                tmpState = ucmr.getSaveDeviceStyle();
                            }

                            // Only 1040, 1046 and 1052 show a receiver battery row, which uses the
                            // fixed 10 percent low threshold.
                            if (productID == 1040 || productID == 1046 || productID == 1052) {
                                rx_layout.setVisibility(View.VISIBLE);
                                if (ucmr.getRxPower() <= 10) {
                                    progressBarRx.setProgressDrawable(getDrawable(R.drawable.progressbar_bg_low));
                                } else {
                                    progressBarRx.setProgressDrawable(getDrawable(R.drawable.progressbar_bg));
                                }
                                progressBarRx.setProgress(ucmr.getRxPower());
                                rx_progressValue.setText(ucmr.getRxPower() + "%");
                            }

                            // Any known layout removes the mic margins and centres the columns.
                            // The receiver column gets weight 1 and, only in state 3, a -10 left
                            // margin so the three columns sit closer.
                            if (tmpState != 0) {
                                ViewGroup.MarginLayoutParams layoutParamsMic1 = (ViewGroup.MarginLayoutParams) mic1_layout.getLayoutParams();
                                layoutParamsMic1.setMargins(0, 0, 0, 0); // 设置边距为左上右下的值
                                mic1_layout.setLayoutParams(layoutParamsMic1);
                                mic1_layout.setGravity(Gravity.CENTER);

                                ViewGroup.MarginLayoutParams layoutParamsMic2 = (ViewGroup.MarginLayoutParams) mic2_layout.getLayoutParams();
                                layoutParamsMic2.setMargins(0, 0, 0, 0); // 设置边距为左上右下的值
                                mic2_layout.setLayoutParams(layoutParamsMic2);
                                mic2_layout.setGravity(Gravity.CENTER);

                                // 获取LinearLayout的LayoutParams
                                LinearLayout.LayoutParams layoutParamsRx = (LinearLayout.LayoutParams) rx_layout.getLayoutParams();
                                // 设置权重为1
                                layoutParamsRx.weight = 1;

                                int negativeMargin = tmpState == 3 ? -10 : 0;
                                // 设置边距
                                layoutParamsRx.setMargins(negativeMargin, 0, 0, 0);
                                // 应用新的LayoutParams到LinearLayout
                                rx_layout.setLayoutParams(layoutParamsRx);
                                rx_layout.setGravity(Gravity.CENTER);
                            }
                            // States 0 to 3 take the icon from the product ID and states 4 and 5
                            // from the device name. States 6 to 8 already set the two group icons
                            // above.
                            if (1 == tmpState || 2 == tmpState || 3 == tmpState || tmpState == 0) {
                                DhdCommonUtils.setDeviceIcon(devicesIcon, productID);
                            } else if (4 == tmpState || 5 == tmpState) {
                                if (ucmr.getName() != null) {
                                    DhdCommonUtils.setDeviceIcon(devicesIcon, ucmr.getName());
                                } else continue;
                            }
                        }
                    }
                }
            } else continue;
            // This key is what the second pass compares against remembered names, so it must match
            // the form manageDevicesList stores below.
            tmpList.add(isName ? devicesName.getText().toString() : ucmr.getDe());
            Tools.loge("name==" + ucmr.getDe() + "----tmpList=" + tmpList);

            // The false flag marks an add, as opposed to the true flag passed when deleting; the
            // merged list replaces devicesList.
            devicesList = DhdCommonUtils.manageDevicesList(devicesList, false, productID, isName ? devicesName.getText().toString() : ucmr.getDe());
            // Opens the device screen by itself 500 ms after drawing, once per product ID. It
            // stays quiet if tipsList already holds the ID, the agreement is missing, a dialog is
            // flagged in isHasDialog, or the state-zero block applies. Adding the ID to tipsList
            // stops every later rebuild from reopening it until the ID is removed again.
            set_up.postDelayed(() -> {
                if (Jalvelor.getInstance().tipsList.contains(productID) || !SharedPreferencesUtils.getBoolean(key)
                        || Jalvelor.getInstance().isHasDialog || (DhdCommonUtils.shouldBlockWhenTxStateZero(ucmr, productID) && ucmr.getTxState() == 0)) {
                    return;
                }

                Jalvelor.getInstance().ccActivity(1);
                Jalvelor.getInstance().tipsList.add(productID);
                Tools.logd("tipsList 1 add==" + productID);
                GotoActivity(ucmr.getDe());
            }, 500);
            // A manual tap opens the screen with none of the checks used for the automatic
            // opening.
            set_up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GotoActivity(ucmr.getDe());
                }
            });

            ImageButton devices_delete = view.findViewById(R.id.devices_delete);
            // Final copies so the delete callbacks can use the flag and name as they were when
            // this card was built.
            boolean finalIsName = isName;
            String name = devicesName.getText().toString();
            devices_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View deleteView) {
                    Dialog dialog = new Dialog(SpActivity.this, R.style.BottomSheetDialog);
                    // Confirming removes the live entry by product ID and drops its key from
                    // devicesList. It then removes only this card and stores the list, without a
                    // full rebuild.
                    Jalvelor.getInstance().showConfirmTipsDialog(dialog, R.string.Delete_Confirmation_title, R.string.Delete_Confirmation_tips, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Ucmm.getInstance().remove(productID);//参数这个 ucmr.getProductID()
                            devicesList = DhdCommonUtils.manageDevicesList(devicesList, true, productID, finalIsName ? name : ucmr.getDe());
                            listview_devices.removeView(view);
                            dialog.dismiss();
                            SharedPreferencesUtils.putList(devicesList);
                        }
                    });
                }
            });
            listview_devices.addView(view);
        }


        // Second pass: a remembered name with a "_Lightning" or "_Camera" suffix is compared
        // without it. Only the first of the two suffixes found is stripped. Example: remembered
        // "X_Camera" with live key "X" adds no extra card, while remembered "Y" with no live Y
        // adds a greyed card.
        for (int j = 0; j < devicesList.size(); j++) {
            if (devicesList.get(j) != null) {
                String tmpName = devicesList.get(j);
                String showName = tmpName;
                if (tmpName != null) {
                    if (tmpName.contains("_Lightning")) {
                        showName = tmpName.replace("_Lightning", "");
                    } else if (tmpName.contains("_Camera")) {
                        showName = tmpName.replace("_Camera", "");
                    }
                }

                if (!devicesList.get(j).isEmpty()) {
                    //不在设备列表中的
                    if (!tmpList.contains(showName)) {
                        String finalTmpname = devicesList.get(j);
                        if (finalTmpname == null) continue;
                        View view = LayoutInflater.from(this).inflate(R.layout.devices_item, listview_devices, false);
                        TextView devicesName = view.findViewById(R.id.devicesName);
                        //将连接状态 设置为No Connect
                        TextView devices_connect_state = view.findViewById(R.id.connect_state);
                        devices_connect_state.setText(R.string.No_connect);
                        ImageView device_connect_icon = view.findViewById(R.id.connect_icon);
                        device_connect_icon.setEnabled(false);

                        ImageView devicesIcon = view.findViewById(R.id.devicesIcon);
                        //根据名称后缀选择图标
                        int icon_device = R.drawable.device2_icon;

                        if (finalTmpname.contains("_Lightning")) {
                            icon_device = R.drawable.device2_icon_lightning;
                        } else if (finalTmpname.contains("_Camera")) {
                            icon_device = R.drawable.device2_icon_camera;
                        }

                        // Combined-mode codes are drawn with two icons split on "/". A part equal
                        // to CODE9, CODE14 or CODE18 gets that device's own icon and the other
                        // part gets the suffix icon. If the split does not give two parts, the
                        // group layout shows with no images set.
                        if (TextUtils.equals(showName, Ucmm.CODE8)) {
                            devicesIcon.setImageResource(icon_device);
                        } else if (TextUtils.equals(showName, Ucmm.CODE10) || TextUtils.equals(showName, Ucmm.CODE11) || TextUtils.equals(showName, Ucmm.CODE12) ||
                                TextUtils.equals(showName, Ucmm.CODE15) || TextUtils.equals(showName, Ucmm.CODE16) || TextUtils.equals(showName, Ucmm.CODE17) ||
                                TextUtils.equals(showName, Ucmm.CODE19) || TextUtils.equals(showName, Ucmm.CODE20) || TextUtils.equals(showName, Ucmm.CODE21)) {
                            devicesIcon.setVisibility(View.GONE);

                            View layout_group = view.findViewById(R.id.group_layout);
                            layout_group.setVisibility(View.VISIBLE);

                            ImageView deviceIcon_group1 = view.findViewById(R.id.deviceIcon_group1);
                            ImageView deviceIcon_group2 = view.findViewById(R.id.deviceIcon_group2);
                            if (showName == null) continue;
                            String[] names = showName.split("/");

                            if (names.length == 2) {
                                if (showName.contains(Ucmm.CODE9)) {
                                    deviceIcon_group1.setImageResource(TextUtils.equals(names[0], Ucmm.CODE9) ? R.drawable.device1_icon : icon_device);
                                    deviceIcon_group2.setImageResource(TextUtils.equals(names[1], Ucmm.CODE9) ? R.drawable.device1_icon : icon_device);
                                } else if (showName.contains(Ucmm.CODE14)) {
                                    deviceIcon_group1.setImageResource(TextUtils.equals(names[0], Ucmm.CODE14) ? R.drawable.pd100w_icon : icon_device);
                                    deviceIcon_group2.setImageResource(TextUtils.equals(names[1], Ucmm.CODE14) ? R.drawable.pd100w_icon : icon_device);
                                } else if (showName.contains(Ucmm.CODE18)) {
                                    deviceIcon_group1.setImageResource(TextUtils.equals(names[0], Ucmm.CODE18) ? R.drawable.dgm20w_icon : icon_device);
                                    deviceIcon_group2.setImageResource(TextUtils.equals(names[1], Ucmm.CODE18) ? R.drawable.dgm20w_icon : icon_device);
                                }
                            }
                        } else {
                            DhdCommonUtils.setDeviceIcon(devicesIcon, finalTmpname);
                        }

                        // Combined codes are shown under a shorter label: CODE12 as CODE9, CODE17
                        // as CODE14, CODE21 as CODE18, and the six remaining combined codes as
                        // CODE13. TxPowerUpdate later finds these cards by that label.
                        if (TextUtils.equals(showName, Ucmm.CODE12)) {
                            devicesName.setText(Ucmm.CODE9);
                        } else if (TextUtils.equals(showName, Ucmm.CODE17)) {
                            devicesName.setText(Ucmm.CODE14);
                        } else if (TextUtils.equals(showName, Ucmm.CODE21)) {
                            devicesName.setText(Ucmm.CODE18);
                        } else if (TextUtils.equals(showName, Ucmm.CODE10) || TextUtils.equals(showName, Ucmm.CODE11) || TextUtils.equals(showName, Ucmm.CODE15) || TextUtils.equals(showName, Ucmm.CODE16) || TextUtils.equals(showName, Ucmm.CODE19) || TextUtils.equals(showName, Ucmm.CODE20)) {
                            devicesName.setText(Ucmm.CODE13);
                        } else {
                            devicesName.setText(showName);
                        }

                        // With no live device behind this card there is nothing to configure, so
                        // set_up stays disabled.
                        Button set_up = view.findViewById(R.id.set_up);
                        set_up.setEnabled(false);

                        ImageButton devices_delete = view.findViewById(R.id.devices_delete);
                        devices_delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View deleteView) {
                                Dialog dialog = new Dialog(SpActivity.this, R.style.BottomSheetDialog);
                                Jalvelor.getInstance().showConfirmTipsDialog(dialog, R.string.Delete_Confirmation_title, R.string.Delete_Confirmation_tips, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The full stored name, suffix included, is removed before
                                        // the rebuild, so AddDevicesItem(2) draws from the
                                        // shortened list. The list is written back after the
                                        // dialog closes.
                                        devicesList.remove(finalTmpname);
                                        listview_devices.removeView(view);
                                        AddDevicesItem(2);
                                        dialog.dismiss();
                                        SharedPreferencesUtils.putList(devicesList);
                                    }
                                });
                            }
                        });
                        listview_devices.addView(view);
                    }
                }
                // Written once for each non-null entry, so an empty remembered list is not written
                // in this pass.
                SharedPreferencesUtils.putList(devicesList);

            }
        }

    }

    /**
     * 更新 dm40 类设备的连接状态和电量显示
     */
    private void updateDm40View(Ucmr ucmr, View view, Button set_up, int productID) {
        LogUtils.d("dm40TxStatus=" + dm40TxStatus + "  power=" + usbCommSingleton.getPower());
        if (ucmr != null) {
            ucmr.setTxState(dm40TxStatus);
        }
        TextView mic1_name = view.findViewById(R.id.mic1_name);
        TextView mic1_progressValue = view.findViewById(R.id.mic1_progressValue);
        RelativeLayout no_conncet = view.findViewById(R.id.no_connceted_layout);
        LinearLayout progress_layout = view.findViewById(R.id.progress_layout);
        LinearLayout mic1_layout = view.findViewById(R.id.mic1_layout);
        LinearLayout mic2_layout = view.findViewById(R.id.mic2_layout);
        LinearLayout power_layout = view.findViewById(R.id.dm40PowerLayout);
        ProgressBar progressBar = view.findViewById(R.id.proPower);
        TextView tvDesc = view.findViewById(R.id.tvDesc);

        if (dm40TxStatus <= 0) {
            mic1_name.setText("Mic");
            mic1_progressValue.setText(R.string.Offline);
            set_up.setEnabled(false);
            no_conncet.setVisibility(View.GONE);
            mic2_layout.setVisibility(View.GONE);
            progress_layout.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams layoutParamsMic1 = (ViewGroup.MarginLayoutParams) mic1_layout.getLayoutParams();
            layoutParamsMic1.setMargins(0, 0, 0, 0);
            mic1_layout.setLayoutParams(layoutParamsMic1);
            mic1_layout.setGravity(Gravity.CENTER);
            power_layout.setVisibility(View.GONE);
            Jalvelor.getInstance().tipsList.clear();
        } else {
            set_up.setEnabled(true);
            no_conncet.setVisibility(View.GONE);
            progress_layout.setVisibility(View.GONE);
            int power = usbCommSingleton.getPower();
            power_layout.setVisibility(View.VISIBLE);
            progressBar.setProgress(power);
            tvDesc.setText(power + "%");
            if (power <= 20) {
                progressBar.setProgressDrawable(getDrawable(R.drawable.progressbar_bg_low)); // 设置低电量样式
            } else {
                progressBar.setProgressDrawable(getDrawable(R.drawable.progressbar_bg)); // 恢复正常
            }
        }

        // For these three product IDs a positive status again enables set_up and stores the status
        // in the Ucmr.
        if (productID == 1056 || productID == 1057 || productID == 1042) {
            if (dm40TxStatus > 0) {
                set_up.setEnabled(true);
                ucmr.setTxState(dm40TxStatus);
            }
        }
    }

    /**
     * Updates existing cards in place instead of rebuilding. A card is only handled if its
     * displayed name is one of the listed codes, so P-series cards and cards with other names are
     * left unchanged. Each handled card is bound to a live Ucmr, then its receiver row, offline
     * state, automatic opening and mic bars are refreshed.
     */
    private void TxPowerUpdate() {
        for (int x = 0; x < listview_devices.getChildCount(); x++) {
            View view = listview_devices.getChildAt(x);
            LinearLayout progress_layout = view.findViewById(R.id.progress_layout);

            TextView devicesName = view.findViewById(R.id.devicesName);
            String showDe = devicesName.getText().toString();

            if (showDe.isEmpty() || !(TextUtils.equals(showDe, Ucmm.CODE5) || TextUtils.equals(showDe, Ucmm.CODE7) || TextUtils.equals(showDe, Ucmm.CODE6) || TextUtils.equals(showDe, Ucmm.CODE8) || TextUtils.equals(showDe, Ucmm.CODE9) || TextUtils.equals(showDe, Ucmm.CODE13) || TextUtils.equals(showDe, Ucmm.CODE14) || TextUtils.equals(showDe, Ucmm.CODE18) || TextUtils.equals(showDe, Ucmm.CODE22))) {
                continue;
            }
            ProgressBar progressBarMic1 = view.findViewById(R.id.progressbar_Mic1);
            ProgressBar progressBarMic2 = view.findViewById(R.id.progressbar_Mic2);
            ProgressBar progressBarRx = view.findViewById(R.id.progressbar_rx);
            TextView mic1_progressValue = view.findViewById(R.id.mic1_progressValue);
            TextView mic2_progressValue = view.findViewById(R.id.mic2_progressValue);
            TextView rx_progressValue = view.findViewById(R.id.rx_progressValue);
            Button set_up = view.findViewById(R.id.set_up);//设置
            RelativeLayout no_conncet = view.findViewById(R.id.no_connceted_layout);
            TextView devices_connect_state = view.findViewById(R.id.connect_state);
            ImageView device_connect_icon = view.findViewById(R.id.connect_icon);
            Ucmr ucmr = null;
            // Cards showing these labels are bound by product ID: the first live Ucmr from 1038 up
            // to 1053, skipping 1048 and 1049. Example: with 1040 and 1045 both live, the card
            // follows 1040.
            HashSet<String> solidificationPIDs = new HashSet<>(Arrays.asList(Ucmm.CODE8, Ucmm.CODE9, Ucmm.CODE13, Ucmm.CODE14, Ucmm.CODE18));
            if (solidificationPIDs.contains(showDe)) {
                for (int z = 1038; z <= 1053; z++) {
                    if (z == 1048 || z == 1049) continue;
                    ucmr = Ucmm.getInstance().getUcmrOfPID(z);
                    if (ucmr != null) break;
                }
            } else {
                ucmr = Ucmm.getInstance().getUcmr(showDe);
            }
            // No live device: the card switches to the "No connect" layout with set_up disabled.
            if (ucmr == null) {
                devices_connect_state.setText(R.string.No_connect);
                device_connect_icon.setEnabled(false);
                no_conncet.setVisibility(View.VISIBLE);
                progress_layout.setVisibility(View.GONE);
                set_up.setEnabled(false);
                LogUtils.d("set_up 2");
                continue;
            }

            // 1027, 1040, 1046 and 1052 also refresh the receiver row. 1041, 1047 and 1053 leave
            // the card exactly as it was.
            if (ucmr.getProductID() == 1027 || ucmr.getProductID() == 1040 || ucmr.getProductID() == 1046 || ucmr.getProductID() == 1052) {
                View devices_list_rx = view.findViewById(R.id.rx_layout);
                devices_list_rx.setVisibility(View.VISIBLE);
                if (ucmr.getRxPower() <= 10) {
                    progressBarRx.setProgressDrawable(getDrawable(R.drawable.progressbar_bg_low));
                } else {
                    progressBarRx.setProgressDrawable(getDrawable(R.drawable.progressbar_bg));
                }
                progressBarRx.setProgress(ucmr.getRxPower());
                rx_progressValue.setText(ucmr.getRxPower() + "%");
            } else if (ucmr.getProductID() == 1041 || ucmr.getProductID() == 1047 || ucmr.getProductID() == 1053) {
                continue;
            }

            // A state of zero or less marks the transmitter offline and takes the product out of
            // tipsList, so the device screen opens on its own again the next time it comes back.
            if (ucmr.getTxState() <= 0) {
                //移除tipList 不再弹窗
                if (Jalvelor.getInstance().tipsList.contains(ucmr.getProductID())) {
                    // Removal goes by the position found with indexOf, so the int overload of
                    // remove receives a list index rather than the product ID.
                    int index = Jalvelor.getInstance().tipsList.indexOf(ucmr.getProductID());
                    Tools.logd("tipsList remove==" + ucmr.getProductID());
                    Jalvelor.getInstance().tipsList.remove(index);
                    Tools.logd("tipsList success==" + ucmr.getProductID());
                }
                progressBarMic1.setProgress(0);
                mic1_progressValue.setText(R.string.Offline);
                progressBarMic2.setProgress(0);
                mic2_progressValue.setText(R.string.Offline);
                no_conncet.setVisibility(View.GONE);
                progress_layout.setVisibility(View.VISIBLE);
                set_up.setEnabled(false);
                LogUtils.d("set_up 3");
                continue;
            }

            Ucmr finalUcmr = ucmr;
            // Same automatic opening as in AddDevicesItem, but without the state-zero check, since
            // states of zero or less have already left the loop above.
            set_up.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //避免弹窗重复显示
                    if (Jalvelor.getInstance().tipsList.contains(finalUcmr.getProductID()) || !SharedPreferencesUtils.getBoolean(key) || Jalvelor.getInstance().isHasDialog) {
                        return;
                    }
                    Jalvelor.getInstance().ccActivity(1);
                    Tools.logd("tipsList add==" + finalUcmr.getProductID() + "----=" + finalUcmr.getDe());
                    Jalvelor.getInstance().tipsList.add(finalUcmr.getProductID());
                    GotoActivity(finalUcmr.getDe());
                }
            }, 500);

            no_conncet.setVisibility(View.GONE);
            progress_layout.setVisibility(View.VISIBLE);

            Ucmr tmpUcmr = ucmr;
            set_up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GotoActivity(tmpUcmr.getDe());
                }
            });


            // Same thresholds as in AddDevicesItem: 20 percent for the mic the current combined
            // state names, 10 otherwise.
            int mic1Size = 10, mic2Size = 10;
            if (ucmr.getProductID() >= 1038 && ucmr.getProductID() < 1041 || ucmr.getProductID() >= 1044 && ucmr.getProductID() < 1053) {
                mic1Size = ucmr.getTxState() == 4 || ucmr.getTxState() == 6 || ucmr.getTxState() == 8 ? 20 : 10;
                mic2Size = ucmr.getTxState() == 5 || ucmr.getTxState() == 6 || ucmr.getTxState() == 7 ? 20 : 10;
            }

            if (ucmr.getTx1power() <= mic1Size) {
                progressBarMic1.setProgressDrawable(getDrawable(R.drawable.progressbar_bg_low)); // 设置低电量样式
            } else {
                progressBarMic1.setProgressDrawable(getDrawable(R.drawable.progressbar_bg)); // 恢复正常
            }
            if (ucmr.getTx2power() <= mic2Size) {
                progressBarMic2.setProgressDrawable(getDrawable(R.drawable.progressbar_bg_low)); // 设置低电量样式
            } else {
                progressBarMic2.setProgressDrawable(getDrawable(R.drawable.progressbar_bg)); // 恢复正常
            }

            // Positive states outside 1 to 8 match no branch and leave the bars and set_up as they
            // were.
            if (ucmr.getTxState() == 0) {
                devices_connect_state.setText(R.string.No_connect);
                device_connect_icon.setEnabled(false);
                set_up.setEnabled(false);
            } else {
                if (1 == ucmr.getTxState() || 4 == ucmr.getTxState()) {//Mic1
                    progressBarMic1.setProgress(ucmr.getTx1power());
                    mic1_progressValue.setText(ucmr.getTx1power() + "%");
                    progressBarMic2.setProgress(0);
                    mic2_progressValue.setText(R.string.Offline);
                    set_up.setEnabled(true);
                } else if (2 == ucmr.getTxState() || 5 == ucmr.getTxState()) {//Mic2
                    progressBarMic1.setProgress(0);
                    mic1_progressValue.setText(R.string.Offline);
                    progressBarMic2.setProgress(ucmr.getTx2power());
                    mic2_progressValue.setText(ucmr.getTx2power() + "%");
                    set_up.setEnabled(true);
                } else if (3 == ucmr.getTxState() || 6 == ucmr.getTxState() || 7 == ucmr.getTxState() || 8 == ucmr.getTxState()) {//Mic1/Mic2
                    progressBarMic1.setProgress(ucmr.getTx1power());
                    mic1_progressValue.setText(ucmr.getTx1power() + "%");
                    progressBarMic2.setProgress(ucmr.getTx2power());
                    mic2_progressValue.setText(ucmr.getTx2power() + "%");
                    set_up.setEnabled(true);
                }
            }
        }
    }


    /**
     * Opens the screen for a device key. If no live Ucmr has that key but the key is in
     * DhdCommonUtils.getDeviceSet, any live entry from that set (in the set's iteration order) is
     * enough. setCur always receives the original key, even when a different entry was found. With
     * no live entry at all nothing opens.
     */
    private void GotoActivity(String string) {
        Ucmr ucmr = Ucmm.getInstance().getUcmr(string);

        if (ucmr == null) {
            Set<String> pid_d_p_set = DhdCommonUtils.getDeviceSet();
            if (pid_d_p_set.contains(string)) {
                //尝试从设备集合中找到可用的Ucmr
                Iterator<String> iterator = pid_d_p_set.iterator();
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    ucmr = Ucmm.getInstance().getUcmr(next);
                    if (ucmr != null) break;
                }
            }
        }

        if (ucmr != null) {
            Ucmm.getInstance().setCur(string);
            // P0KT01 opens PActivity, and P0KT02, P0KT05 and P0KT06 open DActivity. CODE5 and
            // CODE7 share WM650Activity.
            if (TextUtils.equals(string, "P0KT01")) {
                PActivity.goToActivity(this);
                return;
            } else if (TextUtils.equals(string, "P0KT02")) {
                DActivity.goToActivity(this);
                return;
            } else if (TextUtils.equals(string, "P0KT06")) {
                DActivity.goToActivity(this);
                return;
            } else if (TextUtils.equals(string, "P0KT05")) {
                DActivity.goToActivity(this);
                return;
            } else if (TextUtils.equals(string, Ucmm.CODE5)) {
                WM650Activity.goToActivity(this);
            } else if (TextUtils.equals(string, Ucmm.CODE6)) {
                WM621Activity.goToActivity(this);
            } else if (TextUtils.equals(string, Ucmm.CODE7)) {
                WM650Activity.goToActivity(this);
            } else if (TextUtils.equals(string, Ucmm.CODE22)) {
                WsUpgradeActivity.goToActivity(this);
            } else if (TextUtils.equals(string, Ucmm.CODE8) || TextUtils.equals(string, Ucmm.CODE9) || TextUtils.equals(string, Ucmm.CODE10) || TextUtils.equals(string, Ucmm.CODE11) || TextUtils.equals(string, Ucmm.CODE12) || TextUtils.equals(string, Ucmm.CODE14) || TextUtils.equals(string, Ucmm.CODE15) || TextUtils.equals(string, Ucmm.CODE16) || TextUtils.equals(string, Ucmm.CODE17) ||
                    TextUtils.equals(string, Ucmm.CODE18) || TextUtils.equals(string, Ucmm.CODE19) || TextUtils.equals(string, Ucmm.CODE20) || TextUtils.equals(string, Ucmm.CODE21)) {
                PD_T1WActivity.goToActivity(this);
            } else {
                // A key that matches no branch and is not a DM40 name opens nothing.
                if (DhdCommonUtils.getDm40INames().contains(string)) {
                    startActivity(new Intent(this, Dm40LiveActivity.class));
                }
            }
        }
    }

    /**
     * 主线程消息处理
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isDestroyed()) {
                if (msg.what == 0) {
                    byte[] bytes = msg.getData().getByteArray("data");
                    if (bytes != null) {
                        // When Util.get reports 3, an empty device table shows the plug-in prompt
                        // and stops. With the agreement stored the list is rebuilt and handling
                        // stops; without it the prompt shows and the frame is still parsed below.
                        if (Util.get(bytes) == 3) {
                            if (Ucmm.getInstance().isEmpty()) {
                                connectTipsTV.setText(R.string.Please_insert);
                                plug_RelativeLayout.setVisibility(View.VISIBLE);
                                listview_devices.setVisibility(View.GONE);
                                return;
                            } else if (SharedPreferencesUtils.getBoolean(key)) {
                                AddDevicesItem(3);
                                return;
                            } else {//没有更新列表
                                connectTipsTV.setText(R.string.Please_insert);
                                plug_RelativeLayout.setVisibility(View.VISIBLE);
                                listview_devices.setVisibility(View.GONE);
                            }
                        }

                        // For frames starting with 0x55 or 0x56 the second byte is the command.
                        // These five commands only patch existing cards.
                        if (bytes[0] == 0x56 || bytes[0] == 0x55) {
                            byte cmd = bytes[1];
                            //0x17 组合模式Tx状态
                            if (cmd == 0x06 || cmd == 0x07 || cmd == 0x05 || cmd == 0x17 || cmd == 0x30) {
                                TxPowerUpdate();
                                if(bytes[1] == 0x17){
                                    isConnect = true;
                                }
                            }
                        } else if (bytes[0] == (byte) 0xC4) {
                            byte c = bytes[5];
                            if (c == 0x41) {
                                AddDevicesItem(4);
                            } else if (c == 0x42 || c == 0x43) {
                                TxPowerUpdate();
                            }
                        }
                    }
                } else if (msg.what == 1) {
                    // The delayed startup check from onCreate: it only shows the agreement dialog
                    // when the agreement is missing and the Jalvelor status is not 1.
                    if (!SharedPreferencesUtils.getBoolean(key)) {
                        if (Jalvelor.getInstance().getStatus() != 1) {
                            showDialog();
                            return;
                        }
                    }
                } else if (msg.what == 2) {

                    // arg1 carries the command byte and arg2 the target: 0 means CODE5, anything
                    // else CODE7. The payload is 62 zero bytes. For 0x17 the message is posted
                    // again every 1000 ms until isConnect is set or StateRetry reaches MIX_RETRY.
                    byte order = (byte) msg.arg1;
                    byte[] bs = new byte[62];
                    Arrays.fill(bs, (byte) 0x00);

                    String code = msg.arg2 == 0 ? Ucmm.CODE5 : Ucmm.CODE7;
                    Ucmr ucmr = Ucmm.getInstance().getUcmr(code);
                    if (ucmr != null) {
                        ucmr.sendKSD(order, bs);
                        if (order == 0x17) {
                            if (StateRetry < MIX_RETRY && !isConnect) {
                                StateRetry++;
                                // handler is null after onDestroy, so no retry is scheduled once
                                // the activity is gone.
                                if (handler != null) {
                                    Message m = Message.obtain();
                                    m.what = 2;
                                    m.arg1 = (int) order;
                                    m.arg2 = msg.arg2;
                                    handler.sendMessageDelayed(m, 1000);
                                }
                            }
                        }
                    }
                }else if(msg.what == 100231){
                    // DM40 status posted by UsbCommunicationUtil. A wire connection forces state
                    // 1; otherwise the first value byte is the state. Both paths pass through
                    // stableHandler before a rebuild, and a missing valueByte without a wire
                    // changes nothing.
                    Bundle data = msg.getData();
                    int wireConnect = data .getInt("wireConnect");
                    int addressCmd = data .getInt("addressCmd");
                    byte[] valueByte = data .getByteArray("valueByte");

                    if(wireConnect == 1){//充电或者接入数据线
                        dm40TxStatus = 1;
                        int ret = stableHandler.processStatus(wireConnect);
                        if (ret != -1) {
                            LogUtils.d("wireConnect=1111111111 ");
                            AddDevicesItem(0);
                        }
                    }else {
                        if(valueByte != null){
                            dm40TxStatus = valueByte[0];
                            int ret = stableHandler.processStatus(dm40TxStatus);
                            if (ret != -1) {
                                LogUtils.d("wireConnect=22222222 ");
                                AddDevicesItem(0);
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the placeholder early when devices exist; the AddDevicesItem call at the end
        // redraws everything anyway.
        if (!Ucmm.getInstance().isEmpty()) {
            plug_RelativeLayout.setVisibility(View.GONE);
        }
        // Data frames may arrive off the main thread, so they are copied into a Bundle and handled
        // in case 0 of the handler.
        Ucmm.getInstance().setDataListener(new DataListener() {
            @Override
            public void onDataReceived(byte[] bytes) {
                // handler is null after onDestroy, which stops late frames from being posted.
                if (handler == null) return;
                Bundle bundle = new Bundle();
                bundle.putByteArray("data", bytes);
                Message msg = Message.obtain();
                msg.setData(bundle);
                msg.what = 0;
                handler.sendMessage(msg);
            }
        });
        Ucmm.getInstance().setLogListener(new LogListener() {
            @Override
            public void setLog(String string) {
                // Log lines are only added to the on-screen panel in non-release builds.
                if (!Jalvelor.isRelease) {
                    DhdCommonUtils.addUpdateLog(string, AppLog_layout, SpActivity.this);
                }
            }
        });
        Ucmm.getInstance().setChangeListener(newChangeListener(this));
        // Reset before the query below so each resume gets a fresh set of up to six 0x17 sends.
        isConnect = false;
        StateRetry = 0;
        if (SharedPreferencesUtils.getBoolean(key)) {
            // When CODE5 and CODE7 are both present, arg2 0 picks CODE5.
            if (Ucmm.getInstance().isExist(Ucmm.CODE5) || Ucmm.getInstance().isExist(Ucmm.CODE7)) {
                if (handler == null) return;
                Message msg = Message.obtain();
                msg.what = 2;
                //判断是否存在
                if (Ucmm.getInstance().isExist(Ucmm.CODE5)) {
                    msg.arg2 = 0;
                } else {
                    msg.arg2 = 1;
                }
                msg.arg1 = 0x17;
                handler.sendMessage(msg);
            }

            // isUpdate is consumed once here, so req runs a single time per set flag.
            if (Jalvelor.getInstance().isUpdate) {
                Jalvelor.getInstance().isUpdate = false;
                Jalvelor.getInstance().req();
            }
        }

        // 更新单例的Handler引用
        usbCommSingleton.setMainHandler(handler);

        // Always ends with a full rebuild, so the list matches the device table after another
        // screen closes.
        AddDevicesItem(6);
    }

    /**
     * The listener only holds a WeakReference to the activity, so the listener kept by
     * Ucmm.getInstance() does not keep a finished activity alive. Posting to listview_devices runs
     * the rebuild on the UI thread.
     */
    private static ChangeListener newChangeListener(SpActivity activity) {
        final WeakReference<SpActivity> ref = new WeakReference<>(activity);
        return new ChangeListener() {
            @Override
            public void addChangeListener() {
                final SpActivity a = ref.get();
                if (a == null || a.isDestroyed()) return;
                a.listview_devices.post(new Runnable() {
                    public void run() {
                        a.AddDevicesItem(5);
                    }
                });
            }
        };
    }

    @Override
    protected void onPause() {
        // Only the data and log listeners are removed; the change listener stays and checks
        // isDestroyed itself.
        super.onPause();
        Ucmm.getInstance().setDataListener(null);
        Ucmm.getInstance().setLogListener(null);
    }

    @Override
    protected void onDestroy() {
        // Nulling handler is what the null checks in the listeners and the retry step rely on to
        // stop posting.
        super.onDestroy();
        if (msgBroadcastReceiver != null) unregisterReceiver(msgBroadcastReceiver);
        if (handler != null) {
            handler.removeCallbacks(null);
            handler = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes for request 1: RESULT_OK and 12 rebuild the list, 10 opens DActivity and 11
        // opens PActivity.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (Ucmm.getInstance().isEmpty()) {
                    ucd = false;
                }
                AddDevicesItem(7);
            } else if (resultCode == 10) {
                DActivity.goToActivity(this);
            } else if (resultCode == 11) {
                PActivity.goToActivity(this);
            } else if (resultCode == 12) {
                AddDevicesItem(8);
            }
        }
    }

    /**
     * Runs on the main thread, so TxPowerUpdate can touch the cards here directly.
     */
    class MsgBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "usb_connect_action")) {
                Tools.loge("msgReceiverSuccessfully");
                ucd = true;
            } else if (TextUtils.equals(intent.getAction(), "permission_granted_and_no_agree")) {
                // The dialog only appears if the agreement is not yet stored.
                if (!SharedPreferencesUtils.getBoolean(key)) {
                    showDialog();
                    return;
                }
            } else if (TextUtils.equals(intent.getAction(), "tx_state_refresh")) {
                TxPowerUpdate();
            }
        }
    }


    /**
     * Kept so a second call to showDialog dismisses the earlier dialog before making a new one,
     * which avoids two dialogs stacked on top of each other.
     */
    private Dialog pagdDialog;

    private void showDialog() {
        // Showing a dialog on a finishing or destroyed activity fails, so such calls do nothing.
        if (!isFinishing() && !isDestroyed()) {
            if (pagdDialog != null) {
                pagdDialog.dismiss();
                pagdDialog = null;
            }
            pagdDialog = new Dialog(this, R.style.Dialog_Fullscreen);
            pagdDialog.setContentView(R.layout.pagd);
            try {
                Window window = pagdDialog.getWindow();
                if (window != null) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setNavigationBarColor(ContextCompat.getColor(Jalvelor.getInstance(), R.color.black));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both link labels are formatted into the content string. Each span starts at the
            // first occurrence of its label. Example: a label found at index 5 with 9 characters
            // is made clickable over positions 5 to 14.
            String agreement = getString(R.string.privacy_agreement_content_agreement);
            String privacy_policy = getString(R.string.privacy_agreement_content_privacy_policy);
            String content = String.format(getString(R.string.privacy_agreement_content), agreement, privacy_policy);
            int agreementStart = content.indexOf(agreement);

            // 创建一个 SpannableString对象
            SpannableString spannableString = new SpannableString(content);

            ClickableSpan agreementClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // The page address is chosen by the device language when the link is tapped,
                    // not when the dialog is built.
                    String host = TextUtils.equals(Locale.getDefault().getLanguage(), "zh") ? "https://shop-cn.example/pages/end-user-license-agreement" : "https://www.vendor.example/pages/end-user-license-agreement";
                    WVActivity.goToActivity(SpActivity.this, host);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // Gives the link text the selected-button colour with no underline, overriding
                    // the default link style set by super.
                    ds.setColor(SpActivity.this.getColor(R.color.button_selected)); // 设置文字颜色
                    ds.setUnderlineText(false); // 设置文字是否带下划线
                }
            };
            spannableString.setSpan(agreementClickableSpan, agreementStart, agreementStart + agreement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            int privacyStart = content.indexOf(privacy_policy);

            ClickableSpan privacyPolicyClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    String host = TextUtils.equals(Locale.getDefault().getLanguage(), "zh") ?
                            "https://www.vendor-cn.example/pages/app-privacy-policy" :
                            "https://update.vendor.example/Html/Privacy_Policy/App_Privacy_Policy.html";
                    WVActivity.goToActivity(SpActivity.this, host);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(SpActivity.this.getColor(R.color.button_selected)); // 设置文字颜色
                    ds.setUnderlineText(false); // 设置文字是否带下划线
                }
            };

            spannableString.setSpan(privacyPolicyClickableSpan, privacyStart, privacyStart + privacy_policy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView tv_content = pagdDialog.findViewById(R.id.tv_content);
            tv_content.setText(spannableString);
            // LinkMovementMethod is needed for taps to reach the ClickableSpans at all.
            tv_content.setMovementMethod(LinkMovementMethod.getInstance());
            pagdDialog.show();

            // Declining stores false and ends the process, so the app cannot be used without the
            // agreement.
            pagdDialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pagdDialog.dismiss();
                    SharedPreferencesUtils.putBoolean(key, false);//重新点击的时候判断此 Boolean 值
                    Process.killProcess(Process.myPid());
                }
            });

            // Accepting stores true before showing the service dialog, so handler checks made
            // meanwhile already see the agreement.
            pagdDialog.findViewById(R.id.tv_agree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferencesUtils.putBoolean(key, true);
                    pagdDialog.dismiss();
                    showServiceDialog();

                    if (Ucmm.getInstance().isEmpty()) {
                        connectTipsTV.setText(R.string.Please_insert);
                        plug_RelativeLayout.setVisibility(View.VISIBLE);
                        listview_devices.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Bottom-sheet service prompt shown after the agreement. Cancelling it or tapping tv_cancel
     * calls req and rebuilds the list if devices exist. The service button only dismisses, and a
     * plain dismiss does not fire the cancel listener, so that path skips req.
     */
    private void showServiceDialog() {
        Dialog showDialog = new Dialog(this, R.style.BottomSheetDialog);
        showDialog.setContentView(R.layout.service_layout);
        try {
            Window window = showDialog.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(ContextCompat.getColor(Jalvelor.getInstance(), R.color.black));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        showDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                Jalvelor.getInstance().req();
                if (!Ucmm.getInstance().isEmpty()) {
                    AddDevicesItem(9);
                }
            }
        });

        showDialog.findViewById(R.id.bt_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog.dismiss();
                HttpUrlTools.getInstance().jumpToUserService();
            }
        });

        showDialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog.dismiss();
                Jalvelor.getInstance().req();
                if (!Ucmm.getInstance().isEmpty()) {
                    AddDevicesItem(10);
                }
            }
        });
        showDialog.show();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.personal_center) {
            SetActivity.goToActivity(this);
        } else if (id == R.id.service_center) {
            //跳转服务中心
            HttpUrlTools.getInstance().jumpToUserService();
        } else if (id == R.id.jalvelorLogo) {
            // The log panel can only be toggled in non-release builds; in release builds a tap on
            // the logo does nothing.
            if (!Jalvelor.isRelease) {
                if (AppLog_layout.getVisibility() == View.GONE) {
                    AppLog_layout.setVisibility(View.VISIBLE);
                } else {
                    AppLog_layout.setVisibility(View.GONE);
                }
            }
        }
    }
}
