/*
 * Device queries: whether the API level is at least Ice Cream Sandwich, and the display's rotation
 * in degrees.
 */
package com.alsadex.utils;

import android.app.Activity;
import android.os.Build;
import android.view.Surface;

public class InformationsContent {

    public static boolean isICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /** The current display rotation in degrees: 0, 90, 180 or 270. */
    public static int getFrameRotation(Activity activity) {
        // Maps the Surface rotation constants to degrees; ROTATION_0 and any other value fall
        // through to 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
