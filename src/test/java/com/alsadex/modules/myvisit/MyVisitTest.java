/*
 * Robolectric tests of the My Visit screen as it is opened from the home "visit" button. They
 * check that its rows follow the seeded bookmarks, notes and home buttons, and that each row opens
 * its screen: the entity list, the notes, the map tours, or a plan viewer, a plan chooser or the
 * HD map for the locate row. The tests share putBookmarks and the screen helpers of
 * MyVisitTestBase. The two private helpers below click and then idle the main looper, so that
 * fragment transactions have run before anything is asserted.
 */
package com.alsadex.modules.myvisit;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.dao.DaoSession;
import com.alsadex.models.HomeButton;
import com.alsadex.models.LnsField;
import com.alsadex.models.LnsFieldDescription;
import com.alsadex.models.LnsModule;
import com.alsadex.models.MapHDMobilModule;
import com.alsadex.models.MvLnsWrittenNote;
import com.alsadex.models.Plan;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.modules.home.HomeFragment;
import com.alsadex.modules.lns.list.LnsListFragment;
import com.alsadex.modules.map.viewer.MapViewerFragment;
import com.alsadex.modules.maphdm.map.ExternalStorageMapUtil;
import com.alsadex.modules.maphdm.map.datamanager.DatabaseHelper;
import com.alsadex.modules.maphdm.viewer.MapHDMViewerFragment;
import com.alsadex.modules.myvisit.adapters.MyVisitElement;
import com.alsadex.modules.myvisit.maptour.MyVisitMapTourFragment;
import com.alsadex.modules.myvisit.notes.MyVisitNotesFragment;
import com.alsadex.modules.stats.StatsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyVisitTest extends MyVisitTestBase {

    /** Opens My Visit through the home's "visit" button and returns its loaded list. */
    private static ListView openMyVisit(GEMainActivity activity) throws InterruptedException {
        // The home fragment is found by its "home" tag and given a HomeButton of type "visit", as
        // a click would.
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("home");
        home.onHomeButtonClick(new HomeButton(null, "visit", null, null, "My visit", null, 1));
        ShadowLooper.idleMainLooper();
        return loadedList(activity, R.id.myvisit_listview);
    }

    /**
     * A null view is passed, so this only fits lists whose click handling does not need the row
     * view.
     */
    private static void tap(GEMainActivity activity, ListView list, int position) {
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listRowsOpenTheirScreens() throws Exception {
        DaoSession session = putBookmarks();
        // A second module, "Speakers", a "map" home button and a written note on e1 are added.
        session.getLnsModuleDao().insert(new LnsModule("m2", "Speakers"));
        session.getHomeButtonDao().insert(new HomeButton(null, "map", "map1", null, "Map", null, 2));
        session.getMvLnsWrittenNoteDao().insert(new MvLnsWrittenNote(null, "e1", "Ask for a demo"));
        GEMainActivity activity = start();

        ListView list = openMyVisit(activity);
        // The test expects four rows: the Exhibitors bookmarks, the notes, a locate row and the
        // map tours. No row is expected for "Speakers".
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Exhibitors\nYour favourites in this section", rowText(list, 0));
        TextView count = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView_myvisitlist_item_count);
        // The count badge shows the two bookmarks of module m1.
        assertEquals("2", count.getText().toString());
        assertEquals("Notes\nYour notes", rowText(list, 1));
        // The notes row hides its count view.
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.textView_myvisitlist_item_count).getVisibility());
        assertTrue(list.getAdapter().getItem(2) instanceof MyVisitElement.VisitLocateElement);
        assertEquals("Map tours\nYour tours of the booths", rowText(list, 3));

        tap(activity, list, 0);
        assertTrue(shown(activity) instanceof LnsListFragment);
        ListView entities = loadedList(activity, R.id.lnslist_listview);
        assertEquals(2, entities.getAdapter().getCount());
        assertEquals("Booth 2\nHall 2", rowText(entities, 1));
        assertEquals("Exhibitors", activity.getTitle().toString());
        // Opening the module bumps a visit counter in the preferences. Its key is formatted from
        // the event id and the module id, and the counter goes from 0 to 1.
        assertEquals(1, Application.getInstance().getPreferences().getInt(
                String.format(StatsManager.fKeyLnsModuleVisits, Application.getInstance().getEventId(), "m1"), 0));

        activity.getSupportFragmentManager().popBackStack();
        ShadowLooper.idleMainLooper();
        // The list is looked up again after the pop, because going back builds a new view.
        list = loadedList(activity, R.id.myvisit_listview);
        tap(activity, list, 1);
        assertTrue(shown(activity) instanceof MyVisitNotesFragment);
        // A note row shows the entity name, then the note text.
        assertEquals("Booth 1\nAsk for a demo", rowText(loadedList(activity, R.id.notes_listview), 0));

        activity.getSupportFragmentManager().popBackStack();
        ShadowLooper.idleMainLooper();
        tap(activity, loadedList(activity, R.id.myvisit_listview), 3);
        assertTrue(shown(activity) instanceof MyVisitMapTourFragment);
    }

    @Test
    public void locateOnPlansOpensTheViewerOrAChooser() throws Exception {
        DaoSession session = putBookmarks();
        session.getHomeButtonDao().insert(new HomeButton(null, "map", "map1", null, "Map", null, 2));
        // Plans p1 and p2 belong to "map1", the target of the home "map" button, and p3 belongs to
        // another map.
        session.getPlanDao().insert(new Plan("p1", "map1", "Hall A"));
        session.getPlanDao().insert(new Plan("p2", "map1", "Hall B"));
        session.getPlanDao().insert(new Plan("p3", "other", "Annex"));
        session.getLnsFieldDescriptionDao().insert(new LnsFieldDescription("loc", "plan"));
        // e3 lies on p2 but is not bookmarked, and e2 lies only on p3, which is outside "map1". So
        // no bookmark is located yet, and the first click only shows a toast.
        session.getLnsFieldDao().insert(new LnsField(null, "e3", "loc", "p2"));
        session.getLnsFieldDao().insert(new LnsField(null, "e2", "loc", "p3"));
        GEMainActivity activity = start();
        MyVisitElement locate = (MyVisitElement) openMyVisit(activity).getAdapter().getItem(2);

        locate.performClick();
        assertEquals("No favourite located on the map", ShadowToast.getTextOfLatestToast());

        // With e1 on p1, exactly one plan holds bookmarks, so the viewer opens on it directly,
        // titled "Hall A" and listing "Booth 1".
        session.getLnsFieldDao().insert(new LnsField(null, "e1", "loc", "p1"));
        locate.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof MapViewerFragment);
        assertEquals("Hall A", activity.getTitle().toString());
        ListView located = loadedList(activity, R.id.mapviewer_listview);
        assertEquals(1, located.getAdapter().getCount());
        assertEquals("Booth 1", located.getAdapter().getItem(0));

        // e2 now lies on p2 as well, so two plans of "map1" hold bookmarks and a chooser dialog is
        // shown instead. The dialog lists "Hall A" and "Hall B", without p3.
        session.getLnsFieldDao().insert(new LnsField(null, "e2", "loc", "p2"));
        locate.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("choosemapdialog")).getDialog();
        ListView plans = dialog.getListView();
        assertEquals(2, plans.getAdapter().getCount());
        assertEquals("Hall B", ((TextView) plans.getAdapter().getView(1, null, plans)).getText().toString());
        plans.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        // Picking row 1 opens the viewer with "p2" as its module key.
        assertEquals("p2", shown(activity).getArguments().getString("module_key"));
        assertEquals("Booth 2", loadedList(activity, R.id.mapviewer_listview).getAdapter().getItem(0));
    }

    @Test
    public void locateOnTheHdMapOpensItOnTheBookmarks() throws Exception {
        DaoSession session = putBookmarks();
        // A single HD map module on floor 0 replaces the plan maps. Its map data database gets a
        // 100 by 100 map and two clickable items, 101 at x 10 and 102 at x 60.
        MapHDMobilModule hdMap = new MapHDMobilModule("hd1");
        hdMap.setFloor(0);
        session.getMapHDMobilModuleDao().insert(hdMap);
        DatabaseHelper mapData = new DatabaseHelper(new File(ExternalStorageMapUtil.getMapFolder(Application.getInstance(), "hd1"),
                ExternalStorageMapUtil.MAP_DATA_FILE).getAbsolutePath());
        mapData.getDatabase().execSQL("INSERT INTO map_info VALUES (0, 0, 100, 100, 1)");
        mapData.getDatabase().execSQL("INSERT INTO geo_item (id, x, y, floor, type, subtype, clickable, name) VALUES (101, 10, 10, 0, 1, 0, 1, 'A'), (102, 60, 10, 0, 1, 0, 1, 'B')");
        mapData.close();
        // All bookmarks are removed first, so the first click finds nothing to locate.
        session.getMvLnsDao().deleteAll();
        GEMainActivity activity = start();
        MyVisitElement locate = (MyVisitElement) openMyVisit(activity).getAdapter().getItem(2);
        // With an HD map module present, row 2 is the HD locate element.
        assertTrue(locate instanceof MyVisitElement.VisitMapHDLocateElement);

        locate.performClick();
        assertEquals("No favourite located on the map", ShadowToast.getTextOfLatestToast());

        putBookmarksAgain(session, "e1");
        locate.performClick();
        // With only e1 bookmarked, the map highlights item 101, centres the camera on its x of 10,
        // draws no route line and hides the tour content.
        MapHDMViewerFragment map = mapWith(activity, 0);
        assertTrue(map.getMapView().isObjectHighlighted(101));
        assertEquals(10f, map.getMapView().getCameraCenterX(), 0.01f);
        assertEquals(View.GONE, map.getView().findViewById(R.id.map_tour_content).getVisibility());

        // Adding e2 gives two located bookmarks. The tour strip then holds two children and the
        // map draws one line.
        putBookmarksAgain(session, "e2");
        locate.performClick();
        map = mapWith(activity, 1);
        ViewGroup strip = (ViewGroup) ((ViewGroup) ((ViewGroup) map.getView().findViewById(R.id.map_tour_container)).getChildAt(0)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertEquals(1, map.getMapView().getLines().size());
    }

    /**
     * Inserts a bookmarked MvLns row for the entity into the given session.
     */
    private static void putBookmarksAgain(DaoSession session, String entityId) {
        session.getMvLnsDao().insert(new com.alsadex.models.MvLns(null, entityId, true));
    }

    /** The HD map on screen once its map is loaded and it shows the given number of route lines. */
    private static MapHDMViewerFragment mapWith(GEMainActivity activity, int lines) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, until the map view and its scene exist and the
        // number of drawn lines equals the requested number. After the limit it returns the
        // fragment anyway, and the assertions that follow fail.
        ShadowLooper.idleMainLooper();
        MapHDMViewerFragment map = (MapHDMViewerFragment) shown(activity);
        for (int i = 0; i < 500 && (map.getMapView() == null || map.getMapView().getScene() == null
                || map.getMapView().getLines().size() != lines); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return map;
    }
}
