package com.prireto.sc3.profile

import android.util.Base64
import com.prireto.sc3.crypto.sCore
import com.prireto.sc3.webservices.user.UserAPI
import com.prireto.sc3.webservices.user.UserApiResponses
import com.prireto.sc3.webservices.user.structs.UserAPIProfileUpdate
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.user_api.UserApiImpl
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Sends the user's profile (identity public key, its fingerprint, name) to the user API; the
 * answer runs [onSuccess] or [onFailure].
 */
class UserProfileUpdater : KoinComponent {
    private val userCryptoDetails: UserCryptoDetails by inject()

    var onSuccess: Runnable? = null
    var onFailure: Runnable? = null

    fun update() {
        val userApi = CsgProvider.instance.userApi() as UserApiImpl
        lateinit var listener: (UserApiResponses.Responses) -> Unit
        listener = { code ->
            userApi.generalDispatcher.removeListener(listener)
            if (code == UserApiResponses.Responses.PROFILE_UPDATE_SUCCESS) onSuccess?.run() else onFailure?.run()
        }
        userApi.generalDispatcher.addListener(listener)
        UserAPI.instance.updateProfile(UserAPIProfileUpdate(
            Base64.encodeToString(userCryptoDetails.publicKey, Base64.NO_WRAP), sCore.doGetVersion(),
            userCryptoDetails.fingerprint, null,
            PrivateStorage.getString(PrivateKey.USER_FIRST_NAME), PrivateStorage.getString(PrivateKey.USER_LAST_NAME),
            null, null, null))
    }

    /** Sends the profile while the user's name is not known here yet (first start after sign-in). */
    fun fetchIfRequired() {
        if (PrivateStorage.getString(PrivateKey.USER_FIRST_NAME).isNullOrEmpty()) {
            update()
        }
    }
}
