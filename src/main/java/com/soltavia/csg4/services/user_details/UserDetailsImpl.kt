/*
 * Exposes the signed-in user's identity, aliases, name, tones, boolean settings and device dates,
 * mostly read from and written to private storage under PrivateKey entries. Some values come from
 * elsewhere: feature masks from the signalling stack's native handle, the fingerprint from the
 * injected crypto details, and device dates from the current device record. Setting writes go
 * through setSetting, which stores the value first and then notifies settingEvents listeners. Name
 * changes update storage, the remote profile and the contact list, in that order.
 */
package com.soltavia.csg4.services.user_details

import android.content.Context
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgEventDispatcher
import com.soltavia.csg4.CsgSimpleEventDispatcher
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.signalling.SignallingImpl
import com.soltavia.csg4.storage.CsgPrivateStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.utils.CsgUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.prireto.sc3.MainApplication
import com.prireto.sc3.contacts.ContactsAgent
import com.prireto.sc3.profile.UserCryptoDetails
import com.prireto.sc3.sstack.SStack
import com.prireto.sc3.utils.Utils
import com.prireto.sc3.webservices.user.UserAPI
import com.prireto.sc3.webservices.user.structs.UserAPIProfileUpdate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.regex.Pattern
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * An implementation of {@link CsgUserDetails}.
 */
class UserDetailsImpl : CsgUserDetails, KoinComponent {

    /**
     * Koin's inject() delegates resolve lazily on first access, while userApi below is taken from
     * UserAPI.instance when the object is constructed.
     */
    private val context: Context by inject()

    private val userCryptoDetails: UserCryptoDetails by inject()

    private val userApi: UserAPI = UserAPI.instance

    private val contactsAgent: ContactsAgent by inject()

    val profileEvents = CsgSimpleEventDispatcher<Boolean>()

    val statusEvents = CsgSimpleEventDispatcher<Boolean>()

    /**
     * Fired by setSetting with the changed key and its new value; toggleSetting reaches it through
     * setSetting.
     */
    val settingEvents = CsgEventDispatcher<CsgUserDetailsKey, Boolean>()

    private val gson = Gson()

    private val privateStorage: CsgPrivateStorage by inject()

    /**
     * Stored UID must exist before calling; the !! throws NullPointerException otherwise. Same
     * holds for getUserDid.
     */
    override fun getUserUid(): String = privateStorage.getString(PrivateKey.USER_UID)!!

    override fun getUserDid(): String = privateStorage.getString(PrivateKey.USER_DID)!!

    /**
     * Aliases are kept in storage as one JSON array string, and the TypeToken makes Gson decode it
     * as Array<String>.
     */
    override fun getAliases(): Array<String> {
        val json = privateStorage.getString(PrivateKey.ALIAS_LIST)
        val type = object : TypeToken<Array<String>>() {}.type
        return gson.fromJson(json, type)
    }

    /**
     * Returns the first alias that matches the email pattern. If none matches, it falls back to
     * the first alias, and it returns "" when there are no aliases.
     */
    override fun getValidEmail() : String {
        getAliases().let { aliases ->
            if (aliases.isEmpty()) {
                return ""
            }

            aliases.forEach {
                // The pattern is anchored with ^ and $, so the whole alias must be local@domain
                // built from the two resource rules, compared case-insensitively.
                val pattern = MainApplication.getContext().run {
                    String.format("^%s@%s$",
                            getString(R.string.rule_email_local), getString(R.string.rule_email_regex_domain_part_any))
                }
                if (Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(it).matches()) {
                    return it
                }
            }

            return aliases[0]
        }
    }

    /**
     * Three outcomes: 0 when the signalling stack has no native handle, -1 when the native query
     * fails, otherwise the feature bitmask it wrote.
     */
    override fun getEnabledFeatures(): Int =
        with(CsgProvider.instance.signallingStack() as SignallingImpl) {
            if (hasHandle()) {
                // One-element array used as an out parameter that the native call fills with the
                // mask.
                val buffer = IntArray(1)
                handle.run {
                    SStack.SSResult.fromValue(SStack.doGetEnabledFeatures(this, buffer)).run {
                        if (this == SStack.SSResult.SUCCESS) {
                            buffer[0]
                        } else {
                            -1
                        }
                    }
                }
            } else {
                0
            }
        }

    /**
     * The build resource flag overrides the user's stored choice, so when disable_error_reporting
     * is true this returns false whatever is stored.
     */
    override fun isErrorReportingEnabled(): Boolean =
        !context.resources.getBoolean(R.bool.disable_error_reporting) && privateStorage.getBoolean(PrivateKey.ERROR_REPORTING_ENABLED)

    override fun getFingerprint(): String =
        userCryptoDetails.fingerprint

