/*
 * Each row passes a fixed web address to WVActivity.goToActivity and keeps this screen open, so
 * leaving the web page returns here.
 */
package com.jalvelor.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalvelor.app.R;

/**
 * Opens the licence agreement or the privacy policy as a web page in WVActivity. The back
 * button closes this screen.
 */
public class LegalNoticeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * A plain start, with no result returned to the caller.
     */
    public static void goToActivity(Context context) {
        Intent intent = new Intent(context, LegalNoticeActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_notice);
        findViewById(R.id.rl_agreement).setOnClickListener(this);
        findViewById(R.id.rl_privacy_policy).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    /**
     * The two rows differ only in the address passed; no other state is changed before WVActivity
     * opens.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_agreement:
                WVActivity.goToActivity(this, "https://www.vendor.example/pages/end-user-license-agreement");
                break;
            case R.id.rl_privacy_policy:
                WVActivity.goToActivity(this, "https://www.vendor.example/pages/privacy-policy");
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
