package com.soltavia.csg4.services.call

import com.prireto.sc3.sstack.SStack
import com.soltavia.csg4.services.contact.CsgContact
import com.soltavia.csg4.services.user_details.CsgUserDetails
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Which incoming calls are taken: from an active contact who isn't restricted, while the user's
 * subscription carries incoming calls.
 */
class CsgCallFilter : KoinComponent {
    private val userDetails: CsgUserDetails by inject()

    fun isAllowed(contact: CsgContact): Boolean =
        contact.isActive && !contact.restricted &&
            userDetails.getEnabledFeatures() and SStack.SStackFeatures.INCOMING_CALLS.value != 0
}
