/*
 * Shows the firmware versions, IDs and serial number of the device picked in the Ucmm singleton,
 * and keeps the screen in step with replies from that device. onCreate binds the views, starts a
 * worker HandlerThread and calls InitUI, which fills the views from the cached Ucmr record and
 * queues reads for any version still missing. onResume registers a listener that parses 64-byte
 * frames and posts them to readMainHandler on the main thread, which redraws the UI, stores IDs or
 * updates the connection state. Outgoing commands run on serviceHandler, where StateRetry and
 * InitCount bound the retries before the record is dropped and the screen closed. The isWM622 flag
 * picks between two frame formats: single command bytes, or register reads and writes built by
 * Util.
 */
package com.jalvelor.app.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.jalvelor.app.R;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.Ucmr;
import com.jalvelor.app.bis.UdR;
import com.jalvelor.app.bis.Util;
import com.jalvelor.app.listener.DataListener;
import com.jalvelor.app.utils.BannerAdapter;
import com.jalvelor.app.utils.ScalePageTransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicesInfoActivity extends BActivity implements View.OnClickListener {
  /**
   * Shared limit for StateRetry and InitCount: with a limit of 5, a retried command is sent at
   * counts 0 to 4, is not sent at count 5, and the count then reaches 6, which ends the screen.
   */
  private static final int MIX_RETRY = 5;
  /**
   * Copied from the Ucmr record in InitUI; 0 closes the screen unless getState(0) holds, and the
   * values 1 to 8 decide which Mic sections, images and names appear.
   */
  private int TxState = 0;
  /**
   * Product ID from the Ucmr record; getState, getDeviceName and getDeviceIcon all classify by
   * this value.
   */
  private int CurrentPID = 0;

  private TextView TX1_name, TX2_name, RX_name, firmware_name, firmware_name_2, tv_ResetFactory;

  private TextView firmware_Version, firmware_Version_2, RX_Version, ID_Version, ID_Version_2;
  private TextView TX1_Version, TX2_Version, SN_Version;
  private TextView tv_device_name;
  private ViewPager viewpager_page;
  private TabLayout indicator_layout;
  /**
   * These four are written on the worker thread, the main thread and in the data listener, so they
   * are volatile; resets and increments are done while holding the activity's monitor.
   */
  private volatile int StateRetry = 0;
  private volatile int InitCount = 0;
  private volatile boolean isConnect = false;
  private volatile boolean isInit = false;
  /**
   * Set in InitUI by comparing the model code with Ucmm.CODE7, and used everywhere to choose the
   * frame format; if InitUI returns early because no record exists, it keeps its previous value.
   */
  private boolean isWM622 = true;
  private Toast toast;
  /**
   * Rebuilt on every InitUI call; its size (one or two pages) decides the indicator, the reachable
   * pages and the Mic labels.
   */
  private List<Integer> imageList = new ArrayList<>();
  /**
   * Register addresses asked for by the non-WM622 init request; each status command sent (65 or
   * 8327) is appended once, because contains guards against duplicates.
   */
  private final List<Integer> initList = new ArrayList<>(
      Arrays.asList(11, 12, 13)
  );

  /**
   * Taken from Ucmm.getCur in onCreate and written back as current in onResume.
   */
  private String currentSelectModelCode;
  private Dialog loading_dialog;

  /**
   * Runs on the main looper; msg.what 0 is a WM622 reply, 1 is a register value, and 30 or 46
   * carries an ID string for the first or second Mic.
   */
  Handler readMainHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(@NonNull Message msg) {
      super.handleMessage(msg);
      // Messages posted by the listener or the worker can still arrive after the activity has
      // begun to close.
      if (isFinishing() || isDestroyed()) {
        return;
      }
      if (msg.what == 0) {
        byte cmd = (byte) msg.arg1;
        final Ucmr result = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (result != null) {
          switch (cmd) {
            case 50:
            case 23:
            case 2:
            case 3:
            case 4:
              InitUI();
              break;
          }
        }
      } else if (msg.what == 1) {
        Bundle data = msg.getData();
        if (data == null) {
          Tools.log(" readMainHandler valueByte is empty");
          return;
        }

        byte[] byteData = data.getByteArray("valueByte");
        if (byteData != null && byteData.length == 2) {
          Util.bytToInt(byteData);
          // arg1 is the register address: 11 triggers a full redraw, and the status replies 65 and
          // 8327 go to setConnectState, which stops the status retry loop.
          switch (msg.arg1) {
            case 11://pid bat txstate
              InitUI();
              break;
            case 65:
            case 8327:
              setConnectState(msg.arg1);
              break;
          }
        }
      } else if (msg.what == 30 || msg.what == 46) {
        // isInit is set before the payload is checked, so even an empty or null reply stops the ID
        // retry loop on the worker thread.
        isInit = true;
        String ID = null;
        Bundle data = msg.getData();
        if (data != null) {
          byte[] bytes = data.getByteArray("result");
          if (bytes == null || bytes.length == 0) {
            return;
          }
          ID = Util.ByteToString(bytes);
          if (ID == null) return;
          if (msg.what == 30) {
            ID_Version.setText(ID);
          } else {
            ID_Version_2.setText(ID);
          }
        } else {
          Tools.log(" readMainHandler result is empty");
        }
      }
    }
  };

  /**
   * Request code 1; this screen sets RESULT_OK when it removes the device record after retries run
   * out, or when the transmitter state drops to 0.
   */
  public static void goToActivity(Activity activity) {
    if (activity == null) {
      return;
    }
    Intent intent = new Intent(activity, DevicesInfoActivity.class);
    activity.startActivityForResult(intent, 1);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_devices_information);
    viewpager_page = findViewById(R.id.viewpager_page);
    indicator_layout = findViewById(R.id.indicator_layout);
    tv_device_name = findViewById(R.id.tv_device_name);
    tv_ResetFactory = findViewById(R.id.tv_ResetFactory);
    RX_Version = findViewById(R.id.RX_Version);
    TX1_Version = findViewById(R.id.TX1_Version);
    TX2_Version = findViewById(R.id.TX2_Version);
    SN_Version = findViewById(R.id.SN_Version);

    firmware_Version = findViewById(R.id.firmware_Version);
    firmware_Version_2 = findViewById(R.id.firmware_Version_2);
    ID_Version = findViewById(R.id.ID_Version);
    ID_Version_2 = findViewById(R.id.ID_Version_2);
    firmware_name = findViewById(R.id.firmware_name);
    firmware_name_2 = findViewById(R.id.firmware_name_2);
    TX1_name = findViewById(R.id.TX1_name);
    TX2_name = findViewById(R.id.TX2_name);
    RX_name = findViewById(R.id.RX_name);
    // Placeholder pages, replaced by InitUI at the end of onCreate unless InitUI returns early
    // because no record exists.
    List<Integer> imageList1 = new ArrayList<>();
    imageList1.add(R.drawable.wm621);
    imageList1.add(R.drawable.wm621);
    BannerAdapter bannerAdapter = new BannerAdapter(this, imageList1);
    viewpager_page.setAdapter(bannerAdapter);
    viewpager_page.setPageMargin(-50);
    viewpager_page.setPageTransformer(false, new ScalePageTransformer());
    viewpager_page.setOffscreenPageLimit(2);
    viewpager_page.setCurrentItem(0);
    indicator_layout.setupWithViewPager(viewpager_page);

    tv_ResetFactory.setOnClickListener(this);
    findViewById(R.id.back_deviceMain).setOnClickListener(this);
    findViewById(R.id.copy_button).setOnClickListener(this);
    findViewById(R.id.start_View).setOnClickListener(this);
    findViewById(R.id.end_View).setOnClickListener(this);
    currentSelectModelCode = Ucmm.getInstance().getCur();
    String deviceName = currentSelectModelCode;
    tv_device_name.setText(deviceName);
    // Must run before InitUI: readDataMsg silently drops requests while serviceHandler is null.
    initMyHandler();
    InitUI();
  }

  /**
   * Redraws everything from the cached Ucmr record and closes the screen if no record exists.
   * Products in the getState(3) group get one or two icons chosen by TxState. For example, TxState
   * 8 with PID 0x417 adds the pd100w icon by name and again by PID, giving two pages. TxState 3
   * with PID 0x40E adds only device2_icon. Any version still missing is requested, and the reply
   * comes back through readMainHandler, which calls InitUI again.
   */
  @SuppressLint({ "SetTextI18n", "ObsoleteSdkInt" })
  private void InitUI() {
    imageList.clear();
    final Ucmr result = Ucmm.getInstance().getUcmr(currentSelectModelCode);
    if (result == null) {
      Jalvelor.getInstance().ccActivity(1);
      return;
    }
    isWM622 = TextUtils.equals(Ucmm.CODE7, currentSelectModelCode);
    boolean isSigle = false;
    CurrentPID = result.getProductID();
    TxState = result.getTxState();
    // There is no return here, so the rest of the redraw still runs after the close request.
    if (TxState == 0 && getState(2)) {
      Jalvelor.getInstance().ccActivity(1);
    }
    if (CurrentPID == 0x408) {
      imageList.add(R.drawable.wm622_camera);
    } else if (CurrentPID == 0x407) {
      imageList.add(R.drawable.wm622_type_c);
    } else if (CurrentPID == 0x40B) {
      imageList.add(R.drawable.wm621);
    } else if (getState(3)) {
      if (4 == TxState || 6 == TxState || 8 == TxState || getState(0)) {
        imageList.add(getDeviceIcon(getDeviceName()));
      } else if (1 == TxState || 3 == TxState || 7 == TxState) {
        imageList.add(getDeviceIcon(CurrentPID));
      }
      if (2 == TxState || 8 == TxState) {
        imageList.add(getDeviceIcon(CurrentPID));
      } else if (5 == TxState || 6 == TxState || 7 == TxState) {
        imageList.add(getDeviceIcon(getDeviceName()));
      }
      // For TxState 4 and above, the Tx versions go into the firmware_Version fields, which are
      // switched per page, instead of the Tx1 and Tx2 rows.
      isSigle = TxState > 3;
    } else {
      imageList.add(R.drawable.wm621);
    }

    // For the getState(3) group, the serial row is hidden even when a serial is known.
    if (result.getSerialNumber() != null) {
      SN_Version.setText(result.getSerialNumber());
      if (getState(3)) {
        findViewById(R.id.SN_layout).setVisibility(View.GONE);
      }
    }
    if (result.getCurRx_version() != null) {
      // For the three getState(0) products, the receiver version is shown in the first firmware
      // field instead of the Rx row.
      if (getState(0)) {
        findViewById(R.id.Rx_layout).setVisibility(View.GONE);
        firmware_Version.setText("V" + result.getCurRx_version());
      } else {
        findViewById(R.id.Rx_layout).setVisibility(View.VISIBLE);
        RX_Version.setText("V" + result.getCurRx_version());
      }
    } else {
      // WM622 reads use addresses 2, 3 and 4; other products use 11, 12 and 13, the same addresses
      // that start initList.
      if (TxState > 0) {
        if (isWM622) {
          readDataMsg(2);
        } else {
          readDataMsg(11);
        }
      } else {
        findViewById(R.id.Rx_layout).setVisibility(View.GONE);

      }
    }
    // The Tx1 row applies to TxState 1, 3, 4 and 6 and up, and the Tx2 row applies to 2, 3 and 5
    // and up, so TxState 3, 6, 7 and 8 show both.
    if (result.getCurTx1_version() != null && (TxState == 1 || TxState == 3 || TxState == 4 || TxState > 5)) {
      if (isSigle) {
        firmware_Version.setText("V" + result.getCurTx1_version());
      } else {
        findViewById(R.id.Tx1_layout).setVisibility(View.VISIBLE);
        TX1_Version.setText("V" + result.getCurTx1_version());
      }
    } else {
      if (TxState == 1 || TxState == 3 || TxState == 4 || TxState > 5) {
        if (isWM622) {
          readDataMsg(3);
        } else {
          readDataMsg(12);
        }
      } else {
        findViewById(R.id.Tx1_layout).setVisibility(View.GONE);
      }
    }
    if (result.getCurTx2_version() != null && (TxState == 2 || TxState == 3 || TxState >= 5)) {
      if (isSigle) {
        firmware_Version_2.setText("V" + result.getCurTx2_version());
      } else {
        findViewById(R.id.Tx2_layout).setVisibility(View.VISIBLE);
        TX2_Version.setText("V" + result.getCurTx2_version());
      }
    } else {
      if (TxState == 2 || TxState == 3 || TxState >= 5) {
        if (isWM622) {
          readDataMsg(4);
        } else {
          readDataMsg(13);
        }
      } else {
        findViewById(R.id.Tx2_layout).setVisibility(View.GONE);
      }
    }
    // Replaces the placeholder adapter with one built from imageList, using a tighter margin and
    // reverse drawing order.
    BannerAdapter bannerAdapter = new BannerAdapter(this, imageList);
    viewpager_page.setAdapter(bannerAdapter);
    viewpager_page.setPageMargin(-120);
    viewpager_page.setPageTransformer(true, new ScalePageTransformer());
    viewpager_page.setOffscreenPageLimit(2);
    viewpager_page.setCurrentItem(0);
    // InitUI runs many times, so old page listeners are cleared first to keep them from piling up.
    viewpager_page.clearOnPageChangeListeners();
    viewpager_page.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageSelected(int arg0) {
        setPageNumber(arg0);
      }

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {

      }

      @Override
      public void onPageScrollStateChanged(int arg0) {
      }
    });
    indicator_layout.setupWithViewPager(viewpager_page);
    // The indicator only makes sense when there are exactly two pages to switch between.
    if (imageList.size() == 2) {
      indicator_layout.setVisibility(View.VISIBLE);
    } else {
      indicator_layout.setVisibility(View.GONE);
    }
    // In the paired layout, the firmware and ID sections are hidden and page 0 is only named.
    // Otherwise the Tx and SN rows are hidden and page 0 picks its firmware section.
    if (getState(3)) {
      if (!isSigle && !getState(0)) {
        InitVisibility(3);
        setDevicesName(0);
      } else {
        InitVisibility(2);
        setPageNumber(0);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    Ucmm.getInstance().setCur(currentSelectModelCode);
    // Only 64-byte frames are handled. In the WM622 format, data[0] is 0x55, data[1] is the
    // command and data[2] a flag. For example, command 30 with flag 1 is dropped, while command 23
    // with flag 1 passes.
    Ucmm.getInstance().setDataListener(new DataListener() {
      @Override
      public void onDataReceived(byte[] data) {
        if (isFinishing() || isDestroyed()) {
          return;
        }
        if (data.length != 64) {
          return;
        }
        if (isWM622) {
          if (data[0] == (byte) 0x55) {
            if ((1 == (data[2])) && 9 < data[1]
                && 21 != data[1]
                && 23 != data[1]) {
              return;
            }
            // A reply to command 50 marks the link as up, which ends the status retry loop on the
            // worker thread.
            if (data[1] == 50) {
              isConnect = true;
            }
            switch (data[1]) {
              case 50:
              case 2:
              case 3:
              case 4:
              case 23:
                Message msg = Message.obtain();
                msg.what = 0;
                msg.arg1 = data[1] & 0xFF;
                readMainHandler.sendMessage(msg);
                break;
            }
          }
        } else {
          // For other products, data[4] picks the parser: 3 and 4 carry 4-byte address/value
          // records, and 5 and 6 carry a block whose address Util.getAddress returns.
          switch (data[4]) {
            case 3:
            case 4:
              if (null == readMainHandler) {
                break;
              }
              byte[] resultData = Util.parseDataByR4B(data);
              // An 8-byte payload gives two records, copied from bytes 0–3 and 4–7; a 6-byte
              // payload gives one record and ignores the last two bytes; anything under 4 bytes
              // gives none.
              int num = resultData.length / 4;
              if (num == 1 && resultData.length < 4) {
                break;
              }
              for (int i = 0; i < num; i++) {
                byte[] item = new byte[4];
                byte[] value = new byte[2];
                byte[] cmd2 = new byte[2];
                if (num != 1) {
                  // Copies record i from bytes 4i to 4i+3; for example, i = 1 copies bytes 4 to 7.
                  for (int s = i * 4, e = 0; s < 4 * (i + 1); s++, e++) {
                    item[e] = resultData[s];
                  }
                }

                // first two bytes are the command, the next two its value
                for (int j = 0; j < 2; j++) {
                  cmd2[j] = num == 1 ? resultData[j] : item[j];
                  value[j] = num == 1 ? resultData[j + 2] : item[j + 2];
                }
                int cmd = Util.bytToInt(cmd2);
                int atr = data[4];
                if (8320 != cmd && 68 != cmd) {
                  Tools.loge("dataResult data = cmd:" + Tools.bytes2hex(cmd2) + " params:" + Tools.bytes2hex(value));
                }
                Bundle bundle = new Bundle();
                bundle.putByteArray("valueByte", value);
                Message msg = Message.obtain();
                msg.what = 1;
                msg.arg1 = cmd;
                msg.arg2 = atr;
                msg.setData(bundle);
                readMainHandler.sendMessage(msg);
              }
              break;
            case 5:
            case 6:
              int cmd = Util.getAddress(data);
              // Only the ID blocks are forwarded; msg.what is set to the address so
              // readMainHandler can tell Mic 1 (30) from Mic 2 (46).
              if (cmd == 30 || cmd == 46) {
                byte[] IdData = Util.parseDataByR4B(data);
                Bundle bundle = new Bundle();
                bundle.putByteArray("result", IdData);
                Message msg = Message.obtain();
                msg.what = cmd;
                msg.setData(bundle);
                readMainHandler.sendMessage(msg);
              }
              break;
          }
        }
      }
    });
    // Each resume restarts the handshake from zero attempts, so counters left from a previous
    // visit cannot end it early.
    synchronized (this) {
      isConnect = false;
      StateRetry = 0;
      isInit = false;
      InitCount = 0;
    }
    if (loading_dialog == null) {
      loading_dialog = new Dialog(this, R.style.BottomSheetDialog);
    }
    // The worker dismisses this dialog 100 ms after the handshake or the ID read succeeds.
    Jalvelor.getInstance().showLoadingDialog(loading_dialog);
    // WM622 sends 50, which is retried until a command-50 reply arrives, and 23, which is sent
    // once. Other products send 8327 for CODE6 or 65 otherwise, and each is retried until a status
    // reply reaches setConnectState.
    if (isWM622) {
      writeCmdMsg(50, 0);
      writeCmdMsg(23, 0);
    } else {
      if (TextUtils.equals(currentSelectModelCode, Ucmm.CODE6)) {
        writeCmdMsg(8327, 0);
      } else {
        writeCmdMsg(65, 0);
      }
    }
  }

  /**
   * Worker-thread handler: what 0 is a command with retry, 1 is a register read and 2 is a
   * register write. It is set to null in onDestroy, and every sender checks for that.
   */
  private Handler serviceHandler;

  private void initMyHandler() {
    HandlerThread handlerThread = new HandlerThread("WM621Activity");
    handlerThread.start();
    serviceHandler = new Handler(handlerThread.getLooper()) {
      @Override
      public void handleMessage(@NonNull Message msg) {
        super.handleMessage(msg);
        if (isFinishing() || isDestroyed()) {
          return;
        }
        if (msg.what == 0) {
          int cmd = msg.arg1;
          // A retried command whose counter is already at the limit is not sent again; this pass
          // only checks the reply to the previous request.
          boolean lastWait = cmd == 30 ? InitCount >= MIX_RETRY
              : (cmd == 50 || cmd == 8327 || cmd == 65) && StateRetry >= MIX_RETRY;
          // A WM622 command goes out as its single byte plus 62 zero bytes. Otherwise 30 starts
          // the ID reads, and any other command is added to initList and sent as a type-4 request;
          // for example, 65 asks for 11, 12, 13 and 65.
          if (!lastWait && isWM622) {
            byte[] datas = new byte[62];
            Arrays.fill(datas, (byte) 0);
            Ucmm.getInstance().send((byte) cmd, datas);
          } else if (!lastWait) {
            if (cmd == 30) {
              readID();
            } else {
              if (!initList.contains(msg.arg1)) {
                initList.add(msg.arg1);
              }
              Ucmm.getInstance().send((byte) 4, UdR.reqInitData(initList));
            }
          }

          // Only these four commands loop. Others, such as 23, are sent once.
          if (cmd == 50
              ||
              cmd == 8327
              ||
              cmd == 65
              ||
              cmd == 30
          ) {
            // The ID loop reschedules every 500 ms until isInit is set. Once InitCount passes the
            // limit, nothing more is scheduled and the check below ends the screen.
            if (cmd == 30) {
              if (InitCount <= MIX_RETRY) {
                if (!isInit) {
                  synchronized (DevicesInfoActivity.this) {
                    InitCount++;
                  }
                  writeCmdMsg(cmd, 500);
                } else {
                  Handler handler = new Handler(Looper.getMainLooper());
                  handler.postDelayed(new Runnable() {
                    public void run() {
                      if (loading_dialog != null) {
                        loading_dialog.dismiss();
                      }
                    }
                  }, 100);
                }
              }
              Tools.log(" InitCount ++ isInit=" + isInit + "------" + InitCount);
            } else {
              // Worked trace: counts 0 to 4 each send and then reschedule; at count 5 nothing is
              // sent, the count becomes 6, and the check below gives up about 2.5 s after the
              // first send.
              if (StateRetry <= MIX_RETRY) {
                if (!isConnect) {
                  synchronized (DevicesInfoActivity.this) {
                    StateRetry++;
                  }
                  writeCmdMsg(cmd, 500);
                } else {
                  // After a 65 handshake the ID read follows, so the dialog stays open until IDs
                  // arrive; for 50 and 8327 it is dismissed now.
                  if (msg.arg1 == 65) {
                    writeCmdMsg(30, 500);
                  } else {
                    // The dismissal is posted to the main looper because a Dialog must be touched
                    // on the UI thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                      public void run() {
                        if (loading_dialog != null) {
                          loading_dialog.dismiss();
                        }
                      }
                    }, 100);
                  }
                }
                Tools.log(" StateRetry ++ isConnect=" + isConnect + "------" + StateRetry);
              }
            }
            // Giving up removes the device record by product ID, reports RESULT_OK, closes the
            // screen and asks the user to reconnect.
            if (StateRetry > MIX_RETRY || InitCount > MIX_RETRY) {
              Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
              if (ucmr != null) {
                Ucmm.getInstance().remove(ucmr.getProductID());
              }
              setResult(Activity.RESULT_OK);
              Jalvelor.getInstance().ccActivity(1);
              Tools.makeText(R.string.please_reconnect_device);
              return;
            }
          }
        } else if (msg.what == 1) {
          // A read is sent as request type 4 for the address in arg1; a write (what 2) is sent as
          // type 3 with arg2 as its value.
          byte[] buff = Util.buildrrData(msg.arg1);
          Ucmm.getInstance().send((byte) 4, buff);
        } else if (msg.what == 2) {
          byte[] buff = Util.buildrwData(msg.arg1, msg.arg2);
          Ucmm.getInstance().send((byte) 3, buff);
        }
      }
    };
  }

  /**
   * Called on a status reply; isConnect ends the status retry loop. If TxState differs from the
   * value last drawn, the counters are reset, the dialog shown again, the UI redrawn and the same
   * status command restarted.
   */
  private void setConnectState(int cmd) {
    Ucmr result = Ucmm.getInstance().getUcmr(currentSelectModelCode);
    if (result != null) {
      isConnect = true;
      int mTxState = result.getTxState();
      int id = result.getProductID();
      CurrentPID = id;
      // Unlike the same check in InitUI, this one also reports RESULT_OK before closing.
      if (mTxState == 0 && getState(2)) {
        setResult(Activity.RESULT_OK);
        Jalvelor.getInstance().ccActivity(1);
      }
      if (mTxState != TxState) {
        synchronized (this) {
          isConnect = false;
          isInit = false;
          StateRetry = 0;
          InitCount = 0;
        }
        if (loading_dialog == null) {
          loading_dialog = new Dialog(this, R.style.BottomSheetDialog);
        }
        Jalvelor.getInstance().showLoadingDialog(loading_dialog);
        InitUI();
        if (serviceHandler != null) {
          writeCmdMsg(cmd, 0);
        }
      }
      TxState = mTxState;
    }
  }

  /**
   * The start and end views jump to page 0 or 1; setPageNumber ignores page 1 when only one page
   * exists.
   */
  @Override
  public void onClick(View view) {
    int id = view.getId();
    switch (id) {
      case R.id.start_View:
        if (viewpager_page.getCurrentItem() != 0) {
          setPageNumber(0);
        }
        break;
      case R.id.end_View:
        if (viewpager_page.getCurrentItem() != 1) {
          setPageNumber(1);
        }
        break;
      case R.id.copy_button:
        CopyDeviceInfo();
        break;
      case R.id.back_deviceMain:
        finish();
        break;
      case R.id.tv_ResetFactory:
        setResetFactory();
        break;
    }
  }

  /**
   * Asks for 16 bytes at address 30 for Mic 1 and 46 for Mic 2, under the same TxState conditions
   * as the Tx1 and Tx2 rows; the replies come back through the listener's 5/6 branch.
   */
  private void readID() {
    if (TxState == 1 || TxState == 3 || TxState == 4 || TxState > 5 || getState(0)) {
      Util.reqContinueData(30, 16);
    }
    if (TxState == 2 || TxState == 3 || TxState >= 5) {
      Util.reqContinueData(46, 16);
    }
  }

  /**
   * Numbers at or past the page count are ignored. For example, a single page with TxState 5 shows
   * the second firmware section, while TxState 4 or a getState(0) product shows the first.
   */
  private void setPageNumber(int num) {
    if (num >= imageList.size()) {
      return;
    }
    viewpager_page.setCurrentItem(num);
    if (num == 0) {
      if (imageList.size() == 1) {
        if (TxState == 4 || getState(0)) {
          InitVisibility(0);
        } else {
          InitVisibility(1);
        }
      } else {
        InitVisibility(0);
      }
    } else if (num == 1) {
      InitVisibility(1);
    } else {
      InitVisibility(2);
    }
    setDevicesName(num);
  }

  /**
   * Sets the title for a page. With TxState 6, page 0 reads name-1 and page 1 reads name-2.
   * TxState 3 or 8 names page 1 with CODE8, and a single page uses CODE8 unless TxState is 4 or
   * more or getState(0) holds.
   */
  private void setDevicesName(int num) {
    if (num <= imageList.size()) viewpager_page.setCurrentItem(num);
    if (num == 0) {
      if (imageList.size() == 1) {
        if (TxState >= 4 || !getState(2)) {
          tv_device_name.setText(getDeviceName());
        } else {
          tv_device_name.setText(Ucmm.CODE8);
        }
      } else if (TxState == 7) {
        tv_device_name.setText(Ucmm.CODE8);
      } else if (TxState == 6) {
        tv_device_name.setText(getDeviceName() + "-1");
      } else {
        tv_device_name.setText(getDeviceName());
      }
    } else if (num == 1) {
      if (TxState == 3 || TxState == 8) {
        tv_device_name.setText(Ucmm.CODE8);
      } else if (TxState == 6) {
        tv_device_name.setText(getDeviceName() + "-2");
      } else {
        tv_device_name.setText(getDeviceName());
      }
    }
  }

  /**
   * Mode 0 shows the first firmware section, 1 the second, 2 hides the Tx and SN rows, and any
   * other value hides all firmware and ID sections.
   */
  private void InitVisibility(int num) {
    if (num == 0) {
      findViewById(R.id.firmware_layout).setVisibility(View.VISIBLE);
      findViewById(R.id.firmware_layout_2).setVisibility(View.GONE);
      findViewById(R.id.ID_layout).setVisibility(View.GONE);
      findViewById(R.id.ID_layout_2).setVisibility(View.GONE);
    } else if (num == 1) {
      findViewById(R.id.firmware_layout).setVisibility(View.GONE);
      findViewById(R.id.firmware_layout_2).setVisibility(View.VISIBLE);
      findViewById(R.id.ID_layout).setVisibility(View.GONE);
      findViewById(R.id.ID_layout_2).setVisibility(View.GONE);
    } else if (num == 2) {
      findViewById(R.id.Tx1_layout).setVisibility(View.GONE);
      findViewById(R.id.Tx2_layout).setVisibility(View.GONE);
      findViewById(R.id.SN_layout).setVisibility(View.GONE);
    } else {
      findViewById(R.id.firmware_layout).setVisibility(View.GONE);
      findViewById(R.id.firmware_layout_2).setVisibility(View.GONE);
      findViewById(R.id.ID_layout).setVisibility(View.GONE);
      findViewById(R.id.ID_layout_2).setVisibility(View.GONE);
    }
    // On a single page other than TxState 3, a visible version field is labelled plain Mic, while
    // hidden fields keep their numbered labels.
    if (imageList.size() == 1 && TxState != 3) {
      if (TX1_Version.getVisibility() == View.VISIBLE) {
        TX1_name.setText("· Mic:  ");
      } else {
        TX1_name.setText("· Mic1:  ");
      }
      if (TX2_Version.getVisibility() == View.VISIBLE) {
        TX2_name.setText("· Mic:  ");
      } else {
        TX2_name.setText("· Mic2:  ");
      }
      if (firmware_Version.getVisibility() == View.VISIBLE) {
        firmware_name.setText("· Mic:  ");
      } else {
        firmware_name.setText("· Mic1:  ");
      }
      if (firmware_Version_2.getVisibility() == View.VISIBLE) {
        firmware_name_2.setText("· Mic:  ");
      } else {
        firmware_name_2.setText("· Mic2:  ");
      }
    } else {
      TX1_name.setText("· Mic1:  ");
      TX2_name.setText("· Mic2:  ");
      firmware_name.setText("· Mic1:  ");
      firmware_name_2.setText("· Mic2:  ");
    }
  }

  /**
   * Queues a command with retry on the worker after timer ms; it is dropped if the worker has been
   * released.
   */
  private void writeCmdMsg(int data, int timer) {
    if (serviceHandler != null) {
      Message msg = Message.obtain();
      msg.what = 0;
      msg.arg1 = data;
      serviceHandler.sendMessageDelayed(msg, timer);
    }
  }

  /**
   * Sends a register write immediately; direction travels as the written value.
   */
  private void writeSigmaBusMsg(int data, int direction) {
    if (serviceHandler != null) {
      Message msg = Message.obtain();
      msg.what = 2;
      msg.arg1 = data;
      msg.arg2 = direction;
      serviceHandler.sendMessage(msg);
    }
  }

  /**
   * Register reads are delayed 50 ms so that several InitUI requests queue in order.
   */
  private void readDataMsg(int data) {
    if (serviceHandler != null) {
      Message msg = Message.obtain();
      msg.what = 1;
      msg.arg1 = data;
      serviceHandler.sendMessageDelayed(msg, 50);
    }
  }

  /**
   * Clearing the listener stops frame handling while paused; onResume registers it again and
   * restarts the handshake.
   */
  @Override
  protected void onPause() {
    super.onPause();
    Ucmm.getInstance().setDataListener(null);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    serviceHandler.removeCallbacks(null);
    // Quitting the worker looper discards messages still queued, including pending retries.
    serviceHandler.getLooper().quit();
    serviceHandler = null;
    readMainHandler.removeCallbacks(null);
    readMainHandler = null;
  }

  /**
   * After confirmation, WM622 devices get command 1 and others a write of 4106. For the
   * getState(4) group the value follows TxState (1 or 4 gives 1, 2 or 5 gives 2, otherwise 3);
   * other products get 1. After 150 ms the record is removed and the screen closed.
   */
  private void setResetFactory() {
    Activity topActivity = Jalvelor.getInstance().getTopActivity();
    Dialog confirmDialog = new Dialog(topActivity, R.style.BottomSheetDialog);
    Jalvelor.getInstance().showConfirmTipsDialog(confirmDialog,
        R.string.Restore_factory_title, R.string.Restore_factory_tips, new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (isWM622) {
              byte[] datas = new byte[62];
              Arrays.fill(datas, (byte) 0);
              Ucmm.getInstance().send((byte) 1, datas);
            } else {
              if (getState(4)) {
                if (TxState == 1 || TxState == 4) {
                  writeSigmaBusMsg(4106, 1);
                } else if (TxState == 2 || TxState == 5) {
                  writeSigmaBusMsg(4106, 2);
                } else {
                  writeSigmaBusMsg(4106, 3);
                }
              } else {
                writeSigmaBusMsg(4106, 1);
              }
            }
            tv_ResetFactory.postDelayed(new Runnable() {
              @Override
              public void run() {
                Ucmm.getInstance().remove(CurrentPID);
                Jalvelor.getInstance().ccActivity(1);
                confirmDialog.dismiss();
              }
            }, 150);
          }
        });
  }

  /**
   * Copies only the sections now visible, in a fixed order, after a Microphone: line holding the
   * shown title; any earlier toast is cancelled so messages do not stack.
   */
  @SuppressLint({ "SetTextI18n", "ObsoleteSdkInt" })
  private void CopyDeviceInfo() {

    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    Ucmm.getInstance().getUcmr(currentSelectModelCode);
    String label = "Microphone:";
    if (tv_device_name.getText() != null) {
      label += tv_device_name.getText();
    }
    if (findViewById(R.id.firmware_layout).getVisibility() == View.VISIBLE) {
      label += "\n" + firmware_name.getText();
      label += firmware_Version.getText();
    }
    if (findViewById(R.id.firmware_layout_2).getVisibility() == View.VISIBLE) {
      label += "\n" + firmware_name_2.getText();
      label += firmware_Version_2.getText();
    }
    if (findViewById(R.id.ID_layout).getVisibility() == View.VISIBLE) {
      label += "\nID:";
      label += ID_Version.getText();
    }
    if (findViewById(R.id.ID_layout_2).getVisibility() == View.VISIBLE) {
      label += "\nID:";
      label += ID_Version_2.getText();
    }
    if (findViewById(R.id.Rx_layout).getVisibility() == View.VISIBLE) {
      label += "\n" + RX_name.getText();
      label += RX_Version.getText();
    }
    if (findViewById(R.id.Tx1_layout).getVisibility() == View.VISIBLE) {
      label += "\n" + TX1_name.getText();
      label += TX1_Version.getText();
    }
    if (findViewById(R.id.Tx2_layout).getVisibility() == View.VISIBLE) {
      label += "\n" + TX2_name.getText();
      label += TX2_Version.getText();
    }
    if (findViewById(R.id.SN_layout).getVisibility() == View.VISIBLE) {
      label += "\nSN:";
      label += SN_Version.getText();
    }
    ClipData mClipData = ClipData.newPlainText("label", label);
    clipboard.setPrimaryClip(mClipData);
    if (toast != null) {
      toast.cancel();
    }
    toast = new Toast(this);
    Jalvelor.getInstance().showTextToast(toast, R.string.Copy_successful);
  }

  /**
   * Maps each group of four product IDs to one model code; any other ID gives null.
   */
  private String getDeviceName() {
    String name = null;
    switch (CurrentPID) {
      case 0x40E:
      case 0x410:
      case 0x40F:
      case 0x411: {
        name = Ucmm.CODE9;
      }
      break;
      case 0x414:
      case 0x415:
      case 0x416:
      case 0x417:
        name = Ucmm.CODE14;

        break;
      case 0x41A:
      case 0x41B:
      case 0x41C:
      case 0x41D:
        name = Ucmm.CODE18;

        break;
    }

    return name;
  }

  /**
   * Looks up by name for a String and by product ID for an Integer; a miss or any other type,
   * including a null name, gives 0. Both maps are rebuilt on every call.
   */
  private int getDeviceIcon(Object identifier) {
    Map<String, Integer> nameToImgMap = new HashMap<String, Integer>() {
      {
        put(Ucmm.CODE9, R.drawable.device1_icon);
        put(Ucmm.CODE14, R.drawable.pd100w_icon);
        put(Ucmm.CODE18, R.drawable.dgm20w_icon);
      }
    };
    Map<Integer, Integer> pidToImgMap = new HashMap<Integer, Integer>() {
      {
        put(0x411, R.drawable.device1_icon);
        put(0x417, R.drawable.pd100w_icon);
        put(0x41D, R.drawable.dgm20w_icon);
        put(0x410, R.drawable.device2_icon_camera);
        put(0x40F, R.drawable.device2_icon_lightning);
        put(0x40E, R.drawable.device2_icon);
        put(0x414, R.drawable.device2_icon);
        put(0x415, R.drawable.device2_icon_lightning);
        put(0x416, R.drawable.device2_icon_camera);
        put(0x41A, R.drawable.device2_icon);
        put(0x41B, R.drawable.device2_icon_lightning);
        put(0x41C, R.drawable.device2_icon_camera);
      }
    };
    if (identifier instanceof String) {
      Integer imgResource = nameToImgMap.get(identifier);
      return (imgResource != null) ? imgResource : 0;
    } else if (identifier instanceof Integer) {
      Integer imgResource = pidToImgMap.get(identifier);
      return (imgResource != null) ? imgResource : 0;
    } else {
      return 0;
    }
  }

  /**
   * Product-ID predicates. 0 matches 0x411, 0x417 and 0x41D, and 2 is its negation. 3 matches
   * 0x40E–0x411 and 0x414–0x41D except 0x418 and 0x419, which is twelve IDs. 4 is group 3 without
   * the state-0 three, which is nine IDs. Unknown states return false.
   */
  private boolean getState(int state) {
    if (state == 0) {
      return CurrentPID == 0x411
          || CurrentPID == 0x417
          || CurrentPID == 0x41D;
    }
    if (state == 1) {
      return CurrentPID == 0x410
          || CurrentPID == 0x416
          || CurrentPID == 0x41C;
    }
    if (state == 2) {
      return CurrentPID != 0x411
          && CurrentPID != 0x417
          && CurrentPID != 0x41D;
    }
    if (state == 3) {
      return (CurrentPID >= 0x40E && CurrentPID <= 0x411)
          || (CurrentPID >= 0x414 && CurrentPID <= 0x41D && CurrentPID != 0x418 && CurrentPID != 0x419)
          ;
    }
    if (state == 4) {
      if ((CurrentPID >= 0x40E && CurrentPID < 0x411)
          || (CurrentPID >= 0x414 && CurrentPID < 0x41D && CurrentPID != 0x418 && CurrentPID != 0x419 && CurrentPID != 0x417)
      ) {
        return true;
      }
    }
    return false;
  }
}
