/*
 * A base screen: subclasses supply a layout, a data provider and a design provider, and override
 * hooks. onCreateView runs the hooks in a fixed order: bindViews on the inflated view, then
 * initViews, then an AsyncTask. The task calls doInBackgroundLoadData on a worker thread and
 * passes its result to postLoadData on the main thread, but only while the fragment is still
 * added. onStart registers on the event bus only when the class has a public method whose name
 * starts with onEvent, and onResume sets the activity title.
 */
package com.alsadex.modules.basic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.libs.eventbus.de.greenrobot.event.EventBus;

import java.lang.reflect.Method;

/**
 * Base of the app's screens. P is the module provider (data) and D the design provider (colours),
 * both created on first use. Each view creation inflates the layout, runs bindViews then initViews
 * and starts the background load: doInBackgroundLoadData off the UI thread, then postLoadData on it.
 */
public abstract class GEBasicFragment<P, D> extends Fragment {

    private P mProvider;
    private D mDesignProvider;

    protected abstract P initProvider();

    protected abstract D initDesignProvider();

    public abstract int getFragmentLayoutResource();

    public P getProvider() {
        // Lazy: the first call creates the provider and later calls return the same instance. If
        // initProvider returns null, the next call tries again.
        if (mProvider == null) {
            mProvider = initProvider();
        }
        return mProvider;
    }

    public D getDesignProvider() {
        if (mDesignProvider == null) {
            mDesignProvider = initDesignProvider();
        }
        return mDesignProvider;
    }

    public long getEventID() {
        return Application.getInstance().getEventId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(getGERetainInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getFragmentLayoutResource(), container, false);
        bindViews(v);
        initViews();
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return doInBackgroundLoadData();
            }

            @Override
            protected void onPostExecute(Object result) {
                // The task can finish after the fragment has been removed; without this check
                // postLoadData would touch a screen that no longer has an activity.
                if (isAdded()) {
                    postLoadData(result);
                }
            }
        }.execute();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (hasEventMethods()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        String title = getActionBarTitle();
        // A null title falls back to the app name, so each screen replaces the title left by the
        // previous one.
        getActivity().setTitle(title != null ? title : getString(R.string.app_name));
    }

    protected void bindViews(View v) {
    }

    protected void initViews() {
    }

    /**
     * Runs off the main thread; its return value, null by default, goes unchanged to postLoadData.
     */
    protected Object doInBackgroundLoadData() {
        return null;
    }

    protected void postLoadData(Object result) {
    }

    /** Whether the fragment is kept across configuration changes; screens that need it say so. */
    protected boolean getGERetainInstance() {
        return false;
    }

    protected String getActionBarTitle() {
        return null;
    }

    public AdapterView getCurrentListView() {
        return null;
    }

    protected void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    protected void closeKeyboard() {
        View view = getActivity().getCurrentFocus();
        // The keyboard is hidden only when some view has focus; with none there is no window token
        // to pass.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The bus refuses subscribers without onEvent methods, so only those register. */
    private boolean hasEventMethods() {
        // getMethods lists public methods, inherited ones included, so a public onEvent method
        // declared in a superclass also counts.
        for (Method method : getClass().getMethods()) {
            if (method.getName().startsWith("onEvent")) {
                return true;
            }
        }
        return false;
    }
}
