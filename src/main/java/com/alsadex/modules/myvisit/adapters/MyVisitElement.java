/*
 * Models the entries of the visit screen, each with a name, a description, an icon and a count;
 * each subclass decides in performClick what a tap opens. Module entries get their count and icon
 * URL from providers when built, and open a list through the event bus. Note and map entries build
 * a tinted drawable. The map entries first query located favorites or bookmarks: they show a toast
 * when there are none, open a map directly when one qualifies, or show a picker dialog when
 * several do.
 */
package com.alsadex.modules.myvisit.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.common.busevents.fragmentoperations.OnAddNewFragmentEvent;
import com.alsadex.common.ui.dialogs.CustomDialog;
import com.alsadex.libs.eventbus.de.greenrobot.event.EventBus;
import com.alsadex.models.LnsModule;
import com.alsadex.models.MapHDMobilModule;
import com.alsadex.models.Plan;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.modules.lns.list.LnsListFragment;
import com.alsadex.modules.map.viewer.MapViewerFragment;
import com.alsadex.modules.maphdm.viewer.MapHDMViewerFragment;
import com.alsadex.modules.myvisit.notes.MyVisitNotesFragment;
import com.alsadex.modules.stats.StatsManager;
import com.alsadex.providers.designproviders.moduledesignproviders.LnsModuleDesignProvider;
import com.alsadex.providers.designproviders.moduledesignproviders.ModuleDesignProvider;
import com.alsadex.providers.moduleproviders.LnsModuleProvider;
import com.alsadex.providers.moduleproviders.MapModuleProvider;
import com.alsadex.providers.moduleproviders.MyVisitModuleProvider;
import com.alsadex.utils.DrawableUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class MyVisitElement {

    private String mName;

    private String mDescription;

    /**
     * Only one icon source is set: the first constructor sets the URL and leaves the drawable
     * null, and the second sets the drawable and leaves the URL null.
     */
    private String mIconUrl;

    private Drawable mIcon;

    /**
     * Holds -1 for entries built with the drawable constructor; otherwise it is the count the
     * caller gives.
     */
    private int mCount;

    /**
     * Stays null for entries built with the drawable constructor, since only the first constructor
     * assigns it.
     */
    private LnsModule mLnsModule;

    public MyVisitElement(String name, String description, int count, String iconUrl, LnsModule lnsModule){
        mName = name;
        mDescription = description;
        mIconUrl = iconUrl;
        mIcon = null;
        mLnsModule = lnsModule;
        mCount = count;
    }

    /**
     * Builds an entry with no count (-1), no icon URL and no module.
     */
    public MyVisitElement(String name, String description, Drawable icon){
        mName = name;
        mDescription = description;
        mIcon = icon;
        mIconUrl = null;
        mCount = -1;
    }

    public String getName() {
        return mName;
    }

    public LnsModule getLnsModule() {
        return mLnsModule;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    /**
     * Called when the entry is tapped; each subclass opens its own screen.
     */
    public abstract void performClick();

    /**
     * Entry for one content module. Its count and icon URL are read once from providers keyed by
     * event id and module id, so later changes only show when a new element is built.
     */
    public static class LnsModuleElement extends MyVisitElement {
        private LnsModule mLnsModule;

        private long mEventId;

        public LnsModuleElement(long eventId, LnsModule lnsModule) {
            super(lnsModule.getName(),
                    Application.getInstance().getString(R.string.visit_desc_modules),
                    new LnsModuleProvider(eventId, lnsModule.getId()).getMyVisitCount(),
                    new LnsModuleDesignProvider(lnsModule.getId()).getButtonIcon(),
                    lnsModule);
            // Kept in this class's own field, which performClick reads; the base field gets the
            // same module through super.
            this.mLnsModule = lnsModule;
        }

        @Override
        public void performClick() {
            // Records the visit for statistics before opening, using the application's current
            // event id rather than the eventId given to the constructor.
            StatsManager.getInstance().saveLnsModuleVisit(Application.getInstance().getEventId(), mLnsModule.getId());
            // Whichever subscriber handles OnAddNewFragmentEvent shows the list fragment, under
            // the tag lns_visit.
            LnsListFragment lnsListFragment = LnsListFragment.newInstance(mLnsModule.getId(),
                    null, false, true);
            EventBus.getDefault().post(new OnAddNewFragmentEvent(lnsListFragment, "lns_visit"));
        }
    }

    public static class NoteElement extends MyVisitElement {
        private Activity mActivity;
        public NoteElement(Activity activity, ModuleDesignProvider designProvider){
            // The icon is the document drawable tinted with the design provider's text color, so
            // it matches the list text.
            super(Application.getInstance().getString(R.string.notes), Application.getInstance().getString(R.string.visit_desc_notes), DrawableUtils.withColorFilter(ContextCompat.getDrawable(activity, R.drawable.ic_action_document_holo_dark), designProvider.getTextColor()));
            mActivity = activity;
        }

        /**
         * Casts the stored activity to GEMainActivity, so this entry works only when built with
         * that activity; each tap adds a new notes fragment.
         */
        @Override
        public void performClick() {
            ((GEMainActivity) mActivity).addFragment(new MyVisitNotesFragment(), "visit_notes");
        }
    }

    /**
     * Entry that opens the regular map viewer on the plans where the user's favorites are located.
     */
    public static class VisitLocateElement extends MyVisitElement{
        private Activity mActivity;
        private FragmentManager mFragmentManager;

        public VisitLocateElement(Activity activity, FragmentManager fragmentManager, ModuleDesignProvider designProvider) {
            super(activity.getString(R.string.visit_map), activity.getString(R.string.visit_map_desc), DrawableUtils.withColorFilter(ContextCompat.getDrawable(activity, R.drawable.ic_action_place_holo_dark), designProvider.getTextColor()));
            mActivity = activity;
            mFragmentManager = fragmentManager;
        }

        @Override
        public void performClick() {
            // Lists the plans of the current event that are enabled and hold at least one located
            // favorite.
            final List<Plan> maplocsExh = MapModuleProvider.getEnabledMapsWithLocatedFavoritedLns(Application.getInstance().getEventId());
            // A null or empty list ends in the toast, exactly one plan opens at once, and two or
            // more show a picker.
            if (maplocsExh != null && maplocsExh.size() > 0) {
                if (maplocsExh.size() == 1) {
                    Plan map = maplocsExh.get(0);
                    Bundle args = new Bundle();
                    args.putString("module_key", map.getId());
                    args.putString("key_dispatch_module_id", map.getModuleId());
                    // Passes only the favorite ids located on this plan, so the viewer can show
                    // them.
                    args.putStringArray("mv_exh_ids", MapModuleProvider.getFavoriteLocatedLnsIdsByMap(Application.getInstance().getEventId(), map.getId()));
                    Fragment fragment = MapViewerFragment.newInstance(args);
                    ((GEMainActivity) mActivity).addFragmentToFirstLevel(fragment, "mapv");
                } else {
                    // Several maps hold located favorites: let the user pick one
                    CustomDialog dialog = CustomDialog.newInstance(CustomDialog.TYPE_LIST, null, 0, 0, null);
                    // The index which picks the plan from maplocsExh, the same list the adapter
                    // was given, so row index and plan index line up.
                    dialog.setAdapterAndListener(new ChooseMapAdapter(mActivity, maplocsExh), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle args = new Bundle();
                            args.putString("module_key", maplocsExh.get(which).getId());
                            args.putString("key_dispatch_module_id", maplocsExh.get(which).getModuleId());
                            args.putStringArray("mv_exh_ids", MapModuleProvider.getFavoriteLocatedLnsIdsByMap(Application.getInstance().getEventId(), maplocsExh.get(which).getId()));
                            Fragment fragment = MapViewerFragment.newInstance(args);
                            ((GEMainActivity)mActivity).addFragmentToFirstLevel(fragment, "mapv");
                        }
                    });
                    // Shows the picker through the FragmentManager given at construction.
                    dialog.show(mFragmentManager, "choosemapdialog");
                }
            } else {
                Toast.makeText(mActivity, R.string.visit_map_empty, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Entry that opens the HD map viewer with bookmark navigation on the user's bookmarked geo
     * ids.
     */
    public static class VisitMapHDLocateElement extends MyVisitElement {
        private Activity mActivity;
        private FragmentManager mFragmentManager;
        private MyVisitModuleProvider mProvider;
        private long mEventId;

        public VisitMapHDLocateElement(long eventId, Activity activity, FragmentManager fragmentManager, MyVisitModuleProvider provider, ModuleDesignProvider designProvider) {
            super(activity.getString(R.string.visit_map), activity.getString(R.string.visit_map_desc), DrawableUtils.withColorFilter(ContextCompat.getDrawable(activity, R.drawable.ic_action_place_holo_dark), designProvider.getTextColor()));
            mEventId = eventId;
            mActivity = activity;
            mFragmentManager = fragmentManager;
            mProvider = provider;
        }

        @Override
        public void performClick() {
            // With zero bookmarked geo ids, the toast is shown instead.
            int elementsCount = mProvider.getBookmarkedGeoIds(mEventId).size();
            if(elementsCount > 0){
                // Opens the last HD map module with bookmark navigation
                List<MapHDMobilModule> moduleList = Application.getInstance().getCurrentDaoSession().getMapHDMobilModuleDao().queryBuilder().build().list();
                Bundle args = new Bundle();
                // Takes the last row of an unsorted query over all HD map modules as the module to
                // open.
                args.putString("key_dispatch_module_id", moduleList.get(moduleList.size() - 1).getId());
                args.putBoolean("key_enable_bookmark", true);
                // Passes a new copy of the bookmarked ids, and as the last argument whether there
                // is more than one bookmark: 3 bookmarks give true, 1 gives false.
                Fragment fragment = MapHDMViewerFragment.newInstance(args, new ArrayList<String>(mProvider.getBookmarkedGeoIds(mEventId)), elementsCount > 1);
                // Posted on the event bus rather than added through the activity, so mActivity is
                // only needed for the toast.
                EventBus.getDefault().post(new OnAddNewFragmentEvent(fragment, "hdmmap"));
            } else {
                Toast.makeText(mActivity, R.string.visit_map_empty, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
