/*
 * Checks that CsgCallServiceBridge.startCall with the uid "uid-deleted" answers its callback with
 * CsgStartCallResponse.Error instead of never answering.
 */
package com.soltavia.csg4.services.call

import com.soltavia.csg4.modules.settings.CsgSignedInAccount
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CsgCallServiceBridgeTest {

    /** A start the service throws on (a history row's contact since deleted) completes as an error. */
    @Test
    fun aStartThatThrowsCompletesWithAnError() {
        CsgSignedInAccount.store()
        var response: CsgStartCallResponse? = null
        CsgCallServiceBridge().startCall("uid-deleted", null, false) { response = it }
        val end = System.currentTimeMillis() + 30_000
        // The callback may arrive through the main looper, so the loop idles it every 20 ms for up
        // to 30 seconds until a response is set.
        while (response == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue(response is CsgStartCallResponse.Error)
    }
}
