/*
 * Sends a sign-up POST to the user API and routes the reply to the listener. The constructor
 * serializes the sign-up struct to JSON and builds the URLs from the given endpoint. Both reply
 * handlers parse the body into a UserAPISignUpResponse and pass it to onSignUpResponse, or call
 * onRequestFailed when the body is empty, unparseable or the call throws. Both handlers cast the
 * inherited listener to UserAPI, so it must be a UserAPI and should be set before the reply
 * arrives.
 */
package com.prireto.sc3.webservices.user.requests;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.soltavia.csg4.api.CsgBasicUrlProvider;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.webservices.ApiRequest;
import com.prireto.sc3.webservices.NetworkFunctions;
import com.prireto.sc3.webservices.user.UserAPI;
import com.prireto.sc3.webservices.user.structs.UserAPISignUp;
import com.prireto.sc3.webservices.user.structs.UserAPISignUpResponse;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;

public class UserAPIRequestSendSignUp extends UserAPIRequest {
    public final String logTag = UserAPIRequestSendSignUp.class.getName();

    public UserAPIRequestSendSignUp(UserAPISignUp signUp, String userAPIEndpoint) {
        HashMap<String, String> params = new HashMap<>();
        // The params map is empty, so buildUrl adds no query parameters; the full URL and its
        // reduced form are both given to ApiRequest.
        URL baseUrl = ApiRequest.buildUrl(new CsgBasicUrlProvider(userAPIEndpoint).getUser().getSignUpUrl(), params);
        URL requestUrl = ApiRequest.reduceUrl(baseUrl);
        // This object is passed for both callback arguments, and the two overrides below handle
        // the replies.
        this.apiRequest = new ApiRequest(Request.Method.POST, requestUrl, baseUrl, NetworkFunctions.jsonSerializer.toJson(signUp), this, this, ApiRequest.APIType.USER);
        // Sign-up is sent without authentication.
        this.requiresAuth = false;
    }

    @Override
    public void onResponse(Object o) {
        // The body is expected as a String, and an empty or null one counts as a failed request.
        String response = (String) o;
        if (TextUtils.isEmpty(response)) {
            this.listener.onRequestFailed();
            Logger.log(UserAPIRequestSendSignUp.class.getName(), "[SIGN UP] Sign up empty response received, notifying listener...");
            return;
        }
        UserAPISignUpResponse signUpResponse;
        UserAPIListener userAPIListener;
        try {
            signUpResponse = NetworkFunctions.jsonSerializer.fromJson(response, UserAPISignUpResponse.class);
            // A null parse result or a missing listener ends here with no callback, unlike the
            // empty-body case above.
            if (signUpResponse == null || this.listener == null) {
                return;
            }
            userAPIListener = this.listener;
        } catch (Exception e) {
            this.listener.onRequestFailed();
            Logger.log(UserAPIRequestSendSignUp.class.getName(), "[SIGN UP] Exception on sign up response, notifying listener...");
            return;
        }
        // This cast is outside any try block, so a listener that is not a UserAPI throws
        // ClassCastException out of this method.
        UserAPI userAPI = (UserAPI) userAPIListener;
        // If onSignUpResponse itself throws, onRequestFailed is also called, so the listener can
        // receive both calls.
        try {
            userAPI.onSignUpResponse(signUpResponse);
            Logger.log(getClass().getName(), "[SIGN UP] Sign up response received, notifying listener...");
        } catch (Exception e) {
            this.listener.onRequestFailed();
            Logger.log(UserAPIRequestSendSignUp.class.getName(), "[SIGN UP] Exception on sign up response, notifying listener...");
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Starting with an empty string lets the catch-all log below print data even when decoding
        // never happened.
        String data = "";
        UserAPISignUpResponse signUpResponse;
        UserAPIListener userAPIListener;
        try {
            // With no network response there is no body to parse, so the base class's
            // handleVolleyError takes the error.
            if (volleyError.networkResponse == null) {
                handleVolleyError(volleyError);
                return;
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            data = new String(volleyError.networkResponse.data, "utf-8");
            Logger.log(this.logTag, "[SIGN UP] " + data);
            // Error-status bodies are parsed the same way as success bodies. A sign-up rejection
            // from the server therefore reaches onSignUpResponse, not onRequestFailed; an empty
            // body parses to null and counts as a failed request.
            signUpResponse = NetworkFunctions.jsonSerializer.fromJson(data, UserAPISignUpResponse.class);
            if (signUpResponse == null || this.listener == null) {
                // With a listener, a null parse result reports failure; with no listener, nothing
                // is called.
                if (this.listener != null) this.listener.onRequestFailed();
                return;
            }
            userAPIListener = this.listener;
        } catch (NullPointerException e) {
            Logger.log(this.logTag, "[SIGN UP] Null network response");
            this.listener.onRequestFailed();
            Logger.log(UserAPIRequestSendSignUp.class.getName(), "[SIGN UP] Sign up unknown response received, notifying listener...");
            return;
        } catch (UnsupportedEncodingException e) {
            Logger.log(this.logTag, "[SIGN UP] Unsupported encoding in response");
            this.listener.onRequestFailed();
            Logger.log(UserAPIRequestSendSignUp.class.getName(), "[SIGN UP] Sign up unknown response received, notifying listener...");
            return;
        } catch (Exception e) {
            Logger.log(this.logTag, "[SIGN UP] Error: " + e.getMessage() + "\nData: " + data);
            this.listener.onRequestFailed();
            Logger.log(UserAPIRequestSendSignUp.class.getName(), "[SIGN UP] Sign up unknown response received, notifying listener...");
            return;
        }
        UserAPI userAPI = (UserAPI) userAPIListener;
        // As in onResponse, an exception from the listener's own handler becomes onRequestFailed
        // after any partial handling.
        try {
            userAPI.onSignUpResponse(signUpResponse);
            Logger.log(getClass().getName(), "[SIGN UP] Sign up response received, notifying listener...");
        } catch (NullPointerException e) {
            Logger.log(this.logTag, "[SIGN UP] Null network response");
            this.listener.onRequestFailed();
            Logger.log(UserAPIRequestSendSignUp.class.getName(), "[SIGN UP] Sign up unknown response received, notifying listener...");
        } catch (Exception e) {
            Logger.log(this.logTag, "[SIGN UP] Error: " + e.getMessage() + "\nData: " + data);
            this.listener.onRequestFailed();
            Logger.log(UserAPIRequestSendSignUp.class.getName(), "[SIGN UP] Sign up unknown response received, notifying listener...");
        }
    }
}
