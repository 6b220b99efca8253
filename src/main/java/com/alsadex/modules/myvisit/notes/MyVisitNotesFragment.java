/*
 * Loads every written note of the event, then lists the notes with a custom ArrayAdapter. That
 * adapter puts each note's entity title above the note text, looking the entity up as each row is
 * bound.
 */
package com.alsadex.modules.myvisit.notes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.common.ui.views.textviews.SubtitableTextView;
import com.alsadex.dao.DaoSession;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.MvLnsWrittenNote;
import com.alsadex.modules.basic.GEBasicFragment;
import com.alsadex.providers.designproviders.moduledesignproviders.MyVisitModuleDesignProvider;
import com.alsadex.providers.moduleproviders.MyVisitModuleProvider;

import java.util.List;

/** The notes written in My Visit for the event, each under the title of its entity. */
public class MyVisitNotesFragment extends GEBasicFragment<MyVisitModuleProvider, MyVisitModuleDesignProvider> {

    private ListView mListView;

    @Override
    protected MyVisitModuleProvider initProvider() {
        return MyVisitModuleProvider.getInstance();
    }

    @Override
    protected MyVisitModuleDesignProvider initDesignProvider() {
        return MyVisitModuleDesignProvider.getInstance();
    }

    @Override
    public int getFragmentLayoutResource() {
        return R.layout.myvisit_notes_fragment;
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.notes);
    }

    @Override
    protected void bindViews(View v) {
        super.bindViews(v);
        mListView = (ListView) v.findViewById(R.id.notes_listview);
        // The list shows the layout's android.R.id.empty view while the adapter has no notes.
        mListView.setEmptyView(v.findViewById(android.R.id.empty));
    }

    @Override
    protected Object doInBackgroundLoadData() {
        // Returns the notes in DAO order, unsorted; postLoadData casts the result back to a note
        // list.
        return Application.getInstance().getDaoSession(getEventID()).getMvLnsWrittenNoteDao().loadAll();
    }

    @Override
    protected void postLoadData(Object result) {
        super.postLoadData(result);
        // Fetched once here and captured by the adapter so each getView can load the note's
        // entity.
        final DaoSession session = Application.getInstance().getDaoSession(getEventID());
        mListView.setAdapter(new ArrayAdapter<MvLnsWrittenNote>(getActivity(), R.layout.myvisit_sections_list_items,
                R.id.textView_myvisitlist_item_name, (List<MvLnsWrittenNote>) result) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // ArrayAdapter inflates or reuses the row and writes the note's toString into the
                // name view; setTexts below replaces that text.
                View row = super.getView(position, convertView, parent);
                MvLnsWrittenNote note = getItem(position);
                // A note without an entity id, or whose entity is not found, gets an empty title
                // but still shows its text.
                LnsEntity entity = note.getEntId() != null ? session.getLnsEntityDao().load(note.getEntId()) : null;
                SubtitableTextView text = (SubtitableTextView) row.findViewById(R.id.textView_myvisitlist_item_name);
                text.setTexts(entity != null ? entity.getTitle() : "", note.getText());
                // The colour is reapplied on every bind because recycled rows come back through
                // here.
                text.setTextColor(getDesignProvider().getTextColor());
                return row;
            }
        });
    }
}
