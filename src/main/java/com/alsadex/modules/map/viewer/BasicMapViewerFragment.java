/*
 * Supplies the map screen's control buttons, its action panel and its list-row views to a subclass
 * that owns the map itself. The subclass sets root from map_viewer_fragment, adds the surface with
 * addSurfaceView and calls bindViews(root). After that, onCreateView runs initViews, setDesign and
 * setListeners in that order. Every click is forwarded to the MapListeners set through
 * setMapListeners. The subclass sets the mHas flags and mButtonColor before onCreateView, and
 * later opens the panel with updateActionContainer.
 */
package com.alsadex.modules.map.viewer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.alsadex.R;
import com.alsadex.modules.basic.GEBasicFragment;
import com.alsadex.modules.maphdm.map.datamanager.model.FilterItem;
import com.alsadex.modules.maphdm.views.MapControlView;
import com.alsadex.providers.designproviders.moduledesignproviders.ModuleDesignProvider;
import com.alsadex.providers.moduleproviders.ModuleProvider;
import com.alsadex.utils.ColorUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The map screen: the map surface, a column of control buttons (3D, floors, areas, route,
 * filter, tour) behind a menu button, and one action panel at the bottom showing, under a
 * title, the views a control asks for (booth list, route ends, areas, filters, floors, tour).
 * The subclass inflates root, adds the surface and binds the views itself, then calls
 * onCreateView, which only finishes the setup.
 */
