/*
 * Shows the user's bookmarked entities as a list; tapping a row adds that entity to a map tour or
 * takes it out, and the tour is saved when the view is destroyed. newInstance fills static fields
 * with the tour, the geo ids that match the list rows, and the tour's current ids split from its
 * comma string. onCreate rebuilds these fields from the arguments if they are gone. The base class
 * loads bookmarks in the background and hands them to postLoadData, which builds the adapter; rows
 * whose geo id is in the tour are shaded grey. onDestroyView writes the edited ids back, joined by
 * commas, with a new timestamp.
 */
package com.alsadex.modules.myvisit.maptour;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.common.picasso.GEPicasso;
import com.alsadex.common.ui.views.textviews.SubtitableTextView;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.MvMapTour;
import com.alsadex.modules.basic.GEBasicFragment;
import com.alsadex.providers.designproviders.moduledesignproviders.MyVisitModuleDesignProvider;
import com.alsadex.providers.moduleproviders.MyVisitModuleProvider;
import com.alsadex.utils.CollectionsUtils;

import de.greenrobot.dao.query.LazyList;

import java.util.ArrayList;
import java.util.List;

public class MyVisitMapTourBookmarkListFragment extends GEBasicFragment<MyVisitModuleProvider, MyVisitModuleDesignProvider> implements AdapterView.OnItemClickListener {

    private View mEmptyView;
    private ListView mListView;
    private BookmarkListAdapter mAdapter;

    /**
     * Shared with the adapter, whose constructor and setNewData assign it; it may be a greenDAO
     * LazyList, which holds an open cursor.
     */
    private List<LnsEntity> mBookmarkedData;

    private static final String ARG_TOUR_ID = "tour_id";
    private static final String ARG_ENTITY_GEO_IDS = "entity_geo_ids";

    /**
     * These static fields are set by newInstance, which also puts the tour id and ids in the
     * arguments Bundle: onCreate sets them again from there when the system recreated the fragment
     * without newInstance after the process died.
     */
    private static MvMapTour mMvMapTour;

    /**
     * Geo ids by row position: entry i belongs to the bookmark shown at row i, so this list needs
     * an entry for every bookmark row, in the same order.
     */
    private static List<String> mEntityGeoIds;

    /**
     * Working set of the tour's ids; row taps edit it and onDestroyView saves it.
     */
    private static List<String> mTourGeoIds;

    /**
     * Returns a fragment whose arguments hold the tour id and the ids, for onCreate.
     */
    public static MyVisitMapTourBookmarkListFragment newInstance(MvMapTour mvMapTour, List<String> entityGeoIds) {
        MyVisitMapTourBookmarkListFragment ret = new MyVisitMapTourBookmarkListFragment();
        mMvMapTour = mvMapTour;
        mEntityGeoIds = entityGeoIds;
        mTourGeoIds = new ArrayList<>();

        // The tour stores its geo ids as a comma separated list
        if(!TextUtils.isEmpty(mMvMapTour.getEntitiesId())){
            // For example, "12,15,20" gives [12, 15, 20]; an empty or null string leaves the list
            // empty.
            for(String geoid : mMvMapTour.getEntitiesId().split(",")){
                mTourGeoIds.add(geoid);
            }
        }

        Bundle args = new Bundle();
        args.putLong(ARG_TOUR_ID, mvMapTour.getId());
        // Copies the ids into an ArrayList, the type the Bundle needs; entityGeoIds must not be
        // null here.
        args.putStringArrayList(ARG_ENTITY_GEO_IDS, new ArrayList<>(entityGeoIds));
        ret.setArguments(args);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static fields outlive the fragment but not the process, so a null tour means they were
        // lost. The tour is then reloaded by id from the event's DAO session, and newInstance is
        // called only to refill the static fields; the fragment it returns is not used.
        if (mMvMapTour == null) {
            newInstance(Application.getInstance().getDaoSession(getEventID()).getMvMapTourDao().load(getArguments().getLong(ARG_TOUR_ID)),
                    getArguments().getStringArrayList(ARG_ENTITY_GEO_IDS));
        }
    }

    @Override
    protected void bindViews(View v) {
        super.bindViews(v);
        mListView = (ListView) v.findViewById(R.id.lnslist_listview);
        mEmptyView = v.findViewById(android.R.id.empty);

        setListeners();
    }

    public void setListeners() {
        //Do nothing
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing null closes a LazyList that is still open, which frees its cursor, and then
        // clears the rows.
        if (mAdapter != null) {
            mAdapter.setNewData(null);
        }
    }

    @Override
    public int getFragmentLayoutResource() {
        return R.layout.module_myvisit_maptour_bookmark_list_fragment;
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
        // Needs mMvMapTour, which newInstance or onCreate sets before the views are built.
        return mMvMapTour.getName();
    }

