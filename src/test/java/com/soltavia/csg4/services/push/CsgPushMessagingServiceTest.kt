package com.soltavia.csg4.services.push

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.cellcrypt.nextgen.R
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity
import com.soltavia.csg4.modules.splash.CsgStartupActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.services.signalling.SignallingImpl
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import java.security.Permission
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class CsgPushMessagingServiceTest {

    private val server = StandInServer.start(0)

    @After
    fun stopServer() = server.stop()

    @Test
    fun pushesReachTheirHandlersAndARevokeFromTheSwitchSignsOut() {
        val account = signIn(server)
        // Without data: the messages are fetched again (the switch is not up yet, so only the start fetched).
        waitFor { server.messageListFetches.get() == 1 }
        deliverPush()
        waitFor { server.messageListFetches.get() == 2 }

        // With data: handed to the signalling stack, which passes it on to the switch.
        server.startSwitch(443)
        waitFor { (CsgProvider.instance.signallingStack() as SignallingImpl).isConnected() }
        deliverPush("raw_data" to "{\"call\":7}")
        waitFor { server.signalling.pushes.contains(account.uid to "{\"call\":7}") }

        withoutExit {
            assertTrue(server.signalling.revoke(account.uid))
            waitFor { restarted() }
        }
        assertTrue(GlobalStorage.getBoolean(GlobalKey.LICENSE_EXPIRED))
        assertFalse(GlobalStorage.getBoolean(GlobalKey.IS_REGISTER_COMPLETE))
        assertFalse(DBManager.isOpen())
    }
}

@RunWith(RobolectricTestRunner::class)
class CsgRemoteWipeTest {

    private val server = StandInServer.start(0).also { it.startSwitch(443) }

    @After
    fun stopServer() = server.stop()

    @Test
    fun wipeFromTheSwitchClearsTheAppsData() {
        val account = signIn(server)
        waitFor { (CsgProvider.instance.signallingStack() as SignallingImpl).isConnected() }
        withoutExit {
            assertTrue(server.signalling.wipe(account.uid))
            waitFor { restarted() }
        }
        assertFalse(GlobalStorage.getBoolean(GlobalKey.IS_REGISTER_COMPLETE))
        assertFalse(DBManager.isOpen())
        assertTrue(RuntimeEnvironment.getApplication().databaseList().isEmpty())
    }
}

/** Test helper: a verified account on the stand-in, signed in from the sign-in screen, with the device online. */
private fun signIn(server: StandInServer): StandInServer.Account {
    val account = StandInServer.Account().apply { uid = "uid-ana"; email = "ana@example.com"; password = "secret1"; firstName = "Ana"; verified = true }
    server.accounts[account.email] = account
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    val signIn = Robolectric.buildActivity(CsgSignInActivity::class.java).setup().get()
    mapOf(R.id.sign_in_email to account.email, R.id.sign_in_password to account.password, R.id.sign_in_server to server.url())
        .forEach { (id, text) -> signIn.findViewById<EditText>(id).setText(text) }
    signIn.findViewById<TextView>(R.id.sign_in_button).performClick()
    waitFor { shadowOf(signIn).nextStartedActivity != null }
    return account
}

/**
 * Test helper: a push as the device delivers it, the host's broadcast to the push library's receiver; the
 * host then starts the service the library asks for.
 */
internal fun deliverPush(vararg data: Pair<String, String>) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND")
    app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName).addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        .putExtra("from", app.getString(R.string.push_sender_id)).apply { data.forEach { (key, value) -> putExtra(key, value) } })
    var start: Intent? = null
    waitFor { shadowOf(app).nextStartedService?.also { start = it } != null }
    Robolectric.buildService(Class.forName(start!!.component!!.className).asSubclass(Service::class.java), start)
        .create().startCommand(0, 1)
}

/** Test helper: Google Play services on the device, which the app asks before it registers for pushes (the JVM host has none). */
@Implements(GoogleApiAvailability::class)
class CsgPlayServices {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}

/** Test helper: runs [block] with the process exit that ends a restart stopped, until that exit has come (it follows the restart). */
private fun withoutExit(block: () -> Unit) {
    var exited = false
    System.setSecurityManager(object : SecurityManager() {
        override fun checkPermission(perm: Permission) {}
        override fun checkExit(status: Int) { exited = true; throw SecurityException("exit $status") }
    })
    try { block(); waitFor { exited } } finally { System.setSecurityManager(null) }
}

private fun restarted(): Boolean = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
    .any { it.component?.className == CsgStartupActivity::class.java.name }

/** Test helper: waits for [condition], the main looper's clock going on with the time waited (the app retries on it). */
private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}