    /**
     * Reads the same key as the OFFLINE_BY_USER setting, so toggling that setting flips this
     * result.
     */
    override fun isOnline(): Boolean =
        !privateStorage.getBoolean(PrivateKey.OFFLINE_BY_USER)

    // The inverse of setFullName: first and last name joined by a space.
    override fun getFullName(): String =
        listOfNotNull(privateStorage.getString(PrivateKey.USER_FIRST_NAME), privateStorage.getString(PrivateKey.USER_LAST_NAME))
            .filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * Splits at the first space only. For example "Anna Maria Lopez" gives first "Anna" and last
     * "Maria Lopez", and "Anna" gives last "". A trailing space, as in "Anna ", also leaves last
     * "", which getFullName drops when joining.
     */
    override fun setFullName(name: String) {
        var firstName: String
        var lastName: String

        if (name.contains(" ")) {
            val space = name.indexOf(" ")
            firstName = name.substring(0, space)
            lastName = name.substring(space + 1)
        }
        else {
            firstName = name
            lastName = ""
        }

        privateStorage.setString(PrivateKey.USER_FIRST_NAME, firstName)
        privateStorage.setString(PrivateKey.USER_LAST_NAME, lastName)

        // Only the two name fields are non-null in the update. The contacts refresh runs after the
        // local store and the profile call.
        userApi.updateProfile(UserAPIProfileUpdate(null, null, null, null, firstName, lastName, null, null, null))
        contactsAgent.refresh()
    }

    override fun getDefaultRingtone(): String =
        CsgUtils.getDefaultRingtone()

    /**
     * The incoming flag chooses between the incoming and outgoing tone kept by CsgUtils;
     * setRingtone uses the same split.
     */
    override fun getTone(incoming: Boolean): String =  if (incoming) {
        CsgUtils.getIncomingTone()
    } else  {
        CsgUtils.getOutgoingTone()
    }

    override fun setRingtone(incoming: Boolean, tone: String) {
        if (incoming) {
            CsgUtils.setIncomingTone(tone)
        } else  {
            CsgUtils.setOutgoingTone(tone)
        }
    }

    /**
     * Read-then-write, so the flip also dispatches a settingEvents notification through
     * setSetting.
     */
    override fun toggleSetting(key: CsgUserDetailsKey) {
        setSetting(key, !getSetting(key))
    }

    /**
     * Each setting key maps to one PrivateKey boolean, and setSetting below must use the same
     * mapping for reads to see writes.
     */
    override fun getSetting(key: CsgUserDetailsKey): Boolean =
        when (key) {
            CsgUserDetailsKey.PREVENT_SCREENSHOT -> privateStorage.getBoolean(PrivateKey.PREVENT_SCREENSHOT)
            CsgUserDetailsKey.OFFLINE_BY_USER -> privateStorage.getBoolean(PrivateKey.OFFLINE_BY_USER)
            CsgUserDetailsKey.ACTIVITY_LOGGING -> privateStorage.getBoolean(PrivateKey.ACTIVITY_LOGGING)
            CsgUserDetailsKey.PUSH_NOTIFICATIONS -> privateStorage.getBoolean(PrivateKey.PUSH_NOTIFICATIONS_ENABLED)
            CsgUserDetailsKey.IMAGE_QUALITY -> privateStorage.getBoolean(PrivateKey.DEFAULT_IMAGE_QUALITY)
            CsgUserDetailsKey.BLUETOOTH -> privateStorage.getBoolean(PrivateKey.BLUETOOTH)
            CsgUserDetailsKey.CALL_VIBRATE -> privateStorage.getBoolean(PrivateKey.VIBRATE_VOICE_ID)
            CsgUserDetailsKey.MSG_VIBRATE -> privateStorage.getBoolean(PrivateKey.VIBRATE_MESSAGING_ID)
            CsgUserDetailsKey.MSG_NOTIFICATION -> privateStorage.getBoolean(PrivateKey.NEW_MESSAGE)
            CsgUserDetailsKey.RESEND_MSG -> privateStorage.getBoolean(PrivateKey.MESSAGE_RESEND)
            CsgUserDetailsKey.PIN_LOCK_CALL -> privateStorage.getBoolean(PrivateKey.PIN_LOCK_CALL)
            CsgUserDetailsKey.PIN_LOCK_KILL -> privateStorage.getBoolean(PrivateKey.PIN_LOCK_KILL)
            CsgUserDetailsKey.CALL_STATS -> privateStorage.getBoolean(PrivateKey.CALL_STATS_ENABLED)
            CsgUserDetailsKey.CALL_RATING -> privateStorage.getBoolean(PrivateKey.CALL_RATING_ENABLED)
        }

