/*
 * Gson target for a push registration reply. JSON keys that are absent leave the defaults of zero,
 * null or false in place.
 */
package com.soltavia.csg4.services.push.responses

import com.google.gson.annotations.SerializedName

class CsgPushResponse {

    @SerializedName ("result")
    var result: Int = 0

    @SerializedName ("message")
    var message: String? = null

    @SerializedName ("token")
    var token: String? = null

    @SerializedName ("carrier")
    var carrier: String? = null

    @SerializedName ("is_private_deploy")
    var isPrivateDeploy = false

}
