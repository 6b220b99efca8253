package com.alsadex.mappers.v4;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.alsadex.Application;
import com.alsadex.common.busevents.leads.LeadsEncSynchronizedEvent;
import com.alsadex.dao.DaoSession;
import com.alsadex.dao.LeadsQRCodeDao;
import com.alsadex.dao.LeadsQRCodeFieldsDao;
import com.alsadex.dao.ListItemDao;
import com.alsadex.dispatchers.QrCodeDispatcher;
import com.alsadex.mappers.exception.MapperException;
import com.alsadex.mappers.exception.V4ServerException;
import com.alsadex.models.Encounter;
import com.alsadex.models.LeadsEncounter;
import com.alsadex.models.LeadsQRCodeFields;
import com.alsadex.models.LeadsQualifierQualifiers;
import com.alsadex.models.ListElement;
import com.alsadex.models.ListItem;
import com.alsadex.models.SyncLeads;
import com.alsadex.models.SyncLeadsError;
import com.alsadex.models.SyncLeadsList;
import com.alsadex.models.SyncLeadsQualifiers;
import com.alsadex.models.SyncLeadsTypeData;
import com.alsadex.utils.CollectionsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Parses the leads sync response into a SyncLeadsList and mirrors every lead and qualifier into
 * the local database while parsing. Each lead also notifies the registered listener when it
 * matches the lead the QrCodeDispatcher is tracking.
 */
public class LeadsResponseParser extends V4Parser {

    //********* Leads qualifiers result JSON codes *********
    /**
     * Json identifier for the leads array.
     */
    private static final String JSONCODE_LEADS = "leads";

    /**
     * Json identifier for the badge id.
     */
    private static final String JSONCODE_LEADS_BADGE_ID = "badge_id";

    /**
     * Json identifier for the comments field.
     */
    private static final String JSONCODE_LEADS_COMMENTS = "comments";

    /**
     * Json identifier for the content object.
     */
    private static final String JSONCODE_LEADS_CONTENT = "content";

    /**
     * Json identifier for the date_scan field.
     */
    private static final String JSONCODE_LEADS_CONTENT_DATE_SCAN = "date_scan";

    /**
     * Json identifier for the firstname field.
     */
    private static final String JSONCODE_LEADS_CONTENT_FIRSTNAME = "firstname";

    /**
     * Json identifier for the lastname field.
     */
    private static final String JSONCODE_LEADS_CONTENT_LASTNAME = "lastname";

    /**
     * Json identifier for the function field.
     */
    private static final String JSONCODE_LEADS_CONTENT_FUNCTION = "function";

    /**
     * Json identifier for the company field.
     */
    private static final String JSONCODE_LEADS_CONTENT_COMPANY = "company";

    /**
     * Json identifier for the address field.
     */
    private static final String JSONCODE_LEADS_CONTENT_ADDRESS = "address";

    /**
     * Json identifier for the country field.
     */
    private static final String JSONCODE_LEADS_CONTENT_COUNTRY = "country";

    /**
     * Json identifier for the phone field.
     */
    private static final String JSONCODE_LEADS_CONTENT_PHONE = "phone";

    /**
     * Json identifier for the email field.
     */
    private static final String JSONCODE_LEADS_CONTENT_EMAIL = "email";

    /**
     * Json identifier for the region field
     */
    private static final String JSONCODE_LEADS_CONTENT_REGION = "region";

    /**
     * Json identifier for the sign field
     */
    private static final String JSONCODE_LEADS_CONTENT_SIGN = "sign";

    /**
     * Json identifier for the store_code field
     */
    private static final String JSONCODE_LEADS_CONTENT_STORE_CODE = "store_code";

    /**
     * Json identifier for the RPPS field
     */
    private static final String JSONCODE_LEADS_CONTENT_RPPS = "rpps";

    /**
     * Json identifier for the name field
     */
    private static final String JSONCODE_LEADS_CONTENT_NAME = "name";


    /**
     * Json identifier for the addresses array.
     */
    private static final String JSONCODE_LEADS_CONTENT_ADDRESSES = "addresses";

    /**
     * Json identifier for the tel array.
     */
    private static final String JSONCODE_LEADS_CONTENT_TEL = "tel";

    /**
     * Json identifier for the mail array.
     */
    private static final String JSONCODE_LEADS_CONTENT_MAIL = "mail";

    /**
     * Json identifier for the type field of addresses, mail and tel fields.
     */
    private static final String JSONCODE_LEADS_CONTENT_TYPE = "type";

    /**
     * Json identifier for the data field of addresses, mail and tel fields.
     */
    private static final String JSONCODE_LEADS_CONTENT_DATA = "data";

    /**
     * Json identifier for the qualifiers array of a leads.
     */
    private static final String JSONCODE_LEADS_QUALIFIERS = "qualifiers";

