/*
 * Lists the codes that user API answers can carry, read from JSON by constant name.
 */
package com.prireto.sc3.webservices.user;

/**
 * The user API's answer codes (the "code" of each reply, by name).
 */
public class UserApiResponses {
    /**
     * Gson matches these names against the reply's code exactly; an unknown name gives null, which
     * callers treat as an unreadable or unknown reply.
     */
    public enum Responses {
        ERROR_TIMEOUT,
        ERROR_CONNECTION_ERROR,
        ERROR_UNKNOWN_RESPONSE,
        SIGN_IN_SUCCESS,
        ERROR_INVALID_CERTIFICATE,
        ERROR_LOGIN_CANCELLED,
        ERROR_INVALID_CREDENTIALS,
        ERROR_EMAIL_NOT_VERIFIED,
        ERROR_MISSING_FIELDS,
        SIGN_IN_SUCCESS_NEW_DEVICE,
        SIGN_UP_SUCCESS,
        ERROR_ACCOUNT_EXISTS,
        ERROR_INVALID_EMAIL,
        ERROR_REQUEST_FAILED,
        RESET_PASSWORD_SUCCESS,
        RESEND_VERIFICATION_SUCCESS,
        PROFILE_UPDATE_SUCCESS,
        ERROR_UNAUTHORIZED,
        SIGN_IN_SUCCESS_DEVICE_REPLACED,
        EMAIL_VERIFIED_SUCCESS
    }
}
