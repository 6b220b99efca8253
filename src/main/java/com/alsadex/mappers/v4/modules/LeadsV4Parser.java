/*
 * Reads one leads module object from a Jackson streaming parser and stores the module and its
 * nested parts through the DaoSession. parse walks the module's top-level keys and hands each
 * nested object to a helper. Each helper reads its object as a tree, fills an entity, stores it,
 * and writes the new row's id back into the parent entity. In update mode each helper first
 * deletes every row of its table and then uses insertOrReplace; otherwise it uses plain insert.
 * List entries are stored before their parent row exists, so the parent helper re-links them after
 * inserting itself, and a static counter numbers the QR code fields.
 */
package com.alsadex.mappers.v4.modules;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.alsadex.common.busevents.initupdate.NotifyUpdateModuleEvent;
import com.alsadex.dao.DaoSession;
import com.alsadex.dao.LeadsQualifierQualifiersDao;
import com.alsadex.libs.eventbus.de.greenrobot.event.EventBus;
import com.alsadex.mappers.exception.MapperException;
import com.alsadex.mappers.exception.V4ServerException;
import com.alsadex.mappers.v4.V4Parser;
import com.alsadex.models.LeadsExport;
import com.alsadex.models.LeadsExportFormat;
import com.alsadex.models.LeadsModule;
import com.alsadex.models.LeadsQRCode;
import com.alsadex.models.LeadsQRCodeFields;
import com.alsadex.models.LeadsQualifier;
import com.alsadex.models.LeadsQualifierQualifiers;
import com.alsadex.models.LeadsSettings;
import com.alsadex.models.LeadsSettingsExport;
import com.alsadex.models.LeadsSettingsLeads;
import com.alsadex.models.LeadsSettingsQualifier;
import com.alsadex.models.LeadsSettingsScan;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

/**
 * Only parse is public. The private helpers run when parse meets their key, in whatever order the
 * keys appear in the JSON, and all of them share the DAO session and the update flag inherited
 * from V4Parser.
 */
public class LeadsV4Parser extends V4Parser {

    public static final String KEY = "leads";

    //Module item
    private static final String JSONCODE_MODULE_ID = "id";
    private static final String JSONCODE_MODULE_NAME = "name";
    private static final String JSONCODE_MODULE_SETTINGS = "settings";
    private static final String JSONCODE_MODULE_QRCODE = "qrcode";
    private static final String JSONCODE_MODULE_QUALIFIER = "qualifier";
    private static final String JSONCODE_MODULE_EXPORT = "export";
    private static final String JSONCODE_MODULE_TYPE = "tp";
    private static final String JSONCODE_MODULE_ISAVAILABLE = "isAvailable";

    //Settings object
    private static final String JSONCODE_SETTINGS_ISONLINE = "isOnline";
    private static final String JSONCODE_SETTINGS_MODE = "mode";
    private static final String JSONCODE_SETTINGS_SCAN = "scan";
    private static final String JSONCODE_SETTINGS_LEADS = "leads";
    private static final String JSONCODE_SETTINGS_QUALIFIER = "qualifier";
    private static final String JSONCODE_SETTINGS_EXPORT = "export";
    private static final String JSONCODE_SETTINGS_HASSHARECONTACT = "hasShareContact";
    private static final String JSONCODE_SETTINGS_COMMENTS = "comments";

    //setting element object
    private static final String JSONCODE_SETTINGS_NAME = "name";
    private static final String JSONCODE_SETTINGS_ENABLED = "enabled";
    private static final String JSONCODE_SETTINGS_COLOR = "color";
    private static final String JSONCODE_SETTINGS_BACKGROUND = "background";

    //QRCode item
    private static final String JSONCODE_QRCODE_TYPE = "type";
    private static final String JSONCODE_QRCODE_FORMAT = "format";
    private static final String JSONCODE_QRCODE_SEPARATOR = "separator";
    private static final String JSONCODE_QRCODE_PREFIX = "prefix";
    private static final String JSONCODE_QRCODE_ENCODE = "encode";
    private static final String JSONCODE_QRCODE_HASLANDINGPAGE = "hasLandingPage";
    private static final String JSONCODE_QRCODE_FIELDS = "fields";

