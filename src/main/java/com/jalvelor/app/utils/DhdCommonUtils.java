/*
 * Static helpers that map numeric pids and device name strings to device names, icons, help pages
 * and view grouping, plus byte conversion and an on-screen debug log. Several helpers share the
 * same pid blocks (1038–1041, 1044–1047, 1050–1053) and the same "_Camera" and "_Lightning" name
 * suffixes. manageDevicesList builds names with those suffixes, and setDeviceIcon looks them up.
 * Lookup tables are rebuilt as new collections on every call, so callers may change what they
 * receive without affecting later calls. The integer lists at the top, by contrast, are single
 * shared instances.
 */
package com.jalvelor.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalvelor.app.R;
import com.jalvelor.app.activities.WVActivity;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.Ucmr;
import com.jalvelor.app.customview.SceneSelectorRadioView;
import com.jalvelor.app.customview.SceneSelectorRadioView.SceneItem;
import com.jalvelor.app.customview.SceneSelectorRadioView.SceneTab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DhdCommonUtils {
    /**
     * These fixed integer lists are public, mutable ArrayLists shared by every caller, so an add
     * or remove through any reference is seen everywhere. reconnectCmd and cmdDm40Connect hold the
     * same single value in separate lists.
     */
    public static final List<Integer> dm40LiveList =
            new ArrayList<>(Arrays.asList(8368, 8327, 8317, 8319, 8318, 8324, 8325, 8226, 8321, 8330, 8329, 8331, 8332, 8333, 8372));
    public static final List<Integer> dm40PresetCmdList = new ArrayList<>(Arrays.asList(8226, 8375, 8376, 8377, 8331));
    public static final List<Integer> deviceInfoCmdList = new ArrayList<>(Arrays.asList(11, 12, 13));
    public static final List<Integer> reconnectCmd = new ArrayList<>(Collections.singletonList(8327));
    public static final List<Integer> cmd208C = new ArrayList<>(Collections.singletonList(8332));
    public static final List<Integer> cmdDm40Connect = new ArrayList<>(Collections.singletonList(8327));

    /**
     * Builds a new HashSet on each call from thirteen Ucmm constants and one literal name; the set
     * holds fourteen entries only if all of those strings differ.
     */
    public final static Set<String> getDeviceSet() {
        Set<String> deviceSet = new HashSet<>();
        deviceSet.add(Ucmm.CODE8);
        deviceSet.add(Ucmm.CODE9);
        deviceSet.add(Ucmm.CODE10);
        deviceSet.add(Ucmm.CODE11);
        deviceSet.add(Ucmm.CODE12);
        deviceSet.add(Ucmm.CODE14);
        deviceSet.add(Ucmm.CODE15);
        deviceSet.add(Ucmm.CODE16);
        deviceSet.add(Ucmm.CODE17);
        deviceSet.add(Ucmm.CODE18);
        deviceSet.add(Ucmm.CODE19);
        deviceSet.add(Ucmm.CODE20);
        deviceSet.add(Ucmm.CODE21);
        deviceSet.add("DM40 Live");
        return deviceSet;
    }

    /**
     * Returns true first when ucmr.getDe() equals one of three Ucmm codes or the name getDm40Ids
     * gives for this pid. Once that name check fails, pid alone decides: 1039 gives true and 1045
     * gives true. 1048 gives false because 1047 to 1049 are carved out of the 1044 to 1052 block,
     * and 1041 and 1053 give false.
     */
    public static boolean shouldBlockWhenTxStateZero(Ucmr ucmr, int pid) {
        if (TextUtils.equals(ucmr.getDe(), Ucmm.CODE5) ||
                TextUtils.equals(ucmr.getDe(), Ucmm.CODE6) ||
                TextUtils.equals(ucmr.getDe(), Ucmm.CODE7) ||
                TextUtils.equals(ucmr.getDe(), getDm40Ids().get(pid))
        ) {
            return true;
        }

        if (pid >= 1038 && pid < 1041) {
            return true;
        }
        if (pid >= 1044 && pid < 1053) {
            return pid != 1047 && pid != 1048 && pid != 1049;
        }

        return false;
    }

    /**
     * Returns a fresh map in which five pids all map to one literal name. setHelpSupportUrl uses
     * it as a membership test (containsKey), and shouldBlockWhenTxStateZero uses it as a name
     * lookup.
     */
    public final static Map<Integer, String> getDm40Ids() {
        Map<Integer, String> map = new HashMap<>();
        map.put(1056, "DM40 Live");
        map.put(1057, "DM40 Live");
        map.put(1058, "DM40 Live");
        map.put(1042, "DM40 Live");
        map.put(1043, "DM40 Live");
        return map;
    }

    public final static List<String>  getDm40INames(){
        List<String> list = new ArrayList<>();
        list.add("DM40 Live");
        return list;
    }

    /**
     * Maps each block of four pids to one Ucmm name, and any other pid yields null, including the
     * five keys of getDm40Ids. Examples: 1039 gives CODE9, 1046 gives CODE14 and 1048 gives null.
     */
    public static String getDeviceName(int pid) {
        final String deviceName;
        if (pid == 1038 || pid == 1040 || pid == 1039 || pid == 1041) {
            deviceName = Ucmm.CODE9;
        } else if (pid == 1044 || pid == 1045 || pid == 1046 || pid == 1047) {
            deviceName = Ucmm.CODE14;
        } else if (pid == 1050 || pid == 1051 || pid == 1052 || pid == 1053) {
            deviceName = Ucmm.CODE18;
        } else {
            deviceName = null;
        }
        return deviceName;
    }

    /**
     * Splits value into length bytes, keeping the low length bytes and dropping any higher ones;
     * flag true puts the least significant byte first. Example: 0x1234 with length 2 gives {0x34,
     * 0x12} when flag is true and {0x12, 0x34} when false. 0x01020304 with length 3 and flag false
     * gives {0x02, 0x03, 0x04}.
     */
    public static byte[] intToBytes(int value, int length, boolean flag) {
        final int i = 4;
        if (length < 1 || length > i) {
            throw new IllegalArgumentException("length must be between 1 and 4");
        }
        final byte[] result = new byte[length];
        for (int j = 0; j < length; j++) {
            // 根据大小端确定移位方式
            int shift = flag ? (j * 8) : ((length - 1 - j) * 8);
            // Masking after the arithmetic shift keeps eight bits, so negative values come out as
            // two's-complement bytes; -1 gives 0xFF in every position.
            result[j] = (byte) ((value >> shift) & 0xFF);
        }
        return result;
    }

    /**
     * Chooses a help page from the device language and the pid, then opens it through
     * WVActivity.goToActivity. Language "zh" selects one set of pages and every other language
     * selects the second set. Within each set the default page is kept when getDeviceName returns
     * CODE9 or no later branch matches. The CODE14 and CODE18 checks run before the getDm40Ids
     * membership test.
     */
    public static void setHelpSupportUrl(Context mContext, int pid) {
        // Only the language part of the default locale is compared, so every Chinese region or
        // script variant takes the first branch.
        String lang = Locale.getDefault().getLanguage();
        if (TextUtils.equals(lang, "zh")) {
            String helpSupportUrl = "https://faq.vendor-cn.example/docs/PD200W-T1-Plus-APP-shi-yong-bang-zhu-4fxX";
            if (!TextUtils.equals(DhdCommonUtils.getDeviceName(pid), Ucmm.CODE9)) {
                if (TextUtils.equals(DhdCommonUtils.getDeviceName(pid), Ucmm.CODE14)) {
                    helpSupportUrl = "https://faq.vendor-cn.example/docs/PD100W-T1-Plus-APP-shi-yong-bang-zhu";
                } else if (TextUtils.equals(DhdCommonUtils.getDeviceName(pid), Ucmm.CODE18)) {
                    helpSupportUrl = "https://faq.vendor-cn.example/docs/DGM20W-APP-shi-yong-bang-zhu";
                } else if (getDm40Ids().containsKey(pid)) {
                    helpSupportUrl = "https://faq.vendor-cn.example/docs/DM40-Live-APP-shi-yong-bang-zhu";
                }
            }
            WVActivity.goToActivity(mContext, helpSupportUrl);
        } else {
            String helpSupportUrl = "https://update.vendor.example/Html/pd200w/user_manual.html";
            if (!TextUtils.equals(DhdCommonUtils.getDeviceName(pid), Ucmm.CODE9)) {
                if (TextUtils.equals(DhdCommonUtils.getDeviceName(pid), Ucmm.CODE14)) {
                    helpSupportUrl = "https://faq.vendor.example/docs/PD100W-T1-Plus-Mobile-User-Guide#Configuration_1:";
                } else if (TextUtils.equals(DhdCommonUtils.getDeviceName(pid), Ucmm.CODE18)) {
                    helpSupportUrl = "https://faq.vendor.example/docs/DGM20W-Mobile-User-Guide";
                } else if (getDm40Ids().containsKey(pid)) {
                    helpSupportUrl = "https://faq.vendor.example/docs/DM40-Live-Mobile-User-Guide";
                }
            }
            WVActivity.goToActivity(mContext, helpSupportUrl);
        }
    }

    /**
     * Modes 0, 1 and 2 map to three string resources, and any other value yields an empty string
     * rather than an error.
     */
    public static String getModeName(Context mContext, int mode) {
        return switch (mode) {
            case 0 -> mContext.getString(R.string.Fixed);
            case 1 -> mContext.getString(R.string.Loop);
            case 2 -> mContext.getString(R.string.Breathe);
            default -> "";
        };
    }

    /**
     * Appends one line to an on-screen log panel. It does nothing when layout or log is null or
     * when Jalvelor.isRelease is true. Otherwise the work is posted to the main looper, so this
     * may be called from any thread and the line appears after the current main-thread work.
     */
    public static void addUpdateLog(String log, final RelativeLayout layout, Context mContext) {
        if (layout == null || log == null) {
            return;
        }
        if (Jalvelor.isRelease) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Once the panel holds more than six children, the oldest (index 0) is removed
                // before the new line is added, so a panel at seven children stays at seven.
                if (layout.getChildCount() > 6) {
                    layout.removeViewAt(0);
                }
                TextView textView = new TextView(mContext);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params1.setMargins(0, 0, 0, 0);
                textView.setLayoutParams(params1);
                // Colour is chosen by substring, and the checks run in order, so a message
                // containing both "send" and "other" is shown in red.
                if (log.contains("send") || log.contains("Recording")) {
                    textView.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                } else if (log.contains("other")) {
                    textView.setTextColor(ContextCompat.getColor(mContext, R.color.setup_normal_color_pressed));
                } else {
                    textView.setTextColor(ContextCompat.getColor(mContext, R.color.Update_log_text_color));
                }
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                textView.setLineSpacing(12, 1);
                textView.setText(log);
                layout.addView(textView);
            }
        });
    }

    /**
     * Fills the selector with six tabs, then attaches three numbered items to each of the last
     * five; the first tab gets no item list here. Each item list is registered under the same
     * localized string used as that tab's title. Each item label is that string with 1, 2 or 3
     * appended, so a label Rock gives Rock1, Rock2 and Rock3.
     */
    public static void initSceneViewDatas(SceneSelectorRadioView sceneViewDataChoose, Context mContext) {
        List<SceneTab> sceneTabList = new ArrayList<>();
        sceneTabList.add(new SceneTab(R.mipmap.icon_original, R.mipmap.icon_original_selected, mContext.getResources().getString(R.string.Scene_Original)));
        sceneTabList.add(new SceneTab(R.mipmap.icon_pop, R.mipmap.icon_pop_selected, mContext.getResources().getString(R.string.population)));
        sceneTabList.add(new SceneTab(R.mipmap.icon_rock, R.mipmap.icon_rock_selected, mContext.getResources().getString(R.string.rock)));
        sceneTabList.add(new SceneTab(R.mipmap.icon_ethnic, R.mipmap.icon_ethnic_selected, mContext.getResources().getString(R.string.ethnic)));
        sceneTabList.add(new SceneTab(R.mipmap.icon_minyao, R.mipmap.icon_minyao_selected, mContext.getResources().getString(R.string.folk)));
        sceneTabList.add(new SceneTab(R.mipmap.icon_rap, R.mipmap.icon_rap_selected, mContext.getResources().getString(R.string.rap)));
        sceneViewDataChoose.setTabs(sceneTabList);

        List<SceneItem> populationItems = new ArrayList<>();
        populationItems.add(new SceneItem(mContext.getResources().getString(R.string.population) + "1"));
        populationItems.add(new SceneItem(mContext.getResources().getString(R.string.population) + "2"));
        populationItems.add(new SceneItem(mContext.getResources().getString(R.string.population) + "3"));
        sceneViewDataChoose.setSceneItems(mContext.getString(R.string.population), populationItems);

        List<SceneItem> rockList = new ArrayList<>();
        rockList.add(new SceneItem(mContext.getResources().getString(R.string.rock) + "1"));
        rockList.add(new SceneItem(mContext.getResources().getString(R.string.rock) + "2"));
        rockList.add(new SceneItem(mContext.getResources().getString(R.string.rock) + "3"));
        sceneViewDataChoose.setSceneItems(mContext.getString(R.string.rock), rockList);

        List<SceneItem> ethList = new ArrayList<>();
        ethList.add(new SceneItem(mContext.getResources().getString(R.string.ethnic) + "1"));
        ethList.add(new SceneItem(mContext.getResources().getString(R.string.ethnic) + "2"));
        ethList.add(new SceneItem(mContext.getResources().getString(R.string.ethnic) + "3"));
        sceneViewDataChoose.setSceneItems(mContext.getString(R.string.ethnic), ethList);

        List<SceneItem> folkList = new ArrayList<>();
        folkList.add(new SceneItem(mContext.getResources().getString(R.string.folk) + "1"));
        folkList.add(new SceneItem(mContext.getResources().getString(R.string.folk) + "2"));
        folkList.add(new SceneItem(mContext.getResources().getString(R.string.folk) + "3"));
        sceneViewDataChoose.setSceneItems(mContext.getString(R.string.folk), folkList);

        List<SceneItem> rapList = new ArrayList<>();
        rapList.add(new SceneItem(mContext.getResources().getString(R.string.rap) + "1"));
        rapList.add(new SceneItem(mContext.getResources().getString(R.string.rap) + "2"));
        rapList.add(new SceneItem(mContext.getResources().getString(R.string.rap) + "3"));
        sceneViewDataChoose.setSceneItems(mContext.getString(R.string.rap), rapList);
    }

    /**
     * Sets icon from one of two tables, chosen by the runtime type of pid. A String is looked up
     * by name, including the suffixed names that manageDevicesList produces, and an Integer is
     * looked up by numeric pid. Any other type, a null pid or a missing key leaves the icon
     * unchanged. Both maps are rebuilt as anonymous HashMap subclasses on every call.
     */
    public static void setDeviceIcon(ImageView icon, Object pid) {
        Map<String, Integer> deviceMapByStr = new HashMap<String, Integer>() {
            {
                put("PD400X", R.drawable.p);
                put("DM30", R.drawable.m);
                put("DM30 RGB", R.drawable.r);
                put("PD200X", R.drawable.d);
                put(Ucmm.CODE5, R.drawable.device650);
                put(Ucmm.CODE5 + "_Camera", R.drawable.wm650_camera);
                put(Ucmm.CODE5 + "_Lightning", R.drawable.wm650_lightning);

                put(Ucmm.CODE7, R.drawable.wm622_type_c);
                put(Ucmm.CODE7 + "_Camera", R.drawable.wm622_camera);

                put(Ucmm.CODE6, R.drawable.wm621);
                put(Ucmm.CODE6 + "_Lightning", R.drawable.wm621);
                put(Ucmm.CODE6 + "_Camera", R.drawable.wm621);
                put(Ucmm.CODE9, R.drawable.device1_icon);
                put(Ucmm.CODE14, R.drawable.pd100w_icon);
                put(Ucmm.CODE18, R.drawable.dgm20w_icon);
                put(Ucmm.CODE22, R.drawable.t1pro_icon);
                put(Ucmm.CODE22 + "_Lightning", R.drawable.t1pro_icon_lightning);
                put(Ucmm.CODE22 + "_Lightning", R.drawable.t1pro_icon_lightning);
                put("DM40 Live RX", R.mipmap.icon_dm40_main);
                put("DM40 Live TX", R.mipmap.icon_dm40_main);
                put("DM40 Live", R.mipmap.icon_dm40_main);
            }
        };

        Map<Integer, Integer> deviceMapById = new HashMap<Integer, Integer>() {
            {
                put(1026, R.drawable.device650);
                put(1025, R.drawable.wm650_lightning);
                put(1027, R.drawable.wm650_camera);

                put(1033, R.drawable.wm621);
                put(1035, R.drawable.wm621);
                put(1034, R.drawable.wm621);

                put(1031, R.drawable.wm622_type_c);
                put(1032, R.drawable.wm622_camera);

                put(1041, R.drawable.device1_icon);

                put(1047, R.drawable.pd100w_icon);

                put(1053, R.drawable.dgm20w_icon);

                put(1040, R.drawable.device2_icon_camera);
                put(1039, R.drawable.device2_icon_lightning);
                put(1038, R.drawable.device2_icon);

                put(1044, R.drawable.device2_icon);
                put(1045, R.drawable.device2_icon_lightning);
                put(1046, R.drawable.device2_icon_camera);

                put(1050, R.drawable.device2_icon);
                put(1051, R.drawable.device2_icon_lightning);
                put(1052, R.drawable.device2_icon_camera);

                put(1048, R.drawable.t1pro_icon);
                put(1049, R.drawable.t1pro_icon_lightning);
                put(1042, R.mipmap.icon_dm40_main);
                put(1056, R.mipmap.icon_dm40_main);
                put(1057, R.mipmap.icon_dm40_main);
                put(1058, R.mipmap.icon_dm40_main);
                put(1043, R.mipmap.icon_dm40_main);
            }
        };

        if (pid instanceof String) {
            if (deviceMapByStr.get(pid) != null) {
                icon.setImageResource(deviceMapByStr.get(pid));
            }
        } else if (pid instanceof Integer) {
            if (deviceMapById.get(pid) != null) {
                icon.setImageResource(deviceMapById.get(pid));
            }
        }
    }


    public static List<String> singleViewNameList() {
        List<String> list = new ArrayList<>();
        list.add("P0KT01");
        list.add("P0KT02");
        list.add("P0KT06");
        list.add("P0KT05");
        return list;
    }

    /**
     * Returns a new list of eight pids: the last member of each four-pid block (1041, 1047, 1053)
     * plus the five keys of getDm40Ids.
     */
    public static List<Integer> singleViewPidList() {
        List<Integer> list = new ArrayList<>();
        list.add(1041);//pd200w
        list.add(1047);//pd100w
        list.add(1053);//dgm20w
        list.add(1056);//dm40
        list.add(1057);//dm40
        list.add(1058);//dm40
        list.add(1042);//dm40
        list.add(1043);//dm40
        return list;
    }

    /**
     * The upper bounds are exclusive, so 1041 and 1053 return false while 1040 and 1047 return
     * true.
     */
    public static boolean isMultipleView(int pid) {
        return (pid >= 1038 && pid < 1041) || (pid >= 1044 && pid < 1053);
    }

    public static List<String> multipleViewNameList() {
        List<String> list = new ArrayList<>();
        list.add(Ucmm.CODE5);//wm650
        list.add(Ucmm.CODE6);// wm621
        list.add(Ucmm.CODE7);// wm622
        return list;
    }


    /**
     * Returns the device-name list with the entry for imgName replaced. A null or empty input
     * starts a new list, but a non-empty one is edited in place and returned, so the caller's list
     * changes too. With isMore true the list is returned after the removals, with nothing added.
     * Otherwise one name is appended, with a suffix chosen by pid.
     */
    public static List<String> manageDevicesList(List<String> devicesListBefore, boolean isMore, Integer pid, String imgName) {
        List<String> devicesList = new ArrayList<>();
        if (devicesListBefore != null && !devicesListBefore.isEmpty()) {
            devicesList = devicesListBefore;
        }

        // This is a substring match, not equality, so imgName "AB" removes "AB", "AB_Camera" and
        // "ABC" alike.
        devicesList.removeIf(devices -> devices.contains(imgName));

        // For pids in the three four-wide blocks, one occurrence of each of the thirteen grouped
        // names and each of their suffixed variants is removed.
        if ((pid >= 1038 && pid <= 1041) || (pid >= 1044 && pid <= 1047) || (pid >= 1050 && pid <= 1053)) {
            String[] devicesArr = {Ucmm.CODE8, Ucmm.CODE9, Ucmm.CODE10, Ucmm.CODE11, Ucmm.CODE12, Ucmm.CODE14, Ucmm.CODE15, Ucmm.CODE16, Ucmm.CODE17, Ucmm.CODE18, Ucmm.CODE19, Ucmm.CODE20, Ucmm.CODE21};
            for (String item : devicesArr) {
                devicesList.remove(item);
                devicesList.remove(item + "_Camera");
                devicesList.remove(item + "_Lightning");
            }
        }
        Tools.logd("keyName-----" + imgName + "--devicesList=" + devicesList);
        //使用传入的值
        if (isMore) {
            return devicesList;
        }

        //自己组装
        if (pid == 1039 || pid == 1025 || pid == 1034 || pid == 1045 || pid == 1051 || pid == 1049) {
            devicesList.add(imgName + "_Lightning");
        } else if (pid == 1040 || pid == 1027 || pid == 1032 || pid == 1035 || pid == 1052 || pid == 1046) {
            devicesList.add(imgName + "_Camera");
        } else {
            devicesList.add(imgName);
        }
        return devicesList;
    }


    /**
     * Keeps the low eight bits, so values wrap: 300 gives 44, and 255 gives -1 as a signed byte.
     */
    public static byte intToByte(int data) {
        final int i = 0xFF;
        return (byte) (data & i);
    }

    /**
     * A null or empty array counts as all zero; otherwise the loop stops at the first non-zero
     * byte.
     */
    public static boolean isAllZero(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return true;
        }
        for (byte b : bytes) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

}
