package com.alsadex.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class DrawableUtils {

    /** Tints the drawable with the colour; mutated first, so other users of the resource keep theirs. */
    public static Drawable withColorFilter(Drawable drawable, int color) {
        Drawable tinted = drawable.mutate();
        tinted.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return tinted;
    }
}
