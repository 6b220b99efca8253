package com.alsadex.requesters.v4;

import com.fasterxml.jackson.databind.JsonNode;
import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.auth.LeadsAuthHelper;
import com.alsadex.common.tasks.LeadsLicenceTask;
import com.alsadex.exceptions.LeadsAuthErrorException;
import com.alsadex.exceptions.LeadsDisabledException;
import com.alsadex.exceptions.LeadsServerErrorException;
import com.alsadex.exceptions.UnknownEventException;
import com.alsadex.models.SyncLeadsList;
import com.alsadex.utils.JacksonUtils;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.JacksonConverter;

/**
 * The V4 API of one event. The base URL is the "api_url" preference, or the R.string.api_url
 * setting. Error answers ({"code", "message"}) become the app's unchecked exceptions; network
 * failures stay RetrofitError.
 */
public class V4ServiceWrapper {

    public static final String PREF_API_URL = "api_url";

    private final long mEventId;
    private final boolean mProfileMode;
    private final V4Service mService;

    public V4ServiceWrapper(long eventId) {
        this(eventId, false);
    }

    /**
     * In profile mode the leads calls carry the profile's access token (the Application's
     * "access_token_%d"), otherwise the leads account's token.
     */
    public V4ServiceWrapper(long eventId, boolean profileMode) {
        mEventId = eventId;
        mProfileMode = profileMode;
        Application app = Application.getInstance();
        mService = new RestAdapter.Builder()
                .setEndpoint(app.getPreferences().getString(PREF_API_URL, app.getString(R.string.api_url)))
                .setConverter(new JacksonConverter(JacksonUtils.buildObjectMapper()))
                .setErrorHandler(new V4ErrorHandler())
                .build()
                .create(V4Service.class);
    }

    /** Signs in: the answer holds "access_token", "refresh_token" and "profile". */
    public JsonNode signIn(String login, String password, String connector, String params) {
        return mService.signIn(mEventId, new SignInRequest(login, password, connector, params));
    }

    /** The event's leads and qualifiers; the body is read into memory, so it can be read again. */
    public Response getSyncLeads() {
        String token = getLeadsToken();
        try {
            return mService.getSyncLeads(mEventId, authorization(token));
        } catch (LeadsAuthErrorException e) {
            invalidate(token);
            throw e;
        }
    }

    /**
     * Sends the queued changes. The backend answers with the leads JSON, which is kept in
     * LeadsLicenceTask.mResponse and parsed there, so a scanned lead's listener hears the outcome.
     */
    public void sendLeads(SyncLeadsList list) {
        String token = getLeadsToken();
        try {
            LeadsLicenceTask.mResponse = mService.sendLeads(mEventId, authorization(token), list);
        } catch (LeadsAuthErrorException e) {
            invalidate(token);
            throw e;
        }
        LeadsLicenceTask.parseResponse();
    }

    private String getLeadsToken() {
        Application app = Application.getInstance();
        if (mProfileMode) {
            return app.getPreferences().getString(String.format("access_token_%d", mEventId), null);
        }
        return LeadsAuthHelper.getAuthTokenOrNull(app, mEventId);
    }

    private void invalidate(String token) {
        if (token != null && !mProfileMode) {
            LeadsAuthHelper.invalidateToken(Application.getInstance(), token);
        }
    }

    private static String authorization(String token) {
        return token == null ? null : "Bearer " + token;
    }

    private static class V4ErrorHandler implements ErrorHandler {
        @Override
        public Throwable handleError(RetrofitError cause) {
            if (cause.getKind() != RetrofitError.Kind.HTTP) {
                return cause;
            }
            JsonNode body = null;
            try {
                body = (JsonNode) cause.getBodyAs(JsonNode.class);
            } catch (RuntimeException e) {
                // not a V4 error answer
            }
            String code = body == null ? "" : body.path("code").asText();
            String message = body == null ? cause.getMessage() : body.path("message").asText();
            switch (code) {
                case "unknown_event":
                    return new UnknownEventException(message);
                case "leads_disabled":
                    return new LeadsDisabledException(message);
                case "auth_error":
                    return new LeadsAuthErrorException(message);
                default:
                    return new LeadsServerErrorException(message);
            }
        }
    }
}
