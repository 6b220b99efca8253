package com.alsadex.common.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/** A flipper that can be revealed and hidden again, e.g. around an input row. */
public class GEViewFlipper extends ViewFlipper {

    public GEViewFlipper(Context context) {
        super(context);
    }

    public GEViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reveal() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
