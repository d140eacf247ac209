/*
 * Shows one vertical EQ slider whose value is printed beside it in decibels. The host is kept as
 * callBack when it implements basicInterface, onCreateView inflates the layout and finds the
 * views, and onResume then attaches the slider listener, which needs those views.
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
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.utils.SeekBarVerticalView;

import java.text.DecimalFormat;

public class basicEQFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    public basicInterface callBack;

    SeekBarVerticalView m_verSlider1;
    TextView m_currentValue1;
    View rootView;

    private boolean addOnSeekBarListener = false;


    public interface basicInterface {
        void hideBaicView();
        void openAutomaticMode();
        void temperatureThreshold(String temperatureThreshold);

    }

    public basicEQFragment() {
    }


    /**
     * Arguments go into the fragment's Bundle so they survive recreation and are read back in
     * onCreate.
     */
    public static basicEQFragment newInstance(String param1, String param2) {
        basicEQFragment fragment = new basicEQFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement basicInterface only gets the exception logged, leaving
        // callBack null.
        try {
            callBack = (basicInterface) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_basic_e_q, container, false);
        initView();
        addOnSeekBarListener = false;
        return rootView;
    }



    @Override
    public void onResume() {
        super.onResume();
        // The flag lives on the fragment, not the view. onCreateView clears it so that a view
        // inflated again gets the listener.
        if (!addOnSeekBarListener) {
            addSliderListener();
            addOnSeekBarListener = true;
        }
    }

    private void addSliderListener() {
        m_verSlider1.setOnSeekBarProgressListener(new SeekBarVerticalView.OnSeekBarProgressListener() {
            @Override
            public void onProgress(int progress) {
                Tools.loge("switch = setGainBaseProgress = "+progress+"--");
                // Progress is in tenths of a dB: 125 shows "12.5dB"; the "#.0" pattern drops the
                // leading zero, so 5 shows ".5dB" and 0 shows ".0dB".
                DecimalFormat decimalFormat=new DecimalFormat("#.0");
                String p=decimalFormat.format((double)progress/10);
                m_currentValue1.setText(p+"dB");

            }

            @Override
            public void onFinished(int progress) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Must run after rootView is inflated, and before onResume attaches the listener to
     * m_verSlider1.
     */
    public void initView() {
        m_verSlider1 = rootView.findViewById(R.id.verSlider1);
        m_currentValue1 = rootView.findViewById(R.id.currentValue1);
    }
}
