/*
 * Registers the device for push notifications and routes incoming push data. enablePush picks up a
 * stored token saved under the current app version. If Play Services has a problem the user can
 * fix, it shows a dialog; otherwise a coroutine fetches a token if needed and posts it to the push
 * server. The server's reply sets the shared registered flag and stores the returned token with
 * the app version. handlePushMessage stands apart: it either asks for a full message sync or
 * passes raw push data to the signalling stack.
 */
package com.soltavia.csg4.services.push

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.work.WorkerParameters
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.api.base.CsgApiPoster
import com.soltavia.csg4.api.base.CsgHttpMethod
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.push.requests.CsgPushRequest
import com.soltavia.csg4.services.push.responses.CsgPushResponse
import com.soltavia.csg4.services.signalling.SignallingImpl
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.soltavia.csg4.utils.CsgSystemUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.prireto.sc3.MainApplication
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.sstack.SStack
import com.prireto.sc3.views.Dialogs
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

open class CsgPushServiceImpl : CsgPushService, CoroutineScope, KoinComponent {

  private val dispatchers: CsgDispatchers by inject()
  /**
   * Reading the injected dispatchers here resolves them from Koin at construction time, so Koin
   * must already be started when this class is created.
   */
  override val coroutineContext: CoroutineContext = dispatchers.main + Job()

  private val gson = Gson()

  /**
   * Set true only when the server answers with result 1. While it is true, enablePush does
   * nothing, and each failure path resets it so a later enablePush retries.
   */
  private var registered = false
  private var pushToken: String? = null

