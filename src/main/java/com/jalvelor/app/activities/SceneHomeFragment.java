/*
 * Hosts a row of tabs over a ViewPager2 of scene pages. The tab titles come from a string array
 * passed in the arguments, and the page keys come from a string-array resource whose id is also
 * passed there. TabLayoutMediator keeps the tabs and pages in step. A tab listener sets the
 * selected tab's text to 16dp and other tabs to 14dp, and reports only user-driven selections to
 * Ucmm under code 8337. A button opens a dialog anchored at the top right that lists the same
 * titles as radio rows; checking a row selects the matching tab. Other code can reach the page now
 * showing, through its child-fragment tag, or move the pager.
 */
package com.jalvelor.app.activities;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jalvelor.app.R;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class SceneHomeFragment extends Fragment {
    private TabLayout tab_layout;
    private ViewPager2 viewpager;
    private List<String> title;
    private List<String> titleKey;
    /**
     * Index of the last selected tab. The tab listener, each opening of the dialog and a radio
     * check all update it.
     */
    private int tabPosition=0;
    private ImageButton bt_spinner;
    private Dialog spinner_dialog;
    private RadioGroup scene_select_layout;
    private int curIndex=0;
    /**
     * True from the start of a finger drag until the pager is idle again. It lets the tab listener
     * tell a swipe from a programmatic change.
     */
    private boolean isUserScrolling = false;
    public SceneHomeFragment() {
        // 默认构造函数
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Tab i shows title.get(i), so this array needs an entry for every page the adapter
            // creates from titleKey.
            String[] scene_list=getArguments().getStringArray("scene_list");
            title=new ArrayList<>(Arrays.asList(scene_list));
            int scene_id=getArguments().getInt("scene_id");
            String[]scene_key=getResources().getStringArray(scene_id);
            titleKey=new ArrayList<>(Arrays.asList(scene_key));
        }
    }

    /**
     * Stores both values under the keys onCreate reads back; sceneId must be a string-array
     * resource id, because onCreate loads it with getStringArray.
     */
    public static SceneHomeFragment newInstance(String[]scene,int sceneId) {
        SceneHomeFragment fragment = new SceneHomeFragment();
        Bundle args = new Bundle();
        args.putStringArray("scene_list",scene);
        args.putInt("scene_id",sceneId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment=inflater.inflate(R.layout.fragment_layout,container,false);
        viewpager= fragment.findViewById(R.id.viewpager);
        tab_layout=fragment.findViewById(R.id.tab_layout);
        bt_spinner=fragment.findViewById(R.id.bt_spinner);
        // titleKey is filled in onCreate, which runs before this method.
        SceneFragmentStateAdapter adapter=new SceneFragmentStateAdapter(this,titleKey);
        viewpager.setAdapter(adapter);
        // attach() builds one tab per adapter page, labelled from title, and from then on keeps
        // the tab selection and the pager position in step in both directions.
        new TabLayoutMediator(tab_layout, viewpager, new TabLayoutMediator.TabConfigurationStrategy(){
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(title.get(position));
            }
        }).attach();

        viewpager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // A settling state between dragging and idle leaves the flag true, so the tab
                // selection that a swipe causes still counts as user-driven.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    // 用户正在手动滑动ViewPager
                    isUserScrolling = true;
                } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    // ViewPager滑动结束
                    isUserScrolling = false;
                }
            }
        });

        tab_layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabPosition = tab.getPosition();
                // A tap presses the tab view, and a swipe sets isUserScrolling. setCurItem scrolls
                // without dragging and a radio check selects in code, so neither passes here; the
                // radio path reports for itself.
                if (tab.view.isPressed()||isUserScrolling) {
                    Ucmm.getInstance().setOnClicked(8337, tab.getPosition());
                }
                if (tab.getText() == null) return;
                String s = tab.getText().toString();
                SpannableString ss = new SpannableString(s);
                // The span's second argument, true, makes 16 a dip size, so the selected tab grows
                // from 14 to 16 density-independent pixels.
                ss.setSpan(new AbsoluteSizeSpan(16,true), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tab.setText(ss);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getText() == null) return;
                String s = tab.getText().toString();
                SpannableString ss = new SpannableString(s);
                ss.setSpan(new AbsoluteSizeSpan(14,true), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tab.setText(ss);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The tab listener was added after attach() had already built and selected the tabs, so
        // the first tab's larger text is set by hand here.
        if (tab_layout.getTabAt(0)!=null&&tab_layout.getTabAt(0).getText()!=null) {
            String s = tab_layout.getTabAt(0).getText().toString();
            SpannableString ss = new SpannableString(s);
            ss.setSpan(new AbsoluteSizeSpan(16, true), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tab_layout.getTabAt(0).setText(ss);
        }

        bt_spinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               SpinnerDialog();
            }
        });
        return fragment;
    }


    @Override
    public void onDestroyView() {
        // The dialog belongs to this view's lifetime; nulling both fields makes the next
        // SpinnerDialog call build a fresh dialog.
        if (spinner_dialog != null) {
            spinner_dialog.dismiss();
            spinner_dialog = null;
        }
        scene_select_layout = null;
        super.onDestroyView();
    }

