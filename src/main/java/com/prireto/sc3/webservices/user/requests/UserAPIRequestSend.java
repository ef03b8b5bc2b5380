/*
 * Builds one signed or unsigned ApiRequest and parses both success and error bodies for a code. A
 * reply with no code, or a body that is not JSON, counts as a failed request.
 */
package com.prireto.sc3.webservices.user.requests;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.webservices.ApiRequest;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.prireto.sc3.webservices.user.UserAPI;
import com.prireto.sc3.webservices.user.structs.UserAPIResponse;

import java.net.URL;
import java.util.HashMap;

/**
 * Posts a body as JSON to one user API URL; the reply's code (also in an error reply) goes to
 * {@link UserAPI#onResponse}.
 */
public class UserAPIRequestSend extends UserAPIRequest {

    public UserAPIRequestSend(Object body, String url, boolean requiresAuth) {
        // The empty map leaves url unchanged, so fullUrl and the sent URL differ only if url
        // itself has a query.
        URL fullUrl = ApiRequest.buildUrl(url, new HashMap<>());
        this.apiRequest = new ApiRequest(Request.Method.POST, ApiRequest.reduceUrl(fullUrl), fullUrl, NetworkFunctions.jsonSerializer.toJson(body), this, this, ApiRequest.APIType.USER);
        this.requiresAuth = requiresAuth;
    }

    @Override
    public void onResponse(Object response) {
        deliver((String) response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Without a reply body, the failure is classified by handleVolleyError instead.
        if (error.networkResponse == null) {
            handleVolleyError(error);
        } else {
            // An error status can still carry a code, so its body is parsed like a success.
            deliver(new String(error.networkResponse.data));
        }
    }

    private void deliver(String body) {
        UserAPIResponse response;
        try {
            response = NetworkFunctions.jsonSerializer.fromJson(body, UserAPIResponse.class);
        } catch (Exception e) {
            response = null;
        }
        // Both an unparsable body and a missing code end up here, so a null response is never
        // passed on.
        if (response == null || response.getCode() == null) {
            Logger.log(getClass().getSimpleName(), "Unreadable response: " + body);
            listener.onRequestFailed();
        } else {
            ((UserAPI) listener).onResponse(response);
        }
    }
}
