/*
 * Sign-in request body with the device id, requested scopes, e-mail and password.
 */
package com.prireto.sc3.webservices.user.structs;

import com.google.gson.annotations.SerializedName;

public class UserAPISignIn extends BaseUserApiRequest {
    @SerializedName("device_id")
    public String deviceId;
    /**
     * Serialized as a JSON array of strings; a null array is left out.
     */
    @SerializedName("scopes")
    public String[] scopes;
    @SerializedName("email")
    public String email;
    @SerializedName("password")
    public String password;

    public UserAPISignIn(String deviceId, String[] scopes, String email, String password) {
        this.deviceId = deviceId;
        this.scopes = scopes;
        this.email = email;
        this.password = password;
    }
}
