/*
 * Serves a fixed array of views to a ViewPager: a page is added to the container when instantiated
 * and removed when destroyed, and the view itself is the page's key.
 */
package com.alsadex.common.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/** Pages of the home, one view each; the adapter attaches them to the pager. */
public class HomeButtonsAdapter extends PagerAdapter {

    private final View[] mPages;

    public HomeButtonsAdapter(View[] pages) {
        mPages = pages;
    }

    @Override
    public int getCount() {
        return mPages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mPages[position]);
        return mPages[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the same view it added.
        return view == object;
    }
}
