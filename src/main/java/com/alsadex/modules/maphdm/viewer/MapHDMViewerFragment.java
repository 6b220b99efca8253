/*
 * Shows an indoor venue map where the user picks booths and gets a route drawn between a start and
 * an end booth. newInstance stores the booths to focus, tour stops and the QR and bookmark flags
 * in static fields; onCreateView and onMapReady then read them to focus booths, start the one-time
 * routing init, install the tap handler and restore an earlier selection. Taps, the QR scanner,
 * search dialogs and panel buttons write startPoint/endPoint and their geo ids, and updateRoute
 * draws the route once both are set. Side panels are filled by AsyncTasks whose onPostExecute
 * hands their views to updateActionContainer.
 */
package com.alsadex.modules.maphdm.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.common.picasso.GEPicasso;
import com.alsadex.common.ui.compat.CompatProgressDialog;
import com.alsadex.common.ui.views.textviews.SubtitableTextView;
import com.alsadex.dispatchers.modules.LnsModuleDispatcher;
import com.alsadex.models.ListElement;
import com.alsadex.models.LnsEntity;
import com.alsadex.modules.map.dialog.ChooseBoothFromDialog;
import com.alsadex.modules.map.viewer.BasicMapViewerFragment;
import com.alsadex.modules.maphdm.dialog.SearchHDMBoothDialog;
import com.alsadex.modules.maphdm.fragment.MasterMapFragment;
import com.alsadex.modules.maphdm.map.ExternalStorageMapUtil;
import com.alsadex.modules.maphdm.map.datamanager.model.FilterItem;
import com.alsadex.modules.maphdm.map.datamanager.model.GeoItem;
import com.alsadex.modules.maphdm.map.datamanager.model.LnsEntityItem;
import com.alsadex.modules.maphdm.map.mapoverlay.MapLabelOverlayLayout;
import com.alsadex.modules.maphdm.map.mapoverlay.OverlayContainer;
import com.alsadex.modules.maphdm.map.routing.RouteSplitter;
import com.alsadex.modules.maphdm.views.MapControlView;
import com.alsadex.modules.qrcode.QrCodeActivity;
import com.alsadex.providers.designproviders.moduledesignproviders.MapHDMobilModuleDesignProvider;
import com.alsadex.providers.moduleproviders.MapHDMobilModuleProvider;
import com.alsadex.utils.BitmapUtils;
import com.alsadex.utils.BooleanUtils;
import com.alsadex.utils.CollectionsUtils;
import com.alsadex.utils.ColorUtils;
import com.alsadex.utils.MeasuresUtils;
import com.hdm_i.dm.android.mapcore.MapView;
import com.hdm_i.dm.android.routing.Router;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Map fragment that is also its own map-control, map and booth-chooser listener. Routing state is
 * two endpoints, each a map point plus a geo id. The callbacks that set an endpoint call
 * updateRoute only when the other one is set too. The highlight and bookmark lists are static, so
 * they outlive a single instance.
 */
