/*
 * A fragment whose layout holds seven vertical sliders and seven value labels. The code pairs each
 * slider with a label by position in two id arrays, and keeps each label showing its slider's
 * progress as a dB figure while the slider is dragged. On attach it takes the host context as its
 * highInterface callback. A host that does not implement that interface leaves callBack null after
 * the stack trace is printed.
 */
package com.jalvelor.app.project.p.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvelor.app.R;
import com.jalvelor.app.utils.SeekBarVerticalView;

import java.text.DecimalFormat;

/**
 * High custom-EQ page of CustomEqActivity: seven sliders for the bands the "high" custom mode
 * switches on, each labelled in tenths of a dB as basicEQFragment does.
 */
public class higheqViewFragment extends Fragment {

    /**
     * Assigned in onAttach; stays null if the host context is not a highInterface.
     */
    public highInterface callBack;

    /**
     * Set in onCreateView before initView runs, because initView looks every view up through it.
     */
    View rootView;

    public interface highInterface {
        void hideHighView();
    }

    public higheqViewFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callBack = (highInterface) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_high_e_q, container, false);
        initView();
        return rootView;
    }

    public void initView() {
        // Index i of sliders pairs with index i of values, so both arrays must keep the same
        // length and order.
        int[] sliders = {R.id.highSlider1, R.id.highSlider2, R.id.highSlider3, R.id.highSlider4,
                R.id.highSlider5, R.id.highSlider6, R.id.highSlider7};
        int[] values = {R.id.highValue1, R.id.highValue2, R.id.highValue3, R.id.highValue4,
                R.id.highValue5, R.id.highValue6, R.id.highValue7};
        for (int i = 0; i < sliders.length; i++) {
            // Captured by the listener below, so each slider writes only to its own label.
            TextView currentValue = rootView.findViewById(values[i]);
            SeekBarVerticalView slider = rootView.findViewById(sliders[i]);
            slider.setOnSeekBarProgressListener(new SeekBarVerticalView.OnSeekBarProgressListener() {
                @Override
                public void onProgress(int progress) {
                    // Progress counts tenths of a dB, so 125 gives "12.5dB".
                    DecimalFormat decimalFormat = new DecimalFormat("#.0");
                    // With "#" the integer digit is optional, so a progress of 5 shows ".5dB" and
                    // -35 shows "-3.5dB".
                    currentValue.setText(decimalFormat.format((double) progress / 10) + "dB");
                }

                @Override
                public void onFinished(int progress) {
                }
            });
        }
    }
}