    /**
     * Json identifier for the last update date.
     */
    private static final String JSONCODE_LEADS_LASTUPDATE = "lastUpdate";

    /**
     * Json identifier for the delete field.
     */
    private static final String JSONCODE_LEADS_DELETE = "delete";

    /**
     * Json identifier for the error object.
     */
    private static final String JSONCODE_LEADS_ERROR = "error";

    /**
     * Json identifier for the error code field.
     */
    private static final String JSONCODE_LEADS_ERROR_CODE = "code";

    /**
     * Json identifier for the error devMsge field.
     */
    private static final String JSONCODE_LEADS_ERROR_DEV_MSGE = "devMsge";

    /**
     * Json identifier for the error usrMsge field.
     */
    private static final String JSONCODE_LEADS_ERROR_USR_MSGE = "usrMsge";

    /**
     * Json identifier for the qualifiers array.
     */
    private static final String JSONCODE_QUALIFIERS = "qualifiers";

    /**
     * Json identifier for the qualifier id.
     */
    private static final String JSONCODE_QUALIFIERS_ID = "id";

    /**
     * Json identifier for the qualifier unik.
     */
    private static final String JSONCODE_QUALIFIERS_UNIK = "unik";

    /**
     * Json identifier for the qualifier value.
     */
    private static final String JSONCODE_QUALIFIERS_VALUE = "value";

    /**
     * Json identifier for the qualifier account id.
     */
    private static final String JSONCODE_QUALIFIERS_ACCOUNTID = "account_id";

    /**
     * Json identifier for knowing if the qualifier is custom or not.
     */
    private static final String JSONCODE_QUALIFIERS_ISCUSTOM = "isCustom";

    /**
     * Json identifier for knowing if the qualifier is editable or not.
     */
    private static final String JSONCODE_QUALIFIERS_ISEDITABLE = "isEditable";

    /**
     * Json identifier for the last update date.
     */
    private static final String JSONCODE_QUALIFIERS_LASTUPDATE = "lastUpdate";

    //*********************************************

    /**
     * Callbacks to inform when a new leads encounter is synchronized.
     */
    private LeadsEncSynchronizedEvent mSyncCallbacks;


    /**
     * Constructor.
     *
     * @param v4Parser The V4Parser to construct this one from.
     */
    public LeadsResponseParser(V4Parser v4Parser) {
        super(v4Parser);
    }

    /**
     * Constructor.
     *
     * @param totalLength The total length passed to the parent parser.
     * @param session     The DaoSession to use to access SQLite database.
     * @param eventId     The id of the event.
     */
    public LeadsResponseParser(long totalLength, DaoSession session, long eventId) {
        super(totalLength, session, eventId, true);
    }

    @Override
    public SyncLeadsList parse(JsonParser jsonParser) throws MapperException, V4ServerException {
        // The three tables are emptied before anything is read, so the response replaces the local
        // leads, encounters and qualifiers rather than merging into them. If parsing throws
        // partway, the tables keep only the rows inserted before the failure.
        mDaoSession.getEncounterDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        mDaoSession.getLeadsEncounterDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        mDaoSession.getLeadsQualifierQualifiersDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();

        SyncLeadsList syncLeadsList = new SyncLeadsList();

        try {
            // Reads the whole response into a tree first. Any IOException from reading or parsing
            // is rethrown as a MapperException. Other runtime exceptions, such as a failed cast or
            // number parse, pass through unwrapped.
            parseSyncLeads(jsonParser.readValueAsTree(), syncLeadsList);

        } catch (IOException e) {
            throw new MapperException(e);
        }
        return syncLeadsList;
    }

