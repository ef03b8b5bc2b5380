/*
 * Request body holding a single uid, serialized by Gson under the key "uid".
 */
package com.prireto.sc3.webservices.user.structs;

import com.google.gson.annotations.SerializedName;

public class UserAPIResendEmail {
    @SerializedName("uid")
    public String uid;

    public UserAPIResendEmail(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return this.uid;
    }
}
