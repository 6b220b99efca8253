/*
 * Checks where the first home top-bar button (type "notif") leads: the notification centre while
 * no profile is signed in, and the messages of the attendee directory module "ad1" once a profile
 * row exists.
 */
package com.alsadex.modules.notif;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.dao.DaoSession;
import com.alsadex.models.AttendeeDirectoryModule;
import com.alsadex.models.HomeTopButton;
import com.alsadex.models.LnsEntity;
import com.alsadex.modules.attendeedirectory.AttendeeDirectoryMessagesFragment;
import com.alsadex.modules.basic.GEMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterDispatcherTest {

    /**
     * Clicks the first child of the home top bar, runs the resulting fragment transaction and
     * returns the fragment now in the container.
     */
    private static Fragment tapNotifications(GEMainActivity activity) {
        ((ViewGroup) activity.findViewById(R.id.home_top_bar)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void homeOpensMessagesForASignedInProfileElseTheNotificationCentre() {
        DaoSession session = Application.getInstance().getCurrentDaoSession();
        session.getHomeTopButtonDao().insert(new HomeTopButton(null, "notif", null, "Notifications", 0));
        // The attendee directory module "ad1" is available, so its id can be passed to the
        // messages screen.
        session.getAttendeeDirectoryModuleDao().insert(new AttendeeDirectoryModule("ad1", true));
        GEMainActivity activity = Robolectric.buildActivity(GEMainActivity.class).setup().get();

        assertTrue(tapNotifications(activity) instanceof NotificationCenterFragment); // signed out
        // The notification centre is removed, so the second tap starts again from the home screen.
        activity.removeLastFragment();
        ShadowLooper.idleMainLooper();

        // This entity, whose last constructor argument is true, is the signed-in profile the test
        // relies on. The messages fragment then gets "ad1" under "args_module_id".
        session.getLnsEntityDao().insert(new LnsEntity("p1", null, "s1", "Jane", null, null, null, null, null, null, null, true));
        Fragment shown = tapNotifications(activity);
        assertTrue(shown instanceof AttendeeDirectoryMessagesFragment);
        assertEquals("ad1", shown.getArguments().getString("args_module_id"));
    }
}