    /**
     * Parses the JSON to a SyncLeadsList.
     *
     * @param root        the root node to parse
     * @param syncLeadsList the SyncLeadsList to fill.
     * @throws MapperException Thrown if a problem occurred during object mapping.
     */
    public void parseSyncLeads(JsonNode root, SyncLeadsList syncLeadsList) throws MapperException, IOException {

        // Both "leads" and "qualifiers" must be present as arrays. path() returns a missing node
        // for an absent key, and the cast to ArrayNode then throws ClassCastException. An empty
        // array simply yields no entries.
        ArrayNode leadsObject = (ArrayNode) root.path(JSONCODE_LEADS);
        Iterator<JsonNode> it = leadsObject.elements();


        while (it.hasNext()) {
            SyncLeads syncLeads = new SyncLeads();
            JsonNode node = it.next();

            if (node.hasNonNull(JSONCODE_LEADS_BADGE_ID)) {
                syncLeads.setBadgeId(node.get(JSONCODE_LEADS_BADGE_ID).asText());
            }
            if (node.hasNonNull(JSONCODE_LEADS_COMMENTS)) {
                parseComments(node.get(JSONCODE_LEADS_COMMENTS), syncLeads);
            }
            if (node.hasNonNull(JSONCODE_LEADS_CONTENT)) {
                parseContent(node.get(JSONCODE_LEADS_CONTENT), syncLeads);
            }
            if (node.hasNonNull(JSONCODE_LEADS_QUALIFIERS)) {
                parseLeadsQualifiers(node.get(JSONCODE_LEADS_QUALIFIERS), syncLeads);
            }
            if (node.hasNonNull(JSONCODE_LEADS_LASTUPDATE)) {
                syncLeads.setLastUpdate(node.get(JSONCODE_LEADS_LASTUPDATE).asLong());
            }
            if (node.hasNonNull(JSONCODE_LEADS_DELETE)) {
                syncLeads.setDelete(node.get(JSONCODE_LEADS_DELETE).asBoolean());
            }
            if (node.hasNonNull(JSONCODE_LEADS_ERROR)) {
                parseError(node.get(JSONCODE_LEADS_ERROR), syncLeads);
            }

            // Each lead is added to the result and written to the database inside the same loop. A
            // lead is therefore persisted and reported before later leads or any qualifier is
            // parsed.
            syncLeadsList.addSyncLeads(syncLeads);

            //Save to dao
            insertInDao(syncLeads);
        }


        // The top-level "qualifiers" array is the account's qualifier catalogue. It is separate
        // from the per-lead "qualifiers" array, which holds only ids, even though both constants
        // have the same value.
        ArrayNode qualifiersObject = (ArrayNode) root.path(JSONCODE_QUALIFIERS);
        Iterator<JsonNode> iterator = qualifiersObject.elements();

        while (iterator.hasNext()) {
            SyncLeadsQualifiers syncLeadsQualifiers = new SyncLeadsQualifiers();
            JsonNode qualifierNode = iterator.next();

            if (qualifierNode.hasNonNull(JSONCODE_QUALIFIERS_ID)) {
                syncLeadsQualifiers.setId(qualifierNode.get(JSONCODE_QUALIFIERS_ID).asText());
            }
            if (qualifierNode.hasNonNull(JSONCODE_QUALIFIERS_UNIK)) {
                syncLeadsQualifiers.setUnik(qualifierNode.get(JSONCODE_QUALIFIERS_UNIK).asText());
            }
            if (qualifierNode.hasNonNull(JSONCODE_QUALIFIERS_VALUE)) {
                syncLeadsQualifiers.setValue(qualifierNode.get(JSONCODE_QUALIFIERS_VALUE).asText());
            }
            if (qualifierNode.hasNonNull(JSONCODE_QUALIFIERS_ACCOUNTID)) {
                syncLeadsQualifiers.setAccount_id(qualifierNode.get(JSONCODE_QUALIFIERS_ACCOUNTID).asText());
            }
            if (qualifierNode.hasNonNull(JSONCODE_QUALIFIERS_ISCUSTOM)) {
                syncLeadsQualifiers.setIsCustom(qualifierNode.get(JSONCODE_QUALIFIERS_ISCUSTOM).asBoolean());
            }
            if (qualifierNode.hasNonNull(JSONCODE_QUALIFIERS_ISEDITABLE)) {
                syncLeadsQualifiers.setIsEditable(qualifierNode.get(JSONCODE_QUALIFIERS_ISEDITABLE).asBoolean());
            }
            if (qualifierNode.hasNonNull(JSONCODE_QUALIFIERS_LASTUPDATE)) {
                syncLeadsQualifiers.setLastUpdate(qualifierNode.get(JSONCODE_QUALIFIERS_LASTUPDATE).asLong());
            }

            syncLeadsList.addSyncLeadsQualifiers(syncLeadsQualifiers);

            //Save to dao
            insertInDao(syncLeadsQualifiers);

        }
    }

    /**
     * Parse the comments of a SyncLeads object from a JSON object
     *
     * @param parentNode The JSON array holding the comments.
     * @param syncLeads  The SyncLeads to fill with the extracted information.
     */
    public void parseComments(JsonNode parentNode, SyncLeads syncLeads) {
        ArrayNode commentsArrayNode = (ArrayNode) parentNode;

        for (int i = 0; i < commentsArrayNode.size(); i++) {
            // Each comment is stored at its array position. asText() turns non-text nodes into
            // their text form, so a number 5 becomes "5".
            syncLeads.setComment(commentsArrayNode.get(i).asText(), i);
        }
    }

