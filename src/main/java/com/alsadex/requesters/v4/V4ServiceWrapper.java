package com.alsadex.requesters.v4;

import com.fasterxml.jackson.databind.JsonNode;
import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.exceptions.LeadsAuthErrorException;
import com.alsadex.exceptions.LeadsDisabledException;
import com.alsadex.exceptions.LeadsServerErrorException;
import com.alsadex.exceptions.UnknownEventException;
import com.alsadex.utils.JacksonUtils;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.JacksonConverter;

/**
 * The V4 API of one event. The base URL is the "api_url" preference, or the R.string.api_url
 * setting. Error answers ({"code", "message"}) become the app's unchecked exceptions; network
 * failures stay RetrofitError.
 */
public class V4ServiceWrapper {

    public static final String PREF_API_URL = "api_url";

    private final long mEventId;
    private final V4Service mService;

    public V4ServiceWrapper(long eventId) {
        mEventId = eventId;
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
