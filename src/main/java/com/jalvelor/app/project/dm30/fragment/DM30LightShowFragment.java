/*
 * Screen for the LED light show, with a brightness SeekBar, an on/off toggle and a grid of eight
 * mode swatches. User changes are stored in DM30MainActivity and sent through UsbDataRequest.
 * setLedBrightView, setLedShowOnOffView and setLedShowModeView let the host show device values
 * without sending them back. Current values come from the activity in initView and onResume, and
 * listeners are attached once, after the first restore. The view is inflated once and reused when
 * the view is re-created.
 */
package com.jalvelor.app.project.dm30.fragment;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvelor.app.R;
import com.jalvelor.app.business.UsbConnectionManagerMap;
import com.jalvelor.app.business.UsbDataRequest;
import com.jalvelor.app.utils.ViewUtil;

public class DM30LightShowFragment extends DM30BaseFragment {

    public static final String TAG = "DM30LightShowFragment";

    private SeekBar sbLightBrightness;
    private TextView tvBrightnessMs;

    private ToggleButton tbLedShowOnOff;
    private View vLedShowOnOff;

    /**
     * While false, a brightness callback counts as raised by setLedBrightView: it is neither sent
     * nor stored, and the flag is set back to true.
     */
    boolean touchLedBrightProgress = true;

    RecyclerView.Adapter ledShowModeAdapter;
    /**
     * Index of the swatch that shows the check mark; -1 marks none until initView reads the mode
     * from the activity.
     */
    int selectedPosition = -1;

    private View rootView;

    public static DM30LightShowFragment newInstance() {
        return new DM30LightShowFragment();
    }


    @Override
    public void setProgress(SeekBar seekBar, int progress, boolean stopTouch) {
        // Intermediate changes are dropped unless ViewUtil.validInterval(50) passes, but the
        // end-of-drag call always goes through, so the device still gets the final brightness.
        if (!ViewUtil.validInterval(50) && !stopTouch) {
            return;
        }

        switch (seekBar.getId()) {
            case R.id.sb_light_brightness: {
                if (touchLedBrightProgress) {
                    UsbDataRequest.setLedBright(progress);
                    tvBrightnessMs.setText(progress + "");
                    activity.setLedBright(progress);
                    break;
                } else {
                    touchLedBrightProgress = true;
                    break;
                }
            }
        }
    }

    @Override
    public void setLevelProgress(int progress) {
    }

    @Override
    public void setRemixProgress(int progress) {
    }

    @Override
    public void setGainProgress(int progress) {
    }

    @Override
    public void setGainBaseProgress(int progress) {
    }

