package com.alsadex.modules.maphdm.map.datamanager.model;

/** An object of the map data: its geo id, position on its floor, type and booth name. */
public class GeoItem {

    public long id;
    public double x;
    public double y;
    public int floor;
    public int type;
    public int subtype;
    public String legacyId;
    public boolean clickable;
    public String name;
}
