/*
 * Converts dp to whole pixels using the system density: 10 dp at density 2.0 gives 20.
 */
package com.alsadex.utils;

import android.content.res.Resources;

public class MeasuresUtils {

    public static int DpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
