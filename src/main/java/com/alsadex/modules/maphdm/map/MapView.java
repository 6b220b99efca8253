/*
 * Extends the vendor map view with loading of the current module's SQLite map file and with
 * app-side highlight and selection state. init() installs the tap delegate. On the first call it
 * opens the file off the main thread through InitDatabaseTask, whose result starts DataInitTask;
 * once a helper exists, init() runs DataUpdateTask instead, which is the same scene load. Each
 * load ends in onSceneLoaded, which sets the scene and tells whichever ready delegate is set at
 * that moment. getBubble and moveToObjectByLegacyID do nothing useful until the helper is set.
 */
package com.alsadex.modules.maphdm.map;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.alsadex.modules.maphdm.map.datamanager.DatabaseHelper;
import com.alsadex.modules.maphdm.map.datamanager.model.GeoItem;
import com.hdm_i.dm.android.mapcore.Scene;

import java.util.List;

import timber.log.Timber;

/**
 * The app's map: the vendor map view fed with the current map module's data file. init() opens
 * the file (InitDatabaseTask) and loads its objects into the view (DataInitTask); a later init()
 * reloads them (DataUpdateTask). The ready delegate hears each load.
 */
public class MapView extends com.hdm_i.dm.android.mapcore.MapView {

    /**
     * Null until InitDatabaseTask finishes; whether it is set decides which branch init() takes.
     */
    private DatabaseHelper mDatabaseHelper;
    private SimpleMapTapListener mMapTapListener;
    private ReadyDelegate mReadyDelegate;
    private InitDatabaseTask mInitDatabaseTask;
    private DataInitTask mDataInitTask;
    private DataUpdateTask mDataUpdateTask;
    /**
     * -1 means none; this class only stores the value for callers.
     */
    private long mLastGeoId = -1;
    /**
     * -1 means no object is highlighted through setSingleObjectHighlighted.
     */
    private long mSingleHighlightedId = -1;
    /**
     * Only stored and returned here; the animated flag below is the one selectObject uses.
     */
    private boolean m3DMode;
    private boolean mAnimated;

    public MapView(Context context) {
        super(context);
    }

    public void init() {
        // The tap delegate is installed again on every init() call.
        setTapDelegate(new TapDelegate() {
            @Override
            public void onSingleTap(long[] idsAll, long[] idsVisible, Vec3[] points) {
                if (mMapTapListener != null) {
                    // A tap that hits no visible object, such as one on an empty floor area, calls
                    // release instead of onSingleTap.
                    if (idsVisible.length == 0) {
                        mMapTapListener.release();
                    } else {
                        mMapTapListener.onSingleTap(idsAll, idsVisible, points);
                    }
                }
            }
        });
        if (mDatabaseHelper == null) {
            mInitDatabaseTask = new InitDatabaseTask();
            // The path is built from ExternalStorageMapUtil.moduleId, which has to be set before
            // init(). Without a hosting Activity, the application context picks the folder.
            mInitDatabaseTask.execute(ExternalStorageMapUtil.getAssertPath(
                    getContext() instanceof Activity ? (Activity) getContext() : null,
                    ExternalStorageMapUtil.MAP_DATA_FILE));
        } else {
            // Reuses the open helper and only reloads the scene.
            mDataUpdateTask = new DataUpdateTask();
            mDataUpdateTask.execute();
        }
    }

    public void setMapTapListener(SimpleMapTapListener listener) {
        mMapTapListener = listener;
    }

    public void setReadyDelegate(ReadyDelegate delegate) {
        mReadyDelegate = delegate;
    }

    public DatabaseHelper getDatabaseHelper() {
        return mDatabaseHelper;
    }

    public DataInitTask getDataInitTask() {
        return mDataInitTask;
    }

    public InitDatabaseTask getInitDatabaseTask() {
        return mInitDatabaseTask;
    }

    public DataUpdateTask getDataUpdateTask() {
        return mDataUpdateTask;
    }

    public long getLastGeoId() {
        return mLastGeoId;
    }

    public void setLastGeoId(long geoId) {
        mLastGeoId = geoId;
    }

    public void setSingleObjectHighlighted(long geoId) {
        // The previous object is unhighlighted first, so at most one object is lit through this
        // method; objects lit through setObjectsHighlighted are not tracked here.
        if (mSingleHighlightedId != -1) {
            setObjectHighlighted(mSingleHighlightedId, false);
        }
        mSingleHighlightedId = geoId;
        setObjectHighlighted(geoId, true);
    }

