/*
 * Hosts a custom equalizer screen that swaps a basic and a high slider fragment in one container
 * and keeps the selection and an on/off switch in m_eqMode. The on values are 4 for basic and 20
 * for high, and the off values are 0 and 16. On the first window focus it picks a fragment from
 * the "modelValue" extra and reports the choice through UdR; tab and switch clicks update it the
 * same way. Each resume sends a data request on a background HandlerThread, while a Ucmm listener
 * passes matching frames to Util.parseData. Leaving returns m_eqMode as "backEqModel" with result
 * code 11.
 */
package com.jalvelor.app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.UdR;
import com.jalvelor.app.bis.Util;
import com.jalvelor.app.listener.DataListener;
import com.jalvelor.app.project.p.fragment.basicEQFragment;
import com.jalvelor.app.project.p.fragment.higheqViewFragment;

/**
 * Implements both fragment callback interfaces so either slider fragment can close the screen
 * through hideBaicView or hideHighView.
 */
public class CustomEqActivity extends AppCompatActivity
        implements View.OnClickListener, basicEQFragment.basicInterface, higheqViewFragment.highInterface {
    TextView m_offBtn;
    TextView m_onBtn;
    TextView m_showView_label;
    TextView m_basciBtn;
    TextView m_highBtn;
    private basicEQFragment m_basicEQView;
    private higheqViewFragment m_highEQView;
    /**
     * Stays 0 until the first focus or a click sets it, so a back press before that returns 0.
     */
    int m_eqMode;
    /**
     * Bound to the looper of the HandlerThread created in initMyHandler; all requests sent through
     * it run off the main thread.
     */
    private Handler m_serviceHandler;
    /**
     * Ucmm's current value, captured in onCreate and written back on every resume, so a change
     * made by another screen while this one was paused is undone on return.
     */
    String m_currentSelectModelCode;
    /**
     * Lets onWindowFocusChanged apply the initial fragment and mode only on the first focus gain,
     * not each time focus comes back, such as after a dialog closes.
     */
    private boolean m_focusModeApplied;

    /**
     * Starts the screen with no extras, so the later getIntExtra yields -1 and the basic view is
     * chosen; a null context does nothing.
     */
    public static void goToActivity(Context conext){
        if(conext == null){
            return;
        }
        Intent intent = new Intent(conext, CustomEqActivity.class);
        conext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_eq);
        initViews();
        initMyHandler();
        m_currentSelectModelCode = Ucmm.getInstance().getCur();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs after focus so that button positions and widths are already laid out; before
        // layout, getX and getWidth return 0.
        if(hasFocus && !m_focusModeApplied){
            m_focusModeApplied = true;
            int curEQmode = getIntent().getIntExtra("modelValue", -1);
            // A missing extra gives -1, so any value below 10, including none, opens the basic
            // view; 10 or more opens the high view.
            if(curEQmode < 10){
                int buttonWid = m_basciBtn.getLayoutParams().width;
                m_showView_label.setX(m_basciBtn.getX());
                FragmentTransaction fragmentTransaction =
                        getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.EQSliders_view, m_basicEQView);
                fragmentTransaction.commit();
                // The second argument is 10 here and from the on button, but 0 when a tab is
                // clicked.
                UdR.setCustomEqMode2(1, 10);
                m_eqMode = 4;
            }else{
                m_showView_label.setX(m_highBtn.getX());
                FragmentTransaction fragmentTransaction =
                        getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.EQSliders_view, m_highEQView);
                fragmentTransaction.commit();
                UdR.setCustomEqMode2(2, 10);
                m_eqMode = 20;
            }
            // Marks the switch as on, with a corner radius of half the button width; for example,
            // a 120 px button gets 60.
            m_onBtn.setBackground(getSelectCutWane(m_onBtn.getWidth()/2));
            m_offBtn.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ucmm.getInstance().setCur(m_currentSelectModelCode);
        // Registered again on each resume; a frame reaches Util.parseData only when byte 5 equals
        // 6 and the activity is not finishing or destroyed.
        Ucmm.getInstance().setDataListener(new DataListener() {
            @Override
            public void onDataReceived(byte[] adata) {
                if (!isFinishing() && !isDestroyed() && adata[5] == 6) {
                    Util.parseData(adata);
                    Tools.loge("ccccusttttooooo_continuous_read " + Tools.bytes2hex(adata));
                }
            }
        });
        if(m_serviceHandler != null){
            // Moves the UdR.getEQ1qdataSource call onto the background thread instead of the main
            // thread.
            m_serviceHandler.sendEmptyMessage(8249);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(m_serviceHandler != null){
            // Ends the HandlerThread's loop so the thread can finish; any pending delayed messages
            // are dropped.
            m_serviceHandler.getLooper().quit();
        }
    }

    private void initMyHandler(){
        HandlerThread handlerThread = new HandlerThread("CustomEqActivity");
        handlerThread.start();
        m_serviceHandler = new Handler(handlerThread.getLooper()){
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if(msg.what==8249){
                    UdR.getEQ1qdataSource();
                    // Queues message 8226 on this same handler 500 ms after the request.
                    this.sendEmptyMessageDelayed(8226, 500);
                }
            }
        };
    }

    /**
     * Called by the basic fragment; it returns the same result as the back button.
     */
    @Override
    public void hideBaicView() {
        Intent intent = new Intent();
        intent.putExtra("backEqModel", m_eqMode);
        setResult(11, intent);
        finish();
    }

    @Override
    public void hideHighView() {
        Intent intent = new Intent();
        intent.putExtra("backEqModel", m_eqMode);
        setResult(11, intent);
        finish();
    }



    @Override
    public void openAutomaticMode() {

    }

    @Override
    public void temperatureThreshold(String value) {

    }

    /**
     * Adds the basic fragment first so the container has content before focus; later switches use
     * replace on the same container id.
     */
    private void initViews() {
        m_basicEQView = new basicEQFragment();
        m_highEQView = new higheqViewFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.EQSliders_view, m_basicEQView);
        fragmentTransaction.commit();

        m_offBtn = (TextView)findViewById(R.id.offBtn);
        m_onBtn = (TextView)findViewById(R.id.onBtn);
        m_showView_label = (TextView)findViewById(R.id.showViewLabel);
        m_basciBtn = (TextView)findViewById(R.id.basicBtn);
        m_highBtn = (TextView)findViewById(R.id.highBtn);

        m_offBtn.setOnClickListener(this);
        m_onBtn.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.basicBtn).setOnClickListener(this);
        findViewById(R.id.highBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A tab click sets the on value for that tab, 4 or 20, even when the switch was off.
        switch (v.getId()) {
            case R.id.iv_back:
                Intent intent = new Intent();
                intent.putExtra("backEqModel", m_eqMode);
                setResult(11, intent);
                finish();
                break;
            case R.id.highBtn:
                m_showView_label.setX(m_highBtn.getX());
                FragmentTransaction fragmentTransaction2 =
                        getSupportFragmentManager().beginTransaction();
                fragmentTransaction2.replace(R.id.EQSliders_view, m_highEQView);
                fragmentTransaction2.commit();
                UdR.setCustomEqMode2(2, 0);
                m_eqMode = 20;
                break;
            case R.id.basicBtn:
                m_showView_label.setX(m_basciBtn.getX());
                FragmentTransaction fragmentTransaction =
                        getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.EQSliders_view, m_basicEQView);
                fragmentTransaction.commit();
                UdR.setCustomEqMode2(1, 0);
                m_eqMode = 4;
                break;
            case R.id.offBtn:
                m_offBtn.setBackground(getSelectCutWane(m_offBtn.getWidth()/2));
                m_onBtn.setBackgroundColor(Color.TRANSPARENT);
                // Acts only when the switch is on; for example, 20 becomes 16, and a second off
                // click leaves 16 unchanged.
                if(m_eqMode == 4 || m_eqMode == 20){
                    UdR.setCustomEQSwitch(m_eqMode - 4);
                    m_eqMode = m_eqMode - 4;
                }
                break;
            case R.id.onBtn:
                m_onBtn.setBackground(getSelectCutWane(m_onBtn.getWidth()/2));
                m_offBtn.setBackgroundColor(Color.TRANSPARENT);
                // already on: keep the current mode
                if(m_eqMode == 4 || m_eqMode == 20){
                    break;
                }else if(m_eqMode < 4){
                    UdR.setCustomEqMode2(1, 0X0a);
                    m_eqMode = 4;
                }else{
                    UdR.setCustomEqMode2(2, 0X0a);
                    m_eqMode = 20;
                }
                break;
        }
    }

    /**
     * Builds a filled rectangle in the button_selected colour with the given corner radius; the
     * callers pass half the button width.
     */
    private GradientDrawable getSelectCutWane(int wan) {
        @ColorInt int colorId = ContextCompat.getColor(this,R.color.button_selected);
        GradientDrawable gradient = new GradientDrawable();
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setCornerRadius(wan);
        gradient.setColor(colorId);
        return gradient;
    }

    private void refreshUI() {

    }
}
