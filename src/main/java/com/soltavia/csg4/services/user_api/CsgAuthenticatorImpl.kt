/*
 * Runs account sign-up and sign-in against the user API. Sign-up builds the crypto profile, packs
 * the fingerprint, core version, email, encoded password and names into a request, and queues it
 * without waiting for a reply. Sign-in saves the email and server URL in fields, then passes the
 * credentials and device id to the user API manager with a SignInConsumer. When that consumer gets
 * a user response, completeSignIn reads those fields to store settings, open or create the
 * database, and save keys, certificates and tokens. It then starts components and asks for a
 * profile update, whose result goes to onSuccess or onFailure.
 */
package com.soltavia.csg4.services.user_api

import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.crypto.CsgCryptoService
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.services.network.CsgConnectionType
import com.soltavia.csg4.services.network.CsgHttpClientFactoryImpl
import com.soltavia.csg4.storage.CsgPrivateStorage
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.utils.CsgApplicationUtils
import com.soltavia.csg4.utils.CsgValidationUtils
import com.prireto.sc3.crypto.exceptions.CryptoCoreException
import com.prireto.sc3.commons.Consumer
import com.prireto.sc3.groups.GroupManagerImpl
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.presenters.UserApiManager
import com.prireto.sc3.presenters.UserApiManagerImpl
import com.prireto.sc3.MainApplication
import android.provider.Settings
import com.prireto.sc3.profile.UserCryptoDetails
import com.prireto.sc3.profile.UserProfileUpdater
import com.prireto.sc3.trustmanagers.CertificateManagerImpl
import com.prireto.sc3.utils.Utils
import com.prireto.sc3.webservices.user.UserAPI
import com.prireto.sc3.webservices.user.requests.UserAPIRequestSendSignUp
import com.prireto.sc3.webservices.user.structs.UserAPISignUp
import com.prireto.sc3.webservices.user.structs.UserAPIUserResponse
import org.koin.core.KoinComponent
import org.koin.core.inject

open class CsgAuthenticatorImpl : CsgAuthenticator, KoinComponent  {

    /**
     * Server URL from the latest signIn call; it is lateinit, so completeSignIn throws if it runs
     * before any signIn.
     */
    lateinit var apiUrl: String
    /**
     * Email from the latest signIn call, later used as username, database name, alias list entry
     * and outgoing id.
     */
    lateinit var alias: String

    /**
     * These are read only inside completeSignIn, so setting them after signIn but before the
     * response arrives still takes effect.
     */
    var onSuccess: (() -> Unit)? = null
    var onFailure: (() -> Unit)? = null

    private val userCryptoDetails: UserCryptoDetails by inject()
    private val userApiManager: UserApiManager by inject()
    private val cryptoService: CsgCryptoService by inject()
    private val userProfileUpdater: UserProfileUpdater by inject()
    private val privateStorage: CsgPrivateStorage by inject()

    /**
     * Returns null when the core throws CryptoCoreException, so sign-up can go out with a null
     * fingerprint.
     */
    private fun getFingerprint(): String? {
        var ret: String? = null
        try {
            val core = cryptoService.getCore()
            // The fingerprint comes back as message bytes and is decoded as UTF-8 text.
            ret = String(
                core.getFingerprintTID(userCryptoDetails.privateKey).message, Charsets.UTF_8
            )

        } catch (e: CryptoCoreException) {
            Logger.error(javaClass.simpleName, "Unable to get fingerprint", e)

        }
        return ret
    }

    override fun signUp(
        firstName: String,
        lastName: String,
        email: String,
        password: String,
        serverUrl: String
    ) {
        Logger.log(javaClass.simpleName, "[SIGN UP] Sign Up started"
        )

        // The profile is built before getFingerprint runs, because getFingerprint reads
        // userCryptoDetails.privateKey.
        userCryptoDetails.buildCryptoProfile()

        // A two-element array: the label "score" followed by the crypto core's version string.
        val versionPair = arrayOf("score", cryptoService.getCore().getVersion())

        // The password becomes bytes, and Utils.encodeBytes then encodes the whole range, from
        // offset 0 for it.size bytes.
        val signUp = UserAPISignUp(
            getFingerprint(), versionPair, email,
            Utils.toBytes(password).let { Utils.encodeBytes(it, 0, it.size) }, firstName, lastName)


        // The request is bound to serverUrl and added to the API-type queue for that URL; signUp
        // returns as soon as it is queued.
        val requestSignUp =
            UserAPIRequestSendSignUp(
                signUp,
                serverUrl
            )
        (CsgProvider.instance.httpClientFactory() as CsgHttpClientFactoryImpl).createRequestQueue(serverUrl, CsgConnectionType.API)
            .add(requestSignUp.apiRequest)
        // This log is tagged with the UserAPI class name, not this class.
        Logger.log(
            UserAPI::class.java.simpleName,
            "[SIGN UP] Sign Up request added to queue"
        )
    }

