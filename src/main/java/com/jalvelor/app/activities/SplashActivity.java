/*
 * Splash screen that lets the user reach device selection only when two things hold: the privacy
 * agreement flag stored under AGREE_KEY is set, and UsbConnectionManagerMap is not empty. While
 * the screen is resumed, a data listener passes each received frame to the main-looper handler as
 * message 0. A frame carrying the deviceName address either opens DeviceSelectionActivity or shows
 * a connect prompt. A delayed message 1, or the permission_granted_and_no_agree action, opens the
 * privacy dialog when no agreement is stored. Agreeing saves the flag and moves on; refusing saves
 * false and ends the process.
 */
package com.jalvelor.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalvelor.app.R;
import com.jalvelor.app.business.AddressConstant;
import com.jalvelor.app.business.DataConvertUtil;
import com.jalvelor.app.business.HelpTools;
import com.jalvelor.app.business.JalvelorApplication;
import com.jalvelor.app.business.UsbConnectionManagerMap;
import com.jalvelor.app.listener.DataReceiverListener;
import com.jalvelor.app.utils.SharedPreferencesUtils;
import com.jalvelor.app.utils.ViewUtil;

public class SplashActivity extends BaseActivity {
    View vWel;
    TextView tvDesc;

    /**
     * Set true by the usb_connect_action broadcast and cleared by detached() or by a request-1 OK
     * result. When a tap finds no connection, this flag chooses between the reconnect prompt and
     * the connect prompt.
     */
    boolean usbConnected = false;

    /**
     * Kept so showDialog can refuse to open a second dialog while one is showing, and so onDestroy
     * can dismiss it.
     */
    private Dialog privacyDialog;

    /**
     * Bound to the main looper, so the view changes below run on the UI thread whichever thread
     * sends the message. Message 0 carries a received frame; message 1 is the delayed privacy
     * check queued in onCreate.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                byte[] content = msg.getData().getByteArray("data");
                // getAddress returns -1 for short or unrecognised frames, and -1 never matches, so
                // only frames addressed to deviceName change the screen.
                int address = DataConvertUtil.getAddress(content);
                if (address == AddressConstant.deviceName) {
                    // An empty map means no connection, so the welcome view is swapped for the
                    // connect-USB prompt.
                    if (UsbConnectionManagerMap.getInstance().isEmpty()) {
                        vWel.setVisibility(View.GONE);
                        tvDesc.setVisibility(View.VISIBLE);
                        tvDesc.setText(R.string.please_connect_jalvelor_usb);
                    } else {
                        // Without a stored agreement the screen stays as it is; in that case the
                        // privacy dialog is what moves the user on.
                        if (SharedPreferencesUtils.getBoolean(AGREE_KEY)) {
                            DeviceSelectionActivity.goToActivity(SplashActivity.this);
                        }
                        // 200 ms later the welcome view is restored, so no leftover prompt shows
                        // when the user comes back to this screen.
                        vWel.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                vWel.setVisibility(View.VISIBLE);
                                tvDesc.setVisibility(View.GONE);
                            }
                        }, 200);
                    }
                }

            } else if (msg.what == 1) { // 尚未同意隐私协议且USB未连接时，就弹窗
                // The dialog opens only when the agreement is missing and the connect status is
                // anything other than 1.
                if (!SharedPreferencesUtils.getBoolean(AGREE_KEY)) {
                    if (JalvelorApplication.getInstance().getUsbConnectStatus() != 1) {
                        showDialog();
                    }
                }
            }
        }
    };

    /**
     * Resets usbConnected, so a later tap with no connection shows please_connect_device instead
     * of please_reconnect_device.
     */
    public void detached() {
        usbConnected = false;
    }

