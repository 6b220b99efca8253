package com.alsadex.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The leads and qualifiers of one sync, in both directions: sent as JSON by
 * V4ServiceWrapper.sendLeads and read back from the answer by LeadsResponseParser.
 * Serialised from its fields only: {"leads": [...], "qualifiers": [...]}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE,
        setterVisibility = Visibility.NONE)
public class SyncLeadsList {

    @JsonProperty("leads")
    private List<SyncLeads> syncLeadsList = new ArrayList<>();

    @JsonProperty("qualifiers")
    private List<SyncLeadsQualifiers> syncLeadsQualifiersList = new ArrayList<>();

    public SyncLeadsList() {
    }

    public void addSyncLeads(SyncLeads syncLeads) {
        syncLeadsList.add(syncLeads);
    }

    public void addSyncLeadsQualifiers(SyncLeadsQualifiers syncLeadsQualifiers) {
        syncLeadsQualifiersList.add(syncLeadsQualifiers);
    }

    /** @return the live list of leads (never null). */
    public List<SyncLeads> getSyncLeadsList() {
        return syncLeadsList;
    }

    /** @return the live list of qualifiers (never null). */
    public List<SyncLeadsQualifiers> getSyncLeadsQualifiersList() {
        return syncLeadsQualifiersList;
    }
}
