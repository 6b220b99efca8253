/*
 * Lays out the classic home dashboard's buttons as pages of grids in a ViewPager, with a circle
 * indicator that appears only when there is more than one page. setupViews must run before
 * setHomeButtons or a configuration change, because the pages are built into the pager and
 * indicator it looks up. The button list is kept so that a configuration change rebuilds the pages
 * from it. Taps on grid cells and top buttons are passed to the design's callbacks when any are
 * set.
 */
package com.alsadex.modules.home.designs.dashboarddesign;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alsadex.R;
import com.alsadex.common.adapters.HomeButtonsAdapter;
import com.alsadex.libs.viewpagerindicator.CirclePageIndicator;
import com.alsadex.models.HomeButton;
import com.alsadex.models.HomeTopButton;
import com.alsadex.modules.basic.GEBasicFragment;
import com.alsadex.modules.home.designs.BlurryTopBarHomeDesign;
import com.alsadex.providers.designproviders.moduledesignproviders.HomeDesignProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClassicDesign extends BlurryTopBarHomeDesign implements AdapterView.OnItemClickListener {

    private HomeButtonsAdapter mAdapter;
    /**
     * The last list given to initButtons, kept so onConfigurationChanged can rebuild the pages;
     * null until the first call.
     */
    private List<HomeButton> mHomeButtonList;
    private ViewPager mViewPager;
    private CirclePageIndicator mCirclePageIndicator;

    public ClassicDesign(Context context) {
        super(context);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.home_classic_design;
    }

    @Override
    public void setupViews(View parent) {
        super.setupViews(parent);
        mViewPager = (ViewPager) parent.findViewById(R.id.viewpager);
        mCirclePageIndicator = (CirclePageIndicator) parent.findViewById(R.id.viewflow_indicator_home_event);
    }

    @Override
    public void setHomeButtons(List<HomeButton> homeButtonList, GEBasicFragment fragment) {
        initButtons(homeButtonList);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds only when a non-empty list was set before. The page size is read again from a
        // resource integer, which can be configuration-specific.
        if (mHomeButtonList != null && !mHomeButtonList.isEmpty()) {
            initButtons(mHomeButtonList);
        }
    }

    /**
     * Splits the list into pages of nIcons * nLines buttons, inflates one grid per page and sets
     * them as the pager's pages. The list is stored even when no context is available, but then no
     * views are built.
     */
    private void initButtons(List<HomeButton> homeButtonList) {
        mHomeButtonList = homeButtonList;
        Context context = getContext();
        if (context != null) {
            HomeDesignProvider design = HomeDesignProvider.getInstance();

            int nLines = design.getHomeButtonsNbLines();
            int nIcons = context.getResources().getInteger(R.integer.home_nb_buttons);
            int i = 0, oldPage = -1;
            List<List<HomeButton>> gridLists = new ArrayList<>();

            if (homeButtonList != null && homeButtonList.size() > 0) {
                for (HomeButton but : homeButtonList) {
                    // Dividing twice gives floor(i / (nIcons * nLines)), so neither value may be
                    // zero. For example, with 4 icons and 2 lines, buttons 0 to 7 go to page 0 and
                    // button 8 opens page 1. Because pages fill in order, each new page index is
                    // one more than the last, so gridLists.get(newPage) exists right after the
                    // add.
                    int newPage = i / nIcons / nLines;
                    if (newPage > oldPage) {
                        gridLists.add(new ArrayList<HomeButton>());
                        oldPage = newPage;
                    }
                    gridLists.get(newPage).add(but);
                    i++;
                }
            }

            // Each page's list is copied into an array before it is handed to the grid's adapter.
            List<HomeButton[]> gridArrays = new ArrayList<>();
            for (List<HomeButton> list : gridLists) {
                gridArrays.add(list.toArray(new HomeButton[list.size()]));
            }

            Iterator<HomeButton[]> it = gridArrays.iterator();
            List<View> layoutsList = new ArrayList<>();
            LayoutInflater inflater = LayoutInflater.from(context);
            while (it.hasNext()) {
                HomeButton[] list = it.next();
                // Inflated against the pager so it gets the pager's layout parameters, but not
                // attached to it.
                View gridcontainer = inflater.inflate(R.layout.home_event_dashboard_grid, mViewPager, false);
                GridView grid = (GridView) gridcontainer.findViewById(R.id.gridview_home_event_dashboard);
                // Every page grid reports taps to onItemClick, which reads the tapped button from
                // that grid's own adapter.
                grid.setOnItemClickListener(this);
                grid.setAdapter(new DashboardAdapter(context, list, design.getHomeButtonsTxtColor()));
                layoutsList.add(gridcontainer);
            }

            mAdapter = new HomeButtonsAdapter(layoutsList.toArray(new View[layoutsList.size()]));
            // A new adapter replaces any earlier one, so a rebuild drops the old page views.
            mViewPager.setAdapter(mAdapter);

            // An empty list gives zero pages, and a list that fits on one page gives one; in both
            // cases the indicator is hidden.
            if (mAdapter.getCount() <= 1) {
                mCirclePageIndicator.setVisibility(View.GONE);
            } else {
                mCirclePageIndicator.setVisibility(View.VISIBLE);
                mCirclePageIndicator.setColors(design.getCircleFlowIndicatorFillColor(), design.getCircleFlowIndicatorStrokeColor());
                mCirclePageIndicator.setViewPager(mViewPager);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The button comes from the tapped grid's adapter, so position counts within that page,
        // not within the whole list.
        HomeButton b = (HomeButton) parent.getAdapter().getItem(position);
        if (b != null && getCallbacks() != null) {
            getCallbacks().onHomeButtonClick(b);
        }
    }

    @Override
    public void onButtonClicked(HomeTopButton button) {
        if (button != null && getCallbacks() != null) {
            getCallbacks().onHomeTopButtonClick(button);
        }
    }
}
