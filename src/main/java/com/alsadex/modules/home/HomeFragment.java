/*
 * Shows the home screen as a GEBasicFragment whose layout and views come from a ClassicDesign
 * built in onAttach. onCreateView asks the design for the layout id, then for its views, then
 * hands it the button lists from HomeProvider. The design reports clicks through onHomeButtonClick
 * or onHomeTopButtonClick. Both go through openModule, which maps a module key to a screen and
 * pushes that screen on GEMainActivity's back stack.
 */
package com.alsadex.modules.home;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.alsadex.models.HomeButton;
import com.alsadex.models.HomeTopButton;
import com.alsadex.mappers.v4.modules.LeadsV4Parser;
import com.alsadex.modules.basic.GEBasicFragment;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.modules.home.designs.BlurryTopBarHomeDesign;
import com.alsadex.modules.home.designs.dashboarddesign.ClassicDesign;
import com.alsadex.modules.leads.LeadsFragmentDispatcher;
import com.alsadex.modules.lns.list.LnsListFragment;
import com.alsadex.modules.maphdm.viewer.MapHDMViewerFragment;
import com.alsadex.modules.myvisit.MyVisitFragment;
import com.alsadex.modules.notif.NotificationCenterDispatcher;
import com.alsadex.providers.HomeProvider;
import com.alsadex.providers.designproviders.moduledesignproviders.HomeDesignProvider;

/**
 * The home: ClassicDesign draws the current event's home buttons, and a button opens its module.
 */
public class HomeFragment extends GEBasicFragment<HomeProvider, HomeDesignProvider> implements BlurryTopBarHomeDesign.Callbacks {

    private BlurryTopBarHomeDesign mDesign;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The design must exist before onCreateView calls getFragmentLayoutResource and bindViews.
        // onAttach runs earlier in the lifecycle, and each attach makes a new design for the new
        // context.
        mDesign = new ClassicDesign(context);
        mDesign.setCallbacks(this);
    }

    @Override
    protected HomeProvider initProvider() {
        return HomeProvider.getInstance();
    }

    @Override
    protected HomeDesignProvider initDesignProvider() {
        return HomeDesignProvider.getInstance();
    }

    @Override
    public int getFragmentLayoutResource() {
        return mDesign.getLayoutResourceId();
    }

    @Override
    protected void bindViews(View v) {
        super.bindViews(v);
        mDesign.setupViews(v);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The fragment itself is passed so the design can reach it; the buttons come from the
        // shared HomeProvider instance.
        mDesign.setHomeButtons(getProvider().getHomeButtons(), this);
        mDesign.setHomeTopButtons(getProvider().getHomeTopButtons());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the design can redo its views; the base design does nothing with it.
        mDesign.onConfigurationChanged(newConfig);
    }

    @Override
    public void onHomeButtonClick(HomeButton button) {
        openModule(button.getModule(), button.getModuleId());
    }

    @Override
    public void onHomeTopButtonClick(HomeTopButton button) {
        openModule(button.getModule(), button.getModuleId());
    }

    /** Opens a module's screen above the home; a module this app does not have does nothing. */
    private void openModule(String module, String moduleId) {
        // For most modules the case label is also the back-stack tag, but the leads screen is
        // always tagged "leads", whatever LeadsV4Parser.KEY holds.
        switch (module) {
            case "notif":
                ((GEMainActivity) getActivity()).addFragment(NotificationCenterDispatcher.getFragment(getEventID()), module);
                break;
            case LeadsV4Parser.KEY:
                ((GEMainActivity) getActivity()).addFragment(LeadsFragmentDispatcher.getFragment(moduleId), "leads");
                break;
            case "hdmmap":
                // The map screen gets the module id through the bundle under
                // "key_dispatch_module_id" rather than as a parameter.
                Bundle args = new Bundle();
                args.putString("key_dispatch_module_id", moduleId);
                ((GEMainActivity) getActivity()).addFragment(MapHDMViewerFragment.newInstance(args), module);
                break;
            case "visit":
                ((GEMainActivity) getActivity()).addFragment(new MyVisitFragment(), module);
                break;
            case "lns": // LnsModuleProvider.menuId()
                ((GEMainActivity) getActivity()).addFragment(LnsListFragment.newInstance(moduleId, null, false, false), module);
                break;
            default:
                break;
        }
    }
}