    //QRCode field
    private static final String JSONCODE_QRCODE_FIELDS_TYPE = "type";
    private static final String JSONCODE_QRCODE_FIELDS_LABEL = "label";
    private static final String JSONCODE_QRCODE_FIELDS_ISEDITABLE = "isEditable";
    private static final String JSONCODE_QRCODE_FIELDS_ISDISPLAYED = "isDisplayed";
    private static final String JSONCODE_QRCODE_FIELDS_ISEXPORTED = "isExported";
    private static final String JSONCODE_QRCODE_FIELDS_ORDEREXPORT = "orderExport";
    private static final String JSONCODE_QRCODE_FIELDS_ISINQRCODE = "isInQrcode";
    private static final String JSONCODE_QRCODE_FIELDS_LIST_ID = "list_id";
    private static final String JSONCODE_QRCODE_FIELDS_LIST_KEY = "key";
    private static final String JSONCODE_QRCODE_FIELDS_LIST_VALUE = "value";
    //Field types
    public static final String JSONCODE_QRCODE_FIELDS_TYPE_ADDRESS = "address";
    public static final String JSONCODE_QRCODE_FIELDS_TYPE_BADGE = "badge";
    public static final String JSONCODE_QRCODE_FIELDS_TYPE_COMPANY = "company";
    public static final String JSONCODE_QRCODE_FIELDS_TYPE_COUNTRY = "country";
    public static final String JSONCODE_QRCODE_FIELDS_TYPE_EMAIL = "email";
    public static final String JSONCODE_QRCODE_FIELDS_TYPE_FIRSTNAME = "firstname";
    public static final String JSONCODE_QRCODE_FIELDS_TYPE_FUNCTION = "function";
    public static final String JSONCODE_QRCODE_FIELDS_TYPE_LASTNAME = "lastname";
    public static final String JSONCODE_QRCODE_FIELDS_TYPE_PHONE = "phone";
    public static final String JSONCODE_QRCODE_FIELDS_TYPE_REGION = "region";
    public static final String JSONCODE_QRCODE_FIELDS_TYPE_RPPS = "rpps";
    public static final String JSONCODE_QRCODE_FIELDS_TYPE_SIGN = "sign";
    public static final String JSONCODE_QRCODE_FIELDS_TYPE_STORE_CODE = "store_code";

    //Qualifier item
    private static final String JSONCODE_QUALIFIER_HASCUSTOM = "hasCustom";
    private static final String JSONCODE_QUALIFIER_HASDEFAULT = "hasDefault";
    private static final String JSONCODE_QUALIFIER_HASCREATE = "hasCreate";
    private static final String JSONCODE_QUALIFIER_QUALIFIERS = "qualifiers";

    //Qualifier list item
    private static final String JSONCODE_QUALIFIER_QUALIFIERS_ID = "id";
    private static final String JSONCODE_QUALIFIER_QUALIFIERS_UNIK = "unik";
    private static final String JSONCODE_QUALIFIER_QUALIFIERS_VALUE = "value";
    private static final String JSONCODE_QUALIFIER_QUALIFIERS_ACCOUNTID = "account_id";
    private static final String JSONCODE_QUALIFIER_QUALIFIERS_ISCUSTOM = "isCustom";
    private static final String JSONCODE_QUALIFIER_QUALIFIERS_ISEDITABLE = "isEditable";
    private static final String JSONCODE_QUALIFIER_QUALIFIERS_LASTUPDATE = "lastUpdate";

    //Export item
    private static final String JSONCODE_EXPORT_EXPORTDATES = "exportDates";
    private static final String JSONCODE_EXPORT_EXPORTCOMMENTS= "exportComments";
    private static final String JSONCODE_EXPORT_EXPORTFORMAT = "exportFormat";

    //Export format item
    private static final String JSONCODE_EXPORT_EXPORTFORMAT_PREFIX = "prefix";
    private static final String JSONCODE_EXPORT_EXPORTFORMAT_SEPARATOR = "separator";

    //count of the leads fields in the QR code
    private static Integer sLeadsFieldsCount = 0;

    public LeadsV4Parser(final long totalLength, DaoSession session, long eventId, boolean update) {
        super(totalLength, session, eventId, update);
    }

    public LeadsV4Parser(V4Parser parser) {
        super(parser);
    }

