package com.alsadex.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class ColorUtils {

    /** Tints the drawable; it is mutated first so that drawables of the same resource keep their own colour. */
    public static void setColorToDrawable(Drawable drawable, int color) {
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
