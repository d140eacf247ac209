/*
 * Builds and drives a device settings page. It inflates one of two layouts, chosen by page name
 * and product ID, and binds controls for microphone gain, monitor volume, noise reduction,
 * channel, monitor routing and scene tabs; the second layout also has a lights bottom sheet. User
 * input goes from listeners into set* helpers that update the views, and they send a code and
 * value through Ucmm.getInstance().setOnClicked only when the source control is pressed or a user
 * flag is set. Device pushes arrive through the public Refresh* methods as a dst code plus a
 * two-byte payload and call the same helpers, and the pressed checks keep those values from being
 * echoed back. Scene state is held in SceneMode, SceneStyle and the per-scene cache saveSceneList,
 * and each scene's sub-page is a SceneModeFragment swapped into R.id.frame.
 */
package com.jalvelor.app.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.jalvelor.app.R;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.Ucmr;
import com.jalvelor.app.bis.Util;
import com.jalvelor.app.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The fragment is its own click, checked-change and SceneModeFragment child listener, so every
 * bound control ends up in the onClick, onCheckedChanged or onChildButtonClicked switches below,
 * dispatched by view ID or scene index.
 */
public class DeviceFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SceneModeFragment.OnChildClickListener {

    private SeekBar mic_seekbar, monitor_seekbar;
    private TextView mic_progress, monitor_progress;
    private RadioGroup scene_group, noise_radio_layout, channel_group;
    private RadioButton scene_original, scene_broadcast, scene_ktv, scene_Podcast, scene_vlog, radio_weak, radio_middle, radio_powerful, radio_mono, radio_stereo;
    private Switch external_switch, noise_switch,Indicator_switch,lights_switch;
    private BottomSheetBehavior<View> lightBehavior;
    private BottomSheetDialog light_dialog;
    private ImageView T1_icon, T2_icon, monitor_show,device_icon;
    private TextView near_distance, middle_distance, far_distance, T1_name, T2_name, T1_tips, T2_tips, monitor_how;
    private CheckBox checkBox_T1, checkBox_host, checkBox_T2;
    private RelativeLayout channel_layout, monitor_layout, monitor_host_layout, monitorTip_layout;
    private FrameLayout frame;
    private View bottom_line;
    private HorizontalScrollView light_layout;
    private RadioGroup lightMode_group,light_RadioGroup;
    private SeekBar light_seekBar;
    private TextView seekBar_value,tv_lightsMode,tv_lightsValue;
    private ToggleButton toggle_Light;
    private RadioButton radio_fixed, radio_breathe, radio_loop,lightsIcon;
    private Toast toast;

    /**
     * currentSelectModelCode is read from Ucmm.getCur() once in onCreateView and used again in the
     * external-switch confirm handler to look up the same Ucmr record before it is removed.
     */
    private String pageName, currentSelectModelCode;
    private Ucmr ucmr;

    /**
     * LightMode follows the onClick mapping: 0 is fixed, 1 is loop, 2 is breathe. LightFixedValue
     * is a child index into light_RadioGroup. SceneMode is the tab index and SceneStyle the style
     * sent with it.
     */
    private int LightMode=0,Brightness=0,LightBrightValue=0,LightFixedValue=0,LightCustomCount=0,SceneMode=0,SceneStyle=0;
    /**
     * TxState selects how many monitor rows are shown and how they are labelled. CurrentPID groups
     * (1038–1041, 1044–1047, 1050–1053) select the arrays, icons and visibility. Both stay 0 when
     * no Ucmr is found.
     */
    private int TxState = 0, CurrentPID = 0, ReverbLevel = 1;
    /**
     * touchDragGainProgress is cleared before a programmatic seek bar update so the resulting
     * callback does not send the value back. isLightSwitch and isNoiseSwitch ask for a toast after
     * a device-pushed change. isCustomScene makes the next tab change ask for confirmation first.
     */
    private boolean ReverbSwitch = false, LightSwitch = false,isChanelPress =false, touchDragGainProgress = true,isLightSwitch=false,isNoiseSwitch=false,isCustomScene=false;
    private View view_mask;
    private List<String> tabTitle, tabKey;
    private SceneModeFragment originalFragment, vlogFragment, liveFragment, ktvFragment, PodcastFragment;
    private SceneModeFragment currentFragment;
    private TabLayout tab_layout;
    /**
     * Filled one component at a time by Refresh208For288F (hue, saturation, value) before
     * AddCustomLight turns it into a colour.
     */
    private float[] hsv = {0, 0, 0};
    private Dialog scene_dialog;
    /**
     * One cached style per scene tab, index 0 to 4. A tab switch sends the slot for that tab, so
     * each scene comes back with the style it last had.
     */
    private byte[] saveSceneList={0,0,0,0,0};

