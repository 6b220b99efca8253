/*
 * Adapts a caller-owned plan list to a list view using the platform's single-line row layout;
 * getItem returns the Plan itself and item ids are positions.
 */
package com.alsadex.modules.myvisit.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alsadex.models.Plan;

import java.util.List;

/** The plans to choose from, one row per plan in list order, showing its name. */
public class ChooseMapAdapter extends BaseAdapter {

    private Activity mActivity;

    /**
     * Kept as the caller's own list, so later changes to it show up once the list view refreshes.
     */
    private List<Plan> mMaps;

    public ChooseMapAdapter(Activity activity, List<Plan> maps) {
        mActivity = activity;
        mMaps = maps;
    }

    @Override
    public int getCount() {
        return mMaps.size();
    }

    @Override
    public Object getItem(int position) {
        return mMaps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled view is cast straight to TextView, which holds because the root of
        // simple_list_item_1 is a TextView.
        TextView view = (TextView) (convertView != null ? convertView
                : mActivity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(mMaps.get(position).getName());
        return view;
    }
}
