/*
 * Gson-serialized body of a push registration request, with each property mapped to a fixed JSON
 * key.
 */
package com.soltavia.csg4.services.push.requests

import com.google.gson.annotations.SerializedName

class CsgPushRequest(

    @SerializedName ("token")
    val token: String,

    @SerializedName ("uid")
    val uid: String,

    @SerializedName ("did")
    val did: String,

    @SerializedName ("application_id")
    val applicationId: String

)
