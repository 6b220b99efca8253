package com.alsadex.common.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alsadex.Application;
import com.alsadex.auth.LeadsAuthHelper;
import com.alsadex.backend.BackendStandIn;
import com.alsadex.common.busevents.leads.LeadsEncSynchronizedEvent;
import com.alsadex.dao.DaoSession;
import com.alsadex.dispatchers.QrCodeDispatcher;
import com.alsadex.libs.eventbus.de.greenrobot.event.EventBus;
import com.alsadex.models.LeadsEncounter;
import com.alsadex.models.LeadsQRCodeFields;
import com.alsadex.models.ListElement;
import com.alsadex.models.ListItem;
import com.alsadex.modules.leads.LeadsModuleFragment;
import com.alsadex.modules.qrcode.QrCodeActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sync task, the sync response and the leads account. */
@RunWith(RobolectricTestRunner.class)
public class LeadsLicenceTaskTest {

    private static final long EVENT = 1;
    private BackendStandIn mBackend;
    private Context mContext;
    private DaoSession mSession;
    /**
     * Lead counts from LeadsCount events, in posting order. The list fills only while this object
     * is registered on the bus.
     */
    private final List<Integer> mCounts = new ArrayList<>();

    /**
     * EventBus finds this handler by its public onEvent name and its parameter type, so it needs
     * no annotation.
     */
    public void onEvent(LeadsModuleFragment.LeadsCount count) {
        mCounts.add(count.getLeadsCount());
    }

    @Before
    public void setUp() throws Exception {
        mContext = Application.getInstance();
        mSession = Application.getInstance().getCurrentDaoSession();
        mBackend = invoke("startBackend");
        invoke("signIn");
        // vcard false means the QR code is parsed as a custom code. The response test reloads the
        // module with true to switch to vCard fields.
        load(false);
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /** The shared test host of the leads screens (package-private there). */
    @SuppressWarnings("unchecked")
    private static <T> T invoke(String name, Object... args) throws Exception {
        // Methods are matched by name only, so overloads are not told apart and whichever match
        // getDeclaredMethods lists first is used. The null receiver means each method called this
        // way must be static.
        for (Method m : Class.forName("com.alsadex.modules.leads.LeadsTestHost").getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                // Needed because the host class and its methods are not public and sit in another
                // package.
                m.setAccessible(true);
                return (T) m.invoke(null, args);
            }
        }
        // Reached only when no declared method has the requested name.
        throw new NoSuchMethodException(name);
    }

    private static void load(boolean vcard) throws Exception {
        invoke("loadModule", vcard, true, "");
    }

    private static LeadsEncounter lead(String badge, String first) {
        LeadsEncounter lead = new LeadsEncounter();
        lead.setBadge(badge);
        lead.setFirstname(first);
        // The date has 123 extra milliseconds. The tests expect the backend to keep whole seconds,
        // so 1500000000123 ms goes out as date_scan 1500000000.
        lead.setDate(new Date(1500000000123L));
        return lead;
    }

