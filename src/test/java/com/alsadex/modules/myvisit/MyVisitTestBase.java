package com.alsadex.modules.myvisit;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.dao.DaoSession;
import com.alsadex.libs.eventbus.de.greenrobot.event.EventBus;
import com.alsadex.models.HomeButton;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsField;
import com.alsadex.models.LnsFieldDescription;
import com.alsadex.models.LnsModule;
import com.alsadex.models.MvLns;
import com.alsadex.modules.basic.GEMainActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/** Sample bookmarks and screen helpers of the My Visit tests. */
public abstract class MyVisitTestBase {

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

    /**
     * Activities of earlier tests are never destroyed, so they stay on the app's static bus and
     * would take the screens posted here: the bus is emptied before each test.
     */
    @Before
    public void emptyTheBus() throws Exception {
        Field subscribers = de.greenrobot.event.EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        for (Object subscriber : new ArrayList<>(((Map<Object, ?>) subscribers.get(EventBus.getDefault())).keySet())) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    static GEMainActivity open(Fragment fragment) {
        GEMainActivity activity = start();
        activity.addFragment(fragment, "test");
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static GEMainActivity start() {
        return Robolectric.buildActivity(GEMainActivity.class).setup().get();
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
}
