/*
 * Lists the current event's qualifiers and lets the user add or delete custom ones. initViews
 * creates the adapter, keeps it in a static field and fills it. Each add or delete writes to this
 * fragment's event DAO first, hands the row to LeadsLicenceTask, then calls setQualifiersList and
 * updateData in that order. setQualifiersList only swaps the adapter's list, and updateData then
 * redraws the rows. Both statics do nothing until an adapter exists, so a task may call them
 * whether or not the screen was ever opened.
 */
package com.alsadex.modules.leads;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.common.tasks.LeadsLicenceTask;
import com.alsadex.dao.LeadsQualifierQualifiersDao;
import com.alsadex.models.LeadsQualifier;
import com.alsadex.models.LeadsQualifierQualifiers;
import com.alsadex.utils.BooleanUtils;

import java.util.List;
import java.util.UUID;

/**
 * The event's qualifiers. When the module allows it a custom qualifier can be added, and a custom
 * one can be deleted; each change is written locally first, then queued for the backend through
 * LeadsLicenceTask (offline, the task refreshes this list through the statics).
 */
public class LeadsQualifierFragment extends LeadsBasicFragment implements View.OnClickListener {

    /** Static, like the leads list, so LeadsLicenceTask can refresh the last bound list. */
    private static ListView mListView;
    /**
     * Null until the first initViews; every static entry point checks it before use.
     */
    private static QualifiersAdapter mAdapter;

    private EditText mNewQualifier;

    public static Fragment newInstance(String moduleId) {
        LeadsQualifierFragment ret = new LeadsQualifierFragment();
        ret.setArguments(buildBundle(moduleId));
        return ret;
    }

    @Override
    public int getFragmentLayoutResource() {
        return R.layout.leads_fragment_qualifiers;
    }

    @Override
    protected void bindViews(View v) {
        super.bindViews(v);
        mListView = (ListView) v.findViewById(R.id.qualifier_list);
        mNewQualifier = (EditText) v.findViewById(R.id.qualifier_new);
        v.findViewById(R.id.qualifier_add).setOnClickListener(this);
        // The qualifier settings are loaded only when the module names a qualifier id. The add row
        // is shown only when settings exist and BooleanUtils.isTrue reports hasCreate; otherwise
        // it is hidden.
        LeadsQualifier settings = getModule().getIdQualifier() == null ? null
                : Application.getInstance().getDaoSession(getEventID()).getLeadsQualifierDao().load(getModule().getIdQualifier());
        v.findViewById(R.id.qualifier_add_container).setVisibility(settings != null && BooleanUtils.isTrue(settings.getHasCreate()) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The adapter must be assigned before setQualifiersList runs, because that method does
        // nothing while mAdapter is null.
        mAdapter = new QualifiersAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        setQualifiersList();
    }

    /** Reloads the qualifiers of the current event into the last bound list, if any. */
    public static void setQualifiersList() {
        if (mAdapter != null) {
            // Replaces the adapter's list as a whole, sorted ascending by value, and does not
            // notify; callers follow with updateData so the ListView redraws.
            mAdapter.mList = Application.getInstance().getCurrentDaoSession().getLeadsQualifierQualifiersDao()
                    .queryBuilder().orderAsc(LeadsQualifierQualifiersDao.Properties.Value).build().list();
        }
    }

    public static void updateData() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /** Adds a custom qualifier with the typed value. */
    @Override
    public void onClick(View v) {
        // The text is trimmed, so input made only of spaces adds nothing, and "  VIP " is stored
        // as "VIP".
        String value = mNewQualifier.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // One random UUID serves as both the local _id and unik, so the stored row and the queued
        // sync refer to the same key.
        String unik = UUID.randomUUID().toString();
        LeadsQualifierQualifiers qualifier = new LeadsQualifierQualifiers();
        qualifier.set_id(unik);
        qualifier.setUnik(unik);
        qualifier.setValue(value);
        qualifier.setIsCustom(true);
        qualifier.setIsEditable(true);
        // Milliseconds divided by 1000 keeps whole seconds only; for example 12,345 ms becomes 12.
        qualifier.setLastUpdate(System.currentTimeMillis() / 1000);
        // The row is written locally before the sync is queued, so it is listed even when the
        // backend is not reached yet.
        Application.getInstance().getDaoSession(getEventID()).getLeadsQualifierQualifiersDao().insertOrReplace(qualifier);
        mNewQualifier.setText("");
        LeadsLicenceTask.syncQualifier(qualifier, getEventID());
        setQualifiersList();
        updateData();
    }

    /**
     * Deletes locally first, then queues the deletion, then refreshes the list in the same order
     * as onClick.
     */
    private void delete(LeadsQualifierQualifiers qualifier) {
        Application.getInstance().getDaoSession(getEventID()).getLeadsQualifierQualifiersDao().delete(qualifier);
        LeadsLicenceTask.deleteQualifier(qualifier, getEventID());
        setQualifiersList();
        updateData();
    }

    private class QualifiersAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        private List<LeadsQualifierQualifiers> mList;

        QualifiersAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Before the first load the list is null, which counts as zero rows.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public LeadsQualifierQualifiers getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change when the sorted list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no recycled row to reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.leads_qualifier_row, parent, false);
            }
            final LeadsQualifierQualifiers qualifier = getItem(position);
            ((TextView) convertView.findViewById(R.id.qualifier_value)).setText(qualifier.getValue());
            Button delete = (Button) convertView.findViewById(R.id.qualifier_delete);
            // Only custom qualifiers show a delete button. Its listener is set again on every
            // bind, so a recycled row always deletes the qualifier it now shows.
            delete.setVisibility(BooleanUtils.isTrue(qualifier.getIsCustom()) ? View.VISIBLE : View.GONE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete(qualifier);
                }
            });
            return convertView;
        }
    }
}
