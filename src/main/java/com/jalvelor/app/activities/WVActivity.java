package com.jalvelor.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvelor.app.R;

/**
 * In-app web page: loads the url it was started with; links open in the same view.
 */
public class WVActivity extends BActivity implements View.OnClickListener {
    private static final String URL = "url";

    /**
     * A context that is not an Activity starts this screen as a new task.
     */
    public static void goToActivity(Context context, String url) {
        if (context == null) return;
        Intent intent = new Intent(context, WVActivity.class);
        intent.putExtra(URL, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wv);
        findViewById(R.id.iv_back).setOnClickListener(this);
        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(URL));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }
}
