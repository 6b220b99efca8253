/*
 * Inflates the floors panel into this vertical layout, wires its slider and two switches to one
 * listener, and lets the host push state back in. User changes flow out through
 * MapControlListener. When the host calls setDefaultViewParams or refreshFloorLevel, mUpdating is
 * raised around the widget writes, so the change callbacks those writes fire synchronously are not
 * echoed back to the host. The listener may be null, in which case changes only update the
 * widgets.
 */
package com.alsadex.modules.maphdm.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsadex.R;

/** The floors panel: a floor slider with the level shown, the 3D switch and the animation switch. */
public class MapControlView extends LinearLayout {

    private final SeekBar mFloorSeekBar;
    private final TextView mFloorLevel;
    private final CompoundButton m3DSwitch;
    private final CompoundButton mAnimationSwitch;
    private MapControlListener mListener;
    /** True while the view itself sets its widgets, so the listener hears the user only. */
    private boolean mUpdating;

    public MapControlView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // attachToRoot is true, so the layout's children become children of this view and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.map_control_view, this, true);
        mFloorSeekBar = (SeekBar) findViewById(R.id.map_control_floor_seekbar);
        mFloorLevel = (TextView) findViewById(R.id.floor_level_textview);
        m3DSwitch = (CompoundButton) findViewById(R.id.map_control_3d_switch);
        mAnimationSwitch = (CompoundButton) findViewById(R.id.map_control_animation_switch);

        mFloorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every progress change, including ones the host makes while
                // mUpdating is set.
                mFloorLevel.setText(String.valueOf(progress));
                if (!mUpdating && mListener != null) {
                    mListener.onLevelChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        m3DSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mUpdating && mListener != null) {
                    mListener.on3DStatusChanged(isChecked);
                }
            }
        });
        mAnimationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mUpdating && mListener != null) {
                    mListener.onAnimationStatusChanged(isChecked);
                }
            }
        });
    }

    public void setMapControlListener(MapControlListener listener) {
        mListener = listener;
    }

    public void setDefaultViewParams(boolean is3D, boolean isAnimated, int maxLevel, int currentLevel) {
        mUpdating = true;
        m3DSwitch.setChecked(is3D);
        mAnimationSwitch.setChecked(isAnimated);
        // The maximum is set before the progress because SeekBar clamps progress to its current
        // max: with an old max of 2, setting 4 first would leave 2.
        mFloorSeekBar.setMax(maxLevel);
        mFloorSeekBar.setProgress(currentLevel);
        // Needed as well as the slider callback, which does not fire when the progress is already
        // at currentLevel.
        mFloorLevel.setText(String.valueOf(currentLevel));
        mUpdating = false;
    }

    public void refreshFloorLevel(int level) {
        mUpdating = true;
        mFloorSeekBar.setProgress(level);
        mFloorLevel.setText(String.valueOf(level));
        mUpdating = false;
    }

    public interface MapControlListener {
        void on3DStatusChanged(boolean status);

        void onAnimationStatusChanged(boolean status);

        void onLevelChanged(int level);
    }
}
