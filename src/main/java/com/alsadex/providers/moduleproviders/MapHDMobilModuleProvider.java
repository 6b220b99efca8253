package com.alsadex.providers.moduleproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alsadex.Application;
import com.alsadex.common.picasso.GEPicasso;
import com.alsadex.dao.DaoSession;
import com.alsadex.dao.HomeButtonDao;
import com.alsadex.dao.LnsFieldDao;
import com.alsadex.dao.LnsFieldDescriptionDao;
import com.alsadex.dao.ListElementDao;
import com.alsadex.dao.MvLnsDao;
import com.alsadex.entities.AbstractPojo;
import com.alsadex.models.HomeButton;
import com.alsadex.models.ListElement;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsField;
import com.alsadex.models.LnsFieldDescription;
import com.alsadex.models.MapHDMobilModule;
import com.alsadex.models.MvLns;
import com.alsadex.modules.maphdm.map.MapView;
import com.alsadex.modules.maphdm.map.datamanager.model.GeoItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * An HD map module of an event: its settings (MapHDMobilModule), the LNS entities placed on it (an
 * LNS field of type "geoid" holds "geoId" or "geoId,..."), its areas (a ListItem) and the
 * bookmarked booths of My Visit.
 */
public class MapHDMobilModuleProvider extends ModuleProvider {

    private static final String GEOID_FIELD_TYPE = "geoid";

    private static MapHDMobilModuleProvider sInstance;

    private final long mEventId;
    private final String mModuleId;

    public MapHDMobilModuleProvider(long eventId, String moduleId) {
        mEventId = eventId;
        mModuleId = moduleId;
    }

    /** A provider tied to no module, for the event-wide questions (bookmarks). */
    public static MapHDMobilModuleProvider getInstance(long eventId) {
        if (instanceNullOrOld(sInstance) || sInstance.mEventId != eventId) {
            sInstance = new MapHDMobilModuleProvider(eventId, null);
        }
        return sInstance;
    }

    public static String menuId() {
        return "hdmmap";
    }

    @Override
    public String getMenuId() {
        return menuId();
    }

    @Override
    public AbstractPojo getEntity(long id) {
        return null;
    }

    private DaoSession getSession() {
        return Application.getInstance().getDaoSession(mEventId);
    }

    public MapHDMobilModule getModule() {
        return getSession().getMapHDMobilModuleDao().load(mModuleId);
    }

    public Float getZoom() {
        return getModule().getZoom();
    }

    public Integer getFloor() {
        return getModule().getFloor();
    }

    public boolean getHasRouting() {
        return Boolean.TRUE.equals(getModule().getHasRouting());
    }

    public boolean hasCareerPointFilter() {
        return Boolean.TRUE.equals(getModule().getHasCareerPointFilter());
    }

    /** The module's areas: key = geo id, s = name. */
    public List<ListElement> getJumpToList() {
        String listId = getModule().getIdJumpToList();
        if (listId == null) {
            return new ArrayList<>();
        }
        return getSession().getListElementDao().queryBuilder()
                .where(ListElementDao.Properties.IdListItem.eq(listId)).list();
    }

    /** The LNS fields of type "geoid". */
    public List<LnsField> getLnsFieldList() {
        List<String> descriptionIds = new ArrayList<>();
        for (LnsFieldDescription description : getSession().getLnsFieldDescriptionDao().queryBuilder()
                .where(LnsFieldDescriptionDao.Properties.Type.eq(GEOID_FIELD_TYPE)).list()) {
            descriptionIds.add(description.getId());
        }
        return getSession().getLnsFieldDao().queryBuilder()
                .where(LnsFieldDao.Properties.IdFieldDescription.in(descriptionIds)).list();
    }

    /** The entities that have one of the fields. */
    public List<LnsEntity> getLnsEntityList(List<LnsField> fields) {
        List<LnsEntity> result = new ArrayList<>();
        for (LnsField field : fields) {
            LnsEntity entity = getSession().getLnsEntityDao().load(field.getIdEntity());
            if (entity != null && !result.contains(entity)) {
                result.add(entity);
            }
        }
        return result;
    }

    /** The entities placed at geoId by one of the fields. */
    public List<LnsEntity> getLnsList(List<LnsField> fields, String geoId) {
        List<LnsField> atGeoId = new ArrayList<>();
        for (LnsField field : fields) {
            if (geoId.equals(geoIdOf(field))) {
                atGeoId.add(field);
            }
        }
        return getLnsEntityList(atGeoId);
    }

    private static String geoIdOf(LnsField field) {
        return field.getStringValue() == null ? null : field.getStringValue().split(",")[0].trim();
    }

    /** The geo ids of the booths of the favorite entities of My Visit. */
    public ArrayList<String> getBookmarkedGeoIds() {
        ArrayList<String> result = new ArrayList<>();
        List<String> favoriteIds = new ArrayList<>();
        for (MvLns mvLns : getSession().getMvLnsDao().queryBuilder().where(MvLnsDao.Properties.Favorite.eq(true)).list()) {
            favoriteIds.add(mvLns.getEntId());
        }
        for (LnsField field : getLnsFieldList()) {
            String geoId = geoIdOf(field);
            if (favoriteIds.contains(field.getIdEntity()) && !TextUtils.isEmpty(geoId) && !result.contains(geoId)) {
                result.add(geoId);
            }
        }
        return result;
    }

    public GeoItem getGeoItemByGeoId(MapView mapView, String geoId) {
        if (mapView == null || mapView.getDatabaseHelper() == null) {
            return null;
        }
        return mapView.getDatabaseHelper().poiDao.getGeoItem(Long.parseLong(geoId));
    }

    /** The booth's name in the map data, "" when it has none. */
    public String getBoothNameByGeoId(MapView mapView, String geoId) {
        GeoItem item = getGeoItemByGeoId(mapView, geoId);
        return item == null || item.name == null ? "" : item.name;
    }

    public String getBoothNameByGeoId(MapView mapView, long geoId) {
        return getBoothNameByGeoId(mapView, String.valueOf(geoId));
    }

    /** The booth's floor, else the level shown. */
    public String getFloorByGeoId(MapView mapView, String geoId) {
        GeoItem item = getGeoItemByGeoId(mapView, geoId);
        return String.valueOf(item != null ? item.floor : mapView.getLevel());
    }

    /** The icon of the module's home button; null when it has none or it cannot be loaded. Blocks. */
    public Bitmap getModuleIcon(Context context, String moduleId) {
        if (moduleId == null) {
            return null;
        }
        HomeButton button = getSession().getHomeButtonDao().queryBuilder()
                .where(HomeButtonDao.Properties.ModuleId.eq(moduleId)).limit(1).unique();
        if (button == null || TextUtils.isEmpty(button.getIcon())) {
            return null;
        }
        try {
            return GEPicasso.with(context).load(button.getIcon()).get();
        } catch (IOException e) {
            Timber.e(e, "Cannot load the icon of module %s", moduleId);
            return null;
        }
    }
}