  override fun enablePush() {
    // The stored string is a JSON CsgPushToken; when nothing is stored, Gson returns null and
    // pushToken stays null.
    val pushTokenOld =
      gson.fromJson(
        PrivateStorage.getString(PrivateKey.PUSH_TOKEN),
        CsgPushToken::class.java
      )

    // The stored token is only reused when it was saved under this app version
    pushToken = pushTokenOld?.let {
      // For example, a token saved under 4.1 is dropped after an update to 4.2, which forces a
      // fresh fetch.
      if (CsgSystemUtils.appVersion == it.appVersion) {
        it.pushToken
      } else {
        null
      }
    }

    // Nothing happens unless the user setting is on and this instance has not registered yet.
    if (PrivateStorage.getBoolean(PrivateKey.PUSH_NOTIFICATIONS_ENABLED)) {
      if (!registered) {
        val result =
          GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainApplication.getContext())
        // Only a failure the user can resolve leads to the dialog; success and unresolvable errors
        // both fall to the else branch and attempt registration.
        if (result != ConnectionResult.SUCCESS
          && GoogleApiAvailability.getInstance().isUserResolvableError(
            result
          )
        ) {
          // Play Services has a problem the user can fix: ask them to do so
          if (MainApplication.currentActivity != null) {
            // Reached only while an activity is current; with none, this call neither prompts nor
            // registers.
            launch(dispatchers.main) {
              // The activity is read again inside the coroutine, so the !! throws if it went away
              // after the check above.
              val parentContext = MainApplication.currentActivity!!
              val playServicesErrorStatus = result
              if (!GoogleApiAvailability.getInstance().isUserResolvableError(playServicesErrorStatus)) {
                PrivateStorage.setBoolean(PrivateKey.PUSH_NOTIFICATIONS_ENABLED, false)
                return@launch
              }
              val errorDialogBuilder =
                AlertDialog.Builder(parentContext)

              errorDialogBuilder.setTitle(
                parentContext.getString(R.string.play_services_dialog_title)
              )

              errorDialogBuilder.setMessage(
                parentContext.getString(
                  R.string.play_services_dialog_available_user_error_message
                )
              )

              val positiveButtonMessage: String
              val negativeButtonMessage: String

              // Chooses button labels from the status: SERVICE_DISABLED gives enable and don't
              // allow, SERVICE_VERSION_UPDATE_REQUIRED gives update and cancel, and
              // SERVICE_MISSING or any other code gives install and cancel.
              when (playServicesErrorStatus) {
                ConnectionResult.SERVICE_MISSING -> {
                  positiveButtonMessage = parentContext
                    .getString(R.string.play_services_dialog_install)
                  negativeButtonMessage = parentContext
                    .getString(R.string.play_services_dialog_cancel)
                }
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> {
                  positiveButtonMessage = parentContext
                    .getString(R.string.play_services_dialog_update)
                  negativeButtonMessage = parentContext
                    .getString(R.string.play_services_dialog_cancel)
                }
                ConnectionResult.SERVICE_DISABLED -> {
                  positiveButtonMessage = parentContext
                    .getString(R.string.play_services_dialog_enable)
                  negativeButtonMessage = parentContext
                    .getString(R.string.play_services_dialog_dont_allow)
                }
                else -> {
                  positiveButtonMessage = parentContext
                    .getString(R.string.play_services_dialog_install)
                  negativeButtonMessage = parentContext
                    .getString(R.string.play_services_dialog_cancel)
                }
              }
              // Captures the status, activity and positive label so
              // Dialogs.handlePlayServicesError knows which option was chosen.
              val positiveClick =
                { dialog: DialogInterface, which: Int ->
                  Dialogs.handlePlayServicesError(
                    playServicesErrorStatus,
                    parentContext,
                    positiveButtonMessage,
                    dialog,
                    which
                  )
                }
              errorDialogBuilder.setPositiveButton(positiveButtonMessage, positiveClick)
              // Declining and cancelling go to separate Dialogs handlers, and no registration is
              // attempted from this branch.
              errorDialogBuilder.setNegativeButton(
                negativeButtonMessage,
                Dialogs::enablePushNotificationsOnClick
              )
              errorDialogBuilder.setOnCancelListener(
                Dialogs::enablePushNotifications
              )
              errorDialogBuilder.create().show()
            }
          }
        } else {
          launch {
            // Fetch only when no version-matching token was reused; the second check stops here if
            // the fetch failed and left the token null.
            if (pushToken == null) {
              fetchPushToken()
            }
            if (pushToken == null) {
              return@launch
            }
            // This call launches its own coroutine and returns at once, so the log below means the
            // request was sent, not that the server accepted it.
            sendPushRegisterRequest()
            Logger.log(
              this.javaClass.simpleName,
              "Registered push token: ${pushToken!!}"
            )
          }
        }
      }
    }
  }

  /**
   * Requests a token for the push_sender_id string with scope "FCM". On IOException it clears the
   * token in memory and in PrivateStorage and resets registered; other exceptions reach the
   * caller.
   */
  open fun fetchPushToken() {
    try {
      pushToken = FirebaseInstanceId.getInstance().getToken(
        MainApplication.getContext().getString(R.string.push_sender_id), "FCM"
      )
    } catch (e: IOException) {
      Logger.log(
        CsgPushServiceImpl::class.java.simpleName,
        "Unable to register push token: ${e.message}"
      )
      pushToken = null
      PrivateStorage.setString(PrivateKey.PUSH_TOKEN, null)
      registered = false
    }
  }

  /**
   * Requires pushToken, USER_UID and USER_DID to be non-null, or a !! throws before anything is
   * sent; enablePush calls it only after its own null check.
   */
  private fun sendPushRegisterRequest() {
    val url = CsgProvider.instance.urlProvider.push.baseUrl

    val request = CsgPushRequest(
      pushToken!!,
      PrivateStorage.getString(PrivateKey.USER_UID)!!,
      PrivateStorage.getString(PrivateKey.USER_DID)!!,
      MainApplication.getContext().getString(R.string.push_sender_id)
    )

    val body = gson.toJson(
      request,
      CsgPushRequest::class.java
    )
    // Posted with an empty header map; a null reply counts as failure.
    launch {
      val data = CsgApiPoster.post(
        CsgHttpMethod.POST,
        url,
        emptyMap(),
        body
      )
      if (data == null) {
        registered = false
        Logger.log(javaClass.simpleName, "Error registering push.")
      } else {
        val response =
          gson.fromJson(data, CsgPushResponse::class.java)
        // Only result 1 is success. The token the server returned is saved with the current app
        // version, so enablePush under that same version reuses it.
        if (response.result == 1) {
          // Saves the token from the response, which need not equal pushToken; the !! throws if
          // the server reports success without a token.
          PrivateStorage.setString(
            PrivateKey.PUSH_TOKEN, gson.toJson(
              CsgPushToken(
                response.token!!,
                CsgSystemUtils.appVersion
              ), CsgPushToken::class.java
            )
          )

          registered = true
        } else {
          registered = false
        }
      }
    }
  }

  /**
   * Reads the optional "raw_data" string from the worker input; without it, a full message sync is
   * requested instead.
   */
  open fun handlePushMessage(params: WorkerParameters) {
    val rawData = params.inputData.getString("raw_data")
    if (rawData == null) {
      Logger.log(
        CsgPushServiceImpl::class.java.name,
        "Received push without data - sending getAllMessages request."
      )
      CsgProvider.instance.messageSyncManager().requestAllMessages()
    } else {
      Logger.log(
        CsgPushServiceImpl::class.java.name,
        "Received push with data [$rawData]"
      )
      // The cast requires signallingStack() to return a SignallingImpl; otherwise it throws
      // ClassCastException.
      val signalling =
        CsgProvider.instance.signallingStack() as SignallingImpl
      // With a handle the data goes straight to SStack; without one it is queued in
      // pendingMessages rather than dropped.
      if (signalling.hasHandle())
        SStack.putRawPushData(signalling.handle, rawData)
      else
        signalling.pendingMessages.add(rawData)
    }
  }
}