    /**
     * Sends the sign-in; an accepted answer completes it (see [completeSignIn]), any other goes to
     * [UserApiImpl.responseDispatcher].
     */
    override fun signIn(email: String, password: String, serverUrl: String) {
        // These are set before the request goes out so completeSignIn can read them later. A
        // second signIn before the first answer overwrites them.
        alias = email
        apiUrl = serverUrl
        // If ANDROID_ID is null, an empty string is sent as the device id.
        val deviceId = Settings.Secure.getString(MainApplication.getContext().contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        (userApiManager as UserApiManagerImpl).signIn(email, password, serverUrl, deviceId, arrayOf("user"), SignInConsumer(this))
    }

    /**
     * Called only from SignInConsumer.accept, with the user response from the server.
     */
    private fun completeSignIn(userResponse: UserAPIUserResponse) {
        Logger.log(javaClass.simpleName, "[SIGN IN] Sign in completed"
        )
        GlobalStorage.putString(GlobalKey.USERNAME, this.alias);
        GlobalStorage.putString(GlobalKey.API_URL, this.apiUrl)

        // The database is opened first. createDatabase runs only if opening left it closed.
        if (!DBManager.isOpen()) {
            DBManager.open(this.alias, this.apiUrl);
        }
        if (!DBManager.isOpen()) {
            DBManager.createDatabase(this.alias, this.apiUrl, userResponse.uid);
        }
        Logger.log(javaClass.simpleName, "[SIGN IN] Database initialized"
        )

        userCryptoDetails.save()
        // The certificates from the response are saved under the URL from the latest signIn.
        CertificateManagerImpl.getInstance().saveCertificates(
            apiUrl,
            userResponse.getCertificates()
        )

        privateStorage.setString(PrivateKey.USER_DID, userResponse.did)
        // This runs after USER_DID is stored but before USER_UID is.
        Utils.registerCurrentDevice()
        privateStorage.setString(PrivateKey.USER_UID, userResponse.uid)
        // UserDetailsImpl.getAliases reads the account's aliases as a JSON array.
        privateStorage.setString(PrivateKey.ALIAS_LIST, com.google.gson.Gson().toJson(arrayOf(this.alias)))
        // The alias group members reach the user by (a contact's is its alias).
        privateStorage.setString(PrivateKey.USER_OUTGOING_ID, this.alias)
        privateStorage.setString(PrivateKey.API_VERSION, userResponse.apiVersion)
        privateStorage.setString(
            PrivateKey.USER_SIGNALLING_TOKEN,
            userResponse.token
        )
        privateStorage.setString(PrivateKey.SWITCH_URL, userResponse.switchUrl)
        // Only the vault URL is normalized; the other response values are stored as received.
        privateStorage.setString(
            PrivateKey.VAULT_URL,
            CsgValidationUtils.normalizeUrl(
                userResponse.vault
            )
        )

        // The completion flag is set only after every value above is stored, and before components
        // start.
        GlobalStorage.putBoolean(GlobalKey.IS_REGISTER_COMPLETE, true)
        CsgApplicationUtils.startComponents()
        // The group control users that take the account's group requests.
        userResponse.ecsUsers?.forEach { (CsgProvider.instance.groupManager() as GroupManagerImpl).getOrCreateContact(it) }

        Logger.log(javaClass.simpleName, "[PROFILE UPDATE] Requesting profile update"
        )
        // Each callback is wrapped in a Runnable. A null callback sets the updater's field to
        // null, replacing anything set there before.
        userProfileUpdater.onSuccess = this.onSuccess?.let { Runnable(it) }
        userProfileUpdater.onFailure = this.onFailure?.let { Runnable(it) }
        userProfileUpdater.update()
    }

    /**
     * Holds the authenticator and forwards each accepted response to its private completeSignIn.
     */
    private class SignInConsumer(private val authenticator: CsgAuthenticatorImpl) : Consumer<UserAPIUserResponse> {
        override fun accept(value: UserAPIUserResponse) {
            authenticator.completeSignIn(value)
        }
    }
}
