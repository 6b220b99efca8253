/*
 * Holds the code and the two messages of a lead the backend rejected. Jackson reads and writes
 * them through the annotated fields alone, since getter and setter detection is turned off. Null
 * fields are left out of the output.
 */
package com.alsadex.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "error" object of a lead the backend rejected.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE,
        setterVisibility = Visibility.NONE)
public class SyncLeadsError {

    @JsonProperty("code")
    private String code;

    /**
     * Kept for the JSON only: no getter here reads it back.
     */
    @JsonProperty("devMsge")
    private String devMsge;

    @JsonProperty("usrMsge")
    private String usrMsge;

    public SyncLeadsError() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDevMsge(String devMsge) {
        this.devMsge = devMsge;
    }

    /** @return the message to show the user, may be null. */
    public String getUsrMsge() {
        return usrMsge;
    }

    public void setUsrMsge(String usrMsge) {
        this.usrMsge = usrMsge;
    }
}
