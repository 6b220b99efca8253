/*
 * Lists the entities of an LNS module through the GEBasicFragment load cycle. The provider and
 * design provider are built from the module id argument. doInBackgroundLoadData asks the provider
 * for the entities, passing the My Visit flag. postLoadData then receives that result and binds it
 * to an ArrayAdapter. postLoadData casts the result to a list of LnsEntity, so both load methods
 * have to agree on that type.
 */
package com.alsadex.modules.lns.list;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.alsadex.R;
import com.alsadex.common.picasso.GEPicasso;
import com.alsadex.common.ui.views.textviews.SubtitableTextView;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsModule;
import com.alsadex.modules.basic.GEBasicFragment;
import com.alsadex.providers.designproviders.moduledesignproviders.LnsModuleDesignProvider;
import com.alsadex.providers.moduleproviders.LnsModuleProvider;

import java.util.List;

/**
 * The entities of an LNS module; in its My Visit form only the bookmarked ones.
 */
public class LnsListFragment extends GEBasicFragment<LnsModuleProvider, LnsModuleDesignProvider> {

    public static final String ARGS_MODULE_ID = "args_module_id";
    public static final String ARGS_MY_VISIT = "args_my_visit";

    private ListView mListView;

    /**
     * @param parentId and withSearch are not used
     * @param myVisit  lists only the entities bookmarked in My Visit
     */
    public static LnsListFragment newInstance(String moduleId, String parentId, boolean withSearch, boolean myVisit) {
        LnsListFragment fragment = new LnsListFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_MODULE_ID, moduleId);
        args.putBoolean(ARGS_MY_VISIT, myVisit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected LnsModuleProvider initProvider() {
        return new LnsModuleProvider(getEventID(), getArguments().getString(ARGS_MODULE_ID));
    }

    @Override
    protected LnsModuleDesignProvider initDesignProvider() {
        return new LnsModuleDesignProvider(getArguments().getString(ARGS_MODULE_ID));
    }

    @Override
    public int getFragmentLayoutResource() {
        return R.layout.lns_list_fragment;
    }

    @Override
    protected String getActionBarTitle() {
        LnsModule module = getProvider().getModule();
        // With no module the title is null.
        return module != null ? module.getName() : null;
    }

    @Override
    protected void bindViews(View v) {
        super.bindViews(v);
        mListView = (ListView) v.findViewById(R.id.lnslist_listview);
        // The empty view is shown whenever the adapter has no rows, including an empty My Visit
        // list.
        mListView.setEmptyView(v.findViewById(android.R.id.empty));
    }

    @Override
    protected Object doInBackgroundLoadData() {
        return getProvider().getLnsEntities(getArguments().getBoolean(ARGS_MY_VISIT));
    }

    @Override
    protected void postLoadData(Object result) {
        super.postLoadData(result);
        // The ArrayAdapter needs the text view id to fill rows, and getView then overwrites that
        // text.
        mListView.setAdapter(new ArrayAdapter<LnsEntity>(getActivity(), R.layout.myvisit_sections_list_items,
                R.id.textView_myvisitlist_item_name, (List<LnsEntity>) result) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row and sets its default text, which the
                // lines below replace.
                View row = super.getView(position, convertView, parent);
                LnsEntity entity = getItem(position);
                SubtitableTextView name = (SubtitableTextView) row.findViewById(R.id.textView_myvisitlist_item_name);
                // A row shows a second line only when the entity has a description.
                if (TextUtils.isEmpty(entity.getDescription())) {
                    name.setText(entity.getTitle());
                } else {
                    name.setTexts(entity.getTitle(), entity.getDescription());
                }
                // The text colour comes from the module design provider and is applied to every
                // row.
                name.setTextColor(getDesignProvider().getTextColor());
                // An image is loaded into the icon view only when the entity has an icon.
                if (entity.getIcon() != null) {
                    GEPicasso.with(getContext()).load(entity.getIcon()).into((ImageView) row.findViewById(R.id.imageView_myvisitlist_item_icon));
                }
                return row;
            }
        });
    }
}
