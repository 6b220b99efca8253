/*
 * Reads and edits the local database and preferences behind the "my visit" feature of an event:
 * the visit settings, bookmarked entities, map tours and their notes. Callers share one instance
 * obtained through getInstance. Its constructor caches the current session's single Visit row,
 * which the settings getters read without querying again, and resetSingleton drops that instance
 * so the next getInstance loads the row afresh. Methods without an event id use the current DAO
 * session, while those taking eventId open that event's session. The bookmark queries chain
 * through getGeoIdFields, which links favorite MvLns rows to geoid-typed fields and their
 * entities.
 */
package com.alsadex.providers.moduleproviders;

import com.alsadex.Application;
import com.alsadex.dao.DaoSession;
import com.alsadex.dao.EncounterDao;
import com.alsadex.dao.HomeButtonDao;
import com.alsadex.dao.LnsEntityDao;
import com.alsadex.dao.LnsFieldDao;
import com.alsadex.dao.LnsFieldDescriptionDao;
import com.alsadex.dao.MvLnsAnnotationNoteDao;
import com.alsadex.dao.MvLnsAudioNoteDao;
import com.alsadex.dao.MvLnsDao;
import com.alsadex.dao.MvLnsPhotoNoteDao;
import com.alsadex.dao.MvLnsVideoNoteDao;
import com.alsadex.dao.MvLnsWrittenNoteDao;
import com.alsadex.dao.MvMapTourDao;
import com.alsadex.dao.VisitDao;
import com.alsadex.entities.AbstractPojo;
import com.alsadex.models.Encounter;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsField;
import com.alsadex.models.LnsFieldDescription;
import com.alsadex.models.LnsModule;
import com.alsadex.models.MvLns;
import com.alsadex.models.MvMapTour;
import com.alsadex.models.Visit;
import com.alsadex.providers.HomeProvider;
import com.alsadex.utils.BooleanUtils;
import com.alsadex.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;

public class MyVisitModuleProvider extends ModuleProvider {
	
	/**
	 * Per-event preference key templates; %d takes the event id, so event 42 gives
	 * "key_should_ask_download_42" and "key_timestamp_42".
	 */
	public static final String fKeyShouldAskDownload = "key_should_ask_download_%d";
	public static final String fKeyTimeStamp = "key_timestamp_%d";
	/**
	 * volatile so that the double-checked creation in getInstance hands other threads a fully
	 * built instance.
	 */
	private static volatile MyVisitModuleProvider instance = null;
	/**
	 * Snapshot of the Visit row taken when the instance is built, or null when the table is empty,
	 * which every getter below treats as the feature being off. Later database changes are not
	 * seen until the instance is replaced.
	 */
	private Visit mVisitEntity;
	
	public static MyVisitModuleProvider getInstance() {
		if (instanceNullOrOld(instance)) {
			synchronized (MyVisitModuleProvider.class) {
				// The second check inside the lock stops two threads that both saw a stale
				// instance from each building one.
				if (instanceNullOrOld(instance)) {
					instance = new MyVisitModuleProvider();
				}
			}
		}
		return instance;
	}
	
	public static String menuId() {
		return "myVisit";
	}

	@Override
	public String getMenuId() {
		return menuId();
	}
	
	protected MyVisitModuleProvider() {
		final DaoSession session = Application.getInstance().getCurrentDaoSession();
		final VisitDao visitDAO = session.getVisitDao();
		// unique() yields the sole Visit row, or null when there is none.
		mVisitEntity = visitDAO.queryBuilder().unique();
	}
	
	@Override
	public AbstractPojo getEntity(long id) {
		return null;
	}
	
	/**
	 * Is the map module is activate for My Visit
	 */
	public boolean isModuleMapActivated() {
		final DaoSession session = Application.getInstance().getCurrentDaoSession();
		final HomeButtonDao buttonDAO = session.getHomeButtonDao();
		// Activated when a home button row exists whose module is "map".
		return (buttonDAO.queryBuilder().where(HomeButtonDao.Properties.Module.eq("map")).unique() != null);
	}
	
	/**
	 * Is the LnsModule activate?
	 */
	public boolean isModuleLnsActivated(final LnsModule lnsModule) {
		final DaoSession session = Application.getInstance().getCurrentDaoSession();
		final HomeButtonDao buttonDAO = session.getHomeButtonDao();

		// Counts home buttons pointing at the LNS module menu with this module's id; any number
		// above zero counts as activated.
		return (buttonDAO.queryBuilder().where(HomeButtonDao.Properties.Module.eq(LnsModuleProvider.menuId()), HomeButtonDao.Properties.ModuleId.eq(lnsModule.getId())).count() > 0);
	}
	
	public boolean hasRepport(){
		return (mVisitEntity != null && BooleanUtils.isTrue(mVisitEntity.getReportEnabled()));
	}

