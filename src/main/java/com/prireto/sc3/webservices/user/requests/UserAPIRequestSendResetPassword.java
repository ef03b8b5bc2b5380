package com.prireto.sc3.webservices.user.requests;

import com.soltavia.csg4.api.CsgBasicUrlProvider;
import com.prireto.sc3.webservices.user.structs.UserAPIResetPassword;

/**
 * Asks the user API to send a password reset to the account; sent without auth.
 */
public class UserAPIRequestSendResetPassword extends UserAPIRequestSend {
    public UserAPIRequestSendResetPassword(UserAPIResetPassword resetPassword, String userAPIEndpoint) {
        super(resetPassword, new CsgBasicUrlProvider(userAPIEndpoint).getUser().getResetUrl(), false);
    }
}
