/*
 * Turns a signalling connection state into a plain-text status line taken from string resources,
 * which an injected provider supplies and which are stripped of their HTML styling.
 */
package com.soltavia.csg4

import android.text.Html
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.services.signalling.CsgConnectionState
import com.soltavia.csg4.utils.CsgStringProvider
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgCommonStrings: KoinComponent {


    /**
     * Koin resolves this lazily on first access, so a provider must be registered before the first
     * describe call.
     */
    val stringProvider: CsgStringProvider by inject()


    // Status text for the given connection state; empty when connected.
    fun describeConnectionState(state: CsgConnectionState) = synchronized(this) {
        // Being an expression over an enum, this when must be exhaustive, so a new connection
        // state will not compile until it gets a branch.
        when(state) {
            CsgConnectionState.NO_INTERNET -> {
                // fromHtml strips the italic markup, so callers get plain text.
                Html.fromHtml(stringProvider.getString(R.string.bearer_status_no_internet_italic)).toString()
            }
            CsgConnectionState.CONNECTING -> {
                Html.fromHtml(stringProvider.getString(R.string.bearer_status_connecting_italic)).toString()
            }
            // DISCONNECTED reuses the connecting resource, so both states show identical text.
            CsgConnectionState.DISCONNECTED -> {
                Html.fromHtml(stringProvider.getString(R.string.bearer_status_connecting_italic)).toString()
            }
            CsgConnectionState.OFFLINE_BY_USER -> {
                Html.fromHtml(stringProvider.getString(R.string.bearer_status_offline_italic)).toString()
            }
            CsgConnectionState.CONNECTED -> ""
        }
    }

}
