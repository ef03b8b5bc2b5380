/*
 * Request body naming the account that a password reset goes to.
 */
package com.prireto.sc3.webservices.user.structs;

import com.google.gson.annotations.SerializedName;

public class UserAPIResetPassword extends BaseUserApiRequest {
    @SerializedName("account")
    public String account;

    public UserAPIResetPassword(String account) {
        this.account = account;
    }
}
