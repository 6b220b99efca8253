/*
 * Inflates a fixed layout as this fragment's view and adds no behaviour of its own.
 */
package com.alsadex.modules.notif;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsadex.R;

/**
 * The notification centre of the event: a titled screen.
 */
public class NotificationCenterFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.notification_center_fragment, container, false);
    }
}
