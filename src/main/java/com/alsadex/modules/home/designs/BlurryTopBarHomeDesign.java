/*
 * A base home design. setupViews finds the top bar in the inflated layout and setHomeTopButtons
 * fills it, so setupViews must be called first. Subclasses give the layout, lay out the home
 * buttons and decide in onButtonClicked what a top-button click does. The Callbacks set by the
 * home screen are there for subclasses to call.
 */
package com.alsadex.modules.home.designs;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alsadex.R;
import com.alsadex.models.HomeButton;
import com.alsadex.models.HomeTopButton;
import com.alsadex.modules.basic.GEBasicFragment;

import java.util.List;

/**
 * Base of the home designs: a top bar with one button per HomeTopButton above the design's own
 * layout. Clicks reach the callbacks that the home screen sets.
 */
public abstract class BlurryTopBarHomeDesign {

    public interface Callbacks {
        void onHomeButtonClick(HomeButton button);

        void onHomeTopButtonClick(HomeTopButton button);
    }

    private final Context mContext;
    private Callbacks mCallbacks;
    private LinearLayout mTopBar;

    public BlurryTopBarHomeDesign(Context context) {
        mContext = context;
    }

    public abstract int getLayoutResourceId();

    public void setupViews(View parent) {
        mTopBar = (LinearLayout) parent.findViewById(R.id.home_top_bar);
    }

    public abstract void setHomeButtons(List<HomeButton> homeButtonList, GEBasicFragment fragment);

    public void setHomeTopButtons(List<HomeTopButton> topButtons) {
        // The old buttons are cleared first, so a second call replaces them instead of adding to
        // them; an empty list hides the bar.
        mTopBar.removeAllViews();
        mTopBar.setVisibility(topButtons.isEmpty() ? View.GONE : View.VISIBLE);
        for (final HomeTopButton topButton : topButtons) {
            Button button = new Button(mContext);
            button.setText(topButton.getTitle());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(topButton);
                }
            });
            // Width 0 with weight 1 splits the bar equally: three buttons take a third each.
            mTopBar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public abstract void onButtonClicked(HomeTopButton button);

    public Context getContext() {
        return mContext;
    }

    public Callbacks getCallbacks() {
        return mCallbacks;
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }
}