    override fun setSetting(key: CsgUserDetailsKey, value: Boolean) {
        when (key) {
            CsgUserDetailsKey.PREVENT_SCREENSHOT -> privateStorage.setBoolean(PrivateKey.PREVENT_SCREENSHOT, value)
            CsgUserDetailsKey.OFFLINE_BY_USER -> privateStorage.setBoolean(PrivateKey.OFFLINE_BY_USER, value)
            CsgUserDetailsKey.ACTIVITY_LOGGING -> privateStorage.setBoolean(PrivateKey.ACTIVITY_LOGGING, value)
            CsgUserDetailsKey.PUSH_NOTIFICATIONS -> privateStorage.setBoolean(PrivateKey.PUSH_NOTIFICATIONS_ENABLED, value)
            CsgUserDetailsKey.IMAGE_QUALITY -> privateStorage.setBoolean(PrivateKey.DEFAULT_IMAGE_QUALITY, value)
            CsgUserDetailsKey.BLUETOOTH -> privateStorage.setBoolean(PrivateKey.BLUETOOTH, value)
            CsgUserDetailsKey.CALL_VIBRATE -> privateStorage.setBoolean(PrivateKey.VIBRATE_VOICE_ID, value)
            CsgUserDetailsKey.MSG_VIBRATE -> privateStorage.setBoolean(PrivateKey.VIBRATE_MESSAGING_ID, value)
            CsgUserDetailsKey.MSG_NOTIFICATION -> privateStorage.setBoolean(PrivateKey.NEW_MESSAGE, value)
            CsgUserDetailsKey.RESEND_MSG -> privateStorage.setBoolean(PrivateKey.MESSAGE_RESEND, value)
            CsgUserDetailsKey.PIN_LOCK_CALL -> privateStorage.setBoolean(PrivateKey.PIN_LOCK_CALL, value)
            CsgUserDetailsKey.PIN_LOCK_KILL -> privateStorage.setBoolean(PrivateKey.PIN_LOCK_KILL, value)
            CsgUserDetailsKey.CALL_STATS -> privateStorage.setBoolean(PrivateKey.CALL_STATS_ENABLED, value)
            CsgUserDetailsKey.CALL_RATING -> privateStorage.setBoolean(PrivateKey.CALL_RATING_ENABLED, value)
        }

        // Dispatched after the write so listeners calling getSetting observe the new value.
        settingEvents.dispatch(key, value)
    }

    /**
     * When connected, it refreshes the cached enforced-features mask from the signalling stack,
     * using the same 0/-1/mask rules as getEnabledFeatures. When offline, it answers from the last
     * cached value.
     */
    override fun isPinCodeScreenLockEnforced(): Boolean {
        if (CsgProvider.instance.connectionController().isConnected()) {
            val enforcedFeatures = with(CsgProvider.instance.signallingStack() as SignallingImpl) {
                if (hasHandle()) {
                    val buffer = IntArray(1)
                    handle.run {
                        SStack.SSResult.fromValue(SStack.doGetEnforcedFeatures(this, buffer)).run {
                            if (this == SStack.SSResult.SUCCESS) {
                                buffer[0]
                            } else {
                                -1
                            }
                        }
                    }
                }
                else {
                    0
                }
            }

            privateStorage.setString(PrivateKey.ENFORCED_FEATURES, enforcedFeatures.toString())
        }

        // Kotlin's infix `and` binds tighter than `!=`, so this tests (mask and PIN bit) != 0. A
        // cached 0, stored when there is no handle, yields false.
        return privateStorage.getFloat(PrivateKey.ENFORCED_FEATURES).toInt() and SStack.SStackFeatures.PIN_CODE_SCREEN_LOCK.value != 0
    }

    /**
     * The stored float is truncated toward zero when converted to Long.
     */
    override fun getPinLockTimeout(): Long =
        privateStorage.getFloat(PrivateKey.PIN_LOCK_TIMEOUT).toLong()

    /**
     * Returns "" when there is no current device. Otherwise it formats with the date_format
     * resource and the configuration locale.
     */
    override fun getFormattedLastRegistered(): String {
        val device = Utils.getCurrentDevice()
        val dateFormat = SimpleDateFormat(context.getString(R.string.date_format),
                context.resources.configuration.locale)
        return if (device != null) {
            // lastRegistered is in seconds and Date takes milliseconds, so 1700000000 becomes
            // 1700000000000.
            dateFormat.format(Date(device.lastRegistered * 1000))
        } else {
            ""
        }
    }

    override fun getFormattedDateCreated(): String {
        val device = Utils.getCurrentDevice()
        val dateFormat = SimpleDateFormat(context.getString(R.string.date_format),
                context.resources.configuration.locale)
        return if (device != null) {
            // dateCreated is scaled from seconds to milliseconds the same way as lastRegistered.
            dateFormat.format(Date(device.dateCreated * 1000))
        } else {
            ""
        }
    }
}
