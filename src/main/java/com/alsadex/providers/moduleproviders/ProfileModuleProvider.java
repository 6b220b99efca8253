/*
 * Answers questions about the signed-in profile and the authentication setup of one event by
 * querying that event's DAO session: general auth flags, login labels and connectors, the user's
 * own profile entity, its structure and badge, and the profile menu. Callers share one instance
 * from getInstance, but the event id lives in the static mEventId, which each getInstance call
 * overwrites, so every method works on the event last passed in. Most getters wrap their query in
 * a try block and turn any exception, including one caused by a missing row, into false, null or
 * an empty string. getProfile is the hub: connection state, badge, editability, menu filtering and
 * deletion all start from it.
 */
package com.alsadex.providers.moduleproviders;

import android.text.TextUtils;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.dao.AuthLoginConnectorsDao;
import com.alsadex.dao.BadgeStructureDao;
import com.alsadex.dao.DaoSession;
import com.alsadex.dao.LnsEntityDao;
import com.alsadex.dao.LnsStructureDao;
import com.alsadex.entities.AbstractPojo;
import com.alsadex.models.AuthGeneral;
import com.alsadex.models.AuthLogin;
import com.alsadex.models.AuthLoginConnectors;
import com.alsadex.models.AuthMyVisit;
import com.alsadex.models.AuthProfileMenu;
import com.alsadex.models.BadgeStructure;
import com.alsadex.models.HomeButton;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsStructure;
import com.alsadex.utils.BooleanUtils;
import com.alsadex.utils.CollectionsUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

import timber.log.Timber;

public class ProfileModuleProvider extends ModuleProvider {
    private static ProfileModuleProvider instance = null;
    /**
     * Static and rewritten by both getInstance and the constructor, so it is shared by all callers
     * and follows the latest event id given.
     */
    public static long mEventId;

    public static ProfileModuleProvider getInstance(final long eventId) {
        // Set before the singleton check, so a reused instance still switches to this event.
        mEventId = eventId;
        if (instanceNullOrOld(instance)) {
            synchronized (ProfileModuleProvider.class) {
                if (instanceNullOrOld(instance)) {
                    instance = new ProfileModuleProvider(eventId);
                }
            }
        }
        return instance;
    }

    /**
     * This constructor is called in a already synchronized method
     *
     * @param eventId the event id.
     */
    public ProfileModuleProvider(final long eventId) {
        mEventId = eventId;
    }

    public static String menuId() {
        return "profile";
    }

    @Override
    public String getMenuId() {
        return menuId();
    }

    @Override
    public AbstractPojo getEntity(long id) {
        return null;
    }

    public boolean displayMyVisitLabel() {
        // && stops early, so hasMyVisitCTA only runs once a profile exists and
        // isAuthenticationAllowed has found an active AuthGeneral row.
        return BooleanUtils.falseIfNull(isConnected() && isAuthenticationAllowed() && hasMyVisitCTA());
    }

    /**
     * Check if the profile menu exists.
     */
    public boolean hasProfileFeature() {
        // True when the event has an AuthGeneral row.
        return BooleanUtils.falseIfNull(Application.getInstance().getDaoSession(mEventId).getAuthGeneralDao().queryBuilder().unique() != null);
    }

    /**
     * S'il y a l'authentication par mot de passe
     */
    public boolean isAuthenticationAllowed() {
        boolean allowed = false;
        try {
            // With no AuthGeneral row, unique() returns null; the call on it throws and is caught,
            // leaving false.
            allowed = BooleanUtils.falseIfNull(Application.getInstance().getDaoSession(mEventId).getAuthGeneralDao().queryBuilder().unique().getActivated());
        } catch (Exception e) {

        }
        return allowed;
    }

    /**
     * S'il est connecté
     */
    public boolean isConnected() {
        boolean connected = false;
        try {
            // Connected means the event has an entity flagged as my profile.
            if (getProfile() != null) {
                connected = true;
            }
        } catch (Exception e) {

        }
        return connected;
    }