    private void setNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, and a connected Wi-Fi info brings
        // it back.
        shadowOf(cm).setActiveNetworkInfo(up ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void taskReplacesTheLocalLeadsAndGivesTwoOnRefusals() throws Exception {
        // A local lead the backend does not have, used to show that the sync replaces the local
        // leads rather than merging them.
        mSession.getLeadsEncounterDao().insert(lead("LOCAL", "Old"));
        // A backend lead with badge B7 under login exhib, with its scan time given in seconds.
        mBackend.getLeads().getLeads(EVENT, "exhib").put("B7", invoke("lead", "B7", "Ann", "Lee", "Acme", 1500000000L));
        // Registered only around the first sync, so mCounts holds that run's events alone.
        EventBus.getDefault().register(this);

        // The sync returns 1, keeps only the backend's B7 with its time as 1500000000 s turned
        // into 1500000000000 ms, and posts one count of 1.
        assertEquals(1, new LeadsLicenceTask(EVENT).internalExecute(mContext));
        List<LeadsEncounter> leads = mSession.getLeadsEncounterDao().loadAll();
        assertEquals(1, leads.size());
        assertEquals("B7", leads.get(0).getBadge());
        assertEquals(new Date(1500000000000L), leads.get(0).getDate());
        assertEquals(Collections.singletonList(1), mCounts);
        EventBus.getDefault().unregister(this);

        // Event 0 gives 4. Event 9, for which no sign-in was done, gives 2.
        assertEquals(4, new LeadsLicenceTask(0).internalExecute(mContext));
        assertEquals(2, new LeadsLicenceTask(9).internalExecute(mContext));
        Account account = LeadsAuthHelper.getCurrentAccountOrNull(mContext, EVENT);
        // A token the backend never issued: the sync must fail with 2 and clear that token from
        // the account.
        AccountManager.get(mContext).setAuthToken(account, "leads_full", "bogus");
        assertEquals(2, new LeadsLicenceTask(EVENT).internalExecute(mContext));
        assertNull(AccountManager.get(mContext).peekAuthToken(account, "leads_full"));
        // Signs in again to get a valid token before testing the case where leads are disabled.
        invoke("signIn");
        mBackend.getLeads().disable(EVENT);
        // With leads disabled on the backend, both the full sync and a single-lead push report 2.
        assertEquals(2, new LeadsLicenceTask(EVENT).internalExecute(mContext));
        assertEquals(2, LeadsLicenceTask.syncLeads(lead("B8", "Bob"), EVENT));
    }

    @Test
    public void changesAreQueuedOfflineAndSentWithTheNextOnlineCall() throws Exception {
        // While online, the push reaches the backend at once, with the date sent as whole seconds.
        assertEquals(1, LeadsLicenceTask.syncLeads(lead("B1", "Ann"), EVENT));
        assertEquals("Ann", mBackend.getLeads().getLeads(EVENT, "exhib").get("B1").path("content").path("firstname").asText());
        assertEquals("1500000000", mBackend.getLeads().getLeads(EVENT, "exhib").get("B1").path("content").path("date_scan").asText());

        // While offline, each call still returns 1 but nothing reaches the backend: B2 is changed
        // twice and B1 is deleted, and all of this waits in a queue.
        setNetwork(false);
        assertEquals(1, LeadsLicenceTask.syncLeads(lead("B2", "Bob"), EVENT));
        assertEquals(1, LeadsLicenceTask.syncLeads(lead("B2", "Bobby"), EVENT));
        assertEquals(1, LeadsLicenceTask.deleteLeads("B1", EVENT));
        assertFalse(mBackend.getLeads().getLeads(EVENT, "exhib").containsKey("B2"));
        assertTrue(mBackend.getLeads().getLeads(EVENT, "exhib").containsKey("B1"));

        setNetwork(true);
        // The network is reported as up but the server is stopped, so the push of B3 cannot reach
        // it yet still returns 1.
        mBackend.stop();
        assertEquals(1, LeadsLicenceTask.syncLeads(lead("B3", "Cy"), EVENT));
        mBackend = invoke("startBackend");
        invoke("signIn");
        // After a restart and a new sign-in, pushing B4 must also deliver the queued B2 and B3,
        // with B2's later name Bobby winning and B1 gone.
        assertEquals(1, LeadsLicenceTask.syncLeads(lead("B4", "Di"), EVENT));
        assertTrue(mBackend.getLeads().getLeads(EVENT, "exhib").keySet().containsAll(java.util.Arrays.asList("B2", "B3", "B4")));
        assertEquals("Bobby", mBackend.getLeads().getLeads(EVENT, "exhib").get("B2").path("content").path("firstname").asText());
        assertFalse(mBackend.getLeads().getLeads(EVENT, "exhib").containsKey("B1"));
    }

    private static void respond(String json) {
        // Puts a canned body into the static field that parseResponse reads, with the same quote
        // swap so the JSON can be written inline.
        LeadsLicenceTask.mResponse = new Response("http://backend", 200, "OK", new ArrayList<Header>(),
                new TypedByteArray("application/json", json.replace('\'', '"').getBytes()));
    }

    @Test
    public void responseStoresLeadsAndQualifiersAndTellsTheTrackedLeadsOutcome() throws Exception {
        // Links the company QR field to a companies list whose ACM element is labelled Acme Corp,
        // so a company code turns into that label when stored.
        mSession.getListItemDao().insert(new ListItem("companies"));
        mSession.getListElementDao().insert(new ListElement(null, "companies", "ACM", "Acme Corp"));
        for (LeadsQRCodeFields field : mSession.getLeadsQRCodeFieldsDao().loadAll()) {
            if ("company".equals(field.getType())) {
                field.setList_id("companies");
                mSession.getLeadsQRCodeFieldsDao().update(field);
            }
        }
        // The scanner activity is only created, which is enough for it to host the dispatcher
        // below.
        QrCodeActivity scanner = Robolectric.buildActivity(QrCodeActivity.class,
                new Intent().putExtra("qrCodeType", "custom").putExtra("fromLeads", true)).create().get();
        // Dispatches a scanned custom code for badge B9, which makes B9 the lead whose outcome the
        // listener hears about.
        new QrCodeDispatcher(scanner, EVENT).dispatch(new Result("GEB9;Eve;Lee;ACM", null, null, BarcodeFormat.QR_CODE));
        final List<String> heard = new ArrayList<>();
        LeadsLicenceTask.setLeadsEncSynchronizedEventListener(new LeadsEncSynchronizedEvent() {
            public void onLeadsEncSynchronized(boolean sent, String message) {
                heard.add(sent + " " + message);
            }
        });

        // B9 is accepted with two comments and B10 is refused. parseResponse returns 1, and the
        // listener gets one entry: B9's success with an empty message.
        respond("{'leads':[{'badge_id':'B9','content':{'company':'ACM','date_scan':'1500000000'},'comments':['a','b']},"
                + "{'badge_id':'B10','error':{'code':'x','usrMsge':'Refused'}}],"
                + "'qualifiers':[{'id':'q2','unik':'u2','value':'Cold','isCustom':true,'lastUpdate':5}]}");
        assertEquals(1, LeadsLicenceTask.parseResponse());
        assertEquals(Collections.singletonList("true "), heard);
        LeadsEncounter stored = mSession.getLeadsEncounterDao().loadAll().get(0);
        assertEquals(1, mSession.getLeadsEncounterDao().count());
        assertEquals("Acme Corp", stored.getCompany());
        // Comments are stored in array order, so the second entry, b, becomes comment 2.
        assertEquals("b", stored.getComment2());
        assertEquals("Cold", mSession.getLeadsQualifierQualifiersDao().load("q2").getValue());

        // A refusal for a lead that is already stored removes it and reports its user message,
        // Refused.
        respond("{'leads':[{'badge_id':'B9','error':{'code':'x','usrMsge':'Refused'}}],'qualifiers':[]}");
        LeadsLicenceTask.parseResponse();
        assertEquals("false Refused", heard.get(1));
        assertEquals(0, mSession.getLeadsEncounterDao().count());

        load(true);
        respond("{'leads':[{'badge_id':'12','content':{'name':'Ann Lee','tel':[{'type':'work','data':'1'},{'type':'home','data':'2'}]}}],'qualifiers':[]}");
        LeadsLicenceTask.parseResponse();
        LeadsEncounter card = mSession.getLeadsEncounterDao().load(12L);
        assertEquals("work\u001e1\u001dhome\u001e2", card.getPhone());
        assertEquals("Ann Lee", card.getName());
        // Clears the static listener so later tests get no events from it.
        LeadsLicenceTask.setLeadsEncSynchronizedEventListener(null);
    }

    @Test
    public void leadsAccountIsKeptPerEventAndForgotten() {
        // The sign-in in setUp created this account for event 1 only, and event 2 has none.
        Account account = LeadsAuthHelper.getCurrentAccountOrNull(mContext, EVENT);
        assertEquals("exhib", account.name);
        assertNull(LeadsAuthHelper.getCurrentAccountOrNull(mContext, 2));
        String token = LeadsAuthHelper.getAuthTokenOrNull(mContext, EVENT);
        assertTrue(mBackend.getLogin(EVENT, token).equals("exhib"));

        // Invalidating empties the leads_full token slot. The account itself goes only with
        // deleteAccount.
        LeadsAuthHelper.invalidateToken(mContext, token);
        assertNull(AccountManager.get(mContext).peekAuthToken(account, "leads_full"));
        LeadsAuthHelper.deleteAccount(EVENT);
        assertNull(LeadsAuthHelper.getCurrentAccountOrNull(mContext, EVENT));

        // A stored account name for event 3 that matches no existing account: the lookup must
        // return null and remove the stale preference as well.
        String key = String.format(LeadsAuthHelper.PREFERENCE_LEADS_ACCOUNT_NAME, 3);
        Application.getInstance().getPreferences().edit().putString(key, "gone").commit();
        AccountManager.get(mContext).removeAccountExplicitly(account);
        assertNull(LeadsAuthHelper.getCurrentAccountOrNull(mContext, 3));
        assertNull(Application.getInstance().getPreferences().getString(key, null));
    }
}
