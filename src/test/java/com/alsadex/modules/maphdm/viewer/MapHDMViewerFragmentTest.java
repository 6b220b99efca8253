/*
 * Robolectric tests that drive the map viewer fragment inside the main activity and check the
 * state of its MapView and its panels. setUp stores two map modules and exhibitor entities tied to
 * geo ids in the DAO session, and writes each module's SQLite map file with geo items and filters.
 * Each test opens a map through open, the home screen or the tour action, then calls ready, which
 * idles the main looper until the scene, routing and menu button are in place. The list, dialog
 * and switch helpers locate the rows the tests click, and each rebuilt activity is destroyed after
 * the test.
 */
package com.alsadex.modules.maphdm.viewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.common.actions.GeoIdTourAction;
import com.alsadex.dao.DaoSession;
import com.alsadex.models.HomeButton;
import com.alsadex.models.ListElement;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsField;
import com.alsadex.models.LnsFieldDescription;
import com.alsadex.models.MapHDMobilModule;
import com.alsadex.models.MvLns;
import com.alsadex.models.Visit;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.modules.home.HomeFragment;
import com.alsadex.modules.lns.LnsEntityFragment;
import com.alsadex.modules.maphdm.map.ExternalStorageMapUtil;
import com.alsadex.modules.maphdm.map.MapView;
import com.alsadex.modules.maphdm.map.datamanager.model.FilterItem;
import com.alsadex.modules.maphdm.map.datamanager.DatabaseHelper;
import com.alsadex.modules.qrcode.QrCodeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapHDMViewerFragmentTest {

    /**
     * Kept so tearDown can destroy the activity that setUp built.
     */
    private ActivityController<GEMainActivity> mController;
    private GEMainActivity mActivity;

    /** Module m1 "Hall 1": 3 levels, areas, routing, a career-point filter, a food filter, booths with entities. */
    @Before
    public void setUp() {
        // Every insert below goes into the application's current DAO session, which the fragment
        // reads when it opens a module.
        DaoSession session = Application.getInstance().getCurrentDaoSession();
        // m1 has no default floor, routing and the career-point filter, and its jump-to list is
        // the "areas" list element group inserted below.
        session.getMapHDMobilModuleDao().insert(module("m1", "Hall 1", null, true, true, "areas"));
        // m2 has default floor 0, no routing, no career-point filter and no jump-to list, so the
        // first test expects its floor, jump-to, direction and filter buttons to be hidden.
        session.getMapHDMobilModuleDao().insert(module("m2", "Annex", 0, false, false, null));
        // The one "areas" entry points at geo id 103, so the jump-to test expects Booth C to be
        // highlighted and its floor shown.
        session.getListElementDao().insert(new ListElement(null, "areas", "103", "Food court"));
        // Entities are tied to geo items through this field description: each LnsField below
        // carries a geo id as its value.
        session.getLnsFieldDescriptionDao().insert(new LnsFieldDescription("fd", "geoid"));
        // Rows are entity id, name and geo id; e1 and e2 share booth 101, so a tap on that booth
        // lists two entities.
        String[][] entities = {{"e1", "Acme", "101"}, {"e2", "Beta", "101"}, {"e3", "Gamma", "102"}, {"e4", "Delta", "103"}};
        for (String[] e : entities) {
            // Only e1 gets true in the eleventh argument; the tests expect Acme to be drawn bold
            // in the booth list and to come first in the tour strip.
            session.getLnsEntityDao().insert(new LnsEntity(e[0], "lns", null, e[1], null, null, null, null, null, null, "e1".equals(e[0]), false));
            session.getLnsFieldDao().insert(new LnsField(null, e[0], "fd", e[2]));
        }
        // Each geo_item row is id, x, y, level, type, subtype and name, as the tests read them:
        // tapping at (11, 9) hits 101 at (10, 10), locating 102 centres the camera on x 60, and
        // 103 on level 1 drives the floor checks.
        writeMap("m1", 3, new Object[][]{
                {101, 10, 10, 0, 1, 0, "Booth A"}, {102, 60, 10, 0, 1, 0, "Booth B"}, {103, 50, 50, 1, 2, 0, "Booth C"},
                {104, 20, 80, 0, 7, 55, "Career"}, {105, 30, 30, 0, 4, 0, "Food"}, {106, 80, 80, 0, 7, 0, "Info"},
                {107, 40, 40, 2, 1, 11, "Stairs"}, {108, 45, 45, 2, 1, 0, "Booth D"}});
        // A second connection to the file just written adds one extra filter. "Food" with 4
        // matches the type of item 105, the only object the Food switch hides.
        DatabaseHelper helper = new DatabaseHelper(mapFile("m1"));
        helper.getDatabase().execSQL("INSERT INTO filter VALUES (?, ?)", new Object[]{"Food", 4});
        helper.close();
        writeMap("m2", 1, new Object[][]{{201, 5, 5, 0, 1, 0, "Kiosk"}});
        // setup() runs the activity through create, start, resume and visible, so the home
        // fragment exists before any test starts.
        mController = Robolectric.buildActivity(GEMainActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        mController.destroy();
    }

    /**
     * Builds a module row. Passing a null floor gives m1 no default floor; the first test expects
     * m1 to open on level 2 and m2, with floor 0, on level 0.
     */
    private static MapHDMobilModule module(String id, String name, Integer floor, boolean routing, boolean careerPoint, String areas) {
        MapHDMobilModule module = new MapHDMobilModule(id);
        module.setName(name);
        module.setFloor(floor);
        module.setHasRouting(routing);
        module.setHasCareerPointFilter(careerPoint);
        module.setIdJumpToList(areas);
        return module;
    }

    /**
     * The map file a module's viewer reads: the fixed data file name inside that module's map
     * folder.
     */
    private static String mapFile(String moduleId) {
        return new File(ExternalStorageMapUtil.getMapFolder(Application.getInstance(), moduleId),
                ExternalStorageMapUtil.MAP_DATA_FILE).getAbsolutePath();
    }

    /**
     * Writes a map file: one map_info row with 0, 0, 100, 100 and the level count, then one
     * geo_item row per item array. The camera centre of 50 on opening is the middle of that 0 to
     * 100 span.
     */
    private static void writeMap(String moduleId, int levels, Object[][] items) {
        DatabaseHelper helper = new DatabaseHelper(mapFile(moduleId));
        helper.getDatabase().execSQL("INSERT INTO map_info VALUES (0, 0, 100, 100, ?)", new Object[]{levels});
        for (Object[] i : items) {
            // The seven array values fill the placeholders in order; the seventh column is always
            // NULL and the eighth always 1.
            helper.getDatabase().execSQL("INSERT INTO geo_item VALUES (?, ?, ?, ?, ?, ?, NULL, 1, ?)", i);
        }
        helper.close();
    }

    /**
     * Polls for up to 300 rounds, each idling the main looper and then sleeping 10 ms, so about
     * three seconds at most. The final assert makes a condition that never holds fail the test
     * instead of hanging it.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /**
     * The key "key_dispatch_module_id" selects the module. Every map is added under the tag
     * "hdmmap", so ready finds the newest one by that tag.
     */
    private MapHDMViewerFragment open(String moduleId, ArrayList<String> geoIds, boolean tour) throws Exception {
        Bundle args = new Bundle();
        args.putString("key_dispatch_module_id", moduleId);
        mActivity.addFragment(MapHDMViewerFragment.newInstance(args, geoIds, tour), "hdmmap");
        return ready();
    }

    /** The map on screen once its data is loaded and the router is ready. */
    private MapHDMViewerFragment ready() throws Exception {
        // Idling first runs the pending fragment transaction, so the lookup below can find the new
        // map.
        ShadowLooper.idleMainLooper();
        final MapHDMViewerFragment f = (MapHDMViewerFragment) mActivity.getSupportFragmentManager().findFragmentByTag("hdmmap");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // _sRoutingReady is a static flag of the fragment class, not a field of this
                // instance.
                return f.getMapView().getScene() != null && MapHDMViewerFragment._sRoutingReady
                        && f.getView().findViewById(R.id.map_button_menu).getVisibility() == View.VISIBLE;
            }
        });
        return f;
    }

    private static ListView list(Fragment f, int id) {
        return (ListView) f.getView().findViewById(id);
    }

    private static boolean bold(TextView v) {
        // Since && binds tighter than ||, a row counts as bold when its paint fakes bold or when
        // it has a typeface whose style includes the BOLD bit.
        return v.getPaint().isFakeBoldText() || v.getTypeface() != null && (v.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    /** The text of a row of a map list, once the list has it. */
    private static TextView row(final ListView list, final int position) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > position;
            }
        });
        // A null convert view makes the adapter build a fresh row. When the row is a layout, its
        // first child is taken as the text.
        View row = list.getAdapter().getView(position, null, list);
        return (TextView) (row instanceof TextView ? row : ((ViewGroup) row).getChildAt(0));
    }

    /**
     * row waits until the adapter has this position. The item id passed is the position, and the
     * idle afterwards runs the work that the click posts.
     */
    private static void clickRow(ListView list, int position) throws Exception {
        row(list, position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The booth chooser is an AlertDialog with a list, while the search dialog has its own layout
     * holding map_search_booth_listview. AlertDialog.getListView is null for dialogs without a
     * list, which picks the second branch.
     */
    private ListView dialogList(String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog.getDialog() instanceof AlertDialog && ((AlertDialog) dialog.getDialog()).getListView() != null
                ? ((AlertDialog) dialog.getDialog()).getListView()
                : (ListView) dialog.getDialog().findViewById(R.id.map_search_booth_listview);
    }

    @Test
    public void openMapFromHomeShowsOnlyTheControlsTheDataOffers() throws Exception {
        HomeFragment home = (HomeFragment) mActivity.getSupportFragmentManager().findFragmentByTag("home");
        // The home button's module id "m1" and fragment tag "hdmmap" open the map the same way a
        // user tap on the home screen would.
        home.onHomeButtonClick(new HomeButton(null, "hdmmap", "m1", null, "Map", null, 0));
        MapHDMViewerFragment f = ready();
        MapView map = f.getMapView();
        // With no default floor and three levels, m1 is expected to open on level 2.
        assertEquals(2, map.getLevel());
        assertEquals(50f, map.getCameraCenterX(), 0.01f);
        // The expected eye height is 100 divided by 1.67, where 100 is the map_info span.
        assertEquals(100f / 1.67f, map.getCamera().getEye().getZ(), 0.01f);
        for (View button : new View[]{f.getView().findViewById(R.id.map_button_3d), f.getView().findViewById(R.id.map_button_floor), f.getView().findViewById(R.id.map_button_jumpto), f.getView().findViewById(R.id.map_button_direction), f.getView().findViewById(R.id.map_button_filter)}) {
            assertTrue(shown(button));
        }
        // The tour button stays hidden when the map was not opened as a tour.
        assertFalse(shown(f.getView().findViewById(R.id.map_button_tour)));

        // m2: one floor, default floor 0, no areas, no routing, no filters, bookmarks need a login.
        Application.getInstance().getCurrentDaoSession().getVisitDao().insert(new Visit(1L, null, null, null, null, null, null, true));
        // open adds a second map; ready then returns this newer m2 fragment.
        f = open("m2", new ArrayList<String>(), false);
        assertEquals(0, f.getMapView().getLevel());
        for (View button : new View[]{f.getView().findViewById(R.id.map_button_floor), f.getView().findViewById(R.id.map_button_jumpto), f.getView().findViewById(R.id.map_button_direction), f.getView().findViewById(R.id.map_button_filter)}) {
            assertFalse(shown(button));
        }
    }

    @Test
    public void tapBoothHighlightsItListsItsEntitiesAndOpensOne() throws Exception {
        MapHDMViewerFragment f = open("m1", new ArrayList<String>(), false);
        // Level 0 is set first so that booth 101, which lies on level 0, can be hit by the tap.
        f.getMapView().setLevel(0);
        f.getMapView().tap(11, 9);
        assertTrue(f.getMapView().isObjectHighlighted(101));
        TextView acme = row(list(f, R.id.map_entity_plan_listview), 0);
        assertTrue(shown(f.getView().findViewById(R.id.map_action_container)) && shown(list(f, R.id.map_entity_plan_listview)));
        // Two rows, because e1 and e2 both carry geo id 101.
        assertEquals(2, list(f, R.id.map_entity_plan_listview).getAdapter().getCount());
        assertEquals("Acme", acme.getText().toString());
        assertTrue(bold(acme));
        TextView beta = row(list(f, R.id.map_entity_plan_listview), 1);
        assertEquals("Beta", beta.getText().toString());
        assertFalse(bold(beta));

        // Clicking the row is expected to replace the map in fragment_container with the entity
        // screen for e1.
        clickRow(list(f, R.id.map_entity_plan_listview), 0);
        Fragment top = mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("e1", ((LnsEntityFragment) top).getEntity().getId());
    }

    private static View find(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) find(f, id)).getText().toString();
    }

    @Test
    public void locateOneBoothOpensItsPanelAndSeveralAreFramedTogether() throws Exception {
        // Locating the single geo id 102 is expected to highlight it, centre on its x of 60, list
        // its one entity Gamma and open its action panel.
        MapHDMViewerFragment f = open("m1", new ArrayList<>(Arrays.asList("102")), false);
        assertTrue(f.getMapView().isObjectHighlighted(102));
        assertEquals(60f, f.getMapView().getCameraCenterX(), 0.01f);
        assertEquals("Gamma", row(list(f, R.id.map_entity_plan_listview), 0).getText().toString());
        assertTrue(shown(find(f, R.id.map_action_container)));
        // The located booth's panel: Start takes that booth, so choosing an end draws the route.
        find(f, R.id.map_direction_start).performClick();
        // Waypoint labels take the form of the booth name with the module name in parentheses.
        assertEquals("Booth B (Hall 1)", text(f, R.id.map_waypoint_start));
        find(f, R.id.map_waypoint_end).performClick();
        // Row 2 of the booth chooser opens the search dialog, whose list is filtered by entity
        // name.
        clickRow(dialogList("chooseBoothFromDialog"), 2);
        ListView booths = dialogList("searchBoothDialog");
        ((EditText) ((View) booths.getParent()).findViewById(R.id.map_search_booth_edittext)).setText("acm");
        clickRow(booths, 0);
        assertEquals(1, f.getMapView().getLines().size());
        // The route's first point is at x 60, Booth B's x, so the located booth is the start and
        // Acme's booth 101 is the end.
        assertEquals(60f, f.getMapView().getLines().values().iterator().next()[0].getX(), 0.01f);

        f = open("m1", new ArrayList<>(Arrays.asList("101", "102")), false);
        assertTrue(f.getMapView().isObjectHighlighted(101) && f.getMapView().isObjectHighlighted(102));
        // 35 is the middle of 101's x of 10 and 102's x of 60. With two booths located, no single
        // panel opens.
        assertEquals(35f, f.getMapView().getCameraCenterX(), 0.01f);
        assertFalse(shown(find(f, R.id.map_action_container)));

        // A QR-dispatched booth shows its own floor, not the module's default floor.
        MapHDMobilModule m1 = Application.getInstance().getCurrentDaoSession().getMapHDMobilModuleDao().load("m1");
        // Setting m1's default floor to 0 shows that the QR case below ignores it.
        m1.setFloor(0);
        Application.getInstance().getCurrentDaoSession().getMapHDMobilModuleDao().update(m1);
        Bundle args = new Bundle();
        args.putString("key_dispatch_module_id", "m1");
        args.putBoolean(MapHDMViewerFragment.KEY_QRCODE_DISPATCHER, true);
        // This overload takes no tour flag. The QR dispatcher argument is expected to make 103 the
        // start waypoint and to show level 1, Booth C's level.
        mActivity.addFragment(MapHDMViewerFragment.newInstance(args, new ArrayList<>(Arrays.asList("103"))), "hdmmap");
        f = ready();
        assertEquals("Booth C (Hall 1)", text(f, R.id.map_waypoint_start));
        assertEquals(1, f.getMapView().getLevel());
    }

    @Test
    public void floorControlChangesAndShowsTheLevelAnd3DChangesTheView() throws Exception {
        MapHDMViewerFragment f = open("m1", new ArrayList<String>(), false);
        find(f, R.id.map_button_floor).performClick();
        assertEquals("Floors", text(f, R.id.map_action_title));
        assertTrue(find(f, R.id.map_control_floor_seekbar).isShown());
        ((SeekBar) find(f, R.id.map_control_floor_seekbar)).setProgress(1);
        assertEquals(1, f.getMapView().getLevel());
        assertEquals("1", text(f, R.id.floor_level_textview));

        find(f, R.id.map_button_3d).performClick();
        // The 3D button is expected to tilt the bottom rotation to this value. Turning the 3D
        // switch on and off again brings it back to 0.
        assertEquals(1.1780972f, f.getMapView().getRotateYBottom(), 1e-6f);
        CompoundButton switch3D = (CompoundButton) find(f, R.id.map_control_3d_switch);
        switch3D.setChecked(true);
        switch3D.setChecked(false);
        assertEquals(0f, f.getMapView().getRotateYBottom(), 1e-6f);
        ((CompoundButton) find(f, R.id.map_control_animation_switch)).setChecked(true);
        assertTrue(f.getMapView().isAnimated());
    }

    @Test
    public void filtersHideTheirTypesAndTheBookmarkSwitchIsRemembered() throws Exception {
        // Bookmarks entity e3, Gamma on booth 102, so the Bookmarks switch is expected to
        // highlight 102.
        Application.getInstance().getCurrentDaoSession().getMvLnsDao().insert(new MvLns(null, "e3", true));
        MapHDMViewerFragment f = open("m1", new ArrayList<String>(), false);
        MapView map = f.getMapView();
        map.setLevel(0);
        find(f, R.id.map_button_filter).performClick();
        ListView filters = list(f, R.id.map_filter_listview);
        // Rows are fixed: Bookmarks, then Career points (m1 has that filter), then the filters
        // from the map file.
        assertEquals("Bookmarks", row(filters, 0).getText().toString());
        assertEquals("Career points", row(filters, 1).getText().toString());
        assertEquals("Food", row(filters, 2).getText().toString());
        ShadowLooper.idleMainLooper();

        assertTrue(map.isObjectVisible(105));
        // Each switch toggles its filter: the first click on Food hides type 4 item 105 and the
        // second shows it again.
        filterSwitch(filters, 2).performClick();
        assertFalse(map.isObjectVisible(105));
        filterSwitch(filters, 2).performClick();
        filterSwitch(filters, 1).performClick();
        // Career points hides 104, type 7 with subtype 55, but leaves 106, type 7 with subtype 0,
        // visible.
        assertFalse(map.isObjectVisible(104));
        assertTrue(map.isObjectVisible(106) && map.isObjectVisible(105));
        // Hiding a whole type after the career points keeps the other type-7 objects shown.
        filterSwitch(filters, 2).performClick();
        assertFalse(map.isObjectVisible(105) || map.isObjectVisible(104));
        assertTrue(map.isObjectVisible(106));
        filterSwitch(filters, 2).performClick();

        assertFalse(map.isObjectHighlighted(102));
        filterSwitch(filters, 0).performClick();
        assertTrue(map.isObjectHighlighted(102));
        // A newly opened m1 map is expected to show the Bookmarks switch still checked.
        f = open("m1", new ArrayList<String>(), false);
        find(f, R.id.map_button_filter).performClick();
        row(list(f, R.id.map_filter_listview), 0);
        ShadowLooper.idleMainLooper();
        assertTrue(filterSwitch(list(f, R.id.map_filter_listview), 0).isChecked());

        // The visibility delegate: upper levels, the level-2 rules and the far distance of types 6 and 7.
        map = f.getMapView();
        map.setLevel(0);
        // 103 lies on level 1, above the current level 0, so it is hidden.
        assertFalse(map.isObjectVisible(103));
        map.setLevel(2);
        // On level 2 the test expects 107 (level 2, subtype 11) and 101 (level 0) hidden, while
        // 108 on level 2 and 103 on level 1 stay visible.
        assertFalse(map.isObjectVisible(107) || map.isObjectVisible(101));
        assertTrue(map.isObjectVisible(108) && map.isObjectVisible(103));
        map.setLevel(0);
        assertTrue(map.isObjectVisible(106));
        // Zooming to scale 0.5 around (50, 50) is expected to hide type 7 item 106 but keep type 4
        // item 105.
        map.moveToPositionAtScale(new com.hdm_i.dm.android.mapcore.MapView.Vec2(50, 50), 0.5f, false);
        assertFalse(map.isObjectVisible(106));
        assertTrue(map.isObjectVisible(105));
        // A near/far range of a type and subtype hides them outside it.
        f.visibilityDelegate.setTypeDistance(1, 0, 0, 1);
        // The new range is checked only after invalidateMap, which lets the map apply it to booth
        // 101, type 1 with subtype 0.
        f.invalidateMap();
        assertFalse(map.isObjectVisible(101));
    }

    @Test
    public void aFilterRowShownAgainOnScrollingSwitchesItsOwnFilter() throws Exception {
        // Twelve more filters, plus the three rows checked above, make fifteen rows, so position
        // 14 is the last one and lies outside the first screen of rows.
        DatabaseHelper helper = new DatabaseHelper(mapFile("m1"));
        for (int i = 0; i < 12; i++) {
            helper.getDatabase().execSQL("INSERT INTO filter VALUES (?, ?)", new Object[]{"F" + i, 20 + i});
        }
        helper.close();
        MapHDMViewerFragment f = open("m1", new ArrayList<String>(), false);
        find(f, R.id.map_button_filter).performClick();
        ListView filters = list(f, R.id.map_filter_listview);
        row(filters, 14);
        ShadowLooper.idleMainLooper();
        // Scrolling down and back lets the ListView recycle row views, so the row that shows
        // position 14 may be a reused view.
        filters.setSelection(7);
        ShadowLooper.idleMainLooper();
        filters.setSelection(14);
        ShadowLooper.idleMainLooper();
        // filterSwitch indexes the visible children, so the adapter position is turned into a
        // child index by subtracting the first visible position.
        filterSwitch(filters, 14 - filters.getFirstVisiblePosition()).performClick();
        // The check reads the adapter's FilterItem, not the row view, so a recycled switch that
        // toggled another row's filter would fail it.
        assertFalse(((FilterItem) filters.getItemAtPosition(14)).isShown);
    }

    private static CompoundButton filterSwitch(ListView filters, int position) {
        // Child 1 of a filter row is its switch. ListView.getChildAt counts only the rows now on
        // screen.
        return (CompoundButton) ((ViewGroup) filters.getChildAt(position)).getChildAt(1);
    }

    @Test
    public void jumpToAnAreaMovesToItHighlightsItAndShowsItsFloor() throws Exception {
        MapHDMViewerFragment f = open("m1", new ArrayList<String>(), false);
        find(f, R.id.map_button_jumpto).performClick();
        ListView areas = list(f, R.id.map_jumpto_listview);
        assertEquals("Food court", row(areas, 0).getText().toString());
        // Clicking the Food court entry is expected to centre on 103's y of 50, highlight it and
        // move the floor control to its level 1.
        clickRow(areas, 0);
        assertTrue(f.getMapView().isObjectHighlighted(103));
        assertEquals(50f, f.getMapView().getCameraCenterY(), 0.01f);
        assertEquals(1, f.getMapView().getLevel());
        assertEquals("1", text(f, R.id.floor_level_textview));
    }

    @Test
    public void routeBetweenBoothsChosenOnTheMapInTheListByQrCodeAndActiveBooth() throws Exception {
        MapHDMViewerFragment f = open("m1", new ArrayList<String>(), false);
        MapView map = f.getMapView();
        map.setLevel(0);
        find(f, R.id.map_button_direction).performClick();
        find(f, R.id.map_waypoint_start).performClick();
        // Row 1 of the booth chooser leaves the choice to the next tap on the map; the tap at (10,
        // 10) picks Booth A.
        clickRow(dialogList("chooseBoothFromDialog"), 1);
        map.tap(10, 10);
        assertEquals("Booth A (Hall 1)", text(f, R.id.map_waypoint_start));

        find(f, R.id.map_waypoint_end).performClick();
        clickRow(dialogList("chooseBoothFromDialog"), 2);
        ListView booths = dialogList("searchBoothDialog");
        ((EditText) ((View) booths.getParent()).findViewById(R.id.map_search_booth_edittext)).setText("gam");
        assertEquals(1, booths.getAdapter().getCount());
        clickRow(booths, 0);
        assertEquals("Booth B (Hall 1)", text(f, R.id.map_waypoint_end));
        assertEquals(1, map.getLines().size());
        // 60 is Booth B's x, so the point asserted sits on Booth B.
        assertEquals(60f, map.getPoints().values().iterator().next()[0].location.getX(), 0.01f);

        find(f, R.id.map_waypoint_start).performClick();
        // Row 3 starts the QR scanner for a result. The result below carries geo id 103 as a long
        // under "key_geo_id", and the start becomes Booth C.
        clickRow(dialogList("chooseBoothFromDialog"), 3);
        Intent scan = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(QrCodeActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(mActivity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("key_geo_id", 103L));
        assertEquals("Booth C (Hall 1)", text(f, R.id.map_waypoint_start));
        assertEquals(2, map.getLines().size());
        // 50 is Booth C's y, so the first route line now begins at the new start.
        assertEquals(50f, map.getLines().values().iterator().next()[0].getY(), 0.01f);

        // The tap makes Booth A the active booth, which row 0 of the chooser then takes as the
        // end.
        map.tap(10, 10);
        find(f, R.id.map_waypoint_end).performClick();
        clickRow(dialogList("chooseBoothFromDialog"), 0);
        assertEquals("Booth A (Hall 1)", text(f, R.id.map_waypoint_end));
        assertEquals(2, map.getLines().size());

        // Reset is expected to clear every line, every point and the highlights of all three
        // booths that were used.
        find(f, R.id.map_direction_reset).performClick();
        assertTrue(map.getLines().isEmpty() && map.getPoints().isEmpty());
        for (long id : new long[]{101, 102, 103}) {
            assertFalse("highlighted " + id, map.isObjectHighlighted(id));
        }
    }

    @Test
    public void tourFromGeoIdActionShowsOnePagePerStopAndRoutesFirstToLast() throws Exception {
        // Removing m2 leaves m1 as the only stored map module, which the tour action then opens.
        Application.getInstance().getCurrentDaoSession().getMapHDMobilModuleDao().deleteByKey("m2");
        // The uneven spaces around the commas are part of the input. Each geo id is expected to
        // become one stop, and geo id 101 shows Acme, the flagged entity.
        new GeoIdTourAction(mActivity, "101, 102 ,103").performClick();
        final MapHDMViewerFragment f = ready();
        // Three stops give two route lines. Waiting for them makes sure the tour has been fully
        // built.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return f.getMapView().getLines().size() == 2;
            }
        });
        // The tour container holds one view, whose first child is the strip with one page per
        // stop.
        ViewGroup strip = (ViewGroup) ((ViewGroup) ((ViewGroup) find(f, R.id.map_tour_container)).getChildAt(0)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals("Acme", ((TextView) strip.getChildAt(0).findViewById(R.id.textview_maptour_item_name)).getText().toString());
        assertEquals("Delta", ((TextView) strip.getChildAt(2).findViewById(R.id.textview_maptour_item_name)).getText().toString());
        ShadowLooper.idleMainLooper();

        // The tint expected on an arrow that cannot move any further.
        PorterDuffColorFilter dim = new PorterDuffColorFilter(ContextCompat.getColor(mActivity, R.color.semitransparent_grey_light), PorterDuff.Mode.SRC_IN);
        ImageView prev = (ImageView) find(f, R.id.map_tour_prev);
        ImageView next = (ImageView) find(f, R.id.map_tour_next);
        // On the first stop the previous arrow is dimmed.
        assertEquals(dim, prev.getDrawable().getColorFilter());
        next.performClick();
        // Each next step centres on the following stop: 102 at x 60, then 103 at y 50, where the
        // next arrow dims.
        assertEquals(60f, f.getMapView().getCameraCenterX(), 0.01f);
        next.performClick();
        assertEquals(50f, f.getMapView().getCameraCenterY(), 0.01f);
        assertEquals(dim, next.getDrawable().getColorFilter());

        // 998 has no exhibitor, so it is no stop: the tour has two.
        new GeoIdTourAction(mActivity, "101, 998, 102").performClick();
        final MapHDMViewerFragment two = ready();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return two.getMapView().getLines().size() == 1;
            }
        });
        ShadowLooper.idleMainLooper();
        prev = (ImageView) find(two, R.id.map_tour_prev);
        next = (ImageView) find(two, R.id.map_tour_next);
        next.performClick();
        // With two stops, one step forward reaches the last page, and one step back dims prev
        // again.
        assertEquals(dim, next.getDrawable().getColorFilter());
        assertNotEquals(dim, prev.getDrawable().getColorFilter());
        prev.performClick();
        assertEquals(dim, prev.getDrawable().getColorFilter());
        assertNotEquals(dim, next.getDrawable().getColorFilter());

        // The last stop is not on the map: the tour shows both pages and draws no route.
        DaoSession session = Application.getInstance().getCurrentDaoSession();
        session.getLnsEntityDao().insert(new LnsEntity("e5", "lns", null, "Epsilon", null, null, null, null, null, null, false, false));
        // 999 belongs to an entity but has no geo_item in m1's map file.
        session.getLnsFieldDao().insert(new LnsField(null, "e5", "fd", "999"));
        new GeoIdTourAction(mActivity, "101, 999").performClick();
        final MapHDMViewerFragment offMap = ready();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // No route line is drawn here, so the wait is on the tour pages instead.
                return ((ViewGroup) find(offMap, R.id.map_tour_container)).getChildCount() > 0;
            }
        });
        assertEquals(2, ((ViewGroup) ((ViewGroup) ((ViewGroup) find(offMap, R.id.map_tour_container)).getChildAt(0)).getChildAt(0)).getChildCount());
        assertTrue(offMap.getMapView().getLines().isEmpty());

        // Leaving the map while a tour icon still loads.
        ServerSocket server = new ServerSocket(0);
        server.setSoTimeout(10000);
        LnsEntity acme = session.getLnsEntityDao().load("e1");
        acme.setIcon("http://127.0.0.1:" + server.getLocalPort() + "/icon.png");
        session.getLnsEntityDao().update(acme);
        new GeoIdTourAction(mActivity, "101, 102").performClick();
        final MapHDMViewerFragment left = ready();
        // accept returns only once the tour has begun fetching Acme's icon, so the map is left
        // while that load is still open.
        Socket loading = server.accept();
        mActivity.getSupportFragmentManager().popBackStackImmediate();
        // Closing the connection ends the download, so the tour task can finish.
        loading.close();
        server.close();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((AsyncTask<?, ?, ?>) left.mTourTask).getStatus() == AsyncTask.Status.FINISHED;
            }
        });
        // The test expects the tour task to run to FINISHED without being cancelled after its
        // fragment is popped.
        assertFalse(((AsyncTask<?, ?, ?>) left.mTourTask).isCancelled());
        // After the pop, ready finds the earlier off-map tour again under the shared tag.
        assertEquals(offMap, ready());

        // With no map module stored the tour action does nothing.
        session.getMapHDMobilModuleDao().deleteAll();
        new GeoIdTourAction(mActivity, "101").performClick();
        ShadowLooper.idleMainLooper();
        // With no map module stored, the fragment on top stays the earlier off-map tour.
        assertEquals(offMap, mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }
}
