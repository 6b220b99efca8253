package com.alsadex.modules.maphdm.map.datamanager.model;

import com.alsadex.models.LnsEntity;

/** An LNS entity placed on the map, with the geo id of its booth. */
public class LnsEntityItem {

    private final LnsEntity mEntity;
    private final String mGeoID;

    public LnsEntityItem(LnsEntity entity, String geoID) {
        mEntity = entity;
        mGeoID = geoID;
    }

    public LnsEntity getEntity() {
        return mEntity;
    }

    public String getGeoID() {
        return mGeoID;
    }

    @Override
    public String toString() {
        return mEntity.getTitle();
    }
}