    public void setObjectsHighlighted(long[] ids, boolean highlighted) {
        for (long id : ids) {
            setObjectHighlighted(id, highlighted);
        }
    }

    /** The object of the bubble for geoId, null when the map has none. */
    public GeoItem getBubble(long geoId) {
        return mDatabaseHelper != null ? mDatabaseHelper.poiDao.getGeoItem(geoId) : null;
    }

    public void selectObject(long geoId) {
        // Uses the animated flag from setIsAnimated.
        moveToObject(geoId, mAnimated);
    }

    public void moveToObjectByLegacyID(String legacyId, boolean animated) {
        if (mDatabaseHelper != null) {
            long geoId = mDatabaseHelper.poiDao.getGeoIDFromLegacyID(legacyId);
            // getGeoIDFromLegacyID returns -1 for an unknown legacy id, so the camera stays put.
            if (geoId != -1) {
                moveToObject(geoId, animated);
            }
        }
    }

    public void set3DMode(boolean is3DMode) {
        m3DMode = is3DMode;
    }

    public boolean is3DMode() {
        return m3DMode;
    }

    public void setIsAnimated(boolean animated) {
        mAnimated = animated;
    }

    public boolean isAnimated() {
        return mAnimated;
    }

    /**
     * Runs on DataInitTask's background thread and reads every geo_item row into parallel arrays
     * that share one index. For example, item 0 with id 5, x 10.5 and floor 1 gives ids[0]=5,
     * x[0]=10.5f and level[0]=1. type and subtype are cast to short, so only values in the short
     * range come through unchanged.
     */
    private Scene loadScene() {
        List<GeoItem> items = mDatabaseHelper.poiDao.getGeoItems();
        int n = items.size();
        long[] ids = new long[n];
        float[] x = new float[n];
        float[] y = new float[n];
        int[] level = new int[n];
        short[] type = new short[n];
        short[] subtype = new short[n];
        for (int i = 0; i < n; i++) {
            GeoItem item = items.get(i);
            ids[i] = item.id;
            x[i] = (float) item.x;
            y[i] = (float) item.y;
            level[i] = item.floor;
            type[i] = (short) item.type;
            subtype[i] = (short) item.subtype;
        }
        // The level count comes from map_info, or else from the number of distinct floors.
        return new Scene(ids, x, y, level, type, subtype, mDatabaseHelper.mapDao.getLevelCount());
    }

    private void onSceneLoaded(Scene scene) {
        // Called from onPostExecute, so the scene is set on the main thread.
        setScene(scene);
        if (mReadyDelegate != null) {
            mReadyDelegate.onReady();
        }
    }

    // ---------------------------------------------------------------- nested types

    public interface SimpleMapTapListener {
        void onSingleTap(long[] idsAll, long[] idsVisible, Vec3[] points);

        void release();
    }

    public interface ReadyDelegate {
        void onReady();
    }

    public static class MapBounds {
        public final float minX;
        public final float minY;
        public final float maxX;
        public final float maxY;

        public MapBounds(float minX, float minY, float maxX, float maxY) {
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
        }

        public Vec2 getCenterPoint() {
            // Bounds (0,0) to (100,40) give the centre (50,20).
            return new Vec2((minX + maxX) / 2, (minY + maxY) / 2);
        }
    }

    /** Opens the module's map file, then loads it. */
    public class InitDatabaseTask extends AsyncTask<String, Void, DatabaseHelper> {
        @Override
        protected DatabaseHelper doInBackground(String... paths) {
            Timber.d("Opening map data %s", paths[0]);
            return new DatabaseHelper(paths[0]);
        }

        @Override
        protected void onPostExecute(DatabaseHelper helper) {
            // The helper is stored before the load starts, because loadScene reads it.
            mDatabaseHelper = helper;
            mDataInitTask = new DataInitTask();
            mDataInitTask.execute();
        }
    }

    /** Reads the map's objects and level count into the view, then tells the ready delegate. */
    public class DataInitTask extends AsyncTask<Void, Void, Scene> {
        @Override
        protected Scene doInBackground(Void... params) {
            return loadScene();
        }

        @Override
        protected void onPostExecute(Scene scene) {
            onSceneLoaded(scene);
        }
    }

    /** Reads the map's objects again, for a map view that is shown again: the same load. */
    public class DataUpdateTask extends DataInitTask {
    }
}
