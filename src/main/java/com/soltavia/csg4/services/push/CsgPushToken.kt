/*
 * Pairs a push token with the app version it was saved under.
 */
package com.soltavia.csg4.services.push

import com.google.gson.annotations.SerializedName

class CsgPushToken(
  @SerializedName("push_token") val pushToken: String,
  @SerializedName("app_version") val appVersion: String
)
