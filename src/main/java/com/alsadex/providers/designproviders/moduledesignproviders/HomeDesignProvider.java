/*
 * Reads the home screen's line count and colours from app resources through the application
 * context on each call, so values follow the current configuration; the singleton holds no state.
 */
package com.alsadex.providers.designproviders.moduledesignproviders;

import android.support.v4.content.ContextCompat;

import com.alsadex.Application;
import com.alsadex.R;

/** The home's design settings, from resources. */
public class HomeDesignProvider {

    private static final HomeDesignProvider INSTANCE = new HomeDesignProvider();

    public static HomeDesignProvider getInstance() {
        return INSTANCE;
    }

    /** Grid lines per home page; the resource must not be 0. */
    public int getHomeButtonsNbLines() {
        return Application.getInstance().getResources().getInteger(R.integer.home_nb_lines);
    }

    public int getHomeButtonsTxtColor() {
        // ContextCompat.getColor resolves the colour on all API levels, using the context's theme
        // where the platform supports it.
        return ContextCompat.getColor(Application.getInstance(), R.color.home_button_text);
    }

    public int getCircleFlowIndicatorFillColor() {
        return ContextCompat.getColor(Application.getInstance(), R.color.home_indicator_fill);
    }

    public int getCircleFlowIndicatorStrokeColor() {
        return ContextCompat.getColor(Application.getInstance(), R.color.home_indicator_stroke);
    }
}
