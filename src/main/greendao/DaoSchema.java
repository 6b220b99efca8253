/*
 * Builds one greenDAO Schema in memory and turns it into Java sources. main creates the schema,
 * lets addLeads, addLns, addMyVisit and addAuth register their groups of entities, adds the home,
 * directory, map and plan entities itself, and calls generateAll last, so an entity added after
 * that call would not be written. The addStrings, addBooleans and addLongs helpers add one
 * property per name in the order given, which is also the column order of the generated table, and
 * none of them marks a property notNull.
 */
import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Property;
import de.greenrobot.daogenerator.Schema;

/**
 * greenDAO schema of the app, run by the build with the output folder as argument.
 * LeadsEncounter, LeadsQRCode and LeadsSettings carry hand-written helpers, so they are written by
 * hand in com.alsadex.models; every other entity is generated.
 */
public class DaoSchema {

    public static void main(String[] args) throws Exception {
        // Version 1 is written into the generated DaoMaster; Application opens databases with
        // DaoMaster.DevOpenHelper, which drops and recreates every table on an upgrade to a higher
        // version, so raising this number wipes stored rows.
        Schema schema = new Schema(1, "com.alsadex.models");
        // Entity classes go to com.alsadex.models, while DAOs, DaoMaster and DaoSession go to
        // com.alsadex.dao, the package Application imports them from.
        schema.setDefaultJavaPackageDao("com.alsadex.dao");

        addLeads(schema);
        addLns(schema);
        addMyVisit(schema);
        addAuth(schema);

        Entity homeButton = schema.addEntity("HomeButton");
        // addIdProperty without autoincrement gives a Long key; SQLite fills a null key with a new
        // rowid but may reuse the number of a deleted highest row, which autoincrement prevents.
        homeButton.addIdProperty();
        addStrings(homeButton, "module", "moduleId", "display", "title", "icon");
        homeButton.addIntProperty("position");

        Entity homeTopButton = schema.addEntity("HomeTopButton");
        homeTopButton.addIdProperty();
        addStrings(homeTopButton, "module", "moduleId", "title");
        homeTopButton.addIntProperty("position");

        Entity attendeeDirectory = schema.addEntity("AttendeeDirectoryModule");
        // A text primary key is not generated by the database, so the id has to come from the
        // caller.
        attendeeDirectory.addStringProperty("id").primaryKey();
        attendeeDirectory.addBooleanProperty("isAvailable");

        Entity mapModule = schema.addEntity("MapHDMobilModule");
        mapModule.addStringProperty("id").primaryKey();
        addStrings(mapModule, "startGeoId", "name");
        mapModule.addFloatProperty("zoom");
        mapModule.addIntProperty("floor");
        addBooleans(mapModule, "hasRouting", "hasCareerPointFilter");
        mapModule.addStringProperty("idJumpToList");

        Entity plan = schema.addEntity("Plan");
        plan.addStringProperty("id").primaryKey();
        plan.addStringProperty("moduleId");
        plan.addStringProperty("name");

        // args[0] is read only here; with no argument the run stops with
        // ArrayIndexOutOfBoundsException before anything is generated.
        new DaoGenerator().generateAll(schema, args[0]);
    }

