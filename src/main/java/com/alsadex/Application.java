/*
 * Sets a static reference to itself in onCreate and gives the rest of the app its preferences, its
 * current event and its databases. getCurrentDaoSession reads the event id from preferences on
 * every call and passes it to getDaoSession, which opens that event's database once and reuses the
 * session afterwards, so changing the stored id moves later calls to another file.
 */
package com.alsadex;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alsadex.dao.DaoMaster;
import com.alsadex.dao.DaoSession;
import com.alsadex.requesters.v4.V4ServiceWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * The process singleton. It holds the current event id (a preference, defaulting to the
 * R.integer.event_id setting) and one greenDAO session per event, each on its own database file.
 */
public class Application extends android.app.Application {

    private static final String PREF_EVENT_ID = "event_id";

    /**
     * Null until onCreate runs.
     */
    private static Application sInstance;

    /**
     * Only getDaoSession touches this map, under the instance lock; nothing removes entries, so
     * each opened session lives as long as the process.
     */
    private final Map<Long, DaoSession> mDaoSessions = new HashMap<>();

    public static Application getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public long getEventId() {
        // The resource default is an int widened to long; a value stored under this key with
        // another type makes getLong throw ClassCastException.
        return getPreferences().getLong(PREF_EVENT_ID, getResources().getInteger(R.integer.event_id));
    }

    public synchronized DaoSession getDaoSession(long eventId) {
        DaoSession session = mDaoSessions.get(eventId);
        if (session == null) {
            // Event 42 opens event_42.db, so events never share tables.
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "event_" + eventId + ".db", null);
            session = new DaoMaster(helper.getWritableDatabase()).newSession();
            mDaoSessions.put(eventId, session);
        }
        return session;
    }

    public DaoSession getCurrentDaoSession() {
        return getDaoSession(getEventId());
    }

    public V4ServiceWrapper getJacksonV4Service(long eventId) {
        return new V4ServiceWrapper(eventId);
    }

    public V4ServiceWrapper getJacksonV4Service(long eventId, boolean isProfileMode) {
        return new V4ServiceWrapper(eventId, isProfileMode);
    }

    public void setAccessToken(long eventId, String token) {
        // Keys carry the event id, e.g. access_token_42; apply saves in the background.
        getPreferences().edit().putString(String.format("access_token_%d", eventId), token).apply();
    }

    public void setRefreshToken(long eventId, String token) {
        getPreferences().edit().putString(String.format("refresh_token_%d", eventId), token).apply();
    }

    public boolean getStopRemindMeBarcodeReader(long eventId) {
        return getPreferences().getBoolean(String.format("stop_remind_barcode_%d", eventId), false);
    }

    public void setStopRemindMeBarcodeReader(long eventId, boolean stop) {
        getPreferences().edit().putBoolean(String.format("stop_remind_barcode_%d", eventId), stop).apply();
    }
}
