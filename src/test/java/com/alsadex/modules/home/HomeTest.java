package com.alsadex.modules.home;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.models.HomeButton;
import com.alsadex.models.HomeTopButton;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.modules.home.designs.BlurryTopBarHomeDesign;
import com.alsadex.modules.home.designs.dashboarddesign.ClassicDesign;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static List<HomeButton> buttons(int count) {
        List<HomeButton> buttons = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            buttons.add(new HomeButton(null, "none", null, null, "Button " + i, null, i));
        }
        return buttons;
    }

    @Test
    public void homeShowsOneLabelledButtonPerHomeButton() {
        Application.getInstance().getCurrentDaoSession().getHomeButtonDao().insertInTx(buttons(3));
        Application.getInstance().getCurrentDaoSession().getHomeTopButtonDao().insert(new HomeTopButton(null, "none", null, "Top", 0));

        GEMainActivity activity = Robolectric.buildActivity(GEMainActivity.class).setup().get();

        GridView grid = (GridView) activity.findViewById(R.id.gridview_home_event_dashboard);
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            TextView label = (TextView) grid.getAdapter().getView(i, null, grid);
            assertEquals("Button " + i, label.getText().toString());
        }
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.home_top_bar)).getChildCount());
    }

    @Test
    public void classicDesignPagesTheButtonsAndReportsTaps() {
        GEMainActivity activity = Robolectric.buildActivity(GEMainActivity.class).setup().get();
        ClassicDesign design = new ClassicDesign(activity);
        View root = activity.getLayoutInflater().inflate(design.getLayoutResourceId(), null);
        design.setupViews(root);
        final List<Object> clicked = new ArrayList<>();
        design.setCallbacks(new BlurryTopBarHomeDesign.Callbacks() {
            @Override
            public void onHomeButtonClick(HomeButton button) {
                clicked.add(button);
            }

            @Override
            public void onHomeTopButtonClick(HomeTopButton button) {
                clicked.add(button);
            }
        });
        ViewPager pager = (ViewPager) root.findViewById(R.id.viewpager);
        View indicator = root.findViewById(R.id.viewflow_indicator_home_event);

        List<HomeButton> thirteen = buttons(13);
        design.setHomeButtons(thirteen, null);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, indicator.getVisibility());

        Object before = pager.getAdapter();
        design.onConfigurationChanged(activity.getResources().getConfiguration());
        assertNotSame(before, pager.getAdapter());
        assertEquals(2, pager.getAdapter().getCount());

        design.setHomeButtons(buttons(5), null);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.GONE, indicator.getVisibility());

        design.setHomeButtons(new ArrayList<HomeButton>(), null);
        assertEquals(0, pager.getAdapter().getCount());
        assertEquals(View.GONE, indicator.getVisibility());

        design.setHomeButtons(thirteen, null);
        View page = (View) pager.getAdapter().instantiateItem(pager, 1);
        GridView grid = (GridView) page.findViewById(R.id.gridview_home_event_dashboard);
        grid.performItemClick(null, 0, 0);
        assertSame(thirteen.get(12), clicked.get(0));

        HomeTopButton top = new HomeTopButton(null, "none", null, "Top", 0);
        design.onButtonClicked(top);
        assertSame(top, clicked.get(1));
    }
}
