/*
 * A small tip popup that shows an inflated layout; its close icon dismisses it.
 */
package com.jalvelor.app.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvelor.app.R;

public class LightTipsPopupwindow extends PopupWindow {

    private View  mPopView;
    /**
     * The content must be inflated in init before setPopupWindow installs it.
     */
    public LightTipsPopupwindow(Context mContext){

        super(mContext);
        init(mContext);
        setPopupWindow();

    }

    private void init(Context mContext){

        LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
        mPopView = mLayoutInflater.inflate(R.layout.popup_brightness_tip, null);
        ImageView ivClose = mPopView.findViewById(R.id.iv_close);
        TextView tvTip = mPopView.findViewById(R.id.tv_tip);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


    }

    private void setPopupWindow() {

        this.setContentView(mPopView);

        // setWidth and setHeight take pixels, not dp, so the popup's physical size changes with
        // screen density.
        this.setWidth(300);

        this.setHeight(88);

        // Focusable, so the popup receives key events such as back.
        this.setFocusable(true);

        // A transparent background, so only the layout's own drawing shows.
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


    }
}
