package com.alsadex.modules.basic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.alsadex.R;
import com.alsadex.common.actions.GeoIdTourAction;
import com.alsadex.common.busevents.fragmentoperations.OnAddNewFragmentEvent;
import com.alsadex.libs.eventbus.de.greenrobot.event.EventBus;
import com.alsadex.modules.home.HomeFragment;
import com.alsadex.modules.maphdm.viewer.MapHDMViewerFragment;

/**
 * The launcher. It shows the home and hosts every screen as a fragment; screens are pushed on the
 * back stack, so Back returns to the previous one.
 */
public class GEMainActivity extends GEBaseActivity {

    @Override
    protected void internalOnCreate(Bundle savedInstanceState) {
        super.internalOnCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new HomeFragment(), "home").commit();
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void addFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, tag).addToBackStack(tag).commit();
    }

    public void removeLastFragment() {
        getSupportFragmentManager().popBackStack();
    }

    /** Goes back to the home first, so the fragment is one step above it. */
    public void addFragmentToFirstLevel(Fragment fragment, String tag) {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        addFragment(fragment, tag);
    }

    public void onEventMainThread(OnAddNewFragmentEvent event) {
        addFragment(event.getFragment(), event.getTag());
    }

    /** Opens the HD map module of the event's extras as a tour of the geo ids. */
    public void onEventMainThread(GeoIdTourAction.LaunchHDMMapTourEvent event) {
        addFragment(MapHDMViewerFragment.newInstance(event.getExtras(), event.getGeoIds(), true), "hdmmap");
    }
}
