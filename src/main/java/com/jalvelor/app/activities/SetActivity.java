/*
 * Settings menu that opens the language and app-info screens, or opens the user agreement or
 * privacy policy in WVActivity. The page address is chosen from the device's default locale.
 */
package com.jalvelor.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.jalvelor.app.R;

import java.util.Locale;

public class SetActivity extends BActivity implements View.OnClickListener {

    /**
     * Does nothing when context is null. Otherwise it starts the screen without asking for a
     * result.
     */
    public static void goToActivity(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, SetActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sett);
        findViewById(R.id.rl_language).setOnClickListener(this);
        findViewById(R.id.rl_app_info).setOnClickListener(this);
        findViewById(R.id.rl_agreement).setOnClickListener(this);
        findViewById(R.id.rl_privacy_policy).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_language:
                LActivity.goToActivity(this);
                break;
            case R.id.rl_app_info:
                InfoActivity.goToActivity(this);
                break;
            case R.id.rl_agreement:
                // The language comes from Locale.getDefault() when the row is tapped. Only the
                // code "zh" selects the Chinese-language page, and every other language gets the
                // international page.
                String language = Locale.getDefault().getLanguage();
                String userProtocol;
                if (TextUtils.equals(language, "zh")) {
                    userProtocol = "https://shop-cn.example/pages/end-user-license-agreement";
                } else {
                    userProtocol = "https://www.vendor.example/pages/end-user-license-agreement";
                }
                WVActivity.goToActivity(this, userProtocol);
                break;
            case R.id.rl_privacy_policy:
                String privacyPolicyLink;
                // Uses the same locale rule as the agreement: "zh" gets the Chinese page and
                // anything else gets the international one.
                String language2 = Locale.getDefault().getLanguage();
                if (TextUtils.equals(language2, "zh")) {
                    //中文
                    privacyPolicyLink = "https://www.vendor-cn.example/pages/privacy-policy";
                } else {
                    privacyPolicyLink = "https://update.vendor.example/Html/Privacy_Policy/Privacy_Policy.html";
                }
                WVActivity.goToActivity(this, privacyPolicyLink);
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
