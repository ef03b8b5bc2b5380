/*
 * Checks that the call service's initialize, run on a separate thread, changes a call row left
 * with the IN_CALL disconnect cause to ERROR. The row is inserted through the DAO session
 * available after CsgSignedInAccount.store(). The test polls for IN_CALL rows for up to 30
 * seconds, because the change may finish after initialize returns.
 */
package com.soltavia.csg4.services.call

import com.prireto.sc3.storage.dao.DbCall
import com.prireto.sc3.storage.dao.DbCallDao
import com.soltavia.csg4.modules.settings.CsgSignedInAccount
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.database.DBManager
import java.util.Date
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallServiceStartTest {

    /** The call service's start, run off the main thread as the sign-in may, ends the calls a previous run left in progress. */
    @Test
    fun startEndsCallsLeftInProgress() {
        CsgSignedInAccount.store()
        val calls = DBManager.getDaoSession()!!.dbCallDao
        calls.insert(DbCall(null, 1L, Date(), false, true, null, null, CsgDisconnectCause.IN_CALL.code))
        val callService = CsgProvider.instance.callService()
        // join waits only for initialize itself, not for work it starts.
        thread { callService.initialize() }.join()
        val inCall = calls.queryBuilder().where(DbCallDao.Properties.DisconnectCause.eq(CsgDisconnectCause.IN_CALL.code))
        val end = System.currentTimeMillis() + 30_000
        while (inCall.count() > 0 && System.currentTimeMillis() < end) Thread.sleep(50)
        // single() also requires exactly one call row, so the existing row must be updated rather
        // than a new one added.
        assertEquals(CsgDisconnectCause.ERROR.code, calls.loadAll().single().disconnectCause)
    }
}