    /**
     * Quand Auth login activer et module signUp existe
     */
    public boolean hasRegistrationEnabled() {
        List<AuthGeneral> arAuthGeneral = Application.getInstance().getDaoSession(mEventId).getAuthGeneralDao().loadAll();
        // Reads the first row returned by loadAll; with no rows, sign-up counts as off.
        return (!CollectionsUtils.isEmpty(arAuthGeneral)) ? BooleanUtils.falseIfNull(arAuthGeneral.get(0).getSignup()) : false;
    }

    /**
     * Quand Auth login activer et module guest existe
     */
    public boolean hasGuestConnectionAllowed() {
        List<AuthGeneral> arAuthGeneral = Application.getInstance().getDaoSession(mEventId).getAuthGeneralDao().loadAll();
        // Same first-row rule as hasRegistrationEnabled, applied to guest access.
        return (!CollectionsUtils.isEmpty(arAuthGeneral)) ? BooleanUtils.falseIfNull(arAuthGeneral.get(0).getGuest()) : false;
    }

    /**
     * Get Labels for Sliding Tab - Cta
     */
    public AuthMyVisit getMyVisitCTALabels() {
        // null when the event has no AuthMyVisit row.
        return Application.getInstance().getDaoSession(mEventId).getAuthMyVisitDao().queryBuilder().unique();
    }

    /**
     * Get Labels for Initials Card login
     */
    public AuthLogin getAuthLogin() {
        return Application.getInstance().getDaoSession(mEventId).getAuthLoginDao().queryBuilder().unique();
    }

    /**
     * Whether the general auth settings enable the My Visit authentication.
     */
    public boolean hasMyVisitCTA() {
        // Not wrapped in a try: it expects an AuthGeneral row to exist, as it does when reached
        // through displayMyVisitLabel.
        return BooleanUtils.falseIfNull(Application.getInstance().getDaoSession(mEventId).getAuthGeneralDao().queryBuilder().unique().getMyVisitAuth());
    }

    /**
     * S'il y a photo obligatoire pour l'inscription
     */
    public boolean isPhotoRequired() {
        boolean required = false;
        try {
            // Reads the single AuthLogin row; with no row the call on null throws and is caught,
            // so the step counts as off. The two step checks below use the same fallback.
            required = BooleanUtils.falseIfNull(Application.getInstance().getDaoSession(mEventId).getAuthLoginDao().queryBuilder().unique().getPhotoRequired());
        } catch (Exception e) {

        }
        return required;
    }

    /**
     * S'il y a une étape photo lors de l'inscription
     */
    public boolean isStepPhotoActivated() {
        boolean activated = false;
        try {
            activated = BooleanUtils.falseIfNull(Application.getInstance().getDaoSession(mEventId).getAuthLoginDao().queryBuilder().unique().getPhoto());
        } catch (Exception e) {

        }
        return activated;
    }

    /**
     * S'il y a une étape visionner votre profil
     */
    public boolean isStepViewProfileActivated() {
        boolean activated = false;
        try {
            activated = BooleanUtils.falseIfNull(Application.getInstance().getDaoSession(mEventId).getAuthLoginDao().queryBuilder().unique().getProfil());
        } catch (Exception e) {

        }
        return activated;
    }

    /**
     * Get profile for current event.
     *
     * @return the profile for the current event.
     */
    public LnsEntity getProfile() {
        LnsEntity entity = null;
        try {
            final LnsEntityDao entityDao = Application.getInstance().getDaoSession(mEventId).getLnsEntityDao();
            // Any query error is logged below and leads to null, so callers only need to check for
            // null.
            entity = entityDao.queryBuilder().where(LnsEntityDao.Properties.Ismyprofile.eq(true)).unique();
        } catch (Exception e) {
            // No profile: null is returned.
            Timber.e("There is no profile data in database..", e);
        }
        return entity;
    }

