package com.alsadex.modules.maphdm.map.mapoverlay;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The layer above the map that holds the pins (bubbles) of the OverlayContainer. */
public class MapLabelOverlayLayout extends FrameLayout {

    public MapLabelOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
