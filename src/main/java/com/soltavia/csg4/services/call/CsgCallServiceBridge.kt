package com.soltavia.csg4.services.call

import com.soltavia.csg4.CsgDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject
import kotlin.coroutines.CoroutineContext

internal class CsgCallServiceBridge : KoinComponent, CoroutineScope {
    private val callService: CsgCallService by inject()
    private val dispatchers: CsgDispatchers by inject()

    /**
     * Calls launched here run on dispatchers.main, so onComplete is invoked there too.
     */
    override val coroutineContext: CoroutineContext = Job() + dispatchers.main

    fun startCall(
        contactUid: String,
        number: String?,
        isVideo: Boolean,
        onComplete: (CsgStartCallResponse) -> Unit
    ) {
        // onComplete is not invoked if startCall throws.
        launch {
            onComplete(callService.startCall(contactUid, number, isVideo))
        }
    }
}
