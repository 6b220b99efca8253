/*
 * Returns Picasso's shared instance for the context, giving image loading one entry point.
 */
package com.alsadex.common.picasso;

import android.content.Context;

import com.squareup.picasso.Picasso;

/** The app's image loader. */
public class GEPicasso {

    public static Picasso with(Context context) {
        return Picasso.with(context);
    }
}