    /**
     * Parse the content of a SyncLeads object from a JSON object
     *
     * @param parentNode The JSON object holding the leads content.
     * @param syncLeads  The SyncLeads to fill with the extracted information.
     */
    public void parseContent(JsonNode parentNode, SyncLeads syncLeads) {
        // date_scan is kept as a string here. insertInDao later parses it as whole seconds.
        if (parentNode.hasNonNull(JSONCODE_LEADS_CONTENT_DATE_SCAN)) {
            syncLeads.getSyncLeadsContent().setDate_scan(parentNode.get(JSONCODE_LEADS_CONTENT_DATE_SCAN).asText());
        }
        if (parentNode.hasNonNull(JSONCODE_LEADS_CONTENT_FIRSTNAME)) {
            syncLeads.getSyncLeadsContent().setFirstname(parentNode.get(JSONCODE_LEADS_CONTENT_FIRSTNAME).asText());
        }
        if (parentNode.hasNonNull(JSONCODE_LEADS_CONTENT_LASTNAME)) {
            syncLeads.getSyncLeadsContent().setLastname(parentNode.get(JSONCODE_LEADS_CONTENT_LASTNAME).asText());
        }
        if (parentNode.hasNonNull(JSONCODE_LEADS_CONTENT_FUNCTION)) {
            // Function, company, country, region, sign and store_code are stored as display labels
            // through getFieldLabel. Every other field keeps the raw server value.
            syncLeads.getSyncLeadsContent().setFunction(getFieldLabel(JSONCODE_LEADS_CONTENT_FUNCTION, parentNode.get(JSONCODE_LEADS_CONTENT_FUNCTION).asText()));
        }
        if (parentNode.hasNonNull(JSONCODE_LEADS_CONTENT_COMPANY)) {
            syncLeads.getSyncLeadsContent().setCompany(getFieldLabel(JSONCODE_LEADS_CONTENT_COMPANY, parentNode.get(JSONCODE_LEADS_CONTENT_COMPANY).asText()));
        }
        if (parentNode.hasNonNull(JSONCODE_LEADS_CONTENT_ADDRESS)) {
            syncLeads.getSyncLeadsContent().setAddress(parentNode.get(JSONCODE_LEADS_CONTENT_ADDRESS).asText());
        }
        if (parentNode.hasNonNull(JSONCODE_LEADS_CONTENT_COUNTRY)) {
            syncLeads.getSyncLeadsContent().setCountry(getFieldLabel(JSONCODE_LEADS_CONTENT_COUNTRY, parentNode.get(JSONCODE_LEADS_CONTENT_COUNTRY).asText()));
        }
        if (parentNode.hasNonNull(JSONCODE_LEADS_CONTENT_PHONE)) {
            syncLeads.getSyncLeadsContent().setPhone(parentNode.get(JSONCODE_LEADS_CONTENT_PHONE).asText());
        }
        if (parentNode.hasNonNull(JSONCODE_LEADS_CONTENT_EMAIL)) {
            syncLeads.getSyncLeadsContent().setEmail(parentNode.get(JSONCODE_LEADS_CONTENT_EMAIL).asText());
        }
        if (parentNode.hasNonNull(JSONCODE_LEADS_CONTENT_REGION)) {
            syncLeads.getSyncLeadsContent().setRegion(getFieldLabel(JSONCODE_LEADS_CONTENT_REGION, parentNode.get(JSONCODE_LEADS_CONTENT_REGION).asText()));
        }
        if (parentNode.hasNonNull(JSONCODE_LEADS_CONTENT_SIGN)) {
            syncLeads.getSyncLeadsContent().setSign(getFieldLabel(JSONCODE_LEADS_CONTENT_SIGN, parentNode.get(JSONCODE_LEADS_CONTENT_SIGN).asText()));
        }
        if (parentNode.hasNonNull(JSONCODE_LEADS_CONTENT_STORE_CODE)) {
            syncLeads.getSyncLeadsContent().setStore_code(getFieldLabel(JSONCODE_LEADS_CONTENT_STORE_CODE, parentNode.get(JSONCODE_LEADS_CONTENT_STORE_CODE).asText()));
        }
        if (parentNode.hasNonNull(JSONCODE_LEADS_CONTENT_RPPS)) {
            syncLeads.getSyncLeadsContent().setRPPS(parentNode.get(JSONCODE_LEADS_CONTENT_RPPS).asText());
        }
        if (parentNode.hasNonNull(JSONCODE_LEADS_CONTENT_NAME)) {
            syncLeads.getSyncLeadsContent().setName(parentNode.get(JSONCODE_LEADS_CONTENT_NAME).asText());
        }
        if (parentNode.hasNonNull(JSONCODE_LEADS_CONTENT_ADDRESSES)) {
            parseAddresses(parentNode.get(JSONCODE_LEADS_CONTENT_ADDRESSES), syncLeads);
        }
        if (parentNode.hasNonNull(JSONCODE_LEADS_CONTENT_TEL)) {
            parseTels(parentNode.get(JSONCODE_LEADS_CONTENT_TEL), syncLeads);
        }
        if (parentNode.hasNonNull(JSONCODE_LEADS_CONTENT_MAIL)) {
            parseMails(parentNode.get(JSONCODE_LEADS_CONTENT_MAIL), syncLeads);
        }
    }

