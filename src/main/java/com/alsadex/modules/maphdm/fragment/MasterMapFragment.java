/*
 * Hosts the map view, tying its life to the fragment: it attaches the view into the layout,
 * detaches it on stop, puts it back on resume and frees its native scene when the view is
 * destroyed. initMapView, which subclasses call, builds the view and loads the menu lists from the
 * provider. It also wires the ready and camera callbacks and restores the saved or retained camera
 * state. On the first ready callback the camera state is captured and the start position is
 * applied. Taps highlight and select the first clickable visible object. The inner delegate
 * decides each object's visibility from level, hidden types and camera-distance ranges, holding a
 * lock for the whole query.
 */
package com.alsadex.modules.maphdm.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.models.ListElement;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsField;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.modules.map.viewer.BasicMapViewerFragment;
import com.alsadex.modules.maphdm.map.MapView;
import com.alsadex.modules.maphdm.map.datamanager.model.FilterItem;
import com.alsadex.modules.maphdm.map.datamanager.model.GeoItem;
import com.alsadex.modules.maphdm.map.datamanager.model.Poi;
import com.alsadex.modules.maphdm.map.mapoverlay.MapLabelOverlayLayout;
import com.alsadex.modules.maphdm.map.mapoverlay.OverlayContainer;
import com.alsadex.modules.maphdm.views.BubbleView;
import com.alsadex.providers.designproviders.moduledesignproviders.MapHDMobilModuleDesignProvider;
import com.alsadex.providers.moduleproviders.MapHDMobilModuleProvider;
import com.alsadex.providers.moduleproviders.MyVisitModuleProvider;
import com.alsadex.providers.moduleproviders.ProfileModuleProvider;
import com.alsadex.utils.BooleanUtils;
import com.alsadex.utils.CollectionsUtils;
import com.alsadex.utils.StringUtils;
import com.hdm_i.dm.android.mapcore.MapView.Vec2;
import com.hdm_i.dm.android.mapcore.MapView.Vec3;
import com.hdm_i.dm.android.mapcore.MapViewState;
import com.hdm_i.dm.android.mapcore.Scene;
import com.hdm_i.dm.android.mapcore.Visibility.Delegate;
import com.hdm_i.dm.android.mapcore.Visibility.Objects;
import com.hdm_i.dm.android.mapcore.Visibility.ObjectsQuery;
import com.hdm_i.dm.android.mapcore.Visibility.World;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import timber.log.Timber;

/**
 * This is responsible of logic code map fragment.
 */
