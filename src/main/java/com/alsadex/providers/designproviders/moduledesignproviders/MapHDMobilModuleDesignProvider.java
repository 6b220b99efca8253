package com.alsadex.providers.designproviders.moduledesignproviders;

import android.support.v4.content.ContextCompat;

import com.alsadex.Application;
import com.alsadex.R;

/** The HD map's colours: its buttons and list texts take the action bar colour. */
public class MapHDMobilModuleDesignProvider extends ModuleDesignProvider {

    public int getActionBarBackgroundColor() {
        return ContextCompat.getColor(Application.getInstance(), R.color.map_action_bar);
    }
}
