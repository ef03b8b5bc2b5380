/*
 * Backs a preferences settings screen: at construction it copies stored values and a resource flag
 * into a parameters object, and observers registered through addObserver watch that object. Each
 * click handler returns a lambda that, when run, clears conversations, clears call history or
 * resets image quality, then sets a toast message and notifies observers. Services come from Koin
 * injection, and some are reached through casts to concrete implementations or the CsgProvider
 * singleton.
 */
package com.soltavia.csg4.modules.settings.preferences

import android.content.Context
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.conversation.ConversationServiceImpl
import com.soltavia.csg4.services.conversation.CsgConversationService
import com.soltavia.csg4.services.message.CsgMessageItemEvent
import com.soltavia.csg4.services.message.CsgMessageService
import com.soltavia.csg4.services.message.MessageServiceImpl
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.services.user_details.CsgUserDetailsKey
import com.soltavia.csg4.storage.CsgPrivateStorage
import com.soltavia.csg4.storage.PrivateKey
import com.prireto.sc3.storage.repository.ConversationRepositoryImpl
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgPreferencesSettingsPresenter(val context: Context) : CsgPresenter<CsgPreferencesSettingsParameters>(), KoinComponent {

    override val parameters = CsgPreferencesSettingsParameters()
    val privateStorage: CsgPrivateStorage by inject()
    val userDetails: CsgUserDetails by inject()
    private val conversationService: CsgConversationService by inject()
    private val messageService: CsgMessageService by inject()

    /**
     * The injected properties resolve lazily on first access, which happens here, so Koin must
     * already be started when the presenter is constructed.
     */
    init {
        parameters.voiceNotePreview = privateStorage.getBoolean(PrivateKey.VOICE_NOTE_PREVIEW)
        // The card is shown only when the resource flag is false; a true disable_external_content
        // hides it.
        parameters.screenshotsCardVisible = !context.resources.getBoolean(R.bool.disable_external_content)
        parameters.preventScreenshot = userDetails.getSetting(CsgUserDetailsKey.PREVENT_SCREENSHOT)
        parameters.resendMessage = userDetails.getSetting(CsgUserDetailsKey.RESEND_MSG)
        parameters.callRating = userDetails.getSetting(CsgUserDetailsKey.CALL_RATING)
    }

    override fun addObserver(observer: CsgObserver) {
        parameters.addObserver(observer)
    }

    /**
     * Nothing is deleted until the caller invokes the returned lambda. The chained casts require
     * these concrete service and repository types, otherwise the lambda throws ClassCastException.
     */
    fun onClearConversationsCardClick(): () -> Unit {
        return {
            val deleted = ((conversationService as ConversationServiceImpl).conversationRepository as ConversationRepositoryImpl)
                .deleteAllConversations()

            // The event dispatch and the toast both depend on deletion returning true; on false,
            // observers are never notified.
            if (deleted) {
                val eventDispatcher = CsgProvider.instance.messageService() as MessageServiceImpl
                eventDispatcher.booleanEventDispatcher.dispatch(CsgMessageItemEvent.ALL_MESSAGES_DELETED, true)
            }

            if (deleted) {
                parameters.toastMessage = context.getString(R.string.conversations_deleted)
                parameters.notifyObservers()
            }
        }

    }

    fun onClearCallCardClick(): () -> Unit {
        return {
            val messageServiceImpl = messageService as MessageServiceImpl
            // The query has no conditions, so it loads every stored call.
            val callHistory = CsgProvider.instance.storageAgent().callDao.queryBuilder().build().list()

            // the stored call list may be absent
            if (callHistory != null) {
                for (call in callHistory) {
                    messageServiceImpl.deleteCall(call)
                }
            }

            // The toast is set even when the list was null or empty.
            parameters.toastMessage = context.getString(R.string.calls_deleted)
            parameters.notifyObservers()
        }
    }

    fun onResetQualityCardClick(): () -> Unit {
        return {
            // Resetting writes false to the IMAGE_QUALITY setting.
            userDetails.setSetting(CsgUserDetailsKey.IMAGE_QUALITY, false)
            parameters.toastMessage = context.getString(R.string.image_quality_removed)
            parameters.notifyObservers()
        }
    }

}
