/*
 * Reply holding only the code, which getCode returns; it is null when the code is absent or
 * unrecognised.
 */
package com.prireto.sc3.webservices.user.structs;

import com.google.gson.annotations.SerializedName;
import com.prireto.sc3.webservices.user.UserApiResponses;

public class UserAPIResponse {
    @SerializedName("code")
    public UserApiResponses.Responses code;

    public UserApiResponses.Responses getCode() {
        return code;
    }
}
