package com.alsadex.requesters.v4;

import com.fasterxml.jackson.databind.JsonNode;

import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

/** The V4 API's calls, relative to the backend's base URL. */
public interface V4Service {

    @POST("/events/{eventId}/signin")
    JsonNode signIn(@Path("eventId") long eventId, @Body SignInRequest request);
}
