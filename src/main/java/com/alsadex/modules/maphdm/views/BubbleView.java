/*
 * Makes a padded text view that shows a geo item's name on the given background and keeps that
 * item for the click handler; the nested listener receives either a tapped geo id or the item
 * behind a clicked bubble.
 */
package com.alsadex.modules.maphdm.views;

import android.content.Context;
import android.widget.TextView;

import com.alsadex.R;
import com.alsadex.modules.maphdm.map.datamanager.model.GeoItem;

/** A pin over the map naming a booth. */
public class BubbleView extends TextView {

    private final GeoItem mGeoItem;

    public BubbleView(Context context, GeoItem geoItem, int backgroundRes) {
        super(context);
        mGeoItem = geoItem;
        setText(geoItem.name);
        setBackgroundResource(backgroundRes);
        setTextColor(getResources().getColor(R.color.map_bubble_text));
        setPadding(12, 6, 12, 6);
    }

    public GeoItem getGeoItem() {
        return mGeoItem;
    }

    public interface BubbleClickListener {
        void onGeoIdTap(long geoId);

        void onBubbleClicked(GeoItem geoitem);
    }
}
