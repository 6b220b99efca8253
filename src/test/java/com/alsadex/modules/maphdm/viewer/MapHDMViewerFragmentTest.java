package com.alsadex.modules.maphdm.viewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.alsadex.modules.maphdm.map.datamanager.DatabaseHelper;
import com.alsadex.modules.qrcode.QrCodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapHDMViewerFragmentTest {

    private GEMainActivity mActivity;

    /** Module m1 "Hall 1": 3 levels, areas, routing, a career-point filter, a food filter, booths with entities. */
    @Before
    public void setUp() {
        DaoSession session = Application.getInstance().getCurrentDaoSession();
        session.getMapHDMobilModuleDao().insert(module("m1", "Hall 1", null, true, true, "areas"));
        session.getMapHDMobilModuleDao().insert(module("m2", "Annex", 0, false, false, null));
        session.getListElementDao().insert(new ListElement(null, "areas", "103", "Food court"));
        session.getLnsFieldDescriptionDao().insert(new LnsFieldDescription("fd", "geoid"));
        String[][] entities = {{"e1", "Acme", "101"}, {"e2", "Beta", "101"}, {"e3", "Gamma", "102"}, {"e4", "Delta", "103"}};
        for (String[] e : entities) {
            session.getLnsEntityDao().insert(new LnsEntity(e[0], "lns", null, e[1], null, null, null, null, null, null, "e1".equals(e[0]), false));
            session.getLnsFieldDao().insert(new LnsField(null, e[0], "fd", e[2]));
        }
        writeMap("m1", 3, new Object[][]{
                {101, 10, 10, 0, 1, 0, "Booth A"}, {102, 60, 10, 0, 1, 0, "Booth B"}, {103, 50, 50, 1, 2, 0, "Booth C"},
                {104, 20, 80, 0, 7, 55, "Career"}, {105, 30, 30, 0, 4, 0, "Food"}, {106, 80, 80, 0, 7, 0, "Info"},
                {107, 40, 40, 2, 1, 11, "Stairs"}, {108, 45, 45, 2, 1, 0, "Booth D"}});
        DatabaseHelper helper = new DatabaseHelper(mapFile("m1"));
        helper.getDatabase().execSQL("INSERT INTO filter VALUES (?, ?)", new Object[]{"Food", 4});
        helper.close();
        writeMap("m2", 1, new Object[][]{{201, 5, 5, 0, 1, 0, "Kiosk"}});
        mActivity = Robolectric.buildActivity(GEMainActivity.class).setup().get();
    }

    private static MapHDMobilModule module(String id, String name, Integer floor, boolean routing, boolean careerPoint, String areas) {
        MapHDMobilModule module = new MapHDMobilModule(id);
        module.setName(name);
        module.setFloor(floor);
        module.setHasRouting(routing);
        module.setHasCareerPointFilter(careerPoint);
        module.setIdJumpToList(areas);
        return module;
    }

    private static String mapFile(String moduleId) {
        return new File(ExternalStorageMapUtil.getMapFolder(Application.getInstance(), moduleId),
                ExternalStorageMapUtil.MAP_DATA_FILE).getAbsolutePath();
    }

    private static void writeMap(String moduleId, int levels, Object[][] items) {
        DatabaseHelper helper = new DatabaseHelper(mapFile(moduleId));
        helper.getDatabase().execSQL("INSERT INTO map_info VALUES (0, 0, 100, 100, ?)", new Object[]{levels});
        for (Object[] i : items) {
            helper.getDatabase().execSQL("INSERT INTO geo_item VALUES (?, ?, ?, ?, ?, ?, NULL, 1, ?)", i);
        }
        helper.close();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private MapHDMViewerFragment open(String moduleId, ArrayList<String> geoIds, boolean tour) throws Exception {
        Bundle args = new Bundle();
        args.putString("key_dispatch_module_id", moduleId);
        mActivity.addFragment(MapHDMViewerFragment.newInstance(args, geoIds, tour), "hdmmap");
        return ready();
    }

    /** The map on screen once its data is loaded and the router is ready. */
    private MapHDMViewerFragment ready() throws Exception {
        ShadowLooper.idleMainLooper();
        final MapHDMViewerFragment f = (MapHDMViewerFragment) mActivity.getSupportFragmentManager().findFragmentByTag("hdmmap");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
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
        View row = list.getAdapter().getView(position, null, list);
        return (TextView) (row instanceof TextView ? row : ((ViewGroup) row).getChildAt(0));
    }

    private static void clickRow(ListView list, int position) throws Exception {
        row(list, position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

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
        home.onHomeButtonClick(new HomeButton(null, "hdmmap", "m1", null, "Map", null, 0));
        MapHDMViewerFragment f = ready();
        MapView map = f.getMapView();
        assertEquals(2, map.getLevel());
        assertEquals(50f, map.getCameraCenterX(), 0.01f);
        assertEquals(100f / 1.67f, map.getCamera().getEye().getZ(), 0.01f);
        for (View button : new View[]{f.getView().findViewById(R.id.map_button_3d), f.getView().findViewById(R.id.map_button_floor), f.getView().findViewById(R.id.map_button_jumpto), f.getView().findViewById(R.id.map_button_direction), f.getView().findViewById(R.id.map_button_filter)}) {
            assertTrue(shown(button));
        }
        assertFalse(shown(f.getView().findViewById(R.id.map_button_tour)));

        // m2: one floor, default floor 0, no areas, no routing, no filters, bookmarks need a login.
        Application.getInstance().getCurrentDaoSession().getVisitDao().insert(new Visit(1L, null, null, null, null, null, null, true));
        f = open("m2", new ArrayList<String>(), false);
        assertEquals(0, f.getMapView().getLevel());
        for (View button : new View[]{f.getView().findViewById(R.id.map_button_floor), f.getView().findViewById(R.id.map_button_jumpto), f.getView().findViewById(R.id.map_button_direction), f.getView().findViewById(R.id.map_button_filter)}) {
            assertFalse(shown(button));
        }
    }

    @Test
    public void tapBoothHighlightsItListsItsEntitiesAndOpensOne() throws Exception {
        MapHDMViewerFragment f = open("m1", new ArrayList<String>(), false);
        f.getMapView().setLevel(0);
        f.getMapView().tap(11, 9);
        assertTrue(f.getMapView().isObjectHighlighted(101));
        TextView acme = row(list(f, R.id.map_entity_plan_listview), 0);
        assertTrue(shown(f.getView().findViewById(R.id.map_action_container)) && shown(list(f, R.id.map_entity_plan_listview)));
        assertEquals(2, list(f, R.id.map_entity_plan_listview).getAdapter().getCount());
        assertEquals("Acme", acme.getText().toString());
        assertTrue(bold(acme));
        TextView beta = row(list(f, R.id.map_entity_plan_listview), 1);
        assertEquals("Beta", beta.getText().toString());
        assertFalse(bold(beta));

        clickRow(list(f, R.id.map_entity_plan_listview), 0);
        Fragment top = mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("e1", ((LnsEntityFragment) top).getEntity().getId());
    }
}
