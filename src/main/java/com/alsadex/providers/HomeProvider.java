/*
 * Queries the current event's database session on every call, so results follow whichever event is
 * current; nothing is cached in the singleton.
 */
package com.alsadex.providers;

import com.alsadex.Application;
import com.alsadex.dao.HomeButtonDao;
import com.alsadex.dao.HomeTopButtonDao;
import com.alsadex.models.HomeButton;
import com.alsadex.models.HomeTopButton;

import java.util.List;

/** The current event's home: its buttons and top-bar buttons. */
public class HomeProvider {

    private static final HomeProvider INSTANCE = new HomeProvider();

    public static HomeProvider getInstance() {
        return INSTANCE;
    }

    public List<HomeButton> getHomeButtons() {
        // Sorted by ascending Position; rows with equal positions have no guaranteed order.
        return Application.getInstance().getCurrentDaoSession().getHomeButtonDao().queryBuilder()
                .orderAsc(HomeButtonDao.Properties.Position).list();
    }

    public List<HomeTopButton> getHomeTopButtons() {
        return Application.getInstance().getCurrentDaoSession().getHomeTopButtonDao().queryBuilder()
                .orderAsc(HomeTopButtonDao.Properties.Position).list();
    }

    /** Whether the home has a button for the module, e.g. "visit". */
    public boolean hasModule(String moduleKey) {
        // Counts matching buttons in the database rather than loading them; one or more buttons
        // with that module key give true.
        return Application.getInstance().getCurrentDaoSession().getHomeButtonDao().queryBuilder()
                .where(HomeButtonDao.Properties.Module.eq(moduleKey)).count() > 0;
    }
}
