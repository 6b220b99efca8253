package com.alsadex.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One typed vCard entry (address, phone or mail): {"type": "home", "data": "12 Main St"}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE,
        setterVisibility = Visibility.NONE)
public class SyncLeadsTypeData {

    /** Separator (ASCII record separator) between type and data in the stored form. */
    static final char TYPE_DATA_SEPARATOR = (char) 30;

    @JsonProperty("type")
    private String type;

    @JsonProperty("data")
    private String data;

    public SyncLeadsTypeData() {
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * @return the stored form: type, char 30, data (what LeadsEncounter keeps per entry).
     */
    @Override
    public String toString() {
        return type + TYPE_DATA_SEPARATOR + data;
    }
}