    public String getProfileAvailability() {
        String availabilityStatus = "";
        try {
            String strText = "";
            // A null profile or null availability throws inside the switch and is caught, giving
            // ""; a value outside the four cases leaves strText empty. For example "absent" maps
            // to the status_absent string, and WordUtils.capitalize upper-cases the first letter
            // of each of its words.
            switch (getProfile().getAvailability()) {
                case "available": strText = Application.getInstance().getApplicationContext().getResources().getString(R.string.status_available); break;
                case "absent": strText = Application.getInstance().getApplicationContext().getResources().getString(R.string.status_absent); break;
                case "unavailable": strText = Application.getInstance().getApplicationContext().getResources().getString(R.string.status_unavailable); break;
                case "invisible": strText = Application.getInstance().getApplicationContext().getResources().getString(R.string.status_invisible); break;
            }
            availabilityStatus = WordUtils.capitalize(strText);
        } catch (Exception e) {
        }
        return availabilityStatus;
    }

    public String getProfileStatus() {
        String profileStatus = "";
        try {
            String strText = "";
            // Same pattern as availability: "private" and "public" map to string resources, while
            // any other value or a missing profile yields "".
            switch (getProfile().getStatus()) {
                case "private": strText = Application.getInstance().getApplicationContext().getResources().getString(R.string.profile_type_private); break;
                case "public": strText = Application.getInstance().getApplicationContext().getResources().getString(R.string.profile_type_public); break;
            }
            profileStatus = WordUtils.capitalize(strText);
        } catch (Exception e) {
        }
        return profileStatus;
    }

    /**
     * Check if the label "forgot password?" exist.
     *
     * @return boolean
     */
    public boolean hasForgotPassword() {
        boolean hasForgotpassword = false;
        try {
            AuthLogin authLogin = Application.getInstance().getDaoSession(mEventId).getAuthLoginDao().queryBuilder().unique();
            // TextUtils.isEmpty treats both null and "" as no label.
            if (!TextUtils.isEmpty(authLogin.getForgotPwdLabel())) {
                hasForgotpassword = true;
            }
        } catch (Exception e) {

        }
        return hasForgotpassword;
    }

    /**
     * Check if forgotPassword is native value.
     *
     * @return boolean
     */
    public boolean isForgotPasswordNative() {
        boolean hasNativeForgotPassword = false;
        try {
            AuthLogin authLogin = Application.getInstance().getDaoSession(mEventId).getAuthLoginDao().queryBuilder().unique();
            // A null type throws and is caught, so only the exact value "native" yields true.
            hasNativeForgotPassword = authLogin.getForgotPwdType().equals("native");
        } catch (Exception e) {

        }
        return hasNativeForgotPassword;
    }

    /**
     * Get Url Forgot Password.
     *
     * @return url forgot password
     */
    public String getForgotPasswordUrl() {
        String urlForgotPassword = null;
        try {
            AuthLogin authLogin = Application.getInstance().getDaoSession(mEventId).getAuthLoginDao().queryBuilder().unique();
            // Stays null when there is no AuthLogin row or no URL stored.
            urlForgotPassword = authLogin.getForgotPwdUrl();
        } catch (Exception e) {

        }
        return urlForgotPassword;
    }

    /**
     * Quand la structure profileEditable est a 1
     */
    public boolean isProfileEditable() {
        boolean editable = false;
        try {
            // Follows the profile's structure id to its LnsStructure; a null anywhere in that
            // chain throws and is caught, giving false.
            editable = BooleanUtils.falseIfNull(Application.getInstance().getDaoSession(mEventId).getLnsStructureDao().load(getProfile().getStructure_id()).getProfilEditable());
        } catch (Exception e) {

        }
        return editable;
    }

    /**
     * Quand la structure photoEditable est a 1
     */
    public boolean isPhotoEditable() {
        boolean editable = false;
        try {
            LnsEntity profile = this.getProfile();
            LnsStructure structure = Application.getInstance().getDaoSession(mEventId).getLnsStructureDao().load(profile.getStructure_id());
            editable = BooleanUtils.falseIfNull(structure.getPhotoEditable());
        } catch (Exception e) {

        }
        return editable;
    }

