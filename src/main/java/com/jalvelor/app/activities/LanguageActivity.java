/*
 * Language settings screen: the two rows hand "zh" or "en" to the application object's
 * setLanguage, and the back button closes the screen. Choosing a language does not close this
 * screen.
 */
package com.jalvelor.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalvelor.app.R;
import com.jalvelor.app.business.JalvelorApplication;

public class LanguageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * A plain start, with no result returned to the caller.
     */
    public static void goToActivity(Context context) {
        Intent intent = new Intent(context, LanguageActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_setting);
        findViewById(R.id.rl_language_zh).setOnClickListener(this);
        findViewById(R.id.rl_language_en).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_language_zh:
                JalvelorApplication.getInstance().setLanguage("zh");
                break;
            case R.id.rl_language_en:
                JalvelorApplication.getInstance().setLanguage("en");
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
