package com.alsadex.modules.leads;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.alsadex.Application;
import com.alsadex.auth.AccountAuthenticator;
import com.alsadex.auth.LeadsAuthHelper;
import com.alsadex.backend.BackendStandIn;
import com.alsadex.mappers.v4.modules.LeadsV4Parser;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.requesters.v4.V4ServiceWrapper;
import com.alsadex.utils.JacksonUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Test host: the backend stand-in, the sample leads module, the leads account and the screens. */
public class LeadsTestHost {

    /**
     * Event id shared by the account, the stored module and every backend lookup in the tests.
     */
    static final long EVENT = 1;
    /**
     * Module JSON written with single quotes. EXPORT and ENCODE are placeholders that loadModule
     * fills in. The custom code fields run badge, first name, last name, company, while email is
     * shown but not carried in the code.
     */
    static final String MODULE = "{'id':'m1','name':'Leads','tp':'leads','isAvailable':true,"
            + "'settings':{'isOnline':true,'hasShareContact':true,'comments':2,'mode':'leads',"
            + "'scan':{'name':'Scan','enabled':true,'color':'#FFFFFF','background':'#112233'},"
            + "'leads':{'name':'My leads','enabled':true,'color':'#FFFF00','background':'#445566'},"
            + "'qualifier':{'name':'Qualify','enabled':true,'color':'#FFFFFF','background':'#778899'},"
            + "'export':{'name':'Export','enabled':EXPORT,'color':'#000000','background':'#AABBCC'}},"
            + "'qrcode':{'type':'custom','format':'qrcode','separator':';','prefix':'GE','encode':'ENCODE','hasLandingPage':true,"
            + "'fields':[{'type':'badge','label':'Badge','isInQrcode':true,'isDisplayed':true,'isExported':true,'orderExport':1},"
            + "{'type':'firstname','label':'First','isInQrcode':true,'isDisplayed':true,'isEditable':true,'isExported':true,'orderExport':3},"
            + "{'type':'lastname','label':'Last','isInQrcode':true,'isDisplayed':true,'isEditable':true,'isExported':true,'orderExport':2},"
            + "{'type':'company','label':'Company','isInQrcode':true,'isDisplayed':true,'isEditable':false},"
            + "{'type':'email','label':'Mail','isInQrcode':false,'isDisplayed':true,'isEditable':false}]},"
            + "'qualifier':{'hasCustom':true,'hasDefault':true,'hasCreate':true,"
            + "'qualifiers':[{'id':'q1','unik':'u1','value':'Hot','isCustom':false,'isEditable':false,'lastUpdate':10}]},"
            + "'export':{'exportDates':true,'exportComments':true,'exportFormat':[{'prefix':'csv','separator':';'},{'prefix':'txt','separator':'|'}]}}";

    static BackendStandIn startBackend() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        // commit rather than apply, so the URL is written before any request reads it.
        Application.getInstance().getPreferences().edit().putString(V4ServiceWrapper.PREF_API_URL, backend.getUrl()).commit();
        // The one account, "exhib", that signIn and every backend lookup use.
        backend.addAccount(EVENT, "exhib", "secret", JacksonUtils.buildObjectMapper().createObjectNode());
        return backend;
    }

    /** Puts the leads module into the event's database; vcard true makes it a vCard module. */
    static void loadModule(boolean vcard, boolean export, String encode) throws Exception {
        // EXPORT becomes true or false, and ENCODE becomes the encoding name, or nothing for plain
        // codes.
        String json = MODULE.replace("EXPORT", String.valueOf(export)).replace("ENCODE", encode);
        if (vcard) {
            // Only the qrcode type changes; every other setting stays the same.
            json = json.replace("'type':'custom'", "'type':'vcard'");
        }
        // Single quotes become double quotes to make valid JSON; no value in the module holds an
        // apostrophe, so the swap loses nothing.
        JsonParser parser = JacksonUtils.buildObjectMapper().getFactory().createParser(json.replace('\'', '"'));
        // Moves the parser onto the first token before it is handed over.
        parser.nextToken();
        // The module is written into the current DAO session under EVENT.
        new LeadsV4Parser(json.length(), Application.getInstance().getCurrentDaoSession(), EVENT, true).parse(parser);
    }

    /** Signs in at the backend and makes the account current, as the login screen does. */
    static String signIn() {
        String token = new V4ServiceWrapper(EVENT).signIn("exhib", "secret", null, null).path("access_token").asText();
        LeadsAuthHelper.setCurrentAccount(Application.getInstance(), "exhib", "secret", token, null, EVENT);
        return token;
    }

    /** A lead as the app sends it to the backend. */
    static ObjectNode lead(String badge, String first, String last, String company, long dateScan) {
        // Builds a lead in the shape sent to the backend: badge_id, five comments with only the
        // first set, content with the scan date as a string and the names, and an empty qualifier
        // array.
        ObjectNode lead = JacksonUtils.buildObjectMapper().createObjectNode();
        lead.put("badge_id", badge);
        lead.putArray("comments").add("c1").add("").add("").add("").add("");
        ObjectNode content = lead.putObject("content");
        content.put("date_scan", String.valueOf(dateScan));
        content.put("firstname", first);
        content.put("lastname", last);
        content.put("company", company);
        lead.putArray("qualifiers");
        return lead;
    }

    static GEMainActivity startMain() {
        // setup() runs create, start and resume, and the idle then runs whatever the activity
        // queued.
        GEMainActivity activity = Robolectric.buildActivity(GEMainActivity.class).setup().get();
        idle();
        return activity;
    }

    static Fragment top(GEMainActivity activity) {
        // Idles first so pending fragment transactions commit before the container's fragment is
        // read.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(com.alsadex.R.id.fragment_container);
    }

    /** Opens a row again after the list's 300 ms double-tap guard, which runs on the real clock. */
    static void openAgain(android.widget.ListView list, int position) throws InterruptedException {
        // One millisecond past the guard; a real sleep is needed because idling the looper doesn't
        // move the real clock.
        Thread.sleep(301);
        list.performItemClick(null, position, position);
    }

    static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background tasks run on real threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of idling, checking and sleeping 10 ms, about five seconds of sleep in
        // all, before failing.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            // The real sleep lets background threads move on between checks.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Hands addAccount to the app's own authenticator, as the system does. */
    @Implements(AccountManager.class)
    public static class AuthenticatorShadow extends ShadowAccountManager {
        /**
         * Stands in for AccountManager.addAccount: the app's authenticator builds the result
         * bundle at once, and the caller gets a future that is already done plus a callback on the
         * main looper.
         */
        @Implementation
        protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                                                          Bundle options, Activity activity,
                                                          final AccountManagerCallback<Bundle> callback, Handler handler) {
            // The authenticator is called directly with no response object, and its bundle becomes
            // the future's result.
            final Bundle result = new AccountAuthenticator(Application.getInstance()).addAccount(null, accountType, authTokenType, requiredFeatures, options);
            // Already done and never cancelled; both getResult forms return the bundle without
            // waiting.
            final AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
                public boolean cancel(boolean b) { return false; }
                public boolean isCancelled() { return false; }
                public boolean isDone() { return true; }
                public Bundle getResult() { return result; }
                public Bundle getResult(long t, TimeUnit u) { return result; }
            };
            // The callback is posted rather than run inline, so it runs on the next main-looper
            // idle, as an asynchronous reply would.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.run(future);
                }
            });
            return future;
        }
    }
}