    /**
     * If my profile as badge value.
     */
    public boolean hasBadge() {
        // Queries the profile twice; a null or empty badge both count as no badge.
        return getProfile() != null && !TextUtils.isEmpty(getProfile().getBadge());
    }

    /**
     * Get profile structure.
     */
    public LnsStructure getProfileStructure() {
        LnsEntity entity = getProfile();
        if (entity == null)
            return null;
        // load returns null when no structure has that id.
        return Application.getInstance().getDaoSession(mEventId).getLnsStructureDao().load(entity.getStructure_id());
    }

    /**
     * Get badgeStructure by profile structure id
     */
    public BadgeStructure getBadgeStructure() {
        LnsStructure structure = getProfileStructure();
        if (structure == null)
            return null;
        BadgeStructureDao dao = Application.getInstance().getDaoSession(mEventId).getBadgeStructureDao();
        // Badge structures are tied to a structure through IdStructure, so this is the badge setup
        // of the profile's own structure.
        return dao.queryBuilder().where(BadgeStructureDao.Properties.IdStructure.eq(structure.getId())).unique();
    }

    /**
     * Get type = QR / TEXT / none.
     *
     * @return type
     */
    public String getDisplayTypeBadge() {
        BadgeStructure badgeStructure = getBadgeStructure();
        if (badgeStructure == null || badgeStructure.getType() == null)
            return null;
        return badgeStructure.getType();
    }

    /**
     * Get code associate with the badge.
     *
     * @return displayCode
     */
    public String getDisplayCodeBadge() {
        BadgeStructure badgeStructure = getBadgeStructure();
        if (badgeStructure == null || badgeStructure.getDisplayCode() == null)
            return null;
        return badgeStructure.getDisplayCode();
    }

    /**
     * Get clear list of profileMenu.
     *
     * @return List<AuthProfileMenu> or null
     */
    public List<AuthProfileMenu> getProfileMenu() {
        try {
            List<AuthProfileMenu> items = Application.getInstance().getDaoSession(mEventId).getAuthProfileMenuDao().loadAll();
            // Items are filtered in place; an empty result, like any exception, is reported as
            // null rather than as an empty list.
            List<AuthProfileMenu> list = clearMenu(items);
            if (!CollectionsUtils.isEmpty(list))
                return list;
        } catch (Exception e) {

        }

        return null;
    }

    private List<AuthProfileMenu> clearMenu(List<AuthProfileMenu> list) {
        // Computed once before the loop so the profile is not queried again for every menu item.
        boolean isConnected = isConnected();
        boolean hasBadge = hasBadge();
        // Items are dropped through Iterator.remove; removing through the list while iterating it
        // would make the next call to next() throw ConcurrentModificationException.
        for (Iterator<AuthProfileMenu> iterator = list.iterator(); iterator.hasNext(); ) {
            final AuthProfileMenu menuItem = iterator.next();
            // "profil" entries need a profile and "badge" entries need a badge value, while items
            // of other types stay. A null type throws out to getProfileMenu, which then returns
            // null.
            if (menuItem.getType().equals("profil") && !isConnected) {
                iterator.remove();
            } else if (menuItem.getType().equals("badge") && !hasBadge) {
                iterator.remove();
            }
        }
        return list;
    }

    /**
     * Delete profile information.
     */
    public void deleteProfileInformationInDatabase() {
        DaoSession session = Application.getInstance().getDaoSession(mEventId);
        final LnsEntity profile = getProfile();
        if (profile != null) {
            // The profile's LnsStructure row is deleted first, if present, then the profile
            // entity; afterwards getProfile returns null, so isConnected turns false.
            LnsStructure lnsStructure = session.getLnsStructureDao().queryBuilder().where(LnsStructureDao.Properties.Id.eq(profile.getStructure_id())).unique();
            if(lnsStructure != null)
                session.getLnsStructureDao().delete(lnsStructure);
            session.getLnsEntityDao().delete(profile);
        }
    }