    /**
     * LeadsModule points at its settings, QR code, qualifier and export rows through plain Long
     * columns; the only links declared as greenDAO relations are LeadsSettingsScan to
     * LeadsSettings, LeadsQRCode to its fields and ListItem to its elements.
     */
    private static void addLeads(Schema schema) {
        Entity module = schema.addEntity("LeadsModule");
        module.addStringProperty("id").primaryKey();
        addStrings(module, "type", "name");
        module.addBooleanProperty("isAvailable");
        addLongs(module, "idSettings", "idQRCode", "idQualifier", "idExport");

        Entity settings = schema.addEntity("LeadsSettings");
        // A skipped entity still gets its DAO, but its class is the hand-written one in
        // com.alsadex.models, so the properties below must keep matching that class's fields.
        settings.setSkipGeneration(true);
        settings.addIdProperty().autoincrement();
        settings.addStringProperty("idModule");
        addBooleans(settings, "isOnline", "hasShareContact");
        // notNull makes comments a NOT NULL column read into a primitive int, so it cannot be
        // stored as null.
        settings.addIntProperty("comments").notNull();
        settings.addStringProperty("mode");
        addLongs(settings, "idScanSettings", "idLeadsSettings", "idQualifierSettings",
                "idExportSettings");

        Entity scan = schema.addEntity("LeadsSettingsScan");
        scan.addIdProperty().autoincrement();
        // Keeps the idSettings Property for the addToOne call below.
        Property scanIdSettings = scan.addLongProperty("idSettings").getProperty();
        addButtonProperties(scan);
        // Gives LeadsSettingsScan a to-one link to LeadsSettings resolved through idSettings, e.g.
        // idSettings 7 loads the LeadsSettings row with id 7.
        scan.addToOne(settings, scanIdSettings);

        Entity leads = schema.addEntity("LeadsSettingsLeads");
        leads.addIdProperty().autoincrement();
        leads.addLongProperty("idSettings");
        addButtonProperties(leads);

        Entity qualifier = schema.addEntity("LeadsSettingsQualifier");
        qualifier.addIdProperty().autoincrement();
        addButtonProperties(qualifier);

        Entity export = schema.addEntity("LeadsSettingsExport");
        export.addIdProperty().autoincrement();
        addButtonProperties(export);

        Entity qrCode = schema.addEntity("LeadsQRCode");
        qrCode.setSkipGeneration(true);
        qrCode.addIdProperty().autoincrement();
        addStrings(qrCode, "idModule", "type", "format", "separator", "prefix", "encode");
        qrCode.addBooleanProperty("hasLandingPage");
        qrCode.addIntProperty("fieldsCount");

        Entity fields = schema.addEntity("LeadsQRCodeFields");
        fields.addIdProperty().autoincrement();
        // Kept as a Property because the to-many relation below joins on it.
        Property idLeadsQRCode = fields.addLongProperty("idLeadsQRCode").getProperty();
        fields.addStringProperty("type");
        fields.addIntProperty("index");
        fields.addStringProperty("label");
        // These three flags are NOT NULL primitive booleans, unlike isExported, which may be null.
        fields.addBooleanProperty("isEditable").notNull();
        fields.addBooleanProperty("isDisplayed").notNull();
        fields.addBooleanProperty("isExported");
        fields.addIntProperty("orderExport");
        fields.addStringProperty("list_id");
        fields.addBooleanProperty("isInQrcode").notNull();
        // The fields of a QR code are the LeadsQRCodeFields rows whose idLeadsQRCode equals its
        // id.
        qrCode.addToMany(fields, idLeadsQRCode);

        Entity leadsQualifier = schema.addEntity("LeadsQualifier");
        leadsQualifier.addIdProperty().autoincrement();
        leadsQualifier.addStringProperty("idModule");
        addBooleans(leadsQualifier, "hasCustom", "hasDefault", "hasCreate");

        Entity qualifiers = schema.addEntity("LeadsQualifierQualifiers");
        // The key column is the text _id, set by the caller like the other text keys.
        qualifiers.addStringProperty("_id").primaryKey();
        qualifiers.addLongProperty("idLeadsQualifier");
        addStrings(qualifiers, "unik", "value", "account_id");
        addBooleans(qualifiers, "isCustom", "isEditable");
        qualifiers.addLongProperty("lastUpdate");

        Entity leadsExport = schema.addEntity("LeadsExport");
        leadsExport.addIdProperty().autoincrement();
        leadsExport.addStringProperty("idModule");
        addBooleans(leadsExport, "exportDates", "exportComments");

        Entity exportFormat = schema.addEntity("LeadsExportFormat");
        exportFormat.addIdProperty().autoincrement();
        exportFormat.addLongProperty("idLeadsExport");
        addStrings(exportFormat, "prefix", "separator");

        Entity leadsEncounter = schema.addEntity("LeadsEncounter");
        leadsEncounter.setSkipGeneration(true);
        leadsEncounter.addIdProperty().autoincrement();
        leadsEncounter.addLongProperty("evt_id");
        // unique makes a second row with the same badge fail on insert; SQLite still lets several
        // rows keep a null badge.
        leadsEncounter.addStringProperty("badge").unique();
        leadsEncounter.addDateProperty("date");
        addStrings(leadsEncounter, "firstname", "lastname", "function", "company", "address",
                "country", "region", "phone", "mail", "sign", "store_code", "rpps", "comment1",
                "comment2", "comment3", "comment4", "comment5", "qualifiersId");

        // Encounter repeats LeadsEncounter's id, event, badge, date and contact columns without
        // the country, region, store, signature, rpps, comment and qualifier columns, and its
        // class is generated.
        Entity encounter = schema.addEntity("Encounter");
        encounter.addIdProperty().autoincrement();
        encounter.addLongProperty("evt_id");
        encounter.addStringProperty("badge").unique();
        encounter.addDateProperty("date");
        addStrings(encounter, "firstname", "lastname", "function", "company", "address",
                "phone", "mail");

        Entity listItem = schema.addEntity("ListItem");
        listItem.addStringProperty("id").primaryKey();

        Entity listElement = schema.addEntity("ListElement");
        listElement.addIdProperty().autoincrement();
        // The foreign key is text because ListItem's key is a text id.
        Property idListItem = listElement.addStringProperty("idListItem").getProperty();
        addStrings(listElement, "key", "s");
        // Links a ListItem to the ListElement rows whose idListItem equals its id.
        listItem.addToMany(listElement, idListItem);
    }

