package com.alsadex.modules.maphdm.map.datamanager.model;

/** A clickable object of the map data, by geo id and name. */
public class Poi {

    public long geoId;
    public String name;

    public Poi(long geoId, String name) {
        this.geoId = geoId;
        this.name = name;
    }
}
