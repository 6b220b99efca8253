package com.alsadex.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One lead of a sync, under the JSON names LeadsResponseParser reads ("badge_id", "comments",
 * "content", "delete", "qualifiers", "lastUpdate", "error"). Serialised from its fields only.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE,
        setterVisibility = Visibility.NONE)
public class SyncLeads {

    @JsonProperty("badge_id")
    private String badgeId;

    @JsonProperty("comments")
    private List<String> comments = new ArrayList<>();

    @JsonProperty("content")
    private SyncLeadsContent syncLeadsContent = new SyncLeadsContent();

    @JsonProperty("delete")
    private boolean delete;

    /** Ids of the lead's checked qualifiers. */
    @JsonProperty("qualifiers")
    private List<String> qualifiers = new ArrayList<>();

    @JsonProperty("lastUpdate")
    private Long lastUpdate;

    @JsonProperty("error")
    private SyncLeadsError error;

    public SyncLeads() {
    }

    /**
     * @param delete true for a lead to delete, of which only the badge id is then set.
     */
    public SyncLeads(boolean delete) {
        this.delete = delete;
    }

    public String getBadgeId() {
        return badgeId;
    }

    public void setBadgeId(String badgeId) {
        this.badgeId = badgeId;
    }

    /** @return the comments (never null). */
    public List<String> getComments() {
        return comments;
    }

    public void setComments(List<String> comments) {
        this.comments = comments;
    }

    /** Sets the comment at index, growing the list with nulls up to it. */
    public void setComment(String comment, int index) {
        set(comments, comment, index);
    }

    /** @return the ids of the checked qualifiers (never null). */
    public List<String> getQualifiers() {
        return qualifiers;
    }

    public void setQualifiers(List<String> qualifiers) {
        this.qualifiers = qualifiers;
    }

    /** Sets the qualifier id at index, growing the list with nulls up to it. */
    public void setQualifier(String qualifierId, int index) {
        set(qualifiers, qualifierId, index);
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean getDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public SyncLeadsError getError() {
        return error;
    }

    public void setError(SyncLeadsError error) {
        this.error = error;
    }

    /** @return the lead's content (never null). */
    public SyncLeadsContent getSyncLeadsContent() {
        return syncLeadsContent;
    }

    private static void set(List<String> list, String value, int index) {
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, value);
    }
}
