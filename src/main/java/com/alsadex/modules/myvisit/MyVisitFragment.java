/*
 * Builds the My Visit rows from the event's database, shows them through an inner adapter and
 * hands each tap to the tapped row. doInBackgroundLoadData assembles the row list and returns it.
 * postLoadData stores that list as mElements and installs a fresh ElementsAdapter, which reads the
 * same list for counts, rows and icons. onItemClick uses the tap position as an index into
 * mElements, so the adapter and the click handler must keep sharing one list.
 */
package com.alsadex.modules.myvisit;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.common.picasso.GEPicasso;
import com.alsadex.common.ui.views.textviews.SubtitableTextView;
import com.alsadex.dao.DaoSession;
import com.alsadex.models.LnsModule;
import com.alsadex.models.Visit;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.modules.basic.GEBasicFragment;
import com.alsadex.modules.myvisit.adapters.MyVisitElement;
import com.alsadex.modules.myvisit.maptour.MyVisitMapTourFragment;
import com.alsadex.providers.designproviders.moduledesignproviders.MyVisitModuleDesignProvider;
import com.alsadex.providers.moduleproviders.MyVisitModuleProvider;
import com.alsadex.utils.DrawableUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The My Visit list, opened by the home's "visit" button: a row per active LNS module with its
 * bookmark count, the notes, the map (HD map when the event has one, else the plans when the map
 * module is active) and the map tours. A tap runs the row's performClick().
 */
public class MyVisitFragment extends GEBasicFragment<MyVisitModuleProvider, MyVisitModuleDesignProvider> implements AdapterView.OnItemClickListener {

    private ListView mListView;

    /**
     * Starts empty until postLoadData replaces it with the loaded rows.
     */
    private List<MyVisitElement> mElements = new ArrayList<>();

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
        return R.layout.myvisit_fragment;
    }

    @Override
    protected String getActionBarTitle() {
        Visit visit = getProvider().getVisit(getEventID());
        return visit != null ? visit.getName() : getString(R.string.visit_title);
    }

    @Override
    protected void bindViews(View v) {
        super.bindViews(v);
        mListView = (ListView) v.findViewById(R.id.myvisit_listview);
        mListView.setOnItemClickListener(this);
    }

    @Override
    protected Object doInBackgroundLoadData() {
        // The activity and design are captured once so the anonymous map tours row can still use
        // them later in performClick.
        final Activity activity = getActivity();
        final DaoSession session = Application.getInstance().getDaoSession(getEventID());
        final MyVisitModuleDesignProvider design = getDesignProvider();
        List<MyVisitElement> elements = new ArrayList<>();
        // Rows follow loadAll order, with one per LNS module the provider reports as activated;
        // inactive modules get no row.
        for (LnsModule module : session.getLnsModuleDao().loadAll()) {
            if (getProvider().isModuleLnsActivated(module)) {
                elements.add(new MyVisitElement.LnsModuleElement(getEventID(), module));
            }
        }
        // The notes row and the map tours row are always added, so the list never has fewer than
        // two rows.
        elements.add(new MyVisitElement.NoteElement(activity, design));
        // An HD map row takes precedence: the plans row is added only when the event has zero HD
        // map modules and the map module is active, and neither is added otherwise.
        if (session.getMapHDMobilModuleDao().count() > 0) {
            elements.add(new MyVisitElement.VisitMapHDLocateElement(getEventID(), activity, getFragmentManager(), getProvider(), design));
        } else if (getProvider().isModuleMapActivated()) {
            elements.add(new MyVisitElement.VisitLocateElement(activity, getFragmentManager(), design));
        }
        // An anonymous subclass supplies the click; it casts the captured activity to
        // GEMainActivity, so this screen must be hosted there.
        elements.add(new MyVisitElement(activity.getString(R.string.visit_map_tours), activity.getString(R.string.visit_map_tours_desc),
                DrawableUtils.withColorFilter(ContextCompat.getDrawable(activity, R.drawable.ic_map_tour), design.getTextColor())) {
            @Override
            public void performClick() {
                ((GEMainActivity) activity).addFragment(MyVisitMapTourFragment.newInstance(), "visit_maptour");
            }
        });
        return elements;
    }

    @Override
    protected void postLoadData(Object result) {
        super.postLoadData(result);
        // The unchecked cast relies on doInBackgroundLoadData returning the list built above.
        mElements = (List<MyVisitElement>) result;
        mListView.setAdapter(new ElementsAdapter());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mElements directly, matching getItemId, which is also the position.
        mElements.get(position).performClick();
    }

    private class ElementsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mElements.size();
        }

        @Override
        public Object getItem(int position) {
            return mElements.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one; every field below is rewritten, so
            // nothing from the previous row survives.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getActivity()).inflate(R.layout.myvisit_sections_list_items, parent, false);
            MyVisitElement element = mElements.get(position);
            ImageView icon = (ImageView) row.findViewById(R.id.imageView_myvisitlist_item_icon);
            // A remote icon URL wins over the element's drawable; when there is a URL, Picasso
            // loads the image into the view.
            if (element.getIconUrl() != null) {
                GEPicasso.with(getActivity()).load(element.getIconUrl()).into(icon);
            } else {
                icon.setImageDrawable(element.getIcon());
            }
            SubtitableTextView name = (SubtitableTextView) row.findViewById(R.id.textView_myvisitlist_item_name);
            name.setTexts(element.getName(), element.getDescription());
            name.setTextColor(getDesignProvider().getTextColor());
            TextView count = (TextView) row.findViewById(R.id.textView_myvisitlist_item_count);
            // A negative count hides the badge, e.g. -1 gives GONE while 0 shows "0"; the text is
            // set either way.
            count.setVisibility(element.getCount() >= 0 ? View.VISIBLE : View.GONE);
            count.setText(String.valueOf(element.getCount()));
            return row;
        }
    }
}