    /**
     * Parse the addresses of a SyncLeads object from a JSON object
     *
     * @param parentNode The JSON array holding the addresses.
     * @param syncLeads  The SyncLeads to fill with the extracted information.
     */
    public void parseAddresses(JsonNode parentNode, SyncLeads syncLeads) {
        ArrayNode addressesArrayNode = (ArrayNode) parentNode;

        Iterator<JsonNode> it = addressesArrayNode.elements();


        while (it.hasNext()) {
            JsonNode addressNode = it.next();
            SyncLeadsTypeData syncLeadsTypeData = new SyncLeadsTypeData();

            if (addressNode.hasNonNull(JSONCODE_LEADS_CONTENT_TYPE)) {
                syncLeadsTypeData.setType(addressNode.get(JSONCODE_LEADS_CONTENT_TYPE).asText());
            }
            if (addressNode.hasNonNull(JSONCODE_LEADS_CONTENT_DATA)) {
                syncLeadsTypeData.setData(addressNode.get(JSONCODE_LEADS_CONTENT_DATA).asText());
            }

            // An entry lacking "type" or "data" is still appended, with that part left unset. The
            // list order follows the JSON order, and insertInDao relies on it by taking element 0
            // as the primary value.
            syncLeads.getSyncLeadsContent().addVCardAddress(syncLeadsTypeData);
        }
    }


    /**
     * Parse the tels of a SyncLeads object from a JSON object
     *
     * @param parentNode The JSON array holding the phone numbers.
     * @param syncLeads  The SyncLeads to fill with the extracted information.
     */
    public void parseTels(JsonNode parentNode, SyncLeads syncLeads) {
        ArrayNode telsArrayNode = (ArrayNode) parentNode;

        Iterator<JsonNode> it = telsArrayNode.elements();


        while (it.hasNext()) {
            JsonNode telNode = it.next();
            SyncLeadsTypeData syncLeadsTypeData = new SyncLeadsTypeData();

            if (telNode.hasNonNull(JSONCODE_LEADS_CONTENT_TYPE)) {
                syncLeadsTypeData.setType(telNode.get(JSONCODE_LEADS_CONTENT_TYPE).asText());
            }
            if (telNode.hasNonNull(JSONCODE_LEADS_CONTENT_DATA)) {
                syncLeadsTypeData.setData(telNode.get(JSONCODE_LEADS_CONTENT_DATA).asText());
            }

            syncLeads.getSyncLeadsContent().addTel(syncLeadsTypeData);
        }
    }

    /**
     * Parse the mails of a SyncLeads object from a JSON object
     *
     * @param parentNode The JSON array holding the mails.
     * @param syncLeads  The SyncLeads to fill with the extracted information.
     */
    public void parseMails(JsonNode parentNode, SyncLeads syncLeads) {
        ArrayNode mailsArrayNode = (ArrayNode) parentNode;

        Iterator<JsonNode> it = mailsArrayNode.elements();


        while (it.hasNext()) {
            JsonNode mailNode = it.next();
            SyncLeadsTypeData syncLeadsTypeData = new SyncLeadsTypeData();

            if (mailNode.hasNonNull(JSONCODE_LEADS_CONTENT_TYPE)) {
                syncLeadsTypeData.setType(mailNode.get(JSONCODE_LEADS_CONTENT_TYPE).asText());
            }
            if (mailNode.hasNonNull(JSONCODE_LEADS_CONTENT_DATA)) {
                syncLeadsTypeData.setData(mailNode.get(JSONCODE_LEADS_CONTENT_DATA).asText());
            }

            syncLeads.getSyncLeadsContent().addMail(syncLeadsTypeData);
        }
    }

    /**
     * Parse the leads qualifiers of a SyncLeads object from a JSON object
     *
     * @param parentNode The JSON array holding the qualifiers.
     * @param syncLeads  The SyncLeads to fill with the extracted information.
     */
    public void parseLeadsQualifiers(JsonNode parentNode, SyncLeads syncLeads) {
        ArrayNode qualifiersArrayNode = (ArrayNode) parentNode;

        for (int i = 0; i < qualifiersArrayNode.size(); i++) {
            // Only the qualifier ids are stored here, at their array positions. The full qualifier
            // records come from the top-level "qualifiers" array.
            syncLeads.setQualifier(qualifiersArrayNode.get(i).asText(), i);
        }
    }