    @Override
    protected List<LnsEntity> doInBackgroundLoadData() {
        super.doInBackgroundLoadData();
        // Runs off the main thread; the base class passes the result to postLoadData.
        return getProvider().getBookmarkedLnsEntitiesWithGeoId(getEventID());
    }

    @Override
    protected void postLoadData(Object result) {
        super.postLoadData(result);
        // The cast matches the list type that doInBackgroundLoadData returns.
        mAdapter = new BookmarkListAdapter(getActivity(), (List<LnsEntity>) result);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // The empty view shows while the adapter has zero rows.
        mListView.setEmptyView(mEmptyView);
    }

    public class BookmarkListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;

        private BookmarkListAdapter(Context context, List<LnsEntity> bookmarks) {
            super();
            mContext = context;
            mBookmarkedData = bookmarks;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Null or empty data counts as zero rows.
            int nb = 0;
            if (!CollectionsUtils.isEmpty(mBookmarkedData)) {
                nb += mBookmarkedData.size();
            }
            return nb;
        }

        @Override
        public Object getItem(int position) {

            // Returns null for positions past the end or when there is no data.
            return (mBookmarkedData != null && position < mBookmarkedData.size()) ? mBookmarkedData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, since rows have no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;
            // Inflates a row and its holder only when no recycled view is given; otherwise it
            // reuses the holder stored in the view's tag.
            if (convertView == null) {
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

            LnsEntity item = mBookmarkedData.get(position);

            // Loads an icon when there is one. Without one, it cancels any pending load for this
            // recycled view, so an image from an earlier row cannot arrive late, and clears the
            // image.
            if (item.getIcon() != null) {
                holder.icon.setTag(item.getIcon());
                GEPicasso.with(mContext).load(item.getIcon()).into(holder.icon);
            } else {
                GEPicasso.with(mContext).cancelRequest(holder.icon);
                holder.icon.setImageDrawable(null);
            }

            // Shows the title with up to two subtitles: title plus description and description2
            // gives two subtitles, title plus description gives one, and a title alone is set as
            // plain text.
            if (!TextUtils.isEmpty(item.getTitle())) {
                if (!TextUtils.isEmpty(item.getDescription())) {
                    if (!TextUtils.isEmpty(item.getDescription2())) {
                        holder.name.setTexts(item.getTitle(), new String[]{item.getDescription(), item.getDescription2()});
                    } else {
                        holder.name.setTexts(item.getTitle(), item.getDescription());
                    }
                } else {
                    holder.name.setText(item.getTitle());
                }
                holder.name.setTextColor(getDesignProvider().getTextColor());
            }

            // These parts of the shared row layout are not used in this list.
            holder.lockedModuleIcon.setVisibility(View.GONE);
            holder.count.setVisibility(View.GONE);

            // Entities already in the tour are highlighted
            if (mTourGeoIds.contains(mEntityGeoIds.get(position))) {
                // Both branches set a background, because a recycled row would otherwise keep the
                // background of the row it showed before.
                vi.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey));
            } else {
                vi.setBackgroundResource(R.drawable.list_item_background);
            }

            return vi;
        }

        public class ViewHolder {
            public ImageView icon;
            public SubtitableTextView name;
            public TextView count;
            public RelativeLayout lockedModuleIcon;
        }

        public void setNewData(List<LnsEntity> newData) {
            // Closes an open LazyList before replacing it, so its cursor is freed; any other list
            // is simply replaced.
            if (mBookmarkedData != null && mBookmarkedData instanceof LazyList && !((LazyList) mBookmarkedData).isClosed()) {
                ((LazyList) mBookmarkedData).close();
            }
            mBookmarkedData = newData;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the clicked entity in or out of the tour
        if (mTourGeoIds.contains(mEntityGeoIds.get(position))) {
            // Changes the background at once to match what getView draws: tapping a grey row with
            // id 15 removes 15 and restores the normal background.
            view.setBackgroundResource(R.drawable.list_item_background);
            // remove(Object) removes only the first matching id.
            mTourGeoIds.remove(mEntityGeoIds.get(position));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey));
            mTourGeoIds.add(mEntityGeoIds.get(position));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saves on every view destruction, even when no row was tapped. For example, tour ids [12,
        // 20] plus a tap on 15 are stored as "12,20,15".
        mMvMapTour.setTimestamp(System.currentTimeMillis());
        mMvMapTour.setEntitiesId(CollectionsUtils.join(",", mTourGeoIds));
        getProvider().updateMvMapTour(getEventID(), mMvMapTour);
    }
}
