package com.alsadex.modules.leads;

import android.support.v4.app.Fragment;

import com.alsadex.Application;
import com.alsadex.auth.LeadsAuthHelper;

/**
 * Chooses the leads screen: the login screen while the event has no leads account, else the leads
 * home. It keeps the module id it was last asked for, which the login screen hands back after a
 * login.
 */
public class LeadsFragmentDispatcher {

    private static String sModuleId;

    public static String getModuleID() {
        return sModuleId;
    }

    public static Fragment getFragment(String moduleId) {
        sModuleId = moduleId;
        Application app = Application.getInstance();
        if (LeadsAuthHelper.getCurrentAccountOrNull(app, app.getEventId()) == null) {
            return LeadsAskForLoginFragment.newInstance();
        }
        return LeadsModuleFragment.newInstance(moduleId);
    }
}
