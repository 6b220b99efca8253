/*
 * Shows the map tours stored for the current event in a list, lets the user create a named tour,
 * and opens a bookmark list for a tapped tour. Data loading runs in doInBackgroundLoadData, which
 * also gathers one geo id per entity, and postLoadData then builds the adapter. The tour list
 * lives in the fragment field mMapTourData, but only the inner adapter assigns it, so the text
 * watcher, item clicks and row binding all read whatever list the adapter last received. Adding a
 * tour writes it through the provider and reloads the whole list.
 */
package com.alsadex.modules.myvisit.maptour;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alsadex.R;
import com.alsadex.common.busevents.fragmentoperations.OnAddNewFragmentEvent;
import com.alsadex.common.ui.views.GEViewFlipper;
import com.alsadex.common.ui.views.textviews.SubtitableTextView;
import com.alsadex.libs.eventbus.de.greenrobot.event.EventBus;
import com.alsadex.models.LnsField;
import com.alsadex.models.MvMapTour;
import com.alsadex.models.Visit;
import com.alsadex.modules.basic.GEBasicFragment;
import com.alsadex.providers.designproviders.moduledesignproviders.MyVisitModuleDesignProvider;
import com.alsadex.providers.moduleproviders.MyVisitModuleProvider;
import com.alsadex.utils.CollectionsUtils;
import com.alsadex.utils.DrawableUtils;

import de.greenrobot.dao.query.LazyList;

import java.util.ArrayList;
import java.util.List;

/**
 * Taps on a row are handled by the fragment itself through onItemClick, which is registered on the
 * list only in postLoadData.
 */
