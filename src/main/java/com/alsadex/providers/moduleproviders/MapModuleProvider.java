package com.alsadex.providers.moduleproviders;

import com.alsadex.Application;
import com.alsadex.dao.DaoSession;
import com.alsadex.dao.HomeButtonDao;
import com.alsadex.dao.LnsEntityDao;
import com.alsadex.dao.LnsFieldDao;
import com.alsadex.dao.LnsFieldDescriptionDao;
import com.alsadex.dao.MvLnsDao;
import com.alsadex.models.HomeButton;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsField;
import com.alsadex.models.LnsFieldDescription;
import com.alsadex.models.MvLns;
import com.alsadex.models.Plan;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The plans of the map module. An LNS entity is located on a plan by an LnsField whose description
 * has the type "plan" and whose value is the plan id. A plan is enabled when a "map" home button
 * opens its module.
 */
public class MapModuleProvider {

    public static final String FIELD_TYPE_PLAN = "plan";

    private long mEventId;

    public MapModuleProvider(long eventId) {
        mEventId = eventId;
    }

    public Plan getPlan(String planId) {
        return Application.getInstance().getDaoSession(mEventId).getPlanDao().load(planId);
    }

    public List<LnsEntity> getLnsEntities(String[] ids) {
        return Application.getInstance().getDaoSession(mEventId).getLnsEntityDao().queryBuilder()
                .where(LnsEntityDao.Properties.Id.in((Object[]) ids)).list();
    }

    /** The enabled plans on which at least one bookmarked entity is located, in plan order. */
    public static List<Plan> getEnabledMapsWithLocatedFavoritedLns(long eventId) {
        final DaoSession session = Application.getInstance().getDaoSession(eventId);
        final Set<String> planIds = new LinkedHashSet<>();
        for (LnsField field : getFavoritePlanFields(session)) {
            planIds.add(field.getStringValue());
        }
        final List<String> moduleIds = new ArrayList<>();
        for (HomeButton button : session.getHomeButtonDao().queryBuilder().where(HomeButtonDao.Properties.Module.eq("map")).list()) {
            moduleIds.add(button.getModuleId());
        }
        final List<Plan> plans = new ArrayList<>();
        for (Plan plan : session.getPlanDao().loadAll()) {
            if (planIds.contains(plan.getId()) && moduleIds.contains(plan.getModuleId())) {
                plans.add(plan);
            }
        }
        return plans;
    }

    /** The ids of the bookmarked entities located on the plan. */
    public static String[] getFavoriteLocatedLnsIdsByMap(long eventId, String mapId) {
        final Set<String> ids = new LinkedHashSet<>();
        for (LnsField field : getFavoritePlanFields(Application.getInstance().getDaoSession(eventId))) {
            if (mapId.equals(field.getStringValue())) {
                ids.add(field.getIdEntity());
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    private static List<LnsField> getFavoritePlanFields(DaoSession session) {
        final List<String> entIds = new ArrayList<>();
        for (MvLns mvLns : session.getMvLnsDao().queryBuilder().where(MvLnsDao.Properties.Favorite.eq(true)).list()) {
            entIds.add(mvLns.getEntId());
        }
        final List<String> descIds = new ArrayList<>();
        for (LnsFieldDescription desc : session.getLnsFieldDescriptionDao().queryBuilder()
                .where(LnsFieldDescriptionDao.Properties.Type.eq(FIELD_TYPE_PLAN)).list()) {
            descIds.add(desc.getId());
        }
        return session.getLnsFieldDao().queryBuilder().where(LnsFieldDao.Properties.IdFieldDescription.in(descIds),
                LnsFieldDao.Properties.IdEntity.in(entIds)).list();
    }
}
