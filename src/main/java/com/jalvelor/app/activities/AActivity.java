/*
 * Shows the connected device's product name, firmware version, DSP version and serial number, and
 * offers a factory reset. onResume routes each packet from the Ucmm data listener through the
 * main-thread handler as message 0, then posts 11 to start a query chain: 11 requests the firmware
 * revision, 16 the DSP revision and 30 the serial number. Each reply, matched by the tag from
 * Util.get, fills its TextView and posts the next step. onPause detaches the listener, so no
 * packets arrive while the screen is hidden.
 */
package com.jalvelor.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.UdR;
import com.jalvelor.app.bis.Util;
import com.jalvelor.app.listener.DataListener;

public class AActivity extends BActivity {

    private byte[] serialNumberTop10_Value;
    private byte[] serialNumberTop11_20_Value;
    private byte[] serialNumberTopTop21_32_Value;

    TextView tvProductName, tvFirmware, tvDspVersion, tvSN;
    private String currentSelectModelCode;


    /**
     * Bound to the main looper, so packets posted by the listener are handled where the TextViews
     * may be updated; message 0 carries a packet under the "data" key, and 11, 16 and 30 are the
     * query steps.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Messages still queued after the activity finishes are dropped, so no view is touched
            // during teardown.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (msg.what == 0) {
                byte[] data = msg.getData().getByteArray("data");
                msgHandler(data);
            } else if (msg.what == 11) {
                // Once a reply has been seen, the request is not repeated; a later onResume
                // that posts 11 again moves on to the next query still awaiting a reply.
                if (firmwareRevResult) {
                    sendEmptyMessage(16);
                    return;
                }
                // Only the request is sent here; the chain moves on when msgHandler sees the
                // matching reply, so with no reply it stops until the next onResume.
                UdR.reqFirmwareRev();

            } else if (msg.what == 16) {
                if (dsp1RevResult) {
                    sendEmptyMessage(30);
                    return;
                }
                UdR.reqDsp1Rev();
            } else if (msg.what == 30) {
                if (serialNumberTopResult) {
                    return;
                }
                UdR.reqSerialNumber();
            }

        }
    };

    public static void goToActivity(Context context) {
        if (null == context) {
            return;
        }
        final Intent intent = new Intent(context, AActivity.class);
        context.startActivity(intent);
    }

    /**
     * Set only in msgHandler and never reset, so each query is answered at most once per activity
     * instance.
     */
    private boolean firmwareRevResult = false, dsp1RevResult = false, serialNumberTopResult = false;
    /**
     * Set once reset is tapped; leaving by the back arrow or the back key then returns result 1 to
     * the caller.
     */
    private boolean isFactorySet = false;

    private void msgHandler(byte[] data) {
        // Only packets whose byte at index 5 equals 6 are handled, so a packet needs at least six
        // bytes; the tag then picks which query the reply answers.
        if (data[5] != 6) return;
        int tag = Util.get(data);
        if (tag == 11) {
            firmwareRevResult = true;
            String version = coverVersion(data);
            tvFirmware.setText(getString(R.string.firmware_version) + version);
            handler.sendEmptyMessage(16);
        } else if (tag == 16) {
            dsp1RevResult = true;
            String s = coverVersion(data);
            tvDspVersion.setText(getString(R.string.dsp_version) + s);
            handler.sendEmptyMessage(30);
        } else if (tag == 30) {
            serialNumberTopResult = true;
            // The serial payload is decoded as UTF-8 and trimmed; if decoding throws, the label
            // shows just "SN:".
            byte[] bytes = Util.parseData(data);
            Log.e("About", "msgHandler: = " + Tools.bytes2hex(bytes));
            try {
                String str = new String(bytes, "utf-8");
                tvSN.setText("SN:" + str.trim());
            } catch (Exception e) {
                tvSN.setText("SN:");
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins each char's decimal code with commas, e.g. "AB" gives "65,66"; an empty string gives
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
     * Maps each byte of the platform-default encoding to the char 48 higher, so byte 1 becomes
     * '1'.
     */
    private String getSN(String str) {
        StringBuffer sb = new StringBuffer();
        byte[] bs = str.getBytes();
        for (byte b : bs) {
            char c = (char) (b + 48);
            sb.append(String.valueOf(c));
        }
        return sb.toString();
    }

    /**
     * Converts the payload two bytes at a time with Util.bytToInt and concatenates the numbers
     * without separators; an odd trailing byte is ignored.
     */
    private String coverSN(byte[] data) {
        byte[] adata = Util.parseData(data);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < adata.length - 1; i += 2) {
            byte[] bytes = new byte[]{adata[i], adata[i + 1]};
            int res = Util.bytToInt(bytes);
            sb.append(res);
        }
        return sb.toString();
    }

    /**
     * With a four-byte payload, pairs start at i=0 and i=2 and the dot is added only for i=0,
     * giving "V" + first + "." + second; an empty payload yields just "V".
     */
    private String coverVersion(byte[] data) {
        byte[] adata = Util.parseData(data);
        StringBuffer sb = new StringBuffer();
        sb.append("V");
        for (int i = 0; i < adata.length - 1; i += 2) {
            byte[] bytes = new byte[]{adata[i], adata[i + 1]};
            int res = Util.bytToInt(bytes);
            sb.append(res);
            if (i < adata.length - 2) {
                sb.append(".");
            }
        }
        return sb.toString();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the model code captured in onCreate as Ucmm's current one before the queries
        // start.
        Ucmm.getInstance().setCur(currentSelectModelCode);
        Ucmm.getInstance().setDataListener(new DataListener() {
            @Override
            public void onDataReceived(byte[] data) {
                Bundle bundle = new Bundle();
                bundle.putByteArray("data", data);
                Message msg = Message.obtain();
                msg.setData(bundle);
                msg.what = 0;
                handler.sendMessage(msg);
            }
        });
        handler.sendEmptyMessage(11);
    }

    @Override
    public void onBackPressed() {
        if (isFactorySet) {
            setResult(1);
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Ucmm.getInstance().setDataListener(null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ab);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFactorySet) {
                    setResult(1);
                }
                finish();
            }
        });

        findViewById(R.id.tv_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the reset command without waiting for a reply; the toast appears 500 ms
                // later.
                UdR.setReset(1);
                isFactorySet = true;
                findViewById(R.id.tv_reset).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Tools.makeText(R.string.reset_factory_setting);
                    }
                }, 500);

            }
        });

        tvProductName = findViewById(R.id.tv_product_name);
        tvFirmware = findViewById(R.id.tv_firmware);
        tvDspVersion = findViewById(R.id.tv_dsp_version);
        tvSN = findViewById(R.id.tv_sn);

        currentSelectModelCode = Ucmm.getInstance().getCur();
        String name = Ucmm.getInstance().getSelected();
        tvProductName.setText(getString(R.string.connected_Hardware) + name);
    }
}
