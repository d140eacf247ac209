/*
 * Shows one pager page per device held in UsbConnectionManagerMap, with an image chosen by model
 * code, and left and right arrows hidden at either end. Whenever the shown page changes, the
 * device name is updated and that device's model code is stored in the map as the current
 * selection. Tapping a page or the select button opens the main screen for that model. While
 * resumed, a connection-change listener rebuilds the pager so it follows devices being added or
 * removed.
 */
package com.jalvelor.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalvelor.app.R;
import com.jalvelor.app.business.JalvelorApplication;
import com.jalvelor.app.business.UsbConnectionManager;
import com.jalvelor.app.business.UsbConnectionManagerMap;
import com.jalvelor.app.listener.UsbConnectionChangeListener;
import com.jalvelor.app.project.dm30.activities.DM30MainActivity;
import com.jalvelor.app.project.pd400.activities.PX400MainActivity;

public class DeviceSelectionActivity extends BaseActivity implements View.OnClickListener {
    TextView tvDeviceName;
    ViewPager viewPager;
    /**
     * Set true in onResume and false in onPause. Connection changes that arrive while the screen
     * is not visible do not rebuild the pager.
     */
    boolean isShowing = false;
    JalvelorPager jalvelorPager;

    /**
     * Started for a result with code 1, so this screen can hand its result back to the caller; see
     * onActivityResult.
     */
    public static void goToActivity(Activity context) {
        Intent intent = new Intent(context, DeviceSelectionActivity.class);
        context.startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_selection);
        findViewById(R.id.iv_setting).setOnClickListener(this);
        findViewById(R.id.iv_select).setOnClickListener(this);
        tvDeviceName = findViewById(R.id.tv_device_name);
        viewPager = findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            // Arrows and the selected device are only updated once a swipe settles (onPageSelected
            // does nothing), so they always reflect the page that ended up shown.
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (viewPager.getCurrentItem() <= 0) {
                        findViewById(R.id.iv_left).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.iv_left).setVisibility(View.VISIBLE);
                    }
                    // With a single page, getCount() - 1 is 0, so the right arrow hides along with
                    // the left one.
                    if (viewPager.getCurrentItem() >= viewPager.getAdapter().getCount() - 1) {
                        findViewById(R.id.iv_right).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.iv_right).setVisibility(View.VISIBLE);
                    }
                    setCurrentItem();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_setting:
                SetActivity.goToActivity(this);
                break;
            case R.id.iv_left:
                if (viewPager != null) {
                    findViewById(R.id.iv_right).setVisibility(View.VISIBLE);
                    int index = viewPager.getCurrentItem() - 1;
                    // Clamps at the first page: from page 0, index -1 becomes 0.
                    index = index > 0 ? index : 0;
                    viewPager.setCurrentItem(index);
                }
                break;
            case R.id.iv_right:
                if (viewPager != null) {
                    findViewById(R.id.iv_left).setVisibility(View.VISIBLE);
                    int index = viewPager.getCurrentItem() + 1;
                    int count = viewPager.getAdapter().getCount();
                    // Clamps at the last page: with 3 pages, moving right from page 2 gives 3,
                    // which becomes 2.
                    index = index >= count ? count - 1 : index;
                    viewPager.setCurrentItem(index);
                }
                break;
            case R.id.iv_select:
                // Uses the page currently shown, which setCurrentItem has already stored as the
                // selected model.
                UsbConnectionManager usbConnectionManager = UsbConnectionManagerMap.getInstance().getUsbConnectionManager(viewPager.getCurrentItem());
                if (usbConnectionManager != null) {
                    // P0KT02 and P0KT06 both open the DM30 screen; any other model code or a
                    // missing manager does nothing.
                    if (TextUtils.equals(usbConnectionManager.getModelCode(), "P0KT01")) {
                        PX400MainActivity.goToActivity(this);
                    } else if (TextUtils.equals(usbConnectionManager.getModelCode(), "P0KT02")) {
                        DM30MainActivity.goToActivity(this);
                    }else if (TextUtils.equals(usbConnectionManager.getModelCode(), "P0KT06")) {
                        DM30MainActivity.goToActivity(this);
                    }
                }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a screen started with this request code returns RESULT_OK and no devices remain,
        // the result is passed on and this screen closes too.
        if (requestCode == REQUESTCOD && resultCode == Activity.RESULT_OK) {
            if (UsbConnectionManagerMap.getInstance().isEmpty()) {
                setResult(resultCode);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after normal back handling has already started finishing this screen.
        JalvelorApplication.getInstance().closeConnectActivity(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShowing = false;
        // Clearing the listener stops rebuilds while the screen is hidden; onResume rebuilds once
        // anyway.
        UsbConnectionManagerMap.getInstance().setUsbConnectionChangeListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShowing = true;
        setViewPager();
        // The callback is posted to the pager, so setViewPager runs on the UI thread and after any
        // change already in progress.
        UsbConnectionManagerMap.getInstance().setUsbConnectionChangeListener(new UsbConnectionChangeListener() {
            @Override
            public void addChangeListener() {
                if (isShowing) {
                    viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            setViewPager();
                        }
                    });
                }
            }
        });
    }

    /**
     * Rebuilds from scratch with a new adapter sized to the map, then opens the page given by
     * getPositionByKey. For example, with 3 devices and position 2 the left arrow shows and the
     * right hides; with 0 or 1 devices both arrows are hidden.
     */
    private void setViewPager() {
        int size = UsbConnectionManagerMap.getInstance().size();
        jalvelorPager = new JalvelorPager(size);
        viewPager.setAdapter(jalvelorPager);
        int position = UsbConnectionManagerMap.getInstance().getPositionByKey();
        viewPager.setCurrentItem(position);
        setCurrentItem();
        if (jalvelorPager.getCount() > 1) {
            if (viewPager.getCurrentItem() == 0) {
                findViewById(R.id.iv_left).setVisibility(View.GONE);
                findViewById(R.id.iv_right).setVisibility(View.VISIBLE);
            } else if (viewPager.getCurrentItem() == jalvelorPager.getCount() - 1) {
                findViewById(R.id.iv_left).setVisibility(View.VISIBLE);
                findViewById(R.id.iv_right).setVisibility(View.GONE);
            } else {
                findViewById(R.id.iv_left).setVisibility(View.VISIBLE);
                findViewById(R.id.iv_right).setVisibility(View.VISIBLE);
            }
            // Arrow click listeners are attached only once there is more than one page; after that
            // they stay attached.
            findViewById(R.id.iv_left).setOnClickListener(this);
            findViewById(R.id.iv_right).setOnClickListener(this);

        } else {
            findViewById(R.id.iv_left).setVisibility(View.GONE);
            findViewById(R.id.iv_right).setVisibility(View.GONE);
        }
    }

    /**
     * When the index has no manager, for example with an empty map, the name and the stored model
     * code stay as they were.
     */
    private void setCurrentItem() {
        UsbConnectionManager usbConnectionManager = UsbConnectionManagerMap.getInstance().getUsbConnectionManager(viewPager.getCurrentItem());
        if (usbConnectionManager != null) {
            tvDeviceName.setText(usbConnectionManager.getDeviceName());
            UsbConnectionManagerMap.getInstance().setCurrentSelectModelCode(usbConnectionManager.getModelCode());
        }
    }

    /**
     * The page count is fixed when the adapter is made; a change in connections is handled by
     * setViewPager making a new adapter, not by notifying this one.
     */
    class JalvelorPager extends PagerAdapter {
        int size;

        JalvelorPager(int size) {
            this.size = size;
        }

        @Override
        public int getCount() {
            return size;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Inflated with no parent and then added by hand, which is what ViewPager expects from
            // instantiateItem.
            View view = View.inflate(DeviceSelectionActivity.this, R.layout.device_item, null);
            ImageView iv_device = view.findViewById(R.id.iv_device);
            UsbConnectionManager usbConnectionManager = UsbConnectionManagerMap.getInstance().getUsbConnectionManager(position);
            if (usbConnectionManager != null) {
                if (TextUtils.equals(usbConnectionManager.getModelCode(), "P0KT01")) {
                    iv_device.setImageResource(R.drawable.px_400);
                } else if (TextUtils.equals(usbConnectionManager.getModelCode(), "P0KT02")) {
                    iv_device.setImageResource(R.drawable.dm30);
                } else if (TextUtils.equals(usbConnectionManager.getModelCode(), "P0KT06")) {
                    iv_device.setImageResource(R.drawable.dm30_rgb);
                }
            }
            container.addView(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A page without a manager still shows a page, but tapping it does nothing.
                    if(usbConnectionManager==null){
                        return;
                    }
                    // The model code is stored before the screen opens, so the next screen finds
                    // this device selected.
                    UsbConnectionManagerMap.getInstance().setCurrentSelectModelCode(usbConnectionManager.getModelCode());
                    if (TextUtils.equals(usbConnectionManager.getModelCode(), "P0KT01")) {
                        PX400MainActivity.goToActivity(DeviceSelectionActivity.this);
                    } else if (TextUtils.equals(usbConnectionManager.getModelCode(), "P0KT02")) {
                        DM30MainActivity.goToActivity(DeviceSelectionActivity.this);
                    }else if (TextUtils.equals(usbConnectionManager.getModelCode(), "P0KT06")) {
                        DM30MainActivity.goToActivity(DeviceSelectionActivity.this);
                    }
                }
            });
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the view that instantiateItem added and returned for this position.
            container.removeView((View) object);
        }
    }
}