    /**
     * Parse the error of a SyncLeads object from a JSON object
     *
     * @param parentNode The JSON object holding the error.
     * @param syncLeads  The SyncLeads to fill with the extracted information.
     */
    public void parseError(JsonNode parentNode, SyncLeads syncLeads) {
        // An error object is always attached, even when none of its fields are present.
        // insertInDao only treats a lead as failed when the error code is non-empty.
        SyncLeadsError error = new SyncLeadsError();

        if (parentNode.hasNonNull(JSONCODE_LEADS_ERROR_CODE)) {
            error.setCode(parentNode.get(JSONCODE_LEADS_ERROR_CODE).asText());
        }
        if (parentNode.hasNonNull(JSONCODE_LEADS_ERROR_DEV_MSGE)) {
            error.setDevMsge(parentNode.get(JSONCODE_LEADS_ERROR_DEV_MSGE).asText());
        }
        if (parentNode.hasNonNull(JSONCODE_LEADS_ERROR_USR_MSGE)) {
            error.setUsrMsge(parentNode.get(JSONCODE_LEADS_ERROR_USR_MSGE).asText());
        }

        syncLeads.setError(error);
    }


    /**
     * Populate the SyncLeads entities in DAO.
     *
     * @param syncLeads The SyncLeads entity previously extracted.
     */
    public void insertInDao(SyncLeads syncLeads) {
        Encounter enc = new Encounter();
        LeadsEncounter leadsEnc = new LeadsEncounter();
        // The event id is taken from the Application instance for both rows, not from the eventId
        // given to the constructor.
        enc.setEvt_id(Application.getInstance().getEventId());
        leadsEnc.setEvt_id(Application.getInstance().getEventId());

        // An empty badge id is kept too, so a lead rejected for having none still matches the
        // scan that sent it in onLeadsEncSynchronized.
        if (syncLeads.getBadgeId() != null) {
            enc.setBadge(syncLeads.getBadgeId());
            leadsEnc.setBadge(syncLeads.getBadgeId());
        }
        // In vCard mode the badge id is the local encounter id (LeadsLicenceTask.syncLeads), so the
        // row keeps that id and the scanned lead is still matched and found by it.
        if (isVCard() && !TextUtils.isEmpty(syncLeads.getBadgeId()) && TextUtils.isDigitsOnly(syncLeads.getBadgeId())) {
            leadsEnc.setId(Long.valueOf(syncLeads.getBadgeId()));
        }
        // A lead with a non-empty error code is not written to either table. Only the listener is
        // told, with false and the user message, which may be null if the server sent none.
        if (syncLeads.getError() != null && !TextUtils.isEmpty(syncLeads.getError().getCode())) {
            onLeadsEncSynchronized(leadsEnc, false, syncLeads.getError().getUsrMsge());
        } else {

            leadsEnc.setComments(new ArrayList<>(syncLeads.getComments()));
            if (!TextUtils.isEmpty(syncLeads.getSyncLeadsContent().getDate_scan())) {
                // date_scan is in seconds and Date expects milliseconds. For example, "1500000000"
                // becomes 1500000000000 ms. The multiplication is done on a long, so it cannot
                // overflow int. A non-numeric value throws NumberFormatException, which parse does
                // not wrap.
                Date date_scan = new Date(Long.parseLong(syncLeads.getSyncLeadsContent().getDate_scan()) * 1000);
                enc.setDate(date_scan);
                leadsEnc.setDate(date_scan);
            }
            if (!TextUtils.isEmpty(syncLeads.getSyncLeadsContent().getFunction())) {
                enc.setFunction(syncLeads.getSyncLeadsContent().getFunction());
                leadsEnc.setFunction(syncLeads.getSyncLeadsContent().getFunction());
            }
            if (!TextUtils.isEmpty(syncLeads.getSyncLeadsContent().getCompany())) {
                enc.setCompany(syncLeads.getSyncLeadsContent().getCompany());
                leadsEnc.setCompany(syncLeads.getSyncLeadsContent().getCompany());

            }


            // The QR code type is re-read from the database for every lead.
            if (isVCard()) {
                if (!TextUtils.isEmpty(syncLeads.getSyncLeadsContent().getName())) {
                    // In vCard mode the single "name" field goes into firstname, and lastname is
                    // forced to the empty string instead of being left unset.
                    enc.setFirstname(syncLeads.getSyncLeadsContent().getName());
                    leadsEnc.setFirstname(syncLeads.getSyncLeadsContent().getName());
                }
                enc.setLastname("");
                leadsEnc.setLastname("");

                if (!syncLeads.getSyncLeadsContent().getVCardAddresses().isEmpty()) {
                    // Encounter keeps only the first address, tel or mail, while LeadsEncounter
                    // keeps all of them joined by typeDataToString.
                    enc.setAddress(syncLeads.getSyncLeadsContent().getVCardAddresses().get(0).getData());
                    leadsEnc.setAddress(typeDataToString(syncLeads.getSyncLeadsContent().getVCardAddresses()));

                }
                if (!syncLeads.getSyncLeadsContent().getTels().isEmpty()) {
                    enc.setPhone(syncLeads.getSyncLeadsContent().getTels().get(0).getData());
                    leadsEnc.setPhone(typeDataToString(syncLeads.getSyncLeadsContent().getTels()));

                }
                if (!syncLeads.getSyncLeadsContent().getMails().isEmpty()) {
                    enc.setMail(syncLeads.getSyncLeadsContent().getMails().get(0).getData());
                    leadsEnc.setMail(typeDataToString(syncLeads.getSyncLeadsContent().getMails()));

                }

            } else {
                if (!TextUtils.isEmpty(syncLeads.getSyncLeadsContent().getFirstname())) {
                    enc.setFirstname(syncLeads.getSyncLeadsContent().getFirstname());
                    leadsEnc.setFirstname(syncLeads.getSyncLeadsContent().getFirstname());
                }

                if (!TextUtils.isEmpty(syncLeads.getSyncLeadsContent().getLastname())) {
                    enc.setLastname(syncLeads.getSyncLeadsContent().getLastname());
                    leadsEnc.setLastname(syncLeads.getSyncLeadsContent().getLastname());
                }

                if (!TextUtils.isEmpty(syncLeads.getSyncLeadsContent().getAddress())) {
                    enc.setAddress(syncLeads.getSyncLeadsContent().getAddress());
                    leadsEnc.setAddress(syncLeads.getSyncLeadsContent().getAddress());
                }
                // Country, region, sign, store_code and RPPS are copied only to LeadsEncounter.
                // Encounter has no counterpart for them here.
                if (!TextUtils.isEmpty(syncLeads.getSyncLeadsContent().getCountry())) {
                    leadsEnc.setCountry(syncLeads.getSyncLeadsContent().getCountry());
                }
                if (!TextUtils.isEmpty(syncLeads.getSyncLeadsContent().getPhone())) {
                    enc.setPhone(syncLeads.getSyncLeadsContent().getPhone());
                    leadsEnc.setPhone(syncLeads.getSyncLeadsContent().getPhone());
                }
                if (!TextUtils.isEmpty(syncLeads.getSyncLeadsContent().getEmail())) {
                    enc.setMail(syncLeads.getSyncLeadsContent().getEmail());
                    leadsEnc.setMail(syncLeads.getSyncLeadsContent().getEmail());
                }
                if (!TextUtils.isEmpty(syncLeads.getSyncLeadsContent().getRegion())) {
                    leadsEnc.setRegion(syncLeads.getSyncLeadsContent().getRegion());
                }
                if (!TextUtils.isEmpty(syncLeads.getSyncLeadsContent().getSign())) {
                    leadsEnc.setSign(syncLeads.getSyncLeadsContent().getSign());
                }
                if (!TextUtils.isEmpty(syncLeads.getSyncLeadsContent().getStore_code())) {
                    leadsEnc.setStore_code(syncLeads.getSyncLeadsContent().getStore_code());
                }
                if (!TextUtils.isEmpty(syncLeads.getSyncLeadsContent().getRPPS())) {
                    leadsEnc.setRpps(syncLeads.getSyncLeadsContent().getRPPS());
                }
            }
            // Copies the qualifier id list so the stored entity does not share the SyncLeads list.
            leadsEnc.setQualifiersIdArray(new ArrayList<>(syncLeads.getQualifiers()));

            // insertOrReplace overwrites any existing row with the same key, so a lead repeated in
            // one response keeps its last occurrence.
            mDaoSession.getEncounterDao().insertOrReplace(enc);
            mDaoSession.getLeadsEncounterDao().insertOrReplace(leadsEnc);

            //Notify the listener
            onLeadsEncSynchronized(leadsEnc, true, "");
        }
    }


