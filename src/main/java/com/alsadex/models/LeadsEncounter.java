/*
 * Holds one scanned lead as plain columns, plus helpers that give some columns another shape: the
 * five comments as one list, the qualifier ids as a list split from one joined string, and a
 * display name built from the two name parts. getComments always yields five entries with nulls
 * turned into empty strings, so passing its result to setComments writes every column back. The
 * qualifier helpers round-trip a list through qualifiersId, except that split drops trailing empty
 * ids.
 */
package com.alsadex.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Entity mapped to table "LEADS_ENCOUNTER": a scanned lead. Written by hand (the schema skips its
 * generation) for the list helpers below.
 */
public class LeadsEncounter {

    /** Separator (ASCII group separator) between the qualifier ids stored in qualifiersId. */
    private static final String QUALIFIERS_SEPARATOR = String.valueOf((char) 29);

    /**
     * Null for a new lead; QrCodeDispatcher copies a known badge's id here so that insertOrReplace
     * replaces that row instead of adding another.
     */
    private Long id;
    /**
     * Event the lead belongs to; QrCodeDispatcher sets it from the application's current event id
     * before storing.
     */
    private Long evt_id;
    /**
     * Filled only from a custom code's badge field; vCard leads leave it null, so they are never
     * matched to a known lead.
     */
    private String badge;
    /**
     * Scan time, set anew on each dispatch, also when a known badge is scanned again.
     */
    private Date date;
    /**
     * A vCard lead holds the card's first name entry here and an empty lastname.
     */
    private String firstname;
    private String lastname;
    private String function;
    private String company;
    /**
     * For vCard leads, address, phone and mail hold typed entries, each a type plus char 30 plus a
     * value, joined by char 29; null when the card has none.
     */
    private String address;
    private String country;
    private String region;
    private String phone;
    private String mail;
    private String sign;
    private String store_code;
    private String rpps;
    /**
     * The five comments are separate columns, handled together through getComments and
     * setComments.
     */
    private String comment1;
    private String comment2;
    private String comment3;
    private String comment4;
    private String comment5;
    /**
     * Qualifier ids joined by QUALIFIERS_SEPARATOR; QrCodeDispatcher carries it over, like the
     * comments, when a known badge is rescanned.
     */
    private String qualifiersId;

    public LeadsEncounter() {
    }

    /**
     * Sets every column at once, arguments in the order the fields are declared.
     */
    public LeadsEncounter(Long id, Long evt_id, String badge, Date date, String firstname,
            String lastname, String function, String company, String address, String country,
            String region, String phone, String mail, String sign, String store_code, String rpps,
            String comment1, String comment2, String comment3, String comment4, String comment5,
            String qualifiersId) {
        this.id = id;
        this.evt_id = evt_id;
        this.badge = badge;
        this.date = date;
        this.firstname = firstname;
        this.lastname = lastname;
        this.function = function;
        this.company = company;
        this.address = address;
        this.country = country;
        this.region = region;
        this.phone = phone;
        this.mail = mail;
        this.sign = sign;
        this.store_code = store_code;
        this.rpps = rpps;
        this.comment1 = comment1;
        this.comment2 = comment2;
        this.comment3 = comment3;
        this.comment4 = comment4;
        this.comment5 = comment5;
        this.qualifiersId = qualifiersId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEvt_id() {
        return evt_id;
    }

    public void setEvt_id(Long evt_id) {
        this.evt_id = evt_id;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getStore_code() {
        return store_code;
    }

    public void setStore_code(String store_code) {
        this.store_code = store_code;
    }

    public String getRpps() {
        return rpps;
    }

    public void setRpps(String rpps) {
        this.rpps = rpps;
    }

    public String getComment1() {
        return comment1;
    }

    public void setComment1(String comment1) {
        this.comment1 = comment1;
    }

    public String getComment2() {
        return comment2;
    }

    public void setComment2(String comment2) {
        this.comment2 = comment2;
    }

    public String getComment3() {
        return comment3;
    }

    public void setComment3(String comment3) {
        this.comment3 = comment3;
    }

    public String getComment4() {
        return comment4;
    }

    public void setComment4(String comment4) {
        this.comment4 = comment4;
    }

    public String getComment5() {
        return comment5;
    }

    public void setComment5(String comment5) {
        this.comment5 = comment5;
    }

    public String getQualifiersId() {
        return qualifiersId;
    }

    public void setQualifiersId(String qualifiersId) {
        this.qualifiersId = qualifiersId;
    }

    /**
     * @return comment1 to comment5, in that order, "" for a missing one (a null sent to the backend
     * would come back as the text "null", as LeadsResponseParser reads comments with asText()).
     */
    public List<String> getComments() {
        // A fresh list of exactly five items is built on each call, so callers may index 0 to 4
        // and changing it does not touch the fields.
        List<String> comments = new ArrayList<>();
        for (String comment : new String[]{comment1, comment2, comment3, comment4, comment5}) {
            comments.add(comment == null ? "" : comment);
        }
        return comments;
    }

    /**
     * Stores element i into comment i+1. A shorter list leaves the remaining comments null.
     */
    public void setComments(List<String> comments) {
        // A fixed array of five: a list of two leaves values[2] to values[4] null, clearing
        // comment3 to comment5, and elements after the fifth are ignored.
        String[] values = new String[5];
        for (int i = 0; i < values.length && i < comments.size(); i++) {
            values[i] = comments.get(i);
        }
        comment1 = values[0];
        comment2 = values[1];
        comment3 = values[2];
        comment4 = values[3];
        comment5 = values[4];
    }

    /**
     * @return the checked qualifier ids, split from qualifiersId; empty when there are none.
     */
    public List<String> getQualifiersIdArray() {
        // Null and an empty string both mean no qualifiers; without this check, splitting "" would
        // give one empty id.
        if (TextUtils.isEmpty(qualifiersId)) {
            return new ArrayList<>();
        }
        // Wrapped in an ArrayList because Arrays.asList is fixed-size; split drops trailing
        // empties, so "7" followed by the separator gives ["7"].
        return new ArrayList<>(Arrays.asList(qualifiersId.split(QUALIFIERS_SEPARATOR)));
    }

    public void setQualifiersIdArray(List<String> qualifiersIds) {
        // An empty list stores "", which getQualifiersIdArray reads back as an empty list.
        qualifiersId = TextUtils.join(QUALIFIERS_SEPARATOR, qualifiersIds);
    }

    /**
     * The name is not stored: it is firstname and lastname joined with a space (vCard leads keep
     * the whole name in firstname). Empty when both are null.
     */
    public String getName() {
        // Trimming removes the joining space when a part is missing: firstname "Ann" with a null
        // lastname gives "Ann", not "Ann ".
        return ((firstname == null ? "" : firstname) + " " + (lastname == null ? "" : lastname)).trim();
    }
}