public class MapHDMViewerFragment extends MasterMapFragment
        implements MapControlView.MapControlListener, BasicMapViewerFragment.MapListeners,
        ChooseBoothFromDialog.OnChooseBoothFromListener {
    private static final String TAG = "MapHDMViewerFragment";
    /**
     * Set by newInstance from the bundle. onMapReady clears it after handling the scanned booth,
     * so the QR start-point setup runs only once.
     */
    public static boolean mQRCodeDispatcher;
    public static boolean mEnableTour;
    /**
     * Set when an entity is dispatched to another module. onDestroy disposes the map view state
     * and the projection only when it is true, and newInstance resets it.
     */
    public static boolean mLnsModuleDispatcher;
    /**
     * Static lists shared by every instance. newInstance replaces them with the caller's lists,
     * and onCreateView, onMapReady and TourAdapterTask read them.
     */
    private static ArrayList<String> mGeoIds = new ArrayList<>();
    private static ArrayList<String> mTourGeoIds = new ArrayList<>();
    /**
     * Geo ids highlighted so far. clearHighlight un-highlights them but never removes them.
     * newInstance, taps and route changes keep appending, so an id can appear more than once.
     */
    private static ArrayList<Long> highlightedIds = new ArrayList<>();
    /**
     * Bookmarked geo ids that are highlighted. onFilterCheckedChanged adds each id only once, and
     * clearBookmark empties the list. clearHighlight lights them again while bookmarks are
     * enabled.
     */
    private static ArrayList<Long> bookmarkedIds = new ArrayList<>();
    /**
     * Used once in onMapReady. When true it turns bookmarks on and then resets itself; when false
     * the saved preference decides.
     */
    public static boolean mEnableBookmarkByDefault;
    public static final String KEY_MODULE_ID = "key_module_id";
    public static final String KEY_GEO_ID = "key_geo_id";
    public static final String KEY_ENABLE_BOOKMARK = "key_enable_bookmark";
    public static final String KEY_ENABLE_TOUR = "key_enable_tour";
    public static final String KEY_QRCODE_DISPATCHER = "key_qrcode_dispatcher";
    private static final float ANGLE_TOP_3D = 0.0f;
    private static final float ANGLE_TOP_2D = 0.0f;
    /**
     * Passed to setRotateYTop/setRotateYBottom by set3DMode. Every 2D angle is zero, and in 3D
     * only the bottom angle differs from zero.
     */
    private static final float ANGLE_BOTTOM_3D = 1.1780972f;
    private static final float ANGLE_BOTTOM_2D = 0.0f;
    /**
     * Static, so Router.Init runs once per process. The first onMapReady shows the loading dialog
     * and starts RouteInitTask, and later instances find the flag set and skip both.
     */
    static boolean _sRoutingReady = false;
    private static String SHARED_PREFERENCES_BOOKMARK_ENABLED;
    /**
     * Current tilt mode. set3DMode stores it and on3DClicked toggles it; onMapReady reapplies it
     * when it restores a previous booth.
     */
    private boolean mMode3D = false;
    /**
     * Geo id of the last tapped booth, 0 when none. A non-zero value makes onCreateView skip the
     * focus branch and makes onMapReady restore that booth's panel and floor. onDestroy resets it.
     */
    private long lastGeoId = 0L;
    WaypointAdapter mAdapter;
    FilterAdapter mFilterAdapter;
    JumpToAdapter mJTAdapter;
    private boolean mRouting = false;
    /**
     * Tells the tap handler which endpoint a routing tap fills: true for the start, false for the
     * end. onClickOnMapClicked sets it.
     */
    private boolean isStartPointChoosen = true;
    /**
     * Route endpoints in map coordinates, with the floor encoded in z. A route is drawn only when
     * both are non-null, and clearHighlight keeps their booths lit while they are set.
     */
    private MapView.Vec3 startPoint = null;
    private MapView.Vec3 endPoint = null;
    /**
     * Point and geo id of the last plain tap. The waypoint start/end listeners reuse tapPoint when
     * their booth is the tapped one, and onActiveBoothClicked copies both into an endpoint.
     */
    private MapView.Vec3 tapPoint = null;
    private long startGeoId;
    private long endGeoId;
    private long tapGeoId;
    /**
     * Kept so they can be cancelled. Each run creates a new instance because an AsyncTask can
     * execute only once.
     */
    WaypointAdapterTask mWATask;
    FilterAdapterTask mFilterTask;
    JumpToAdapterTask mJTTask;
    TourAdapterTask mTourTask;
    SharedPreferences sharedPreferences = Application.getInstance().getPreferences();
    private boolean mBookmarkEnabled = false;
    /**
     * Map id of the route's end marker, -1 when none is drawn. initViews and clearRoute set it to
     * -1, and updateRoute replaces it.
     */
    private long _pointId;
    /**
     * Animation flag passed to the tilt calls and to several camera moves.
     */
    private boolean _animated;
    /**
     * Line ids of the route currently drawn, one per route part. updateRoute and clearRoute delete
     * each line before clearing the list.
     */
    private ArrayList<Long> _lineIds = new ArrayList<>();
    /**
     * Modal dialog shown while the router initializes. RouteInitTask.onPostExecute dismisses it.
     */
    ProgressDialog _dialogLoading;
    RouteInitTask mRITask;
    private int _currentLine;


    /**
     * Plain map with no focused booths and no tour.
     */
    public static MapHDMViewerFragment newInstance(Bundle bundle) {
        return newInstance(bundle, new ArrayList<String>(), false);
    }

    public static MapHDMViewerFragment newInstance(Bundle bundle, ArrayList<String> geoIds) {
        return newInstance(bundle, geoIds, false);
    }

    /**
     * Values are stored in static fields rather than fragment arguments, so they are read later by
     * onCreateView and onMapReady. Each id is parsed with Long.parseLong, so a non-numeric id
     * throws NumberFormatException, and every id is appended to highlightedIds without clearing it
     * first. In tour mode mGeoIds stays empty, so onCreateView does not focus the stops. For
     * example, isTour with "10" and "11" leaves mGeoIds empty and mTourGeoIds holding both.
     */
    public static MapHDMViewerFragment newInstance(Bundle bundle, ArrayList<String> geoIds, boolean isTour) {
        MapHDMViewerFragment ret = new MapHDMViewerFragment();
        mModuleId = bundle.getString("key_dispatch_module_id");
        mGeoIds.clear();
        mTourGeoIds.clear();

        if (isTour) {
            // The caller's list is kept by reference, not copied.
            mTourGeoIds = geoIds;
            for (String id : mTourGeoIds) {
                highlightedIds.add(Long.parseLong(id));
            }
        } else {
            mGeoIds = geoIds;
            for (String id : mGeoIds) {
                highlightedIds.add(Long.parseLong(id));
            }
        }
        mQRCodeDispatcher = bundle.getBoolean(KEY_QRCODE_DISPATCHER, false);
        mEnableBookmarkByDefault = bundle.getBoolean(KEY_ENABLE_BOOKMARK, false);
        mUseStartGeoId = bundle.getBoolean("key_use_start_geoid", false);
        mEnableTour = isTour;
        ExternalStorageMapUtil.moduleId = mModuleId;
        mLnsModuleDispatcher = false;
        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBundle = savedInstanceState;
        // Lets this screen follow the device orientation, whatever orientation the activity
        // requested.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        root = (ViewGroup) inflater.inflate(getFragmentLayoutResource(), container, false);

        // The surface is added and views are bound before initMapView, which looks up its
        // container in root by id.
        addSurfaceView(R.layout.hdm_map_surfaceview);
        bindViews(root);

        initMapView(root, R.id.content_dimensions_map_layout_inner, savedInstanceState);

        // Animation is turned on before the set3DMode calls below, so the first tilt is animated
        // too.
        setAnimated(true);

        // Focus branch: booths were passed in and no earlier tap is being restored. With one id,
        // say 42, the map tilts to 3D, frames and highlights 42 and opens its panel. With several
        // ids it frames them all and hides the panel. A QR dispatch only hides the panels here
        // because onMapReady handles the scanned booth.
        if (
                !CollectionsUtils.isEmpty(mGeoIds) && lastGeoId == 0l
                ) {
            set3DMode(true);
            if (BooleanUtils.falseIfNull(mQRCodeDispatcher)) {
                hideViews();
            } else {
                long[] ids = new long[mGeoIds.size()];
                for (int i = 0; i < mGeoIds.size(); i++) {
                    ids[i] = Long.parseLong(mGeoIds.get(i));
                }
                getMapView().moveToObjects(ids);
                getMapView().setObjectsHighlighted(ids, true);
                if (mGeoIds.size() == 1)
                    updateWaypointLayout(mGeoIds.get(0), true);
                else {
                    hideViews();
                }
            }
        } else {
            // Nothing to focus, or a booth to restore. The view starts flat, and onMapReady
            // reapplies mMode3D when it restores a booth.
            set3DMode(false);
            hideViews();
        }

        return super.onCreateView(inflater, root, savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Syncs the floor label with the map's current level on each resume, but only while the
        // control view is shown and the label exists.
        if (mapControlView != null && mapControlView.isShown()) {
            TextView tvFloorLevel = (TextView) root.findViewById(R.id.floor_level_textview);
            if (tvFloorLevel != null)
                tvFloorLevel.setText(String.valueOf(getCurrentLevel()));
        }
    }

    protected MapHDMobilModuleDesignProvider initDesignProvider() {
        return new MapHDMobilModuleDesignProvider();
    }

    @Override
    protected MapHDMobilModuleProvider initProvider() {
        return new MapHDMobilModuleProvider(getEventID(), mModuleId);
    }

    protected String getModuleId() {
        return mModuleId;
    }

    /**
     * Climbs getParentFragment until it returns null and returns the outermost fragment, or this
     * when there is no parent.
     */
    public Fragment getTopParentFragment() {
        Fragment ret = this;
        Fragment current = this;

        do {
            current = current.getParentFragment();
            if (current == null)
                break;

            ret = current;
        }
        while (true);

        return ret;
    }

    @Override
    public void bindViews(View v) {
        super.bindViews(v);
        mapLabelOverlayLayout =
                (MapLabelOverlayLayout) v.findViewById(R.id.map_overlay_result);

        // The container draws bubble pins over the map inside the overlay layout. Tour and
        // bookmark bubbles are added to it later, and those call sites null-check it.
        overlayManager = new OverlayContainer(getActivity(),
                getMapView(),
                mapLabelOverlayLayout);
    }

    @Override
    public void initViews() {
        super.initViews();
        // -1 marks that no end marker exists yet, so the first updateRoute has nothing to delete.
        _pointId = -1l;
    }

    @Override
    public void setDesign() {
        // The button color is taken from the action bar color before super.setDesign. The list
        // adapters later use it to tint text and white icons.
        mButtonColor = getDesignProvider().getActionBarBackgroundColor();
        super.setDesign();
    }

    @Override
    public void setListeners() {
        setMapListeners(this);
        super.setListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The map view state and projection are disposed only after an entity was dispatched to
        // another module.
        if (mLnsModuleDispatcher) {
            diposeMapViewState();
            diposeProjection();
        }
        // Resetting lastGeoId makes the next onCreateView focus the passed ids instead of
        // restoring a booth. clearHighlight then un-highlights the listed ids but spares the route
        // endpoints still set.
        lastGeoId = 0;
        if (highlightedIds != null) {
            clearHighlight();
        }
    }

    /**
     * Log helpers that tag each message with TAG.
     */
    private static void ld(String msg) {
        Log.d(TAG, msg);
    }

    private static void li(String msg) {
        Log.i(TAG, msg);
    }

    private static void lw(String msg) {
        Log.w(TAG, msg);
    }

    private static void le(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Runs once the map has loaded, and its order matters. The level and defaultScale are set
     * before super.onMapReady, and the type visibility and spotlight after it. Then come the
     * routing init, the tap handler, the button flags and bookmarks, the tour and the QR start
     * point, and last the restore of an earlier booth or the default floor.
     */
    protected void onMapReady() {
        mButtonMenu.setVisibility(View.VISIBLE);

        // Without focused booths the map opens on the provider's floor, or on the top level when
        // the provider has none. Focused booths that did not come from a QR scan clear
        // defaultScale before the superclass setup runs.
        if (CollectionsUtils.isEmpty(mGeoIds)) {
            Integer defaultFloor = getProvider().getFloor();
            if (defaultFloor != null) {
                getMapView().setLevel(defaultFloor);
            } else {
                getMapView().setLevel(getMaxLevel());
            }
        } else if (!BooleanUtils.falseIfNull(mQRCodeDispatcher)) {
            defaultScale = false;
        }

        super.onMapReady();

        if (getMapView() != null) {
            // Some object types are hidden from the start. The filter switches later show or hide
            // types through this same delegate.
            visibilityDelegate = new TypeVisibilityDelegate(getMapView());
            visibilityDelegate.setTypeHidden(3, true);
            visibilityDelegate.setTypeHidden(26, true);
            visibilityDelegate.setTypeHidden(26, 0, true);

            getMapView().setVisibilityDelegate(visibilityDelegate);
        }


        getMapView().setSpotLightColor(1f, 0f, 0f, 0.5f);
        getMapView().setSpotLightParams(30f, 5f, 5f, 0.5f);


        // With focused booths, the floor control shows the level the map is on after the
        // superclass setup.
        if (!CollectionsUtils.isEmpty(mGeoIds)) {
            mapControlView.refreshFloorLevel(getCurrentLevel());
        }

        // The first instance in the process blocks the screen with a non-cancelable dialog until
        // Router.Init finishes in RouteInitTask.
        if (!_sRoutingReady) {
            _dialogLoading = new CompatProgressDialog(getActivity()).newInstance();
            _dialogLoading.setMessage("Initializing routing...");
            _dialogLoading.setCancelable(false);
            _dialogLoading.show();

            mRITask = new RouteInitTask();
            mRITask.execute();
        }

        getMapView().setTapDelegate(new MapView.TapDelegate() {
            // Both routing and plain taps read idsVisible[0], so taps that hit no geometry (empty
            // vec3Points) or no visible object are ignored.
            public void onSingleTap(long[] idsAll, long[] idsVisible, MapView.Vec3[] vec3Points) {
                if (vec3Points.length != 0 && idsVisible.length != 0) {
                    if (idsVisible.length > 0) {
                        getMapView().setObjectHighlighted(idsVisible[0], true);  // Highlight PIN (current shop)
                        highlightedIds.add(idsVisible[0]);
                        lastGeoId = idsVisible[0];
                    }
                    // A routing tap fills the endpoint chosen through onClickOnMapClicked and then
                    // disarms routing, so only one tap is used. For example, with the start
                    // already set and isStartPointChoosen false, a tap on booth 7 sets endPoint
                    // and endGeoId 7. It then draws the route, flattens the view and frames both
                    // booths.
                    if (mRouting) {

                        if (isStartPointChoosen) {
                            startPoint = vec3Points[0];
                            startGeoId = idsVisible[0];

                            setRoutingText(mWayPointStart, getProvider().getBoothNameByGeoId(getMapView(), idsVisible[0]) + addPlanName());
                        } else {
                            endPoint = vec3Points[0];
                            endGeoId = idsVisible[0];
                            // Updates route name
                            setRoutingText(mWayPointEnd, getProvider().getBoothNameByGeoId(getMapView(), idsVisible[0]) + addPlanName());
                        }

                        getMapView().setObjectHighlighted(idsVisible[0], true);  // Highlight PIN (current shop)
                        highlightedIds.add(idsVisible[0]);

                        if (startPoint != null && endPoint != null && idsVisible.length > 0) {
                            updateRoute();

                            hideViews();
                            set3DMode(false);
                            getMapView().moveToObjects(new long[]{startGeoId, endGeoId}, true);
                        } else {
                            // With one endpoint still missing, the route panel stays open so the
                            // other one can be picked.
                            updateActionContainer(getResources().getString(R.string.map_route), new View[]{mWayPointContent, mDirectionBottomBar});
                        }
                        mRouting = false;
                    } else {

                        // A plain tap stores point and id for the waypoint listeners and
                        // onActiveBoothClicked, then opens the booth's panel. clearHighlight turns
                        // off earlier highlights, including the one set just above, so the tapped
                        // booth is highlighted again afterwards.
                        tapPoint = vec3Points[0];
                        tapGeoId = idsVisible[0];

                        updateWaypointLayout(String.valueOf(idsVisible[0]), false);

                        clearHighlight();
                        getMapView().setObjectHighlighted(idsVisible[0], true);  // Highlight PIN (current shop)
                        highlightedIds.add(idsVisible[0]);
                    }
                }
            }
        });

        showHideMenuButton(true);
        // Flags read by updateButtonsVisibility. The floor button shows when the top level index
        // is above 0, and jump-to shows when mJumpToList has entries.
        mHasManyFloor = getMaxLevel() > 0;
        mHasFilter = hasFilterButton();
        mHasTour = mEnableTour;
        mHasRouting = getProvider().getHasRouting();
        mHasJumpToList = mJumpToList.size() > 0;
        // Bookmarks are on when the caller asked for them once; otherwise the stored preference is
        // used, with false as the default.
        if (
                mEnableBookmarkByDefault

                ) {
            mBookmarkEnabled = true;
            mEnableBookmarkByDefault = false;
        } else {
            mBookmarkEnabled = sharedPreferences.getBoolean(SHARED_PREFERENCES_BOOKMARK_ENABLED, false);
        }

        updateButtonsVisibility();

        // The superclass tasks are cancelled before the tour loads. TourAdapterTask fills and
        // opens the tour panel when it finishes.
        if (mEnableTour) {
            cancelAllTasks();
            mTourTask = new TourAdapterTask();
            mTourTask.execute();
        }

        // A QR dispatch needs mGeoIds to hold the scanned id at index 0. The booth becomes the
        // route start only when it has a name, but the floor, camera and highlight change whenever
        // its geo item exists. Clearing the flag keeps this from running again.
        boolean qrCodeDispatched = BooleanUtils.falseIfNull(mQRCodeDispatcher);
        if (qrCodeDispatched) {
            long qrcodeGeoId = Long.parseLong(mGeoIds.get(0));
            GeoItem geoItem = getMapView().
                    getDatabaseHelper().poiDao.getGeoItem(qrcodeGeoId);
            if (geoItem != null) {
                String boothName = getProvider().getBoothNameByGeoId(getMapView(), qrcodeGeoId);

                if (!TextUtils.isEmpty(boothName)) {
                    startPoint = toVec3(new Router.Point(geoItem.x, geoItem.y, geoItem.floor));
                    startGeoId = qrcodeGeoId;
                    // Update route name
                    String departure = boothName + addPlanName();

                    setRoutingText(mWayPointStart, departure);
                    updateActionContainer(getResources().getString(R.string.map_route), new View[]{mWayPointContent, mDirectionBottomBar});
                }
                getMapView().setLevel(geoItem.floor);
                getMapView().moveToObject(qrcodeGeoId, _animated);
                getMapView().setObjectHighlighted(qrcodeGeoId, true);
                highlightedIds.add(qrcodeGeoId);
            }
            mQRCodeDispatcher = false;
        }

        // lastGeoId > 0 means a booth was selected before the map was reloaded. Its selection,
        // panel and floor are restored; otherwise the default floor is shown, when one is set and
        // no QR-dispatched booth has set the floor.
        if (lastGeoId > 0) {
            set3DMode(mMode3D);
            updateWaypointLayout(String.valueOf(lastGeoId), true);

            getMapView().moveToObject(lastGeoId);
            getMapView().setObjectHighlighted(lastGeoId, true);
            // The floor comes back from the provider as a string and is parsed with
            // Integer.parseInt.
            if (mapControlView != null)
                mapControlView.refreshFloorLevel(Integer.parseInt(getProvider().getFloorByGeoId(getMapView(), String.valueOf(lastGeoId))));
        } else if (getProvider().getFloor() != null && !qrCodeDispatched) {
            getMapView().setLevel(getProvider().getFloor());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the QrCodeActivity started in onQRCodeClicked, matched by the same
        // request-code resource. A missing extra yields -1, and any negative id is ignored.
        if (requestCode == getResources().getInteger(R.integer.requestcode_qrcode_maphd)
                && resultCode == Activity.RESULT_OK
                ) {
            long qrcodeGeoId = data.getLongExtra(KEY_GEO_ID, -1);
            if (qrcodeGeoId >= 0) {
                GeoItem geoItem = getMapView().
                        getDatabaseHelper().poiDao.getGeoItem(qrcodeGeoId);
                if (geoItem != null) {
                    String boothName = getProvider().getBoothNameByGeoId(getMapView(), qrcodeGeoId);

                    if (!TextUtils.isEmpty(boothName)) {

                        // The scanned booth becomes the start, and the route is drawn at once if
                        // an end is already set. Unlike a tap, this neither flattens nor reframes
                        // the view; the camera moves to the scanned booth instead.
                        startPoint = toVec3(new Router.Point(geoItem.x, geoItem.y, geoItem.floor));
                        startGeoId = qrcodeGeoId;
                        if (startPoint != null && endPoint != null) {
                            updateRoute();
                        }

                        // Update route name
                        String departure = boothName + addPlanName();

                        setRoutingText(mWayPointStart, departure);
                        updateActionContainer(getResources().getString(R.string.map_route), new View[]{mWayPointContent, mDirectionBottomBar});

                        mRouting = false;
                    }

                    getMapView().setLevel(geoItem.floor);
                    getMapView().moveToObject(qrcodeGeoId, _animated);
                    getMapView().setObjectHighlighted(qrcodeGeoId, true);
                    highlightedIds.add(qrcodeGeoId);
                }
            }
        }
    }

    @Override
    protected void showPopup() {
        // DO nothing
    }

    /**
     * Opens the panel for one booth. With fromLocateOnMap true only the waypoint, filter and
     * jump-to tasks are cancelled. Otherwise stopAllAsyncTasks also cancels the route init and the
     * superclass data tasks. Panels are hidden first, so old content is gone until the new adapter
     * is ready.
     */
    public void updateWaypointLayout(String geoId, boolean fromLocateOnMap) {
        hideViews();
        if (fromLocateOnMap) {
            if (mWATask != null && mWATask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                mWATask.cancel(true);
            }
            if (mFilterTask != null && mFilterTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                mFilterTask.cancel(true);
            }
            if (mJTTask != null && mJTTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                mJTTask.cancel(true);
            }
        } else {
            stopAllAsyncTasks();
        }

        mWATask = new WaypointAdapterTask();
        mWATask.execute(geoId);
    }

    private void updateRoute() {
        List<MapView.Vec3> points;

        Router.Point p1 = toRouterPoint(startPoint);
        Router.Point p2 = toRouterPoint(endPoint);

        ArrayList<Router.Point> path = new ArrayList<>();
        ArrayList<Router.Edge> edges = new ArrayList<>();

        // Router.FindPath fills path and edges in place; both lists start empty.
        Router.FindPath(p1, p2, path, edges);

        // This converted list serves only to place the end marker below.
        points = new ArrayList<>(path.size());
        for (Router.Point point : path) {
            points.add(toVec3(point));
        }

        // Lines from the previous route are deleted first, so only one route is on the map at a
        // time.
        for (Long lineId : _lineIds) {
            getMapView().deleteLine(lineId);
        }
        _lineIds.clear();
        _currentLine = 0;

        // RouteSplitter cuts the path into parts using the scene and the edges, and each part
        // becomes its own map line.
        final List<RouteSplitter.RoutePart> parts = RouteSplitter.splitPath(
                getMapView().getScene(), path, edges);

        for (final RouteSplitter.RoutePart part : parts) {
            final List<Router.Point> partPath = part.getPoints();

            final List<MapView.Vec3> partPoints = new ArrayList<MapView.Vec3>(partPath.size());
            for (Router.Point point : partPath) {
                partPoints.add(toVec3(point));
            }

            MapView.Vec3[] array = new MapView.Vec3[partPoints.size()];

            final long lineId = getMapView().createLine(0, 201, 0, partPoints.toArray(array));
            _lineIds.add(lineId);
        }

        // The marker sits on the last path point, raised 2 in z. With the floor encoded in z it
        // stays on that floor: an end on floor 1 has z 11, the marker z 13, and toRouterPoint
        // gives 13 / 10 = 1. An empty path leaves the marker unchanged.
        if (points.size() > 0) {
            if (_pointId != -1) {
                getMapView().deletePoints(_pointId);
            }

            MapView.Vec3 last = points.get(points.size() - 1);
            final MapView.Vec3 location = new MapView.Vec3(last.getXY(), last.getZ() + 2f);

            final MapView.Point[] markers = new MapView.Point[1];
            markers[0] = new MapView.Point(5, 99, 0, location);
            _pointId = getMapView().createPoints(markers);
        }
    }

    /* *********************** ADAPTERS **************************** */

    @Override
    public void onBubbleClicked(GeoItem geoitem) {
    }

    @Override
    public void onWaypointAdapterClicked(AdapterView<?> l, View v, int position, long id) {
        // Rows that hold an LnsEntity dispatch it to its module, and other rows do nothing. The
        // flag makes onDestroy dispose the map state later.
        Object obj = l.getItemAtPosition(position);
        if (obj instanceof LnsEntity) {
            new LnsModuleDispatcher(getActivity(), getEventID()).tryDispatch(((LnsEntity) obj).getId());
            mLnsModuleDispatcher = true;
        }
    }

    @Override
    public void on3DClicked() {
        set3DMode(!mMode3D);
    }

    /**
     * Swaps the 3D/2D icon. When going flat it frames the two endpoint ids, so a drawn route fits
     * on screen.
     */
    private void update3DButton(boolean is3D) {
        if (is3D) {
            mButton3D.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_map_3d));
        } else {
            mButton3D.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_map_2d));
            // Scales screen to show both markers when mode is 2d
            getMapView().moveToObjects(new long[]{startGeoId, endGeoId});
        }
    }

    @Override
    public void onFloorLevelClicked() {
        // Opens the floor picker, which is the map control view, in the action panel.
        updateActionContainer(getResources().getString(R.string.floors), mapControlView);
    }

    @Override
    public void onJumpToClicked() {
        // Other panel tasks are cancelled, so only the jump-to list can open the panel.
        stopAllAsyncTasks();
        mJTTask = new JumpToAdapterTask();
        mJTTask.execute();
    }

    @Override
    public void onJumpToAdapterClicked(AdapterView<?> l, View v, int position, long id) {
        // The row key is the area's geo id, and an empty key only closes the panel. Otherwise the
        // camera moves to the area and the highlight replaces the previous one. The floor control
        // then shows the area's floor, parsed as an int.
        ListElement element = (ListElement) l.getItemAtPosition(position);
        hideViews();

        String geoId = element.getKey();

        if (!TextUtils.isEmpty(geoId)) {
            clearHighlight();

            getMapView().moveToObject(Long.parseLong(geoId), true);
            getMapView().setObjectHighlighted(Long.parseLong(geoId), true);
            highlightedIds.add(Long.parseLong(geoId));

            mapControlView.refreshFloorLevel(Integer.parseInt(getProvider().getFloorByGeoId(getMapView(), geoId)));
        }
    }

    @Override
    public void onMapChangeAdapterClicked(AdapterView<?> l, View v, int position, long id) {
    }

    @Override
    public void onDirectionClicked() {
        stopAllAsyncTasks();
        // Opens the start/end route panel directly; nothing needs loading.
        updateActionContainer(getResources().getString(R.string.map_route),
                new View[]{mWayPointContent, mDirectionBottomBar});
    }

    @Override
    public void onFilterClicked() {
        stopAllAsyncTasks();
        // Builds the filter list off the UI thread; FilterAdapterTask opens the panel, or hides
        // the panels when the list is empty.
        mFilterTask = new FilterAdapterTask();
        mFilterTask.execute();
    }

    @Override
    public void onPOISClicked() {
    }

    @Override
    public void onTourClicked() {
        // Restarts the tour load, and TourAdapterTask.onPreExecute clears the old strip first.
        stopAllAsyncTasks();
        mTourTask = new TourAdapterTask();
        mTourTask.execute();
    }

    /**
     * Builds the tour strip and routes from the first stop to the last. Each item fills the width
     * between the two arrows, and that width is the scroll step. For example, on a 1080 px display
     * with 100 px arrows, 1 dp = 3 px and a 2 px divider, the width is 1080 - 2 * (100 + 3) + 2 =
     * 876. The last item drops its divider and is 874 wide.
     */
    private void fillTourContent(List<TourItem> tourItemList) {

        // The scroll view's constructor creates mTourWaypointList, the row that the items below
        // are added to.
        mTourHSVWaypointList = new MapTourHorizontalScrollView(getActivity());
        mTourFrameLayoutContainer.addView(mTourHSVWaypointList);

        // Matches scroll position 0: the previous arrow is faded and the next arrow is plain grey.
        Drawable tourPrevDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_map_tour_arrow);
        ColorUtils.setColorToDrawable(tourPrevDrawable, ContextCompat.getColor(mContext, R.color.semitransparent_grey_light));
        Drawable tourNextDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_map_tour_arrow);
        ColorUtils.setColorToDrawable(tourNextDrawable, ContextCompat.getColor(mContext, R.color.grey));
        mButtonTourPrev.setImageDrawable(tourPrevDrawable);
        mButtonTourNext.setImageDrawable(tourNextDrawable);

        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Point size = new Point();
        WindowManager manager =
                (WindowManager) Application.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getSize(size);
        int arrowWidth = getResources().getDimensionPixelSize(R.dimen.maps_tour_arrow_width);
        int dividerWidth = getResources().getDimensionPixelSize(R.dimen.maps_tour_divider_width);
        int tourItemWidth = size.x - 2 * (arrowWidth + MeasuresUtils.DpToPx(1)) + dividerWidth;

        for (int i = 0; i< tourItemList.size(); i++) {
            final TourItem item = tourItemList.get(i);
            View view = mInflater.inflate(R.layout.map_maptour_list_item, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageview_maptour_item_icon);
            SubtitableTextView subtitableTextView = (SubtitableTextView) view.findViewById(R.id.textview_maptour_item_name);
            View divider = view.findViewById(R.id.view_maptour_item_divider);

            imageView.setImageBitmap(item.getBitmap());

            // Without a title the text stays empty. With a title, each non-empty description (the
            // second needs the first) is added as a subtitle.
            if (!TextUtils.isEmpty(item.getEntity().getTitle())) {
                if (!TextUtils.isEmpty(item.getEntity().getDescription())) {
                    if (!TextUtils.isEmpty(item.getEntity().getDescription2())) {
                        subtitableTextView.setTexts(item.getEntity().getTitle(), new String[]{item.getEntity().getDescription(),item.getEntity().getDescription2()});
                    } else {
                        subtitableTextView.setTexts(item.getEntity().getTitle(), item.getEntity().getDescription());
                    }
                } else {
                    subtitableTextView.setText(item.getEntity().getTitle());
                }
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tourItemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            // The last item has no divider, so its width drops by the divider width.
            if (i == tourItemList.size() - 1) {
                lp.width = tourItemWidth - dividerWidth;
                divider.setVisibility(View.GONE);
            }

            view.setLayoutParams(lp);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a stop dispatches its entity, just like a waypoint row, and flags
                    // the dispatch for onDestroy.
                    new LnsModuleDispatcher(getActivity(), getEventID()).tryDispatch(item.getEntity().getId());
                    mLnsModuleDispatcher = true;
                }
            });

            mTourWaypointList.addView(view);

            GeoItem geoitem = getProvider().getGeoItemByGeoId(getMapView(), String.valueOf(item.getGeoId()));

            // A stop gets a tour bubble only when its geo item exists and the overlay container is
            // there.
            if (overlayManager != null && geoitem != null) {
                overlayManager.addTourBubble(geoitem);
                overlayManager.showBubblePins(OverlayContainer.KIND_TOUR);
                overlayManager.updateBubblePins();
            }
        }


        // This requires a non-empty tour list. The route runs only from the first tour stop to the
        // last, and only when both end booths are present in the map database.
        startGeoId = tourItemList.get(0).getGeoId();
        endGeoId = tourItemList.get(tourItemList.size() -1).getGeoId();

        GeoItem startGeoItem = getMapView().
                getDatabaseHelper().poiDao.getGeoItem(startGeoId);
        GeoItem endGeoItem = getMapView().
                getDatabaseHelper().poiDao.getGeoItem(endGeoId);

        MapView.Vec3 startVec = null;
        MapView.Vec3 endVec = null;

        if (startGeoItem != null && endGeoItem != null) {
            startVec = toVec3(new Router.Point(startGeoItem.x, startGeoItem.y, startGeoItem.floor));
            endVec = toVec3(new Router.Point(endGeoItem.x, endGeoItem.y, endGeoItem.floor));
        }


        startPoint = startVec;
        endPoint = endVec;


        if (startVec != null && endVec != null && startGeoId != 0 && endGeoId != 0) {
            updateRoute();
        }

        // Both arrows share the stop list, and the item width is the distance they scroll.
        mButtonTourPrev.setOnClickListener(new OnMapTourNavClickListener(tourItemList, true, tourItemWidth));
        mButtonTourNext.setOnClickListener(new OnMapTourNavClickListener(tourItemList, false, tourItemWidth));
    }

    /**
     * Tour strip that the user cannot drag. Both touch handlers return false, so only the arrow
     * buttons scroll it while child items still receive their clicks.
     */
    class MapTourHorizontalScrollView extends HorizontalScrollView {

        public MapTourHorizontalScrollView(Context context) {
            super(context);

            LayoutParams lpHSV = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            setLayoutParams(lpHSV);
            setHorizontalScrollBarEnabled(false);
            setClickable(false);

            mTourWaypointList = new LinearLayout(context);

            LayoutParams lpLL = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            mTourWaypointList.setLayoutParams(lpLL);

            mTourWaypointList.setOrientation(LinearLayout.HORIZONTAL);

            addView(mTourWaypointList);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }
    }

    /**
     * Arrow handler. It scrolls by one item width and moves the camera to the stop now at the left
     * edge.
     */
    class OnMapTourNavClickListener implements View.OnClickListener {
        private List<TourItem> mTourItemList;
        private boolean mIsPrev;
        private int mLayoutWidth;

        private OnMapTourNavClickListener(List<TourItem> tourItemList, boolean isPrev, int layoutWidth) {
            mTourItemList = tourItemList;
            mIsPrev = isPrev;
            mLayoutWidth = layoutWidth;
        }

        @Override
        public void onClick(View v) {
            // Both arrows are disabled while the offset and the icons update, and re-enabled at
            // the end.
            mButtonTourPrev.setEnabled(false);
            mButtonTourNext.setEnabled(false);
            int scrollStart = 0;
            // Offset at which the last item is the one in view. With items of 876, 876 and 874 px
            // the row is 2626 wide, so scrollEnd = 2626 - 874 = 1752, two steps.
            int scrollEnd = mTourWaypointList.getWidth() - mTourWaypointList.getChildAt(mTourWaypointList.getChildCount() - 1).getWidth();

            if (mIsPrev) {
                if (mTourHSVWaypointList.getScrollX() > scrollStart) {
                    mTourHSVWaypointList.scrollTo(mTourHSVWaypointList.getScrollX() - mLayoutWidth, 0);
                    // Stop index from the new offset. For example, 876 / 876 = 1 selects the
                    // second stop, and the bounds check skips any index outside the list.
                    int pos = mTourHSVWaypointList.getScrollX() / mLayoutWidth;
                    if (pos >= 0 && pos < mTourItemList.size()) {
                        getMapView().moveToObject(mTourItemList.get(pos).getGeoId(), true);
                    }
                }
            } else {
                if (mTourHSVWaypointList.getScrollX() < scrollEnd) {
                    mTourHSVWaypointList.scrollTo(mTourHSVWaypointList.getScrollX() + mLayoutWidth, 0);
                    int pos = mTourHSVWaypointList.getScrollX() / mLayoutWidth;
                    if (pos >= 0 && pos < mTourItemList.size()) {
                        getMapView().moveToObject(mTourItemList.get(pos).getGeoId(), true);
                    }
                }
            }

            // Fresh drawables are tinted each click. The faded arrow marks the end already
            // reached, and both arrows are plain grey in between.
            Drawable tourPrevDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_map_tour_arrow);
            Drawable tourNextDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_map_tour_arrow);

            int scrollX = mTourHSVWaypointList.getScrollX();

            if (scrollX == scrollStart) {
                ColorUtils.setColorToDrawable(tourPrevDrawable, ContextCompat.getColor(mContext, R.color.semitransparent_grey_light));
                mButtonTourPrev.setImageDrawable(tourPrevDrawable);
                ColorUtils.setColorToDrawable(tourNextDrawable, ContextCompat.getColor(mContext, R.color.grey));
                mButtonTourNext.setImageDrawable(tourNextDrawable);
            } else if (scrollX == scrollEnd) {
                ColorUtils.setColorToDrawable(tourNextDrawable, ContextCompat.getColor(mContext, R.color.semitransparent_grey_light));
                mButtonTourNext.setImageDrawable(tourNextDrawable);
                ColorUtils.setColorToDrawable(tourPrevDrawable, ContextCompat.getColor(mContext, R.color.grey));
                mButtonTourPrev.setImageDrawable(tourPrevDrawable);
            } else {
                ColorUtils.setColorToDrawable(tourPrevDrawable, ContextCompat.getColor(mContext, R.color.grey));
                mButtonTourPrev.setImageDrawable(tourPrevDrawable);
                ColorUtils.setColorToDrawable(tourNextDrawable, ContextCompat.getColor(mContext, R.color.grey));
                mButtonTourNext.setImageDrawable(tourNextDrawable);
            }

            mButtonTourPrev.setEnabled(true);
            mButtonTourNext.setEnabled(true);

        }
    }

    /**
     * Holder for one tour stop: the entity shown, its icon, legacy id and geo id. TourAdapterTask
     * fills it through the setters.
     */
    private class TourItem {
        private LnsEntity mEntity;
        private Bitmap mBitmap;
        private String mLegacyId;
        private long mGeoId;

        private TourItem() {
        }

        private TourItem(LnsEntity entity, Bitmap bitmap, String legacyId, long geoId) {
            mEntity = entity;
            mLegacyId = legacyId;
            mGeoId = geoId;
        }

        private LnsEntity getEntity() {
            return mEntity;
        }

        private void setEntity(LnsEntity entity) {
            mEntity = entity;
        }

        private Bitmap getBitmap() {
            return mBitmap;
        }

        private void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        private String getLegacyId() {
            return mLegacyId;
        }

        private void setLegacyId(String legacyId) {
            mLegacyId = legacyId;
        }

        private long getGeoId() {
            return mGeoId;
        }

        private void setGeoId(long geoId) {
            mGeoId = geoId;
        }
    }

    /**
     * Tour loader. onPreExecute resolves entities and legacy ids on the UI thread, doInBackground
     * fetches icons, and onPostExecute builds the strip.
     */
    private class TourAdapterTask extends AsyncTask<Void, Void, Void> {
        private List<TourItem> mTourItemList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the previous strip, so a restarted tour does not stack a second scroll view.
            mTourFrameLayoutContainer.removeAllViews();

            for (int i = 0; i < mTourGeoIds.size(); i++) {
                LnsEntity entity;
                // XXX one LNS per geoid; a stop without one has nothing to show and is skipped
                List<LnsEntity> entities = getProvider().getLnsList(getProvider().getLnsFieldList(), mTourGeoIds.get(i));
                if (entities.isEmpty())
                    continue;
                entity = entities.get(0);

                long geoid = Long.parseLong(mTourGeoIds.get(i));
                String legacyId = null;
                // A failed lookup is logged and the legacy id stays null; the stop is still added.
                try {
                    legacyId = getMapView().
                            getDatabaseHelper().poiDao.getLegacyIDFromGeoID(geoid);
                } catch (Exception e) {
                    Timber.e("Error while retrieving legacyId");
                }
                TourItem item = new TourItem();
                item.setEntity(entity);
                item.setLegacyId(legacyId);
                item.setGeoId(geoid);
                mTourItemList.add(item);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < mTourItemList.size(); i++) {
                Bitmap bitmap = null;
                try {
                    // Picasso's blocking get is allowed here because doInBackground runs off the
                    // UI thread. Icons are square, sized to the tour image width. A failed load
                    // falls back to the entity module's icon and then to this module's icon, so
                    // the bitmap can still be null.
                    int widthHeight = mContext.getResources().getDimensionPixelSize(R.dimen.maps_tour_imageview_width);
                    bitmap = GEPicasso
                            .with(mContext)
                            .load(mTourItemList.get(i).getEntity().getIcon())
                            .resize(widthHeight, widthHeight)
                            .get(); //blocking in background thread.
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bitmap == null) {
                    bitmap = getProvider().getModuleIcon(mContext, mTourItemList.get(i).getEntity().getIdModule());
                }
                if (bitmap == null) {
                    bitmap = getProvider().getModuleIcon(mContext, mModuleId);
                }
                mTourItemList.get(i).setBitmap(bitmap);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // This runs on the UI thread, which fillTourContent needs because it adds views. The
            // task can finish after the fragment has left, so the panel is touched only while it
            // is still attached.
            if (isAdded()) {
                fillTourContent(mTourItemList);
                updateActionContainer("Tour", mTourContent);
            }
        }
    }

    /**
     * Jump-to list over ListElement rows. A null or empty list counts as zero rows.
     */
    class JumpToAdapter extends BaseAdapter {
        private List<ListElement> mListElementData;

        private JumpToAdapter(Context c, List<ListElement> le) {
            // This sets the fragment's shared mContext, not a field of the adapter.
            mContext = c;
            mListElementData = le;
        }

        @Override
        public int getCount() {
            int nb = 0;

            if (!CollectionsUtils.isEmpty(mListElementData))
                nb += mListElementData.size();

            return nb;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Past the end, or with a null list, this returns the Integer 0. getView's instanceof
            // check then leaves that row's text unset.
            return mListElementData != null && position < mListElementData.size() ? mListElementData.get(position) : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            ViewHolder holder;

            // New rows get a text view tinted with the button color. Recycled rows reuse the
            // holder stored in the tag.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = new ItemFrameLayout(mContext);
                holder.frameLayout = (ItemFrameLayout) convertView;
                holder.textView = new ItemTextView(mContext);
                holder.textView.setTextColor(mButtonColor);
                holder.frameLayout.addView(holder.textView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (item != null && item instanceof ListElement) {
                holder.textView.setText(((ListElement) item).getS());
            }

            return convertView;
        }
    }

    private class JumpToAdapterTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // The adapter is built in the background and attached on the UI thread in
            // onPostExecute.
            mJTAdapter = new JumpToAdapter(mContext, mJumpToList);
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            mJumpToListView.setAdapter(mJTAdapter);
            updateActionContainer(getResources().getString(R.string.area), mJumpToListView);
        }
    }


    /**
     * Filter list where each row pairs a label with a switch. Switch changes reach
     * onFilterCheckedChanged along with the row position.
     */
    class FilterAdapter extends BaseAdapter implements ListAdapter {


        private List<FilterItem> mFilterList;

        private FilterAdapter(Context c) {
            mContext = c;
            // The filter list comes from getFilterList.
            mFilterList = getFilterList();
        }

        @Override
        public int getCount() {
            int nb = 0;

            if (!CollectionsUtils.isEmpty(mFilterList))
                nb += mFilterList.size();

            return nb;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return mFilterList.get(position);
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            ViewHolder holder;

            // A row's switch stays bound to the filter and position it was built for, so a filter
            // row is not recycled for another position.
            if (convertView == null || item instanceof FilterItem) {
                holder = new ViewHolder();
                convertView = new ItemFrameLayout(mContext);
                holder.frameLayout = (ItemFrameLayout) convertView;
                holder.textView = new ItemTextView(mContext);
                holder.frameLayout.addView(holder.textView);

                if (item instanceof FilterItem) {
                    holder.itemSwitch = new ItemSwitch(mContext, (FilterItem) item, position);
                    // Only the bookmark switch reflects the saved preference. Every other filter
                    // shows its item, which starts switched on.
                    if (((FilterItem) item).id.equals(FilterItem.Bookmarks))
                        holder.itemSwitch.setChecked(mBookmarkEnabled);
                    else
                        holder.itemSwitch.setChecked(((FilterItem) item).isShown);
                    holder.frameLayout.addView(holder.itemSwitch);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            if (item instanceof FilterItem) {
                FilterItem filterItem = (FilterItem) item;
                // The label is the string resource named exactly like the filter id. When no such
                // resource exists, getIdentifier returns 0 and the raw id is shown instead.
                int id = getResources().getIdentifier(filterItem.id, "string", mContext.getPackageName());
                if (id != 0) {
                    holder.textView.setText(id);
                } else {
                    holder.textView.setText(filterItem.id);
                }
            }

            return convertView;
        }
    }

    private class FilterAdapterTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            mFilterAdapter = new FilterAdapter(mContext);
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            mFilterListView.setAdapter(mFilterAdapter);

            // An empty filter list closes the panels instead of showing an empty list.
            if (mFilterListView.getAdapter().getCount() == 0) {
                hideViews();
            } else {
                updateActionContainer(getResources().getString(R.string.filter), mFilterListView);
            }
        }
    }


    /**
     * Entity list for one booth. Icons are fetched in the constructor, which WaypointAdapterTask
     * runs in doInBackground. mBitmapData at index i holds the icon for mLnsData at index i.
     */
    class WaypointAdapter extends BaseAdapter implements ListAdapter {

        private List<LnsEntity> mLnsData;
        private List<Bitmap> mBitmapData;
        private final static int ITEM_TYPE_PRINCIPAL = 0;
        private final static int ITEM_TYPE_NOT_PRINCIPAL = 1;
        private final static int ITEM_TYPE_LNS = 2;
        private LayoutInflater mInflater;

        private WaypointAdapter(Context c, String geoId) {
            mContext = c;
            mInflater = LayoutInflater.from(c);
            mLnsData = getLnsList(geoId);
            mBitmapData = getLnsIcons(mLnsData);
        }

        @Override
        public int getCount() {
            int nb = 0;

            if (!CollectionsUtils.isEmpty(mLnsData))
                nb += mLnsData.size();

            return nb;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two row types: principal entities and all others.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // A row is principal when getPrincipal returns true; null counts as false.
            return getItem(position) instanceof LnsEntity && BooleanUtils.falseIfNull(((LnsEntity) getItem(position)).getPrincipal()) ? ITEM_TYPE_PRINCIPAL : ITEM_TYPE_NOT_PRINCIPAL;
        }

        public List<LnsEntity> getLnsList(String geoId) {
            // mLnsFieldList comes from the superclass and picks the fields the provider loads.
            return getProvider().getLnsList(mLnsFieldList, geoId);
        }

        public List<Bitmap> getLnsIcons(List<LnsEntity> lnsEntities){
            List<Bitmap> bitmapList = new ArrayList<Bitmap>();
            for (LnsEntity entity : lnsEntities) {

                Bitmap bitmap = null;
                try {
                    // Blocking 100x100 load; the same fallback order as the tour icons applies.
                    bitmap = GEPicasso
                            .with(mContext)
                            .load(entity.getIcon())
                            .resize(100, 100)
                            .get(); //blocking in background thread.
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bitmap == null) {
                    bitmap = getProvider().getModuleIcon(mContext, entity.getIdModule());
                }
                if (bitmap == null) {
                    bitmap = getProvider().getModuleIcon(mContext, mModuleId);
                }

                // The bitmap is added even when null, so icon indices stay aligned with the
                // entities.
                bitmapList.add(bitmap);
            }
            return bitmapList;
        }

        @Override
        public Object getItem(int position) {
            return mLnsData.get(position);
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);

            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = new ItemFrameLayout(mContext);
                holder.frameLayout = (ItemFrameLayout) convertView;
                holder.textView = new ItemTextView(mContext);
                holder.imageViewArrow = new ArrowImageView(mContext);
                holder.frameLayout.addView(holder.textView);
                holder.frameLayout.addView(holder.imageViewArrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (item instanceof LnsEntity) {
                holder.textView.setText(((LnsEntity) item).getTitle());

                Bitmap bitmap = mBitmapData.get(position);
                if (bitmap != null) {
                    // Icons that are white on transparent are tinted with mButtonColor; other
                    // icons are added unchanged.
                    if (BitmapUtils.isImageWhiteTransparent(bitmap)) {
                        holder.textView.addIcon(new BitmapDrawable(getResources(), bitmap), mButtonColor);
                    } else {
                        holder.textView.addIcon(new BitmapDrawable(getResources(), bitmap));
                    }
                }

                // Principal rows are drawn in bold.
                if (getItemViewType(position) == ITEM_TYPE_PRINCIPAL) {
                    holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
                }
            }


            return convertView;
        }
    }

    /**
     * Booth panel loader. geoId is saved so the start/end buttons can be bound to this booth once
     * loading ends.
     */
    private class WaypointAdapterTask extends AsyncTask<String, Void, Void> {
        String geoId;

        @Override
        protected Void doInBackground(String... params) {
            geoId = params[0];
            mAdapter = new WaypointAdapter(mContext, geoId);
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // The task can finish after the fragment has left, so views are touched only while it
            // is attached.
            if (isAdded()) {
                // An empty booth is hidden only when routing is off. With routing on, the panel
                // still opens so the start/end buttons can be reached.
                if (mAdapter.getCount() == 0 && !mHasRouting) {
                    hideViews();
                } else {
                    mEntityPlanListView.setAdapter(mAdapter);

                    updateActionContainer(getResources().getString(R.string.map_route),
                            new View[]{mEntityPlanListView, mDirectionBottomBar});

                    // The start/end buttons are rebound to this booth's id on every load.
                    mDirectionStartButton.setOnClickListener(new OnWaypointStartListener(geoId));
                    mDirectionEndButton.setOnClickListener(new OnWaypointEndListener(geoId));
                }
            }

        }
    }


    /**
     * Sets the panel's booth as the route end. mRouting is true only during the click.
     */
    class OnWaypointEndListener implements View.OnClickListener {

        private String mGeoId;

        public OnWaypointEndListener(String geoId) {
            mGeoId = geoId;
        }

        @Override
        public void onClick(View v) {
            mRouting = true;

            // The end is the panel's booth mGeoId: the tapped point when it was tapped, else the
            // booth's own point.
            endGeoId = Long.parseLong(mGeoId);
            GeoItem geoItem = getMapView().getDatabaseHelper().poiDao.getGeoItem(endGeoId);
            // For example, if booth 42 was the last one tapped, the exact tapped point is used.
            // Otherwise the booth's stored point is used, and with no geo item endPoint becomes
            // null and no route is drawn.
            endPoint = endGeoId == tapGeoId ? tapPoint : geoItem == null ? null : toVec3(new Router.Point(geoItem.x, geoItem.y, geoItem.floor));

            if (startPoint != null && endPoint != null) {
                updateRoute();

                hideViews();
                set3DMode(false);

                getMapView().moveToObjects(new long[]{startGeoId, endGeoId}, true);
                getMapView().setObjectsHighlighted(new long[]{startGeoId, endGeoId}, true);
                highlightedIds.add(startGeoId);
                highlightedIds.add(endGeoId);
            }

            // The name is trimmed, which removes the surrounding whitespace only.
            String arrival = (getProvider().getBoothNameByGeoId(getMapView(), mGeoId) + addPlanName()).trim();

            // Updates route name
            setRoutingText(mWayPointEnd, arrival);
            updateActionContainer(getResources().getString(R.string.map_route),
                    new View[]{mWayPointContent, mDirectionBottomBar});
            mRouting = false;
        }
    }

    /**
     * Mirror of the end listener for the route start.
     */
    class OnWaypointStartListener implements View.OnClickListener {

        private String mGeoId;

        public OnWaypointStartListener(String geoId) {
            mGeoId = geoId;
        }

        @Override
        public void onClick(View v) {
            mRouting = true;

            // The start is the panel's booth mGeoId: the tapped point when it was tapped, else the
            // booth's own point.
            startGeoId = Long.parseLong(mGeoId);
            GeoItem geoItem = getMapView().getDatabaseHelper().poiDao.getGeoItem(startGeoId);
            startPoint = startGeoId == tapGeoId ? tapPoint : geoItem == null ? null : toVec3(new Router.Point(geoItem.x, geoItem.y, geoItem.floor));

            if (startPoint != null && endPoint != null) {
                updateRoute();

                hideViews();
                set3DMode(false);

                getMapView().moveToObjects(new long[]{startGeoId, endGeoId}, true);
                getMapView().setObjectsHighlighted(new long[]{startGeoId, endGeoId}, true);
                highlightedIds.add(startGeoId);
                highlightedIds.add(endGeoId);
            }

            // The booth name plus plan suffix, trimmed, becomes the departure label.
            String departure = (getProvider().getBoothNameByGeoId(getMapView(), mGeoId) + addPlanName()).trim();

            // Updates route name
            setRoutingText(mWayPointStart, departure);
            updateActionContainer(getResources().getString(R.string.map_route),
                    new View[]{mWayPointContent, mDirectionBottomBar});
            mRouting = false;
        }
    }

    @Override
    public void onFilterCheckedChanged(CompoundButton buttonView, boolean isChecked, FilterItem filterItem, int position) {
        // Position 0 is taken as the bookmark row. Its state is saved to preferences with apply,
        // which writes asynchronously.
        filterItem.isShown = isChecked;
        if (position == 0 && bookmarkedIds != null) {
            mBookmarkEnabled = isChecked;
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean(SHARED_PREFERENCES_BOOKMARK_ENABLED, isChecked);
            edit.apply();
            if (isChecked) {

                // All bookmarked ids are highlighted in one call after the loop. Each id is added
                // to bookmarkedIds once and gets a group bubble when its geo item exists.
                ArrayList<String> geoIds = getProvider().getBookmarkedGeoIds();
                long[] ids = new long[geoIds.size()];
                for (int i = 0; i < geoIds.size(); i++) {
                    ids[i] = Long.parseLong(geoIds.get(i));

                    if (!bookmarkedIds.contains(Long.parseLong(geoIds.get(i)))) {
                        bookmarkedIds.add(Long.parseLong(geoIds.get(i)));
                    }

                    GeoItem geoitem = getProvider().getGeoItemByGeoId(getMapView(), geoIds.get(i));

                    if (overlayManager != null && geoitem != null) {
                        overlayManager.addGroupBubble(geoitem);
                        overlayManager.showBubblePins(OverlayContainer.KIND_GROUP);
                        overlayManager.updateBubblePins();
                    }
                }
                getMapView().setObjectsHighlighted(ids, true);
            } else {
                // Turning bookmarks off removes the group pins and clears the bookmark highlights.
                if (overlayManager != null) {
                    overlayManager.clearGroupPins();
                }
                clearBookmark();
            }
        } else {
            // Other rows show or hide their map type through the visibility delegate. The
            // CareerPopint filter passes an extra argument, and the map is invalidated so the
            // change is drawn.
            if (visibilityDelegate != null) {
                if (filterItem.id.equals(FilterItem.CareerPopint)) {
                    visibilityDelegate.setTypeHidden(filterItem.type, 55, !filterItem.isShown);
                } else {
                    visibilityDelegate.setTypeHidden(filterItem.type, !filterItem.isShown);
                }

                invalidateMap();
            }
        }
    }

    @Override
    public void onGeolocClicked() {
    }

    @Override
    public void onQRCodeClicked() {
        // The extra marks the scan as coming from this map. The result returns to onActivityResult
        // under the same request code.
        Intent intent = new Intent(getActivity(), QrCodeActivity.class);
        intent.putExtra("fromMapHD", true);
        startActivityForResult(intent, getResources().getInteger(R.integer.requestcode_qrcode_maphd));
    }

    @Override
    public void onActiveBoothClicked(boolean isStart) {
        mRouting = true;

        // Works on the last tapped booth. If that id has no geo item, only the endpoint fields
        // change and routing stays armed for the next tap.
        final long geoId = tapGeoId;

        // For example, with booth 42 last tapped and isStart true, startGeoId becomes 42 and
        // startPoint the tapped point.
        if (isStart) {
            startGeoId = tapGeoId;
            startPoint = tapPoint;

        } else {
            endGeoId = tapGeoId;
            endPoint = tapPoint;
        }

        GeoItem geoItem = getMapView().
                getDatabaseHelper().poiDao.getGeoItem(geoId);
        if (geoItem != null) {
            // With both endpoints set, the route is drawn and framed. Otherwise the camera only
            // moves to the chosen booth and highlights it.
            if (startPoint != null && endPoint != null) {
                updateRoute();
                hideViews();
                set3DMode(false);
                getMapView().moveToObjects(new long[]{startGeoId, endGeoId}, true);
                getMapView().setObjectsHighlighted(new long[]{startGeoId, endGeoId}, true);
                highlightedIds.add(startGeoId);
                highlightedIds.add(endGeoId);
            } else {
                getMapView().moveToObject(geoId, _animated);
                getMapView().setObjectHighlighted(geoId, true);
                highlightedIds.add(geoId);
            }

            String boothName = getProvider().getBoothNameByGeoId(getMapView(), geoId) + addPlanName();

            if (isStart) {
                setRoutingText(mWayPointStart, boothName);
            } else {
                setRoutingText(mWayPointEnd, boothName);
            }
            updateActionContainer(getResources().getString(R.string.map_route),
                    new View[]{mWayPointContent, mDirectionBottomBar});

            mRouting = false;
        }
    }

    @Override
    public void onClickOnMapClicked(boolean isStart) {
        // Arms routing. The next tap that hits a visible object sets the start (true) or the end
        // and then disarms routing.
        mRouting = true;
        isStartPointChoosen = isStart;
    }

    @Override
    public void onExhibitorListClicked(boolean isStart) {
        // Booth search dialog. The listener chosen here decides which endpoint the picked booth
        // fills.
        SearchHDMBoothDialog dialog = SearchHDMBoothDialog.newInstance(getMapView(), getEventID(), getModuleId(), isStart);
        dialog.setCancelable(true);
        if (isStart) {
            dialog.setOnHDMStandChooseListener(new OnStartDialogChosen());
        } else {
            dialog.setOnHDMStandChooseListener(new OnDestinationDialogChosen());
        }
        dialog.show(getFragmentManager(), "searchBoothDialog");
    }

    @Override
    public void onWayStartOpenDialogClicked() {
        // The fragment registers itself, so the choice comes back through its
        // ChooseBoothFromDialog callbacks.
        ChooseBoothFromDialog dialog = ChooseBoothFromDialog.newInstance(getEventID(), true);
        dialog.setCancelable(true);
        dialog.setOnChooseBoothFromListener(this);
        dialog.show(getFragmentManager(), "chooseBoothFromDialog");
    }

    @Override
    public void onWayEndOpenDialogClicked() {
        ChooseBoothFromDialog dialog = ChooseBoothFromDialog.newInstance(getEventID(), false);
        dialog.setCancelable(true);
        dialog.setOnChooseBoothFromListener(this);
        dialog.show(getFragmentManager(), "chooseBoothFromDialog");
    }

    @Override
    public void onResetSelectedBoothsClicked() {
        // Endpoints are cleared before clearHighlight, so its keep rule no longer spares the start
        // and end booths. clearRoute then removes the lines and the marker.
        startPoint = null;
        endPoint = null;
        mRouting = false;
        clearHighlight();
        clearRoute();
    }

    @Override
    public void onActionCloseClicked() {
    }

    @Override
    public void updateButtonsVisibility() {
        // The flags set in onMapReady decide which buttons show.
        super.updateButtonsVisibility();

        if (mHas3D) {
            mButton3D.setVisibility(View.VISIBLE);
        } else {
            mButton3D.setVisibility(View.GONE);
        }

        if (mHasManyFloor) {
            mButtonFloor.setVisibility(View.VISIBLE);
        } else {
            mButtonFloor.setVisibility(View.GONE);
        }

        if (mHasJumpToList) {
            mButtonJumpTo.setVisibility(View.VISIBLE);
        } else {
            mButtonJumpTo.setVisibility(View.GONE);
        }

        if (mHasRouting) {
            mButtonDirection.setVisibility(View.VISIBLE);
        } else {
            mButtonDirection.setVisibility(View.GONE);
        }

        if (mHasFilter) {
            mButtonFilter.setVisibility(View.VISIBLE);

            // With the filter button shown and bookmarks on, a group bubble is added for each
            // bookmarked booth that has a geo item.
            if (!CollectionsUtils.isEmpty(getProvider().getBookmarkedGeoIds())) {
                if (mBookmarkEnabled) {
                    for (String geoid : getProvider().getBookmarkedGeoIds()) {
                        GeoItem geoitem = getProvider().getGeoItemByGeoId(getMapView(), geoid);

                        if (overlayManager != null && geoitem != null) {
                            overlayManager.addGroupBubble(geoitem);
                            overlayManager.showBubblePins(OverlayContainer.KIND_GROUP);
                            overlayManager.updateBubblePins();
                        }
                    }
                }
            }
        } else {
            mButtonFilter.setVisibility(View.GONE);
        }

        updateMenuButtonVisibility();
    }

    /**
     * For example, a plan named "Hall 1" gives " (Hall 1)", and an empty or null name gives "".
     */
    private String addPlanName() {
        String planName = getProvider().getModule().getName();
        return TextUtils.isEmpty(planName) ? "" : " (" + planName + ")";
    }

