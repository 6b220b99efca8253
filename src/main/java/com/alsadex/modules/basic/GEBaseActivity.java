package com.alsadex.modules.basic;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;

import com.alsadex.Application;
import com.alsadex.R;

/**
 * Base of the app's activities: applies the ready theme, then hands over to internalOnCreate.
 */
public abstract class GEBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(getReadyThemeId());
        super.onCreate(savedInstanceState);
        internalOnCreate(savedInstanceState);
    }

    protected void internalOnCreate(Bundle savedInstanceState) {
    }

    protected int getReadyThemeId() {
        return R.style.Theme_AppCompat_Light_DarkActionBar;
    }

    public long getEventID() {
        return Application.getInstance().getEventId();
    }

    /** The variant of an icon that shows on the current theme: the light one on a light theme. */
    public Drawable getThemedDrawable(int darkRes, int lightRes) {
        TypedValue value = new TypedValue();
        boolean light = getTheme().resolveAttribute(R.attr.isLightTheme, value, true) && value.data != 0;
        return ContextCompat.getDrawable(this, light ? lightRes : darkRes);
    }
}
