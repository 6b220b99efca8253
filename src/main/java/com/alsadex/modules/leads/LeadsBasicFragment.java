/*
 * Base class for the leads module's fragments. It stores the module id in the fragment arguments
 * and builds a provider bound to the current event and that module. It caches the module, settings
 * and QR code data that the provider returns. getModuleId reads the arguments, so subclasses need
 * a bundle from buildBundle set before use. Opening a lead's details pushes a details fragment
 * onto the main activity.
 */
package com.alsadex.modules.leads;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alsadex.models.LeadsModule;
import com.alsadex.models.LeadsQRCode;
import com.alsadex.models.LeadsSettings;
import com.alsadex.modules.basic.GEBasicFragment;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.providers.designproviders.moduledesignproviders.LeadsModuleDesignProvider;
import com.alsadex.providers.moduleproviders.LeadsModuleProvider;

public abstract class LeadsBasicFragment extends GEBasicFragment<LeadsModuleProvider, LeadsModuleDesignProvider> {

    public static final String BUNDLE_MODULE_ID = "bundle_module_id";
    public static final String BUNDLE_ENCOUNTER_ID = "bundle_encounter_id";
    /**
     * This and the next two fields are loaded on first use and then reused; if the provider
     * returns null, the next call asks it again.
     */
    private LeadsModule mModule;
    private LeadsSettings mLeadsSettings;
    private LeadsQRCode mLeadsQRCode;

    public static Bundle buildBundle(String moduleId) {
        Bundle b = new Bundle();
        b.putString(BUNDLE_MODULE_ID, moduleId);
        return b;
    }

    public static Bundle buildBundle(String moduleId, String encounterId) {
        Bundle b = new Bundle();
        b.putString(BUNDLE_MODULE_ID, moduleId);
        b.putString(BUNDLE_ENCOUNTER_ID, encounterId);
        return b;
    }

    protected LeadsModule getModule() {
        if (mModule == null) {
            mModule = getProvider().getModule();
        }
        return mModule;
    }

    protected LeadsSettings getLeadsSettings() {
        if (mLeadsSettings == null) {
            mLeadsSettings = getProvider().getLeadsSettings();
        }
        return mLeadsSettings;
    }

    protected LeadsQRCode getLeadsQRCode() {
        if (mLeadsQRCode == null) {
            mLeadsQRCode = getProvider().getLeadsQRCode();
        }
        return mLeadsQRCode;
    }

    protected String getModuleId() {
        // Throws if the fragment has no arguments, and returns null if the bundle lacks the key.
        return getArguments().getString(BUNDLE_MODULE_ID);
    }

    @Override
    public LeadsModuleDesignProvider initDesignProvider() {
        return LeadsModuleDesignProvider.getInstance();
    }

    @Override
    public LeadsModuleProvider initProvider() {
        // Builds a provider bound to this event and module instead of taking a shared instance,
        // unlike the design provider.
        return new LeadsModuleProvider(getEventID(), getModuleId());
    }

    @Override
    protected String getActionBarTitle() {
        // Looks the module up by id instead of using the cached getModule result.
        return getProvider().getModule(getModuleId()).getName();
    }

    public void goToLeadsDetails(String encounterId) {
        Fragment fragment = LeadsLeadsDetailsFragment.newInstance(getModuleId(), encounterId);
        ((GEMainActivity)getActivity()).addFragment(fragment, "fragment_lead_details");
    }

}
