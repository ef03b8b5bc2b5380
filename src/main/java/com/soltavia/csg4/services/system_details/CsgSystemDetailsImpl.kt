/*
 * Implements the empty interface by exposing three Koin-injected dependencies as public
 * properties, each resolved lazily on first access.
 */
package com.soltavia.csg4.services.system_details

import android.content.Context
import com.soltavia.csg4.services.app_details.CsgAppDetails
import com.soltavia.csg4.services.user_details.CsgUserDetails
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgSystemDetailsImpl : CsgSystemDetails, KoinComponent {
    /**
     * Koin must already be started before first access.
     */
    val context: Context by inject()
    val userDetails: CsgUserDetails by inject()
    val appDetails: CsgAppDetails by inject()
}