	/**
	 * Does the user has checked to be contacted back by the event team?
	 */
	public boolean getMailChecked() {
		return (mVisitEntity != null) ? BooleanUtils.isTrue(mVisitEntity.getCheckboxChecked()) : false;
	}

	/**
	 * Get tag to display next to mail checkbox
	 */
	public String getMailText() {
		return (mVisitEntity != null) ? mVisitEntity.getCheckboxText() : null;
	}

    public String getCnilText() {
        return (mVisitEntity != null) ? mVisitEntity.getLegalMentionsText() : null;
    }

    /**
     * Display the custom legal mentions on my visit page
     */
    public boolean hasLegalMentions() {
		return (mVisitEntity != null) ? BooleanUtils.isTrue(mVisitEntity.getLegalMentionsEnabled()) : false;
	}

	/**
	 * Remove an Encounter
	 */
	public void removeEncounter(final Encounter entity) {
		final DaoSession session = Application.getInstance().getCurrentDaoSession();
		final EncounterDao dao = session.getEncounterDao();
		dao.delete(entity);
	}
	
	/**
	 * Get Encounter by Encounter id.
	 */
	public Encounter getEncounter(long id) {
		final DaoSession session = Application.getInstance().getCurrentDaoSession();
		final EncounterDao dao = session.getEncounterDao();
		return dao.load(id);
	}


	@Override
	public boolean getIsMyVisitMenuActivated() {

		return false;
	}
	
	/**
	 * My Visit is displayed on home menu if
	 * the Home has the "visit" module and
	 * the visit entity has been retrieved.
	 */
	public boolean isActivated() {
		// Needs both the "visit" home module and a Visit row cached at construction.
		return (HomeProvider.getInstance().hasModule("visit") && mVisitEntity != null);
	}

	/**
	 * Erase all my visit entities in the database
	 */
	public void removeMyVisit(){
		// Clears the MvLns table and its five note tables in the current session; map tours and
		// the cached Visit are left as they are.
		final DaoSession session = Application.getInstance().getCurrentDaoSession();
		final MvLnsDao dao = session.getMvLnsDao();
		dao.deleteAll();

		final MvLnsAnnotationNoteDao annotationNoteDao = session.getMvLnsAnnotationNoteDao();
		annotationNoteDao.deleteAll();

		final MvLnsAudioNoteDao annotationAudioDao = session.getMvLnsAudioNoteDao();
		annotationAudioDao.deleteAll();

		final MvLnsPhotoNoteDao annotationPhotoDao = session.getMvLnsPhotoNoteDao();
		annotationPhotoDao.deleteAll();

		final MvLnsVideoNoteDao annotationVideoDao = session.getMvLnsVideoNoteDao();
		annotationVideoDao.deleteAll();

		final MvLnsWrittenNoteDao annotationWrittenDao = session.getMvLnsWrittenNoteDao();
		annotationWrittenDao.deleteAll();
	}
	
	public static void resetSingleton(){
		instance = null;
	}
	
	public boolean shouldAskDownload(){
		// Defaults to true when nothing has been stored for the current event.
		return Application.getInstance().getPreferences().getBoolean(String.format(fKeyShouldAskDownload, Application.getInstance().getEventId()), true);
	}
	
	public long getLastTimeStamp() {
		// Returns 0 when no timestamp has been stored for the current event.
		return Application.getInstance().getPreferences().getLong(String.format(fKeyTimeStamp, Application.getInstance().getEventId()), 0);
	}

	public void setShouldAskDownload(boolean shouldAsk) {
		// apply() writes to disk in the background, but a read right after on the same preferences
		// already sees the new value.
		Application.getInstance().getPreferences().edit().putBoolean(String.format(fKeyShouldAskDownload, Application.getInstance().getEventId()), shouldAsk).apply();
	}
	
	/**
	 * Check if need authent.
	 *
	 * @return true if need to show authent and false if not
	 */
	public boolean needAuthent() {
		// Unlike the cached mVisitEntity, this loads the Visit rows afresh and looks only at the
		// first one.
		final List<Visit> visits = Application.getInstance().getCurrentDaoSession().getVisitDao().loadAll();
		if (!CollectionsUtils.isEmpty(visits)) {
			if (BooleanUtils.isTrue(visits.get(0).getIsConnected())) {
				// When the visit requires a connection, authentication is needed exactly when the
				// current event has no profile entity.
				return (ProfileModuleProvider.getInstance(Application.getInstance().getEventId()).getProfile() == null);
			}
		}
		
		return false;
	}

	/**
	 * Get Visit entity.
	 *
	 * @param eventId the event id.
	 *
	 * @return the visit.
	 */
	public Visit getVisit(final long eventId) {
		return Application.getInstance().getDaoSession(eventId).getVisitDao().queryBuilder().unique();
	}
	
	public List<MvMapTour> getMvMapTours(final long eventId) {
		final DaoSession session = Application.getInstance().getDaoSession(eventId);
		final MvMapTourDao mapTourDao = session.getMvMapTourDao();
		return mapTourDao.queryBuilder().build().list();
	}
	
