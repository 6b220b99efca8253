/*
 * Shows one LNS entity, built from its arguments alone. getEntity reloads the entity from the
 * event's DAO session on each call, using the stored event id and entity id. onCreateView builds
 * the view in code and sets the activity title from the entity. It then passes the entity's texts
 * to a padded SubtitableTextView.
 */
package com.alsadex.modules.lns;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsadex.Application;
import com.alsadex.common.ui.views.textviews.SubtitableTextView;
import com.alsadex.models.LnsEntity;

/** The screen of one LNS entity: its title and descriptions. */
public class LnsEntityFragment extends Fragment {

    private static final String KEY_EVENT_ID = "key_event_id";
    private static final String KEY_ENTITY_ID = "key_entity_id";

    public static LnsEntityFragment newInstance(long eventId, String entityId) {
        LnsEntityFragment fragment = new LnsEntityFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_EVENT_ID, eventId);
        args.putString(KEY_ENTITY_ID, entityId);
        fragment.setArguments(args);
        return fragment;
    }

    public LnsEntity getEntity() {
        // Not cached; each call goes to the DAO again.
        return Application.getInstance().getDaoSession(getArguments().getLong(KEY_EVENT_ID)).getLnsEntityDao()
                .load(getArguments().getString(KEY_ENTITY_ID));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LnsEntity entity = getEntity();
        SubtitableTextView view = new SubtitableTextView(getActivity(), null);
        // Converts 16 dp to pixels; for example, density 2.0 gives 32 px and density 1.5 gives 24
        // px.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        getActivity().setTitle(entity.getTitle());
        // Texts are added in order and description2 is read only after description is present. An
        // entity with an empty description but a set description2 therefore shows its title alone.
        if (TextUtils.isEmpty(entity.getDescription())) {
            view.setTexts(entity.getTitle());
        } else if (TextUtils.isEmpty(entity.getDescription2())) {
            view.setTexts(entity.getTitle(), entity.getDescription());
        } else {
            view.setTexts(entity.getTitle(), entity.getDescription(), entity.getDescription2());
        }
        return view;
    }
}
