package com.soltavia.csg4.services.call

import com.cellcrypt.nextgen.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.utils.CsgStringProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject
import kotlin.coroutines.CoroutineContext

internal class CsgCallServiceBridge : KoinComponent, CoroutineScope {
    private val callService: CsgCallService by inject()
    private val dispatchers: CsgDispatchers by inject()
    private val stringProvider: CsgStringProvider by inject()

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
        // A start that throws completes with the Error of a start that failed.
        launch {
            onComplete(try {
                callService.startCall(contactUid, number, isVideo)
            } catch (e: Exception) {
                CsgStartCallResponse.Error(stringProvider.getString(R.string.failed_to_start_the_call))
            })
        }
    }
}
