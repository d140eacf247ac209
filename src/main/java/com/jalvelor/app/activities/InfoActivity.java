/*
 * Shows the about screen: a version label, a back button, an update check, and a bottom dialog of
 * follow icons that each open a web page. onCreate wires the three buttons to onClick, which
 * finishes the screen, calls ViewUtil.checkVersion(0) or builds the dialog. showFollowDialog picks
 * the Chinese or the English pair of lists by the device language and stores that choice in
 * isChinese. Each icon's click listener reads isChinese again when tapped to choose the list its
 * URL comes from.
 */
package com.jalvelor.app.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.utils.ViewUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class InfoActivity extends BActivity implements View.OnClickListener {
    TextView tvVersionName;

    /**
     * Icons for non-Chinese languages; entry i must match entry i of en_urlList, because both
     * lists are read with the same index.
     */
    private final List<Integer> en_imageList = Arrays.asList(
            R.drawable.bg_facebook,
            R.drawable.bg_douyin,
            R.drawable.bg_youtube,
            R.drawable.bg_discord,
            R.drawable.bg_instagram
    );
    /**
     * Icons for Chinese-language locales, paired by index with cn_urlList; both lists hold three
     * entries.
     */
    private final List<Integer> cn_imageList = Arrays.asList(
            R.drawable.bg_xiaohongshu,
            R.drawable.bg_douyin,
            R.drawable.bg_bilibili
    );

    private final List<String> en_urlList = Arrays.asList(
            "https://www.facebook.com/examplebrand",
            "https://www.tiktok.com/@examplebrand",
            "https://www.youtube.com/@ExampleBrand",
            "https://discord.gg/exampleinvite",
            "https://www.instagram.com/examplebrand");

    private final List<String> cn_urlList = Arrays.asList(
            "https://www.xiaohongshu.com/user/profile/exampleprofile",
            "https://www.douyin.com/user/exampleuser",
            "https://space.bilibili.com/examplespace");
    /**
     * Set on each showFollowDialog call and read later, when an icon is tapped, so it chooses
     * between the URL lists at click time.
     */
    private boolean isChinese = false;

    /**
     * A null context is ignored instead of being used to build the intent.
     */
    public static void goToActivity(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, InfoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_check_for_update).setOnClickListener(this);
        findViewById(R.id.share_item).setOnClickListener(this);

        tvVersionName = findViewById(R.id.app_vesion);
        String vesion = Jalvelor.getInstance().getVersionName();
        if (Jalvelor.isRelease) {
            tvVersionName.setText(vesion);
        } else {
            // non-release builds show the version code with a test marker
            tvVersionName.setText(ViewUtil.getVersionCode() + "(测试)");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_check_for_update:
                ViewUtil.checkVersion(0);
                break;
            case R.id.share_item:
                showFollowDialog();
                break;
        }
    }

    private void showFollowDialog() {
        // A new dialog is built on every tap, so icons from an earlier dialog are never added to
        // this one.
        final Dialog dialog = new Dialog(this, R.style.BottomSheetDialog);
        dialog.setContentView(R.layout.follow_us_layout);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.BOTTOM;
            // Lifts the bottom-anchored dialog 34 dp above the screen edge; at density 2.0 that is
            // 68 px, and the cast drops any fraction.
            float marginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    34, getResources().getDisplayMetrics());
            attributes.y = (int) marginPx;
            window.setAttributes(attributes);
        }
        LinearLayout follow_layout = dialog.findViewById(R.id.follow_layout);
        // Only the language code is compared, so every Chinese locale, whatever its region, gets
        // the Chinese lists and every other language gets the English ones.
        if (TextUtils.equals(Locale.getDefault().getLanguage(), "zh")) {
            isChinese = true;
        } else {
            isChinese = false;
        }
        // One 48-dip square icon with a 20-dip end margin is added for each entry of the chosen
        // image list, in list order.
        for (int i = 0; i < (isChinese ? cn_imageList : en_imageList).size(); i++) {
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(Tools.dip2px(this, 48), Tools.dip2px(this, 48));
            params.setMarginEnd(Tools.dip2px(this, 20));
            imageView.setLayoutParams(params);
            imageView.setImageResource((isChinese ? cn_imageList : en_imageList).get(i));
            // The loop index is copied into a final local so the listener can fetch the URL at the
            // same position as its image.
            final int finalI = i;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WVActivity.goToActivity(InfoActivity.this, isChinese ? cn_urlList.get(finalI) : en_urlList.get(finalI));
                }
            });
            follow_layout.addView(imageView);
        }
        // The cancel row only dismisses the dialog.
        RelativeLayout cancel_layout = dialog.findViewById(R.id.cancel_layout);
        cancel_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
