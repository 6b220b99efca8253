package com.alsadex.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One qualifier of a sync, under the JSON names LeadsResponseParser reads ("id", "unik", "value",
 * "account_id", "isCustom", "isEditable", "lastUpdate"). A qualifier to delete carries no id and
 * "delete": true (the key is left out otherwise). Serialised from its fields only.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE,
        setterVisibility = Visibility.NONE)
public class SyncLeadsQualifiers {

    @JsonProperty("id")
    private String id;

    @JsonProperty("unik")
    private String unik;

    @JsonProperty("value")
    private String value;

    @JsonProperty("account_id")
    private String account_id;

    @JsonProperty("isCustom")
    private Boolean isCustom;

    @JsonProperty("isEditable")
    private Boolean isEditable;

    @JsonProperty("lastUpdate")
    private Long lastUpdate;

    @JsonProperty("delete")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean delete;

    public SyncLeadsQualifiers() {
    }

    /**
     * @param delete true for a qualifier to delete.
     */
    public SyncLeadsQualifiers(boolean delete) {
        this.delete = delete;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUnik() {
        return unik;
    }

    public void setUnik(String unik) {
        this.unik = unik;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public Boolean getIsCustom() {
        return isCustom;
    }

    public void setIsCustom(Boolean isCustom) {
        this.isCustom = isCustom;
    }

    public Boolean getIsEditable() {
        return isEditable;
    }

    public void setIsEditable(Boolean isEditable) {
        this.isEditable = isEditable;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
