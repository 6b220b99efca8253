package com.alsadex.providers.moduleproviders;

import com.alsadex.Application;
import com.alsadex.dao.DaoSession;
import com.alsadex.dao.LnsEntityDao;
import com.alsadex.dao.MvLnsDao;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsModule;
import com.alsadex.models.MvLns;

import java.util.ArrayList;
import java.util.List;

/**
 * The LNS (lists of exhibitors, speakers...) module.
 */
public class LnsModuleProvider {

    private long mEventId;

    private String mModuleId;

    public LnsModuleProvider(long eventId, String lnsModuleId) {
        mEventId = eventId;
        mModuleId = lnsModuleId;
    }

    /** The HomeButton module key of LNS buttons. */
    public static String menuId() {
        return "lns";
    }

    public LnsModule getModule() {
        return Application.getInstance().getDaoSession(mEventId).getLnsModuleDao().load(mModuleId);
    }

    /** The module's entities, or only those bookmarked in My Visit. */
    public List<LnsEntity> getLnsEntities(boolean bookmarkedOnly) {
        final DaoSession session = Application.getInstance().getDaoSession(mEventId);
        if (!bookmarkedOnly) {
            return session.getLnsEntityDao().queryBuilder().where(LnsEntityDao.Properties.IdModule.eq(mModuleId)).list();
        }
        final List<String> entIds = new ArrayList<>();
        for (MvLns mvLns : session.getMvLnsDao().queryBuilder().where(MvLnsDao.Properties.Favorite.eq(true)).list()) {
            entIds.add(mvLns.getEntId());
        }
        return session.getLnsEntityDao().queryBuilder().where(LnsEntityDao.Properties.IdModule.eq(mModuleId),
                LnsEntityDao.Properties.Id.in(entIds)).list();
    }

    /** The number of the module's entities bookmarked in My Visit. */
    public int getMyVisitCount() {
        return getLnsEntities(true).size();
    }
}