public abstract class MasterMapFragment extends BasicMapViewerFragment<MapHDMobilModuleProvider, MapHDMobilModuleDesignProvider> implements
        BubbleView.BubbleClickListener, MapView.SimpleMapTapListener {

    // ---------------------------------------------------------
    // Constants
    // ---------------------------------------------------------

    private static final String TAG = MasterMapFragment.class.getSimpleName();

    /**
     * Both flags are static, so every instance of this fragment shares them. defaultScale is set
     * back to true in onCreateView and after each moveToPositionAtScale that does not go to the
     * start geo id.
     */
    public static boolean mUseStartGeoId = false;
    /**
     * Read and then set to true by moveToPositionAtScale, so setting it to false skips the default
     * zoom for just one non-start-id positioning.
     */
    public static boolean defaultScale = false;
    // ---------------------------------------------------------
    // Attributes
    // ---------------------------------------------------------

    protected GEMainActivity mainActivity;
    public TypeVisibilityDelegate visibilityDelegate = null;
    /**
     * Kept across activity recreation because onCreate retains the instance, so initMapView reuses
     * it instead of building a new one.
     */
    private MapView mapview;
    /**
     * Handed to the OverlayContainer in initMapView, so it must be assigned before that call to
     * reach the overlay.
     */
    public MapLabelOverlayLayout mapLabelOverlayLayout;
    public OverlayContainer overlayManager;
    /**
     * Null until the first onMapReady captures the map's state; later ready callbacks restore it
     * instead of repositioning the camera.
     */
    private MapViewState mapViewState;

    //Menu content
    public List<LnsField> mLnsFieldList;
    /**
     * The three menu lists are fetched from the provider in initMapView only while null, so lists
     * kept by the retained instance are not reloaded.
     */
    public List<ListElement> mJumpToList;
    public List<LnsEntity> mLnsEntityList;
    // ---------------------------------------------------------
    // Override
    // ---------------------------------------------------------

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other activity leaves mainActivity null, so code using it must check for null.
        if (activity instanceof GEMainActivity) {
            mainActivity = (GEMainActivity) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the retained fragment does not keep a reference to the activity it was
        // attached to.
        mainActivity = null;
    }

    // Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Subclasses add their controls here, after the base class has created the view and before
        // it is returned.
        inflateController(root);
        // Each new view restores the default zoom, undoing any earlier request to skip it.
        defaultScale = true;
        return root;
    }

    /**
     * Hook with no default behaviour; addControlView is the way to place controls inside it.
     */
    protected void inflateController(ViewGroup container) {

    }
    public void addControlView(View viewToAdd) {
        // Requires the current root to contain this LinearLayout; a layout without it gives a null
        // here, which the addView call below cannot handle.
        LinearLayout controlParentView = (LinearLayout) root.findViewById(R.id.linearlayout_map_action_content);
        controlParentView.addView(viewToAdd);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its map view and captured state, across configuration changes,
        // which is why the fields survive a rotation.
        setRetainInstance(true);
    }


    @Override
    public void onResume() {
        super.onResume();

        // onStop removes the map view from its parent, so this branch puts it back into the
        // content layout when the fragment comes to the front again.
        if (mapview != null && mapview.getParent() == null) {
            ViewParent parent = mapview.getParent();

            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mapview);
            }

            // The view is added at the end of this layout, while initMapView inserts it at index 0
            // of the container it was given.
            View content = root.findViewById(R.id.content_dimensions_map_layout);

            if (content != null && content instanceof ViewGroup) {
                ((ViewGroup) content).addView(mapview);
            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removing the view here lets onResume detect a detached map by its null parent and add it
        // again.
        if (mapview != null) {
            ViewParent parent = mapview.getParent();

            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mapview);
            }
        }
    }

    @Override
    public void onDestroyView() {
        ViewParent parent = mapview.getParent();

        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mapview);
        }


        //Force release native resources
        Log.i(TAG, "Disposing...");
        // Resets to level 0 and drops the tap, camera and load delegates before the scene is
        // disposed, so no callback reaches this fragment during teardown.
        mapview.setLevel(0);
        mapview.setTapDelegate(null);
        mapview.setCameraDelegate(null);
        mapview.setLoadDelegate(null);
        // The scene is disposed only when one exists, and then cleared so the view holds no
        // disposed scene.
        if (mapview.getScene() != null)
            mapview.getScene().dispose();
        mapview.setScene(null);
        Log.i(TAG, "Disposed.");

        super.onDestroyView();

        try {
            // Blocks the calling thread for 500 ms after the base teardown; an interruption or
            // other exception here is ignored.
            Thread.currentThread().sleep(500);
        } catch (Exception e) {
        }

    }


    // ---------------------------------------------------------
    // Init
    // ---------------------------------------------------------

    protected void initMapView(View root, int containerId, Bundle savedInstanceState) {
        // A retained instance already has a map view; init is still called on it each time.
        if (mapview == null) {
            mapview = new com.alsadex.modules.maphdm.map.MapView(getActivity());
        }
        mapview.init();

        // A new overlay container is built on every call, bound to the current map view and label
        // layout.
        overlayManager = new OverlayContainer(this.getActivity(), mapview, mapLabelOverlayLayout);

        if (mLnsFieldList == null) {
            mLnsFieldList = getProvider().getLnsFieldList();
        }
        // The entity list is built from the field list, so the field list has to be loaded first.
        if (mLnsEntityList == null) {
            mLnsEntityList = getProvider().getLnsEntityList(mLnsFieldList);
        }

        if (mJumpToList == null) {
            mJumpToList = getProvider().getJumpToList();
        }

        mapview.setMapTapListener(this);
        // The ready and camera callbacks only forward to onMapReady and onMapCameraChanged, which
        // subclasses can override.
        mapview.setReadyDelegate(new MapView.ReadyDelegate() {

            @Override
            public void onReady() {
                onMapReady();
            }
        });
        mapview.setCameraDelegate(new com.hdm_i.dm.android.mapcore.MapView.CameraDelegate() {

            @Override
            public void onCameraChanged() {
                onMapCameraChanged();
            }
        });

        // A state saved by onSaveInstanceState under the same key wins over the state held in
        // mapViewState, which is null before the first ready callback.
        if (savedInstanceState != null) {
            MapViewState state = (MapViewState) savedInstanceState.getParcelable("mapViewState");
            Log.i(TAG, "Restored state: " + state);
            mapview.setState(state);
        } else {
            mapview.setState(mapViewState);
        }

        View view = root.findViewById(containerId);
        // Index 0 puts the map first among the container's children, so controls added later are
        // drawn above it.
        if (view != null && view instanceof ViewGroup) {
            ((ViewGroup) view).addView(mapview, 0);
        }
    }




    /**
     * Called through the ready delegate; the first call records the state and positions the
     * camera, later calls put the recorded camera back.
     */
    protected void onMapReady() {
        if (mapViewState == null) {
            mapViewState = mapview.getState();
            moveToPositionAtScale();
        } else {
            mapview.setState(mapViewState);
        }

        // Controls are enabled and the popup is shown only after the map reports it is ready,
        // whichever branch ran.
        enableMapControl();
        showPopup();
    }

    public void moveToPositionAtScale() {
        MapView.MapBounds mapBounds = mapview.getDatabaseHelper().mapDao.getMapBounds();
        String startGeoID = this.getProvider().getModule().getStartGeoId();
        // The start object is used only when the static flag is on and the module gives a
        // non-empty id; otherwise the camera goes to the center of the map bounds.
        if (MasterMapFragment.mUseStartGeoId && StringUtils.isNotNullOrEmpty(startGeoID)) {
            try {
                // A non-numeric id such as "abc" makes parseLong throw; the error is logged and
                // the camera does not move.
                mapview.moveToObject(Long.parseLong(startGeoID));
            } catch (Exception e) {
                Timber.e("Cannot parse startGeoID");
            }
        } else {
            // defaultScale is a primitive, so it is never null here and a false value skips the
            // move.
            if (BooleanUtils.trueIfNull(MasterMapFragment.defaultScale)) {
                // Without a provider zoom the fixed scale 1.67 is used, both centred on the map
                // bounds without animation.
                Float defaultZoom = this.getProvider().getZoom();
                if (defaultZoom != null) {
                    mapview.moveToPositionAtScale(mapBounds.getCenterPoint(),
                            defaultZoom.floatValue(), false);
                } else {
                    mapview.moveToPositionAtScale(mapBounds.getCenterPoint(),
                            1.67f, false);
                }

            }

            // Set again after every positioning that did not use the start id, so a false value
            // lasts for only one call.
            MasterMapFragment.defaultScale = true;
        }

    }

    protected void onMapCameraChanged() {
        if (overlayManager != null) {
            // Keeps the bubble pins placed correctly on screen each time the camera moves.
            overlayManager.updateBubblePins();
        }
    }

    /**
     * The three routing-pin methods do nothing here and are meant to be overridden.
     */
    protected void addRoutingPin(GeoItem geoItem) {

    }

    protected void addStartRoutingPin(GeoItem geoItem) {

    }

    protected void addEndRoutingPin(GeoItem geoItem) {

    }

    protected abstract void showPopup();

    // ---------------------------------------------------------
    // Save State
    // ---------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the key that initMapView reads back on recreation.
        if (mapview != null) {
            MapViewState state = mapview.getState();
            Log.i(TAG, "Saving map view state: " + state);
            outState.putParcelable("mapViewState", state);
        }
    }

    // ---------------------------------------------------------
    // Map controls
    // ---------------------------------------------------------

    /**
     * Enables a specific controller (overview button, action button).
     */
    protected void enableMapControl() {
    }

    /**
     * Sets 3D mode.
     * 
     * @param is3DMode
     */
    protected void set3DMode(boolean is3DMode) {
        // The control setters and getters below all tolerate a missing map view: setters then do
        // nothing and getters return false or 0.
        if (mapview != null) {
            mapview.set3DMode(is3DMode);
        }
    }

    /**
     * Gets 3D mode flag.
     * 
     * @return 3D mode.
     */
    protected boolean get3DMode() {
        return mapview != null ? mapview.is3DMode() : false;
    }

    /** The highest level index: the level count less one. */
    protected int getMaxLevel() {
        // With four levels this returns 3; without a map view it returns 0, the same as
        // getCurrentLevel.
        return mapview != null ? mapview.getLevelCount() - 1 : 0;
    }

    protected int getCurrentLevel() {
        return mapview != null ? mapview.getLevel() : 0;
    }

    /**
     * Sets animation enabled or not.
     * 
     * @param is
     *            mode.
     */
    protected void setAnimationMode(boolean is) {
        if (mapview != null) {
            mapview.setIsAnimated(is);
        }
    }

    /**
     * Gets animation flag.
     * 
     * @return is animated.
     */
    protected boolean getAnimationMode() {
        return mapview != null ? mapview.isAnimated() : false;
    }

    protected void setLevel(int level) {
        if (mapview != null) {
            mapview.setLevel(level);
        }
    }

    protected List<Poi> getPoiList() {
        // Returns null when either the map view or its database helper is missing.
        return mapview != null && mapview.getDatabaseHelper() != null ? mapview.getDatabaseHelper().poiDao
                .getPoiListFromAssets() : null;
    }

    public boolean hasFilterButton() {
        // The button is shown when there is at least one filter entry or at least one bookmarked
        // geo id for this event.
        return !CollectionsUtils.isEmpty(getFilterList())
                || !CollectionsUtils.isEmpty(MapHDMobilModuleProvider.getInstance(getEventID())
                        .getBookmarkedGeoIds());
    }
    
    /**
     * Returns null without a map view; otherwise a list that is never null.
     */
    protected List<FilterItem> getFilterList() {
        List<FilterItem> result = new ArrayList<FilterItem>();
        if (mapview != null) {
            List<FilterItem> filterList = null;
            // A null or empty database list leaves the fresh empty list in place, so the entries
            // added below still have a list to go into.
            if (mapview != null && mapview.getDatabaseHelper() != null) {
               filterList = mapview.getDatabaseHelper().mapDao.getFilterList();
	            if (filterList != null && !CollectionsUtils.isEmpty(filterList)) {
	            	result = filterList;
	            } 
            }
            
            // Both extra entries are inserted at index 0, so when both apply the list reads
            // bookmarks, then career point, then the database filters.
            if (getProvider().hasCareerPointFilter() ){
            	result.add(0, new FilterItem(FilterItem.CareerPopint, true, 7));
            }
            
            // Bookmarks are offered when the visit module needs no authentication or the profile
            // for the current event is connected; a null answer counts as false in both tests.
            if (!BooleanUtils.falseIfNull(MyVisitModuleProvider.getInstance().needAuthent())
                    || BooleanUtils.falseIfNull(ProfileModuleProvider.getInstance(Application
                            .getInstance().getEventId()).isConnected())) {
	        	result.add(0, new FilterItem(FilterItem.Bookmarks, true, -1));
	        }
        } else {
            result = null;
        }
        return result;
    }

    public void moveToObjectByLegacyID(String legacyID) {
        if (mapview != null) {
            // Moves with the flag set to true, unlike moveToPositionAtScale, which passes false.
            mapview.moveToObjectByLegacyID(legacyID, true);
        }
    }

    public void invalidateMap() {
        if (mapview != null) {
            // Makes the map run its visibility query again, which is how changes to the delegate's
            // tables take effect.
            mapview.invalidateVisibility();
        }
    }

    // ---------------------------------------------------------
    // Cached visibility
    // ---------------------------------------------------------

    public class TypeVisibilityDelegate implements Delegate {
        /**
         * Used as the squared camera-distance limit beyond which types 6 and 7 are hidden by
         * default.
         */
        public static final float OVERVIEW_ZOOM_QR = 22500;

        MapView mapView;

        /**
         * The defaults are filled in at construction, so every type starts visible at any distance
         * except types 6 and 7.
         */
        public TypeVisibilityDelegate(MapView mapView) {
            this.mapView = mapView;
            configureVisibilityDefault();
        }

        private static final short TYPE_SIZE = 512;
        /**
         * Indexed directly by object type, so every type id met in a query or passed to a setter
         * must be in 0 to 511.
         */
        protected final boolean _types[] = new boolean[TYPE_SIZE];

        protected final float _labels[] = new float[TYPE_SIZE];

        /**
         * Per-type squared distance range; an object is shown only while levelDistance lies
         * between near and far, inclusive.
         */
        protected final float _type_distances_far[] = new float[TYPE_SIZE];
        protected final float _type_distances_near[] = new float[TYPE_SIZE];

        /**
         * Type and subtype pairs hidden regardless of distance; setTypeHidden adds or removes
         * pairs here.
         */
        protected final Set<Pair<Short, Short>> _blackList = new HashSet<Pair<Short, Short>>();

        /**
         * Extra near and far limits for a type and subtype pair, checked before the per-type
         * range, so both must pass.
         */
        protected final HashMap<Pair<Short, Short>, Pair<Float, Float>> _distanceList = new HashMap<Pair<Short, Short>, Pair<Float, Float>>();
        /**
         * Computed once per query in beforeStart and compared with every range in process.
         */
        protected float levelDistance = 0;
        /**
         * Held from beforeStart to afterFinish, so the setters wait until a running query is done
         * before changing the tables.
         */
        protected final ReentrantLock _typesLock = new ReentrantLock();

        /**
         * Far limits start at Float.MAX_VALUE and near limits at 0, so no type is hidden by
         * distance until one is set.
         */
        private void configureVisibilityDefault() {
            for (short i = 0; i < TYPE_SIZE; ++i) {
                _type_distances_far[i] = Float.MAX_VALUE;
                _type_distances_near[i] = 0;

                _labels[i] = 0;
            }
            // For example, camera height 160 at level 0 gives levelDistance 25600, above 22500, so
            // types 6 and 7 are hidden.
            _type_distances_far[6] = OVERVIEW_ZOOM_QR;
            _type_distances_far[7] = OVERVIEW_ZOOM_QR;

            _labels[2] = OVERVIEW_ZOOM_QR;
            _labels[0] = OVERVIEW_ZOOM_QR;
        }

        /**
         * Runs at the start of a query: it reads the camera height, takes the lock and computes
         * the squared distance used for the whole query.
         */
        public void beforeStart(ObjectsQuery query) {
            float cameraDistance = 0;
            if (mapView != null) {
                cameraDistance = mapView.getCamera().getEye().getZ();
            }
            _typesLock.lock();

            // Each level lowers the effective height by 10; camera height 100 at level 3 gives 70,
            // so levelDistance is 4900.
            float tmpLevelDistance = cameraDistance - query.world.level
                    * 10;
            levelDistance = tmpLevelDistance * tmpLevelDistance;
        }

        public void afterFinish(ObjectsQuery query) {
            // Unlocks only when this thread took the lock in beforeStart, so a finish without a
            // matching start does not throw.
            if (_typesLock.isHeldByCurrentThread())
                _typesLock.unlock();
        }

        /**
         * Writes 0 to hide or 31 to show each object, testing rules in order and stopping at the
         * first that hides it.
         */
        public void process(ObjectsQuery query) {

            World world = query.world;

            int world_level = world.level;

            Objects objects = query.objects;

            int count = (int) objects.count;
            long[] id = objects.id;
            int[] level = objects.level;
            short[] type = objects.type;
            short[] subtype = objects.subtype;
            float[] distance_sqr = objects.distanceSqr;
            int[] visibility = objects.visibility;

            for (int i = 0; i < count; ++i) {
                if (world_level < level[i]) { // do not show object on upper
                                              // level
                    visibility[i] = 0;

                    continue;
                }

                // from level 2 up, hide subtype 11 objects of type 1
                if (world_level >= 2
                        && type[i] == 1
                        && subtype[i] == 11) {
                    // Applies at world level 2 and higher; below that, type 1 subtype 11 objects
                    // go on to the later tests.
                    visibility[i] = 0;

                    continue;
                }

                // from level 2 up, hide type 1 objects lying below level 2
                if (world_level >= 2 && level[i] < 2
                        && type[i] == 1) {
                    visibility[i] = 0;

                    continue;
                }

                // The value for a shown object; every later rule either keeps it or overwrites it
                // with 0.
                visibility[i] = 31;

                // user has disabled this type of object visibility
                if (_types[type[i]] || _blackList.contains(new Pair<Short, Short>(type[i], subtype[i]))) {
                    // Reached when the whole type is hidden or its exact type and subtype pair is
                    // blacklisted.
                    visibility[i] = 0;

                    continue;
                }

                // distance range set for this type and subtype
                Pair<Short, Short> key = new Pair<Short, Short>(type[i],
                        subtype[i]);
                // For a pair with range (100, 5000), levelDistance 4900 passes and 6400 hides the
                // object.
                if (_distanceList.containsKey(key)) {
                    Pair<Float, Float> distance = _distanceList
                            .get(key);
                    if (levelDistance < distance.first
                            || levelDistance > distance.second) {
                        visibility[i] = 0;

                        continue;
                    } else
                        visibility[i] = 31;
                } else
                    visibility[i] = 31;

                // Applied even after a pair range has passed, so with a type range of 0 to 3000, a
                // levelDistance of 4900 still hides the object.
                if (levelDistance < _type_distances_near[type[i]]
                        || levelDistance > _type_distances_far[type[i]])
                    visibility[i] = 0;
                else
                    visibility[i] = 31;

            } // end for
        }

        /**
         * Overwrites the type's range; the new values are used from the next query, once the lock
         * is free.
         */
        public void setTypeDistance(int type, float near, float far) {
            _typesLock.lock();
            _type_distances_far[type] = far;
            _type_distances_near[type] = near;
            _typesLock.unlock();
        }

        /**
         * Type and subtype are narrowed to short for the key, and a second call for the same pair
         * replaces its range.
         */
        public void setTypeDistance(int type, int subtype, float near, float far) {
            _typesLock.lock();
            Pair<Short, Short> key = new Pair<Short, Short>((short) type,
                    (short) subtype);

            _distanceList.put(key, new Pair<Float, Float>(near, far));
            _typesLock.unlock();
        }

        /**
         * Marks or clears the whole type; a blacklisted pair stays hidden even when its type is
         * not.
         */
        public void setTypeHidden(int type, boolean hide) {
            _typesLock.lock();
            _types[type] = hide;
            _typesLock.unlock();
        }

        public void setTypeHidden(int type, int subtype, boolean hide) {
            _typesLock.lock();
            Pair<Short, Short> key = new Pair<Short, Short>((short) type,
                    (short) subtype);

            // Removing a pair that is not in the set does nothing.
            if (hide)
                _blackList.add(key);
            else
                _blackList.remove(key);

            _typesLock.unlock();
        }

    }

    // ---------------------------------------------------------
    // MapTapListener
    // ---------------------------------------------------------
    @Override
    public void onSingleTap(long[] idsAll, long[] idsVisible, Vec3[] points) {
        // Assumes points has at least as many entries as idsAll.
        for (int i = 0; i < idsAll.length; ++i) {
            // Reads points at the same index, so points must have at least as many entries as
            // idsAll.
            long id = idsAll[i];
            Vec3 point = points[i];

            Log.i(TAG, "On tap id: " + id + " point: " + point);
        }
        for (long id : idsVisible) {
            Log.d(TAG, "On tap visible id: " + id);
        }

        // Traces a vertical ray and converts the first tap point to WGS84 and back; the results
        // are only logged.
        if (points.length > 0 && mapview != null) {
            Vec3 point = points[0];
            Scene.PointInfo[] infos = mapview.getScene()
                    .traceVerticalRay(point.getX(), point.getY());
            Log.i(TAG, "Info: " + Arrays.toString(infos));
            Vec2 gps = mapview.transformToWGS84(point.getXY());
            Log.i(TAG, "GPS: " + gps);
            Vec2 utm = mapview.transformFromWGS84(gps);
            Log.i(TAG, "UTM: " + utm);
        }

        // Ids that are visible but not clickable are ignored; nothing changes when none is
        // clickable.
        if (idsVisible.length > 0 && mapview != null) {
            // Only the first clickable id among the visible ids is selected.
            long[] id_clickable = mapview.getDatabaseHelper().poiDao
                    .getClickableList(idsVisible);

            if (id_clickable != null && id_clickable.length > 0) {
                Log.i(TAG, "Select id: " + id_clickable[0]);
                // Unhighlights the previous object before the new id is stored, so only one object
                // stays highlighted.
                mapview.setObjectHighlighted(mapview.getLastGeoId(), false);
                mapview.setLastGeoId(id_clickable[0]);
                mapview.setObjectHighlighted(mapview.getLastGeoId(), true);
                // Runs the bubble tap handling for the new id before the map view selects it.
                onGeoIdTap(mapview.getLastGeoId());

                mapview.selectObject(mapview.getLastGeoId());
            }
        }
    }

    @Override
    public void release() {
        // A last geo id of -1 is skipped, so no highlight call is made for it.
        if (mapview != null && mapview.getLastGeoId() != -1) {
            mapview.setObjectHighlighted(mapview.getLastGeoId(), false);
        }
    }

    // ---------------------------------------------------------
    // BubbleClickListener methods
    // ---------------------------------------------------------
    @Override
    public void onGeoIdTap(long geoId) {
        // Fetches the bubble for the id and then makes that object the only one highlighted on the
        // map.
        mapview.getBubble(geoId);
        mapview.setSingleObjectHighlighted (geoId);
    }

    // ---------------------------------------------------------
    // Getters / Setters
    // ---------------------------------------------------------

    public MapView getMapView() {
        return mapview;
    }

    public void diposeMapViewState() {
        // Disposes the state captured in onMapReady if one exists; the field itself is left set.
        if (mapViewState != null) {
            mapViewState.dispose();
        }
    }

    public void diposeProjection() {
        // Disposes the map view's projection when there is one; this needs a map view.
        if (mapview.getProjection() != null) {
            mapview.getProjection().dispose();
        }
    }
    
    public  MapView.DataInitTask getDataInitTask (){
        // The three task getters below forward to getMapView, so they also need the map view to be
        // created.
        return getMapView().getDataInitTask();
    }
    
    public  MapView.InitDatabaseTask getInitDatabaseTask (){
        return getMapView().getInitDatabaseTask();
    }

    public  MapView.DataUpdateTask getDataUpdateTask (){
        return getMapView().getDataUpdateTask();
    } 
    

}
