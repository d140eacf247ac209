/*
 * Modal confirm dialog whose title and message come from string resources, with cancel and confirm
 * buttons. The constructors only store the resource ids and listeners. onCreate inflates the
 * layout, sets the texts and wires the buttons; each button dismisses the dialog and then calls
 * its listener, if one was given.
 */
package com.jalvelor.app.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.jalvelor.app.R;

public class ConfirmTipsDialog extends Dialog {
    private final OnConfirmListener confirmListener;
    private final OnCancelListener cancelListener;
    private final int titleRes;
    private final int tipsRes;

    public interface OnConfirmListener {
        void onConfirm();
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public ConfirmTipsDialog(Context context, int titleRes, int tipsRes, OnConfirmListener confirmListener) {
        // Without a cancel listener, the cancel button only closes the dialog.
        this(context, titleRes, tipsRes, confirmListener, null);
    }

    public ConfirmTipsDialog(Context context, int titleRes, int tipsRes,
                             OnConfirmListener confirmListener, OnCancelListener cancelListener) {
        super(context, R.style.BottomSheetDialog);
        this.titleRes = titleRes;
        this.tipsRes = tipsRes;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_dialog_layout);
        // Back presses and outside taps do not close the dialog, so the two buttons are the only
        // way out.
        setCancelable(false);

        // Initialize views
        TextView tvTitle = findViewById(R.id.tv_confirm_title);
        TextView tvTips = findViewById(R.id.confirm_tips);
        TextView btnCancel = findViewById(R.id.bt_cancel);
        TextView btnConfirm = findViewById(R.id.bt_confirm);

        // Set text
        tvTitle.setText(titleRes);
        tvTips.setText(tipsRes);

        // Set listeners
        btnCancel.setOnClickListener(v -> {
            // The dialog is dismissed before the listener runs, for both buttons.
            dismiss();
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
        });

        btnConfirm.setOnClickListener(v -> {
            dismiss();
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
        });
    }
}
