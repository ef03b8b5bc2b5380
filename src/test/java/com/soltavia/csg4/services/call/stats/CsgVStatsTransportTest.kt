/*
 * Checks that entries added to a VStats call session reach CsgVStatsTransport with a quality
 * rating. The dispatcher runs each task straight away on whichever thread hands it over, and one
 * queue serves both as the VStats UI queue and as the transport's queue. The test polls the
 * transport's metrics for up to 5 seconds, then expects the entry with no packet loss rated 4 and
 * the one with 30 packet loss rated 0.
 */
package com.soltavia.csg4.services.call.stats

import com.ralsalix.vstats.AsyncDispatcher
import com.ralsalix.vstats.AsyncTask
import com.ralsalix.vstats.CallSessionConfiguration
import com.ralsalix.vstats.InputEntry
import com.ralsalix.vstats.VStats
import com.ralsalix.vstats.VStatsConfiguration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CsgVStatsTransportTest {
    @Test
    fun entriesOfACallSessionReachItsTransportRatedByQuality() = runBlocking {
        val queue = AsyncDispatcher.queue(object : AsyncDispatcher() {
            override fun run(task: AsyncTask) = task.run()
        })
        assertEquals("", VStats.setup(VStatsConfiguration.create().setUiQueue(queue)))
        val transport = CsgVStatsTransport(queue)
        // The session is configured to send its entries to the transport under test.
        val session = VStats.getInstance().createCallSession(CallSessionConfiguration.create().setTransport(transport))

        assertTrue(session.addEntry(InputEntry.create().setJitter(5).setPacketLoss(0)))
        assertTrue(session.addEntry(InputEntry.create().setLatency(200).setPacketLoss(30)))

        val deadline = System.currentTimeMillis() + 5000
        // The loop ends once two metrics arrive or the deadline passes; the assert below then
        // catches a shortfall.
        while (transport.metrics.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Each entry is rated on its own; they may reach the transport in either order.
        assertEquals(setOf(0 to 4, 30 to 0), transport.metrics.map { it.packetLoss to it.quality }.toSet())
        session.destroy()
    }
}
