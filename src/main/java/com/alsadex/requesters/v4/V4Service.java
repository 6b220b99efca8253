/*
 * Declares the three V4 calls; each path's {eventId} comes from the long argument, and the leads
 * calls send the given Authorization value. signIn returns the parsed answer tree, while the leads
 * calls return the raw Response for the caller to read.
 */
package com.alsadex.requesters.v4;

import com.fasterxml.jackson.databind.JsonNode;
import com.alsadex.models.SyncLeadsList;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

/** The V4 API's calls, relative to the backend's base URL. */
public interface V4Service {

    @POST("/events/{eventId}/signin")
    JsonNode signIn(@Path("eventId") long eventId, @Body SignInRequest request);

    @GET("/events/{eventId}/leads")
    Response getSyncLeads(@Path("eventId") long eventId, @Header("Authorization") String authorization);

    @POST("/events/{eventId}/leads")
    Response sendLeads(@Path("eventId") long eventId, @Header("Authorization") String authorization, @Body SyncLeadsList list);
}