/* *********************** ANIMATED VIEWS *********************** */

    private void setAnimated(boolean b) {
        li("Toggle animation: " + b);
        _animated = b;
    }

    /**
     * The button icon is updated first, then the mode is stored and both tilt angles are applied,
     * animated when _animated is set.
     */
    @Override
    protected void set3DMode(boolean b) {
        li("Set 3d mode: " + b);

        update3DButton(b);

        mMode3D = b;

        float angleTop = getAngleTop(b);
        float angleBottom = getAngleBottom(b);

        getMapView().setRotateYTop(angleTop, _animated);
        getMapView().setRotateYBottom(angleBottom, _animated);
    }

    /**
     * Returns the 3D angle when mode is true, else the 2D angle.
     */
    private static float getAngle(boolean mode, float angle3D, float angle2D) {
        return mode ? angle3D : angle2D;
    }

    private static float getAngleTop(boolean mode) {
        return getAngle(
                mode,
                ANGLE_TOP_3D,
                ANGLE_TOP_2D
        );
    }

    private static float getAngleBottom(boolean mode) {
        return getAngle(
                mode,
                ANGLE_BOTTOM_3D,
                ANGLE_BOTTOM_2D
        );
    }

    /**
     * The router takes an integer floor, while the map encodes the floor in z as floor * 10 + 1.
     * For example, z 21 gives (int) 21 / 10 = 2.
     */
    private static Router.Point toRouterPoint(MapView.Vec3 vec) {
        return new Router.Point(vec.getX(), vec.getY(), ((int) vec.getZ()) / 10);
    }

    /**
     * Inverse of toRouterPoint: floor 2 becomes z 21, and x and y are narrowed to float.
     */
    private static MapView.Vec3 toVec3(Router.Point p) {
        return new MapView.Vec3((float) p.getX(), (float) p.getY(), p.getFloor() * 10 + 1);
    }

    // Routing methods

    private void clearRoute() {
        // Removes every route line and the end marker, and resets _pointId so the next updateRoute
        // has nothing to delete.
        for (Long lineId : _lineIds) {
            getMapView().deleteLine(lineId);
        }
        _lineIds.clear();
        if (_pointId != -1) {
            getMapView().deletePoints(_pointId);
            _pointId = -1;
        }
    }

    private void clearHighlight() {
        if (highlightedIds.size() > 0 && getMapView() != null) {
            for (int i = 0; i < highlightedIds.size(); i++) {

                // Start and end booths keep their highlight while a route endpoint is set. They
                // stay in the list, so that a later reset or a replaced endpoint still clears them.
                if (!(highlightedIds.get(i) == startGeoId && startPoint != null)
                        && !(highlightedIds.get(i) == endGeoId && endPoint != null)) {
                    getMapView().setObjectHighlighted(highlightedIds.get(i), false);
                }
            }
        }
        // The loop above may have turned bookmarked booths off, so they are highlighted again
        // while bookmarks are enabled.
        if (mBookmarkEnabled) {
            long[] ids = new long[bookmarkedIds.size()];
            for (int i = 0; i < bookmarkedIds.size(); i++) {
                ids[i] = bookmarkedIds.get(i);
            }
            getMapView().setObjectsHighlighted(ids, true);
        }
    }

    /**
     * Un-highlights every bookmarked booth in one call, when the map view exists, then empties the
     * list.
     */
    private void clearBookmark() {
        if (bookmarkedIds.size() > 0) {
            long[] array = new long[bookmarkedIds.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = bookmarkedIds.get(i);
            }
            if (getMapView() != null) {
                getMapView().setObjectsHighlighted(array, false);
            }
            bookmarkedIds.clear();
        }
    }



    @Override
    protected void inflateController(ViewGroup viewGroup) {
        // Creates the control view and hands it to the superclass; the floor bar is looked up in
        // root.
        mapControlView = new MapControlView(getActivity());
        addControlView(mapControlView);

        mFloorLevelBar = (LinearLayout) root.findViewById(R.id.floor_seekbar_linearlayout);
    }

    @Override
    protected void enableMapControl() {
        mapControlView.setMapControlListener(this);

        // The control starts on the provider's default floor, or on the map's current level when
        // there is none.
        Integer defaultFloor = getProvider().getFloor();

        if (defaultFloor != null) {
            mapControlView.setDefaultViewParams(get3DMode(), getAnimationMode(), getMaxLevel(), defaultFloor);
        } else {
            mapControlView.setDefaultViewParams(get3DMode(), getAnimationMode(), getMaxLevel(), getCurrentLevel());
        }
    }

    @Override
    public void on3DStatusChanged(boolean status) {
        set3DMode(status);
    }

    @Override
    public void onAnimationStatusChanged(boolean status) {
        setAnimationMode(status);
    }

    @Override
    public void onLevelChanged(int level) {
        setLevel(level);
    }

    /**
     * Cancels the waypoint, filter, route-init and superclass data tasks that are running. A
     * cancelled AsyncTask calls onCancelled instead of onPostExecute, so its panel never opens.
     */
    @Override
    public void stopAllAsyncTasks() {
        if (mWATask != null && mWATask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mWATask.cancel(true);
        }
        if (mFilterTask != null && mFilterTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mFilterTask.cancel(true);
        }
        if (mRITask != null && mRITask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mRITask.cancel(true);
        }
        if (getDataInitTask() != null && getDataInitTask().getStatus().equals(AsyncTask.Status.RUNNING)) {
            getDataInitTask().cancel(true);
        }
        if (getInitDatabaseTask() != null && getInitDatabaseTask().getStatus().equals(AsyncTask.Status.RUNNING)) {
            getInitDatabaseTask().cancel(true);
        }
        if (getDataUpdateTask()!= null && getDataUpdateTask().getStatus().equals(AsyncTask.Status.RUNNING)) {
            getDataUpdateTask().cancel(true);
        }
    }

    /**
     * Prepares the router's data and cache paths on the UI thread, then runs Router.Init in the
     * background.
     */
    private class RouteInitTask extends AsyncTask<Void, Void, Void> {
        String cachePath;
        String dataPath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            File cacheDir = getActivity().getExternalCacheDir();
            // getExternalCacheDir returns null when external storage is unavailable, so the
            // internal cache is used instead.
            if (cacheDir == null) {
                cacheDir = getActivity().getCacheDir();
            }
            cachePath = cacheDir.getAbsolutePath();
            // The map data file is resolved to a path through the map's assets manager before the
            // background work starts.
            final String resource = ExternalStorageMapUtil.getAssertPath(mainActivity, ExternalStorageMapUtil.MAP_DATA_FILE);
            dataPath = getMapView().getAssetsManager().getResourcePath(resource);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Router.Init(dataPath, cachePath);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Marks routing ready for the whole process and closes the loading dialog.
            _sRoutingReady = true;
            _dialogLoading.dismiss();
        }
    }

    /**
     * Sets the booth chosen in the search dialog as the route start. A booth with no geo item
     * changes nothing and leaves mRouting set.
     */
    class OnStartDialogChosen implements SearchHDMBoothDialog.OnHDMBoothChooseListener {
        @Override
        public void onHDMBoothChoose(LnsEntityItem entity) {
            mRouting = true;

            final long geoId = Long.parseLong(entity.getGeoID());

            GeoItem geoItem = getMapView().
                    getDatabaseHelper().poiDao.getGeoItem(geoId);
            if (geoItem != null) {
                startPoint = toVec3(new Router.Point(geoItem.x, geoItem.y, geoItem.floor));
                startGeoId = geoId;
                if (startPoint != null && endPoint != null) {
                    updateRoute();

                    hideViews();
                    set3DMode(false);

                    getMapView().moveToObjects(new long[]{startGeoId, endGeoId}, true);
                    getMapView().setObjectsHighlighted(new long[]{startGeoId, endGeoId}, true); // Highlight PIN (current shop)
                    highlightedIds.add(startGeoId);
                    highlightedIds.add(endGeoId);
                } else {
                    getMapView().moveToObject(geoId, _animated);
                    getMapView().setObjectHighlighted(geoId, true); // Highlight PIN (current shop)
                    highlightedIds.add(geoId);
                }

                String departure = getProvider().getBoothNameByGeoId(getMapView(), geoId) + addPlanName();
                setRoutingText(mWayPointStart, departure);
                updateActionContainer(getResources().getString(R.string.map_route),
                        new View[]{mWayPointContent, mDirectionBottomBar});
                mRouting = false;
            }
        }
    }


    /**
     * Mirror of OnStartDialogChosen for the route end.
     */
    class OnDestinationDialogChosen implements SearchHDMBoothDialog.OnHDMBoothChooseListener {
        @Override
        public void onHDMBoothChoose(LnsEntityItem entity) {
            mRouting = true;

            final long geoId = Long.parseLong(entity.getGeoID());

            GeoItem geoItem = getMapView().
                    getDatabaseHelper().poiDao.getGeoItem(geoId);
            if (geoItem != null) {
                endPoint = toVec3(new Router.Point(geoItem.x, geoItem.y, geoItem.floor));
                endGeoId = geoId;
                if (startPoint != null && endPoint != null) {
                    updateRoute();

                    hideViews();
                    set3DMode(false);

                    getMapView().moveToObjects(new long[]{startGeoId, endGeoId}, true);
                    getMapView().setObjectsHighlighted(new long[]{startGeoId, endGeoId}, true); // Highlight PIN (current shop)
                    highlightedIds.add(startGeoId);
                    highlightedIds.add(endGeoId);
                } else {
                    getMapView().moveToObject(geoId, _animated);
                    getMapView().setObjectHighlighted(geoId, true); // Highlight PIN (current shop)
                    highlightedIds.add(geoId);
                }

                String arrival = getProvider().getBoothNameByGeoId(getMapView(), geoId) + addPlanName();
                setRoutingText(mWayPointEnd, arrival);

                updateActionContainer(getResources().getString(R.string.map_route),
                        new View[]{mWayPointContent, mDirectionBottomBar});

                mRouting = false;
            }
        }
    }
}
