/*
 * Sign-up request body: fingerprint, crypto core, e-mail, encoded password and names, each under
 * its snake_case key.
 */
package com.prireto.sc3.webservices.user.structs;

import com.google.gson.annotations.SerializedName;

public class UserAPISignUp extends BaseUserApiRequest {
    @SerializedName("fingerprint")
    public String fingerprint;
    /** The crypto core's name and version. */
    @SerializedName("core")
    public String[] core;
    @SerializedName("email")
    public String email;
    /** The password's bytes, Base64. */
    @SerializedName("password")
    public String password;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;

    /**
     * password must already be Base64 here; the constructor stores it unchanged.
     */
    public UserAPISignUp(String fingerprint, String[] core, String email, String password, String firstName, String lastName) {
        this.fingerprint = fingerprint;
        this.core = core;
        this.email = email;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
    }
}
