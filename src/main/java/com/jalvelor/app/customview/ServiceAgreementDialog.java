/*
 * Bottom-sheet style dialog that shows the service-agreement layout, paints the navigation bar
 * black, and reports the user's choice to an optional listener. Each of the two buttons calls the
 * listener and then dismisses. A cancel by back press or outside tap goes through the cancel
 * listener instead. Handlers read mListener at click time, so the listener can be set after
 * construction.
 */
package com.jalvelor.app.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import androidx.core.content.ContextCompat;

import com.jalvelor.app.R;

/**
 * 服务协议底部弹窗
 */
public class ServiceAgreementDialog extends Dialog {
    private Context mContext;
    private OnServiceAgreementListener mListener;

    public ServiceAgreementDialog(Context context) {
        // Uses the BottomSheetDialog style resource as the theme by default.
        this(context, R.style.BottomSheetDialog);
    }

    public ServiceAgreementDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
        init();
    }

    private void init() {
        setContentView(R.layout.service_layout);
        setupWindow();
        setupClickListeners();
    }

    private void setupWindow() {
        try {
            Window window = getWindow();
            if (window != null) {
                // 由窗口绘制系统栏背景，以便设置导航栏颜色
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(ContextCompat.getColor(mContext, R.color.black));
            }
        } catch (Exception e) {
            // A failure while styling the window is printed and the dialog still opens with the
            // default bar color.
            e.printStackTrace();
        }
    }

    private void setupClickListeners() {
        findViewById(R.id.bt_service).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onViewService();
            }
            // dismiss() does not run the OnCancelListener, so a button press reports one callback,
            // not two.
            dismiss();
        });

        findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onCancel();
            }
            dismiss();
        });

        // 弹窗被取消时回调
        setOnCancelListener(dialog -> {
            if (mListener != null) {
                mListener.onCancel();
            }
        });
    }

    public void setOnServiceAgreementListener(OnServiceAgreementListener listener) {
        this.mListener = listener;
    }

    public interface OnServiceAgreementListener {
        void onViewService();
        void onCancel();
    }
}
