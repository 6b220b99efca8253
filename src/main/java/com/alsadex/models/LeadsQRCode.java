package com.alsadex.models;

import com.alsadex.Application;
import com.alsadex.dao.DaoSession;

import java.util.List;

/**
 * Entity mapped to table "LEADS_QRCODE": how the leads module's QR codes are read. Written by hand
 * (the schema skips its generation) for the statics below, which read the current configuration:
 * the last row of the current event's table, as LeadsResponseParser does.
 */
public class LeadsQRCode {

    private Long id;
    private String idModule;
    private String type;
    private String format;
    private String separator;
    private String prefix;
    private String encode;
    private Boolean hasLandingPage;
    private Integer fieldsCount;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private List<LeadsQRCodeFields> leadsQRCodeFieldsList;

    public LeadsQRCode() {
    }

    public LeadsQRCode(Long id, String idModule, String type, String format, String separator,
            String prefix, String encode, Boolean hasLandingPage, Integer fieldsCount) {
        this.id = id;
        this.idModule = idModule;
        this.type = type;
        this.format = format;
        this.separator = separator;
        this.prefix = prefix;
        this.encode = encode;
        this.hasLandingPage = hasLandingPage;
        this.fieldsCount = fieldsCount;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getEncode() {
        return encode;
    }

    public void setEncode(String encode) {
        this.encode = encode;
    }

    public Boolean getHasLandingPage() {
        return hasLandingPage;
    }

    public void setHasLandingPage(Boolean hasLandingPage) {
        this.hasLandingPage = hasLandingPage;
    }

    public Integer getFieldsCount() {
        return fieldsCount;
    }

    public void setFieldsCount(Integer fieldsCount) {
        this.fieldsCount = fieldsCount;
    }

    /** The fields of this code (rows whose idLeadsQRCode is this id), loaded on first access. */
    public List<LeadsQRCodeFields> getLeadsQRCodeFieldsList() {
        if (leadsQRCodeFieldsList == null) {
            leadsQRCodeFieldsList = daoSession.getLeadsQRCodeFieldsDao()._queryLeadsQRCode_LeadsQRCodeFieldsList(id);
        }
        return leadsQRCodeFieldsList;
    }

    private static LeadsQRCode getCurrent() {
        List<LeadsQRCode> all = Application.getInstance().getCurrentDaoSession().getLeadsQRCodeDao().loadAll();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** @return the current type ("vcard", "custom"...), "" when there is none. */
    public static String getQRCodeType() {
        LeadsQRCode current = getCurrent();
        return current == null || current.type == null ? "" : current.type;
    }

    /** @return the current format ("qrcode", "qrcode39", "qrcode128"), "" when there is none. */
    public static String getQRCodeFormat() {
        LeadsQRCode current = getCurrent();
        return current == null || current.format == null ? "" : current.format;
    }

    public static String getQRCodeEncode() {
        LeadsQRCode current = getCurrent();
        return current == null ? null : current.encode;
    }

    public static String getQRCodePrefix() {
        LeadsQRCode current = getCurrent();
        return current == null ? null : current.prefix;
    }

    public static String getQrCodeSeparator() {
        LeadsQRCode current = getCurrent();
        return current == null ? null : current.separator;
    }

    /** @return the number of fields a custom code holds, 0 when unknown. */
    public static int getQRCodeFieldsCount() {
        LeadsQRCode current = getCurrent();
        return current == null || current.fieldsCount == null ? 0 : current.fieldsCount;
    }

    public static Boolean getQRCodeHasLandingPage() {
        LeadsQRCode current = getCurrent();
        return current == null ? null : current.hasLandingPage;
    }
}
