package com.alsadex.common.ui.views.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The label of a leads home tile, its first child; the tile sets its text, colour and click.
 */
public class LeadsHomeButton extends TextView {

    public LeadsHomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
