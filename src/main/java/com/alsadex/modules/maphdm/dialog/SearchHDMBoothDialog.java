/*
 * Lets the user pick a booth by typing part of an entity's title. loadBooths reads the module's
 * LNS fields once and keeps the entities whose first geo id names an object on the given map view.
 * mBooths is the list the adapter shows: the text watcher refills it from the full list on every
 * edit. A tap hands the row at that position to the listener and dismisses the dialog. The map
 * view, event and module are set only in newInstance, so the dialog needs to be made there.
 */
package com.alsadex.modules.maphdm.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.alsadex.R;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsField;
import com.alsadex.modules.maphdm.map.MapView;
import com.alsadex.modules.maphdm.map.datamanager.model.LnsEntityItem;
import com.alsadex.providers.moduleproviders.MapHDMobilModuleProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Searches the booths of the map module by name; a pick goes to the listener. */
public class SearchHDMBoothDialog extends DialogFragment {

    private MapView mMapView;
    private long mEventId;
    private String mModuleId;
    private OnHDMBoothChooseListener mListener;
    /**
     * The rows shown right now; the adapter is built on this very list, so it is changed in place
     * and never replaced.
     */
    private final List<LnsEntityItem> mBooths = new ArrayList<>();

    public static SearchHDMBoothDialog newInstance(MapView mapView, long eventId, String moduleId, boolean isStart) {
        SearchHDMBoothDialog dialog = new SearchHDMBoothDialog();
        dialog.mMapView = mapView;
        dialog.mEventId = eventId;
        dialog.mModuleId = moduleId;
        return dialog;
    }

    /**
     * The listener may stay null; a tap then only dismisses the dialog.
     */
    public void setOnHDMStandChooseListener(OnHDMBoothChooseListener listener) {
        mListener = listener;
    }

    /** The entities placed on a booth of this map, one row per entity and booth. */
    private List<LnsEntityItem> loadBooths() {
        // A new provider for this event and module is made on each load.
        MapHDMobilModuleProvider provider = new MapHDMobilModuleProvider(mEventId, mModuleId);
        List<LnsEntityItem> result = new ArrayList<>();
        List<LnsField> fields = provider.getLnsFieldList();
        for (LnsField field : fields) {
            // For a value "12, 3" the geo id is "12". A null value gives "", and the field is
            // skipped.
            String geoId = field.getStringValue() == null ? "" : field.getStringValue().split(",")[0].trim();
            // Only fields whose geo id resolves to an object on mMapView add rows.
            if (!geoId.isEmpty() && provider.getGeoItemByGeoId(mMapView, geoId) != null) {
                // Entities are fetched one field at a time, so each row pairs an entity with that
                // field's geo id; an entity on two such fields gets two rows.
                for (LnsEntity entity : provider.getLnsEntityList(java.util.Collections.singletonList(field))) {
                    result.add(new LnsEntityItem(entity, geoId));
                }
            }
        }
        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.map_search_booth_dialog, null);
        EditText search = (EditText) view.findViewById(R.id.map_search_booth_edittext);
        ListView list = (ListView) view.findViewById(R.id.map_search_booth_listview);
        // The full, fixed list; each filter pass reads from it.
        final List<LnsEntityItem> booths = loadBooths();
        // Filling mBooths after the adapter is built still shows the rows, because the adapter
        // holds this same list and is attached only afterwards.
        final ArrayAdapter<LnsEntityItem> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mBooths);
        mBooths.addAll(booths);
        list.setAdapter(adapter);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Query and titles are both lowercased with the default locale. An empty query
                // matches every title and restores the full list.
                String query = s.toString().toLowerCase(Locale.getDefault());
                mBooths.clear();
                for (LnsEntityItem item : booths) {
                    // String.valueOf turns a null title into "null" instead of throwing, so a
                    // query such as "nu" matches it.
                    if (String.valueOf(item.getEntity().getTitle()).toLowerCase(Locale.getDefault()).contains(query)) {
                        mBooths.add(item);
                    }
                }
                // The list changed in place, so the adapter has to be told to redraw.
                adapter.notifyDataSetChanged();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (mListener != null) {
                    // position indexes mBooths, the filtered list, which is the list on screen.
                    mListener.onHDMBoothChoose(mBooths.get(position));
                }
                dismiss();
            }
        });
        // The dialog's body is the inflated view with the search box above the list.
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.map_search_booth).setView(view).create();
    }

    public interface OnHDMBoothChooseListener {
        void onHDMBoothChoose(LnsEntityItem entity);
    }
}