    private boolean isVCard() {
        LeadsQRCodeDao lqDao = mDaoSession.getLeadsQRCodeDao();
        // Uses the last row returned by loadAll() as the current QR code configuration. At least
        // one LeadsQRCode row with a non-null type must exist; otherwise this throws. The type is
        // compared case-sensitively against "vcard".
        return lqDao.loadAll().get(lqDao.loadAll().size() - 1).getType().equals("vcard");
    }

    /**
     * Convert an array of SyncLeadsTypeData to a string to be saved in DAO
     *
     * @param listSyncLeadsTypeData A list of SyncLeadsTypeData to convert to a string.
     * @return The string representation of the given SyncLeadsTypeData.
     */

    public String typeDataToString(List<SyncLeadsTypeData> listSyncLeadsTypeData) {
        ArrayList<String> listTypeData = new ArrayList<>();
        for (SyncLeadsTypeData syncLeadsTypeData : listSyncLeadsTypeData) {
            listTypeData.add(syncLeadsTypeData.toString());
        }
        return CollectionsUtils.join(String.valueOf((char) 29), listTypeData);
    }

    /**
     * Convert a content field key to its related label.
     * If the list linked to the field type holds an element with the given key,
     * that element's label is returned, else the given key is returned.
     *
     * @param type  The type of the field to get (function, company, country, region, sign, store code).
     * @param value The key of the field to get.
     * @return The label matching the given key, or the given key if none matches.
     */
    private String getFieldLabel(String type, String value) {
        // greenDAO's unique() returns null when no row matches and throws when more than one
        // LeadsQRCodeFields row has this type, so each type must be configured at most once.
        LeadsQRCodeFields fields = mDaoSession.getLeadsQRCodeFieldsDao().queryBuilder().where(LeadsQRCodeFieldsDao.Properties.Type.eq(type)).build().unique();
        if (fields != null && !TextUtils.isEmpty(fields.getList_id())) {
            ListItem listItem = mDaoSession.getListItemDao().queryBuilder()
                    .where(ListItemDao.Properties.Id.eq(fields.getList_id()))
                    .build()
                    .unique();

            if (listItem != null) {
                // The first element whose key equals the value wins, and the comparison is
                // case-sensitive. The value is returned unchanged when the field has no
                // configuration, no list id, no matching list or no matching key.
                for (ListElement elem : listItem.getListElementList()) {
                    if (elem.getKey().equals(value)) {
                        return elem.getS();
                    }
                }
            }
        }

        return value;
    }