    @Override
    public LeadsModule parse(JsonParser jsonParser) throws MapperException, V4ServerException {
        Timber.d("Parsing Leads...");

        // In update mode the module table is emptied before anything is read, and the shared QR
        // field counter is reset. parseQRCode resets the counter again, so this reset only matters
        // when the object has no qrcode key.
        if (mUpdate) {
            mDaoSession.getLeadsModuleDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
            sLeadsFieldsCount = 0;
        }

        LeadsModule leadsModule = new LeadsModule();

        try {
            // Expects the parser to sit at the module object's opening brace; nextValue then
            // yields each member value until the closing brace. Nested objects are consumed
            // entirely by readValueAsTree in the helpers or by skipChildren, so this loop only
            // ever sees top-level keys.
            while (jsonParser.nextValue() != JsonToken.END_OBJECT) {
                if (jsonParser.getCurrentName() != null) {
                    switch (jsonParser.getCurrentName()) {
                        // The id must come before settings, qrcode, qualifier and export. Those
                        // helpers copy leadsModule.getId() at the moment they are called, so an id
                        // that arrives later leaves their rows with a null module id.
                        case JSONCODE_MODULE_ID:
                            leadsModule.setId(jsonParser.getValueAsString());
                            break;
                        case JSONCODE_MODULE_TYPE:
                            leadsModule.setType(jsonParser.getValueAsString());
                            break;
                        case JSONCODE_MODULE_NAME:
                            leadsModule.setName(jsonParser.getValueAsString());
                            // The name is posted on the default EventBus, together with the event
                            // id, only in update mode. It is posted as soon as the name is read,
                            // so listeners hear of the module before its nested parts are stored.
                            if (mUpdate) {
                                EventBus.getDefault().post(new NotifyUpdateModuleEvent(mEventId, leadsModule.getName(), false));
                            }
                            break;
                        case JSONCODE_MODULE_ISAVAILABLE:
                            leadsModule.setIsAvailable(jsonParser.getValueAsBoolean());
                            break;
                        case JSONCODE_MODULE_SETTINGS:
                            parseSettings(leadsModule, jsonParser);
                            break;
                        case JSONCODE_MODULE_QRCODE:
                            parseQRCode(leadsModule, jsonParser);
                            break;
                        case JSONCODE_MODULE_QUALIFIER:
                            parseQualifiers(leadsModule, jsonParser);
                            break;
                        case JSONCODE_MODULE_EXPORT:
                            parseExport(leadsModule, jsonParser);
                            break;
                        default:
                            //skip unknown fields
                            jsonParser.skipChildren();
                            break;
                    }
                }
            }
            // A module without an id makes the method return null, and no module row is written.
            // Rows already stored by the helpers stay in their tables.
            if (leadsModule.getId() == null) {
                Timber.e("Found a Leads Module without ID");
                leadsModule = null;
            } else {
                // In update mode the table was emptied at the start, and insertOrReplace
                // overwrites any row with the same key. Plain insert is used for a first load.
                if (mUpdate) {
                    mDaoSession.getLeadsModuleDao().insertOrReplace(leadsModule);
                } else {
                    mDaoSession.getLeadsModuleDao().insert(leadsModule);
                }
                Timber.d("Leads module parsed successfully");
            }

        } catch (IOException e) {
            // Any IOException from reading, including one thrown inside a helper, reaches the
            // caller as a MapperException. Rows stored before the failure are kept.
            throw new MapperException(e);
        }
        return leadsModule;
    }