public abstract class BasicMapViewerFragment<P extends ModuleProvider, D extends ModuleDesignProvider>
        extends GEBasicFragment<P, D> {

    /**
     * Static, so it is shared by every instance of every subclass; the base class only declares
     * it.
     */
    protected static String mModuleId;

    protected ViewGroup root;
    protected Bundle mBundle;
    protected Context mContext;
    /**
     * Applied by setDesign to the button texts, the title and the 3D icon. If it is still 0 at
     * that time, those are drawn in fully transparent ARGB.
     */
    protected int mButtonColor;

    protected View mButtonMenu;
    protected View mButtonsPanel;
    protected ImageView mButton3D;
    protected View mButtonFloor;
    protected View mButtonJumpTo;
    protected View mButtonDirection;
    protected View mButtonFilter;
    protected View mButtonTour;

    protected View mActionContainer;
    protected TextView mActionTitle;
    protected View mActionClose;
    protected LinearLayout mActionContent;
    protected MapControlView mapControlView;
    protected ListView mEntityPlanListView;
    protected ListView mJumpToListView;
    protected ListView mFilterListView;
    protected View mWayPointContent;
    protected TextView mWayPointStart;
    protected TextView mWayPointEnd;
    protected View mDirectionBottomBar;
    protected View mDirectionStartButton;
    protected View mDirectionEndButton;
    protected View mDirectionResetButton;
    protected View mTourContent;
    protected ImageView mButtonTourPrev;
    protected ImageView mButtonTourNext;
    protected ViewGroup mTourFrameLayoutContainer;
    protected HorizontalScrollView mTourHSVWaypointList;
    protected LinearLayout mTourWaypointList;
    protected LinearLayout mFloorLevelBar;

    /** The map is drawn in 3D, so the 3D button is offered. */
    protected boolean mHas3D = true;
    /**
     * These capability flags are false until the subclass sets them. initViews and
     * updateButtonsVisibility read them.
     */
    protected boolean mHasManyFloor;
    protected boolean mHasFilter;
    protected boolean mHasRouting;
    protected boolean mHasJumpToList;
    protected boolean mHasTour;

    /**
     * Null until setMapListeners is called. Each click handler reads it only when clicked, so it
     * has to be set before the user touches a control.
     */
    private MapListeners mMapListeners;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public int getFragmentLayoutResource() {
        return R.layout.map_viewer_fragment;
    }

    /** Inflates the map surface layout into root. */
    protected void addSurfaceView(int layoutRes) {
        // Requires root to be set and to contain map_surface_container. Attaching with true adds
        // the surface directly to that container.
        ViewGroup surfaceContainer = (ViewGroup) root.findViewById(R.id.map_surface_container);
        LayoutInflater.from(getActivity()).inflate(layoutRes, surfaceContainer, true);
    }

    /**
     * root is already inflated, holds the surface and is bound (container is root itself), so
     * this neither inflates nor binds again: it sets the views up and returns root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Does not call super.onCreateView, so the base fragment does not inflate or bind again.
        // The order matters: initViews reads the flags, setDesign colours the views it showed, and
        // setListeners attaches the clicks last.
        initViews();
        setDesign();
        setListeners();
        return root;
    }

    @Override
    public void bindViews(View v) {
        // super.bindViews binds the base fragment's own views before the map views are looked up
        // in the same tree.
        super.bindViews(v);
        mButtonMenu = v.findViewById(R.id.map_button_menu);
        mButtonsPanel = v.findViewById(R.id.map_buttons_panel);
        mButton3D = (ImageView) v.findViewById(R.id.map_button_3d);
        mButtonFloor = v.findViewById(R.id.map_button_floor);
        mButtonJumpTo = v.findViewById(R.id.map_button_jumpto);
        mButtonDirection = v.findViewById(R.id.map_button_direction);
        mButtonFilter = v.findViewById(R.id.map_button_filter);
        mButtonTour = v.findViewById(R.id.map_button_tour);
        mActionContainer = v.findViewById(R.id.map_action_container);
        mActionTitle = (TextView) v.findViewById(R.id.map_action_title);
        mActionClose = v.findViewById(R.id.map_action_close);
        mActionContent = (LinearLayout) v.findViewById(R.id.linearlayout_map_action_content);
        mEntityPlanListView = (ListView) v.findViewById(R.id.map_entity_plan_listview);
        mJumpToListView = (ListView) v.findViewById(R.id.map_jumpto_listview);
        mFilterListView = (ListView) v.findViewById(R.id.map_filter_listview);
        mWayPointContent = v.findViewById(R.id.map_waypoint_content);
        mWayPointStart = (TextView) v.findViewById(R.id.map_waypoint_start);
        mWayPointEnd = (TextView) v.findViewById(R.id.map_waypoint_end);
        mDirectionBottomBar = v.findViewById(R.id.map_direction_bottom_bar);
        mDirectionStartButton = v.findViewById(R.id.map_direction_start);
        mDirectionEndButton = v.findViewById(R.id.map_direction_end);
        mDirectionResetButton = v.findViewById(R.id.map_direction_reset);
        mTourContent = v.findViewById(R.id.map_tour_content);
        mButtonTourPrev = (ImageView) v.findViewById(R.id.map_tour_prev);
        mButtonTourNext = (ImageView) v.findViewById(R.id.map_tour_next);
        mTourFrameLayoutContainer = (ViewGroup) v.findViewById(R.id.map_tour_container);
    }

    @Override
    public void initViews() {
        super.initViews();
        // The menu is hidden only when all five flags are false. mHas3D is not part of this test.
        if (!mHasManyFloor && !mHasFilter && !mHasRouting && !mHasJumpToList && !mHasTour) {
            // Nothing is known of the map before it is ready: the menu waits for it.
            mButtonMenu.setVisibility(View.GONE);
        }
        // Only the tour button is updated here; the other buttons keep their layout visibility.
        updateButtonsVisibility();
    }

    public void setDesign() {
        // Each of these five buttons is cast to TextView, so the layout must declare them as
        // TextView or a subclass of it.
        for (View button : new View[]{mButtonFloor, mButtonJumpTo, mButtonDirection, mButtonFilter, mButtonTour}) {
            ((TextView) button).setTextColor(mButtonColor);
        }
        mActionTitle.setTextColor(mButtonColor);
        // The 3D button is an image, so its drawable is tinted instead of its text.
        ColorUtils.setColorToDrawable(mButton3D.getDrawable(), mButtonColor);
    }

    public void setListeners() {
        mButtonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the button column each time the menu is pressed.
                mButtonsPanel.setVisibility(mButtonsPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        mButton3D.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapListeners.on3DClicked();
            }
        });
        mButtonFloor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapListeners.onFloorLevelClicked();
            }
        });
        mButtonJumpTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapListeners.onJumpToClicked();
            }
        });
        mButtonDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapListeners.onDirectionClicked();
            }
        });
        mButtonFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapListeners.onFilterClicked();
            }
        });
        mButtonTour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapListeners.onTourClicked();
            }
        });
        mWayPointStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapListeners.onWayStartOpenDialogClicked();
            }
        });
        mWayPointEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapListeners.onWayEndOpenDialogClicked();
            }
        });
        mDirectionResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapListeners.onResetSelectedBoothsClicked();
            }
        });
        mActionClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is hidden before the listener is told, so the listener sees it already
                // closed.
                hideViews();
                mMapListeners.onActionCloseClicked();
            }
        });
        // Only the entity plan and jump-to lists get item handlers here. Filter rows report
        // through ItemSwitch instead.
        mEntityPlanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mMapListeners.onWaypointAdapterClicked(parent, view, position, id);
            }
        });
        mJumpToListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mMapListeners.onJumpToAdapterClicked(parent, view, position, id);
            }
        });
    }

    public void setMapListeners(MapListeners listeners) {
        mMapListeners = listeners;
    }

    /** Closes the action panel. */
    public void hideViews() {
        mActionContainer.setVisibility(View.GONE);
    }

    public void updateActionContainer(String title, View content) {
        // Wraps the single view so both overloads share one path.
        updateActionContainer(title, new View[]{content});
    }

    /** Opens the action panel under title, showing only the given views of its content. */
    public void updateActionContainer(String title, View[] contents) {
        // Each child of the content is shown only if it is in contents; every other child is
        // hidden. For example, with children [booth list, waypoints, tour] and contents
        // [waypoints], only the waypoints stay visible. A passed view that is not a child is left
        // untouched.
        List<View> shown = Arrays.asList(contents);
        for (int i = 0; i < mActionContent.getChildCount(); i++) {
            View child = mActionContent.getChildAt(i);
            child.setVisibility(shown.contains(child) ? View.VISIBLE : View.GONE);
        }
        mActionTitle.setText(title);
        mActionContainer.setVisibility(View.VISIBLE);
    }

    public void setRoutingText(TextView wayPoint, String text) {
        wayPoint.setText(text);
    }

    public void showHideMenuButton(boolean show) {
        mButtonMenu.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void updateButtonsVisibility() {
        // Only the tour button follows its flag here.
        mButtonTour.setVisibility(mHasTour ? View.VISIBLE : View.GONE);
    }

    /** The menu button is offered only while one of the control buttons is. */
    public void updateMenuButtonVisibility() {
        // For example, if 3D is visible and the rest are gone, the menu stays. This method can
        // only hide the menu; showHideMenuButton shows it again.
        boolean any = false;
        for (View button : new View[]{mButton3D, mButtonFloor, mButtonJumpTo, mButtonDirection, mButtonFilter, mButtonTour}) {
            any |= button.getVisibility() == View.VISIBLE;
        }
        if (!any) {
            mButtonMenu.setVisibility(View.GONE);
        }
    }

    public void stopAllAsyncTasks() {
    }

    /** The base runs no task of its own; a subclass cancels the ones it keeps. */
    public void cancelAllTasks() {
    }

    public interface MapListeners {
        void onWaypointAdapterClicked(AdapterView<?> l, View v, int position, long id);

        void on3DClicked();

        void onFloorLevelClicked();

        void onJumpToClicked();

        void onJumpToAdapterClicked(AdapterView<?> l, View v, int position, long id);

        void onMapChangeAdapterClicked(AdapterView<?> l, View v, int position, long id);

        void onDirectionClicked();

        void onFilterClicked();

        void onPOISClicked();

        void onTourClicked();

        void onFilterCheckedChanged(CompoundButton buttonView, boolean isChecked, FilterItem filterItem, int position);

        void onWayStartOpenDialogClicked();

        void onWayEndOpenDialogClicked();

        void onResetSelectedBoothsClicked();

        void onActionCloseClicked();
    }

    // ---------------------------------------------------------------- list rows

    public class ViewHolder {
        public ItemFrameLayout frameLayout;
        public ItemTextView textView;
        public ItemSwitch itemSwitch;
        public ArrowImageView imageViewArrow;
    }

    public static class ItemFrameLayout extends FrameLayout {
        public ItemFrameLayout(Context context) {
            super(context);
            // The same dimension is applied as padding on all four sides.
            int padding = getResources().getDimensionPixelSize(R.dimen.map_row_padding);
            setPadding(padding, padding, padding, padding);
        }
    }

    public static class ItemTextView extends TextView {
        public ItemTextView(Context context) {
            super(context);
            // Fills the row's width and is centred vertically within the FrameLayout.
            setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
            setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.map_row_padding));
            setGravity(Gravity.CENTER_VERTICAL);
        }

        /** Shows icon before the text, replacing any previous one. */
        public void addIcon(Drawable icon) {
            // setCompoundDrawables draws using the drawable's bounds, so they are set first. A
            // map_row_icon_size of 24 px gives a 24 by 24 icon whatever the image's own size.
            int size = getResources().getDimensionPixelSize(R.dimen.map_row_icon_size);
            icon.setBounds(0, 0, size, size);
            setCompoundDrawables(icon, null, null, null);
        }

        public void addIcon(Drawable icon, int color) {
            // The icon is coloured through ColorUtils before it is sized and attached.
            ColorUtils.setColorToDrawable(icon, color);
            addIcon(icon);
        }
    }

    /** A filter row's switch; a change by the user goes to the map listeners. */
    public class ItemSwitch extends Switch {
        /**
         * Kept from construction so every change reports the same filter item and row position.
         */
        private final FilterItem mFilterItem;
        private final int mPosition;

        /**
         * ItemSwitch is an inner class, not static, so it can reach the fragment's mMapListeners;
         * it must be created from a fragment instance.
         */
        public ItemSwitch(Context context, FilterItem filterItem, int position) {
            super(context);
            mFilterItem = filterItem;
            mPosition = position;
            setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        }

        /** Listens from here so that the initial state set while the row is built is not a change. */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Each attach sets a new listener, replacing the previous one.
            setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mMapListeners.onFilterCheckedChanged(buttonView, isChecked, mFilterItem, mPosition);
                }
            });
        }
    }

    public static class ArrowImageView extends ImageView {
        public ArrowImageView(Context context) {
            super(context);
            // The arrow is pinned to the end of the row and centred vertically, matching
            // ItemSwitch's placement.
            setImageResource(R.drawable.ic_map_row_arrow);
            setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        }
    }
}