public class MyVisitMapTourFragment extends GEBasicFragment<MyVisitModuleProvider, MyVisitModuleDesignProvider> implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private Button mButton;
    private EditText mEditText;
    private View mAddButton;
    /**
     * Tours shown by the list; null until an adapter is built. Only TourListAdapter's constructor
     * and setNewData assign it, and setNewData closes a held LazyList before swapping.
     */
    private List<MvMapTour> mMapTourData;
    private View mEmptyView;
    private TourListAdapter mAdapter;

    /**
     * One geo id per entity, filled in the background load and passed unchanged to every bookmark
     * fragment opened from onItemClick.
     */
    private List<String> mEntityGeoIds;

    private ActionMode mMode;

    private TextView mTextView;

    private GEViewFlipper mFlipper;

    /**
     * Creates the fragment with an empty argument bundle; no value is read from it in this class.
     */
    public static MyVisitMapTourFragment newInstance() {
        MyVisitMapTourFragment ret = new MyVisitMapTourFragment();

        Bundle args = new Bundle();
        ret.setArguments(args);

        return ret;
    }

    @Override
    protected void bindViews(View v) {
        super.bindViews(v);
        mListView = (ListView) v.findViewById(R.id.tourlist_listview);
        mEmptyView = v.findViewById(android.R.id.empty);
        mFlipper = (GEViewFlipper) v.findViewById(R.id.flipper);
        mButton = (Button) v.findViewById(R.id.button_add_tour);
        mEditText = (EditText) v.findViewById(R.id.edittext_add_tour);
        mAddButton = v.findViewById(R.id.imageview_add);
        // Sets the add button's starting state only from whether the field has text, without the
        // duplicate-name check the text watcher applies on later edits.
        mAddButton.setEnabled(!TextUtils.isEmpty(mEditText.getText()));


        setListeners();
    }

    /**
     * Wires three interactions: the add-tour button opens the flipper and keyboard, the text
     * watcher gates the confirm button, and the confirm button saves the tour and resets the
     * input.
     */
    public void setListeners() {
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFlipper.reveal();
                showKeyboard(mEditText);
                // Installed on every click; each call replaces the earlier focus listener, so only
                // one is active. Losing focus hides the flipper again.
                mFlipper.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            mFlipper.hide();
                        }
                    }
                });
            }
        });

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is disabled when the text exactly matches an existing tour name
                // (case-sensitive). It is also disabled when the text is empty. Any other text
                // enables it. A restored view sets its text before the tours are loaded.
                for (MvMapTour t : mMapTourData != null ? mMapTourData : new ArrayList<MvMapTour>()) {
                    if (s.toString().equals(t.getName())) {
                        mAddButton.setEnabled(false);
                        return;
                    }
                }

                mAddButton.setEnabled(!TextUtils.isEmpty(s));
            }
        });

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the name before the field is cleared; clearing it at the end fires
                // afterTextChanged with empty text, which disables the confirm button again.
                addTour(mEditText.getText().toString());
                closeKeyboard();
                mFlipper.hide();
                mEditText.setText("");
            }
        });
    }

    /**
     * Persists a tour stamped with the current time in milliseconds, then reloads the list so the
     * new entry and the duplicate check both see it. The name is not checked here; the confirm
     * button's enabled state is the only guard shown.
     */
    public void addTour(String name) {
        MvMapTour t = new MvMapTour();
        t.setName(name);
        t.setTimestamp(System.currentTimeMillis());

        getProvider().addMvMapTour(getEventID(), t);

        refreshList();
    }

    public void refreshList() {
        // The adapter stores the reloaded list in the shared field: setNewData first closes the list
        // the field still holds.
        List<MvMapTour> tours = getProvider().getMvMapTours(getEventID());

        // The adapter is null when this runs before postLoadData; an adapter built here gets no
        // item click listener or empty view, which are set only in postLoadData.
        if (mAdapter == null) {
            mAdapter = new TourListAdapter(getActivity(), tours);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setNewData(tours);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null closes a LazyList still held by the adapter and leaves getCount at zero.
        if (mAdapter != null)
            mAdapter.setNewData(null);
    }

    @Override
    protected boolean getGERetainInstance() {
        return false;
    }

    @Override
    public int getFragmentLayoutResource() {
        return R.layout.module_myvisit_maptour_fragment;
    }

    @Override
    protected MyVisitModuleDesignProvider initDesignProvider() {
        return MyVisitModuleDesignProvider.getInstance();
    }

    @Override
    protected MyVisitModuleProvider initProvider() {
        return MyVisitModuleProvider.getInstance();
    }

    @Override
    protected String getActionBarTitle() {
        // An unknown event gives an empty title instead of null.
        Visit visit = MyVisitModuleProvider.getInstance().getVisit(getEventID());

        return (visit != null ? visit.getName() : "");
    }

    /**
     * Returns the tours for the event; postLoadData casts its result to a List of MvMapTour.
     */
    @Override
    protected List<MvMapTour> doInBackgroundLoadData() {
        super.doInBackgroundLoadData();

        // Runs off the UI thread. The geo ids of the bookmark list's rows (its entities, in id
        // order) are stored here so onItemClick can pass them without another query: one per
        // entity, so two entities sharing a geo id each keep a row's id.
        mEntityGeoIds = new ArrayList<>();
        String entityId = null;
        for (LnsField field : getProvider().getGeoIdFields(getEventID())) {
            // Adds a geo id only when the entity id differs from the previous field's, so each run
            // of consecutive fields for one entity contributes its first field alone.
            if (!field.getIdEntity().equals(entityId)) {
                entityId = field.getIdEntity();
                // Keeps the part before the first comma: "12.5,3.4" yields "12.5", while "12.5"
                // has one part and is kept whole. A trailing comma, as in "12.5,", also gives one
                // part, so the comma stays in the stored value.
                String[] parts = field.getStringValue().split(",");
                mEntityGeoIds.add(parts.length > 1 ? parts[0] : field.getStringValue());
            }
        }

        return getProvider().getMvMapTours(getEventID());
    }

    @Override
    protected void postLoadData(Object result) {
        super.postLoadData(result);

        // Always builds a fresh adapter, whose constructor replaces mMapTourData with the loaded
        // list.
        mAdapter = new TourListAdapter(getActivity(), (List<MvMapTour>) result);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // mEmptyView is shown instead of the list while getCount returns zero.
        mListView.setEmptyView(mEmptyView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Toast.makeText(getActivity(), "onItemClick " + position, Toast.LENGTH_SHORT).show();
        // The position indexes mMapTourData directly, matching getItemId; the same geo id list
        // goes to every tour's bookmark fragment, posted under the tag "tour_bookmark_visit".
        MyVisitMapTourBookmarkListFragment f = MyVisitMapTourBookmarkListFragment.newInstance(mMapTourData.get(position), mEntityGeoIds);
        EventBus.getDefault().post(new OnAddNewFragmentEvent(f, "tour_bookmark_visit"));
    }

    /**
     * Inner class, so it reads and assigns the fragment's mMapTourData and uses the fragment's
     * design provider for colors.
     */
    public class TourListAdapter extends BaseAdapter {
        public class ViewHolder {
            public ImageView icon;
            public SubtitableTextView name;
            public RelativeLayout lockedModuleIcon;
            public TextView count;
        }

        private Context mContext;
        private LayoutInflater mInflater;

        private TourListAdapter(Context context, List<MvMapTour> tours) {
            mContext = context;
            // Assigns the fragment's shared list without closing whatever list it held before.
            mMapTourData = tours;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Zero for a null or empty list, so the empty view shows in either case.
            int nb = 0;

            if (!CollectionsUtils.isEmpty(mMapTourData)) {
                nb += mMapTourData.size();
            }

            return nb;
        }

        @Override
        public Object getItem(final int position) {
            // Returns null past the end or when no list is held.
            return (mMapTourData != null && position < mMapTourData.size() ? mMapTourData.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, not tour ids.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;

            ViewHolder holder;
            // A recycled row brings its ViewHolder in the tag; only a new row is inflated and has
            // its child views looked up.
            if (vi == null) {
                vi = mInflater.inflate(R.layout.myvisit_sections_list_items, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) vi.findViewById(R.id.imageView_myvisitlist_item_icon);
                holder.name = (SubtitableTextView) vi.findViewById(R.id.textView_myvisitlist_item_name);
                holder.lockedModuleIcon = (RelativeLayout) vi.findViewById(R.id.locked_module_icon);
                holder.count = (TextView) vi.findViewById(R.id.textView_myvisitlist_item_count);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            MvMapTour item = mMapTourData.get(position);

            // Icon tint and name color come from the design provider's text color on every bind,
            // so a recycled row takes the current color.
            holder.icon.setImageDrawable(DrawableUtils.withColorFilter(ContextCompat.getDrawable(mContext, R.drawable.ic_map_tour), getDesignProvider().getTextColor()));
            holder.name.setTextColor(getDesignProvider().getTextColor());
            holder.name.setText(item.getName());

            // The shared row layout's lock icon and count are hidden on each bind, as a recycled
            // row could otherwise show them.
            holder.lockedModuleIcon.setVisibility(View.GONE);
            holder.count.setVisibility(View.GONE);

            //background
            if (position % 2 == 0)
                vi.setBackgroundResource(R.color.ge_list_even_color);
            else
                vi.setBackgroundResource(R.color.ge_list_odd_color);

            return vi;
        }

        /**
         * Closes the held list only when it is an open greenDAO LazyList, releasing its cursor,
         * then swaps in newData, which may be null, and redraws the list.
         */
        public void setNewData(List<MvMapTour> newData) {
            if (mMapTourData != null && mMapTourData instanceof LazyList && !((LazyList) mMapTourData).isClosed())
                ((LazyList) mMapTourData).close();
            mMapTourData = newData;
            notifyDataSetChanged();
        }
    }
}
