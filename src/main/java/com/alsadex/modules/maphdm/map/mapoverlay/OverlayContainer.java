/*
 * Keeps two lists of BubbleView pins, tour stops and bookmarked booths, and adds each new pin to
 * the overlay layout hidden. showBubblePins makes one list visible. updateBubblePins moves every
 * pin, shown or not, to the screen point of its object. clearGroupPins takes the bookmark pins out
 * of the layout. Without a layout no pin is added; without a map view the pins are not moved.
 */
package com.alsadex.modules.maphdm.map.mapoverlay;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.alsadex.R;
import com.alsadex.modules.maphdm.map.MapView;
import com.alsadex.modules.maphdm.map.datamanager.model.GeoItem;
import com.alsadex.modules.maphdm.views.BubbleView;

import java.util.ArrayList;
import java.util.List;

/**
 * The pins shown over the map: tour stops (kind 8) and bookmarked booths (kind 3). Pins follow
 * the camera through updateBubblePins. The map view may still be null when it is built.
 */
public class OverlayContainer {

    /**
     * These are the kind values showBubblePins understands.
     */
    public static final int KIND_GROUP = 3;
    public static final int KIND_TOUR = 8;

    private final Context mContext;
    private final MapView mMapView;
    private final MapLabelOverlayLayout mLayout;
    private final List<BubbleView> mTourPins = new ArrayList<>();
    private final List<BubbleView> mGroupPins = new ArrayList<>();

    public OverlayContainer(Context context, MapView mapView, MapLabelOverlayLayout layout) {
        mContext = context;
        mMapView = mapView;
        mLayout = layout;
    }

    public void addTourBubble(GeoItem geoItem) {
        addPin(mTourPins, geoItem, R.drawable.map_bubble_tour);
    }

    /** A bookmark pin; a booth already pinned is skipped. */
    public void addGroupBubble(GeoItem geoItem) {
        addPin(mGroupPins, geoItem, R.drawable.map_bubble_group);
    }

    private void addPin(List<BubbleView> pins, GeoItem geoItem, int backgroundRes) {
        if (mLayout == null) {
            return;
        }
        // Duplicates are checked by geo id within one list only, so a booth can be both a tour
        // stop and a bookmark.
        for (BubbleView pin : pins) {
            if (pin.getGeoItem().id == geoItem.id) {
                return;
            }
        }
        BubbleView pin = new BubbleView(mContext, geoItem, backgroundRes);
        // New pins stay hidden until showBubblePins is called for their kind.
        pin.setVisibility(View.GONE);
        pins.add(pin);
        mLayout.addView(pin, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /** Shows the pins of one kind: 8 the tour stops, 3 the bookmarks. */
    public void showBubblePins(int kind) {
        // Any other kind matches no list and shows nothing. Nothing is hidden here, so showing one
        // kind leaves the other kind's visibility as it was.
        for (BubbleView pin : kind == KIND_TOUR ? mTourPins : kind == KIND_GROUP ? mGroupPins : new ArrayList<BubbleView>()) {
            pin.setVisibility(View.VISIBLE);
        }
    }

    public void updateBubblePins() {
        if (mMapView == null) {
            return;
        }
        // Both lists are copied into one, so a single loop positions every pin.
        List<BubbleView> pins = new ArrayList<>(mTourPins);
        pins.addAll(mGroupPins);
        for (BubbleView pin : pins) {
            // The object's map x,y is turned into a screen point. With the FrameLayout's default
            // top-left placement, the translation puts the pin's top-left corner on that point.
            float[] screen = mMapView.toScreen((float) pin.getGeoItem().x, (float) pin.getGeoItem().y);
            pin.setTranslationX(screen[0]);
            pin.setTranslationY(screen[1]);
        }
    }

    public void clearGroupPins() {
        // Pins are only ever added while a layout exists, so mLayout is set whenever this loop
        // runs.
        for (BubbleView pin : mGroupPins) {
            mLayout.removeView(pin);
        }
        mGroupPins.clear();
    }
}
