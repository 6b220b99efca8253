/*
 * Holds one row of the leads module's settings and answers two yes-or-no questions about the
 * current event from it. Each static getter reloads the whole table on every call, with no cache,
 * so a change stored through the DAO is seen at once. A missing row and a null flag both read as
 * false.
 */
package com.alsadex.models;

import com.alsadex.Application;

import java.util.List;

/**
 * Entity mapped to table "LEADS_SETTINGS". Written by hand (the schema skips its generation) for the
 * statics below, which read the current settings: the last row of the current event's table.
 */
public class LeadsSettings {

    private Long id;
    private String idModule;
    private Boolean isOnline;
    private Boolean hasShareContact;
    /**
     * A plain int, unlike the Boolean flags beside it, so an unset value reads 0 rather than null.
     */
    private int comments;
    private String mode;
    /**
     * Ids of related settings rows, kept as stored; this class reads none of them.
     */
    private Long idScanSettings;
    private Long idLeadsSettings;
    private Long idQualifierSettings;
    private Long idExportSettings;

    public LeadsSettings() {
    }

    /**
     * Sets every column at once, arguments in the order the fields are declared.
     */
    public LeadsSettings(Long id, String idModule, Boolean isOnline, Boolean hasShareContact,
            int comments, String mode, Long idScanSettings, Long idLeadsSettings,
            Long idQualifierSettings, Long idExportSettings) {
        this.id = id;
        this.idModule = idModule;
        this.isOnline = isOnline;
        this.hasShareContact = hasShareContact;
        this.comments = comments;
        this.mode = mode;
        this.idScanSettings = idScanSettings;
        this.idLeadsSettings = idLeadsSettings;
        this.idQualifierSettings = idQualifierSettings;
        this.idExportSettings = idExportSettings;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getIdModule() {
        return idModule;
    }

    public void setIdModule(String idModule) {
        this.idModule = idModule;
    }

    public Boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(Boolean isOnline) {
        this.isOnline = isOnline;
    }

    public Boolean getHasShareContact() {
        return hasShareContact;
    }

    public void setHasShareContact(Boolean hasShareContact) {
        this.hasShareContact = hasShareContact;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public Long getIdScanSettings() {
        return idScanSettings;
    }

    public void setIdScanSettings(Long idScanSettings) {
        this.idScanSettings = idScanSettings;
    }

    public Long getIdLeadsSettings() {
        return idLeadsSettings;
    }

    public void setIdLeadsSettings(Long idLeadsSettings) {
        this.idLeadsSettings = idLeadsSettings;
    }

    public Long getIdQualifierSettings() {
        return idQualifierSettings;
    }

    public void setIdQualifierSettings(Long idQualifierSettings) {
        this.idQualifierSettings = idQualifierSettings;
    }

    public Long getIdExportSettings() {
        return idExportSettings;
    }

    public void setIdExportSettings(Long idExportSettings) {
        this.idExportSettings = idExportSettings;
    }

    private static LeadsSettings getCurrent() {
        // The last element of the loaded list stands for the current settings; an empty table
        // gives null, which both getters map to false.
        List<LeadsSettings> all = Application.getInstance().getCurrentDaoSession().getLeadsSettingsDao().loadAll();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** @return whether the leads module works online; false when there are no settings. */
    public static boolean getLeadsIsOnline() {
        LeadsSettings current = getCurrent();
        // Boolean.TRUE.equals makes a null isOnline count as false instead of throwing on
        // unboxing, so only a stored true returns true.
        return current != null && Boolean.TRUE.equals(current.isOnline);
    }

    /** @return whether a lead can be shared as a contact; false when there are no settings. */
    public static boolean getLeadsHasShareContact() {
        LeadsSettings current = getCurrent();
        // Same rule as above: a null hasShareContact reads as false.
        return current != null && Boolean.TRUE.equals(current.hasShareContact);
    }
}
