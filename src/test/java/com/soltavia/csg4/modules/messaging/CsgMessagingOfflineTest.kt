package com.soltavia.csg4.modules.messaging

import android.app.Activity
import android.view.View
import com.cellcrypt.nextgen.R
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgDispatchersImpl
import com.soltavia.csg4.api.CsgSendController
import com.soltavia.csg4.modules.settings.CsgSettingsActivity
import com.soltavia.csg4.services.CsgProvider
import kotlin.concurrent.thread
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A message written without a connection is sent once it comes back (E2). */
@RunWith(RobolectricTestRunner::class)
class CsgMessagingOfflineTest {
    private val bobsChat = CsgChatWithBob()

    @After
    fun stop() = bobsChat.stop()

    @Test
    fun messageWrittenOfflineIsSentOnceTheConnectionComesBack() = with(bobsChat) {
        val chat = signInAndSendFirstText()

        val settings = Robolectric.buildActivity(CsgSettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.csg_settings_connection).performClick()
        waitFor { !CsgProvider.instance.connectionController().isConnected() }
        send(chat, "written offline")
        val messages = CsgProvider.instance.storageAgent().messageDao
        waitFor { messages.loadAll().any { it.text == "written offline" } }
        assertEquals(1, texts())

        settings.findViewById<View>(R.id.csg_settings_connection).performClick()
        // Sent once, and what the server had taken before is not sent again.
        waitFor { messages.loadAll().all { DbMessageStatus.values()[it.messageStatus].isSentState() } }
        assertEquals(2, texts())
    }
}

/** In a signed-in app of its own: the server answers at once, so a text's send job is over before the send controller's call returns. */
@RunWith(RobolectricTestRunner::class)
class CsgMessagingSentAtOnceTest {
    private val bobsChat = CsgChatWithBob()

    @After
    fun stop() = bobsChat.stop()

    @Test
    fun textWhoseSendJobEndsBeforeTheCallReturnsIsLeftSentAndUnregistered() = with(bobsChat) {
        val chat = signInAndSendFirstText()
        // The io dispatcher: what is dispatched to it is over before the dispatch returns.
        val atOnce = object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) {
                thread { block.run() }
                while (context[Job]!!.isActive) Thread.sleep(5)
            }
        }
        loadKoinModules(module(override = true) { single<CsgDispatchers> { object : CsgDispatchersImpl() { override val io: CoroutineDispatcher = atOnce } } })
        send(chat, "at once")
        waitFor { (chat as CoroutineScope).coroutineContext[Job]!!.children.none() && texts() == 2 }
        val message = CsgProvider.instance.storageAgent().messageDao.loadAll().single { it.text == "at once" }
        assertEquals(DbMessageStatus.SENT.ordinal, message.messageStatus)
        val controller = KoinContextHandler.get().get<CsgSendController>()
        assertEquals(emptyMap<String, Any>(), CsgSendController::class.java.getDeclaredField("runningJobs").apply { isAccessible = true }.get(controller))
    }
}
