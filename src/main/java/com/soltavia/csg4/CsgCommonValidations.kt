/*
 * Decides whether the user may answer a call, place an outgoing call or open an attachment. Each
 * check returns a result object with a flag and a message for the user, and does not throw. Checks
 * run in a fixed order and stop at the first failure, so the suspending permission prompts are
 * reached only after the cheaper state checks pass. Collaborators are resolved lazily from Koin on
 * first use, and every public check must run inside a coroutine.
 */
package com.soltavia.csg4

import android.Manifest
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.services.attachment.CsgAttachment
import com.soltavia.csg4.services.attachment.CsgFileOperations
import com.soltavia.csg4.services.call.CsgCallService
import com.soltavia.csg4.services.connection.CsgConnectionController
import com.soltavia.csg4.services.contact.CsgContact
import com.soltavia.csg4.services.permission.CsgPermissionsService
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.utils.CsgStringProvider
import com.prireto.sc3.modules.messaging.MessageType
import com.prireto.sc3.rtstack.GSMCallService
import com.prireto.sc3.rtstack.GSMCallState
import com.prireto.sc3.sstack.SStack
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgCommonValidations : KoinComponent {
    /**
     * error is the empty string whenever canStartCall is true.
     */
    data class CanStartCallValidationResult(val canStartCall: Boolean, val error: String)
    /**
     * needsReset is true only when the file is missing, and error keeps its empty default on
     * success.
     */
    data class OpenAttachmentResult(val canOpenAttachment: Boolean, val error: String = "", val needsReset: Boolean)

    private val connectionController: CsgConnectionController by inject()
    private val permissionService: CsgPermissionsService by inject()
    private val mediaOperations: CsgMediaOperations by inject()
    private val fileOperations: CsgFileOperations by inject()
    private val stringProvider: CsgStringProvider by inject()
    private val callService: CsgCallService by inject()
    private val gsmCallService: GSMCallService by inject()
    private val userDetails: CsgUserDetails by inject()

    suspend fun requestCallPermissions(withVideo: Boolean): Boolean {
        /**
         * Video calls also need CAMERA, while audio-only calls ask just for RECORD_AUDIO.
         */
        val permissionsToRequest = if (withVideo) {
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        } else {
            arrayOf(Manifest.permission.RECORD_AUDIO)
        }
        /**
         * The array is spread into the vararg, so both permissions go to the service in one
         * request, and its single Boolean is returned as is.
         */
        return permissionService.requireAsync(*permissionsToRequest)
    }

    /**
     * Answering checks only permissions, unlike canStartOutgoingCall, which first checks
     * connection, call state, subscription and contact.
     */
    suspend fun canAnswerIncomingCall(withVideo: Boolean = false ): CanStartCallValidationResult {
        val permissionsGranted = requestCallPermissions(withVideo)
        if (!permissionsGranted) {
            return CanStartCallValidationResult(false, getPermissionDeniedMessage(withVideo))
        }
        return CanStartCallValidationResult(true, "")
    }

    suspend fun canOpenAttachment(
        attachment: CsgAttachment
    ): OpenAttachmentResult {
        val type = attachment.attachmentType
        if(type == MessageType.GENERIC_FILE) { // generic files need the storage permission
            // Only generic files are asked for storage access, and every other type goes straight
            // to the existence check.
            val permissionsGranted = permissionService.requireAsync(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (!permissionsGranted) {
                // The storage name is put into the shared denial template, and needsReset stays
                // false because the file itself was never checked.
                return OpenAttachmentResult(false, String.format(
                    stringProvider.getString(R.string.permission_denied_message),
                    stringProvider.getString(R.string.permission_denied_storage)), false)
            }
        }
        // The path is checked even after permission is granted, and a missing file is the only
        // failure that sets needsReset.
        val isFileExist = fileOperations.fileExists(attachment.path)
        if(!isFileExist) {
            return OpenAttachmentResult(false, stringProvider.getString(R.string.file_not_found), true)
        }
        return OpenAttachmentResult(true, needsReset = false)
    }

    suspend fun canStartOutgoingCall(
        contact: CsgContact,
        withVideo: Boolean
    ): CanStartCallValidationResult {
        // Connectivity is checked first, so an offline user sees the network error even if other
        // checks would also fail.
        if (!connectionController.isConnected()) {
            return CanStartCallValidationResult(false, stringProvider.getString(R.string.network_error))
        }
        // Any non-null current call blocks a second outgoing call.
        if (callService.currentCall != null) {
            return CanStartCallValidationResult(false, stringProvider.getString(R.string.already_in_call))
        }

        // Only IN_CALL and RINGING block the call, and every other GSM state passes.
        val gsmCallState = gsmCallService.callState
        if (gsmCallState == GSMCallState.IN_CALL ||
            gsmCallState == GSMCallState.RINGING) {
            return CanStartCallValidationResult(false, stringProvider.getString(R.string.in_gsm_call))
        }

        val enabledFeatures = userDetails.getEnabledFeatures()
        // The test masks the feature bit: if the mask were 4 and the features 3, then 3 and 4 is
        // 0, so the call is refused with the renewal message.
        if (enabledFeatures and SStack.SStackFeatures.OUTGOING_CALLS.value == 0) {
            return CanStartCallValidationResult(false, stringProvider.getString(R.string.renew_subscription))
        }

        // Contact checks run in the order inactive, one-way group, restricted, and the first match
        // sets the message.
        if (!contact.isActive) {
            return CanStartCallValidationResult(false, stringProvider.getString(R.string.inactive_group_description))
        }
        if (contact.contactDirection == com.prireto.sc3.groups.GroupDirectionEnum.ONE_WAY_GROUP.mode) {
            return CanStartCallValidationResult(false, stringProvider.getString(R.string.one_way_group_call))
        }
        if (contact.restricted) {
            return CanStartCallValidationResult(false, stringProvider.getString(R.string.contact_restricted_description))
        }

        // Permissions come last, so the prompt appears only after every state and contact check
        // passes.
        val permissionsGranted = requestCallPermissions(withVideo)
        if (!permissionsGranted) {
            return CanStartCallValidationResult(false, getPermissionDeniedMessage(withVideo))
        }

        return CanStartCallValidationResult(true, "")
    }

    /**
     * The denial text names camera and microphone, or the microphone alone, matching what
     * requestCallPermissions asked for.
     */
    private fun getPermissionDeniedMessage(withVideo: Boolean): String {
        val permissionsResId = if (withVideo) {
            R.string.permission_denied_camera_mic
        } else {
            R.string.permission_denied_microphone
        }
        return String.format(
            stringProvider.getString(R.string.permission_denied_message),
            stringProvider.getString(permissionsResId)
        )
    }
}
