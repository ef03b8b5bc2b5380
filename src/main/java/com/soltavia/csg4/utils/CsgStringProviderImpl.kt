/*
 * Resolves string resource IDs to text through the application Context, which Koin injects lazily
 * on the first lookup.
 */
package com.soltavia.csg4.utils

import android.content.Context
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgStringProviderImpl : CsgStringProvider, KoinComponent {
    private val applicationContext: Context by inject()

    override fun getString(resourceId: Int): String {
        return applicationContext.getString(resourceId)
    }
}
