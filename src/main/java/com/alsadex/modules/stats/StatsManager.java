package com.alsadex.modules.stats;

import android.content.SharedPreferences;

import com.alsadex.Application;

/** Usage statistics, kept in the preferences per event. */
public class StatsManager {

    /** Format with the event id and the LNS module id. */
    public static final String fKeyLnsModuleVisits = "stats_lns_module_visits_%d_%s";

    private static final StatsManager INSTANCE = new StatsManager();

    public static StatsManager getInstance() {
        return INSTANCE;
    }

    /** Counts one more visit of the LNS module's My Visit list. */
    public synchronized void saveLnsModuleVisit(long eventId, String moduleId) {
        SharedPreferences preferences = Application.getInstance().getPreferences();
        String key = String.format(fKeyLnsModuleVisits, eventId, moduleId);
        int visits = preferences.getInt(key, 0) + 1;
        preferences.edit().putInt(key, visits).apply();
    }
}
