package com.alsadex.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The "content" object of a lead, under the JSON names LeadsResponseParser reads. vCard leads carry
 * their addresses, phones and mails as arrays of {"type", "data"} objects ("addresses", "tel",
 * "mail"). Serialised from its fields only, as the String setters of those lists do not match
 * their getters.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE,
        setterVisibility = Visibility.NONE)
public class SyncLeadsContent {

    @JsonProperty("date_scan")
    private String date_scan;

    @JsonProperty("firstname")
    private String firstname;

    @JsonProperty("lastname")
    private String lastname;

    @JsonProperty("function")
    private String function;

    @JsonProperty("company")
    private String company;

    @JsonProperty("address")
    private String address;

    @JsonProperty("country")
    private String country;

    @JsonProperty("phone")
    private String phone;

    @JsonProperty("email")
    private String email;

    @JsonProperty("region")
    private String region;

    @JsonProperty("sign")
    private String sign;

    @JsonProperty("store_code")
    private String store_code;

    @JsonProperty("rpps")
    private String rpps;

    @JsonProperty("name")
    private String name;

    @JsonProperty("addresses")
    private List<SyncLeadsTypeData> vCardAddresses = new ArrayList<>();

    @JsonProperty("tel")
    private List<SyncLeadsTypeData> tels = new ArrayList<>();

    @JsonProperty("mail")
    private List<SyncLeadsTypeData> mails = new ArrayList<>();

    public SyncLeadsContent() {
    }

    public String getDate_scan() {
        return date_scan;
    }

    public void setDate_scan(String date_scan) {
        this.date_scan = date_scan;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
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

    public String getRPPS() {
        return rpps;
    }

    public void setRPPS(String rpps) {
        this.rpps = rpps;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addVCardAddress(SyncLeadsTypeData address) {
        vCardAddresses.add(address);
    }

    /** @return the typed entries (never null). */
    public List<SyncLeadsTypeData> getVCardAddresses() {
        return vCardAddresses;
    }

    /** Rebuilds the entries from their stored form (see {@link #parseTypeData(String)}). */
    public void setVCardAddresses(String stored) {
        vCardAddresses = parseTypeData(stored);
    }

    public void addTel(SyncLeadsTypeData tel) {
        tels.add(tel);
    }

    /** @return the typed entries (never null). */
    public List<SyncLeadsTypeData> getTels() {
        return tels;
    }

    /** Rebuilds the entries from their stored form (see {@link #parseTypeData(String)}). */
    public void setTels(String stored) {
        tels = parseTypeData(stored);
    }

    public void addMail(SyncLeadsTypeData mail) {
        mails.add(mail);
    }

    /** @return the typed entries (never null). */
    public List<SyncLeadsTypeData> getMails() {
        return mails;
    }

    /** Rebuilds the entries from their stored form (see {@link #parseTypeData(String)}). */
    public void setMails(String stored) {
        mails = parseTypeData(stored);
    }

    /**
     * Parses the form LeadsEncounter stores typed entries in: entries joined by char 29, each one
     * type, char 30, data. An entry without char 30 is taken as data alone.
     */
    private static List<SyncLeadsTypeData> parseTypeData(String stored) {
        List<SyncLeadsTypeData> list = new ArrayList<>();
        if (stored == null || stored.isEmpty()) {
            return list;
        }
        for (String entry : stored.split(String.valueOf((char) 29))) {
            SyncLeadsTypeData typeData = new SyncLeadsTypeData();
            int separator = entry.indexOf(SyncLeadsTypeData.TYPE_DATA_SEPARATOR);
            if (separator < 0) {
                typeData.setData(entry);
            } else {
                typeData.setType(entry.substring(0, separator));
                typeData.setData(entry.substring(separator + 1));
            }
            list.add(typeData);
        }
        return list;
    }
}