    /**
     * Preference key for the boolean that the agree button sets true and the cancel button sets
     * false.
     */
    public static final String AGREE_KEY = "agree";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        vWel = findViewById(R.id.ll_wel);
        tvDesc = findViewById(R.id.tv_desc);
        tvDesc.setVisibility(View.GONE);
        // A tap has three outcomes. Agreed and connected opens device selection. Agreed but
        // disconnected shows the reconnect prompt if a connect broadcast was seen, otherwise the
        // connect prompt. Not agreed always shows the connect prompt.
        findViewById(R.id.iv_splash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SharedPreferencesUtils.getBoolean(AGREE_KEY)) {
                    if (!UsbConnectionManagerMap.getInstance().isEmpty()) {
                        DeviceSelectionActivity.goToActivity(SplashActivity.this);
                        vWel.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                vWel.setVisibility(View.VISIBLE);
                                tvDesc.setVisibility(View.GONE);
                            }
                        }, 200);
                    } else {
                        if (usbConnected) {
                            tvDesc.setVisibility(View.VISIBLE);
                            tvDesc.setText(R.string.please_reconnect_device);
                            vWel.setVisibility(View.GONE);
                        } else {
                            vWel.setVisibility(View.GONE);
                            tvDesc.setVisibility(View.VISIBLE);
                            tvDesc.setText(R.string.please_connect_device);
                        }
                    }
                } else {
                    tvDesc.setVisibility(View.VISIBLE);
                    tvDesc.setText(R.string.please_connect_device);
                    vWel.setVisibility(View.GONE);
                }
            }
        });
        // msgReceiverSuccessfully compares incoming actions against these two strings.
        addAction("usb_connect_action");
        addAction("permission_granted_and_no_agree");

        ViewUtil.checkVersion(1);

        // The privacy check runs as message 1, 200 ms after creation, not inline.
        handler.sendEmptyMessageDelayed(1, 200);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If a connection already exists on return, the welcome view replaces any prompt left from
        // an earlier state.
        if (!UsbConnectionManagerMap.getInstance().isEmpty()) {
            findViewById(R.id.tv_desc).setVisibility(View.GONE);
            findViewById(R.id.ll_wel).setVisibility(View.VISIBLE);
        }
        // Each frame is put into a Bundle under "data" and sent as message 0; the handler reads
        // back the same key.
        UsbConnectionManagerMap.getInstance().setDataReceiverListener(new DataReceiverListener() {
            @Override
            public void receiver(byte[] content) {
                Bundle bundle = new Bundle();
                bundle.putByteArray("data", content);
                Message message = Message.obtain();
                message.setData(bundle);
                message.what = 0;
                handler.sendMessage(message);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing the listener while paused keeps frames that arrive in the background away from
        // this handler; onResume installs a fresh listener.
        UsbConnectionManagerMap.getInstance().setDataReceiverListener(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here stops the dialog window from outliving the activity.
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
        }
        privacyDialog = null;
        super.onDestroy();
    }

    @Override
    protected void msgReceiverSuccessfully(Intent intent) {
        // TextUtils.equals accepts a null action, which then matches neither branch.
        if (TextUtils.equals(intent.getAction(), "usb_connect_action")) {
            HelpTools.loge("msgReceiverSuccessfully");
            usbConnected = true;
        } else if (TextUtils.equals(intent.getAction(), "permission_granted_and_no_agree")) {
            showDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK is handled. It shows the reconnect prompt and clears
        // usbConnected.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            tvDesc.setVisibility(View.VISIBLE);
            tvDesc.setText(R.string.please_reconnect_device);
            vWel.setVisibility(View.GONE);
            usbConnected = false;
        }
    }

    private void showDialog() {
        // Stops a second dialog from stacking on the first when message 1 and the permission
        // broadcast both arrive.
        if (privacyDialog != null && privacyDialog.isShowing()) {
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        privacyDialog = dialog;
        dialog.setContentView(R.layout.privacy_agreement_dialog);

        try {
            // setNavigationBarColor needs API 21, hence the version check. The flag lets the
            // window draw the bar background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = dialog.getWindow();
                if (window != null) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setNavigationBarColor(ContextCompat.getColor(JalvelorApplication.getInstance(), R.color.black));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String agreement = getString(R.string.privacy_agreement_content_agreement);
        final String policy = getString(R.string.privacy_agreement_content_privacy_policy);
        // Both phrases are put into the template, then found with indexOf to place the spans. The
        // spans rely on each phrase appearing in the formatted text, and the first occurrence is
        // the one used.
        String content = String.format(getString(R.string.privacy_agreement_content), agreement, policy);
        int agreementStart = content.indexOf(agreement);
        SpannableString spannableString = new SpannableString(content);
        // Tapping the agreement phrase opens WVActivity; the span below does the same for the
        // policy phrase.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WVActivity.goToActivity(SplashActivity.this, "https://www.audio-vendor.example/pages/end-user-license-agreement");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getColor(R.color.button_selected));
                ds.setUnderlineText(false);
            }
        }, agreementStart, agreementStart + agreement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int policyStart = content.indexOf(policy);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WVActivity.goToActivity(SplashActivity.this, "https://www.audio-vendor.example/pages/privacy-policy");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getColor(R.color.button_selected));
                ds.setUnderlineText(false);
            }
        }, policyStart, policyStart + policy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = dialog.findViewById(R.id.tv_content);
        textView.setText(spannableString);
        // LinkMovementMethod is what routes taps on the TextView to the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.show();
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Because false is stored before the process is killed, the dialog appears again
                // on the next launch.
                SharedPreferencesUtils.putBoolean(AGREE_KEY, false);
                // 不同意，就杀死程序
                Process.killProcess(Process.myPid());
            }
        });
        dialog.findViewById(R.id.tv_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is saved first, so from here on the handler and the tap logic both see
                // the agreement.
                SharedPreferencesUtils.putBoolean(AGREE_KEY, true);
                dialog.dismiss();
                if (!UsbConnectionManagerMap.getInstance().isEmpty()) {
                    DeviceSelectionActivity.goToActivity(SplashActivity.this);
                    vWel.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            vWel.setVisibility(View.VISIBLE);
                            tvDesc.setVisibility(View.GONE);
                        }
                    }, 200);
                } else {
                    // With no device connected yet, the application's permission request runs 500
                    // ms after the dialog closes.
                    vWel.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            JalvelorApplication.getInstance().requestPermission();
                        }
                    }, 500);
                }
            }
        });
    }
}
