/*
 * Backs a home grid with a fixed array of HomeButton. Each cell is a TextView inflated from
 * home_dashboard_item, showing the button's title in the colour given at construction.
 */
package com.alsadex.modules.home.designs.dashboarddesign;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alsadex.R;
import com.alsadex.models.HomeButton;

/** One home grid page: a labelled icon per HomeButton. */
public class DashboardAdapter extends BaseAdapter {

    private final Context mContext;
    private final HomeButton[] mButtons;
    private final int mTextColor;

    public DashboardAdapter(Context context, HomeButton[] buttons, int textColor) {
        mContext = context;
        mButtons = buttons;
        mTextColor = textColor;
    }

    @Override
    public int getCount() {
        return mButtons.length;
    }

    @Override
    public HomeButton getItem(int position) {
        return mButtons[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the array does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is; its text and colour are set again below, so no stale
        // label survives.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.home_dashboard_item, parent, false));
        view.setText(mButtons[position].getTitle());
        view.setTextColor(mTextColor);
        return view;
    }
}