private void SpinnerDialog(){
        if (getActivity()==null)return;
        // The dialog is built once and then only hidden, so later openings reuse it and skip this
        // block.
        if (spinner_dialog==null||scene_select_layout==null){
            spinner_dialog=new Dialog(getActivity(), R.style.BottomSheetDialog);
            spinner_dialog.setContentView(R.layout.tab_item_dialog_layout);
            Window window = spinner_dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.gravity = Gravity.TOP | Gravity.RIGHT;  // 设置从右上角开始
                //设置弹窗位置
                float density = getResources().getDisplayMetrics().density;
                int[] location = new int[2];
                bt_spinner.getLocationInWindow(location);
                // The window position is turned from pixels to dp, then back to pixels by the sp
                // factor less 32. Example: density 3, font scale 1, button top at 300px gives pxY
                // 100 and y = (100−32)·3 = 204px. x = 16·3 = 48px.
                int pxY = Math.round(location[1] / density);
                int x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
                int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, pxY-32, getResources().getDisplayMetrics());
                // 设置相对于右上角的坐标
                attributes.x = x; // x 偏移量
                // With gravity TOP|RIGHT, x is measured in from the right edge and y down from the
                // top.
                attributes.y = y; // y 偏移量
                window.setAttributes(attributes);
            }
            scene_select_layout=spinner_dialog.findViewById(R.id.scene_select_layout);
            spinner_dialog.findViewById(R.id.bt_hide).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hidden rather than dismissed so the same dialog and its RadioGroup can be
                    // shown again.
                    spinner_dialog.hide();
                }
            });
        }
        // Rows are rebuilt on every opening so the checked row always matches the tab selected
        // now.
        scene_select_layout.removeAllViews();
        // Read before the loop so the row for the current tab is drawn bold and checked.
        tabPosition=tab_layout.getSelectedTabPosition();
        if (title==null)return;
        for (int i = 0; i <title.size() ; i++) {
            RadioButton radioButton = new RadioButton(getActivity());
            radioButton.setBackground(getResources().getDrawable(R.drawable.spinner_item_select_bg,null));
            radioButton.setTextColor(ContextCompat.getColorStateList(getActivity(), R.drawable.noise_reduction_text_selector));
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            radioButton.setPadding(Tools.dip2px(getActivity(),24),0,
                    Tools.dip2px(getActivity(),24),0);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Tools.dip2px(getActivity(),226),
                    Tools.dip2px(getActivity(),50));
            // Each row has a 12dp top margin; only the last row also gets a 12dp bottom margin.
            layoutParams.setMargins(0,Tools.dip2px(getActivity(),12),0,i==title.size()-1?
                    Tools.dip2px(getActivity(),12):0);
            radioButton.setLayoutParams(layoutParams);
            radioButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null,null,getResources().getDrawable(R.drawable.spinner_select_item_selector,null),null);
            radioButton.setButtonDrawable(null); // 移除默认的圆形按钮
            if (tabPosition==i){
                radioButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                radioButton.getPaint().setFakeBoldText(true); // 启用加粗
                radioButton.setChecked(true);
            }
            radioButton.setText(title.get(i));
            scene_select_layout.addView(radioButton);
        }

    scene_select_layout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Rows were added in title order, so a row's child index equals its tab index.
            RadioButton checkedRadioButton = group.findViewById(checkedId);
            if (checkedRadioButton == null) return;
            int checkTabPosition = group.indexOfChild(checkedRadioButton);
            // A check that is cleared reports NO_ID; in that case nothing is selected or hidden.
            if (checkedId != View.NO_ID) {
                tabPosition = checkTabPosition;
                // 用户通过点击方式选择
                if (checkedRadioButton.isPressed()) {
                    Ucmm.getInstance().setOnClicked(8337, tabPosition);
                }
                TabLayout.Tab tabAt = tab_layout.getTabAt(tabPosition);
                if (tabAt != null) {
                    // Selecting the tab lets the mediator move the pager. The tab listener then
                    // sees neither a press nor a drag, so it does not report the change a second
                    // time.
                    tabAt.select();
                }
                spinner_dialog.hide();
            }
        }
    });

        spinner_dialog.show();
    }

    public void RefreshNoiseUI(int curPosition,int index){
        // Forwards to the visible page only; if that page is not found, nothing happens.
        SceneFragment currentFragment = getCurrentSceneFragment();
        if (currentFragment!=null){
            currentFragment.setNoiseUI(curPosition,index);
        }
    }
    public SceneFragment getCurrentSceneFragment() {
        SceneFragment sceneFragment=null;
        // Without a view, adapter or attachment there is no child page to look up, so null is
        // returned.
        if (viewpager!=null&&viewpager.getAdapter()!=null&&isAdded()&&!isDetached()){
            int currentItem = viewpager.getCurrentItem();
            // Relies on each child page being tagged "f" followed by the adapter's item id for its
            // position.
            String tag="f"+ Objects.requireNonNull(viewpager.getAdapter()).getItemId(currentItem);

            // 通过 ChildFragmentManager 获取 Fragment
            Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof SceneFragment) {
                sceneFragment =  (SceneFragment) fragment;
            }
        }
        return sceneFragment;
    }

    public void setCurItem(int index){
        if (viewpager!=null){
            // setCurrentItem scrolls smoothly without dragging, so the tab that follows is not
            // reported to Ucmm.
            viewpager.setCurrentItem(index);
            curIndex=index;
            Tools.log("SceneHomeFragment ---- setCurItem");
        }
    }
    public int getCurIndex(){
        if (tab_layout!=null){
            // The index comes from the tab row, not from curIndex; the method returns -1 before
            // the view exists.
            return tab_layout.getSelectedTabPosition();
        }
        return -1;
    }
}
