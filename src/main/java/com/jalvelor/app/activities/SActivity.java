/*
 * Lets the user swipe through the entries held by the Ucmm singleton, one ViewPager page each, and
 * open the screen that matches an entry's code. onResume rebuilds the pager from Ucmm and
 * registers a listener through which Ucmm can ask for another rebuild while the screen is showing.
 * Whenever the pager settles or is rebuilt, setCurrentItem shows the entry's name and reports its
 * code to Ucmm through setCur, and the left and right arrows are hidden at the ends. Choosing an
 * entry, by the select icon or by tapping its page, starts PActivity for code P0KT01 and DActivity
 * for P0KT02, P0KT05 or P0KT06.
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

import java.lang.ref.WeakReference;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.Ucmr;
import com.jalvelor.app.listener.ChangeListener;
import com.jalvelor.app.project.d.activities.DActivity;
import com.jalvelor.app.project.p.activities.PActivity;

public class SActivity extends BActivity implements View.OnClickListener {
    ViewPager viewPager;

    JalvelorPager jalvelorPager;
    TextView tvDeviceName, tvWelcomeDesc;
    /**
     * True between onResume and onPause; the Ucmm listener rebuilds the pager only while it is
     * true.
     */
    boolean isShowing = false;

    /**
     * Started for a result with request code 1, so the caller can read whatever this screen passes
     * to setResult.
     */
    public static void goToActivity(Activity activity) {
        if (activity == null)
            return;
        activity.startActivityForResult(new Intent(activity, SActivity.class), 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sn);

        findViewById(R.id.iv_setting).setOnClickListener(this);
        findViewById(R.id.iv_select).setOnClickListener(this);
        tvDeviceName = findViewById(R.id.tv_device_name);
        tvWelcomeDesc = findViewById(R.id.tv_welcome_desc);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Arrows and the current entry are updated only once scrolling stops, not on each
                // scroll frame or on selection.
                if (state == ViewPager.SCROLL_STATE_IDLE) {

                    if (viewPager.getCurrentItem() <= 0) {
                        findViewById(R.id.iv_left).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.iv_left).setVisibility(View.VISIBLE);

                    }
                    // Hides the right arrow on the last page; with 3 pages that is index 2.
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
            case R.id.iv_select:
                // The entry is looked up by page index; a null entry or a code other than the four
                // listed opens nothing.
                Ucmr ucmr = Ucmm.getInstance().getUcmr(viewPager.getCurrentItem());
                if (ucmr != null) {
                    if (TextUtils.equals(ucmr.getDe(), "P0KT01")) {
                        PActivity.goToActivity(this);
                    } else if (TextUtils.equals(ucmr.getDe(), "P0KT02")) {
                        DActivity.goToActivity(this);
                    } else if (TextUtils.equals(ucmr.getDe(), "P0KT06") || TextUtils.equals(ucmr.getDe(), "P0KT05")) {
                        DActivity.goToActivity(this);
                    }
                }
                break;

            // Moving left always leaves a page to the right, so that arrow is shown; the target is
            // clamped, so from page 0 the value 0 - 1 = -1 becomes 0.
            case R.id.iv_left:
                if (viewPager != null) {
                    findViewById(R.id.iv_right).setVisibility(View.VISIBLE);

                    int position = viewPager.getCurrentItem() - 1;
                    viewPager.setCurrentItem(position > 0 ? position : 0);
                }
                break;
            // Mirrors the left case; with 3 pages, from page 2 the target 3 is clamped to 2.
            case R.id.iv_right:
                if (viewPager != null) {
                    findViewById(R.id.iv_left).setVisibility(View.VISIBLE);

                    int position = viewPager.getCurrentItem() + 1;
                    int count = viewPager.getAdapter().getCount();
                    viewPager.setCurrentItem(position >= count ? count - 1 : position);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a child started with request code 1 returns RESULT_OK and Ucmm holds no entries,
        // this screen passes RESULT_OK on to its own caller and closes.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (Ucmm.getInstance().isEmpty()) {
                setResult(resultCode);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling and passes 0 to Jalvelor.
        Jalvelor.getInstance().ccActivity(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShowing = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShowing = true;
        setViewPager();
        // A fresh listener replaces the one set on the previous resume; the static factory keeps
        // it from holding the activity strongly.
        Ucmm.getInstance().setChangeListener(newChangeListener(this));
    }

    /**
     * Built in a static method so the anonymous class has no hidden reference to the activity; the
     * WeakReference lets a finished activity be collected while Ucmm still holds the listener,
     * after which ref.get() returns null and the call does nothing.
     */
    private static ChangeListener newChangeListener(SActivity activity) {
        final WeakReference<SActivity> ref = new WeakReference<>(activity);
        return new ChangeListener() {
            @Override
            public void addChangeListener() {
                final SActivity a = ref.get();
                if (a != null && a.isShowing) {
                    // The rebuild is posted to the pager's message queue, so it runs on the UI
                    // thread after the current event and not inside Ucmm's call.
                    a.viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            a.setViewPager();
                        }
                    });
                }
            }
        };
    }

    /**
     * The adapter is rebuilt from the current Ucmm size, because JalvelorPager fixes its count at
     * construction. The selected page comes from getPositionByKey.
     */
    private void setViewPager() {
        int size = Ucmm.getInstance().size();
        jalvelorPager = new JalvelorPager(size);
        viewPager.setAdapter(jalvelorPager);
        int position = Ucmm.getInstance().getPositionByKey();
        viewPager.setCurrentItem(position);

        // Done here too, because the page-change listener updates the label only when a scroll
        // settles.
        setCurrentItem();

        // With 0 or 1 page both arrows are hidden and get no listeners; with more pages the arrows
        // follow the position, e.g. page 0 of 3 shows only the right one.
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

            findViewById(R.id.iv_left).setOnClickListener(this);
            findViewById(R.id.iv_right).setOnClickListener(this);
        } else {
            findViewById(R.id.iv_left).setVisibility(View.GONE);
            findViewById(R.id.iv_right).setVisibility(View.GONE);
        }
    }

    /**
     * Reads the entry at the current page; if there is none, the label and Ucmm's current code
     * keep their old values.
     */
    private void setCurrentItem() {
        Ucmr ucmr = Ucmm.getInstance().getUcmr(viewPager.getCurrentItem());
        if (ucmr != null) {
            tvDeviceName.setText(ucmr.getName());
            Ucmm.getInstance().setCur(ucmr.getDe());
        }
    }

    /**
     * Inner class, so each page can reach the screen's tvWelcomeDesc and start activities from
     * SActivity.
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
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as the key object, so an identity
            // comparison is enough.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int j) {
            View view = View.inflate(SActivity.this, R.layout.item, null);
            ImageView imageView = view.findViewById(R.id.iv_device);
            // tvWelcomeDesc belongs to the whole screen, not the page: each instantiation resets
            // it to welcome_desc and codes P0KT02 and P0KT06 switch it to welcome_desc2, so it
            // shows what the most recently built page set.
            tvWelcomeDesc.setText(R.string.welcome_desc);
            Ucmr ucmr = Ucmm.getInstance().getUcmr(j);
            if (ucmr != null) {
                if (TextUtils.equals(ucmr.getDe(), "P0KT01")) {
                    imageView.setImageResource(R.drawable.p);
                } else if (TextUtils.equals(ucmr.getDe(), "P0KT02")) {
                    imageView.setImageResource(R.drawable.m);
                    tvWelcomeDesc.setText(R.string.welcome_desc2);
                } else if (TextUtils.equals(ucmr.getDe(), "P0KT06")) {
                    imageView.setImageResource(R.drawable.r);
                    tvWelcomeDesc.setText(R.string.welcome_desc2);
                } else if (TextUtils.equals(ucmr.getDe(), "P0KT05")) {
                    imageView.setImageResource(R.drawable.d);
                }
            }

            container.addView(view);
            // Tapping a page first records its code with setCur, then opens the same screen the
            // select icon opens for that code.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ucmr != null) {
                        Ucmm.getInstance().setCur(ucmr.getDe());
                        if (TextUtils.equals(ucmr.getDe(), "P0KT01")) {
                            PActivity.goToActivity(SActivity.this);
                        } else if (TextUtils.equals(ucmr.getDe(), "P0KT02")) {
                            DActivity.goToActivity(SActivity.this);
                        } else if (TextUtils.equals(ucmr.getDe(), "P0KT06")) {
                            DActivity.goToActivity(SActivity.this);
                        } else if (TextUtils.equals(ucmr.getDe(), "P0KT05")) {
                            DActivity.goToActivity(SActivity.this);
                        }
                    }
                }
            });

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int arg1, Object arg2) {
            // Removes the view added in instantiateItem; arg2 is that same view, as returned
            // there.
            container.removeView((View) arg2);
        }

    }
}
