/*
 * Tests of ProfileModuleProvider for the current event. They check the login settings that come
 * from the AuthGeneral, AuthLogin and AuthLoginConnectors rows, the profile labels, the profile
 * menu and the badge, and whether the attendee directory is available. The provider is not rebuilt
 * between inserts, so each assert shows that it reads the database at call time.
 */
package com.alsadex.providers.moduleproviders;

import com.alsadex.Application;
import com.alsadex.dao.DaoSession;
import com.alsadex.models.AttendeeDirectoryModule;
import com.alsadex.models.AuthGeneral;
import com.alsadex.models.AuthLogin;
import com.alsadex.models.AuthLoginConnectors;
import com.alsadex.models.AuthProfileMenu;
import com.alsadex.models.BadgeStructure;
import com.alsadex.models.HomeButton;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsStructure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileModuleProviderTest {

    private DaoSession mSession;
    private ProfileModuleProvider mProvider;

    /**
     * Session and provider are taken for the same event id, so inserted rows are what the provider
     * reads.
     */
    @Before
    public void setUp() {
        long eventId = Application.getInstance().getEventId();
        mSession = Application.getInstance().getDaoSession(eventId);
        mProvider = ProfileModuleProvider.getInstance(eventId);
    }

    /**
     * Lists the type of each profile menu item in order and returns it in List.toString form, such
     * as "[profil, agenda]".
     */
    private String menu() {
        List<String> types = new ArrayList<>();
        for (AuthProfileMenu item : mProvider.getProfileMenu()) {
            types.add(item.getType());
        }
        return types.toString();
    }

    @Test
    public void loginSettingsComeFromTheEventDatabase() {
        // With no auth rows, everything is off except native login.
        assertFalse(mProvider.hasRegistrationEnabled());
        assertFalse(mProvider.isAuthenticationAllowed());
        assertFalse(mProvider.hasForgotPassword());
        assertNull(mProvider.getForgotPasswordUrl());
        assertTrue(mProvider.hasNativeLogin());
        assertFalse(mProvider.isNativeConnectorFirst());

        mSession.getAuthGeneralDao().insert(new AuthGeneral(null, true, true, false, true, true));
        mSession.getAuthLoginDao().insert(new AuthLogin(null, true, false, true, "Forgot?", "native", "http://forgot"));
        // A single connector, "linkedin", ranked 10. Once connectors exist and none is "native",
        // hasNativeLogin turns false.
        mSession.getAuthLoginConnectorsDao().insert(new AuthLoginConnectors(null, "linkedin", 10));
        assertTrue(mProvider.hasProfileFeature() && mProvider.isAuthenticationAllowed() && mProvider.hasConnectionToEntry());
        assertTrue(mProvider.hasRegistrationEnabled());
        assertFalse(mProvider.hasGuestConnectionAllowed());
        assertTrue(mProvider.isPhotoRequired());
        assertFalse(mProvider.isStepPhotoActivated());
        assertTrue(mProvider.isStepViewProfileActivated());
        assertTrue(mProvider.hasForgotPassword() && mProvider.isForgotPasswordNative());
        assertEquals("http://forgot", mProvider.getForgotPasswordUrl());
        assertFalse(mProvider.displayMyVisitLabel()); // signed out
        assertFalse(mProvider.hasNativeLogin());
        assertFalse(mProvider.isNativeConnectorFirst());

        // A "native" connector ranked 2, before linkedin's 10, makes native login available and
        // first. The test then expects linkedin at index 1 of the social connectors.
        mSession.getAuthLoginConnectorsDao().insert(new AuthLoginConnectors(null, "native", 2));
        assertTrue(mProvider.hasNativeLogin());
        assertTrue(mProvider.isNativeConnectorFirst());
        assertEquals("linkedin", mProvider.getSocialConnectors().get(1).getTp());
    }

    @Test
    public void profileLabelsMenuBadgeAndAttendeeDirectory() {
        mSession.getAuthProfileMenuDao().insertInTx(new AuthProfileMenu(null, "profil"), new AuthProfileMenu(null, "badge"),
                new AuthProfileMenu(null, "agenda"));
        // With no profile, the availability label is "" and only "agenda" is kept from the three
        // menu items.
        assertEquals("", mProvider.getProfileAvailability());
        assertEquals("[agenda]", menu());
        assertNull(mProvider.getDisplayTypeBadge()); // no profile
        assertNull(mProvider.getDisplayCodeBadge());

        LnsEntity profile = new LnsEntity("p1", null, "s1", "Jane", null, null, null, null, "available", "private", null, true);
        mSession.getLnsEntityDao().insert(profile);
        assertNull(mProvider.getDisplayTypeBadge()); // no structure row
        // The structure "s1" makes the profile editable, though not its photo. Its badge structure
        // supplies the badge type "QR" and the code "B-42".
        mSession.getLnsStructureDao().insert(new LnsStructure("s1", true, null));
        mSession.getBadgeStructureDao().insert(new BadgeStructure(null, "s1", "QR", "B-42"));
        // The stored values "available" and "private" come back capitalised.
        assertEquals("Available", mProvider.getProfileAvailability());
        assertEquals("Private", mProvider.getProfileStatus());
        assertTrue(mProvider.isProfileEditable());
        assertFalse(mProvider.isPhotoEditable());
        // "profil" now appears, but "badge" stays hidden until the profile has a badge.
        assertEquals("[profil, agenda]", menu());
        assertEquals("QR", mProvider.getDisplayTypeBadge());
        assertEquals("B-42", mProvider.getDisplayCodeBadge());

        // Setting the badge adds "badge" to the menu. For availability "busy" the test expects an
        // empty label.
        profile.setBadge("B-42");
        profile.setAvailability("busy");
        mSession.getLnsEntityDao().update(profile);
        assertEquals("[profil, badge, agenda]", menu());
        assertEquals("", mProvider.getProfileAvailability());

        // The button's display value "lock" keeps the directory unavailable even once the module
        // exists. Clearing it to null makes the directory available, and marking the module
        // unavailable turns it off again.
        HomeButton button = new HomeButton(null, AttendeeDirectoryModuleProvider.menuId(), "ad1", "lock", "Attendees", null, 0);
        mSession.getHomeButtonDao().insert(button);
        assertFalse(mProvider.hasAttendeeDirectoryModuleAvailable()); // no module
        AttendeeDirectoryModule module = new AttendeeDirectoryModule("ad1", true);
        mSession.getAttendeeDirectoryModuleDao().insert(module);
        assertFalse(mProvider.hasAttendeeDirectoryModuleAvailable()); // locked
        button.setDisplay(null);
        mSession.getHomeButtonDao().update(button);
        assertTrue(mProvider.hasAttendeeDirectoryModuleAvailable());
        module.setIsAvailable(false);
        mSession.getAttendeeDirectoryModuleDao().update(module);
        assertFalse(mProvider.hasAttendeeDirectoryModuleAvailable());
    }
}