    /**
     * Vérifier s'il y a une connection via un compte de l'entrée
     */
    public boolean hasConnectionToEntry() {
        DaoSession session = Application.getInstance().getDaoSession(mEventId);
        boolean connected = false;
        try {
            // Reads the connected flag of the AuthGeneral row; with no row the exception is caught
            // and the result is false.
            connected = BooleanUtils.falseIfNull(session.getAuthGeneralDao().queryBuilder().unique().getConnected());
        } catch (Exception e) {

        }
        return connected;
    }

    /**
     * Connecteur native login true/false.
     * Without any connector, native login is considered available.
     */
    public boolean hasNativeLogin() {
        DaoSession session = Application.getInstance().getDaoSession(mEventId);
        boolean hasNativeLogin = true;
        try {
            // With no connector rows at all, the default true stands; otherwise native login needs
            // a connector whose tp is "native". Any query error gives false.
            if (session.getAuthLoginConnectorsDao().queryBuilder().list().size() != 0) {
                hasNativeLogin = (session.getAuthLoginConnectorsDao().queryBuilder().where(AuthLoginConnectorsDao.Properties.Tp.eq("native")).unique() != null);
                hasNativeLogin = BooleanUtils.falseIfNull(hasNativeLogin);
            }
        } catch (Exception e) {
            hasNativeLogin = false;
        }
        return hasNativeLogin;
    }

    /**
     * Get all the connectors order by 'prio'
     * @return the list of connectors
     */
    public List<AuthLoginConnectors> getSocialConnectors() {
        DaoSession session = Application.getInstance().getDaoSession(mEventId);
        List<AuthLoginConnectors> authLoginConnectorsList = null;
        try {
            // Sorted by ascending prio; stays null if the query fails.
            authLoginConnectorsList = session.getAuthLoginConnectorsDao().queryBuilder().orderAsc(AuthLoginConnectorsDao.Properties.Prio).list();
        } catch (Exception e) {

        }
        return authLoginConnectorsList;
    }

    public boolean isNativeConnectorFirst() {
        boolean isNativeAuthFirst;
        try {
            // Queries the connectors twice; true only when the connector with the lowest prio has
            // tp "native". A null tp throws and is caught, giving false.
            isNativeAuthFirst = !CollectionsUtils.isEmpty(getSocialConnectors()) ? BooleanUtils.falseIfNull(getSocialConnectors().get(0).getTp().equals("native")) : false;
        } catch (Exception e) {
            isNativeAuthFirst = false;
        }
        return isNativeAuthFirst;
    }

    /**
     * Whether the attendee directory module exists and its home button is neither locked nor unavailable.
     */
    public boolean hasAttendeeDirectoryModuleAvailable() {
        DaoSession session = Application.getInstance().getDaoSession(mEventId);
        boolean isAvailable;
        try {
            // Starts from whether any attendee directory module row exists; with none, the home
            // buttons are not checked.
            isAvailable = BooleanUtils.falseIfNull(session.getAttendeeDirectoryModuleDao().queryBuilder().count() > 0);
            if (isAvailable) {
                for (HomeButton homeButton : session.getHomeButtonDao().loadAll()) {
                    // Java binds && tighter than ||, so a button of the attendee directory module
                    // makes the result false when its display is "lock" or when the first module
                    // row is marked unavailable. Buttons of other modules are skipped, so with no
                    // such button the availability flag is never read. A null module name on any
                    // button throws and is caught, giving false.
                    if (homeButton.getModule().equals(AttendeeDirectoryModuleProvider.menuId()) && (homeButton.getDisplay() != null && homeButton.getDisplay().equals("lock") || !session.getAttendeeDirectoryModuleDao().loadAll().get(0).getIsAvailable()))
                        return false;
                }
            }

        } catch (Exception e) {
            isAvailable = false;
        }
        return isAvailable;
    }
}
