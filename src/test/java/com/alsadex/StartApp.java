/*
 * Writes one sample event straight into the current event's database and into BackendStandIn, then
 * starts the main activity on it. The API URL preference is pointed at the backend first. Home
 * buttons tie each module id to its data, and the HD map's geometry goes into its own map data
 * file rather than the event database. The results are the printed screen texts and a rendered
 * image.
 */
package com.alsadex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsadex.backend.BackendStandIn;
import com.alsadex.dao.DaoSession;
import com.alsadex.mappers.v4.modules.LeadsV4Parser;
import com.alsadex.models.HomeButton;
import com.alsadex.models.HomeTopButton;
import com.alsadex.models.ListElement;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsField;
import com.alsadex.models.LnsFieldDescription;
import com.alsadex.models.LnsModule;
import com.alsadex.models.MapHDMobilModule;
import com.alsadex.models.MvLns;
import com.alsadex.models.MvLnsWrittenNote;
import com.alsadex.models.MvMapTour;
import com.alsadex.models.Visit;
import com.alsadex.modules.maphdm.map.ExternalStorageMapUtil;
import com.alsadex.modules.maphdm.map.datamanager.DatabaseHelper;
import com.alsadex.utils.JacksonUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.requesters.v4.V4ServiceWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric on a small sample event served by the backend stand-in,
 * prints the texts on the first screen and writes target/start.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        try {
            Application app = Application.getInstance();
            // V4ServiceWrapper reads this preference in its constructor, so it must be set before
            // the app builds any wrapper. commit writes synchronously, so the value is in place on
            // the next line.
            app.getPreferences().edit().putString(V4ServiceWrapper.PREF_API_URL, backend.getUrl()).commit();
            // The data goes in before the activity is built, so the first screen reads it on
            // creation.
            putSampleEvent(app.getEventId(), app.getCurrentDaoSession(), backend);

            // setup drives the activity through create, start and resume, so its views exist and
            // are laid out.
            GEMainActivity activity = Robolectric.buildActivity(GEMainActivity.class).setup().get();
            // Runs the tasks posted to the main looper, so UI work queued during setup is done
            // before the views are read.
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // The bitmap takes the decor view's laid-out size; a zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so the image lands in that
            // directory's target folder; try-with-resources closes the stream even if compress
            // fails.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            // The backend is stopped even when starting the app or writing the image fails.
            backend.stop();
        }
    }

    /** The sample event: its home, and each module's data. */
    private static void putSampleEvent(long eventId, DaoSession session, BackendStandIn backend) throws Exception {
        session.getHomeTopButtonDao().insert(new HomeTopButton(null, "notif", null, "Notifications", 0));

        // Leads: the module as the backend sends it, and a leads account at the backend.
        String json = ("{'id':'leads1','name':'Leads','tp':'leads','isAvailable':true,"
                + "'settings':{'isOnline':true,'hasShareContact':true,'comments':2,'mode':'leads',"
                + "'scan':{'name':'Scan','enabled':true,'color':'#FFFFFF','background':'#1565C0'},"
                + "'leads':{'name':'My leads','enabled':true,'color':'#FFFFFF','background':'#2E7D32'},"
                + "'qualifier':{'name':'Qualify','enabled':true,'color':'#FFFFFF','background':'#6A1B9A'},"
                + "'export':{'name':'Export','enabled':true,'color':'#000000','background':'#FFB300'}},"
                + "'qrcode':{'type':'custom','format':'qrcode','separator':';','prefix':'GE','hasLandingPage':false,"
                + "'fields':[{'type':'badge','label':'Badge','isInQrcode':true,'isDisplayed':true,'isExported':true,'orderExport':1},"
                + "{'type':'firstname','label':'First name','isInQrcode':true,'isDisplayed':true,'isEditable':true,'isExported':true,'orderExport':2},"
                + "{'type':'lastname','label':'Last name','isInQrcode':true,'isDisplayed':true,'isEditable':true,'isExported':true,'orderExport':3},"
                + "{'type':'company','label':'Company','isInQrcode':true,'isDisplayed':true}]},"
                + "'qualifier':{'hasCustom':true,'hasDefault':true,'hasCreate':true,"
                + "'qualifiers':[{'id':'q1','unik':'u1','value':'Hot','isCustom':false,'isEditable':false,'lastUpdate':10}]},"
                + "'export':{'exportDates':true,'exportComments':true,'exportFormat':[{'prefix':'csv','separator':';'}]}}").replace('\'', '"');
        // The JSON is written with single quotes and turned into double quotes, so no value in it
        // may contain an apostrophe.
        JsonParser parser = JacksonUtils.buildObjectMapper().getFactory().createParser(json);
        parser.nextToken(); // inside the module object, as a parent parser hands it over
        // The parser gets the JSON's length along with the session and the event id.
        new LeadsV4Parser(json.length(), session, eventId, true).parse(parser);
        // The home button's module id "leads1" matches the module JSON's "id", which ties the
        // button to the parsed module.
        session.getHomeButtonDao().insert(new HomeButton(null, LeadsV4Parser.KEY, "leads1", null, "Leads", null, 0));
        // Registers a leads account for this event with the backend, with an empty object as its
        // extra data, so a leads sign-in can succeed.
        backend.addAccount(eventId, "exhib", "secret", JacksonUtils.buildObjectMapper().createObjectNode());

        // HD map: the module, its map data file, an area and three booths with their exhibitors.
        MapHDMobilModule map = new MapHDMobilModule("map1");
        map.setName("Hall 1");
        map.setHasRouting(true);
        // "map1_areas" is the list id of the list element inserted below.
        map.setIdJumpToList("map1_areas");
        session.getMapHDMobilModuleDao().insert(map);
        // The button's module id "map1" matches the module above and the map folder the data file
        // is written to.
        session.getHomeButtonDao().insert(new HomeButton(null, "hdmmap", "map1", null, "Map", null, 1));
        // The element's value "103" and label match the Food court geo item in the map data.
        session.getListElementDao().insert(new ListElement(null, "map1_areas", "103", "Food court"));
        // Opens the map data file inside map1's map folder, where the map module looks for its
        // data.
        DatabaseHelper mapData = new DatabaseHelper(new File(ExternalStorageMapUtil.getMapFolder(Application.getInstance(), "map1"),
                ExternalStorageMapUtil.MAP_DATA_FILE).getAbsolutePath());
        mapData.getDatabase().execSQL("INSERT INTO map_info VALUES (0, 0, 100, 100, ?)", new Object[]{2});
        // Each row follows the column order of the insert below: id, x, y, floor, type, subtype,
        // name; clickable is always 1.
        Object[][] items = {{101, 10, 10, 0, 1, 0, "Booth A"}, {102, 60, 10, 0, 1, 0, "Booth B"}, {103, 50, 50, 1, 2, 0, "Food court"}};
        for (Object[] item : items) {
            mapData.getDatabase().execSQL("INSERT INTO geo_item (id, x, y, floor, type, subtype, clickable, name) VALUES (?, ?, ?, ?, ?, ?, 1, ?)", item);
        }
        mapData.getDatabase().execSQL("INSERT INTO filter VALUES (?, ?)", new Object[]{"Restaurants", 2});
        // Closes the map data file's database once all rows are written.
        mapData.close();

        // My visit: the exhibitors module, two bookmarked exhibitors, a note and a map tour.
        session.getHomeButtonDao().insert(new HomeButton(null, "visit", null, null, "My visit", null, 2));
        session.getVisitDao().insert(new Visit(null, "My visit", false, false, null, false, null, false));
        session.getLnsModuleDao().insert(new LnsModule("exhibitors", "Exhibitors"));
        session.getHomeButtonDao().insert(new HomeButton(null, "lns", "exhibitors", null, "Exhibitors", null, 3));
        // This field description's type is "geoid", not "plan", so MapModuleProvider's plan lookup
        // does not see these booth fields.
        session.getLnsFieldDescriptionDao().insert(new LnsFieldDescription("booth", "geoid"));
        // Each row holds an entity id, a name and a geo id, and the geo ids match the geo items
        // 101 to 103.
        String[][] booths = {{"acme", "Acme", "101"}, {"beta", "Beta Labs", "102"}, {"gamma", "Gamma", "103"}};
        for (String[] booth : booths) {
            // Each exhibitor belongs to the "exhibitors" module, with the text "Booth " plus its
            // geo id.
            session.getLnsEntityDao().insert(new LnsEntity(booth[0], "exhibitors", null, booth[1], "Booth " + booth[2], null, null, null, null, null, false, false));
            // Links the entity to the "booth" description, with the geo id as the field's value.
            session.getLnsFieldDao().insert(new LnsField(null, booth[0], "booth", booth[2]));
        }
        // Only acme and beta are bookmarked; gamma has no MvLns row.
        session.getMvLnsDao().insert(new MvLns(null, "acme", true));
        session.getMvLnsDao().insert(new MvLns(null, "beta", true));
        session.getMvLnsWrittenNoteDao().insert(new MvLnsWrittenNote(null, "acme", "Ask for a demo"));
        // The tour's "101,102" are the geo ids of the two bookmarked booths, and it is stamped
        // with the current time.
        session.getMvMapTourDao().insert(new MvMapTour(null, "Morning", System.currentTimeMillis(), "101,102"));
    }

    /**
     * Walks the view tree depth first in child order and prints each shown TextView that has text;
     * hidden or empty ones are skipped, but their children are still visited.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("[screen] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
