/*
 * Sends profile updates and verification e-mail requests through Volley queues, and turns each
 * answer or failure of a user API request into a code posted on UserApiImpl. Each UserAPIRequest
 * reports to the shared instance, whose ApiListener methods each post one fixed error code.
 * Request URLs are built per call from the stored API URL, except for the resend, which is given
 * its own.
 */
package com.prireto.sc3.webservices.user;

import com.soltavia.csg4.api.CsgBasicUrlProvider;
import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.network.CsgConnectionType;
import com.soltavia.csg4.services.network.CsgHttpClientFactoryImpl;
import com.soltavia.csg4.services.user_api.UserApiImpl;
import com.soltavia.csg4.storage.GlobalKey;
import com.soltavia.csg4.storage.GlobalStorage;
import com.prireto.sc3.logging.Logger;
import com.prireto.sc3.webservices.user.requests.UserAPIRequest;
import com.prireto.sc3.webservices.user.requests.UserAPIRequestSend;
import com.prireto.sc3.webservices.user.structs.UserAPIProfileUpdate;
import com.prireto.sc3.webservices.user.structs.UserAPIResendEmail;
import com.prireto.sc3.webservices.user.structs.UserAPIResponse;
import com.prireto.sc3.webservices.user.structs.UserAPISignUpResponse;

/**
 * The signed-in user's calls to the user API. Answers are posted on {@link UserApiImpl}: sign-up
 * answers to its sign-up dispatcher, the others to its general dispatcher.
 */
public class UserAPI implements UserAPIRequest.UserAPIListener {
    public static final UserAPI instance = new UserAPI();

    private static final String TAG = UserAPI.class.getSimpleName();

    /** Sends the changed profile fields of the signed-in user. */
    public void updateProfile(UserAPIProfileUpdate update) {
        Logger.log(TAG, "[PROFILE UPDATE] Sending profile update");
        // Passing true makes the request signed for the signed-in user.
        send(new UserAPIRequestSend(update, urls().getUser().getProfileUrl(), true));
    }

    /** Asks the user API at apiUrl to send the verification e-mail again (before any sign-in). */
    public void resendVerificationEmail(String uid, String apiUrl) {
        Logger.log(TAG, "[RESEND] Sending verification e-mail request");
        // Unsigned, and sent on a queue made for apiUrl rather than on the standard queue, since
        // it runs before any sign-in.
        UserAPIRequest request = new UserAPIRequestSend(new UserAPIResendEmail(uid), new CsgBasicUrlProvider(apiUrl).getUser().getResendVerifyUrl(), false);
        ((CsgHttpClientFactoryImpl) CsgProvider.instance.httpClientFactory()).createRequestQueue(apiUrl, CsgConnectionType.API).add(request.apiRequest);
    }

    public void onSignUpResponse(UserAPISignUpResponse response) {
        // A reply without a code is posted as ERROR_UNKNOWN_RESPONSE, so the sign-up dispatcher
        // gets no null code from here.
        UserApiResponses.Responses code = response.getCode() != null ? response.getCode() : UserApiResponses.Responses.ERROR_UNKNOWN_RESPONSE;
        userApi().postSignUpResponse(new UserApiImpl.SignUpResponseEvent(response, code));
    }

    public void onResponse(UserAPIResponse response) {
        // Posted as is; UserAPIRequestSend calls this only after checking that the code is not
        // null.
        userApi().postGeneralResponse(response.getCode());
    }

    @Override
    public void onRequestFailed() {
        userApi().postGeneralResponse(UserApiResponses.Responses.ERROR_REQUEST_FAILED);
    }

    @Override
    public void onUnknownResponse() {
        userApi().postGeneralResponse(UserApiResponses.Responses.ERROR_UNKNOWN_RESPONSE);
    }

    @Override
    public void onConnectionError() {
        userApi().postGeneralResponse(UserApiResponses.Responses.ERROR_CONNECTION_ERROR);
    }

    @Override
    public void onSslCertificateError(String host, Throwable e) {
        // host and e are not passed on; only the code reaches the dispatcher.
        userApi().postGeneralResponse(UserApiResponses.Responses.ERROR_INVALID_CERTIFICATE);
    }

    @Override
    public void onTimeout() {
        userApi().postGeneralResponse(UserApiResponses.Responses.ERROR_TIMEOUT);
    }

    private void send(UserAPIRequest request) {
        CsgProvider.instance.httpClientHolder().getStandardRequestQueue().add(request.apiRequest);
    }

    private static CsgBasicUrlProvider urls() {
        // Read from storage on each call, so a changed API URL applies to the next request.
        return new CsgBasicUrlProvider(GlobalStorage.getString(GlobalKey.API_URL));
    }

    private static UserApiImpl userApi() {
        // Throws ClassCastException if the provider's userApi is of another type.
        return (UserApiImpl) CsgProvider.instance.userApi();
    }
}
