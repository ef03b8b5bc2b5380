package com.soltavia.csg4

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * The app-wide scope, for work that outlives any screen: runs on the default dispatcher, and one
 * failed child doesn't cancel the others.
 */
class CsgGlobalCoroutineScope(
    appScope: CoroutineScope = CoroutineScope(SupervisorJob()),
    dispatchers: CsgDispatchers
) : CoroutineScope {
    override val coroutineContext: CoroutineContext = appScope.coroutineContext + dispatchers.default
}
