/*
 * Keeps the push token in global storage and notifies tokenDispatcher listeners whenever a
 * different token arrives.
 */
package com.soltavia.csg4.services.push

import com.prireto.sc3.logging.Logger

import com.soltavia.csg4.CsgSimpleEventDispatcher
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage

class CsgPushTokenRepository {

  val tokenDispatcher = CsgSimpleEventDispatcher<String>()

  fun storeToken(newToken: String) {
    // A token equal to the stored one is neither written nor dispatched, so listeners see each
    // change once.
    if (GlobalStorage.getString(GlobalKey.PUSH_TOKEN) == newToken) {
      return
    }

    Logger.log(javaClass.simpleName, "Storing new push token in global storage: $newToken")
    GlobalStorage.putString(
      GlobalKey.PUSH_TOKEN, newToken
    )

    Logger.log(javaClass.simpleName, "Push token updated")
    tokenDispatcher.dispatch(newToken)
  }
}
