/*
 * Draws one stroked circle per adapter page, three radii apart with a radius of a quarter of the
 * view's height, fills the current page's and redraws on page selection.
 */
package com.alsadex.libs.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the app's copy of the ViewPagerIndicator library: a small view drawing one circle
 * per page of its ViewPager, the current page's circle filled.
 */
public class CirclePageIndicator extends View {

    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStroke.setStyle(Paint.Style.STROKE);
        mStroke.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setColors(int fillColor, int strokeColor) {
        mFill.setColor(fillColor);
        mStroke.setColor(strokeColor);
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        int count = mViewPager.getAdapter().getCount();
        float radius = getHeight() / 4f;
        float step = radius * 3;
        float x = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++, x += step) {
            if (i == mViewPager.getCurrentItem()) {
                canvas.drawCircle(x, getHeight() / 2f, radius, mFill);
            }
            canvas.drawCircle(x, getHeight() / 2f, radius, mStroke);
        }
    }
}
