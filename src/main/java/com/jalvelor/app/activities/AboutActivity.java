/*
 * Reads and shows the connected device's firmware version, DSP version and serial number, plus its
 * product name and a factory-reset button. Each time the screen resumes, it registers a listener
 * that posts every USB reply to the main-thread handler as message 0, then starts a request chain
 * at step 11. The chain runs 11 (firmware), 16 (DSP), 30, 40 and 50 (the three serial-number
 * parts). Each reply is matched by its address, sets its result flag, updates the view and posts
 * the next step. A step whose flag is already set skips straight to the next step, so a chain
 * interrupted by pausing resumes where it stopped.
 */
package com.jalvelor.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalvelor.app.R;
import com.jalvelor.app.business.DataConvertUtil;
import com.jalvelor.app.business.HelpTools;
import com.jalvelor.app.business.UsbConnectionManagerMap;
import com.jalvelor.app.business.UsbDataRequest;
import com.jalvelor.app.listener.DataReceiverListener;

import java.io.UnsupportedEncodingException;

public class AboutActivity extends BaseActivity {

    TextView tvFirmware, tvProductName, tvSN, tvDspVersion;
    private String currentSelectModelCode;
    /**
     * Runs on the main looper, so every view update below happens on the UI thread. Message 0
     * carries a raw reply; the other codes are chain steps and equal the reply addresses handled
     * in msgHandler.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Messages still queued after finish() are dropped, so they do not touch views that
            // are going away.
            if (isFinishing()) return;

            if (msg.what == 0) {
                Bundle data = msg.getData();
                byte[] content = data.getByteArray("data");
                // The listener in onResume stores each reply under the key "data".
                msgHandler(content);
            } else if (msg.what == 11) {
                // The flag skips a request whose reply was already handled. Resuming sends only
                // 11, which then moves on to the next request still awaiting a reply.
                if (!firmwareRevResult) {
                    UsbDataRequest.reqFirmwareRev();
                } else {
                    sendEmptyMessage(16);
                }
            } else if (msg.what == 16) {
                if (!dsp1RevResult) {
                    UsbDataRequest.reqDsp1Rev();
                } else {
                    sendEmptyMessage(30);
                }
            } else if (msg.what == 30) {
                if (!serialNumberTop10Result) {
                    UsbDataRequest.reqSerialNumberTop10();
                } else {
                    sendEmptyMessage(40);
                }
            } else if (msg.what == 40) {
                if (!serialNumberTop12_20Result) {
                    UsbDataRequest.reqSerialNumberTop11_20();
                } else {
                    sendEmptyMessage(50);
                }
            } else if (msg.what == 50) {
                // Step 50 is the last one, so when its flag is already set nothing more is sent
                // and the chain stops.
                if (!serialNumberTop21_32Result) {
                    UsbDataRequest.reqSerialNumberTop21_32();
                }
            }
        }
    };

    private boolean deviceNameResult = false;
    /**
     * Result flags for each step. They only ever go from false to true and are never reset, so a
     * resume after a full chain sends no requests.
     */
    private boolean firmwareRevResult = false;
    private boolean dsp1RevResult = false;
    private boolean serialNumberTop10Result = false;
    private boolean serialNumberTop12_20Result = false;
    private boolean serialNumberTop21_32Result = false;
    /**
     * Raw reply frames of the three serial-number parts. They are kept until step 50 arrives,
     * because the serial is decoded from all three together.
     */
    private byte[] serialNumberTop10_Value;
    private byte[] serialNumberTop11_20_Value;
    private byte[] serialNumberTopTop21_32_Value;

