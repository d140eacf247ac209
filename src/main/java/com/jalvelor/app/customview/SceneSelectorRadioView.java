/*
 * Builds a scene picker in code: a title, a horizontally scrolling row of icon tabs with captions
 * beneath, and below that a tip banner and a row of sub-scene buttons for the selected tab. A tab
 * check flows through selectTab, which may first ask for confirmation while the tip is shown, and
 * then through applyTabSelection, which restyles the tabs, rebuilds the sub-scene row from
 * sceneMap and notifies the listener. Sub-scene clicks go through applySceneItemSelection or
 * selectSceneItem, which rebuild the row, highlight one button and report its name. Tabs are
 * addressed by index in the parallel lists radioButtons and textViews, while sub-scene lists are
 * looked up by tab title. A static Handler shared by all instances receives a default message when
 * a confirmation replaces a tab that had no sub-scene chosen.
 */
package com.jalvelor.app.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Jalvelor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SceneSelectorRadioView extends LinearLayout {
    /**
     * The two icons become the unchecked and checked states of one drawable, and the title doubles
     * as the key into sceneMap.
     */
    public static class SceneTab {
        public int iconRes;
        public int selectedIconRes;
        public String title;

        public SceneTab(int iconRes, int selectedIconRes, String title) {
            this.iconRes = iconRes;
            this.selectedIconRes = selectedIconRes;
            this.title = title;
        }
    }

    public static class SceneItem {
        public String name;

        public SceneItem(String name) {
            this.name = name;
        }
    }

    private TextView titleView;
    private LinearLayout textContainer;
    private HorizontalScrollView tabScrollView;
    /**
     * Static, so one handler set through setMainHandler serves every instance; sendDataDefault
     * needs it to be set before a confirmation dialog is accepted.
     */
    private static Handler serviceHandler;

    private LinearLayout tabBackgroundLayout;
    private View tabLeftColorView;
    private View tabRightColorView;

    /**
     * Index i here matches index i in radioButtons and textViews; setTabs and addTab keep the
     * three lists in step.
     */
    private final List<SceneTab> tabs = new ArrayList<>();
    /**
     * Keyed by tab title, so tabs that share a title also share one sub-scene list.
     */
    private final Map<String, List<SceneItem>> sceneMap = new HashMap<>();
    private final List<RadioButton> radioButtons = new ArrayList<>();
    private final List<TextView> textViews = new ArrayList<>();
    private RadioGroup radioGroup;
    private int selectedPosition = 0;
    /**
     * -1 means no sub-scene is chosen; every tab switch resets it to -1.
     */
    private int selectedSubPosition = -1;
    private String currentTabTitle = "";

    private String customSceneTabTitle = null;

    /**
     * Keyed by tab position; a missing entry reads as false, meaning the tip banner stays hidden
     * for that tab.
     */
    private final Map<Integer, Boolean> customSceneTabMap = new HashMap<>();
    /**
     * While this is true, scrollToTab does nothing, so automatic centering never fights a finger
     * drag.
     */
    private boolean isUserTouching = false;

    private LinearLayout sceneTipContainer;
    private TextView sceneTipText;

    private LinearLayout sceneItemContainer;

    public interface OnTabSelectedListener {
        /**
         * From applyTabSelection, selectedSubItemPosition is always -1, because the sub selection
         * is reset before the callback runs.
         */
        void onTabSelected(int tabPosition, int selectedSubItemPosition, String tabTitle, boolean isTouch);

        void onSubTabSelected(int tabPosition, int selectedSubPosition, String subTabTitle, boolean isTouch);
    }

    private OnTabSelectedListener onTabSelectedListener;

    public SceneSelectorRadioView(Context context) {
        this(context, null);
    }

    public SceneSelectorRadioView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SceneSelectorRadioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Builds the view tree top to bottom: title, tabBackgroundLayout (left bar, scroll area, right
     * bar), divider, then a vertical block holding the tip banner and the sub-scene row.
     */
    private void initView(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.list_bg);
        setPadding(dp(2), dp(20), dp(2), dp(20));


        // Title
        titleView = new TextView(context);
        titleView.setText(context.getString(R.string.scenes));
        titleView.setTextSize(18);
        titleView.setTextColor(Color.WHITE);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = dp(18); // 设置左边距
        addView(titleView, titleParams);

        // Tab Background Layout
        tabBackgroundLayout = new LinearLayout(context);
        // Vertical, with one child: the horizontal container built further down holding the two
        // color bars and the scroll view.
        tabBackgroundLayout.setOrientation(VERTICAL);
        LayoutParams backgroundParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        backgroundParams.topMargin = dp(12);
        addView(tabBackgroundLayout, backgroundParams);

        // 分隔线
        View divider = new View(context);
        divider.setBackgroundColor(Jalvelor.getInstance().getColor(R.color.white_color_10));
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
        dividerParams.topMargin = dp(14);
        dividerParams.bottomMargin = dp(4);
        dividerParams.leftMargin = dp(16);
        dividerParams.rightMargin = dp(16);
        addView(divider, dividerParams);

        // 添加水平滚动支持
        tabScrollView = new HorizontalScrollView(context);
        tabScrollView.setHorizontalScrollBarEnabled(false);
        tabScrollView.setOverScrollMode(OVER_SCROLL_NEVER);

        // Stacks the icon row over the caption row, so both scroll together inside the one
        // HorizontalScrollView child.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(VERTICAL);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        linearLayout.setLayoutParams(linearParams);

        // Radio Group
        radioGroup = new RadioGroup(context);
        // Horizontal so the buttons form one row that can grow wider than the screen and be
        // scrolled.
        radioGroup.setOrientation(HORIZONTAL);
        LinearLayout.LayoutParams groupParams =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        radioGroup.setLayoutParams(groupParams);
        radioGroup.setPadding(0, 6, dp(3), 0);
        radioGroup.setBackgroundResource(R.drawable.noise_reduction_normal_black);

        // Text Container
        textContainer = new LinearLayout(context);
        // Captions are sized in addTabView to the same width and left margin as the buttons, so
        // each caption sits under its icon.
        textContainer.setOrientation(HORIZONTAL);
        textContainer.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );
        // 文字标签居中
        textContainer.setGravity(Gravity.CENTER);

        linearLayout.addView(radioGroup);
        linearLayout.addView(textContainer);

        tabScrollView.addView(linearLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        // 创建水平布局，容纳左右两色条和中间滚动区域
        LinearLayout horizontalContainer = new LinearLayout(context);
        // The scroll view takes the leftover width through weight 1f, between the two fixed dp(14)
        // color bars.
        horizontalContainer.setOrientation(HORIZONTAL);
        horizontalContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // 左侧颜色条
        tabLeftColorView = new View(context);
        LinearLayout.LayoutParams colorLeftParams = new LinearLayout.LayoutParams(
                dp(14),
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        tabLeftColorView.setLayoutParams(colorLeftParams);
        tabLeftColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.layout_color));

        // RadioGroup HorizontalScrollView
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
        );
        tabScrollView.setLayoutParams(scrollParams);

        // 右侧颜色条
        tabRightColorView = new View(context);
        LinearLayout.LayoutParams colorRightParams = new LinearLayout.LayoutParams(
                dp(14),
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        tabRightColorView.setLayoutParams(colorRightParams);
        tabRightColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.layout_color));
        // Starts hidden while the left bar is shown, which matches the initial scroll offset of
        // zero handled by the scroll listener.
        tabRightColorView.setVisibility(GONE);

        horizontalContainer.addView(tabLeftColorView);
        horizontalContainer.addView(tabScrollView);
        horizontalContainer.addView(tabRightColorView);

        // 使用水平容器作为 tabBackgroundLayout 的内容
        tabBackgroundLayout.addView(horizontalContainer);

        // Centered, so the tip banner and the sub-scene row are centered horizontally under the
        // divider.
        LinearLayout lastVerticalLayout = new LinearLayout(context);
        lastVerticalLayout.setOrientation(VERTICAL);
        lastVerticalLayout.setGravity(Gravity.CENTER);

        LayoutParams lastParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lastParams.topMargin = dp(16);
        lastParams.leftMargin = dp(3);
        addView(lastVerticalLayout, lastParams);

        //ScenesTipLayout
        sceneTipContainer = new LinearLayout(context);
        sceneTipContainer.setOrientation(HORIZONTAL);
        sceneTipContainer.setGravity(Gravity.CENTER_VERTICAL);
        sceneTipContainer.setPadding(dp(12), dp(8), dp(12), dp(8));
        sceneTipContainer.setVisibility(GONE);

        // The tip banner gets a rounded translucent background, with its text drawn in the same
        // base color.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#1AF7B501"));
        bg.setCornerRadius(dp(10));
        sceneTipContainer.setBackground(bg);

        // 组件位置和大小
        LinearLayout.LayoutParams sceneTipParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        dp(50)
                );
        sceneTipContainer.setLayoutParams(sceneTipParams);

        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.custom_tips_icon);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(23), dp(23));
        iconParams.rightMargin = dp(6);
        sceneTipContainer.addView(icon, iconParams);

        sceneTipText = new TextView(context);
        sceneTipText.setTextSize(13);
        sceneTipText.setTextColor(Color.parseColor("#F7B501"));
        sceneTipContainer.addView(sceneTipText);

        LinearLayout.LayoutParams containerParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        containerParams.bottomMargin = dp(16);
        lastVerticalLayout.addView(sceneTipContainer, containerParams);

        // 子场景按钮的容器
        sceneItemContainer = new LinearLayout(context);
        sceneItemContainer.setOrientation(HORIZONTAL);
        sceneItemContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        // Weight 1 only has an effect within a vertical parent, so here it takes a share of any
        // spare height.
        sceneItemContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        lastVerticalLayout.addView(sceneItemContainer);



        // Tab switching
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Maps the checked view id back to its tab index. isPressed is true only when a finger
            // is on the button, so checks made from code report isUser as false.
            for (int i = 0; i < radioButtons.size(); i++) {
                if (radioButtons.get(i).getId() == checkedId) {
                    boolean isUser = radioButtons.get(i).isPressed();
                    selectTab(i, isUser);
                    return;
                }
            }
        });


        // OnScrollChangeListener 背景色
        tabScrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // 判断是否滑动到最右边
            int maxScrollX = tabScrollView.getChildAt(0).getWidth() - tabScrollView.getWidth();
            // When the content is narrower than the scroll view, maxScrollX is negative and
            // scrollX stays 0, so only this first branch runs. Positions between the two edges
            // leave both bars unchanged.
            if (scrollX <= 0) {
                // 滑动到最左边，显示左侧颜色
                showTabLeftColor();
                // 左边滑到底要隐藏右侧颜色
                setTabRightColorVisible(false);
            } else if (scrollX >= maxScrollX) {
                // 滑动到最右边，显示右侧颜色，隐藏左侧颜色
                setTabRightColorVisible(true);
                // At the right edge the bars swap: the right bar shows and the left hides.
                hideTabLeftColor();
            }
        });

    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setBackgroundResource(int resId) {
        super.setBackgroundResource(resId);
    }

    /**
     * Targets the wrapper around the color bars and scroll area, not the whole view.
     */
    public void setTabContainerBackgroundResource(int resId) {
        tabBackgroundLayout.setBackgroundResource(resId);
    }

    /**
     * Keeps the previous selectedPosition unless it lies beyond the new list.
     */
    public void setTabs(List<SceneTab> tabList) {
        // Rebuilds every tab view from scratch. With a non-empty list, one tab is then applied
        // with isUser false, which also fires onTabSelected.
        tabs.clear();
        tabs.addAll(tabList);
        radioGroup.removeAllViews();
        textContainer.removeAllViews();
        radioButtons.clear();
        textViews.clear();

        for (int i = 0; i < tabs.size(); i++) {
            addTabView(tabs.get(i), i);
        }

        // An empty list leaves no tab checked and sends no callback, but selectedPosition keeps
        // its old value.
        if (!tabs.isEmpty()) {
            applyTabSelection(selectedPosition < tabs.size() ? selectedPosition : 0, false);
        }
    }

    /**
     * Only the first tab added to an empty view is selected automatically; later tabs arrive
     * unchecked.
     */
    public void addTab(SceneTab tab) {
        tabs.add(tab);
        addTabView(tab, tabs.size() - 1);
        if (tabs.size() == 1) {
            applyTabSelection(0, false);
        }
    }

    /**
     * Replaces any earlier list for this title. The visible row is rebuilt only when the title
     * matches the selected tab; other lists wait until their tab is shown.
     */
    public void setSceneItems(String tabTitle, List<SceneItem> items) {
        sceneMap.put(tabTitle, items);
        if (!tabs.isEmpty() && tabs.get(selectedPosition).title.equals(tabTitle)) {
            showSceneItems(tabTitle);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.onTabSelectedListener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Returns "" for an empty tab list, so callers need no index check.
     */
    public String getSelectedTabTitle() {
        return tabs.isEmpty() ? "" : tabs.get(selectedPosition).title;
    }

    public void setSelectedPosition(int position) {
        // Stored before setChecked, so the check listener's selectTab call sees the same position
        // and returns. Only the check, styling and the scroll happen here; scene items and the
        // listener are not refreshed. Positions outside the list are still stored.
        this.selectedPosition = position;
        if (position >= 0 && position < radioButtons.size()) {
            scrollToTab(position);
            styleTabs(position);
        }
    }

    /**
     * Appends one button to radioGroup and one caption to textContainer, at the same index as the
     * tab in tabs.
     */
    private void addTabView(SceneTab tab, int index) {
        Context context = getContext();

        StateListDrawable stateListDrawable = new StateListDrawable();
        Drawable normalDrawable = ContextCompat.getDrawable(context, tab.iconRes);
        Drawable checkedDrawable = ContextCompat.getDrawable(context, tab.selectedIconRes);

        // A StateListDrawable uses the first state that matches, so the checked state must come
        // before the empty catch-all or the selected icon would never show.
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
        stateListDrawable.addState(new int[]{}, normalDrawable);

        RadioButton rb = new RadioButton(context);
        // RadioGroup tracks its checked child by id, and the check listener maps ids back to
        // indexes, so every button needs a unique id.
        rb.setId(View.generateViewId());
        // RadioButton size
        rb.setLayoutParams(new LinearLayout.LayoutParams(dp(72), dp(42)));
        rb.setButtonDrawable(null);
        rb.setCompoundDrawablesWithIntrinsicBounds(null, stateListDrawable, null, null);
        rb.setCompoundDrawablePadding(0);
        rb.setPadding(0, dp(10), 0, 0);
        rb.setBackgroundResource(R.drawable.bg_radio_scene_selector);

        LinearLayout.LayoutParams rbParams = new LinearLayout.LayoutParams(dp(72), dp(42));
        rbParams.setMargins(dp(4), dp(4), 0, dp(6));
        radioGroup.addView(rb, rbParams);
        radioButtons.add(rb);

        TextView tv = new TextView(context);
        tv.setText(tab.title);
        tv.setTextSize(12);
        tv.setGravity(Gravity.CENTER);

        // Width dp(72) and left margin dp(4) match the button's params, keeping each caption
        // aligned with its icon.
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(dp(72), LayoutParams.WRAP_CONTENT);
        tvParams.setMargins(dp(4), dp(4), 0, 4);
        textContainer.addView(tv, tvParams);
        textViews.add(tv);
    }


    /**
     * Stores the handler used by sendDataDefault for every instance.
     */
    public static void setMainHandler(Handler handler) {
        SceneSelectorRadioView.serviceHandler = handler;
    }


    /**
     * Re-checking the current tab does nothing. While the tip banner is shown, the switch waits
     * for a dialog: confirming finishes it, cancelling restores the old tab.
     */
    private void selectTab(int tabPosition, boolean isUser) {
        if (tabPosition == selectedPosition) return;

        // 当前选中的customSceneTab
        Boolean isCustomState = customSceneTabMap.get(selectedPosition);
        boolean isCustomTab = Boolean.TRUE.equals(isCustomState);
        // When the tip banner is visible, the current tab counts as a custom scene.
        if (sceneTipContainer.getVisibility() == View.VISIBLE) {
            new ConfirmTipsDialog(getContext(), R.string.CustomScene_tips_Title, R.string.CustomScene_tips,
                    new ConfirmTipsDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            sceneTipContainer.setVisibility(View.GONE);
                            // selectedPosition still holds the old tab here, so the custom flag
                            // and default data are cleared for the tab being left, not the new
                            // one.
                            customSceneTabMap.put(selectedPosition, false);
                            if (selectedSubPosition == -1) {
                                sendDataDefault(selectedPosition, 0);
                            }

                            applyTabSelection(tabPosition, isUser);
                        }
                    }, new ConfirmTipsDialog.OnCancelListener() {
                @Override
                public void onCancel() {
                    // Re-checking the old button fires the check listener again, but selectTab
                    // returns early because that index still equals selectedPosition.
                    radioButtons.get(selectedPosition).setChecked(true);
                }
            }).show();
            return;
        }

        // 非customTab
        applyTabSelection(tabPosition, isUser);
    }


    /**
     * Packs the tab index and sub-item index into a two-byte payload under the key "params" and
     * sends it to the shared handler.
     */
    private static void sendDataDefault(int selectedTabIndex, int defaultData) {
        // The byte casts keep only the low eight bits, so an index of 300 would be sent as 44.
        byte[] values = new byte[] {
                (byte) selectedTabIndex,                               // 主 tab 位置
                (byte) defaultData                   // 子场景项 位置
        };

        Message msg = Message.obtain();
        msg.what = 2;
        msg.arg1 = 8226;

        Bundle data = new Bundle();
        data.putByteArray("params", values);
        msg.setData(data);

        serviceHandler.sendMessage(msg);
    }


    private void applyTabSelection(int tabPosition, boolean isUser) {
        // Set before styleTabs checks the button, so any check callback it triggers reaches
        // selectTab with an equal index and stops there.
        selectedPosition = tabPosition;
        selectedSubPosition = -1;  // 切换主 tab 时重置子选中
        currentTabTitle = tabs.get(tabPosition).title;
        scrollToTab(tabPosition);

        // The tip banner follows the stored custom flag of the tab being shown.
        Boolean isCustomTab = customSceneTabMap.getOrDefault(tabPosition, false);
        if (sceneTipContainer != null) {
            sceneTipContainer.setVisibility(Boolean.TRUE.equals(isCustomTab) ? View.VISIBLE : View.GONE);
        }


        styleTabs(tabPosition);


        // Rebuilds the sub-scene row for the new tab before the listener runs, so a callback that
        // reads getCurrentSceneItems sees the new list.
        showSceneItems(currentTabTitle);

        if (onTabSelectedListener != null) {
            onTabSelectedListener.onTabSelected(tabPosition, selectedSubPosition, currentTabTitle, isUser);
        }
    }


    /**
     * Checks exactly one button, gives only that button the selector background and makes its
     * caption bold white. Every other caption is dimmed.
     */
    private void styleTabs(int tabPosition) {
        for (int i = 0; i < radioButtons.size(); i++) {
            boolean checked = (i == tabPosition);
            RadioButton rb = radioButtons.get(i);

            rb.setChecked(checked);
            rb.setBackgroundResource(checked ? R.drawable.bg_radio_scene_selector : 0);

            TextView tv = textViews.get(i);
            if (checked) {
                tv.setTextColor(Color.WHITE);
                tv.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                // Alpha 100 of 255 leaves the caption about 39% opaque.
                tv.setTextColor(Color.argb(100, 255, 255, 255));
                tv.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    /**
     * The tip-path counterpart of selectSceneItem: it also clears customSceneTabTitle, which the
     * click handler sets just before the dialog.
     */
    private void applySceneItemSelection(int subPosition, boolean isUser) {
        selectedSubPosition = subPosition;
        updateSceneItemSelection(subPosition);

        customSceneTabTitle = null;

        if (onTabSelectedListener != null) {
            List<SceneItem> items = sceneMap.get(currentTabTitle);
            // A stale index, beyond the current list, updates the highlight but sends no callback.
            if (items != null && subPosition < items.size()) {
                SceneItem item = items.get(subPosition);
                onTabSelectedListener.onSubTabSelected(selectedPosition, selectedSubPosition, item.name, isUser);
            }
        }
    }


    // 根据标题文字取 tab 下标
    private int getPosition(String title) {
        // Maps a title to a fixed index by comparing it with five string resources. For example,
        // the rock string gives 2, and any title that matches none of them gives 0.
        Resources resources = Jalvelor.getInstance().getResources();

        resources.getString(R.string.Scene_Original);
        String tabPopulation = resources.getString(R.string.population);
        String tabRock = resources.getString(R.string.rock);
        String tabEthnic = resources.getString(R.string.ethnic);
        String tabFolk = resources.getString(R.string.folk);
        String tabRap = resources.getString(R.string.rap);

        int position = 0;
        if (title.equals(tabPopulation)) {
            position = 1;
        }
        if (title.equals(tabRock)) {
            position = 2;
        }
        if (title.equals(tabEthnic)) {
            position = 3;
        }
        if (title.equals(tabFolk)) {
            position = 4;
        }
        if (title.equals(tabRap)) {
            position = 5;
        }

        return position;
    }


    /**
     * Throws away the old buttons and creates a new TextView with a new click handler for each
     * item. Old buttons are never reused, so callers must not hold on to them.
     */
    private void showSceneItems(String arg) {
        sceneItemContainer.removeAllViews();
        currentTabTitle = arg;

        List<SceneItem> items = sceneMap.get(arg);
        // A missing or empty list leaves the row empty and clears the sub selection.
        if (items == null || items.isEmpty()) {
            selectedSubPosition = -1;
            return;
        }

        // The custom flag is looked up through the title's fixed index from getPosition, not
        // through the tab's place in tabs.
        boolean isCustomTab = Boolean.TRUE.equals(customSceneTabMap.getOrDefault(getPosition(arg), false));


        for (int i = 0; i < items.size(); i++) {
            SceneItem item = items.get(i);
            TextView tv = new TextView(getContext());
            tv.setText(item.name);
            tv.setTextSize(12);
            tv.setTextColor(Color.WHITE);
            tv.setPadding(dp(20), dp(10), dp(20), dp(10));
            // For a non-custom tab the first item is drawn highlighted as a default, although
            // selectedSubPosition stays -1 until a click.
            tv.setBackground(createSceneItemBg(!isCustomTab && i == 0));
            tv.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams myParams = new LayoutParams(dp(86), dp(48));

            // 第一个按钮不加左侧间距
            myParams.leftMargin = (i == 0) ? 0 : dp(10);
            myParams.rightMargin = 0;

            sceneItemContainer.addView(tv, myParams);

            // Copied into an effectively final local so the click lambda captures this item's own
            // index.
            int position = i;
            tv.setOnClickListener(v -> {
                // With the tip banner shown, a click first needs confirmation. This dialog has no
                // cancel handler, so dismissing it leaves the selection unchanged.
                if (sceneTipContainer.getVisibility() == View.VISIBLE) {
                    customSceneTabTitle = currentTabTitle;

                    new ConfirmTipsDialog(getContext(), R.string.CustomScene_tips_Title, R.string.CustomScene_tips,
                            new ConfirmTipsDialog.OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    // Only when no sub-scene was chosen yet is the clicked index
                                    // sent as the default for the current tab.
                                    if (selectedSubPosition == -1) {
                                        sendDataDefault(selectedPosition, position);
                                    }

                                    sceneTipContainer.setVisibility(View.GONE);
                                    customSceneTabMap.put(selectedPosition, false);

                                    // Read when the dialog is confirmed, not at click time, so
                                    // this usually passes false.
                                    applySceneItemSelection(position, tv.isPressed());
                                }
                            }).show();
                    return;
                }

                // 非 customScene 正常处理
                applySceneItemSelection(position, tv.isPressed());
            });
        }
    }

    /**
     * Because showSceneItems rebuilds the row and may highlight item 0 by default, every child's
     * background is then overwritten. Only selectedIndex stays highlighted, and -1 leaves all of
     * them grey.
     */
    private void updateSceneItemSelection(int selectedIndex) {

        showSceneItems(currentTabTitle);

        for (int i = 0; i < sceneItemContainer.getChildCount(); i++) {
            TextView tv = (TextView) sceneItemContainer.getChildAt(i);
            boolean isSelected = (i == selectedIndex);
            tv.setBackground(createSceneItemBg(isSelected));
        }
    }



    /**
     * Programmatic counterpart of a click: it always rebuilds and highlights, and reports only
     * when the index fits the current tab's list.
     */
    private void selectSceneItem(int subPosition, boolean isUser) {
        selectedSubPosition = subPosition;
        updateSceneItemSelection(subPosition);

        if (onTabSelectedListener != null && !tabs.isEmpty()) {
            List<SceneItem> items = sceneMap.get(currentTabTitle);
            if (items != null && subPosition < items.size()) {
                SceneItem item = items.get(subPosition);
                onTabSelectedListener.onSubTabSelected(selectedPosition, selectedSubPosition, item.name, isUser);
            }
        }
    }



    /**
     * Selected buttons are black with a 1dp white stroke; others are dark grey without a stroke.
     * Both use a dp(24) corner radius.
     */
    private GradientDrawable createSceneItemBg(boolean selected) {
        GradientDrawable bg = new GradientDrawable();

        // 背景色：暗灰，选中时不同颜色
        bg.setColor(selected ? Color.BLACK : Color.parseColor("#3A3A3A"));
        // 圆角
        bg.setCornerRadius(dp(24));

        // 选中态加描边
        if (selected) {
            bg.setStroke(dp(1), Color.WHITE); // 白色描边
        }
        return bg;
    }


    /**
     * Converts to pixels and truncates; at density 2.75, dp(14) is 38.5 and becomes 38.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns "" while only the default first-item highlight is showing, because
     * selectedSubPosition is still -1 then.
     */
    public String getSelectedSceneName() {
        if (selectedSubPosition < 0 || tabs.isEmpty()) return "";
        List<SceneItem> items = sceneMap.get(currentTabTitle);
        if (items != null && selectedSubPosition < items.size()) {
            SceneItem item = items.get(selectedSubPosition);
            return item.name;
        }
        return "";
    }

    /**
     * Works on the selected tab only; a negative index, a missing list or an index past its end is
     * ignored without any callback.
     */
    public void setSelectedScenePosition(int position, boolean isUser) {
        if (tabs.isEmpty()) return;
        if (position < 0) return;

        String tabTitle = getSelectedTabTitle();
        currentTabTitle = tabTitle;
        List<SceneItem> items = sceneMap.get(tabTitle);

        if (items != null && position < items.size()) {
            selectSceneItem(position, isUser);
        }
    }

    /**
     * Can also switch tabs: the list for tabTitle is checked first, and a different tab is then
     * selected only visually.
     */
    public void setSelectedScenePosition(String tabTitle, int position, boolean isUser) {
        if (position < 0) return;

        List<SceneItem> items = sceneMap.get(tabTitle);
        if (items == null || position >= items.size()) return;

        if (!currentTabTitle.equals(tabTitle)) {
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).title.equals(tabTitle)) {
                    // setSelectedPosition neither rebuilds the row nor fires onTabSelected, and
                    // selectedSubPosition is not reset here; selectSceneItem below rebuilds the
                    // row for the new title.
                    setSelectedPosition(i);
                    currentTabTitle = tabTitle;
                    break;
                }
            }
        }
        selectSceneItem(position, isUser);
    }

    /**
     * Leaves every sub-scene button grey, including the first, and sends no callback.
     */
    public void clearSceneSelection() {
        selectedSubPosition = -1;
        updateSceneItemSelection(-1); // 刷新 UI，让按钮恢复灰色
    }


    /**
     * Returns the map's own list, or null when the current title has none.
     */
    public List<SceneItem> getCurrentSceneItems() {
        return sceneMap.get(currentTabTitle);
    }


    public List<SceneItem> getSceneItems(String tabTitle) {
        return sceneMap.get(tabTitle);
    }


    /**
     * Always records the flag. The banner text and visibility change only when tabPosition is the
     * selected tab; for other tabs, applyTabSelection later shows the banner with whatever text it
     * last held.
     */
    public void showSceneTip(int tabPosition, String context, boolean isCustomTab) {
        customSceneTabMap.put(tabPosition, isCustomTab);

        if (tabPosition == selectedPosition) {
            if (sceneTipContainer != null) {
                sceneTipText.setText(context);
                sceneTipContainer.setVisibility(isCustomTab ? VISIBLE : GONE);
            }
            if (isCustomTab) {
                // A custom scene has no preset sub-scene, so every button is cleared to grey.
                clearSceneSelection();
            }
        }
    }


    /**
     * Hides the banner but leaves customSceneTabMap as it is, so the next switch back to this tab
     * shows it again.
     */
    public void hideSceneTip() {
        if (sceneTipContainer != null) {
            sceneTipContainer.setVisibility(GONE);
        }
    }



    public void showTabLeftColor() {
        if (tabLeftColorView != null) {
            tabLeftColorView.setVisibility(VISIBLE);
        }
    }


    public void hideTabLeftColor() {
        if (tabLeftColorView != null) {
            tabLeftColorView.setVisibility(GONE);
        }
    }


    /**
     * Hides with GONE rather than INVISIBLE, so the scroll area widens into the freed dp(14).
     */
    public void setTabLeftColorVisible(boolean visible) {
        if (tabLeftColorView != null) {
            tabLeftColorView.setVisibility(visible ? VISIBLE : GONE);
        }
    }


    public void setTabRightColorVisible(boolean visible) {
        if (tabRightColorView != null) {
            tabRightColorView.setVisibility(visible ? VISIBLE : GONE);
        }
    }


    /**
     * Skipped during a touch, for an out-of-range index, or before the views exist.
     */
    private void scrollToTab(int position) {
        if (isUserTouching) return;
        if (tabScrollView == null || radioGroup == null || position < 0 || position >= radioGroup.getChildCount()) {
            return;
        }

        View targetTab = radioGroup.getChildAt(position);

        // Posted so it runs after layout, when widths and the tab's left offset are known; the
        // touch flag is checked again because it may have changed in the meantime.
        tabScrollView.post(() -> {
            if (isUserTouching) {
                return;
            }

            int scrollViewWidth = tabScrollView.getWidth();
            int tabWidth = targetTab.getWidth();

            // Centers the tab: with a 300px viewport, a tab at left 400 and width 72 gives 400 +
            // 36 - 150 = 286.
            int targetScrollX = targetTab.getLeft() + tabWidth / 2 - scrollViewWidth / 2;

            int scrollRange = tabScrollView.getChildAt(0).getWidth() - scrollViewWidth;
            // Clamped to the real scroll range; with 600px of content, the range is 300, so 286
            // stands, and a negative target becomes 0.
            targetScrollX = Math.max(0, Math.min(targetScrollX, scrollRange));

            tabScrollView.smoothScrollTo(targetScrollX, 0);
        });
    }


    /**
     * Intercept sees events headed for child views, so presses on tabs and buttons also set the
     * touch flag; the super result is returned, so children still receive the events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        handleTouchEvent(event);
        return super.onInterceptTouchEvent(event);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handleTouchEvent(event);
        return super.onTouchEvent(event);
    }


    /**
     * Down and move set the flag. Up and cancel clear it only after 200 ms, so a scroll requested
     * just after lifting a finger is still skipped.
     */
    private void handleTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isUserTouching = true;
                break;

            case MotionEvent.ACTION_MOVE:
                isUserTouching = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                postDelayed(() -> isUserTouching = false, 200);
                break;
        }
    }


}
