/*
 * Full-screen dialog showing the privacy agreement text, with two tappable links and agree and
 * cancel buttons. The constructor runs init, which sets the content layout before styling the
 * window, building the linked text and wiring the buttons, so every findViewById call follows
 * setContentView. A link tap opens the in-app web page at a URL chosen by locale, and a button tap
 * notifies the optional listener and then dismisses the dialog.
 */
package com.jalvelor.app.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.jalvelor.app.R;
import com.jalvelor.app.activities.WVActivity;

import java.util.Locale;

/**
 * 隐私协议弹窗
 */
public class PrivacyAgreementDialog extends Dialog {
    private OnAgreementListener mListener;
    private Context mContext;

    public PrivacyAgreementDialog(@NonNull Context context) {
        this(context, R.style.Dialog_Fullscreen);
    }

    public PrivacyAgreementDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
        init();
    }

    private void init() {
        setContentView(R.layout.pagd);
        setupWindow();
        setupSpannableText();
        setupClickListeners();
    }

    private void setupWindow() {
        try {
            Window window = getWindow();
            if (window != null) {
                // The flag lets the window draw system bar backgrounds, which
                // setNavigationBarColor needs in order to take effect; any failure is only logged,
                // so the dialog still shows.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(ContextCompat.getColor(mContext, R.color.black));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupSpannableText() {
        String agreement = mContext.getString(R.string.privacy_agreement_content_agreement);
        String privacyPolicy = mContext.getString(R.string.privacy_agreement_content_privacy_policy);

        // The template receives the two link labels as arguments, and indexOf then finds the first
        // occurrence of each label in the result to bound its span.
        String content = String.format(
                mContext.getString(R.string.privacy_agreement_content),
                agreement,
                privacyPolicy
        );

        SpannableString spannableString = new SpannableString(content);

        int agreementIndex = content.indexOf(agreement);
        spannableString.setSpan(createClickableSpan(
                        "https://cn-shop.example/pages/%E6%9C%80%E7%BB%88%E7%94%A8%E6%88%B7%E8%AE%B8%E5%8F%AF%E5%8D%8F%E8%AE%AE",
                        "https://www.vendor.example/pages/end-user-license-agreement"),
                agreementIndex,
                agreementIndex + agreement.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int privacyIndex = content.indexOf(privacyPolicy);
        spannableString.setSpan(createClickableSpan(
                        "https://www.vendor-cn.example/pages/link-privacy-policy",
                        "https://update.vendor.example/Html/Privacy_Policy/Link_Privacy_Policy.html"),
                privacyIndex,
                privacyIndex + privacyPolicy.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tvContent = findViewById(R.id.tv_content);
        tvContent.setText(spannableString);
        // LinkMovementMethod routes touches to the ClickableSpans; without it the links would
        // render but not respond.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private ClickableSpan createClickableSpan(String urlCn, String urlEn) {
        return new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // Language "zh" from the default locale selects the first URL, and any other
                // language selects the second; the context must be an Activity for the cast below
                // to succeed.
                String url = TextUtils.equals(
                        Locale.getDefault().getLanguage(),
                        "zh"
                ) ? urlCn : urlEn;
                WVActivity.goToActivity((Activity) mContext, url);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Link text takes the button_selected color and drops the default underline.
                ds.setColor(mContext.getColor(R.color.button_selected));
                ds.setUnderlineText(false);
            }
        };
    }

    private void setupClickListeners() {
        // Both buttons call the listener, if one is set, before dismissing the dialog.
        findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onCancel();
            }
            dismiss();
        });

        findViewById(R.id.tv_agree).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onAgree();
            }
            dismiss();
        });
    }

    public void setOnAgreementListener(OnAgreementListener listener) {
        this.mListener = listener;
    }

    // 监听器接口
    public interface OnAgreementListener {
        void onAgree();

        void onCancel();
    }
}
