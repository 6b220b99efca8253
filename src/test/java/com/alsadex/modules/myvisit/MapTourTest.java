package com.alsadex.modules.myvisit;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.dao.DaoSession;
import com.alsadex.models.HomeButton;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsField;
import com.alsadex.models.LnsFieldDescription;
import com.alsadex.models.LnsModule;
import com.alsadex.models.MvLns;
import com.alsadex.models.MvMapTour;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.modules.myvisit.maptour.MyVisitMapTourBookmarkListFragment;
import com.alsadex.modules.myvisit.maptour.MyVisitMapTourFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapTourTest {

    /** LNS module "m1" on the home with entities e1..e3; e1 and e2 bookmarked at booths 101 and 102. */
    static DaoSession putBookmarks() {
        DaoSession session = Application.getInstance().getCurrentDaoSession();
        session.getLnsModuleDao().insert(new LnsModule("m1", "Exhibitors"));
        session.getHomeButtonDao().insert(new HomeButton(null, "lns", "m1", null, "Exhibitors", null, 0));
        for (int i = 1; i <= 3; i++) {
            session.getLnsEntityDao().insert(new LnsEntity("e" + i, "m1", null, "Booth " + i, "Hall " + i, null, null, null, null, null, null, null));
        }
        session.getMvLnsDao().insert(new MvLns(null, "e1", true));
        session.getMvLnsDao().insert(new MvLns(null, "e2", true));
        session.getLnsFieldDescriptionDao().insert(new LnsFieldDescription("geo", "geoid"));
        session.getLnsFieldDao().insert(new LnsField(null, "e1", "geo", "101"));
        session.getLnsFieldDao().insert(new LnsField(null, "e2", "geo", "102,5"));
        session.getLnsFieldDao().insert(new LnsField(null, "e3", "geo", "103"));
        return session;
    }

    private static final List<ActivityController<GEMainActivity>> sStarted = new ArrayList<>();

    /** Activities stay on the app's static bus until destroyed, and would take the screens posted later. */
    @After
    public void destroyActivities() {
        for (ActivityController<GEMainActivity> controller : sStarted) {
            controller.pause().stop().destroy();
        }
        sStarted.clear();
    }

    static GEMainActivity open(Fragment fragment) {
        ActivityController<GEMainActivity> controller = Robolectric.buildActivity(GEMainActivity.class).setup();
        sStarted.add(controller);
        GEMainActivity activity = controller.get();
        activity.addFragment(fragment, "test");
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Idles the main looper until the list has an adapter (the screen's background load is done). */
    static ListView loadedList(GEMainActivity activity, int listId) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(listId);
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            list = (ListView) activity.findViewById(listId);
        }
        return list;
    }

    static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.textView_myvisitlist_item_name)).getText().toString();
    }

    static Fragment shown(GEMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void toursAreListedAddedAndOpened() throws Exception {
        DaoSession session = putBookmarks();
        session.getMvMapTourDao().insert(new MvMapTour(null, "Morning", 1L, null));
        GEMainActivity activity = open(MyVisitMapTourFragment.newInstance());
        ListView list = loadedList(activity, R.id.tourlist_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Morning", rowText(list, 0));

        View flipper = activity.findViewById(R.id.flipper);
        assertEquals(View.GONE, flipper.getVisibility());
        activity.findViewById(R.id.button_add_tour).performClick();
        assertEquals(View.VISIBLE, flipper.getVisibility());

        EditText name = (EditText) activity.findViewById(R.id.edittext_add_tour);
        View add = activity.findViewById(R.id.imageview_add);
        assertFalse(add.isEnabled());
        name.setText("Morning");
        assertFalse(add.isEnabled());
        name.setText("morning");
        assertTrue(add.isEnabled());
        name.setText("");
        assertFalse(add.isEnabled());
        name.setText("Afternoon");
        assertTrue(add.isEnabled());
        add.performClick();

        List<MvMapTour> tours = session.getMvMapTourDao().loadAll();
        assertEquals(2, tours.size());
        assertEquals("Afternoon", tours.get(1).getName());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Afternoon", rowText(list, 1));
        assertEquals(View.GONE, flipper.getVisibility());
        assertEquals("", name.getText().toString());

        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof MyVisitMapTourBookmarkListFragment);
        assertEquals("Afternoon", activity.getTitle().toString());
    }

    @Test
    public void bookmarksInTheTourAreHighlightedToggledAndSaved() throws Exception {
        DaoSession session = putBookmarks();
        session.getMvMapTourDao().insert(new MvMapTour(null, "Morning", 1L, "102"));
        GEMainActivity activity = open(MyVisitMapTourFragment.newInstance());
        loadedList(activity, R.id.tourlist_listview).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        ListView list = loadedList(activity, R.id.lnslist_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Booth 1\nHall 1", rowText(list, 0));
        int grey = ContextCompat.getColor(activity, R.color.grey);
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        assertFalse(first.getBackground() instanceof ColorDrawable && ((ColorDrawable) first.getBackground()).getColor() == grey);
        assertEquals(grey, ((ColorDrawable) second.getBackground()).getColor());

        list.performItemClick(first, 0, 0);
        list.performItemClick(second, 1, 1);
        assertEquals(grey, ((ColorDrawable) first.getBackground()).getColor());

        activity.getSupportFragmentManager().popBackStack();
        ShadowLooper.idleMainLooper();
        MvMapTour tour = session.getMvMapTourDao().loadAll().get(0);
        assertEquals("101", tour.getEntitiesId());
        assertTrue(tour.getTimestamp() > 1L);
        assertTrue(shown(activity) instanceof MyVisitMapTourFragment);
    }
}