    /**
     * Populate the SyncLeadsQualifiers entities in DAO.
     *
     * @param syncLeadsQualifiers The SyncLeadsQualifiers entity previously extracted.
     */
    public void insertInDao(SyncLeadsQualifiers syncLeadsQualifiers) {
        LeadsQualifierQualifiers leadsQualifierQualifiers = new LeadsQualifierQualifiers();

        if (!TextUtils.isEmpty(syncLeadsQualifiers.getId())) {
            leadsQualifierQualifiers.set_id(syncLeadsQualifiers.getId());
        }
        if (!TextUtils.isEmpty(syncLeadsQualifiers.getUnik())) {
            leadsQualifierQualifiers.setUnik(syncLeadsQualifiers.getUnik());
        }
        if (!TextUtils.isEmpty(syncLeadsQualifiers.getValue())) {
            leadsQualifierQualifiers.setValue(syncLeadsQualifiers.getValue());
        }
        if (!TextUtils.isEmpty(syncLeadsQualifiers.getAccount_id())) {
            leadsQualifierQualifiers.setAccount_id(syncLeadsQualifiers.getAccount_id());
        }
        if (syncLeadsQualifiers.getIsCustom() != null) {
            leadsQualifierQualifiers.setIsCustom(syncLeadsQualifiers.getIsCustom());
        }
        if (syncLeadsQualifiers.getIsEditable() != null) {
            leadsQualifierQualifiers.setIsEditable(syncLeadsQualifiers.getIsEditable());
        }
        // The last update is stored only when its decimal form is all digits. A negative value
        // such as -5 prints as "-5" and is skipped.
        if (TextUtils.isDigitsOnly(syncLeadsQualifiers.getLastUpdate().toString())) {
            leadsQualifierQualifiers.setLastUpdate(syncLeadsQualifiers.getLastUpdate());
        }

        // Rows are keyed by the entity, so a qualifier repeated in the response replaces the
        // earlier one.
        mDaoSession.getLeadsQualifierQualifiersDao().insertOrReplace(leadsQualifierQualifiers);
    }

    /**
     * Set the LeadsEncSynchronizedEvent to call when a leads encounter is synchronized.
     *
     * @param listener LeadsEncSynchronizedEvent
     */
    public void setLeadsEncSynchronizedEventListener(LeadsEncSynchronizedEvent listener) {
        // Passing null turns notifications off, since onLeadsEncSynchronized skips a null
        // listener.
        mSyncCallbacks = listener;
    }

    /**
     * Informs the listener whether the leadsEnc is saved in the BO's database, with the
     * error message to display otherwise.
     *
     * @param leadsEnc       The new leads encounter.
     * @param inBOdatabase   true if the leads is saved in BO's database, else false.
     * @param errorResponse_usrMsge The error message to display if the leads isn't saved in BO's database.
     */
    public void onLeadsEncSynchronized(LeadsEncounter leadsEnc, boolean inBOdatabase, String errorResponse_usrMsge) {
        if (mSyncCallbacks != null) {
            // Only the lead currently tracked by QrCodeDispatcher is reported. In vCard mode it is
            // matched by the encounter id, and otherwise by the badge. Every other lead is written
            // without notifying the listener.
            if ((isVCard() && leadsEnc.getId().toString().equals(QrCodeDispatcher.getLeadsEncId()))
                    || (!isVCard() && leadsEnc.getBadge().equals(QrCodeDispatcher.getLeadsEncBadge()))) {
                mSyncCallbacks.onLeadsEncSynchronized(inBOdatabase, errorResponse_usrMsge);
            }
        }
    }

}
