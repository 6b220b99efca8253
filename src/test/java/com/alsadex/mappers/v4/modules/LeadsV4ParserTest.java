/*
 * Checks that LeadsV4Parser writes a leads module's configuration into the DAO tables of the
 * current session: the module, its settings and four sections, the QR code and its fields, the
 * qualifiers and the export formats. Each test builds a Jackson parser standing on the module's
 * opening token and passes the update flag. The QR code type and its field count are also held as
 * static values on LeadsQRCode, and the tests read those next to the rows. Other tests also show
 * that a second parse of the same id replaces the rows, that a vCard code keeps only its type, and
 * that a module without an id gives null.
 */
package com.alsadex.mappers.v4.modules;

import com.fasterxml.jackson.core.JsonParser;
import com.alsadex.Application;
import com.alsadex.dao.DaoSession;
import com.alsadex.models.LeadsExportFormat;
import com.alsadex.models.LeadsModule;
import com.alsadex.models.LeadsQRCode;
import com.alsadex.models.LeadsQRCodeFields;
import com.alsadex.models.LeadsQualifierQualifiers;
import com.alsadex.models.LeadsSettings;
import com.alsadex.utils.JacksonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LeadsV4ParserTest {

    /**
     * Three of the four fields are in the QR code and company is not. So the stored field count is
     * 3, and indexes 0 to 2 go to badge, firstname and lastname in listing order, skipping
     * company.
     */
    static final String CUSTOM_MODULE = "{'id':'m1','name':'Leads','tp':'leads','isAvailable':true,"
            + "'settings':{'isOnline':true,'hasShareContact':true,'comments':2,'mode':'profil',"
            + "'scan':{'name':'Scan','enabled':true,'color':'#FFFFFF','background':'#000000'},"
            + "'leads':{'name':'Leads','enabled':true,'color':'#FFFFFF','background':'#000000'},"
            + "'qualifier':{'name':'Qualify','enabled':false,'color':'#FFFFFF','background':'#000000'},"
            + "'export':{'name':'Export','enabled':true,'color':'#FFFFFF','background':'#000000'}},"
            + "'qrcode':{'type':'custom','format':'qrcode','separator':';','prefix':'GE','encode':'base64','hasLandingPage':true,"
            + "'fields':[{'type':'badge','label':'Badge','isInQrcode':true,'isDisplayed':true},"
            + "{'type':'company','label':'Company','isInQrcode':false,'isDisplayed':true},"
            + "{'type':'firstname','label':'First','isInQrcode':true,'isEditable':true},"
            + "{'type':'lastname','label':'Last','isInQrcode':true}]},"
            + "'qualifier':{'hasCustom':true,'hasDefault':true,'hasCreate':true,"
            + "'qualifiers':[{'id':'q1','unik':'u1','value':'Hot','isCustom':false,'isEditable':false,'lastUpdate':10}]},"
            + "'export':{'exportDates':true,'exportComments':false,'exportFormat':[{'prefix':'csv','separator':';'}]}}";

    private DaoSession mSession;

    @Before
    public void setUp() {
        mSession = Application.getInstance().getCurrentDaoSession();
    }

    private LeadsModule parse(String json, boolean update) throws Exception {
        // Swapping the single quotes turns the inline text into valid JSON.
        JsonParser parser = JacksonUtils.buildObjectMapper().getFactory().createParser(json.replace('\'', '"'));
        parser.nextToken(); // inside the module object, as a parent parser hands it over
        // json.length() is taken on the single-quoted text, which has the same length as the
        // converted text because each swap replaces one character with one.
        return new LeadsV4Parser(json.length(), mSession, 1, update).parse(parser);
    }

    @Test
    public void moduleConfigurationEndsUpInTheDatabase() throws Exception {
        LeadsModule module = parse(CUSTOM_MODULE, true);

        LeadsModule row = mSession.getLeadsModuleDao().load("m1");
        assertEquals("Leads", row.getName());
        LeadsSettings settings = mSession.getLeadsSettingsDao().load(row.getIdSettings());
        assertEquals("profil", settings.getMode());
        assertEquals(2, settings.getComments());
        assertTrue(mSession.getLeadsSettingsScanDao().load(settings.getIdScanSettings()).getEnabled());
        // Section flags are stored as given: scan is enabled and qualifier is disabled.
        assertFalse(mSession.getLeadsSettingsQualifierDao().load(settings.getIdQualifierSettings()).getEnabled());

        LeadsQRCode qrCode = mSession.getLeadsQRCodeDao().load(row.getIdQRCode());
        assertEquals(";", qrCode.getSeparator());
        // Only fields with isInQrcode true are counted: badge, firstname and lastname make 3 of
        // the 4.
        assertEquals(Integer.valueOf(3), qrCode.getFieldsCount());
        List<LeadsQRCodeFields> fields = qrCode.getLeadsQRCodeFieldsList();
        assertEquals(4, fields.size());
        for (LeadsQRCodeFields field : fields) {
            switch (field.getType()) {
                // Indexes follow the order of the fields that are in the QR code, and any other
                // type, here company, must be outside it.
                case "badge": assertEquals(Integer.valueOf(0), field.getIndex()); break;
                case "firstname": assertEquals(Integer.valueOf(1), field.getIndex()); break;
                case "lastname": assertEquals(Integer.valueOf(2), field.getIndex()); break;
                default: assertFalse(field.getIsInQrcode());
            }
        }
        // These static values come from the last module parsed.
        assertEquals("custom", LeadsQRCode.getQRCodeType());
        assertEquals(3, LeadsQRCode.getQRCodeFieldsCount());

        // The qualifier row exists under the module's qualifier id, and q1 points back to it with
        // its value and lastUpdate.
        assertEquals(row.getIdQualifier(), mSession.getLeadsQualifierDao().load(row.getIdQualifier()).getId());
        LeadsQualifierQualifiers qualifier = mSession.getLeadsQualifierQualifiersDao().load("q1");
        assertEquals("Hot", qualifier.getValue());
        assertEquals(Long.valueOf(10), qualifier.getLastUpdate());
        assertEquals(row.getIdQualifier(), qualifier.getIdLeadsQualifier());
        // Exactly one export format is stored, linked to the module's export row.
        List<LeadsExportFormat> formats = mSession.getLeadsExportFormatDao().loadAll();
        assertEquals(1, formats.size());
        assertEquals(row.getIdExport(), formats.get(0).getIdLeadsExport());
        assertEquals("m1", module.getId());
    }

    @Test
    public void updateReplacesTheRowsOfAnEarlierParse() throws Exception {
        parse(CUSTOM_MODULE, true);
        // A second parse of the same id with update true must leave one set of rows carrying the
        // new name, including exactly four fields, not eight.
        parse(CUSTOM_MODULE.replace("'Leads','tp'", "'Scanner','tp'"), true);

        assertEquals(1, mSession.getLeadsModuleDao().loadAll().size());
        assertEquals("Scanner", mSession.getLeadsModuleDao().load("m1").getName());
        assertEquals(1, mSession.getLeadsSettingsDao().loadAll().size());
        assertEquals(1, mSession.getLeadsQRCodeDao().loadAll().size());
        assertEquals(4, mSession.getLeadsQRCodeFieldsDao().loadAll().size());
        assertEquals(1, mSession.getLeadsExportFormatDao().loadAll().size());
    }

    @Test
    public void vCardCodeStoresItsTypeOnly() throws Exception {
        // A vCard code keeps its type but stores no format or separator, even though the JSON
        // gives both. update is false here.
        parse("{'id':'m2','qrcode':{'type':'vcard','format':'qrcode','separator':';','fields':[]}}", false);

        LeadsQRCode qrCode = mSession.getLeadsQRCodeDao().load(mSession.getLeadsModuleDao().load("m2").getIdQRCode());
        assertEquals("vcard", qrCode.getType());
        assertNull(qrCode.getFormat());
        assertNull(qrCode.getSeparator());
        assertEquals("vcard", LeadsQRCode.getQRCodeType());
    }

    @Test
    public void moduleWithoutIdGivesNull() throws Exception {
        // Without an id the parser returns null and writes no module row.
        assertNull(parse("{'name':'No id','isAvailable':true}", true));
        assertTrue(mSession.getLeadsModuleDao().loadAll().isEmpty());
    }
}
