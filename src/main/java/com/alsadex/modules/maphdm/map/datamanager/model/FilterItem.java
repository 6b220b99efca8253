package com.alsadex.modules.maphdm.map.datamanager.model;

/**
 * A row of the map's filter panel: objects of type are shown while isShown. The row label is the
 * string resource named id, else id itself.
 */
public class FilterItem {

    public static final String Bookmarks = "map_filter_bookmarks";
    public static final String CareerPopint = "map_filter_career_point";

    public String id;
    public boolean isShown;
    public int type;

    public FilterItem(String id, boolean isShown, int type) {
        this.id = id;
        this.isShown = isShown;
        this.type = type;
    }
}
