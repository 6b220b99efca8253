/*
 * Resolves a leads module by id, or the event's last one when the id is null, then follows its id
 * references to the settings and QR code rows in that event's session. The settings sub-getters
 * chain through getLeadsSettings. Encounter lookups take a string id parsed as a long, or a badge.
 * Edits both update the row and hand it to LeadsLicenceTask for syncing.
 */
package com.alsadex.providers.moduleproviders;

import com.alsadex.Application;
import com.alsadex.dao.DaoSession;
import com.alsadex.dao.LeadsEncounterDao;
import com.alsadex.dispatchers.QrCodeDispatcher;
import com.alsadex.entities.AbstractPojo;
import com.alsadex.models.LeadsEncounter;
import com.alsadex.models.LeadsModule;
import com.alsadex.models.LeadsQRCode;
import com.alsadex.models.LeadsQualifierQualifiers;
import com.alsadex.models.LeadsSettings;
import com.alsadex.models.LeadsSettingsExport;
import com.alsadex.models.LeadsSettingsLeads;
import com.alsadex.models.LeadsSettingsQualifier;
import com.alsadex.models.LeadsSettingsScan;
import com.alsadex.common.tasks.LeadsLicenceTask;

import java.util.List;

/**
 * Reads a leads module's configuration and its encounters in the event's database. The singleton
 * is not tied to a module: it reads the event's last leads module.
 */
public class LeadsModuleProvider extends ModuleProvider {

    private static LeadsModuleProvider sInstance;

    private final long mEventId;
    private final String mModuleId;

    public LeadsModuleProvider(long eventId, String moduleId) {
        mEventId = eventId;
        mModuleId = moduleId;
    }

    public static synchronized LeadsModuleProvider getInstance() {
        // Rebuilt whenever instanceNullOrOld says so, with the current event id and a null module
        // id, so getModule() falls back to the last leads module.
        if (instanceNullOrOld(sInstance)) {
            sInstance = new LeadsModuleProvider(Application.getInstance().getEventId(), null);
        }
        return sInstance;
    }

    private DaoSession getSession() {
        // The session is looked up on each call from the event id fixed at construction, not from
        // the current event.
        return Application.getInstance().getDaoSession(mEventId);
    }

    @Override
    public String getMenuId() {
        return "leads";
    }

    @Override
    public AbstractPojo getEntity(long id) {
        // No leads entity is resolved by numeric id here; callers always get null.
        return null;
    }

    public LeadsModule getModule() {
        return getModule(mModuleId);
    }

    /** @return the module with this id; with no id, the event's last leads module (or null). */
    public LeadsModule getModule(String moduleId) {
        if (moduleId != null) {
            return getSession().getLeadsModuleDao().load(moduleId);
        }
        List<LeadsModule> all = getSession().getLeadsModuleDao().loadAll();
        // Takes the last of loadAll's rows: for modules [A, B, C] it returns C, and for none it
        // returns null.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    public LeadsSettings getLeadsSettings() {
        LeadsModule module = getModule();
        // Null when there is no module or when the module references no settings row.
        return module == null || module.getIdSettings() == null ? null : getSession().getLeadsSettingsDao().load(module.getIdSettings());
    }

    public LeadsQRCode getLeadsQRCode() {
        LeadsModule module = getModule();
        return module == null || module.getIdQRCode() == null ? null : getSession().getLeadsQRCodeDao().load(module.getIdQRCode());
    }

    public LeadsSettingsScan getLeadsSettingsScan() {
        // Requires a leads module with a settings row, as do the three getters below.
        return getSession().getLeadsSettingsScanDao().load(getLeadsSettings().getIdScanSettings());
    }

    public LeadsSettingsLeads getLeadsSettingsLeads() {
        return getSession().getLeadsSettingsLeadsDao().load(getLeadsSettings().getIdLeadsSettings());
    }

    public LeadsSettingsQualifier getLeadsSettingsQualifier() {
        return getSession().getLeadsSettingsQualifierDao().load(getLeadsSettings().getIdQualifierSettings());
    }

    public LeadsSettingsExport getLeadsSettingsExport() {
        return getSession().getLeadsSettingsExportDao().load(getLeadsSettings().getIdExportSettings());
    }

    public boolean isVCard() {
        // The constant is the receiver, so a null type counts as not vCard.
        return "vcard".equals(getLeadsQRCode().getType());
    }

    /** @return the last scanned encounter as the details screen looks it up: its id for a vCard, else its badge. */
    public String getQrCodeDispatcherLeadsId() {
        return isVCard() ? QrCodeDispatcher.getLeadsEncId() : QrCodeDispatcher.getLeadsEncBadge();
    }

    public LeadsEncounter getLeadsEncounterById(String id) {
        // The id must be a decimal long; Long.valueOf throws NumberFormatException otherwise.
        return getSession().getLeadsEncounterDao().load(Long.valueOf(id));
    }

    public LeadsEncounter getLeadsEncounterByBadge(String badge) {
        // unique() returns null when nothing matches and throws if several encounters share the
        // badge.
        return getSession().getLeadsEncounterDao().queryBuilder().where(LeadsEncounterDao.Properties.Badge.eq(badge)).build().unique();
    }

    public void deleteLeadsEncounterById(String id) {
        getSession().getLeadsEncounterDao().deleteByKey(Long.valueOf(id));
    }

    /** Marks the qualifier as used now (seconds), when it exists. */
    public void updateQualifier(String qualifierId) {
        LeadsQualifierQualifiers qualifier = getSession().getLeadsQualifierQualifiersDao().load(qualifierId);
        if (qualifier != null) {
            // Integer division truncates, e.g. 12,345 ms becomes 12 with the remainder dropped.
            qualifier.setLastUpdate(System.currentTimeMillis() / 1000);
            getSession().getLeadsQualifierQualifiersDao().update(qualifier);
        }
    }

    /** Stores the edited encounter and queues it for the backend. */
    public void updateLeadsEncounter(LeadsEncounter enc) {
        // The local row is updated before the encounter and the event id are passed to the sync
        // task.
        getSession().getLeadsEncounterDao().update(enc);
        LeadsLicenceTask.syncLeads(enc, mEventId);
    }
}
