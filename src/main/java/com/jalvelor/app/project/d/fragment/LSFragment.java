/*
 * Screen for the LED controls: a brightness SeekBar, an on/off ToggleButton with a mask view, and
 * a grid of show-mode swatches whose count and colors depend on the current model from Ucmm. User
 * changes go both to UdR and to the activity, while the set...View methods apply outside values to
 * the widgets without sending them to UdR. The view is inflated once and reused; onResume restores
 * widget state from the activity and attaches listeners on the first resume only. The level, remix
 * and gain setters are empty here.
 */
package com.jalvelor.app.project.d.fragment;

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
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.UdR;
import com.jalvelor.app.utils.ViewUtil;

public class LSFragment extends BFragment {
    public static final String TAG = "LSFragment";
    private SeekBar sbLightBrightness;
    private ToggleButton tbLedShowOnOff;
    private View vLedShowOnOff;
    /**
     * setLedBrightView clears this so the callback from its own setProgress is not sent back
     * through UdR and the activity. It is set to true again once setProgress returns.
     */
    boolean touchLedBrightProgress = true;

    private View rootView;
    /**
     * Becomes true after the first onResume, so listeners are added once even though onResume runs
     * again.
     */
    private boolean changeListener = false;
    private TextView tvBrightnessMs;
    RecyclerView.Adapter ledShowModeAdapter;
    /**
     * Index of the checked swatch; -1 until initView reads it from the activity, and any index
     * outside the grid leaves no swatch checked.
     */
    int selectedPosition = -1;


    public static LSFragment newInstance() {
        return new LSFragment();
    }


    @Override
    public void setLevelProgress(int value) {
    }

    @Override
    public void setRemixProgress(int value) {
    }

    @Override
    public void setGainProgress(int value) {
    }

    @Override
    public void setGainBaseProgress(int value) {
    }

    @Override
    public void setProgress(SeekBar seekBar, int progress, boolean fromUser) {
        // While ViewUtil.validInterval(50) returns false, drag callbacks are dropped, but the
        // release call (fromUser true) always passes.
        if (!ViewUtil.validInterval(50) && !fromUser)
            return;

        switch (seekBar.getId()) {
            case R.id.sb_light_brightness:
                // A user change updates the label here as well; setLedBrightView writes the label
                // itself.
                if (touchLedBrightProgress) {
                    UdR.setLedBright(progress);
                    tvBrightnessMs.setText("" + progress);
                    activity.setLedBright(progress);
                } else {
                    touchLedBrightProgress = true;
                }
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is kept across view recreation, so initView runs only for the first inflate; a
        // reused view is detached from its old parent first, since a view that has a parent cannot
        // be added again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.ls, null);
            initView(rootView);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    private void initView(View view) {
        selectedPosition = activity.getLedShowMode();
        sbLightBrightness = (SeekBar) view.findViewById(R.id.sb_light_brightness);
        tvBrightnessMs = (TextView) view.findViewById(R.id.tv_brightness_ms);

        // Read once and captured by the adapter, so item count and colors stay fixed for this view
        // even if the current model changes later.
        String model = Ucmm.getInstance().getCur();

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        // Five columns: 8 items fill one row of 5 and one of 3; 9 items give 5 and 4.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 5));
        recyclerView.setAdapter(ledShowModeAdapter = new RecyclerView.Adapter() {

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View itemView = View.inflate(getContext(), R.layout.lsc_item, null);
                return new RecyclerView.ViewHolder(itemView) {
                    @NonNull
                    @Override
                    public String toString() {
                        return super.toString();
                    }
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ImageView iv_color = holder.itemView.findViewById(R.id.iv_color);
                ImageView iv_color_checked = holder.itemView.findViewById(R.id.iv_color_checked);
                // Only the selected position shows the check mark; INVISIBLE keeps the cell's
                // space.
                iv_color_checked.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
                iv_color.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Redraws every cell so the old check mark is cleared, then sends the new
                        // mode to UdR and the activity.
                        selectedPosition = position;
                        notifyDataSetChanged();
                        UdR.setLedShowMode(selectedPosition);
                        activity.setLedShowMode(selectedPosition);
                    }
                });

                // Models other than these three get no color set, so the item keeps what its
                // layout shows.
                if (TextUtils.equals(model, "P0KT02")) {
                    setDM30IvColor(iv_color, position);
                } else if (TextUtils.equals(model, "P0KT06")) {
                    setDM30RGBIvColor(iv_color, position);
                } else if (TextUtils.equals(model, "P0KT05")) {
                    setPD200LIvColor(iv_color, position);
                }

            }

            @Override
            public int getItemCount() {
                // 9 items, positions 0 to 8, for P0KT05; 8 items, 0 to 7, otherwise.
                if (TextUtils.equals(model, "P0KT05")) {
                    return 9;
                } else {
                    return 8;
                }
            }
        });