    /**
     * The page name stored here decides the layout, the scene arrays and which command codes each
     * control sends.
     */
    public static DeviceFragment newInstance(String param1) {
        DeviceFragment fragment = new DeviceFragment();
        Bundle args = new Bundle();
        args.putString("pageName", param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pageName stays null when no arguments were set. setSceneMode then returns at its guard,
        // so scene changes do nothing.
        if (getArguments() != null) {
            pageName = getArguments().getString("pageName");
        }
    }

    @SuppressLint({"UseCompatLoadingForDrawables", "WrongConstant"})
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When no Ucmr exists for the current code, TxState and CurrentPID stay 0. getDeviceName
        // then returns null and the last branch's scene arrays are used.
        currentSelectModelCode = Ucmm.getInstance().getCur();
        ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (ucmr != null) {
            TxState = ucmr.getTxState();
            CurrentPID = ucmr.getProductID();
        }

        View view;
        // The CODE8 page uses the generic scene arrays and a layout without lights controls. Every
        // other page picks its arrays by PID range and adds the lights row and bottom sheet.
        if (TextUtils.equals(pageName, Ucmm.CODE8)) {
            tabTitle = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.scene)));
            tabKey = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.scene_key)));
            view = inflater.inflate(R.layout.devices_page_layout_1, container, false);
        } else {
            if (CurrentPID >= 1044 && CurrentPID <= 1047) {
                tabTitle = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.PD100W_scene)));
                tabKey = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.PD100W_scene_key)));
            } else if (CurrentPID >= 1050 && CurrentPID <= 1053) {
                tabTitle = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.DGM20W_scene)));
                tabKey = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.DGM20W_scene_key)));
            } else {
                tabTitle = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.PD200XW_scene)));
                tabKey = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.PD200XW_scene_key)));
            }
            view = inflater.inflate(R.layout.devices_page_layout_2, container, false);

            //mic气氛灯
            tv_lightsMode=view.findViewById(R.id.tv_lightsMode);
            tv_lightsValue=view.findViewById(R.id.tv_lightsValue);
            lightsIcon=view.findViewById(R.id.lightsIcon);
            lights_switch=view.findViewById(R.id.lights_switch); //气氛灯
            lights_switch.setOnCheckedChangeListener(this);
            view.findViewById(R.id.lights_layout).setOnClickListener(this);
            // Has to run after lightsIcon is bound. InitLightsDialog attaches colour-option click
            // listeners only when lightsIcon is non-null.
            InitLightsDialog();
        }

        tab_layout = view.findViewById(R.id.tab_layout);
        // Four tabs are always added, so tabTitle and tabKey need at least four entries. A fifth
        // is added below only for PIDs 1050–1053.
        tab_layout.addTab(tab_layout.newTab().setText(tabTitle.get(0)));
        tab_layout.addTab(tab_layout.newTab().setText(tabTitle.get(1)));
        tab_layout.addTab(tab_layout.newTab().setText(tabTitle.get(2)));
        tab_layout.addTab(tab_layout.newTab().setText(tabTitle.get(3)));

        // Each scene tab has its own SceneModeFragment built from the matching tabKey entry. They
        // are created here and swapped into R.id.frame later by getCurrentFragment.
        originalFragment = SceneModeFragment.newInstance(tabKey.get(0), pageName);
        vlogFragment = SceneModeFragment.newInstance(tabKey.get(1), pageName);
        liveFragment = SceneModeFragment.newInstance(tabKey.get(2), pageName);
        ktvFragment = SceneModeFragment.newInstance(tabKey.get(3), pageName);

        // Only PIDs 1050–1053 get the fifth tab and PodcastFragment. For other products
        // PodcastFragment stays null, and getCurrentFragment finds no fragment for scene 4.
        if (CurrentPID >= 1050 && CurrentPID <= 1053) {
            tab_layout.addTab(tab_layout.newTab().setText(tabTitle.get(4)));
            PodcastFragment = SceneModeFragment.newInstance(tabKey.get(4), pageName);
            PodcastFragment.setOnChildClickListener(this);
        }

        originalFragment.setOnChildClickListener(this);
        vlogFragment.setOnChildClickListener(this);
        liveFragment.setOnChildClickListener(this);
        ktvFragment.setOnChildClickListener(this);


        mic_seekbar = view.findViewById(R.id.mic_seekbar);
        monitor_seekbar = view.findViewById(R.id.monitor_seekbar);
        mic_progress = view.findViewById(R.id.mic_progress);
        monitor_progress = view.findViewById(R.id.monitor_progress);
        scene_group = view.findViewById(R.id.scene_group);
        scene_original = view.findViewById(R.id.scene_original);
        scene_broadcast = view.findViewById(R.id.scene_broadcast);
        scene_vlog  = view.findViewById(R.id.scene_vlog);
        scene_ktv  = view.findViewById(R.id.scene_ktv);
        scene_Podcast  = view.findViewById(R.id.scene_Podcast);
        noise_radio_layout = view.findViewById(R.id.noise_radio_layout);
        noise_switch = view.findViewById(R.id.noise_switch);
        radio_weak = view.findViewById(R.id.radio_weak);
        radio_middle = view.findViewById(R.id.radio_middle);
        radio_powerful = view.findViewById(R.id.radio_powerful);
        external_switch = view.findViewById(R.id.external_switch);
        channel_group = view.findViewById(R.id.channel_group);
        channel_layout = view.findViewById(R.id.channel_layout);
        radio_mono = view.findViewById(R.id.radio_mono);
        radio_stereo = view.findViewById(R.id.radio_stereo);
        checkBox_T1 = view.findViewById(R.id.checkBox_T1);
        checkBox_host = view.findViewById(R.id.checkBox_host);
        checkBox_T2 = view.findViewById(R.id.checkBox_T2);
        T1_icon = view.findViewById(R.id.T1_icon);
        T2_icon = view.findViewById(R.id.T2_icon);
        T1_name = view.findViewById(R.id.T1_name);
        T2_name = view.findViewById(R.id.T2_name);
        T1_tips = view.findViewById(R.id.T1_tips);
        T2_tips = view.findViewById(R.id.T2_tips);
        monitor_layout = view.findViewById(R.id.monitor_layout);
        monitor_host_layout = view.findViewById(R.id.monitor_host_layout);
        monitorTip_layout = view.findViewById(R.id.monitorTip_layout);
        monitor_show = view.findViewById(R.id.monitor_show);
        frame = view.findViewById(R.id.frame);
        bottom_line = view.findViewById(R.id.bottom_line);
        near_distance = view.findViewById(R.id.near_distance);
        middle_distance = view.findViewById(R.id.middle_distance);
        far_distance = view.findViewById(R.id.far_distance);
        Indicator_switch = view.findViewById(R.id.Indicator_switch);
        monitor_how = view.findViewById(R.id.monitor_how);

        // external_switch uses a click listener, not a checked-change listener, so setExternal can
        // call setChecked on it without opening the confirm dialog.
        view.findViewById(R.id.helpSupport_layout).setOnClickListener(this);
        monitor_how.setOnClickListener(this);
        radio_weak.setOnClickListener(this);
        radio_middle.setOnClickListener(this);
        radio_powerful.setOnClickListener(this);
        radio_mono.setOnClickListener(this);
        radio_stereo.setOnClickListener(this);
        scene_original.setOnClickListener(this);
        scene_broadcast.setOnClickListener(this);
        scene_vlog.setOnClickListener(this);
        scene_ktv.setOnClickListener(this);
        scene_Podcast.setOnClickListener(this);
        monitorTip_layout.setOnClickListener(this);
        external_switch.setOnClickListener(this);
        noise_switch.setOnCheckedChangeListener(this);
        Indicator_switch.setOnCheckedChangeListener(this);
        checkBox_T1.setOnCheckedChangeListener(this);
        checkBox_host.setOnCheckedChangeListener(this);
        checkBox_T2.setOnCheckedChangeListener(this);

        // Both seek bars share one listener factory, and setProgress tells them apart by view ID.
        addOnSeekBarChangeListener(mic_seekbar);
        addOnSeekBarChangeListener(monitor_seekbar);

        // The tab listener reads scene_group and the scene buttons, so it is attached only after
        // those views are bound.
        InitTabLayout();

        /*************************更新设备数据***************************/
        if (ucmr != null) {
            TxState = ucmr.getTxState();
            CurrentPID = ucmr.getProductID();
            if (getState(0)) {
                //隐藏外接开关
                view.findViewById(R.id.external_layout).setVisibility(View.GONE);
            }
            //单声道/立体声切换
            channel_layout.setVisibility(!getState(0) && !getState(1) && TxState != 1 && TxState != 2 && TxState != 4 && TxState != 5 ? View.VISIBLE : View.GONE);

            // PIDs 1044–1047 and 1050–1053 get different drawables on two scene buttons and lose
            // the monitor help link.
            if ((CurrentPID >= 1044 && CurrentPID <= 1047) || (CurrentPID >= 1050 && CurrentPID <= 1053)) {
                //替换场景图标
                scene_vlog.setCompoundDrawablesRelativeWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.scene_game_selector, null), null, null);
                scene_broadcast.setCompoundDrawablesRelativeWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.scene_broadcast_selector, null), null, null);

                //隐藏监听示意说明
                monitor_how.setVisibility(View.GONE);

                //重新设置场景标签按钮的宽度
                if (CurrentPID >= 1050 && CurrentPID <= 1053) {
                    // Runs after the fifth tab was added above, so its loop over tab_layout covers
                    // all five tabs.
                    setSceneRadioButtonWidth();
                }
            }

            if (getState(1)) {//隐藏声道切换
                view.findViewById(R.id.channel_layout).setVisibility(View.GONE);
            }
            // Needs pageName to be non-null, because contains is called on it directly.
            if (getState(2) && pageName.contains(Ucmm.CODE9)) {//隐藏MIC增益
                view.findViewById(R.id.mic_Layout).setVisibility(View.GONE);
            }
            // Two monitor rows are shown unless state 0 applies or TxState is 1, 2, 4 or 5. Those
            // cases go to the single-row branch.
            if (!getState(0) && TxState != 1 && TxState != 2 && TxState != 4 && TxState != 5) {
                //显示两路监听
                if (TxState == 3 || TxState == 6) {
                    // getDeviceIcon gets the Integer PID on the CODE8 page and the String device
                    // name elsewhere, so it looks in a different map in each case.
                    T1_icon.setImageResource(this.getDeviceIcon(TextUtils.equals(pageName, Ucmm.CODE8) ? CurrentPID : this.getDeviceName()));
                    T1_name.setText(TextUtils.equals(pageName, Ucmm.CODE8) ? Ucmm.CODE8 + "-1" : this.getDeviceName() + "-1");
                    T2_icon.setImageResource(this.getDeviceIcon(TextUtils.equals(pageName, Ucmm.CODE8) ? CurrentPID : this.getDeviceName()));
                    T2_name.setText(TextUtils.equals(pageName, Ucmm.CODE8) ? Ucmm.CODE8 + "-2" : this.getDeviceName() + "-2");
                    String tips1 = getResources().getString(R.string.Tx1_tips, TextUtils.equals(pageName, Ucmm.CODE8) ? Ucmm.CODE8 + "-1" : this.getDeviceName() + "-1");
                    String tips2 = getResources().getString(R.string.Tx1_tips, TextUtils.equals(pageName, Ucmm.CODE8) ? Ucmm.CODE8 + "-2" : this.getDeviceName() + "-2");
                    // TxState 3 replaces the "-1"/"-2" names and tips built just above with the
                    // self and remote monitoring strings.
                    if (TxState == 3) {
                        //自监听与远程监听
                        T1_name.setText(R.string.Self_Monitoring);
                        T2_name.setText( R.string.Remote_Monitoring);
                        tips1=getString(R.string.Self_Monitoring_tips);
                        tips2=getString(R.string.Remote_Monitoring_tips);
                    }
                    T1_tips.setText(tips1);
                    T2_tips.setText(tips2);
                }else if (TxState == 7) {
                    T1_icon.setImageResource(this.getDeviceIcon(CurrentPID));
                    T1_name.setText(Ucmm.CODE8);
                    T2_icon.setImageResource(this.getDeviceIcon(this.getDeviceName()));
                    T2_name.setText(this.getDeviceName());
                    String tips1 = getResources().getString(R.string.Tx1_tips, Ucmm.CODE8);
                    String tips2 = getResources().getString(R.string.Tx1_tips, this.getDeviceName());
                    T1_tips.setText(tips1);
                    T2_tips.setText(tips2);
                } else {
                    T1_icon.setImageResource(this.getDeviceIcon(this.getDeviceName()));
                    T1_name.setText(this.getDeviceName());
                    T2_icon.setImageResource(this.getDeviceIcon(CurrentPID));
                    T2_name.setText(Ucmm.CODE8);
                    String tips1 = getResources().getString(R.string.Tx1_tips, this.getDeviceName());
                    String tips2 = getResources().getString(R.string.Tx1_tips, Ucmm.CODE8);
                    T1_tips.setText(tips1);
                    T2_tips.setText(tips2);
                }
            } else {
                //只显示一路监听
                view.findViewById(R.id.monitor_T2_layout).setVisibility(View.GONE);
                T1_icon.setImageResource(this.getDeviceIcon(TextUtils.equals(pageName, Ucmm.CODE8) ? CurrentPID : this.getDeviceName()));
                T1_name.setText(TextUtils.equals(pageName, Ucmm.CODE8) ? Ucmm.CODE8 : this.getDeviceName());
                String tip = getResources().getString(R.string.Tx1_tips, TextUtils.equals(pageName, Ucmm.CODE8) ? Ucmm.CODE8 : this.getDeviceName());
                T1_tips.setText(tip);
            }
        }

        return view;
    }

    /****************************************************************
     * Function:       InitTabLayout
     * Description:    场景标签切换监听
     *****************************************************************/
    private void InitTabLayout() {
        tab_layout.setAnimation(null);
        tab_layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab == null) return;
                // The tab's own view being pressed marks a direct tap on the tab strip.
                boolean isPressed = tab.view.isPressed();
                //只响应用户点击
                if ((scene_group.getChildAt(tab.getPosition()) != null && (isPressed || scene_original.isPressed() || scene_vlog.isPressed() || scene_broadcast.isPressed() || scene_ktv.isPressed())) || scene_Podcast.isPressed()) {
                    int scene;
                    byte style;
                    // The tab position becomes the scene number, and the style comes from that
                    // scene's cache slot. For example, tapping tab 2 after saveSceneList[2] was
                    // set to 3 calls setSceneMode(2, 3, true).
                    if (tab.getPosition() == 1) {
                        scene = 1;
                        style = saveSceneList[1];
                    } else if (tab.getPosition() == 2) {
                        scene = 2;
                        style = saveSceneList[2];
                    } else if (tab.getPosition() == 3) {
                        scene = 3;
                        style = saveSceneList[3];
                    } else if (tab.getPosition() == 4) {
                        scene = 4;
                        style = saveSceneList[4];
                    } else {
                        scene = 0;
                        // On the CODE8 page scene 0 is always sent with style 0. Other pages reuse
                        // cached slot 0.
                        style = TextUtils.equals(pageName, Ucmm.CODE8) ? 0 : saveSceneList[0];
                    }
                    //自定义场景时先恢复当前场景，再弹出提示
                    if (isCustomScene) {
                        setSceneMode(SceneMode, SceneStyle, false);
                        showCustomSceneTIpsDialog(scene, style);
                        return;
                    }
                    setSceneMode(scene, style, true);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
    }

    /****************************************************************
     * Function:       InitLightsDialog
     * Description:    初始化lights按钮Dialog底部弹窗
     *****************************************************************/
    @SuppressLint("ClickableViewAccessibility")
    private void InitLightsDialog() {
        // Built once per view creation and reused. The lights row only calls show on it.
        light_dialog = new BottomSheetDialog(requireContext(), R.style.BottomSheetDialog);
        @SuppressLint("InflateParams") View view= LayoutInflater.from(requireContext()).inflate(R.layout.lights_select_layout, null);
        light_dialog.setContentView(view);
        light_dialog.setCanceledOnTouchOutside(true);

        View bottomSheet = light_dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            lightBehavior = BottomSheetBehavior.from(bottomSheet);
            // With skipCollapsed set, hiding goes straight from expanded to hidden. The sheet
            // starts hidden and is expanded by the show listener below.
            lightBehavior.setSkipCollapsed(true);
            lightBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }

        toggle_Light= view.findViewById(R.id.toggle_Light);
        lightMode_group= view.findViewById(R.id.lightMode_group);
        light_layout=view.findViewById(R.id.light_layout);
        light_RadioGroup = view.findViewById(R.id.light_RadioGroup);
        light_seekBar=view.findViewById(R.id.light_seekBar);
        seekBar_value=view.findViewById(R.id.seekBar_value);
        radio_fixed= view.findViewById(R.id.radio_fixed);
        radio_breathe=view.findViewById(R.id.radio_breathe);
        radio_loop=view.findViewById(R.id.radio_loop);
        view_mask= view.findViewById(R.id.view_mask);
        device_icon=view.findViewById(R.id.device_icon);
        // For an unknown PID getDeviceName returns null, and getDeviceIcon then returns 0.
        device_icon.setImageResource(getDeviceIcon(this.getDeviceName()));

        //混色
        radio_fixed.setOnClickListener(this);
        radio_breathe.setOnClickListener(this);
        radio_loop.setOnClickListener(this);


        //气氛灯
        toggle_Light.setOnCheckedChangeListener(this);
        // The brightness bar shares the seek bar listener, so drag updates are sent through
        // setProgress's light_seekBar case.
        addOnSeekBarChangeListener(light_seekBar);

        // Any check change in the colour row, from a user or from setLightMode, scrolls the chosen
        // option into view.
        light_RadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton selectedRadioButton = group.findViewById(checkedId);
            scrollToView(selectedRadioButton);
        });

        // view_mask is made visible only in loop mode by setLightMode. It covers the disabled
        // colour row, so a tap shows a tip instead of doing nothing, and any toast still showing
        // is cancelled first.
        view_mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    if (toast != null) toast.cancel();
                    toast = new Toast(getActivity());
                    Jalvelor.getInstance().showTextToast(toast, R.string.light_switch_tips);
                }
            }
        });

        //关闭对话框
        view.findViewById(R.id.iv_hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lightBehavior != null) {
                    lightBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        });

        //拖动时禁止父布局拦截触摸事件
        light_seekBar.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false lets the SeekBar handle the event itself, so dragging still
                // changes progress.
                return false;
            }
        });

        // 设置显示监听器
        light_dialog.setOnShowListener(dialog -> {
            if (lightBehavior != null) {
                lightBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // Covers only the options in the layout at this point. Options added later by
        // AddCustomLight get their own listener there.
        for (int i=0;i<light_RadioGroup.getChildCount();i++){
            RadioButton option=(RadioButton)light_RadioGroup.getChildAt(i);
            if(option!=null && lightsIcon!=null){
                option.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("UseCompatLoadingForDrawables")
                    @Override
                    public void onClick(View v) {
                        // The option's position in the row becomes the colour value sent to the
                        // device and the index setLightMode uses to check it again later.
                        LightFixedValue=light_RadioGroup.indexOfChild(option);
                        LightBrightValue=LightFixedValue;

                        if(option.getCompoundDrawableTintList()!=null){
                            lightsIcon.setCompoundDrawableTintList(option.getCompoundDrawableTintList());
                        }

                        // The CODE9 "_1" page sends under 8332 and every other page under 10380.
                        // In both modes the value is the option index.
                        if(TextUtils.equals(pageName,Ucmm.CODE9+"_1")){
                            if(LightMode==0) {
                                Ucmm.getInstance().setOnClicked(8332, LightFixedValue);
                            }else{
                                Ucmm.getInstance().setOnClicked(8332, LightBrightValue);
                            }
                        }else{
                            if(LightMode==0) {
                                Ucmm.getInstance().setOnClicked(10380, LightFixedValue);
                            }else{
                                Ucmm.getInstance().setOnClicked(10380, LightBrightValue);
                            }
                        }

                    }
                });
            }
        }
    }

    /****************************************************************
     * Function:       scrollToView
     * Description:    自动滑动到选中的RadioButton位置
     *****************************************************************/
    private void scrollToView(View view) {
        // Also returns when the light controls were never set up, as on the CODE8 page.
        if (view == null || light_layout == null || light_dialog == null) {
            return;
        }

        // 使用post确保在布局完成后执行滚动
        view.post(() -> {
            Rect scrollBounds = new Rect(0, 0, view.getWidth(), view.getHeight());
            light_layout.requestChildRectangleOnScreen(view, scrollBounds, false);

            int[] viewLocation = new int[2];
            view.getLocationInWindow(viewLocation);
            int[] layoutLocation = new int[2];
            light_layout.getLocationInWindow(layoutLocation);
            // viewLeft is the option's left edge relative to the scroll view in window
            // coordinates. With the view at 420 and the scroll view at 20, viewLeft is 400.
            int viewLeft = viewLocation[0] - layoutLocation[0];
            int viewRight = view.getWidth() + viewLeft;
            int layoutWidth = light_layout.getWidth();
            int scrollX = light_layout.getScrollX();
            int contentWidth = light_layout.getChildAt(0).getWidth();
            int maxScroll = Math.max(0, contentWidth - layoutWidth);
            int paddingRight = light_layout.getPaddingRight();
            //靠近末尾时直接滚动到最右边
            if ((float) view.getLeft() / contentWidth > 0.95f) {
                light_layout.smoothScrollTo(maxScroll, 0);
                return;
            }
            //右侧被遮挡时滚动到可见位置
            if (viewRight > scrollX + layoutWidth - paddingRight - 16) {
                int target = Math.min(viewLeft - (layoutWidth - view.getWidth() - paddingRight) + 16, maxScroll);
                light_layout.smoothScrollTo(target, 0);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.radio_fixed://混色Fixed
                // The IDs map to LightMode values that are not in button order: fixed is 0, loop
                // is 1 and breathe is 2. The current toggle state is passed so only the mode
                // changes.
                setLightMode(toggle_Light.isChecked(),0);
                return;
            case R.id.radio_breathe://混色Breathe
                setLightMode(toggle_Light.isChecked(),2);
                return;
            case R.id.radio_loop://Loop
                setLightMode(toggle_Light.isChecked(),1);
                return;
            case R.id.lights_layout:
                //打开气氛灯弹窗
                if (light_dialog != null) {
                    light_dialog.show();
                }
                return;
            case R.id.monitorTip_layout:
                //更改Monitor标题
                if (monitor_layout.getVisibility() == View.GONE) {
                    monitor_layout.setVisibility(View.VISIBLE);
                    monitor_show.setImageResource(R.drawable.monitor_hide);
                } else {
                    monitor_layout.setVisibility(View.GONE);
                    monitor_show.setImageResource(R.drawable.monitor_show);
                }
                Ucmm.getInstance().setOnClicked(0, 0);
                return;
            case R.id.helpSupport_layout:
                //帮助与支持
                setHelpSupportUrl();
                return;

            case R.id.monitor_how:
                //打开监听内容示意图
                showHowMonitor();
                return;

            case R.id.external_switch:
                //是否打开外接Tx
                external_switch.setChecked(!external_switch.isChecked());
                final Dialog dialog1 = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
                //打开外接断开类型的对话框
                Jalvelor.getInstance().showConfirmTipsDialog(dialog1, R.string.Exocytosis, R.string.Exocytosis_tips, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the opposite of the restored state, which is the state the user
                        // asked for.
                        Ucmm.getInstance().setOnClicked(74, !external_switch.isChecked() ? 1 : 0);
                        // After 100 ms the device record for this PID is removed, ccActivity(1) is
                        // called and the dialog is closed.
                        external_switch.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                                if (ucmr != null)
                                    Ucmm.getInstance().remove(ucmr.getProductID());
                                Jalvelor.getInstance().ccActivity(1);
                                dialog1.dismiss();
                            }
                        }, 100);
                    }
                });
                return;

            case R.id.radio_weak:
                //噪音检测级别，弱
                setNoiseLevel(0);
                return;

            case R.id.radio_middle:
                //噪音检测级别，中
                setNoiseLevel(1);
                return;

            case R.id.radio_powerful:
                //噪音检测级别，强
                setNoiseLevel(2);
                return;

            case R.id.radio_mono:
                //单声道
                isChanelPress = true;
                setChanel(0);
                return;

            case R.id.radio_stereo:
                //立体声
                isChanelPress = true;
                setChanel(1);
                return;

            case R.id.scene_original:
                //原声模式
                tab_layout.selectTab(tab_layout.getTabAt(0));
                return;
            case R.id.scene_broadcast:
                //Broadcast
                tab_layout.selectTab(tab_layout.getTabAt(2));
                return;
            case R.id.scene_vlog:
                //Game
                tab_layout.selectTab(tab_layout.getTabAt(1));
                return;
            case R.id.scene_ktv:
                //KTV
                tab_layout.selectTab(tab_layout.getTabAt(3));
                return;
            case R.id.scene_Podcast:
                //Podcast
                tab_layout.selectTab(tab_layout.getTabAt(4));
                return;

        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.noise_switch:
                //噪音检测开关
                 setNoiseSwitch(isChecked ? 1 : 0);
                return;

            case R.id.Indicator_switch:
                //是否显示效果器灯
                setIndicatorSwitch(isChecked);
                return;

            // Any checkbox change recomputes the monitor style, and setMonitorStyle sends it only
            // if one of the boxes is pressed.
            case R.id.checkBox_T1:
            case R.id.checkBox_host:
            case R.id.checkBox_T2:
                //更改监听样式
                setMonitorStyle();
                return;

            // Both light toggles keep the current mode and change only the on/off state.
            // setLightMode keeps the two toggles matching.
            case R.id.lights_switch://气氛灯
            case R.id.toggle_Light:
                setLightMode(isChecked,LightMode);
                return;
        }
    }

    /**
     * 刷新设备推送的数据
     *
     * @param dst        dst
     * @param bytUserCmd 参数
     */
    public void Refresh207Dor287D(int dst, byte[] bytUserCmd) {
        // Every payload must be exactly two bytes, and updates are dropped once the fragment is
        // being removed or has no activity.
        if (this.isRemoving() || getActivity() == null || bytUserCmd == null || bytUserCmd.length!=2)
            return;
        int dst_value = Util.bytToInt(bytUserCmd);
        switch (dst) {
            case 1://MIC Gain
                setGain(dst_value);
                return;
            case 2://Monitor Volume
                setMonitor(dst_value);
                return;
            case 7://Noise Reduction Switch
                setNoiseSwitch(dst_value);
                return;
            case 8://Noise Reduction Level
                setNoiseLevel(dst_value);
                return;
            // Codes 12 to 16 change one light field and then redraw the sheet through setLightMode
            // with the rest of the state unchanged.
            case 12://气氛灯开关
                setLightMode(dst_value==1,LightMode);
                return;
            case 13://气氛灯值
                setLightBright(dst_value);
                return;
            case 14://气氛灯模式
                setLightMode(LightSwitch,dst_value);
                return;
            case 15://气氛灯固定值
                LightFixedValue=dst_value;
                setLightMode(LightSwitch,LightMode);
                return;
            case 16://固定气氛灯亮度
                LightBrightValue=dst_value;
                setLightMode(LightSwitch,LightMode);
                return;
            case 17://自定义气氛灯个数
                LightCustomCount=dst_value;
                // A count of zero is stored but nothing is requested.
                if(LightCustomCount==0) {return;}
                if(TextUtils.equals(pageName,Ucmm.CODE9+"_1")){
                    // Sends three times the count, for example 2 becomes 6, under 8335 on the
                    // CODE9 "_1" page and 10383 on other pages.
                    Ucmm.getInstance().setOnClicked(8335,LightCustomCount*3);
                }else{
                    Ucmm.getInstance().setOnClicked(10383,LightCustomCount*3);
                }
                return;
            default:

        }
    }

    /**
     * recieve the data from source
     *
     * @param dst        dst
     * @param bytUserCmd 参数
     */
    public void Refresh307D_3094(int dst, byte[] bytUserCmd) {
        if (this.isRemoving() || getActivity() == null || bytUserCmd == null || bytUserCmd.length!=2)
            return;
        int dst_value = Util.bytToInt(bytUserCmd);
        switch (dst) {
            case 1://MIC Gain
                setGain(dst_value);
                return;
            case 2://Monitor Volume
                setMonitor(dst_value);
                return;
            // Reverb state is only stored here. getCurrentFragment passes it to the scene 3
            // fragment on the CODE8 page.
            case 5:
                //混响开关
                ReverbSwitch = dst_value == 1;
                return;
            case 6:
                //混响级别
                ReverbLevel = dst_value;
                return;
            case 7://降噪开关
                setNoiseSwitch(dst_value);
                return;
            case 8://降噪级别
                setNoiseLevel(dst_value);
                return;
            case 9://是否显示效果器状态灯
                setIndicatorSwitch(dst_value == 1);
                return;
            case 11://监听样式
                getMonitorStyle(dst_value);
                return;
            case 20://场景模式
                //前置参数bytUserCmd[1]，后置参数bytUserCmd[0]
                setSceneMode(bytUserCmd[1],bytUserCmd[0],false);
                return;

            case 22:
                //缓存场景样式
                saveSceneList[1]=bytUserCmd[0];
                saveSceneList[2]=bytUserCmd[1];
                return;

            case 23:
                //缓存场景样式
                saveSceneList[3]=bytUserCmd[0];
        }
    }

    /**
     * 自定义灯光颜色：recieve the data from source
     *
     * @param dst        dst
     * @param bytUserCmd 参数
     */
    public void Refresh208For288F(int dst, byte[] bytUserCmd) {
        if (this.isRemoving() || getActivity() == null || bytUserCmd == null || bytUserCmd.length!=2)
            return;
        // The raw value is scaled down by 100. A raw 12000 gives hue 120.0, and a raw 100 gives
        // saturation 1.0, as Color.HSVToColor expects for S and V.
        float dst_value = Util.bytToInt(bytUserCmd)/100.0f;
        // dst modulo 3 selects the component, so dst 0, 1, 2 fill H, S, V and 3, 4, 5 do the same
        // again.
        switch (dst%3) {
            case 0:
                hsv[0]=dst_value;//H
                return;
            case 1:
                hsv[1]=dst_value;//S
                return;
            case 2:
                hsv[2]=dst_value;//V
                //RGB灯光控件(刷新一次)
                if(light_RadioGroup!=null){
                    // Custom colours are rebuilt only when V arrives. For dst 2 the index is 7 + 1
                    // = 8 and for dst 5 it is 7 + 3 = 10, and every option from that index to the
                    // end is removed before one new option is added.
                    int customIndex=7+(dst+1)/2;
                    // 从后向前移除子视图
                    for (int i =light_RadioGroup.getChildCount()-1; i>=customIndex ;i--) {
                        light_RadioGroup.removeViewAt(i);
                    }
                }
                AddCustomLight();
                //更新至混色按钮
                setLightMode(LightSwitch,LightMode);
                return;
        }
    }


    /**
     * handle the message sent by the handler
     *
     * @param dst        dst
     * @param bytUserCmd 参数
     */
    public void RefreshRandomData(int dst, byte[] bytUserCmd) {
        // Several dst codes share one case below because each page type has its own code for the
        // same setting.
        if (this.isRemoving() || getActivity() == null || bytUserCmd == null  || bytUserCmd.length!=2)
            return;
        int dst_value = Util.bytToInt(bytUserCmd);
        switch (dst) {
            case 70:
                //单声道/立体声
                setChanel(dst_value);
                return;

            case 8329://All Light Effects Switch
            case 10377:
                // A pushed light state that differs from the switch sets isLightSwitch, so
                // setLightMode shows an on/off toast even though nothing was pressed.
                if(lights_switch.isChecked()!=(dst_value==1)){
                     isLightSwitch=true;
                }
                setLightMode( dst_value==1,LightMode);
                return;

            case 8226:
            case 10274://当前的场景模式
                //前置参数bytUserCmd[1]&0x7F,后置参数bytUserCmd[0]
                setSceneMode(bytUserCmd[1] & 0x7F,bytUserCmd[0],false);
                return;

            case 8331:
            case 10379://气氛灯模式
                setLightMode(LightSwitch,dst_value);
                return;
            case 8332:
            case 10380://气氛灯固定值
                LightFixedValue=dst_value;
                setLightMode(LightSwitch,LightMode);
                return;


            // One case per page family for gain: 8318 for CODE9 "_1", 10366 for other CODE9 pages
            // and 12414 for CODE8, matching what setProgress sends.
            case 8318:
            case 10366:
            case 12414://L&R Input Gain
                setGain(dst_value);
                return;

            case 8319:
            case 10367:
            case 12415://Monitor Volume
                setMonitor(dst_value);
                return;

            case 8367:
            case 10415:
            case 12424:
                //监听样式
                getMonitorStyle(dst_value);
                return;


            case 8369:
            case 10417:
                //缓存场景样式
                saveSceneList[0]=bytUserCmd[0];
                saveSceneList[1]=bytUserCmd[1];
                return;

            case 8370:
            case 10418:
                //缓存场景样式
                saveSceneList[2]=bytUserCmd[0];
                // These PIDs pack two 4-bit styles into the high byte. For 0x21, scene 3 gets 1
                // and scene 4 gets 2. Other products use the whole byte for scene 3.
                if(CurrentPID>=1050 && CurrentPID<=1053){
                    saveSceneList[3]=(byte)(bytUserCmd[1]&0x0F);
                    saveSceneList[4]=(byte)((bytUserCmd[1]>>>4)&0x0F);
                }else{
                    saveSceneList[3]=bytUserCmd[1];
                }
                return;

            case 8324:
            case 10372:
            case 12420:
                //降噪开关
                isNoiseSwitch=true;
                setNoiseSwitch(dst_value);
                return;

            case 8325:
            case 10373:
            case 12421:
                //降噪级别
                setNoiseLevel(dst_value);
                return;

            // 1 means on. setExternal sets the switch and hides the host monitor row when on.
            case 74://设置USB类型判断是否拔出Tx(发送是需要取反)
                setExternal(dst_value==1);
                return;

        }
    }


    /**
     * 同步值
     */
    public List<Integer> getSyncData() {
        // Order of entries: gain, monitor volume, noise switch (1 or 0), noise level (0–2),
        // monitor style, packed scene.
        List<Integer> lstData = new ArrayList<>();
        lstData.add(mic_seekbar.getProgress());
        lstData.add(monitor_seekbar.getProgress());
        lstData.add(noise_switch.isChecked() ? 1 : 0);
        //降噪级别
        if (noise_radio_layout.getCheckedRadioButtonId() == R.id.radio_weak) {
            lstData.add(0);
        } else if (noise_radio_layout.getCheckedRadioButtonId() == R.id.radio_middle) {
            lstData.add(1);
        } else {
            lstData.add(2);
        }
        //监听样式
        lstData.add(setMonitorStyle());
        //场景数据
        lstData.add((SceneMode&0xFFFF)<<8|SceneStyle);
        return lstData;
    }

    /**
     * 恢复页面
     */
    public void setSyncUI(List<Integer> lst_Data) {
        // Lists of any other size are ignored.
        if (lst_Data != null && lst_Data.size() == 7) {
            setGain(lst_Data.get(0));
            setMonitor(lst_Data.get(1));
            setNoiseSwitch(lst_Data.get(2));
            setNoiseLevel(lst_Data.get(3));
            getMonitorStyle(lst_Data.get(4));

            //取回场景模式
            SceneStyle=lst_Data.get(5)&0xFF;
            SceneMode=(lst_Data.get(5)>>>8)&0xFFFF;
            // Only tabs 0–3 are selected. The tab listener then sends nothing because no tab or
            // scene button is pressed.
            if(SceneMode<4) {
                tab_layout.selectTab(tab_layout.getTabAt(SceneMode));
            }
        }

    }
    
    /**
     * 恢复场景模式style样式
     */
    public void RefreshSceneStyle(int SceneMode,int SceneStyle){
        // Scenes 1–4 use their own slot, and any other value, including negatives, goes to slot 0.
        // The int style is cast to byte, so values above 127 wrap.
        if(SceneMode==1) {
            saveSceneList[1]=(byte) SceneStyle;
        }else if(SceneMode==2){
            saveSceneList[2]=(byte) SceneStyle;
        }else if(SceneMode==3){
            saveSceneList[3]=(byte) SceneStyle;
        }else if(SceneMode==4){
            saveSceneList[4]=(byte) SceneStyle;
        } else {
            saveSceneList[0]=(byte) SceneStyle;
        }
    }
   
    /**
     * 设置MIC增益
     */
    private void setGain(int progress) {
        // Clearing the flag before setProgress makes the callback skip sending, so a device-pushed
        // gain is not echoed back.
        touchDragGainProgress = false;
        mic_progress.setText(Integer.toString(progress));
        mic_seekbar.setProgress(progress);
    }

    /**
     * 设置耳返
     */
    private void setMonitor(int progress) {
        touchDragGainProgress = false;
        monitor_progress.setText(Integer.toString(progress));
        monitor_seekbar.setProgress(progress);
    }

    /**
     * 降噪开关
     */
    private void setNoiseSwitch(int progress) {
        // Records whether the switch already shows the requested state before it is changed, so
        // the toast below fires for a device push only on a real change.
        boolean sAme =noise_switch.isChecked() == (progress == 1);

        // Only 1 means on. Any other value turns noise reduction off and dims the level row to 0.4
        // alpha.
        if (progress == 1) {
            noise_radio_layout.setAlpha(1f);
            noise_switch.setChecked(true);
        } else {
            noise_radio_layout.setAlpha(0.4f);
            noise_switch.setChecked(false);
        }

        // Sends only for a user press, using 12420, 8324 or 10372 for the CODE8, CODE9 "_1" and
        // other pages.
        if(noise_switch.isPressed()){
            isNoiseSwitch=true;
            if(TextUtils.equals(pageName,Ucmm.CODE8)){
                Ucmm.getInstance().setOnClicked(12420, progress);
            }else if(TextUtils.equals(pageName,Ucmm.CODE9+"_1")){
                Ucmm.getInstance().setOnClicked(8324, progress);
            }else{
                Ucmm.getInstance().setOnClicked(10372, progress);
            }
        }

        //提示词
        if ((isNoiseSwitch && !sAme) || noise_switch.isPressed()) {
            isNoiseSwitch=false;
            if (toast != null) toast.cancel();
            toast = new Toast(getActivity());
            Jalvelor.getInstance().showToast(toast, progress == 1 ? R.drawable.noise_on_icon : R.drawable.noise_off_icon, progress == 1 ? R.string.Enabled : R.string.Closed, getString(R.string.Noise_Reduction));
        }

    }

    /**
     * 降噪级别设定
     */
    private void setNoiseLevel(int progress) {
        // 0 is weak and 1 is middle. Every other value, including out-of-range pushes, checks
        // powerful.
        if (progress == 0) {
            noise_radio_layout.check(R.id.radio_weak);
        } else if (progress == 1) {
            noise_radio_layout.check(R.id.radio_middle);
        } else {
            noise_radio_layout.check(R.id.radio_powerful);
        }

        // On a user tap the level is sent, and if noise reduction is off an enable command is sent
        // as well. setNoiseSwitch(1) then updates the switch without sending again, because the
        // switch itself is not pressed.
        if(radio_weak.isPressed() || radio_middle.isPressed() || radio_powerful.isPressed()){
            if(TextUtils.equals(pageName,Ucmm.CODE8)){
                Ucmm.getInstance().setOnClicked(12421, progress);
                //主动开启噪音检测
                if(!noise_switch.isChecked()){
                    Ucmm.getInstance().setOnClicked(12420, 1);
                }
            }else if(TextUtils.equals(pageName,Ucmm.CODE9+"_1")){
                Ucmm.getInstance().setOnClicked(8325, progress);
                //主动开启噪音检测
                if(!noise_switch.isChecked()){
                    Ucmm.getInstance().setOnClicked(8324, 1);
                }
            }else{
                Ucmm.getInstance().setOnClicked(10373, progress);
                //主动开启噪音检测
                if(!noise_switch.isChecked()){
                    Ucmm.getInstance().setOnClicked(10372, 1);
                }
            }
            setNoiseSwitch(1);
        }

    }

    private void setSceneRadioButtonWidth() {
        // Needs an activity for the dp conversion and returns early before the view is bound.
        if (getActivity() == null || scene_group == null) return;
        for (int i = 0; i < scene_group.getChildCount(); i++) {
            View view = scene_group.getChildAt(i);
            if (view instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) view;
                ViewGroup.LayoutParams params = radioButton.getLayoutParams();
                // Every scene radio button is set to 58 dp, and the Podcast button is then shown.
                params.width = Tools.dip2px(getActivity(), 58);
                radioButton.setLayoutParams(params);
            }
        }
        scene_Podcast.setVisibility(View.VISIBLE);
        //重新设置场景标签按钮的宽度
        for (int i = 0; i < tab_layout.getTabCount(); i++) {
            // Assumes the tab strip is the first child of tab_layout and that its children line up
            // one-to-one with the tabs.
            ViewGroup tabStrip = (ViewGroup) tab_layout.getChildAt(0);
            View tabView = tabStrip.getChildAt(i);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
            layoutParams.width = Tools.dip2px(getActivity(), 58);
            tabView.setLayoutParams(layoutParams);
            tabView.setPadding(8, 0, 8, 0);
            TabLayout.Tab tab = tab_layout.getTabAt(i);
            // A tab without text ends the loop, so later tabs keep their default width and text
            // size.
            if (tab == null || tab.getText() == null) return;
            String tabText = tab.getText().toString();
            SpannableString spannableString = new SpannableString(tabText);
            // The second argument true makes 13 a dp size, applied to the whole label.
            spannableString.setSpan(new AbsoluteSizeSpan(13, true), 0, tabText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tab.setText(spannableString);
        }
    }

    /**
     * 设置场景模式
     */
    private void setSceneMode(int scene,int autoStyle, boolean isSetStyle) {
        // Rejects negative scenes or styles and scenes with no matching radio button. The fields
        // below are updated only after this check passes.
        if (scene < 0 || autoStyle<0 || scene_group == null||scene_group.getChildAt(scene)==null || pageName == null) return;
        SceneMode = scene;
        SceneStyle=autoStyle;

        //从子场景页面读取当前样式
        if (isSetStyle &&
                (((pageName.contains(Ucmm.CODE9) && autoStyle>1 && SceneMode!=0)) ||
                        (pageName.contains(Ucmm.CODE9) && autoStyle>0 && SceneMode==0)) ) {
            // Reached only on CODE9 pages when sending, with a style above 1 for scenes 1–4 or
            // above 0 for scene 0. The style shown in the child fragment replaces the incoming
            // one, and getCurrentSceneStyle returns 0 for scene 0.
            SceneStyle= getCurrentSceneStyle(SceneMode);
            if(SceneMode==1){
                //VLog
                saveSceneList[1]=(byte) SceneStyle;
            }else if(SceneMode==2){
                //直播
                saveSceneList[2]=(byte) SceneStyle;
            }else if(SceneMode==3){
                //ktv
                saveSceneList[3]=(byte) SceneStyle;
            }else if(SceneMode==4){
                saveSceneList[4]=(byte) SceneStyle;
            }else{
                saveSceneList[0]=(byte) SceneStyle;
            }
        }

        // A scene with a radio button but no tab, such as scene 4 on a product without the fifth
        // tab, stops here after SceneMode and SceneStyle have already been changed.
        if (tab_layout.getTabAt(SceneMode)==null || scene_group.getChildAt(SceneMode)==null) return;
        View sceneButton=scene_group.getChildAt(SceneMode);
        if (sceneButton != null) {
            // Selecting the tab runs the tab listener again, and it does nothing unless a tab or
            // scene button is still pressed.
            Objects.requireNonNull(tab_layout.getTabAt(SceneMode)).select();
            scene_group.check(sceneButton.getId());
            //显示自定义场景框
            isCustomScene = getCurrentFragment(SceneMode,SceneStyle,isSetStyle);
            //更新场景模式
            Ucmm.getInstance().setOnClicked(0, SceneMode);

            // Scene 0 hides the bottom line and the tab indicator. Other scenes show both.
            if (SceneMode == 0) {
                bottom_line.setVisibility(View.GONE);
                tab_layout.setSelectedTabIndicator(null);
            } else {
                bottom_line.setVisibility(View.VISIBLE);
                tab_layout.setSelectedTabIndicator(R.drawable.tab_indicator_bg_2);
            }

            //下发场景模式
            if (isSetStyle && (scene_original.isPressed() || scene_broadcast.isPressed() || scene_vlog.isPressed() || scene_ktv.isPressed() || scene_Podcast.isPressed() || isSetStyle)) {
                // Same packing as getSyncData. Scene 1 with style 2 is sent as 0x102, which is
                // 258.
                int value = ((SceneMode & 0xFFFF) << 8 | SceneStyle);
                if (TextUtils.equals(pageName,Ucmm.CODE8)) {
                    Ucmm.getInstance().setOnClicked(12433, value);
                }else if(TextUtils.equals(pageName,Ucmm.CODE9+"_1")){
                    Ucmm.getInstance().setOnClicked(8226, value);
                }else{
                    Ucmm.getInstance().setOnClicked(10274, value);
                }
            }
        }
    }

    /**
     * 子场景回调
     * @param SceneMode 场景模式
     * @param SceneStyle 场景编号
     */
    @Override
    public void onChildButtonClicked(int SceneMode, int SceneStyle) {
        // -1 and -2 carry reverb changes and leave isCustomScene as it is. Any other value is a
        // real scene choice and clears it.
        if(SceneMode!=-1 && SceneMode!=-2) {
            isCustomScene=false;
        }
        Tools.logd("onChildButtonClicked------="+SceneMode+"--------sceneStyle="+SceneStyle);
        //更新子场景模式
        if(SceneMode==-1){
            ReverbSwitch = SceneStyle == 1;//打开混响
        }else if(SceneMode==-2){
            ReverbLevel = (byte)SceneStyle;//混响级别
        }else if(SceneMode==1) {
            saveSceneList[1]=(byte) SceneStyle;
        }else if(SceneMode==2){
            saveSceneList[2]=(byte) SceneStyle;
        }else if(SceneMode==3){
            saveSceneList[3]=(byte) SceneStyle;
        }else if(SceneMode==4){
            saveSceneList[4]=(byte) SceneStyle;
        } else {
            saveSceneList[0]=(byte) SceneStyle;
        }
    }

    /**
     * 设置是否是单麦立体声
     */
    private void setChanel(int progress) {
        // 0 checks mono and any other value checks stereo.
        channel_group.check(progress == 0 ? R.id.radio_mono : R.id.radio_stereo);

        // Set only by the mono/stereo click cases in onClick. A device push through case 70
        // updates the buttons without a toast or a send.
        if(isChanelPress){
            if (toast != null) toast.cancel();
            toast = new Toast(getActivity());
            Jalvelor.getInstance().showToast(toast, R.drawable.switch_chanel, R.string.Chanel_tips, getString(progress == 0 ? R.string.Mono : R.string.Stereo));
            isChanelPress=false;
            Ucmm.getInstance().setOnClicked(70, progress);
        }
    }

    /**
     * 是否打开外接分体式Tx
     */
    private void setExternal(boolean isExternal) {
        // Hides the host monitor row when the external unit is on and shows it when off.
        external_switch.setChecked(isExternal);
        if (isExternal) {
            monitor_host_layout.setVisibility(View.GONE);
        } else {
            monitor_host_layout.setVisibility(View.VISIBLE);
        }

        // The switch has no checked-change listener, so this runs only from setExternal and sends
        // only while the switch is pressed.
        if (this.external_switch.isPressed())
            Ucmm.getInstance().setOnClicked(74, isExternal ? 1 : 0);
    }

    /**
     * 根据监听样式更新勾选状态
     */
    private void getMonitorStyle(int selectValue) {
        Tools.logd("pageName="+pageName+"---TxState="+TxState+"---style="+selectValue);
        // Styles 1, 4, 5 and 7 include the first source. On the CODE9 "_2" page, or on the CODE8
        // page with TxState 8, that source is shown on the T2 box, except for style 7.
        if (selectValue == 1 || selectValue == 4 || selectValue == 5 || selectValue==7) {
            if ((TextUtils.equals(pageName, Ucmm.CODE9+"_2")&& selectValue !=7)||( TxState == 8 && TextUtils.equals(pageName, Ucmm.CODE8)&& selectValue !=7)) {
                checkBox_T1.setChecked(false);
                checkBox_T2.setChecked(true);
            } else {
                checkBox_T1.setChecked(true);
            }
        } else {
            checkBox_T1.setChecked(false);//Tx1
        }

        // Styles 2, 4, 6 and 7 include the host.
        if (selectValue == 2 || selectValue == 4 || selectValue == 6|| selectValue==7) {
            checkBox_host.setChecked(true);
        } else {
            checkBox_host.setChecked(false);//host
        }

        // Styles 3, 5, 6 and 7 include the second source. On the same swapped pages this sets T1,
        // and T2 stays checked only for style 5, where both sources apply.
        if (selectValue == 3 || selectValue == 5 || selectValue == 6|| selectValue==7) {
            if ((TextUtils.equals(pageName, Ucmm.CODE9+"_2")&& selectValue !=7)||( TxState == 8 && TextUtils.equals(pageName, Ucmm.CODE8)&& selectValue !=7)) {
                checkBox_T1.setChecked(true);
                checkBox_T2.setChecked(selectValue == 5);
            } else {
                checkBox_T2.setChecked(true);
            }
        } else {
            // On swapped pages T2 is left alone except for styles 1 and 4, where it was already
            // checked above. On normal pages T2 is cleared.
            if (TextUtils.equals(pageName, Ucmm.CODE9+"_2")||(TxState == 8 && TextUtils.equals(pageName, Ucmm.CODE8))) {
                if (selectValue == 1 || selectValue == 4) {
                    checkBox_T2.setChecked(true);
                }
            } else {
                checkBox_T2.setChecked(false);//Tx2
            }
        }
    }

    /**
     * 根据勾选状态计算监听样式，用户点击时下发
     */
    private int setMonitorStyle() {
        int monitorStyle=0;
        // Works backwards from getMonitorStyle. All three boxes give 7, host alone gives 2 and T1
        // plus T2 gives 5. The single-source and host-plus-one combinations swap 1 with 3 and 4
        // with 6 on the swapped pages, so T1 alone is 1 normally and 3 there.
        if (checkBox_T1.isChecked() && checkBox_host.isChecked() && checkBox_T2.isChecked()) {
            monitorStyle= 7;//Tx1&Host&Tx2
        } else if (!checkBox_T1.isChecked() && checkBox_host.isChecked() && checkBox_T2.isChecked()) {
            monitorStyle= TextUtils.equals(pageName, Ucmm.CODE9+"_2") || TxState == 8 && TextUtils.equals(pageName, Ucmm.CODE8)?4 : 6;
        } else if (checkBox_T1.isChecked() && checkBox_host.isChecked() && !checkBox_T2.isChecked()) {
            monitorStyle= TextUtils.equals(pageName, Ucmm.CODE9+"_2") || TxState == 8 && TextUtils.equals(pageName, Ucmm.CODE8)?6 : 4;
        } else if (checkBox_T1.isChecked() && !checkBox_host.isChecked() && checkBox_T2.isChecked()) {
            monitorStyle= 5;
        } else if (!checkBox_T1.isChecked() && !checkBox_host.isChecked() && checkBox_T2.isChecked()) {
            monitorStyle= TextUtils.equals(pageName, Ucmm.CODE9+"_2") || TxState == 8 && TextUtils.equals(pageName, Ucmm.CODE8)?1 : 3;
        } else if (!checkBox_T1.isChecked() && checkBox_host.isChecked() && !checkBox_T2.isChecked()) {
            monitorStyle= 2;
        } else if (checkBox_T1.isChecked() && !checkBox_host.isChecked() && !checkBox_T2.isChecked()) {
            monitorStyle=TextUtils.equals(pageName, Ucmm.CODE9+"_2") || TxState == 8 && TextUtils.equals(pageName, Ucmm.CODE8)?3 : 1;
        }else{
            // No box checked gives 0.
            monitorStyle=0;
        }
        // Sends only when a checkbox is pressed, using 12424, 8367 or 10415 for the CODE8, CODE9
        // "_1" and other pages. getSyncData reads the same value without sending.
        if (checkBox_T1.isPressed() || checkBox_host.isPressed() || checkBox_T2.isPressed()) {
            Tools.logd("pageName="+pageName+"---TxState="+TxState+"---monitorStyle="+monitorStyle);
            if(TextUtils.equals(pageName,Ucmm.CODE8)) {
                Ucmm.getInstance().setOnClicked(12424, monitorStyle);
            }else if (TextUtils.equals(pageName,Ucmm.CODE9+"_1")) {
                Ucmm.getInstance().setOnClicked(8367, monitorStyle);
            }else{
                Ucmm.getInstance().setOnClicked(10415, monitorStyle);
            }
        }
        return monitorStyle;
    }

    /**
     * 设置亮度
     */
    private void setLightBright(int progress) {
        // Updates both percentage labels, in the sheet and in the page row, before moving the bar.
        seekBar_value.setText(progress + "%");
        tv_lightsValue.setText(progress + "%");
        touchDragGainProgress=false;
        light_seekBar.setProgress(progress);
        // Sends only when ViewUtil.validInterval(50) passes and the bar is being pressed. A
        // device-pushed brightness sends nothing.
        if (ViewUtil.validInterval(50) && this.light_seekBar.isPressed()) {
            if(TextUtils.equals(pageName,Ucmm.CODE9+"_1")){
                Ucmm.getInstance().setOnClicked(8330, progress);
            }else{
                Ucmm.getInstance().setOnClicked(10378, progress);
            }
        }
    }


    /**
     * 是否开启效果器状态显示
     */
    private void setIndicatorSwitch(boolean isINdicator) {
        // setChecked is skipped when the state already matches.
        if (isINdicator != Indicator_switch.isChecked()) {
            Indicator_switch.setChecked(isINdicator);
        }
        // Only the CODE8 page sends, with code 12422. Other pages update the switch only.
        if(Indicator_switch.isPressed()){
            if (TextUtils.equals(pageName,Ucmm.CODE8)) {
                Ucmm.getInstance().setOnClicked(12422, isINdicator ? 1 : 0);
            }
        }
    }


    /**
     * 监听SeekBar滑动事件
     */
    private void addOnSeekBarChangeListener(final SeekBar seekBar) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic progress changes pass through here too. setProgress relies on
                // touchDragGainProgress, not fromUser, to decide whether to send.
                setProgress(seekBar, progress,false);
                  if(seekBar!=null && (seekBar.getId()==R.id.mic_seekbar || seekBar.getId()==R.id.monitor_seekbar)){
                      // For the gain and monitor bars, the thumb is hidden when progress is
                      // exactly 20 or 3 and the 34 drawable with offset 25 is put back at any
                      // other value.
                      if (progress == 20 || progress == 3) {
                          //隐藏滑块
                          seekBar.setThumb(null);
                          seekBar.invalidate();
                      }else{
                          // 恢复默认拇指
                          seekBar.setThumb(ContextCompat.getDrawable(requireContext(), R.drawable.thumb_34));
                          seekBar.setThumbOffset(25);
                          seekBar.invalidate();
                          seekBar.setThumb(ContextCompat.getDrawable(requireContext(), R.drawable.thumb_34));
                          seekBar.setThumbOffset(25);
                          seekBar.invalidate();
                      }
                  }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Passes isStop true so the final value is sent even if ViewUtil.validInterval(50)
                // fails at that moment.
                setProgress(seekBar,seekBar.getProgress(),true);
            }
        });

    }


    /**
     * 设置Seekbar进度
     */
    public void setProgress(SeekBar seekBar, int currentValue, boolean isStop) {
        switch (seekBar.getId()) {
            case R.id.mic_seekbar:
                int near_color = getResources().getColor(R.color.white_color_40, null);
                int middle_color = getResources().getColor(R.color.white_color_40, null);
                int far_color = getResources().getColor(R.color.white_color_40, null);
                // Highlights one of three distance labels: below 8 is near, 8 to 14 is middle and
                // 15 or more is far. For example, 10 lights the middle label.
                if (currentValue < 8) {
                    near_color = getResources().getColor(R.color.white, null);
                } else if (currentValue < 15) {
                    middle_color = getResources().getColor(R.color.white, null);
                } else {
                    far_color = getResources().getColor(R.color.white, null);
                }
                near_distance.setTextColor(near_color);
                middle_distance.setTextColor(middle_color);
                far_distance.setTextColor(far_color);

                mic_progress.setText(Integer.toString(currentValue));
                // Sends only when ViewUtil.validInterval(50) passes or the drag has ended, and
                // skips the send once after a programmatic update cleared the flag.
                if (ViewUtil.validInterval(50) || isStop) {
                    if (touchDragGainProgress) {
                        if(TextUtils.equals(pageName,Ucmm.CODE8)){
                            Ucmm.getInstance().setOnClicked(12414, currentValue);
                        }else if (TextUtils.equals(pageName,Ucmm.CODE9+"_1")) {
                            Ucmm.getInstance().setOnClicked(8318, currentValue);
                        }else{
                            Ucmm.getInstance().setOnClicked(10366, currentValue);
                        }
                    }
                    // The flag is set again only inside this check, so after a programmatic update
                    // it stays cleared until a callback passes the check.
                    touchDragGainProgress = true;
                }
                break;

            case R.id.monitor_seekbar:
                monitor_progress.setText(Integer.toString(currentValue));
                // Same send rules as the gain bar, with 12415, 8319 or 10367 by page.
                if (ViewUtil.validInterval(50) || isStop) {
                    if (touchDragGainProgress) {
                        if(TextUtils.equals(pageName,Ucmm.CODE8)){
                            Ucmm.getInstance().setOnClicked(12415, currentValue);
                        }else if (TextUtils.equals(pageName,Ucmm.CODE9+"_1")) {
                            Ucmm.getInstance().setOnClicked(8319, currentValue);
                        }else{
                            Ucmm.getInstance().setOnClicked(10367, currentValue);
                        }
                    }
                    touchDragGainProgress = true;
                }
                break;

            case R.id.light_seekBar:
                seekBar_value.setText(currentValue+"%");
                tv_lightsValue.setText(currentValue + "%");
                // The light bar uses 8330 on the CODE9 "_1" page and 10378 on every other page.
                // There is no CODE8 case because that page has no lights controls.
                if (ViewUtil.validInterval(50) || isStop) {
                    if (touchDragGainProgress) {
                        if(TextUtils.equals(pageName,Ucmm.CODE9+"_1")){
                            Ucmm.getInstance().setOnClicked(8330, currentValue);
                        }else{
                            Ucmm.getInstance().setOnClicked(10378, currentValue);
                        }
                    }
                    touchDragGainProgress = true;
                }
                break;
        }
    }

    /**
     * 设置灯光模式
     */
    private void setLightMode(boolean isSwitch,int mode){
        // Returns on the CODE8 page, where the dialog and its groups were never created, so light
        // pushes there change nothing.
        if(lightMode_group==null  || light_RadioGroup==null || light_dialog==null) return;
        LightMode=mode;
        LightSwitch=isSwitch;
        // Loop mode shows the mask, replaces the icon with the loop background, dims the colour
        // row and disables and unchecks every colour option.
        if (LightMode == 1) {//loop
            view_mask.setVisibility(View.VISIBLE);
            tv_lightsMode.setText(R.string.Loop);
            lightsIcon.setCompoundDrawablesRelativeWithIntrinsicBounds( null,null,null, null);
            lightsIcon.setButtonDrawable(null);
            lightsIcon.setBackgroundResource(R.drawable.lights_loop);
            light_dialog.findViewById(R.id.light_layout).setAlpha(0.4f);
            light_dialog.findViewById(R.id.light_layout).setEnabled(false);
            if(lightMode_group.getCheckedRadioButtonId()!=R.id.radio_loop){
                lightMode_group.check(R.id.radio_loop);
            }

            for(int i=0;i<light_RadioGroup.getChildCount();i++){
                RadioButton bt=(RadioButton)light_RadioGroup.getChildAt(i);
                if(bt!=null){
                    bt.setEnabled(false);
                }
            }
            light_RadioGroup.clearCheck();

        }else{
            view_mask.setVisibility(View.GONE);
            light_dialog.findViewById(R.id.light_layout).setAlpha(1f);
            light_dialog.findViewById(R.id.light_layout).setEnabled(true);

            // An index outside the current row, such as one from before custom options were
            // rebuilt, leaves the current check and icon as they are.
            if(LightFixedValue>=0 && LightFixedValue<light_RadioGroup.getChildCount()){
                RadioButton option=(RadioButton)light_RadioGroup.getChildAt(LightFixedValue);
                if(option!=null) {
                    light_RadioGroup.check(option.getId());
                    @SuppressLint("UseCompatLoadingForDrawables") Drawable bitmapDrawable=getResources().getDrawable( R.drawable.light_radio_icon, null);
                    lightsIcon.setCompoundDrawablesRelativeWithIntrinsicBounds( null, bitmapDrawable, null, null);
                    lightsIcon.setButtonDrawable(null);
                    lightsIcon.setBackgroundResource(R.drawable.round_border);

                    if(option.getCompoundDrawableTintList()!=null){
                        lightsIcon.setCompoundDrawableTintList(option.getCompoundDrawableTintList());
                    }
                }
            }

            // Any non-loop mode other than 0 is shown as breathe.
            if(LightMode == 0){//fixed
                tv_lightsMode.setText(R.string.Fixed);
                if(lightMode_group.getCheckedRadioButtonId()!=R.id.radio_fixed){
                    lightMode_group.check(R.id.radio_fixed);
                }
            }else{
                tv_lightsMode.setText(R.string.Breathe);
                if(lightMode_group.getCheckedRadioButtonId()!=R.id.radio_breathe){
                    lightMode_group.check(R.id.radio_breathe);
                }
            }
            for(int i=0;i<light_RadioGroup.getChildCount();i++){
                RadioButton bt=(RadioButton)light_RadioGroup.getChildAt(i);
                if(bt!=null){
                    bt.setEnabled(true);
                }
            }
        }

        //是否打开气氛灯开关
        if(isSwitch){
            // On: brightness, device icon, mode buttons and seek bar are enabled at full alpha.
            // The colour row keeps the state the mode branch above gave it.
            light_dialog.findViewById(R.id.seekBar_value).setAlpha(1f);
            device_icon.setAlpha(1f);
            device_icon.setEnabled(true);
            light_dialog.findViewById(R.id.seekBar_layout).setAlpha(1f);
            light_dialog.findViewById(R.id.seekBar_layout).setEnabled(true);
            light_dialog.findViewById(R.id.lightMode_group).setAlpha(1f);
            light_dialog.findViewById(R.id.lightMode_group).setEnabled(true);
            light_dialog.findViewById(R.id.light_seekBar).setEnabled(true);
            light_dialog.findViewById(R.id.radio_fixed).setEnabled(true);
            light_dialog.findViewById(R.id.radio_breathe).setEnabled(true);
            light_dialog.findViewById(R.id.radio_loop).setEnabled(true);
        }else{
            // Off: everything is dimmed to 0.4 and disabled, including the colour options and the
            // mask, whatever the mode.
            view_mask.setVisibility(View.GONE);
            light_dialog.findViewById(R.id.seekBar_value).setAlpha(0.4f);
            device_icon.setAlpha(0.4f);
            device_icon.setEnabled(false);
            light_dialog.findViewById(R.id.seekBar_layout).setAlpha(0.4f);
            light_dialog.findViewById(R.id.seekBar_layout).setEnabled(false);
            light_dialog.findViewById(R.id.light_layout).setAlpha(0.4f);
            light_dialog.findViewById(R.id.light_layout).setEnabled(false);
            light_dialog.findViewById(R.id.lightMode_group).setAlpha(0.4f);
            light_dialog.findViewById(R.id.lightMode_group).setEnabled(false);
            light_dialog.findViewById(R.id.light_seekBar).setEnabled(false);
            light_dialog.findViewById(R.id.radio_fixed).setEnabled(false);
            light_dialog.findViewById(R.id.radio_breathe).setEnabled(false);
            light_dialog.findViewById(R.id.radio_loop).setEnabled(false);

            for(int i=0;i<light_RadioGroup.getChildCount();i++){
                RadioButton bt=(RadioButton)light_RadioGroup.getChildAt(i);
                if(bt!=null){
                    bt.setEnabled(false);
                }
            }
        }

        // Changing the other toggle fires onCheckedChanged, which runs setLightMode once more with
        // the same values. That second call stops because both toggles already match and
        // setChecked does not notify when nothing changes.
        toggle_Light.setChecked(isSwitch);
        lights_switch.setChecked(isSwitch);

        // Which control is pressed decides what is sent. A toggle sends the on/off state and a
        // mode button sends LightMode. Device pushes send neither.
        if(TextUtils.equals(pageName,Ucmm.CODE9+"_1")){
            if(toggle_Light.isPressed() || lights_switch.isPressed()) {
                Ucmm.getInstance().setOnClicked(8329, isSwitch ? 1 : 0);
            }else if(radio_fixed.isPressed() || radio_breathe.isPressed() || radio_loop.isPressed()){
                Ucmm.getInstance().setOnClicked(8331, LightMode);
            }
        }else{
            if(toggle_Light.isPressed() || lights_switch.isPressed()) {
                Ucmm.getInstance().setOnClicked(10377, isSwitch ? 1 : 0);
            }else if(radio_fixed.isPressed() || radio_breathe.isPressed() || radio_loop.isPressed()){
                Ucmm.getInstance().setOnClicked(10379, LightMode);
            }
        }

        // 提示词
        if (isLightSwitch || toggle_Light.isPressed() || lights_switch.isPressed()) {
            isLightSwitch = false;
            if (toast != null) toast.cancel();
            toast = new Toast(getActivity());
            Jalvelor.getInstance().showToast(toast, isSwitch ? R.drawable.light_on_icon : R.drawable.light_off_icon, isSwitch ? R.string.Enabled : R.string.Closed, getString(R.string.light_title));
        }
    }

    /**
     * 添加自定义RGB颜色
     */
    private void AddCustomLight(){
        // Skipped while all three HSV components are zero, which is also the state before any
        // colour has arrived.
        if(light_RadioGroup==null || (hsv[0]==0 && hsv[1]==0 && hsv[2]==0)) {
            Tools.loge("AddCustomLight:light_RadioGroup is NULL!");
            return;
        }
        // With hue 120.0, saturation 1.0 and value 1.0, HSVToColor gives pure green.
        ColorStateList mColorStateList=ColorStateList.valueOf(Color.HSVToColor(hsv)) ;
        RadioButton radio_temp= new RadioButton(requireActivity());
        // Each custom option is a 48 dp square with 8 dp end margin and padding, styled like the
        // layout's options with the colour applied as a tint.
        RadioGroup.LayoutParams layout = new RadioGroup.LayoutParams(Tools.dip2px(requireActivity(), 48), Tools.dip2px(requireActivity(), 48));
        layout.setMargins(0, 0, Tools.dip2px(requireActivity(), 8), 0);
        radio_temp.setLayoutParams(layout);
        radio_temp.setGravity(Gravity.BOTTOM);
        radio_temp.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.light_radio_icon, null), null, null);
        radio_temp.setCompoundDrawableTintList(mColorStateList);
        radio_temp.setButtonDrawable(null);
        radio_temp.setBackgroundResource(R.drawable.round_border);
        radio_temp.setPadding(Tools.dip2px(requireActivity(), 8), Tools.dip2px(requireActivity(), 8), Tools.dip2px(requireActivity(), 8), Tools.dip2px(requireActivity(), 8));
        // Appended at the end, so its index continues after the options already in the row.
        light_RadioGroup.addView(radio_temp);

        radio_temp.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("UseCompatLoadingForDrawables")
            @Override
            public void onClick(View v) {

                // The index is read when clicked, not when created, so it matches the option's
                // position after earlier options were removed.
                LightFixedValue=light_RadioGroup.indexOfChild(radio_temp);
                LightBrightValue=LightFixedValue;
                if(radio_temp.getCompoundDrawableTintList()!=null) {
                    lightsIcon.setCompoundDrawableTintList(radio_temp.getCompoundDrawableTintList());
                }
                if(TextUtils.equals(pageName,Ucmm.CODE9+"_1")){
                    if(LightMode==0) {
                        Ucmm.getInstance().setOnClicked(8332, LightFixedValue);
                    }else{
                        Ucmm.getInstance().setOnClicked(8332, LightBrightValue);
                    }
                }else{
                    if(LightMode==0) {
                        Ucmm.getInstance().setOnClicked(10380, LightFixedValue);
                    }else{
                        Ucmm.getInstance().setOnClicked(10380, LightBrightValue);
                    }
                }
            }
        });

    }

    /**
     * get current sceneMode Fragment
     *
     * @param sceneMode scene sceneMode
     */
    private boolean getCurrentFragment(int sceneMode,int sceneStyle,boolean is) {
        // Scene -1 goes straight to false, so no fragment is shown and the scene is not treated as
        // custom.
        if(sceneMode==-1 || sceneMode>tabKey.size()) return false;

        if (sceneMode == 1) {
            currentFragment = vlogFragment;
            frame.setVisibility(View.VISIBLE);
        } else if (sceneMode == 2) {
            currentFragment = liveFragment;
            frame.setVisibility(View.VISIBLE);
        } else if (sceneMode == 3) {
            currentFragment = ktvFragment;
            frame.setVisibility(View.VISIBLE);
        }else if(sceneMode == 4){
            currentFragment = PodcastFragment;
            frame.setVisibility(View.VISIBLE);
        } else {
            // Scene 0 with a style of 0 or less hides the frame and shows no fragment. A positive
            // style shows the scene 0 fragment.
            if(sceneStyle<=0) {
                currentFragment = null;
                frame.setVisibility(View.GONE);
                return false;
            }
            currentFragment = originalFragment;
            frame.setVisibility(View.VISIBLE);
        }

        if (currentFragment != null && scene_group != null) {
            // commitNow performs the replace before setSceneStyle is called below, so the
            // fragment's state can be set right away.
            getChildFragmentManager().beginTransaction().replace(R.id.frame, currentFragment).commitNow();
            //还原混响设置
            if (sceneMode == 3 && TextUtils.equals(pageName, Ucmm.CODE8)) {
                currentFragment.setReverbLevel(ReverbLevel);
                currentFragment.setReverbSwitch(ReverbSwitch);
            }
            // The fragment's answer becomes isCustomScene in setSceneMode.
            return currentFragment.setSceneStyle(sceneStyle);
        }
        return false;
    }

    /**
     * get current sceneMode Fragment
     *
     * @param sceneMode scene sceneMode
     */
    private int getCurrentSceneStyle(int sceneMode) {
        // Changes currentFragment as a side effect without swapping the frame. Scene 0 and unknown
        // scenes give 0.
        if (sceneMode == 1) {
            currentFragment = vlogFragment;
        } else if (sceneMode == 2) {
            currentFragment = liveFragment;
        } else if (sceneMode == 3) {
            currentFragment = ktvFragment;
        }else if (sceneMode == 4) {
            currentFragment = PodcastFragment;
        }else{
            return 0;
        }

        if (currentFragment != null && scene_group != null) {
            return currentFragment.getSceneStyle();
        }
        return 0;
    }

    @SuppressLint("NewApi")
    private void showHowMonitor() {
        // Shows the monitor routing layout in a plain dialog. It has no buttons of its own here.
        final Dialog dialog = new Dialog(requireActivity(), R.style.BottomSheetDialog);
        dialog.setContentView(R.layout.how_monitor_layout);
        dialog.show();
    }

    private void setHelpSupportUrl() {
        // Only the language code is compared. zh selects the Chinese help pages and any other
        // language the English ones.
        String languageCode = Locale.getDefault().getLanguage();
        if (TextUtils.equals(languageCode, "zh")) {
            //中文页面
            String url = TextUtils.equals(getDeviceName(), Ucmm.CODE9) ? "https://help-cn.example/docs/pd200w"
                    : TextUtils.equals(getDeviceName(), Ucmm.CODE14) ? "https://help-cn.example/docs/pd100w"
                    : TextUtils.equals(getDeviceName(), Ucmm.CODE18) ? "https://help-cn.example/docs/dgm20w" : "https://help-cn.example/docs/pd200w";
            // The page is picked by device name, and an unknown device (null name) falls back to
            // the same page as CODE9.
            WVActivity.goToActivity(getActivity(), url);
        } else {
            //英文页面
            String url = TextUtils.equals(getDeviceName(), Ucmm.CODE9) ? "https://manual.example/pd200w/user_manual.html"
                    : TextUtils.equals(getDeviceName(), Ucmm.CODE14) ? "https://help.example/docs/pd100w-guide"
                    : TextUtils.equals(getDeviceName(), Ucmm.CODE18) ? "https://help.example/docs/dgm20w-guide" : "https://manual.example/pd200w/user_manual.html";
            WVActivity.goToActivity(getActivity(), url);
        }
    }

    /**
     * 切换自定义场景前的确认提示
     */
    private void showCustomSceneTIpsDialog(int scene, int value) {
        // Any earlier confirmation is cancelled first, so only one is open at a time.
        if (scene_dialog != null) scene_dialog.cancel();
        scene_dialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
        Jalvelor.getInstance().showConfirmTipsDialog(scene_dialog, R.string.CustomScene_tips_Title, R.string.CustomScene_tips, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming applies the pending scene with isSetStyle true, so it is sent and its
                // fragment is swapped in.
                setSceneMode(scene,value, true);
                scene_dialog.dismiss();
            }
        });
    }

    /**
     * Maps each group of four PIDs to its device code. Any other PID, including 0 when no Ucmr was
     * found, gives null.
     */
    private String getDeviceName() {
        if (CurrentPID == 1038 || CurrentPID == 1040 || CurrentPID == 1039 || CurrentPID == 1041) {
            return Ucmm.CODE9;
        } else if (CurrentPID == 1044 || CurrentPID == 1045 || CurrentPID == 1046 || CurrentPID == 1047) {
            return Ucmm.CODE14;
        } else if (CurrentPID == 1050 || CurrentPID == 1051 || CurrentPID == 1052 || CurrentPID == 1053) {
            return Ucmm.CODE18;
        } else {
            return null;
        }
    }

    private int getDeviceIcon(Object o) {
        // Both maps are built on each call. deviceMap is looked up by device code string and
        // PIDMap by product ID.
        Map<String, Integer> deviceMap = new HashMap<String, Integer>() {{
            put(Ucmm.CODE9, R.drawable.device1_icon);
            put(Ucmm.CODE14, R.drawable.pd100w_icon);
            put(Ucmm.CODE18, R.drawable.dgm20w_icon);
        }};
        Map<Integer, Integer> PIDMap = new HashMap<Integer, Integer>() {{
            put(1041, R.drawable.device1_icon);
            put(1047, R.drawable.pd100w_icon);
            put(1053, R.drawable.dgm20w_icon);

            put(1038, R.drawable.device2_icon);
            put(1039, R.drawable.device2_icon_lightning);
            put(1040, R.drawable.device2_icon_camera);
            put(1044, R.drawable.device2_icon);
            put(1045, R.drawable.device2_icon_lightning);
            put(1046, R.drawable.device2_icon_camera);

            put(1050, R.drawable.device2_icon);
            put(1051, R.drawable.device2_icon_lightning);
            put(1052, R.drawable.device2_icon_camera);
        }};
        // The argument's type decides which map is used. null, unknown keys or other types give 0.
        if (o instanceof String) {
            Integer iconId = deviceMap.get(o);
            if (iconId != null) {
                return iconId;
            }
        } else if (o instanceof Integer) {
            Integer iconId = PIDMap.get(o);
            if (iconId != null) {
                return iconId;
            }
        }
        return 0;
    }

    /***
     * 根据产品ID判断设备状态
     */
    private boolean getState(int state) {
        // State 0 is true for 1041, 1047 and 1053, state 1 for 1040, 1046 and 1052, and state 2
        // for any PID in 1050–1053. Any other state number gives false.
        if (state == 0) {
            return CurrentPID == 1041 || CurrentPID == 1047 || CurrentPID == 1053;
        }else if (state == 1) {
            return CurrentPID == 1040 || CurrentPID == 1046 || CurrentPID == 1052;
        }else if (state == 2) {
            return CurrentPID ==1050 || CurrentPID ==1051 || CurrentPID ==1052 || CurrentPID == 1053;
        }else{
            return false;
        }
    }
}
