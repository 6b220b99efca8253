/*
 * Chooses the screen opened for notifications: the attendee directory messages screen when a
 * profile exists, the attendee directory module is available and at least one module row is
 * stored, and the plain notification center otherwise.
 */
package com.alsadex.modules.notif;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alsadex.Application;
import com.alsadex.models.AttendeeDirectoryModule;
import com.alsadex.models.LnsEntity;
import com.alsadex.modules.attendeedirectory.AttendeeDirectoryMessagesFragment;
import com.alsadex.providers.moduleproviders.ProfileModuleProvider;
import com.alsadex.utils.CollectionsUtils;

import java.util.List;

public class NotificationCenterDispatcher {

    /**
     * Uses a fresh empty bundle, so no extra arguments reach the messages fragment.
     */
    public static Fragment getFragment(long eventId) {
        return getFragment(eventId, new Bundle());
    }

    public static Fragment getFragment(long eventId, Bundle bundle) {
        LnsEntity profile = null;

        // Any exception while reading the profile falls back to the plain notification center.
        try {
            profile = ProfileModuleProvider.getInstance(eventId).getProfile();
        } catch (Exception e) {
            return new NotificationCenterFragment();
        }

        if (profile != null && ProfileModuleProvider.getInstance(eventId).hasAttendeeDirectoryModuleAvailable()) {
            // Loads every stored attendee directory module without a filter; only the first one's
            // id is used.
            List<AttendeeDirectoryModule> attendeeDirectoryList = Application.getInstance().getCurrentDaoSession()
                    .getAttendeeDirectoryModuleDao().queryBuilder().build().list();

            if (!CollectionsUtils.isEmpty(attendeeDirectoryList)) {
                //noinspection ConstantConditions
                bundle.putString("args_module_id", attendeeDirectoryList.get(0).getId());
                bundle = AttendeeDirectoryMessagesFragment.buildBundle(bundle, eventId);
                return AttendeeDirectoryMessagesFragment.newInstance(bundle);
            }
        }

        return new NotificationCenterFragment();
    }
}