        vLedShowOnOff = view.findViewById(R.id.v_mask);
        // A null listener still makes the view clickable, so the mask takes the touches that land
        // on it while it is shown.
        vLedShowOnOff.setOnClickListener(null);
        tbLedShowOnOff = (ToggleButton) view.findViewById(R.id.tb_ledShowOnOff);
    }

    private void setDM30IvColor(ImageView iv_color, int position) {
        // mutate is needed because every swatch loads the same color_item drawable; without it,
        // setting one color would change the shared state. The cast requires color_item to be a
        // GradientDrawable.
        GradientDrawable gradientDrawable = (GradientDrawable) getContext().getResources().getDrawable(R.drawable.color_item, null).mutate();
        switch (position) {
            case 0:
                gradientDrawable.setColor(0XFFFF0000);//red
                break;
            case 1:
                gradientDrawable.setColor(getContext().getResources().getColor(R.color.orange, null));
                break;
            case 2:

                gradientDrawable.setColor(0XFFFFFF00);
                break;
            case 3:
                gradientDrawable.setColor(0XFF00FF00);
                break;
            case 4:
                gradientDrawable.setColor(getContext().getResources().getColor(R.color.cyan, null));
                break;
            case 5:
                gradientDrawable.setColor(0XFF0000FF);
                break;
            case 6:
                gradientDrawable.setColor(getContext().getResources().getColor(R.color.purple, null));
                break;
            // With 8 items this covers position 7, which shows the color image instead of a solid
            // swatch.
            default:
                iv_color.setImageResource(R.drawable.color);
                return;
        }
        iv_color.setImageDrawable(gradientDrawable);
    }


    private void setDM30RGBIvColor(ImageView iv_color, int position) {
        GradientDrawable gradientDrawable = (GradientDrawable) getContext().getResources().getDrawable(R.drawable.color_item, null).mutate();
        // Shifted by one: position 0 falls to default and shows the color image, and positions 1
        // to 7 use the colors that 0 to 6 use in setDM30IvColor.
        switch (position) {
            case 1:
                gradientDrawable.setColor(0XFFFF0000);//red
                break;
            case 2:
                gradientDrawable.setColor(getContext().getResources().getColor(R.color.orange, null));
                break;
            case 3:

                gradientDrawable.setColor(0XFFFFFF00);
                break;
            case 4:
                gradientDrawable.setColor(0XFF00FF00);
                break;
            case 5:
                gradientDrawable.setColor(getContext().getResources().getColor(R.color.cyan, null));
                break;
            case 6:
                gradientDrawable.setColor(0XFF0000FF);
                break;
            case 7:
                gradientDrawable.setColor(getContext().getResources().getColor(R.color.purple, null));
                break;
            default:
                iv_color.setImageResource(R.drawable.color);
                return;
        }
        iv_color.setImageDrawable(gradientDrawable);
    }

    private void setPD200LIvColor(ImageView iv_color, int position) {
        GradientDrawable gradientDrawable = (GradientDrawable) getContext().getResources().getDrawable(R.drawable.color_item, null).mutate();
        // Position 0 adds a white swatch and 1 to 7 follow setDM30RGBIvColor; with 9 items only
        // position 8 falls to the color image.
        switch (position) {
            case 0:
                gradientDrawable.setColor(0XFFFFFFFF);//white
                break;

            case 1:
                gradientDrawable.setColor(0XFFFF0000);//red
                break;
            case 2:
                gradientDrawable.setColor(getContext().getResources().getColor(R.color.orange, null));
                break;
            case 3:

                gradientDrawable.setColor(0XFFFFFF00);
                break;
            case 4:
                gradientDrawable.setColor(0XFF00FF00);
                break;
            case 5:
                gradientDrawable.setColor(getContext().getResources().getColor(R.color.cyan, null));
                break;
            case 6:
                gradientDrawable.setColor(0XFF0000FF);
                break;
            case 7:
                gradientDrawable.setColor(getContext().getResources().getColor(R.color.purple, null));
                break;
            default:
                iv_color.setImageResource(R.drawable.color);
                return;
        }
        iv_color.setImageDrawable(gradientDrawable);
    }


    @Override
    public void onResume() {
        super.onResume();
        // On the first resume no listener is attached yet, so this restore sends nothing; on later
        // resumes the change reaches setProgress as a drag step and passes through the
        // validInterval gate.
        sbLightBrightness.setProgress(activity.getLedBright());
        tvBrightnessMs.setText(activity.getLedBright() + "");
        tbLedShowOnOff.setChecked(activity.getLedShowOnOff() == 1);
        // Off shows the mask view, on hides it.
        setToggleButtonBg(tbLedShowOnOff, vLedShowOnOff);
        if (!changeListener) {
            addOnSeekBarChangeListener(sbLightBrightness);

            // Fires for user taps and for setChecked from setLedShowOnOffView alike, updating the
            // mask and the activity but not UdR.
            tbLedShowOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setToggleButtonBg(tbLedShowOnOff, vLedShowOnOff);
                    activity.setLedShowOnOff(isChecked ? 1 : 0);
                }
            });

            // CompoundButton toggles before calling the click listener, so the checked listener
            // has already stored the new state in the activity and this sends that state to UdR.
            // Only taps reach here, not setChecked.
            tbLedShowOnOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UdR.setLedShowOnOff(activity.getLedShowOnOff());
                }
            });

            changeListener = true;
        }
    }

    @Override
    public void onClick(View view) {
    }


    public void setLedShowOnOffView(int ledShowOnOff) {
        if (tbLedShowOnOff != null) {
            // setChecked fires the checked listener, so the activity is updated too, but UdR is
            // not, because only the click listener sends.
            tbLedShowOnOff.setChecked(ledShowOnOff == 1);
        }
    }

    public void setLedBrightView(int ledBright) {
        if (sbLightBrightness != null) {
            touchLedBrightProgress = false;
            sbLightBrightness.setProgress(ledBright);
            touchLedBrightProgress = true;
            tvBrightnessMs.setText("" + ledBright);
        }
    }

    public void setLedShowModeView(int ledShowMode) {
        this.selectedPosition = ledShowMode;
        // The adapter exists only after initView; before that just the field is kept, and initView
        // then overwrites it with the activity's mode.
        if (ledShowModeAdapter != null) {
            ledShowModeAdapter.notifyDataSetChanged();
        }
    }
}
