package com.alsadex.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapUtils {

    /** True when every pixel is white or transparent, i.e. the image would not show on white. */
    public static boolean isImageWhiteTransparent(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) != 0 && (pixel & 0xFFFFFF) != 0xFFFFFF) {
                    return false;
                }
            }
        }
        return true;
    }
}
