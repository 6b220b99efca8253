package com.alsadex.providers.designproviders.moduledesignproviders;

import android.support.v4.content.ContextCompat;

import com.alsadex.Application;
import com.alsadex.R;

/** Base of the design providers: the colours a module's screens use. */
public abstract class ModuleDesignProvider {

    public int getTextColor() {
        return ContextCompat.getColor(Application.getInstance(), R.color.module_text);
    }
}
