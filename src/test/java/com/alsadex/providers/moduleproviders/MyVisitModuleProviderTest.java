/*
 * Tests of MyVisitModuleProvider against the current event's DAO session. The first test covers
 * the Visit flags, activation, authentication and the per-event download prompt. The second covers
 * encounters, map tours kept per event, bookmarked entities and geo ids, and removing a visit. The
 * provider is a singleton that reads the Visit row when it is built, so the tests rebuild it
 * through provider() whenever the Visit row or the event changes.
 */
package com.alsadex.providers.moduleproviders;

import com.alsadex.Application;
import com.alsadex.dao.DaoSession;
import com.alsadex.models.Encounter;
import com.alsadex.models.HomeButton;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsField;
import com.alsadex.models.LnsFieldDescription;
import com.alsadex.models.MvLns;
import com.alsadex.models.MvLnsAnnotationNote;
import com.alsadex.models.MvLnsAudioNote;
import com.alsadex.models.MvLnsPhotoNote;
import com.alsadex.models.MvLnsVideoNote;
import com.alsadex.models.MvLnsWrittenNote;
import com.alsadex.models.MvMapTour;
import com.alsadex.models.Visit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyVisitModuleProviderTest {

    /**
     * JUnit creates a fresh instance for each test, so these values are read again before every
     * test.
     */
    private final Application mApp = Application.getInstance();
    private final long mEventId = mApp.getEventId();
    private final DaoSession mSession = mApp.getCurrentDaoSession();

    /**
     * Drops the cached instance, so the next getInstance builds a new one.
     */
    private MyVisitModuleProvider provider() {
        MyVisitModuleProvider.resetSingleton(); // the Visit row is read when the instance is built
        return MyVisitModuleProvider.getInstance();
    }

    @Test
    public void visitFlagsActivationAndAuthentication() {
        // A "visit" home button is present, so the first result below depends only on the missing
        // Visit row.
        mSession.getHomeButtonDao().insert(new HomeButton(null, "visit", null, null, "My visit", null, 0));
        MyVisitModuleProvider provider = provider();
        assertFalse(provider.isActivated()); // no visit row
        assertFalse(provider.hasRepport() || provider.getMailChecked() || provider.hasLegalMentions() || provider.needAuthent());
        assertNull(provider.getMailText());

        // The Visit row sets the report, mail and legal-mention flags, the mail text, the legal
        // text and the connected-visit flag.
        mSession.getVisitDao().insert(new Visit(null, "My visit", true, true, "Call me back", true, "Legal text", true));
        provider = provider();
        assertTrue(provider.isActivated());
        assertTrue(provider.hasRepport() && provider.getMailChecked() && provider.hasLegalMentions());
        assertEquals("Call me back", provider.getMailText());
        assertEquals("Legal text", provider.getCnilText());
        assertTrue(provider.needAuthent()); // connected visit, no profile
        mSession.getLnsEntityDao().insert(new LnsEntity("p1", null, null, "Jane", null, null, null, null, null, null, null, true));
        // needAuthent becomes false once a profile row exists, without rebuilding the provider, so
        // it is read at each call. isActivated behaves the same way after the home buttons are
        // deleted.
        assertFalse(provider.needAuthent());
        mSession.getHomeButtonDao().deleteAll();
        assertFalse(provider.isActivated()); // no "visit" home module

        assertTrue(provider.shouldAskDownload());
        provider.setShouldAskDownload(false);
        assertFalse(provider.shouldAskDownload());
        // The stored "event_id" is moved to another event, so a new provider asks to download
        // again. The false flag only held for the previous event.
        mApp.getPreferences().edit().putLong("event_id", mEventId + 1).commit();
        assertTrue(provider().shouldAskDownload()); // per event
    }

    @Test
    public void encountersToursBookmarksAndRemoval() {
        MyVisitModuleProvider provider = provider();
        Encounter encounter = new Encounter();
        encounter.setBadge("B-1");
        long id = mSession.getEncounterDao().insert(encounter);
        assertEquals("B-1", provider.getEncounter(id).getBadge());
        provider.removeEncounter(encounter);
        assertNull(provider.getEncounter(id));

        // Tours are stored per event id. The tour of the other event must not show up in this
        // event's list.
        MvMapTour tour = new MvMapTour(null, "Morning", 1L, "101");
        provider.addMvMapTour(mEventId, tour);
        provider.addMvMapTour(mEventId + 1, new MvMapTour(null, "Other event", 1L, null));
        tour.setName("Afternoon");
        provider.updateMvMapTour(mEventId, tour);
        // clear empties the greenDAO session's identity cache, so the next reads come from the
        // database rather than from cached objects.
        mSession.clear();
        assertEquals("Afternoon", provider.getMvMapTours(mEventId).get(0).getName());
        assertEquals(1, provider.getMvMapTours(mEventId).size());

        mSession.getLnsFieldDescriptionDao().insert(new LnsFieldDescription("geo", "geoid"));
        // e1 is written twice, with insertOrReplace, each time with geo id "101". e3 is not
        // bookmarked (its flag is false), and e4's geo list "102,7" also starts with "102".
        String[][] entities = {{"e1", "101"}, {"e1", "101"}, {"e2", "102,5"}, {"e3", "103"}, {"e4", "102,7"}};
        for (String[] entity : entities) {
            mSession.getLnsEntityDao().insertOrReplace(new LnsEntity(entity[0], null, null, entity[0], null, null, null, null, null, null, null, null));
            mSession.getLnsFieldDao().insert(new LnsField(null, entity[0], "geo", entity[1]));
        }
        mSession.getMvLnsDao().insertInTx(new MvLns(null, "e1", true), new MvLns(null, "e2", true), new MvLns(null, "e3", false), new MvLns(null, "e4", true));
        assertEquals(3, provider.getBookmarkedLnsEntities(mEventId).size());
        // The test expects the first geo id of each bookmarked entity, without duplicates: 101 and
        // 102 from e1, e2 and e4.
        assertEquals(Arrays.asList("101", "102"), provider.getBookmarkedGeoIds(mEventId));

        mSession.getMvLnsAnnotationNoteDao().insert(new MvLnsAnnotationNote());
        mSession.getMvLnsAudioNoteDao().insert(new MvLnsAudioNote());
        mSession.getMvLnsPhotoNoteDao().insert(new MvLnsPhotoNote());
        mSession.getMvLnsVideoNoteDao().insert(new MvLnsVideoNote());
        mSession.getMvLnsWrittenNoteDao().insert(new MvLnsWrittenNote(null, "e1", "Ask for a demo"));
        // removeMyVisit deletes the bookmarks and every kind of note row, but it leaves the map
        // tours.
        provider.removeMyVisit();
        assertEquals(0, mSession.getMvLnsDao().count() + mSession.getMvLnsAnnotationNoteDao().count() + mSession.getMvLnsAudioNoteDao().count()
                + mSession.getMvLnsPhotoNoteDao().count() + mSession.getMvLnsVideoNoteDao().count() + mSession.getMvLnsWrittenNoteDao().count());
        assertEquals(1, provider.getMvMapTours(mEventId).size()); // tours are kept

        provider.deleteMvMapTour(mEventId, provider.getMvMapTours(mEventId).get(0));
        assertTrue(provider.getMvMapTours(mEventId).isEmpty());
        // Deleting the tour of this event leaves the tour of the other event in place.
        assertEquals(1, provider.getMvMapTours(mEventId + 1).size());
    }
}
