/*
 * Shows one plan of the map module as a screen of entity titles. bindViews finds the list view and
 * looks up the plan named by the "module_key" argument, and the plan's name becomes the action bar
 * title. The background load turns the "mv_exh_ids" argument into entities, and postLoadData fills
 * a plain list with their titles. getActionBarTitle and postLoadData read the fields that
 * bindViews sets, so they need it to have run first.
 */
package com.alsadex.modules.map.viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alsadex.R;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.Plan;
import com.alsadex.modules.basic.GEBasicFragment;
import com.alsadex.providers.designproviders.moduledesignproviders.ModuleDesignProvider;
import com.alsadex.providers.moduleproviders.MapModuleProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A plan of the map module: its name as title and the entities located on it that the arguments
 * name ("mv_exh_ids").
 */
public class MapViewerFragment extends GEBasicFragment<MapModuleProvider, ModuleDesignProvider> {

    /**
     * Argument key for the string handed to the provider's getPlan to find the plan.
     */
    public static final String KEY_MODULE = "module_key";
    public static final String KEY_EXH_IDS = "mv_exh_ids";

    private ListView mListView;

    private Plan mPlan;

    public static Fragment newInstance(Bundle args) {
        MapViewerFragment fragment = new MapViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected MapModuleProvider initProvider() {
        // The provider is scoped to the event that getEventID returns.
        return new MapModuleProvider(getEventID());
    }

    @Override
    protected ModuleDesignProvider initDesignProvider() {
        // This is an anonymous subclass that overrides nothing, so every design setting comes from
        // ModuleDesignProvider itself.
        return new ModuleDesignProvider() {
        };
    }

    @Override
    public int getFragmentLayoutResource() {
        return R.layout.map_plan_viewer_fragment;
    }

    @Override
    protected void bindViews(View v) {
        super.bindViews(v);
        mListView = (ListView) v.findViewById(R.id.mapviewer_listview);
        // The plan is looked up here, with the views, so the title can be read later; it may be
        // null, and getActionBarTitle handles that.
        mPlan = getProvider().getPlan(getArguments().getString(KEY_MODULE));
    }

    @Override
    protected String getActionBarTitle() {
        // When no plan was found, the title is null.
        return mPlan != null ? mPlan.getName() : null;
    }

    @Override
    protected Object doInBackgroundLoadData() {
        String[] ids = getArguments().getStringArray(KEY_EXH_IDS);
        // A missing id array gives an empty list, so postLoadData builds an empty list view rather
        // than failing on null.
        return ids == null ? new ArrayList<LnsEntity>() : getProvider().getLnsEntities(ids);
    }

    @Override
    protected void postLoadData(Object result) {
        super.postLoadData(result);
        List<String> titles = new ArrayList<>();
        // The result is the object that doInBackgroundLoadData returned, cast back without a
        // check; the titles keep the provider's order.
        for (LnsEntity entity : (List<LnsEntity>) result) {
            titles.add(entity.getTitle());
        }
        // simple_list_item_1 shows each title as one text row.
        mListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }
}
