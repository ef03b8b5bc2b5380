package com.soltavia.csg4.modules.messaging

import android.app.Activity
import android.view.View
import com.cellcrypt.nextgen.R
import com.prireto.sc3.storage.dao.DbMessageStatus
import com.soltavia.csg4.modules.settings.CsgSettingsActivity
import com.soltavia.csg4.services.CsgProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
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
        val chat = signInAndOpenChat()
        send(chat, "hello")
        bobAnswersKeyUp()
        waitFor { texts() == 1 }

        val settings = Robolectric.buildActivity(CsgSettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.csg_settings_connection).performClick()
        waitFor { !CsgProvider.instance.connectionController().isConnected() }
        send(chat, "written offline")
        val messages = CsgProvider.instance.storageAgent().messageDao
        waitFor { messages.loadAll().any { it.text == "written offline" } }
        assertEquals(1, texts())

        settings.findViewById<View>(R.id.csg_settings_connection).performClick()
        // Sent once, and what the server had taken before is not sent again.
        waitFor { messages.loadAll().all { DbMessageStatus.values()[it.messageStatus].isSentSate() } }
        assertEquals(2, texts())
    }
}
