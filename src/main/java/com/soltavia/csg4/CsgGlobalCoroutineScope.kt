package com.soltavia.csg4

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The app-wide scope, for work that outlives any screen: runs on the default dispatcher, and one
 * failed child doesn't cancel the others.
 */
class CsgGlobalCoroutineScope : CoroutineScope, KoinComponent {
    private val dispatchers: CsgDispatchers by inject()

    override val coroutineContext: CoroutineContext = SupervisorJob() + dispatchers.default
}