	public void addMvMapTour(final long eventId, final MvMapTour mvMapTour) {
		final DaoSession session = Application.getInstance().getDaoSession(eventId);
		final MvMapTourDao mapTourDao = session.getMvMapTourDao();
		mapTourDao.insert(mvMapTour);
	}
	
	public void updateMvMapTour(final long eventId, final MvMapTour mvMapTour) {
		final DaoSession session = Application.getInstance().getDaoSession(eventId);
		final MvMapTourDao mapTourDao = session.getMvMapTourDao();
		// insertOrReplace overwrites the row with the same key, or inserts it when absent.
		mapTourDao.insertOrReplace(mvMapTour);
	}
	
	public void deleteMvMapTour(final long eventId, final MvMapTour mvMapTour) {
		final DaoSession session = Application.getInstance().getDaoSession(eventId);
		final MvMapTourDao mapTourDao = session.getMvMapTourDao();
		mapTourDao.delete(mvMapTour);
	}
	
	public List<LnsEntity> getBookmarkedLnsEntities(final long eventId) {
		final DaoSession daoSession = Application.getInstance().getDaoSession(eventId);
		// Favorite MvLns rows refer to entities by string entity id; those ids then select the
		// LnsEntity rows.
		final List<MvLns> mvLnsList = daoSession.getMvLnsDao().queryBuilder().where(MvLnsDao.Properties.Favorite.eq(true)).list();
		final String entIds[] = new String[mvLnsList.size()];
		for (int i = 0; i < mvLnsList.size(); i++) {
			entIds[i] = mvLnsList.get(i).getEntId();
		}
		return daoSession.getLnsEntityDao().queryBuilder().where(LnsEntityDao.Properties.Id.in(entIds)).list();
	}
	
	public List<LnsField> getGeoIdFields(final long eventId) {
		final DaoSession daoSession = Application.getInstance().getDaoSession(eventId);
		final List<MvLns> mvLnsList = daoSession.getMvLnsDao().queryBuilder().where(MvLnsDao.Properties.Favorite.eq(true)).list();
		final String entIds[] = new String[mvLnsList.size()];
		for (int i = 0; i < mvLnsList.size(); i++) {
			entIds[i] = mvLnsList.get(i).getEntId();
		}
		
		// Ids of every field description typed "geoid"; fields using one of them hold a geo id
		// value.
		final List<LnsFieldDescription> lfdList = daoSession.getLnsFieldDescriptionDao().queryBuilder().where(LnsFieldDescriptionDao.Properties.Type.eq("geoid")).build().list();
		final String fdids[] = new String[lfdList.size()];
		for (int i = 0; i < lfdList.size(); i++) {
			fdids[i] = lfdList.get(i).getId();
		}
		
		// Keeps only fields that are both geoid-typed and on a favorite entity. They come in entity
		// id order, as getBookmarkedLnsEntitiesWithGeoId gives its entities.
		return daoSession.getLnsFieldDao().queryBuilder().where(LnsFieldDao.Properties.IdFieldDescription.in(fdids), LnsFieldDao.Properties.IdEntity.in(entIds)).orderAsc(LnsFieldDao.Properties.IdEntity).list();
	}
	
	public List<String> getBookmarkedGeoIds(final long eventId) {
		final List<LnsField> lfList = getGeoIdFields(eventId);
		final List<String> geoIds = new ArrayList<>();
		
		for (LnsField field : lfList) {
			// A value with a comma keeps only the part before the first comma, so "hallB,12" adds
			// "hallB"; a value without one is added whole. A geo id already in the list is
			// skipped, so the result keeps first-seen order without duplicates. Since split drops
			// trailing empty parts, "hallB," has length 1 and is added whole.
			if (field.getStringValue().split(",").length > 1 && !geoIds.contains(field.getStringValue().split(",")[0])) {
				geoIds.add(field.getStringValue().split(",")[0]);
			} else if (field.getStringValue().split(",").length < 2 && !geoIds.contains(field.getStringValue())) {
				geoIds.add(field.getStringValue());
			}
		}
		
		return geoIds;
	}
	
	public List<LnsEntity> getBookmarkedLnsEntitiesWithGeoId(final long eventId) {
		final List<LnsField> lfList = getGeoIdFields(eventId);
		
		// An entity with several geoid fields appears here more than once; the IN filter still
		// returns each entity row once, sorted by id.
		final String entIdsWithGeoId[] = new String[lfList.size()];
		for (int i = 0; i < lfList.size(); i++) {
			entIdsWithGeoId[i] = lfList.get(i).getIdEntity();
		}
		
		final DaoSession daoSession = Application.getInstance().getDaoSession(eventId);
		return daoSession.getLnsEntityDao().queryBuilder().where(LnsEntityDao.Properties.Id.in(entIdsWithGeoId)).orderAsc(LnsEntityDao.Properties.Id).list();
	}
}
