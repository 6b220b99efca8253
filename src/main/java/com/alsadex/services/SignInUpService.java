/*
 * Handles profile sign-ins one at a time on IntentService's worker thread.
 * startSignInProfileService packs the event id, credentials, connector and JSON params into
 * extras, and onHandleIntent reads them back and calls the event's V4 service. It then stores the
 * answer's profile before making the account current. Any failure is logged and dropped, so
 * nothing is reported back to the caller.
 */
package com.alsadex.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.alsadex.Application;
import com.alsadex.auth.ProfileAuthHelper;
import com.alsadex.dao.BadgeStructureDao;
import com.alsadex.dao.DaoSession;
import com.alsadex.models.BadgeStructure;
import com.alsadex.models.LnsEntity;
import com.alsadex.models.LnsStructure;
import com.alsadex.providers.moduleproviders.ProfileModuleProvider;
import com.alsadex.utils.JacksonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import timber.log.Timber;

/**
 * Signs the profile in on the service's worker thread. On success the account and both tokens
 * become current for the event (ProfileAuthHelper.setCurrentAccount), and the returned profile is
 * stored as the event's LnsEntity flagged as my profile, with its structure and badge structure:
 * {"id", "title", "badge", "availability", "status", ...,
 *  "structure": {"id", "profilEditable", "photoEditable", "badgeStructure": {"type", "displayCode"}}}.
 * A refused sign-in stores nothing.
 */
public class SignInUpService extends IntentService {

    /**
     * These keys are shared by startSignInProfileService, which writes the extras, and
     * onHandleIntent, which reads them.
     */
    private static final String EXTRA_EVENT_ID = "extra_event_id";
    private static final String EXTRA_LOGIN = "extra_login";
    private static final String EXTRA_PASSWORD = "extra_password";
    private static final String EXTRA_CONNECTOR = "extra_connector";
    private static final String EXTRA_JSON_PARAMS = "extra_json_params";

    public SignInUpService() {
        super("SignInUpService");
    }

    public static void startSignInProfileService(Context context, long eventId, String login, String password,
                                                 String connector, String jsonParams) {
        Intent intent = new Intent(context, SignInUpService.class);
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        intent.putExtra(EXTRA_LOGIN, login);
        intent.putExtra(EXTRA_PASSWORD, password);
        intent.putExtra(EXTRA_CONNECTOR, connector);
        intent.putExtra(EXTRA_JSON_PARAMS, jsonParams);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without the extra, the sign-in goes to the current event.
        long eventId = intent.getLongExtra(EXTRA_EVENT_ID, Application.getInstance().getEventId());
        String login = intent.getStringExtra(EXTRA_LOGIN);
        String password = intent.getStringExtra(EXTRA_PASSWORD);
        try {
            JsonNode answer = Application.getInstance().getJacksonV4Service(eventId)
                    .signIn(login, password, intent.getStringExtra(EXTRA_CONNECTOR), intent.getStringExtra(EXTRA_JSON_PARAMS));
            // The profile is saved before the account is made current, so if saving throws,
            // setCurrentAccount is skipped. path never returns null: a missing "profile" comes
            // back as a missing node.
            saveProfile(eventId, answer.path("profile"));
            // asText on a missing token node gives "", not null.
            ProfileAuthHelper.setCurrentAccount(this, login, password,
                    answer.path("access_token").asText(), answer.path("refresh_token").asText(), eventId);
        } catch (RuntimeException | IOException e) {
            // RuntimeException covers error answers and network failures from the call;
            // IOException comes from the tree mapping in saveProfile.
            Timber.w(e, "Profile sign-in failed");
        }
    }

    private void saveProfile(long eventId, JsonNode json) throws IOException {
        // The mapper ignores unknown properties, so extra keys in the profile answer do not fail
        // the mapping.
        ObjectMapper mapper = JacksonUtils.buildObjectMapper();
        DaoSession session = Application.getInstance().getDaoSession(eventId);
        // A profile left from an earlier sign-in is replaced.
        ProfileModuleProvider.getInstance(eventId).deleteProfileInformationInDatabase();

        // The structure is mapped first because its id is needed for the badge structure and the
        // entity.
        LnsStructure structure = mapper.treeToValue(json.path("structure"), LnsStructure.class);
        session.getLnsStructureDao().insertOrReplace(structure);
        // Badge structures of this structure are deleted before the insert, so a repeated sign-in
        // does not add another one next to the old one.
        session.getBadgeStructureDao().queryBuilder().where(BadgeStructureDao.Properties.IdStructure.eq(structure.getId()))
                .buildDelete().executeDeleteWithoutDetachingEntities();
        // When "badgeStructure" is absent, the structure keeps no badge structure, because the old
        // one was deleted above.
        if (json.path("structure").has("badgeStructure")) {
            BadgeStructure badgeStructure = mapper.treeToValue(json.path("structure").path("badgeStructure"), BadgeStructure.class);
            badgeStructure.setIdStructure(structure.getId());
            session.getBadgeStructureDao().insert(badgeStructure);
        }

        // The whole profile node is mapped, and the structure link is then set from the stored
        // structure's id.
        LnsEntity profile = mapper.treeToValue(json, LnsEntity.class);
        profile.setStructure_id(structure.getId());
        profile.setIsmyprofile(true);
        session.getLnsEntityDao().insertOrReplace(profile);
    }
}
