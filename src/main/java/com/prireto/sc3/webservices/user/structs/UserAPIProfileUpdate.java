/*
 * Carries the nine profile fields that a profile update may send, under the server's snake_case
 * names.
 */
package com.prireto.sc3.webservices.user.structs;

import com.google.gson.annotations.SerializedName;

/**
 * A profile change; null fields are left out of the JSON and so stay as they are on the server.
 */
public class UserAPIProfileUpdate extends BaseUserApiRequest {
    @SerializedName("public_key")
    public String publicKey;
    @SerializedName("key_version")
    public String keyVersion;
    @SerializedName("fingerprint")
    public String fingerprint;
    @SerializedName("nickname")
    public String nickname;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("status")
    public String status;
    @SerializedName("profile_image_uri")
    public String profileImageUri;
    @SerializedName("profile_image_key")
    public String profileImageKey;

    /**
     * Every argument may be null, so a call with only nickname non-null sends nickname and none of
     * the other eight fields declared here.
     */
    public UserAPIProfileUpdate(String publicKey, String keyVersion, String fingerprint, String nickname, String firstName,
                                String lastName, String status, String profileImageUri, String profileImageKey) {
        this.publicKey = publicKey;
        this.keyVersion = keyVersion;
        this.fingerprint = fingerprint;
        this.nickname = nickname;
        this.firstName = firstName;
        this.lastName = lastName;
        this.status = status;
        this.profileImageUri = profileImageUri;
        this.profileImageKey = profileImageKey;
    }
}
