/*
 * Shows a login button for the leads module and, when it is tapped, asks the auth helper to get or
 * create an account. The fragment receives both the helper's callbacks and the activity result for
 * the helper's create-account request. A success callback or a RESULT_OK for that request both
 * lead to loginSuccess. loginSuccess queues a licence task, starts the upload service and replaces
 * this fragment with the leads fragment chosen by the dispatcher. Errors and cancellations only
 * show a short toast.
 */
package com.alsadex.modules.leads;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.auth.LeadsAuthHelper;
import com.alsadex.common.tasks.LeadsLicenceTask;
import com.alsadex.common.tasks.TasksManager;
import com.alsadex.modules.basic.GEBasicFragment;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.providers.designproviders.moduledesignproviders.LeadsModuleDesignProvider;
import com.alsadex.providers.moduleproviders.LeadsModuleProvider;
import com.alsadex.providers.moduleproviders.ModuleProvider;
import com.alsadex.services.UploadTaskService;

public class LeadsAskForLoginFragment extends GEBasicFragment<LeadsModuleProvider, LeadsModuleDesignProvider> implements View.OnClickListener, LeadsAuthHelper.Callbacks {

    private Button mLoginButton;

    public static Fragment newInstance() {
        return new LeadsAskForLoginFragment();
    }

    @Override
    public int getFragmentLayoutResource() {
        return R.layout.leads_ask_login_fragment;
    }


    @Override
    protected LeadsModuleDesignProvider initDesignProvider() {
        return LeadsModuleDesignProvider.getInstance();
    }

    @Override
    protected LeadsModuleProvider initProvider() {
        return LeadsModuleProvider.getInstance();
    }

    @Override
    protected void bindViews(View v) {
        super.bindViews(v);
        mLoginButton = (Button) v.findViewById(R.id.button_leads_login);
        mLoginButton.setOnClickListener(this);
    }


    @SuppressWarnings("unchecked")
    private void checkForAuthent() {
        // This fragment is passed as the first argument and again as the callbacks receiver;
        // results for REQUEST_CODE_CREATE_ACCOUNT come back through onActivityResult.
        LeadsAuthHelper.getOrCreateAccount(this, getActivity(), ModuleProvider.getAuthOptions(getEventID(), getEventID()), this);
    }


    @Override
    public void onGetOrCreateAccountSuccess(Account account) {
        loginSuccess();
    }

    @Override
    public void onGetOrCreateAccountError() {
        Toast.makeText(getActivity(), "ERROR", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onGetOrCreateAccountCancelled() {
        Toast.makeText(getActivity(), "CANCELLED", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result of the account selection started by the auth helper
        if (requestCode == LeadsAuthHelper.REQUEST_CODE_CREATE_ACCOUNT) {
            // Any result other than RESULT_OK, including the user backing out, counts as a
            // cancellation and shows the same toast.
            if (resultCode == Activity.RESULT_OK) {
                loginSuccess();
            } else {
                onGetOrCreateAccountCancelled();
            }
        }

        // Runs for every request code, so results for other requests still reach the base
        // fragment.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        checkForAuthent();
    }

    private void loginSuccess() {
        // The licence task for the current event goes to the shared task manager before the upload
        // service is started.
        TasksManager.getInstance().addFirstAndRemoveSame(new LeadsLicenceTask(Application.getInstance().getEventId()));
        UploadTaskService.startService(getActivity());
        // The cast expects a GEMainActivity host. Removing the last fragment first means the login
        // screen is replaced instead of staying beneath the leads fragment.
        GEMainActivity activity = (GEMainActivity) getActivity();
        activity.removeLastFragment();
        activity.addFragment(LeadsFragmentDispatcher.getFragment(LeadsFragmentDispatcher.getModuleID()), "leads");
    }
}