    @Override
    public void onClick(View v) {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is inflated and wired only once; later calls reuse it, so field references and
        // listeners survive view re-creation.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.dm30_light_show, null);
            initView(rootView);
        } else {
            // A View can have only one parent, so the cached root is detached from its old
            // container before it is returned for re-adding.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (null != parent) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    private void initView(View rootView) {
        selectedPosition = activity.getLedShowMode();
        sbLightBrightness = rootView.findViewById(R.id.sb_light_brightness);
        tvBrightnessMs = rootView.findViewById(R.id.tv_brightness_ms);

        // The model code picks the color mapping used in onBindViewHolder; any other code leaves
        // the swatch images as the layout sets them.
        String currentSelectModelCode = UsbConnectionManagerMap.getInstance().getCurrentSelectModelCode();
        RecyclerView ledModeDm30 = rootView.findViewById(R.id.recyclerview);
        // Five columns with eight items give two rows, five swatches and then three.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 5);
        ledModeDm30.setLayoutManager(gridLayoutManager);
        ledModeDm30.setAdapter(ledShowModeAdapter = new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

                View view = View.inflate(getContext(), R.layout.dm30_lightshow_color_item, null);
                return new RecyclerView.ViewHolder(view) {
                    @NonNull
                    @Override
                    public String toString() {
                        return super.toString();
                    }
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ImageView ivColor = holder.itemView.findViewById(R.id.iv_color);
                ImageView ivCheckColor = holder.itemView.findViewById(R.id.iv_color_checked);
                // Only the swatch at selectedPosition shows its check mark; the others are
                // INVISIBLE, so they keep their space.
                ivCheckColor.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
                ivColor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The mode code sent is the swatch position, 0 to 7; notifyDataSetChanged
                        // rebinds every swatch so the previous check mark clears.
                        selectedPosition = position;
                        notifyDataSetChanged();
                        UsbDataRequest.setLedShowMode(selectedPosition);
                        activity.setLedShowMode(selectedPosition);
                    }
                });
                if (TextUtils.equals(currentSelectModelCode, "P0KT02")) {
                    setDM30IvColor(ivColor, position);
                } else if (TextUtils.equals(currentSelectModelCode, "P0KT06")) {
                    setDM30RGBIvColor(ivColor, position);
                }

            }

            @Override
            public int getItemCount() {
                return 8;
            }
        });

        vLedShowOnOff = rootView.findViewById(R.id.v_mask);
        // Setting even a null click listener makes the mask clickable, so while it is visible it
        // takes the taps meant for whatever it covers.
        vLedShowOnOff.setOnClickListener(null);
        tbLedShowOnOff = rootView.findViewById(R.id.tb_ledShowOnOff);

    }

    private void setDM30IvColor(ImageView ivColor, int position) {
        // Positions 0 to 6 get a solid color on the color_item shape; position 7 falls to default
        // and shows the color drawable instead.
        GradientDrawable drawable = (GradientDrawable) getContext().getResources().getDrawable(R.drawable.color_item, null);
        switch (position) {
            case 0:
                drawable.setColor(Color.RED);
                break;
            case 1:
                drawable.setColor(getContext().getResources().getColor(R.color.orange, null));
                break;
            case 2:
                drawable.setColor(Color.YELLOW);
                break;
            case 3:
                drawable.setColor(Color.GREEN);
                break;
            case 4:
                drawable.setColor(getContext().getResources().getColor(R.color.cyan, null));
                break;
            case 5:
                drawable.setColor(Color.BLUE);
                break;
            case 6:
                drawable.setColor(getContext().getResources().getColor(R.color.purple, null));
                break;
            default:
                ivColor.setImageResource(R.drawable.color);

                return;
        }
        ivColor.setImageDrawable(drawable);
    }

    private void setDM30RGBIvColor(ImageView ivColor, int position) {
        // Shifted by one compared with setDM30IvColor: position 0 shows the color drawable and 1
        // to 7 get the colors, so position 3 is yellow here but green in the other mapping.
        GradientDrawable drawable = (GradientDrawable) getContext().getResources().getDrawable(R.drawable.color_item, null);
        switch (position) {
            case 1:
                drawable.setColor(Color.RED);
                break;
            case 2:
                drawable.setColor(getContext().getResources().getColor(R.color.orange, null));
                break;
            case 3:
                drawable.setColor(Color.YELLOW);
                break;
            case 4:
                drawable.setColor(Color.GREEN);
                break;
            case 5:
                drawable.setColor(getContext().getResources().getColor(R.color.cyan, null));
                break;
            case 6:
                drawable.setColor(Color.BLUE);
                break;
            case 7:
                drawable.setColor(getContext().getResources().getColor(R.color.purple, null));
                break;
            default:
                ivColor.setImageResource(R.drawable.color);

                return;
        }
        ivColor.setImageDrawable(drawable);
    }

    private boolean changeListener = false;

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume this runs before any listener exists; on later resumes the
        // brightness listener is already attached and handles this change like any other.
        sbLightBrightness.setProgress(activity.getLedBright());
        tvBrightnessMs.setText(activity.getLedBright() + "");

        tbLedShowOnOff.setChecked(activity.getLedShowOnOff() == 1);
        setToggleButtonBg(tbLedShowOnOff, vLedShowOnOff);

        // Listeners are attached only on the first onResume, so the values restored above on that
        // run are neither stored nor sent.
        if (!changeListener) {
            addOnSeekBarChangeListener(sbLightBrightness);
            tbLedShowOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Runs for taps and for setChecked calls alike, so the activity state and the
                    // background follow every change.
                    setToggleButtonBg(tbLedShowOnOff, vLedShowOnOff);
                    activity.setLedShowOnOff(isChecked ? 1 : 0);
                }
            });
            // CompoundButton toggles before it calls the click listener, so this reads the value
            // onCheckedChanged just stored; setChecked alone fires no click, so host-pushed values
            // are not sent back.
            tbLedShowOnOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UsbDataRequest.setLedShowOnOff(activity.getLedShowOnOff());
                }
            });
            changeListener = true;
        }
    }

    public void setLedShowOnOffView(int ledShowOnOff) {
        // The null check covers calls that arrive before initView has created the toggle.
        if (null != tbLedShowOnOff) {
            tbLedShowOnOff.setChecked(ledShowOnOff == 1);
        }
    }


    public void setLedBrightView(int ledBright) {
        if (null != sbLightBrightness) {
            // The flag makes the callback raised by setProgress skip sending; it is reset
            // afterwards in case that callback was rate-limited or never fired because the value
            // did not change.
            touchLedBrightProgress = false;
            sbLightBrightness.setProgress(ledBright);
            touchLedBrightProgress = true;
            tvBrightnessMs.setText(ledBright + "");
        }
    }

    /**
     * If the view does not exist yet, initView later replaces this value with the activity's mode.
     */
    public void setLedShowModeView(int ledShowMode) {
        selectedPosition = ledShowMode;
        if (null != ledShowModeAdapter) {
            ledShowModeAdapter.notifyDataSetChanged();
        }
    }
}