    /**
     * readValueAsTree consumes the whole settings object, which moves the streaming parser past it
     * for the loop in parse. Each key is applied only when it is present and not JSON null, so
     * missing keys keep the entity defaults. The four sub-objects are stored first, and each
     * writes its id into settings; settings is stored last with those links, and its own id goes
     * into the module.
     */
    private void parseSettings(final LeadsModule leadsModule, final JsonParser jsonParser) throws IOException {

        if (mUpdate) {
            mDaoSession.getLeadsSettingsDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        }

        LeadsSettings settings = new LeadsSettings();

        settings.setIdModule(leadsModule.getId());
        JsonNode settingsNode = jsonParser.readValueAsTree();

        // asBoolean gives true for a JSON true and for the text "true"; other text gives false.
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_ISONLINE))
            settings.setIsOnline(settingsNode.get(JSONCODE_SETTINGS_ISONLINE).asBoolean());
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_HASSHARECONTACT))
            settings.setHasShareContact(settingsNode.get(JSONCODE_SETTINGS_HASSHARECONTACT).asBoolean());
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_COMMENTS))
            settings.setComments(settingsNode.get(JSONCODE_SETTINGS_COMMENTS).asInt());
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_MODE))
            settings.setMode(settingsNode.get(JSONCODE_SETTINGS_MODE).asText());
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_SCAN))
            parseSettingsScan(settings, settingsNode.get(JSONCODE_SETTINGS_SCAN));
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_LEADS))
            parseSettingsLeads(settings, settingsNode.get(JSONCODE_SETTINGS_LEADS));
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_QUALIFIER))
            parseSettingsQualifier(settings, settingsNode.get(JSONCODE_SETTINGS_QUALIFIER));
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_EXPORT))
            parseSettingsExport(settings, settingsNode.get(JSONCODE_SETTINGS_EXPORT));
        if (mUpdate) {
            mDaoSession.getLeadsSettingsDao().insertOrReplace(settings);
        } else {
            mDaoSession.getLeadsSettingsDao().insert(settings);
        }
        // The id is read only after the insert, so the module points at the key of the stored
        // settings row.
        leadsModule.setIdSettings(settings.getId());
    }

    /**
     * Unlike the three sibling helpers, this one links back by handing the settings object to the
     * scan entity instead of copying an id.
     */
    private void parseSettingsScan(LeadsSettings settings, JsonNode settingsNode) throws IOException {

        // The whole scan table is cleared in update mode, so afterwards it holds only the row
        // written below.
        if (mUpdate) {
            mDaoSession.getLeadsSettingsScanDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        }

        LeadsSettingsScan scan = new LeadsSettingsScan();
        scan.setLeadsSettings(settings);

        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_NAME))
            scan.setName(settingsNode.get(JSONCODE_SETTINGS_NAME).asText());
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_BACKGROUND))
            scan.setBackground(settingsNode.get(JSONCODE_SETTINGS_BACKGROUND).asText());
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_COLOR))
            scan.setColor(settingsNode.get(JSONCODE_SETTINGS_COLOR).asText());
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_ENABLED))
            scan.setEnabled(settingsNode.get(JSONCODE_SETTINGS_ENABLED).asBoolean());

        if (mUpdate) {
            mDaoSession.getLeadsSettingsScanDao().insertOrReplace(scan);
        } else {
            mDaoSession.getLeadsSettingsScanDao().insert(scan);
        }
        // Reading the id after the insert gives the stored scan row's key, which settings then
        // carries when parseSettings stores it.
        settings.setIdScanSettings(scan.getId());
    }

    private void parseSettingsLeads(LeadsSettings settings, JsonNode settingsNode) throws IOException {

        if (mUpdate) {
            mDaoSession.getLeadsSettingsLeadsDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        }

        LeadsSettingsLeads leadsSettingsLeads = new LeadsSettingsLeads();
        // The settings id is read here, before parseSettings has stored the settings row.
        leadsSettingsLeads.setIdSettings(settings.getId());

        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_NAME))
            leadsSettingsLeads.setName(settingsNode.get(JSONCODE_SETTINGS_NAME).asText());
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_BACKGROUND))
            leadsSettingsLeads.setBackground(settingsNode.get(JSONCODE_SETTINGS_BACKGROUND).asText());
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_COLOR))
            leadsSettingsLeads.setColor(settingsNode.get(JSONCODE_SETTINGS_COLOR).asText());
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_ENABLED))
            leadsSettingsLeads.setEnabled(settingsNode.get(JSONCODE_SETTINGS_ENABLED).asBoolean());

        if (mUpdate) {
            mDaoSession.getLeadsSettingsLeadsDao().insertOrReplace(leadsSettingsLeads);
        } else {
            mDaoSession.getLeadsSettingsLeadsDao().insert(leadsSettingsLeads);
        }
        // The leads row's key, read after its insert, is what links settings to it.
        settings.setIdLeadsSettings(leadsSettingsLeads.getId());
    }

    private void parseSettingsQualifier(LeadsSettings settings, JsonNode settingsNode) throws IOException {

        if (mUpdate) {
            mDaoSession.getLeadsSettingsQualifierDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        }

        LeadsSettingsQualifier qualifier = new LeadsSettingsQualifier();
        // The entity's own key is copied from settings as it stands at this call, before
        // parseSettings stores settings. In update mode that key decides which row insertOrReplace
        // overwrites.
        qualifier.setId(settings.getId());

        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_NAME))
            qualifier.setName(settingsNode.get(JSONCODE_SETTINGS_NAME).asText());
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_BACKGROUND))
            qualifier.setBackground(settingsNode.get(JSONCODE_SETTINGS_BACKGROUND).asText());
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_COLOR))
            qualifier.setColor(settingsNode.get(JSONCODE_SETTINGS_COLOR).asText());
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_ENABLED))
            qualifier.setEnabled(settingsNode.get(JSONCODE_SETTINGS_ENABLED).asBoolean());

        if (mUpdate) {
            mDaoSession.getLeadsSettingsQualifierDao().insertOrReplace(qualifier);
        } else {
            mDaoSession.getLeadsSettingsQualifierDao().insert(qualifier);
        }
        // This id is read after the insert, so it reflects the stored row.
        settings.setIdQualifierSettings(qualifier.getId());
    }

    private void parseSettingsExport(LeadsSettings settings, JsonNode settingsNode) throws IOException {

        if (mUpdate) {
            mDaoSession.getLeadsSettingsExportDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        }

        LeadsSettingsExport export = new LeadsSettingsExport();
        // Same keying as the qualifier settings: the export settings row takes the settings id as
        // it stands at this call as its own key.
        export.setId(settings.getId());

        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_NAME))
            export.setName(settingsNode.get(JSONCODE_SETTINGS_NAME).asText());
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_BACKGROUND))
            export.setBackground(settingsNode.get(JSONCODE_SETTINGS_BACKGROUND).asText());
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_COLOR))
            export.setColor(settingsNode.get(JSONCODE_SETTINGS_COLOR).asText());
        if (settingsNode.hasNonNull(JSONCODE_SETTINGS_ENABLED))
            export.setEnabled(settingsNode.get(JSONCODE_SETTINGS_ENABLED).asBoolean());

        if (mUpdate) {
            mDaoSession.getLeadsSettingsExportDao().insertOrReplace(export);
        } else {
            mDaoSession.getLeadsSettingsExportDao().insert(export);
        }
        // Read after the insert, like the other sub-settings ids.
        settings.setIdExportSettings(export.getId());
    }

    /**
     * Stores the QR code description and its field list, then ties every field row to this QR
     * code's id. The field counter is shared with parseQRCodeFields through the static field.
     */
    private void parseQRCode(LeadsModule leadsModule, final JsonParser jsonParser) throws IOException {

        if (mUpdate) {
            mDaoSession.getLeadsQRCodeDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        }

        LeadsQRCode leadsQRCode = new LeadsQRCode();
        leadsQRCode.setIdModule(leadsModule.getId());
        // Resetting the counter per QR code makes field indexes start at 0.
        sLeadsFieldsCount = 0;

        JsonNode qrcodeNode = jsonParser.readValueAsTree();

        if (qrcodeNode.hasNonNull(JSONCODE_QRCODE_TYPE)) {
            leadsQRCode.setType(qrcodeNode.get(JSONCODE_QRCODE_TYPE).asText());
            //if type is vcard, then set type and return
            if (qrcodeNode.get(JSONCODE_QRCODE_TYPE).asText().equals("vcard")) {
                if (mUpdate) {
                    mDaoSession.getLeadsQRCodeDao().insertOrReplace(leadsQRCode);
                } else {
                    mDaoSession.getLeadsQRCodeDao().insert(leadsQRCode);
                }
                leadsModule.setIdQRCode(leadsQRCode.getId());
                return;
            }
        }
        if (qrcodeNode.hasNonNull(JSONCODE_QRCODE_FORMAT))
            leadsQRCode.setFormat(qrcodeNode.get(JSONCODE_QRCODE_FORMAT).asText());
        if (qrcodeNode.hasNonNull(JSONCODE_QRCODE_SEPARATOR))
            leadsQRCode.setSeparator(qrcodeNode.get(JSONCODE_QRCODE_SEPARATOR).asText());
        if (qrcodeNode.hasNonNull(JSONCODE_QRCODE_PREFIX))
            leadsQRCode.setPrefix(qrcodeNode.get(JSONCODE_QRCODE_PREFIX).asText());
        if (qrcodeNode.hasNonNull(JSONCODE_QRCODE_ENCODE))
            leadsQRCode.setEncode(qrcodeNode.get(JSONCODE_QRCODE_ENCODE).asText());
        if (qrcodeNode.hasNonNull(JSONCODE_QRCODE_HASLANDINGPAGE))
            leadsQRCode.setHasLandingPage(qrcodeNode.get(JSONCODE_QRCODE_HASLANDINGPAGE).asBoolean());
        if (qrcodeNode.hasNonNull(JSONCODE_QRCODE_FIELDS))
            parseQRCodeFields(leadsQRCode, qrcodeNode.get(JSONCODE_QRCODE_FIELDS));

        // fieldsCount is the number of typed fields flagged isInQrcode. For example, three fields
        // flagged true, false and true give 2.
        leadsQRCode.setFieldsCount(sLeadsFieldsCount);
        if (mUpdate) {
            mDaoSession.getLeadsQRCodeDao().insertOrReplace(leadsQRCode);
        } else {
            mDaoSession.getLeadsQRCodeDao().insert(leadsQRCode);
        }
        // The fields were stored by parseQRCodeFields before this QR code row existed. Every row
        // in the fields table, not only the new ones, is loaded and pointed at this QR code's id.
        // The table is then emptied and rewritten in one transaction.
        List<LeadsQRCodeFields> fields = mDaoSession.getLeadsQRCodeFieldsDao().queryBuilder().build().list();
        for (int i = 0; i < fields.size(); i++) {
            fields.get(i).setIdLeadsQRCode(leadsQRCode.getId());
        }
        mDaoSession.getLeadsQRCodeFieldsDao().deleteAll();
        mDaoSession.getLeadsQRCodeFieldsDao().insertInTx(fields);
        leadsModule.setIdQRCode(leadsQRCode.getId());
    }

    private void parseQRCodeFields(LeadsQRCode leadsQRCode, JsonNode fieldsNode) throws IOException {

        if (mUpdate) {
            mDaoSession.getLeadsQRCodeFieldsDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        }

        // The value must be a JSON array. Any other node type makes the cast throw
        // ClassCastException, which is not an IOException and so is not wrapped by parse.
        ArrayNode field = (ArrayNode) fieldsNode;
        Iterator<JsonNode> itField = field.elements();

        while (itField.hasNext()) {

            JsonNode node = itField.next();
            LeadsQRCodeFields fields = new LeadsQRCodeFields();

            // The QR code row has not been stored yet when this runs. The link set here is
            // replaced by the re-linking pass in parseQRCode.
            fields.setIdLeadsQRCode(leadsQRCode.getId());

            // isInQrcodeValue is reached only when the field has a type. A field without a type
            // never records its isInQrcode flag and never gets an index, even when it is flagged.
            if (node.hasNonNull(JSONCODE_QRCODE_FIELDS_TYPE)) {
                fields.setType(node.get(JSONCODE_QRCODE_FIELDS_TYPE).asText());
                //for all inQRCode fields, set index
                if (isInQrcodeValue(node, fields)) {
                    //fields in the QR code get sequential indexes
                    fields.setIndex(sLeadsFieldsCount);
                    // For fields [{type, isInQrcode:true}, {type, isInQrcode:false}, {type,
                    // isInQrcode:true}], the first gets index 0 and the third gets index 1. The
                    // second gets no index, and the counter ends at 2.
                    sLeadsFieldsCount++;
                }
            }
            if (node.hasNonNull(JSONCODE_QRCODE_FIELDS_LABEL))
                fields.setLabel(node.get(JSONCODE_QRCODE_FIELDS_LABEL).asText());
            if (node.hasNonNull(JSONCODE_QRCODE_FIELDS_ISEDITABLE))
                fields.setIsEditable(node.get(JSONCODE_QRCODE_FIELDS_ISEDITABLE).asBoolean());
            if (node.hasNonNull(JSONCODE_QRCODE_FIELDS_ISDISPLAYED))
                fields.setIsDisplayed(node.get(JSONCODE_QRCODE_FIELDS_ISDISPLAYED).asBoolean());
            if (node.hasNonNull(JSONCODE_QRCODE_FIELDS_ISEXPORTED))
                fields.setIsExported(node.get(JSONCODE_QRCODE_FIELDS_ISEXPORTED).asBoolean());
            if (node.hasNonNull(JSONCODE_QRCODE_FIELDS_ORDEREXPORT))
                fields.setOrderExport(node.get(JSONCODE_QRCODE_FIELDS_ORDEREXPORT).asInt());
            if (node.hasNonNull(JSONCODE_QRCODE_FIELDS_LIST_ID))
                fields.setList_id(node.get(JSONCODE_QRCODE_FIELDS_LIST_ID).asText());

            if (mUpdate) {
                mDaoSession.getLeadsQRCodeFieldsDao().insertOrReplace(fields);
            } else {
                mDaoSession.getLeadsQRCodeFieldsDao().insert(fields);
            }
        }
    }

    /**
     * Has a side effect: it records the flag on the entity as well as returning it. The result is
     * false when the key is missing or null, and text "true" counts as true through asBoolean.
     */
    private boolean isInQrcodeValue(JsonNode node, LeadsQRCodeFields fields) {
        boolean value = false;
        if (node.hasNonNull(JSONCODE_QRCODE_FIELDS_ISINQRCODE)) {
            fields.setIsInQrcode(node.get(JSONCODE_QRCODE_FIELDS_ISINQRCODE).asBoolean());
            value = node.get(JSONCODE_QRCODE_FIELDS_ISINQRCODE).asBoolean();
        }
        return value;
    }

    /**
     * Stores the qualifier header and its entry list. The entries are written by
     * parseQualifiersList before the header row exists.
     */
    private void parseQualifiers(LeadsModule leadsModule, JsonParser jsonParser) throws IOException {

        if (mUpdate) {
            mDaoSession.getLeadsQualifierDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        }

        LeadsQualifier leadsQualifier = new LeadsQualifier();
        leadsQualifier.setIdModule(leadsModule.getId());
        // Reading the object as a tree moves the streaming parser past it, so parse resumes at the
        // next top-level key.
        JsonNode qualifiersNode = jsonParser.readValueAsTree();

        if (qualifiersNode.hasNonNull(JSONCODE_QUALIFIER_HASCUSTOM))
            leadsQualifier.setHasCustom(qualifiersNode.get(JSONCODE_QUALIFIER_HASCUSTOM).asBoolean());
        if (qualifiersNode.hasNonNull(JSONCODE_QUALIFIER_HASDEFAULT))
            leadsQualifier.setHasDefault(qualifiersNode.get(JSONCODE_QUALIFIER_HASDEFAULT).asBoolean());
        if (qualifiersNode.hasNonNull(JSONCODE_QUALIFIER_HASCREATE))
            leadsQualifier.setHasCreate(qualifiersNode.get(JSONCODE_QUALIFIER_HASCREATE).asBoolean());
        if (qualifiersNode.hasNonNull(JSONCODE_QUALIFIER_QUALIFIERS))
            parseQualifiersList(leadsQualifier, qualifiersNode.get(JSONCODE_QUALIFIER_QUALIFIERS));

        if (mUpdate) {
            mDaoSession.getLeadsQualifierDao().insertOrReplace(leadsQualifier);
        } else {
            mDaoSession.getLeadsQualifierDao().insert(leadsQualifier);
        }
        // The entries just stored, and any not yet linked, still carry a null qualifier id; they
        // are re-pointed and rewritten.
        List<LeadsQualifierQualifiers> leadsQualifierQualifiers = mDaoSession.getLeadsQualifierQualifiersDao().queryBuilder().where(LeadsQualifierQualifiersDao.Properties.IdLeadsQualifier.isNull()).build().list();
        for (int i = 0; i < leadsQualifierQualifiers.size(); i++) {
            leadsQualifierQualifiers.get(i).setIdLeadsQualifier(leadsQualifier.getId());
        }
        mDaoSession.getLeadsQualifierQualifiersDao().insertOrReplaceInTx(leadsQualifierQualifiers);
        // The module takes the header's id after the insert, so it points at the stored row.
        leadsModule.setIdQualifier(leadsQualifier.getId());
    }

    private void parseQualifiersList(LeadsQualifier leadsQualifier, JsonNode jsonNode) throws IOException {

        if (mUpdate) {
            // The update delete spares entries whose qualifier id is null, which are linked to the
            // new qualifier once it has been inserted.
            mDaoSession.getLeadsQualifierQualifiersDao().queryBuilder().where(LeadsQualifierQualifiersDao.Properties.IdLeadsQualifier.isNotNull()).buildDelete().executeDeleteWithoutDetachingEntities();
        }

        // The qualifiers value must be a JSON array; any other node type makes the cast throw
        // ClassCastException.
        ArrayNode qualifiers = (ArrayNode) jsonNode;
        Iterator<JsonNode> itQualifiers = qualifiers.elements();

        while (itQualifiers.hasNext()) {

            JsonNode node = itQualifiers.next();
            LeadsQualifierQualifiers qualifier = new LeadsQualifierQualifiers();

            // The header's id is copied here before parseQualifiers has stored the header.
            qualifier.setIdLeadsQualifier(leadsQualifier.getId());

            if (node.hasNonNull(JSONCODE_QUALIFIER_QUALIFIERS_ID))
                qualifier.set_id(node.get(JSONCODE_QUALIFIER_QUALIFIERS_ID).asText());
            if (node.hasNonNull(JSONCODE_QUALIFIER_QUALIFIERS_UNIK))
                qualifier.setUnik(node.get(JSONCODE_QUALIFIER_QUALIFIERS_UNIK).asText());
            if (node.hasNonNull(JSONCODE_QUALIFIER_QUALIFIERS_VALUE))
                qualifier.setValue(node.get(JSONCODE_QUALIFIER_QUALIFIERS_VALUE).asText());
            if (node.hasNonNull(JSONCODE_QUALIFIER_QUALIFIERS_ACCOUNTID))
                qualifier.setAccount_id(node.get(JSONCODE_QUALIFIER_QUALIFIERS_ACCOUNTID).asText());
            if (node.hasNonNull(JSONCODE_QUALIFIER_QUALIFIERS_ISCUSTOM))
                qualifier.setIsCustom(node.get(JSONCODE_QUALIFIER_QUALIFIERS_ISCUSTOM).asBoolean());
            if (node.hasNonNull(JSONCODE_QUALIFIER_QUALIFIERS_ISEDITABLE))
                qualifier.setIsEditable(node.get(JSONCODE_QUALIFIER_QUALIFIERS_ISEDITABLE).asBoolean());
            if (node.hasNonNull(JSONCODE_QUALIFIER_QUALIFIERS_LASTUPDATE))
                qualifier.setLastUpdate(node.get(JSONCODE_QUALIFIER_QUALIFIERS_LASTUPDATE).asLong());

            // With insertOrReplace, an entry whose key matches a row that survived the filtered
            // delete overwrites that row.
            if (mUpdate) {
                mDaoSession.getLeadsQualifierQualifiersDao().insertOrReplace(qualifier);
            } else {
                mDaoSession.getLeadsQualifierQualifiersDao().insert(qualifier);
            }
        }
    }

    /**
     * Follows the same pattern as parseQRCode. The export formats are stored before the export
     * row, then every format row is pointed at this export's id and the table is rewritten.
     */
    private void parseExport(LeadsModule leadsModule, JsonParser jsonParser) throws IOException {

        if (mUpdate) {
            mDaoSession.getLeadsExportDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        }

        LeadsExport leadsExport = new LeadsExport();
        leadsExport.setIdModule(leadsModule.getId());
        // The export object is read whole as a tree, leaving the streaming parser after it.
        JsonNode exportNode = jsonParser.readValueAsTree();

        if (exportNode.hasNonNull(JSONCODE_EXPORT_EXPORTCOMMENTS))
            leadsExport.setExportComments(exportNode.get(JSONCODE_EXPORT_EXPORTCOMMENTS).asBoolean());
        if (exportNode.hasNonNull(JSONCODE_EXPORT_EXPORTDATES))
            leadsExport.setExportDates(exportNode.get(JSONCODE_EXPORT_EXPORTDATES).asBoolean());
        if (exportNode.hasNonNull(JSONCODE_EXPORT_EXPORTFORMAT))
            parseExportFormat(leadsExport, exportNode.get(JSONCODE_EXPORT_EXPORTFORMAT));

        if (mUpdate) {
            mDaoSession.getLeadsExportDao().insertOrReplace(leadsExport);
        } else {
            mDaoSession.getLeadsExportDao().insert(leadsExport);
        }

        // Every row of the format table is loaded, not only the rows from this call, and each is
        // given the new export id. The table is then emptied and the same rows are inserted again
        // in one transaction.
        List<LeadsExportFormat> leadsExportFormats = mDaoSession.getLeadsExportFormatDao().queryBuilder().build().list();
        for (int i = 0; i < leadsExportFormats.size(); i++) {
            leadsExportFormats.get(i).setIdLeadsExport(leadsExport.getId());
        }
        mDaoSession.getLeadsExportFormatDao().deleteAll();
        mDaoSession.getLeadsExportFormatDao().insertInTx(leadsExportFormats);
        leadsModule.setIdExport(leadsExport.getId());
    }

    /**
     * Each array element becomes one format row with an optional prefix and an optional separator.
     */
    private void parseExportFormat(LeadsExport leadsExport, JsonNode jsonNode) throws IOException {

        if (mUpdate) {
            mDaoSession.getLeadsExportFormatDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        }

        // The value must be a JSON array; any other node type makes the cast throw
        // ClassCastException.
        ArrayNode exportformat = (ArrayNode) jsonNode;
        Iterator<JsonNode> itExportFormat = exportformat.elements();

        while (itExportFormat.hasNext()) {

            JsonNode node = itExportFormat.next();
            LeadsExportFormat exportFormat = new LeadsExportFormat();

            // The export row does not exist yet at this point. parseExport replaces this link
            // after storing the export row.
            exportFormat.setIdLeadsExport(leadsExport.getId());

            if (node.hasNonNull(JSONCODE_EXPORT_EXPORTFORMAT_PREFIX))
                exportFormat.setPrefix(node.get(JSONCODE_EXPORT_EXPORTFORMAT_PREFIX).asText());
            if (node.hasNonNull(JSONCODE_EXPORT_EXPORTFORMAT_SEPARATOR))
                exportFormat.setSeparator(node.get(JSONCODE_EXPORT_EXPORTFORMAT_SEPARATOR).asText());

            // In update mode the format table was emptied at the start of this call, so
            // insertOrReplace only meets rows written earlier in the same loop.
            if (mUpdate) {
                mDaoSession.getLeadsExportFormatDao().insertOrReplace(exportFormat);
            } else {
                mDaoSession.getLeadsExportFormatDao().insert(exportFormat);
            }
        }
    }
}
