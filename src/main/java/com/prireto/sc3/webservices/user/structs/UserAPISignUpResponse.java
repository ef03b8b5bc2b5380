/*
 * Sign-up reply: the inherited code, plus the new uid and a message.
 */
package com.prireto.sc3.webservices.user.structs;

import com.google.gson.annotations.SerializedName;

public class UserAPISignUpResponse extends UserAPIResponse {
    @SerializedName("uid")
    public String uid;
    @SerializedName("message")
    public String message;
}
