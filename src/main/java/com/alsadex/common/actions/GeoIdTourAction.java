/*
 * Turns a comma-separated geo id string into a request to start a map tour. On click it reads
 * every stored map module and stops if there is none. Otherwise it puts the id of the last row
 * returned into a Bundle under key_dispatch_module_id. It then splits and trims the geo ids and
 * posts both on the default EventBus as a LaunchHDMMapTourEvent, leaving the launch itself to a
 * subscriber.
 */
package com.alsadex.common.actions;

import android.content.Context;
import android.os.Bundle;

import com.alsadex.Application;
import com.alsadex.libs.eventbus.de.greenrobot.event.EventBus;
import com.alsadex.models.MapHDMobilModule;

import java.util.ArrayList;
import java.util.List;

public class GeoIdTourAction implements Actionnable {

    public static final String TYPE = "geoidtour";
    private Context mContext;
    private String  mGeoIds;

    public GeoIdTourAction(Context context, String geoids) {
        mContext = context;
        mGeoIds = geoids;
    }

    @Override
    public void performClick() {
        List<MapHDMobilModule> list = Application.getInstance().getCurrentDaoSession().getMapHDMobilModuleDao().queryBuilder().build().list();
        // With no map module stored there is no map to tour.
        if (list.isEmpty()) {
            return;
        }

        Bundle extras = new Bundle();
        // The query sets no order, so which module counts as last depends on the row order the DAO
        // returns.
        extras.putString("key_dispatch_module_id", list.get(list.size()-1).getId());

        launchHDMapTour(extras, getGeoIds(mGeoIds));
    }

    private ArrayList<String> getGeoIds(String geoids) {
        ArrayList<String> arr = new ArrayList<String>();
        // Pieces are trimmed but not filtered: " 12, 34" gives ["12", "34"], while "12,,34" keeps
        // an empty string in the middle.
        for (String value : geoids.split(",")) {
            arr.add(value.trim());
        }
        return arr;
    }

    private void launchHDMapTour(Bundle extras, ArrayList<String> geoids) {
        EventBus.getDefault().post(new LaunchHDMMapTourEvent(extras, geoids));
    }

    /**
     * Carries the map module's extras and the geo ids on the default EventBus to whichever
     * subscriber starts the tour.
     */
    public static class LaunchHDMMapTourEvent {
        private Bundle mExtras;
        private ArrayList<String> mGeoIds;

        public LaunchHDMMapTourEvent(Bundle extras, ArrayList<String> geoids) {
            mExtras = extras;
            mGeoIds = geoids;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public ArrayList<String> getGeoIds() {
            return mGeoIds;
        }
    }
}
