/*
 * Wraps one SQLite map file, opened read-write, and makes sure the three tables exist, so queries
 * on a new, empty file return no rows instead of failing. Two inner DAOs share the one database
 * handle: MapDao serves bounds, level count and filters, and PoiDao serves the map's objects.
 * Every query closes its cursor in a finally block. When map_info has no row, values derived from
 * geo_item take its place. No method here inserts rows.
 */
package com.alsadex.modules.maphdm.map.datamanager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alsadex.modules.maphdm.map.MapView;
import com.alsadex.modules.maphdm.map.datamanager.model.FilterItem;
import com.alsadex.modules.maphdm.map.datamanager.model.GeoItem;
import com.alsadex.modules.maphdm.map.datamanager.model.Poi;

import java.util.ArrayList;
import java.util.List;

/**
 * The map data of one map module: one SQLite file holding the map's objects (geo_item), its
 * filters (filter) and its bounds and level count (map_info).
 */
public class DatabaseHelper {

    /**
     * With IF NOT EXISTS, an existing file keeps its tables and rows.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS geo_item (id INTEGER PRIMARY KEY, x REAL, y REAL, floor INTEGER,"
                    + " type INTEGER, subtype INTEGER, legacy_id TEXT, clickable INTEGER, name TEXT)",
            "CREATE TABLE IF NOT EXISTS filter (id TEXT, type INTEGER)",
            "CREATE TABLE IF NOT EXISTS map_info (min_x REAL, min_y REAL, max_x REAL, max_y REAL, level_count INTEGER)"};

    /**
     * The column order must match the indexes 0 to 8 that readGeoItem reads.
     */
    private static final String GEO_ITEM_COLUMNS = "id, x, y, floor, type, subtype, legacy_id, clickable, name";

    private final SQLiteDatabase mDatabase;
    public final MapDao mapDao = new MapDao();
    public final PoiDao poiDao = new PoiDao();

    /** Opens the map file at path, creating it with empty tables when it is missing. */
    public DatabaseHelper(String path) {
        mDatabase = SQLiteDatabase.openDatabase(path, null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
        for (String sql : SCHEMA) {
            mDatabase.execSQL(sql);
        }
    }

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    public void close() {
        mDatabase.close();
    }

    /**
     * The cursor must already be on a row; any nonzero clickable value counts as true.
     */
    private static GeoItem readGeoItem(Cursor c) {
        GeoItem item = new GeoItem();
        item.id = c.getLong(0);
        item.x = c.getDouble(1);
        item.y = c.getDouble(2);
        item.floor = c.getInt(3);
        item.type = c.getInt(4);
        item.subtype = c.getInt(5);
        item.legacyId = c.getString(6);
        item.clickable = c.getInt(7) != 0;
        item.name = c.getString(8);
        return item;
    }

    public class MapDao {

        /** The map_info bounds, else the bounds of the objects. */
        public MapView.MapBounds getMapBounds() {
            Cursor c = mDatabase.rawQuery("SELECT min_x, min_y, max_x, max_y FROM map_info", null);
            try {
                // Only the first map_info row is used; with none, the min and max over all objects
                // stand in.
                if (!c.moveToFirst()) {
                    // The first cursor is closed before c is reassigned, because the finally block
                    // closes only the cursor c holds at the end.
                    c.close();
                    c = mDatabase.rawQuery("SELECT min(x), min(y), max(x), max(y) FROM geo_item", null);
                    c.moveToFirst();
                }
                return new MapView.MapBounds(c.getFloat(0), c.getFloat(1), c.getFloat(2), c.getFloat(3));
            } finally {
                c.close();
            }
        }

        /** map_info's level count, else the number of floors the objects use. */
        public int getLevelCount() {
            Cursor c = mDatabase.rawQuery("SELECT level_count FROM map_info", null);
            try {
                // A stored level count is returned as it is, even 0.
                if (c.moveToFirst()) {
                    return c.getInt(0);
                }
            } finally {
                c.close();
            }
            // Objects on floors 0, 0, 1 and 3 give 3.
            c = mDatabase.rawQuery("SELECT count(DISTINCT floor) FROM geo_item", null);
            try {
                c.moveToFirst();
                return c.getInt(0);
            } finally {
                c.close();
            }
        }

        /** A new list on each call, every filter shown. */
        public List<FilterItem> getFilterList() {
            List<FilterItem> result = new ArrayList<>();
            Cursor c = mDatabase.rawQuery("SELECT id, type FROM filter", null);
            try {
                while (c.moveToNext()) {
                    result.add(new FilterItem(c.getString(0), true, c.getInt(1)));
                }
            } finally {
                c.close();
            }
            return result;
        }
    }

    public class PoiDao {

        public List<GeoItem> getGeoItems() {
            List<GeoItem> result = new ArrayList<>();
            // No ORDER BY is given, so rows come in whatever order SQLite returns them.
            Cursor c = mDatabase.rawQuery("SELECT " + GEO_ITEM_COLUMNS + " FROM geo_item", null);
            try {
                while (c.moveToNext()) {
                    result.add(readGeoItem(c));
                }
            } finally {
                c.close();
            }
            return result;
        }

        public List<Poi> getPoiListFromAssets() {
            List<Poi> result = new ArrayList<>();
            // Only rows with clickable = 1 count as points of interest.
            Cursor c = mDatabase.rawQuery("SELECT id, name FROM geo_item WHERE clickable = 1", null);
            try {
                while (c.moveToNext()) {
                    result.add(new Poi(c.getLong(0), c.getString(1)));
                }
            } finally {
                c.close();
            }
            return result;
        }

        /** The clickable ids among ids, in their order. */
        public long[] getClickableList(long[] ids) {
            // One query runs per id. For ids {4,7,9}, where 7 is not clickable and 9 is unknown,
            // the result is {4}.
            List<Long> clickable = new ArrayList<>();
            for (long id : ids) {
                GeoItem item = getGeoItem(id);
                if (item != null && item.clickable) {
                    clickable.add(id);
                }
            }
            long[] result = new long[clickable.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = clickable.get(i);
            }
            return result;
        }

        /** null for an unknown geo id. */
        public GeoItem getGeoItem(long geoId) {
            // The geo id is bound as a string parameter.
            Cursor c = mDatabase.rawQuery("SELECT " + GEO_ITEM_COLUMNS + " FROM geo_item WHERE id = ?",
                    new String[]{String.valueOf(geoId)});
            try {
                return c.moveToFirst() ? readGeoItem(c) : null;
            } finally {
                c.close();
            }
        }

        public String getLegacyIDFromGeoID(long geoId) {
            return getGeoItem(geoId).legacyId;
        }

        /** -1 when no object has this legacy id. */
        public long getGeoIDFromLegacyID(String legacyId) {
            // When several objects share a legacy id, the first row returned wins.
            Cursor c = mDatabase.rawQuery("SELECT id FROM geo_item WHERE legacy_id = ?", new String[]{legacyId});
            try {
                return c.moveToFirst() ? c.getLong(0) : -1;
            } finally {
                c.close();
            }
        }
    }
}