    /**
     * Adds one String property per name in argument order; no names adds nothing, and a repeated
     * name is passed on to greenDAO twice.
     */
    private static void addStrings(Entity entity, String... names) {
        for (String name : names) {
            entity.addStringProperty(name);
        }
    }

    private static void addBooleans(Entity entity, String... names) {
        for (String name : names) {
            entity.addBooleanProperty(name);
        }
    }

    private static void addLongs(Entity entity, String... names) {
        for (String name : names) {
            entity.addLongProperty(name);
        }
    }

    /** name, background, color and enabled of a leads home button (scan, leads, ...). */
    private static void addButtonProperties(Entity entity) {
        // enabled is notNull, so each button entity stores it as a primitive boolean, while the
        // three strings may be null.
        addStrings(entity, "name", "background", "color");
        entity.addBooleanProperty("enabled").notNull();
    }

    /**
     * The LNS entities refer to each other through plain String columns such as idModule,
     * structure_id, idEntity, idStructure and idFieldDescription; no greenDAO relation is
     * declared, so the generated classes have no getters for related rows.
     */
    private static void addLns(Schema schema) {
        Entity lnsModule = schema.addEntity("LnsModule");
        lnsModule.addStringProperty("id").primaryKey();
        lnsModule.addStringProperty("name");

        Entity entity = schema.addEntity("LnsEntity");
        entity.addStringProperty("id").primaryKey();
        addStrings(entity, "idModule", "structure_id", "title", "description", "description2",
                "icon", "badge", "availability", "status");
        addBooleans(entity, "principal", "ismyprofile");

        Entity structure = schema.addEntity("LnsStructure");
        structure.addStringProperty("id").primaryKey();
        addBooleans(structure, "profilEditable", "photoEditable");

        Entity badgeStructure = schema.addEntity("BadgeStructure");
        badgeStructure.addIdProperty();
        addStrings(badgeStructure, "idStructure", "type", "displayCode");

        Entity field = schema.addEntity("LnsField");
        field.addIdProperty();
        addStrings(field, "idEntity", "idFieldDescription", "stringValue");

        Entity fieldDescription = schema.addEntity("LnsFieldDescription");
        fieldDescription.addStringProperty("id").primaryKey();
        fieldDescription.addStringProperty("type");
    }

    private static void addMyVisit(Schema schema) {
        Entity mvLns = schema.addEntity("MvLns");
        mvLns.addIdProperty();
        mvLns.addStringProperty("entId");
        mvLns.addBooleanProperty("favorite");

        // Each of these four note entities has only its Long id column.
        for (String name : new String[]{"MvLnsAnnotationNote", "MvLnsAudioNote", "MvLnsPhotoNote",
                "MvLnsVideoNote"}) {
            schema.addEntity(name).addIdProperty();
        }
        Entity writtenNote = schema.addEntity("MvLnsWrittenNote");
        writtenNote.addIdProperty();
        addStrings(writtenNote, "entId", "text");

        Entity mapTour = schema.addEntity("MvMapTour");
        mapTour.addIdProperty().autoincrement();
        mapTour.addStringProperty("name");
        // The tour's time is a Long column, not a date property like the leads dates.
        mapTour.addLongProperty("timestamp");
        mapTour.addStringProperty("entitiesId");

        Entity visit = schema.addEntity("Visit");
        visit.addIdProperty();
        visit.addStringProperty("name");
        addBooleans(visit, "reportEnabled", "checkboxChecked");
        visit.addStringProperty("checkboxText");
        visit.addBooleanProperty("legalMentionsEnabled");
        visit.addStringProperty("legalMentionsText");
        visit.addBooleanProperty("isConnected");
    }

    private static void addAuth(Schema schema) {
        // Each auth entity has a Long id plus flags or strings; AuthMyVisit has only the id.
        Entity general = schema.addEntity("AuthGeneral");
        general.addIdProperty();
        addBooleans(general, "activated", "signup", "guest", "myVisitAuth", "connected");

        Entity login = schema.addEntity("AuthLogin");
        login.addIdProperty();
        addBooleans(login, "photoRequired", "photo", "profil");
        addStrings(login, "forgotPwdLabel", "forgotPwdType", "forgotPwdUrl");

        Entity connectors = schema.addEntity("AuthLoginConnectors");
        connectors.addIdProperty();
        connectors.addStringProperty("tp");
        connectors.addIntProperty("prio");

        schema.addEntity("AuthMyVisit").addIdProperty();

        Entity profileMenu = schema.addEntity("AuthProfileMenu");
        profileMenu.addIdProperty();
        profileMenu.addStringProperty("type");
    }
}
