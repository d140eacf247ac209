/*
 * Language settings screen: the back icon finishes it, and the Chinese or English row hands "zh"
 * or "en" to Jalvelor.setLanguage while the screen stays open.
 */
package com.jalvelor.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Jalvelor;

public class LActivity extends BActivity implements View.OnClickListener {
    /**
     * A null context is ignored; otherwise LActivity is started with no extras and no result
     * request.
     */
    public static void goToActivity(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, LActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set);
        findViewById(R.id.rl_language_zh).setOnClickListener(this);
        findViewById(R.id.rl_language_en).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_language_zh:
                // A choice only passes "zh" or "en" to Jalvelor. This screen stays open, and any
                // reload of the interface depends on setLanguage.
                Jalvelor.getInstance().setLanguage("zh");
                break;
            case R.id.rl_language_en:
                Jalvelor.getInstance().setLanguage("en");
                break;
        }
    }
}
