/*
 * Robolectric tests of the map-tour screens, each run against the sample bookmarks from
 * putBookmarks, in which e1 and e2 are bookmarked with geo ids "101" and "102,5". Each test
 * inserts its tour rows through the DAO session, opens MyVisitMapTourFragment, waits with
 * loadedList for the list adapter that appears once the background load is done, and then drives
 * clicks. It checks both the screen and the stored MvMapTour rows. The later tests cover adding a
 * tour, toggling bookmarks in and out of a tour, a rotation, and rebuilding the bookmark list from
 * a saved Bundle after its static fields are cleared.
 */
package com.alsadex.modules.myvisit;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alsadex.R;
import com.alsadex.dao.DaoSession;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsField;
import com.alsadex.models.MvLns;
import com.alsadex.models.MvMapTour;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.modules.myvisit.maptour.MyVisitMapTourBookmarkListFragment;
import com.alsadex.modules.myvisit.maptour.MyVisitMapTourFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapTourTest extends MyVisitTestBase {

    @Test
    public void toursAreListedAddedAndOpened() throws Exception {
        // One existing tour named "Morning", with timestamp 1 and no geo ids, so the list starts
        // with exactly one row.
        DaoSession session = putBookmarks();
        session.getMvMapTourDao().insert(new MvMapTour(null, "Morning", 1L, null));
        GEMainActivity activity = open(MyVisitMapTourFragment.newInstance());
        ListView list = loadedList(activity, R.id.tourlist_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Morning", rowText(list, 0));

        // The flipper holds the add-tour input and stays GONE until the add button is clicked.
        View flipper = activity.findViewById(R.id.flipper);
        assertEquals(View.GONE, flipper.getVisibility());
        activity.findViewById(R.id.button_add_tour).performClick();
        assertEquals(View.VISIBLE, flipper.getVisibility());

        EditText name = (EditText) activity.findViewById(R.id.edittext_add_tour);
        View add = activity.findViewById(R.id.imageview_add);
        // The add button is enabled only for a non-empty name that differs from an existing tour
        // name. "Morning" matches and disables it, while "morning" enables it, so the test expects
        // a case-sensitive comparison.
        assertFalse(add.isEnabled());
        name.setText("Morning");
        assertFalse(add.isEnabled());
        name.setText("morning");
        assertTrue(add.isEnabled());
        name.setText("");
        assertFalse(add.isEnabled());
        name.setText("Afternoon");
        assertTrue(add.isEnabled());
        // The click saves the tour, refreshes the adapter, hides the flipper again and empties the
        // input, as the asserts below check.
        add.performClick();

        List<MvMapTour> tours = session.getMvMapTourDao().loadAll();
        assertEquals(2, tours.size());
        // loadAll returns the new tour after "Morning", so it is stored second and also shown as
        // row 1.
        assertEquals("Afternoon", tours.get(1).getName());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Afternoon", rowText(list, 1));
        assertEquals(View.GONE, flipper.getVisibility());
        assertEquals("", name.getText().toString());

        // A null view is enough for the item click. idleMainLooper runs the pending fragment
        // transaction before the shown fragment is checked.
        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof MyVisitMapTourBookmarkListFragment);
        // The opened bookmark list takes the tour name as the activity title.
        assertEquals("Afternoon", activity.getTitle().toString());
    }

    @Test
    public void bookmarksInTheTourAreHighlightedToggledAndSaved() throws Exception {
        DaoSession session = putBookmarks();
        // Bookmarked last, listed first: its id sorts before e1 and e2.
        session.getLnsEntityDao().insert(new LnsEntity("a4", "m1", null, "Booth 4", "Hall 4", null, null, null, null, null, null, null));
        // a4 is bookmarked with geo id "104", so the bookmark list has four rows: a4, e1, e2, e5.
        session.getMvLnsDao().insert(new MvLns(null, "a4", true));
        session.getLnsFieldDao().insert(new LnsField(null, "a4", "geo", "104"));
        // Booth 5 shares booth 1's geo id.
        session.getLnsEntityDao().insert(new LnsEntity("e5", "m1", null, "Booth 5", null, null, null, null, null, null, null, null));
        session.getMvLnsDao().insert(new MvLns(null, "e5", true));
        session.getLnsFieldDao().insert(new LnsField(null, "e5", "geo", "101"));
        // The tour already holds "102", which is the first geo id of booth 2 ("102,5").
        session.getMvMapTourDao().insert(new MvMapTour(null, "Morning", 1L, "102"));
        GEMainActivity activity = open(MyVisitMapTourFragment.newInstance());
        loadedList(activity, R.id.tourlist_listview).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        ListView list = loadedList(activity, R.id.lnslist_listview);
        assertEquals(4, list.getAdapter().getCount());
        // Rows show the entity name and its hall, separated by a newline.
        assertEquals("Booth 4\nHall 4", rowText(list, 0));
        // Grey is the background of a row whose bookmark is in the tour. Rows outside the tour
        // either have no ColorDrawable or have another colour.
        int grey = ContextCompat.getColor(activity, R.color.grey);
        View first = list.getAdapter().getView(0, null, list);
        View booth1 = list.getAdapter().getView(1, null, list);
        View booth2 = list.getAdapter().getView(2, null, list);
        for (View notInTour : new View[]{first, booth1}) {
            assertFalse(notInTour.getBackground() instanceof ColorDrawable && ((ColorDrawable) notInTour.getBackground()).getColor() == grey);
        }
        assertEquals(grey, ((ColorDrawable) booth2.getBackground()).getColor());

        // Clicking a4 adds "104" to the tour and clicking booth 2 removes "102". The click
        // recolours the view it is given, so first turns grey.
        list.performItemClick(first, 0, 0);
        list.performItemClick(booth2, 2, 2);
        assertEquals(grey, ((ColorDrawable) first.getBackground()).getColor());
        // Row 3 is booth 5, whose click adds "101".
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);

        // Leaving the screen saves the tour. The ids are kept in click order, "104" then "101",
        // and "102" is gone. The timestamp is also moved past its old value of 1.
        activity.getSupportFragmentManager().popBackStack();
        ShadowLooper.idleMainLooper();
        MvMapTour tour = session.getMvMapTourDao().loadAll().get(0);
        assertEquals("104,101", tour.getEntitiesId());
        assertTrue(tour.getTimestamp() > 1L);
        assertTrue(shown(activity) instanceof MyVisitMapTourFragment);
    }

    @Test
    public void tourListSurvivesARotation() throws Exception {
        putBookmarks();
        ActivityController<GEMainActivity> controller = Robolectric.buildActivity(GEMainActivity.class).setup();
        controller.get().addFragment(MyVisitMapTourFragment.newInstance(), "test");
        ShadowLooper.idleMainLooper();
        // recreate destroys and rebuilds the activity. The restored tour list must still load an
        // adapter, and it is empty because no tour rows were inserted.
        controller.recreate();
        assertEquals(0, loadedList(controller.get(), R.id.tourlist_listview).getAdapter().getCount());
    }

    @Test
    public void bookmarkListComesBackAfterTheProcessDied() throws Exception {
        DaoSession session = putBookmarks();
        session.getMvMapTourDao().insert(new MvMapTour(null, "Morning", 1L, "102"));
        ActivityController<GEMainActivity> controller = Robolectric.buildActivity(GEMainActivity.class).setup();
        controller.get().addFragment(MyVisitMapTourFragment.newInstance(), "test");
        ShadowLooper.idleMainLooper();
        loadedList(controller.get(), R.id.tourlist_listview).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        Bundle state = new Bundle();
        // The Bundle filled by saveInstanceState is the only state passed on to the new activity
        // below.
        controller.pause().saveInstanceState(state).stop().destroy();
        // Nulling these static fields with reflection makes the rebuilt fragment restore the tour
        // and geo ids without the values the earlier instance left behind in the same JVM.
        for (String name : new String[]{"mMvMapTour", "mEntityGeoIds", "mTourGeoIds"}) { // the process dies
            Field field = MyVisitMapTourBookmarkListFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }

        GEMainActivity activity = Robolectric.buildActivity(GEMainActivity.class).setup(state).get();
        // The title "Morning" must come back from the saved state.
        assertEquals("Morning", activity.getTitle().toString());
        ListView list = loadedList(activity, R.id.lnslist_listview);
        // Row 0 is e1, with geo id "101". Clicking it adds "101" to the stored "102", giving
        // "102,101" after the back-stack pop saves the tour.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        activity.getSupportFragmentManager().popBackStack();
        ShadowLooper.idleMainLooper();
        assertEquals("102,101", session.getMvMapTourDao().loadAll().get(0).getEntitiesId());
    }
}