    /**
     * Plain startActivity, with no result expected.
     */
    public static void goToActivity(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    /**
     * Handles one reply frame from the device. The content array must be at least six bytes long
     * for the check below to run.
     */
    private void msgHandler(byte[] content) {
        // Only frames whose byte at index 5 equals 0x06 are processed. All other frames are
        // ignored without advancing the chain.
        if (content[5] == 0x06) {
            // The address identifies which request this reply answers, so replies may arrive for
            // any step and still land in the right branch.
            int address = DataConvertUtil.getAddress(content);
            switch (address) {
                case 11://固件版本
                    firmwareRevResult = true;
                    String firmwareVersion = coverVersion(content);
                    tvFirmware.setText(getString(R.string.firmware_version) + firmwareVersion);
                    // The flag is set before the next step is posted, so a later resume will not
                    // request the firmware again.
                    handler.sendEmptyMessage(16);
                    break;
                case 16://DSP版本
                    dsp1RevResult = true;
                    String dspVersion = coverVersion(content);
                    tvDspVersion.setText(getString(R.string.dsp_version) + dspVersion);
                    handler.sendEmptyMessage(30);
                    break;
                case 30:
                    serialNumberTop10Result = true;
                    // Only the raw frame is stored here; decoding waits for the third part.
                    handler.sendEmptyMessage(40);
                    serialNumberTop10_Value = content;
                    break;
                case 40:
                    serialNumberTop12_20Result = true;
                    handler.sendEmptyMessage(50);
                    serialNumberTop11_20_Value = content;
                    break;
                case 50:
                    serialNumberTop21_32Result = true;
                    serialNumberTopTop21_32_Value = content;

                    // Each coverSN call reads its payload as two-byte numbers in decimal with no
                    // separator, so the joined result is a digit string used only for the check
                    // below.
                    String sn = coverSN(serialNumberTop10_Value) + coverSN(serialNumberTop11_20_Value) + coverSN(serialNumberTopTop21_32_Value);
                    //校验SN的正确性
                    int snResult = -1;
                    // If the decoded digits parse as an int, only "SN:" is shown. parseInt fails,
                    // leaving -1, on non-digits or on a value above 2147483647, and only then is
                    // the serial displayed.
                    try {
                        snResult = Integer.parseInt(sn);
                    } catch (Exception e) {
                        HelpTools.loge(e.getMessage());
                    }
                    if (snResult != -1) {
                        tvSN.setText("SN:");
                        return;
                    }

                    // Stays null if the charset throws. TextUtils.isEmpty treats null like "", so
                    // that case shows just the label.
                    String serialNumber = null;
                    try {
                        // The three replies' payloads as text; trim drops the zero padding.
                        serialNumber = (new String(DataConvertUtil.parseData(serialNumberTop10_Value), "utf-8") + new String(DataConvertUtil.parseData(serialNumberTop11_20_Value), "utf-8") + new String(DataConvertUtil.parseData(serialNumberTopTop21_32_Value), "utf-8")).trim();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (TextUtils.isEmpty(serialNumber)) {
                        tvSN.setText("SN:");
                    } else {
                        tvSN.setText("SN:" + serialNumber);
                    }
                    break;
            }

        }
    }

    /**
     * Joins the decimal code of each char with commas; for example "AB" gives "65,66" and "" gives
     * "".
     */
    public static String stringToAscii(String value) {
        StringBuffer sbu = new StringBuffer();
        char[] chars = value.toCharArray(); //将字符串转为字符数组
        for (int i = 0; i < chars.length; i++) {
            if (i != chars.length - 1) {
                sbu.append((int) chars[i]).append(",");
            } else {
                sbu.append((int) chars[i]);
            }
        }
        return sbu.toString();
    }

    /**
     * Turns the reply payload into the decimal values of each two-byte pair, joined with nothing
     * between them. An odd last byte is skipped because the loop stops at length - 1.
     */
    private String coverSN(byte[] origin) {
        byte[] bytes = DataConvertUtil.parseData(origin);
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < bytes.length - 1; i = i + 2) {
            byte[] temp = new byte[]{bytes[i], bytes[i + 1]};
            stringBuffer.append(DataConvertUtil.bytToInt(temp));
        }
        return stringBuffer.toString();
    }

    /**
     * Builds "V" followed by the value of each two-byte pair, with dots between them; a four-byte
     * payload whose pairs read 1 and 2 gives "V1.2". For i = 0 the dot test 0 < 2 holds, and for i
     * = 2 it fails, so there is no trailing dot.
     */
    private String coverVersion(byte[] origin) {
        byte[] bytes = DataConvertUtil.parseData(origin);
        StringBuffer sb = new StringBuffer();
        sb.append("V");
        for (int i = 0; i < bytes.length - 1; i = i + 2) {
            byte[] temp = new byte[]{bytes[i], bytes[i + 1]};
            sb.append(DataConvertUtil.bytToInt(temp));
            if (i < bytes.length - 2) {
                sb.append(".");
            }
        }
        return sb.toString();
    }

    /**
     * Registers the reply listener before starting the chain, so the first reply cannot arrive
     * with no listener set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Sets the model code captured in onCreate again, so requests go to this screen's device
        // even if another screen changed the selection meanwhile.
        UsbConnectionManagerMap.getInstance().setCurrentSelectModelCode(currentSelectModelCode);
        UsbConnectionManagerMap.getInstance().setDataReceiverListener(new DataReceiverListener() {
            @Override
            public void receiver(byte[] content) {
                // The reply is copied into a Message rather than handled here, so msgHandler and
                // the view updates always run on the main thread, whatever thread calls receiver.
                Bundle data = new Bundle();
                data.putByteArray("data", content);
                Message msg = Message.obtain();
                msg.setData(data);
                msg.what = 0;
                handler.sendMessage(msg);
            }
        });
        // Starts the chain at the firmware step; the result flags decide which steps actually send
        // a request.
        handler.sendEmptyMessage(11);
    }

    /**
     * With the listener cleared, replies that arrive while paused are lost. Their flags stay
     * false, so the next resume asks again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        UsbConnectionManagerMap.getInstance().setDataReceiverListener(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the reset request, then shows the confirmation toast 500 ms later, posted
                // on the button itself.
                UsbDataRequest.setReset(1);
                findViewById(R.id.tv_reset).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HelpTools.makeText(R.string.reset_factory_setting);
                    }
                }, 500);
            }
        });
        tvProductName = findViewById(R.id.tv_product_name);
        tvFirmware = findViewById(R.id.tv_firmware);
        tvDspVersion = findViewById(R.id.tv_dsp_version);
        tvSN = findViewById(R.id.tv_sn);

        // Read once here and reused on every resume; see onResume.
        currentSelectModelCode = UsbConnectionManagerMap.getInstance().getCurrentSelectModelCode();
        String deviceName = UsbConnectionManagerMap.getInstance().getSelectedDeviceName();
        tvProductName.setText(getString(R.string.connected_Hardware) + deviceName);
    }

    /**
     * Maps each byte of the string in the platform charset to the char 0x30 higher; for example
     * byte 1 becomes '1'.
     */
    private String getSN(String sn) {
        StringBuffer sb = new StringBuffer();
        byte[] bytes = sn.getBytes();
        for (byte aByte : bytes) {
            sb.append(String.valueOf((char) (aByte + 0x30)));
        }
        return sb.toString();
    }
}
