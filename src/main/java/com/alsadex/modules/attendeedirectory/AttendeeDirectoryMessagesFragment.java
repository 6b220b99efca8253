package com.alsadex.modules.attendeedirectory;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsadex.R;

/**
 * The messages of an attendee directory module: the module id comes under "args_module_id", the
 * event id under "args_event_id".
 */
public class AttendeeDirectoryMessagesFragment extends Fragment {

    public static final String ARGS_MODULE_ID = "args_module_id";
    public static final String ARGS_EVENT_ID = "args_event_id";

    /** Adds the event id to the given bundle and returns it. */
    public static Bundle buildBundle(Bundle bundle, long eventId) {
        bundle.putLong(ARGS_EVENT_ID, eventId);
        return bundle;
    }

    public static Fragment newInstance(Bundle bundle) {
        AttendeeDirectoryMessagesFragment fragment = new AttendeeDirectoryMessagesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.attendee_directory_messages_fragment, container, false);
        ((TextView) v.findViewById(R.id.textview_messages_module)).setText(getArguments().getString(ARGS_MODULE_ID));
        return v;
    }
}
