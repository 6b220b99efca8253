/*
 * Checks the home dashboard that GEMainActivity builds from the HomeButton and HomeTopButton rows
 * of the current DAO session. Rows are inserted before the activity is set up, so the home reads
 * them when it first appears. The first test checks the grid labels, the top bar and opening a
 * module and coming back. The second uses enough buttons to fill two pages, then checks that a
 * configuration change builds a new pager adapter and that going back after deleting rows rebuilds
 * the pages from what remains.
 */
package com.alsadex.modules.home;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.dao.DaoSession;
import com.alsadex.models.HomeButton;
import com.alsadex.models.HomeTopButton;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.modules.notif.NotificationCenterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Builds count buttons with module none and title Button i, passing i as the last constructor
     * value, so titles line up with their order.
     */
    private static List<HomeButton> buttons(int count) {
        List<HomeButton> buttons = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            buttons.add(new HomeButton(null, "none", null, null, "Button " + i, null, i));
        }
        return buttons;
    }

    @Test
    public void homeShowsOneLabelledButtonPerHomeButtonAndOpensTheirModules() {
        List<HomeButton> buttons = buttons(3);
        // Only the third button opens a module, the notification center.
        buttons.get(2).setModule("notif");
        Application.getInstance().getCurrentDaoSession().getHomeButtonDao().insertInTx(buttons);
        Application.getInstance().getCurrentDaoSession().getHomeTopButtonDao().insert(new HomeTopButton(null, "none", null, "Top", 0));

        GEMainActivity activity = Robolectric.buildActivity(GEMainActivity.class).setup().get();

        GridView grid = (GridView) activity.findViewById(R.id.gridview_home_event_dashboard);
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            // Each grid cell's view is itself the TextView holding the button title.
            TextView label = (TextView) grid.getAdapter().getView(i, null, grid);
            assertEquals("Button " + i, label.getText().toString());
        }
        // One top button gives the top bar exactly one child.
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.home_top_bar)).getChildCount());

        // Position 2 is the notif button, and the id argument is given the same value as the
        // position.
        grid.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof NotificationCenterFragment);
        // Opening a module adds one back stack entry, so back returns to HomeFragment.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
    }

    /** The home's pager after the main looper has run. */
    private static ViewPager pager(GEMainActivity activity) {
        // Idles first so any pending rebuild has run before the pager is read.
        ShadowLooper.idleMainLooper();
        return (ViewPager) activity.findViewById(R.id.viewpager);
    }

    /** Taps the grid cell of the button titled "Button i", on whichever page the pager has it. */
    private static void tap(GEMainActivity activity, int i) {
        ViewPager pager = pager(activity);
        // Searches every page, because which page holds a button depends on the page size. Only
        // the cell whose title matches is clicked.
        for (int p = 0; p < pager.getChildCount(); p++) {
            GridView grid = (GridView) pager.getChildAt(p).findViewById(R.id.gridview_home_event_dashboard);
            for (int cell = 0; cell < grid.getAdapter().getCount(); cell++) {
                if (((HomeButton) grid.getAdapter().getItem(cell)).getTitle().equals("Button " + i)) {
                    grid.performItemClick(null, cell, cell);
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void classicDesignPagesTheButtonsAndRebuildsThemOnAConfigurationChange() {
        DaoSession session = Application.getInstance().getCurrentDaoSession();
        List<HomeButton> thirteen = buttons(13);
        thirteen.get(4).setModule("notif");
        thirteen.get(12).setModule("notif");
        session.getHomeButtonDao().insertInTx(thirteen);
        GEMainActivity activity = Robolectric.buildActivity(GEMainActivity.class).setup().get();
        View indicator = activity.findViewById(R.id.viewflow_indicator_home_event);
        // Thirteen buttons at twelve a page round up to two pages, so the page indicator is
        // visible.
        assertEquals(2, pager(activity).getAdapter().getCount()); // 4 icons x 3 lines a page
        assertEquals(View.VISIBLE, indicator.getVisibility());

        Object before = pager(activity).getAdapter();
        // The configuration passed in is unchanged, yet the home must still build a new adapter,
        // again with two pages.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertNotSame(before, pager(activity).getAdapter());
        assertEquals(2, pager(activity).getAdapter().getCount());

        tap(activity, 12); // on the second page
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof NotificationCenterFragment);
        // Deletes buttons 5 to 12 while the notification screen is on top, leaving five. Going
        // back must re-read them into one page and hide the indicator.
        session.getHomeButtonDao().deleteInTx(thirteen.subList(5, 13));
        activity.onBackPressed();
        assertEquals(1, pager(activity).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.viewflow_indicator_home_event).getVisibility());

        tap(activity, 4);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof NotificationCenterFragment);
        // With no buttons left, the pager has no pages and the indicator stays hidden.
        session.getHomeButtonDao().deleteAll();
        activity.onBackPressed();
        assertEquals(0, pager(activity).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.viewflow_indicator_home_event).getVisibility());
    }
}
