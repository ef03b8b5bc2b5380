/*
 * Follows one story through the PIN lock settings. It signs in with a network-capable device and
 * started components, and switches the PIN lock on. It configures a PIN after a mismatched
 * confirmation and checks its salted hash. It then leaves and returns to get the lock screen,
 * where a wrong PIN is refused and the right one opens it. Finally it sets a kill code and enters
 * it on the lock screen, which must wipe the account and database and restart into the startup
 * screen. The over and comeBack helpers move the activities through their lifecycle by hand, in
 * the order Android would, because the lock and the results depend on it.
 */
package com.soltavia.csg4.modules.settings.pinlock

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.app.AlertDialog
import com.cellcrypt.nextgen.R
import com.prireto.sc3.utils.Utils
import com.soltavia.csg4.modules.applock.CsgPinLockActivity
import com.soltavia.csg4.modules.settings.pinlock.configuration.CsgPinLockConfigurationActivity
import com.soltavia.csg4.modules.splash.CsgStartupActivity
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.soltavia.csg4.utils.CsgApplicationUtils
import java.security.Permission
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CsgPinLockTest {

    /**
     * The settings screen's controller is built in signIn and shared by every helper. Its
     * lifecycle state carries over from one step of the story to the next.
     */
    private lateinit var settings: ActivityController<CsgPinLockSettingsActivity>

    /** The account as the sign-in stores it (CsgAuthenticatorImpl.completeSignIn), then the components it starts. */
    @Before
    fun signIn() {
        // Android creates the manifest's providers when the process starts, Robolectric on first use.
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("com.cellcrypt.nextgen.lifecycle-process")!!.close()
        // A device on the Internet.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Gives the active network the Internet capability, so code that checks connectivity sees
        // the device as online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // The default server, whose keys the app pins from its assets.
        val apiUrl = RuntimeEnvironment.getApplication().getString(R.string.api_default_url)
        // These storage writes follow the sign-in's own order. The database is created for "ann"
        // before the private values are set.
        GlobalStorage.putString(GlobalKey.USERNAME, "ann")
        GlobalStorage.putString(GlobalKey.API_URL, apiUrl)
        DBManager.createDatabase("ann", apiUrl, "uid-ann")
        PrivateStorage.setString(PrivateKey.USER_DID, "did-ann")
        PrivateStorage.setString(PrivateKey.USER_UID, "uid-ann")
        PrivateStorage.setString(PrivateKey.SWITCH_URL, "https://switch.example/")
        PrivateStorage.setString(PrivateKey.VAULT_URL, "https://vault.example/")
        // IS_REGISTER_COMPLETE is set before the components start. The test expects the kill
        // code's wipe to clear it.
        GlobalStorage.putBoolean(GlobalKey.IS_REGISTER_COMPLETE, true)
        // Offline by the user: signalling never makes a connection, which the kill code's wipe must not need.
        PrivateStorage.setBoolean(PrivateKey.OFFLINE_BY_USER, true)
        // Components start only after every stored value is in place. The settings screen is built
        // after them.
        CsgApplicationUtils.startComponents()
        settings = Robolectric.buildActivity(CsgPinLockSettingsActivity::class.java).setup()
    }

    /** Opens [screen] over the settings as Android does: they pause until it closes, then take its result. */
    private fun <T : Activity> over(screen: Class<T>, intent: Intent, use: (T) -> Unit): T {
        // The settings screen is paused before the new screen is set up and stopped after, as
        // happens when one activity opens over another.
        settings.pause()
        val opened = Robolectric.buildActivity(screen, intent).setup()
        settings.stop()
        use(opened.get())
        opened.pause()
        // The opened screen's result code is delivered to the settings screen with the request
        // intent, and no data. The settings screen then restarts and resumes to handle it.
        shadowOf(settings.get()).receiveResult(intent, shadowOf(opened.get()).resultCode, null)
        settings.restart().resume()
        // The opened screen is destroyed only after the settings screen has resumed. It is still
        // returned so the caller can read its result code.
        opened.stop().destroy()
        return opened.get()
    }

    /** Types [codes] into the configuration screen the settings asked for, each into the step shown. */
    private fun configure(vararg codes: String, check: (CsgPinLockConfigurationActivity) -> Unit = {}) =
        over(CsgPinLockConfigurationActivity::class.java, shadowOf(settings.get()).nextStartedActivityForResult.intent) {
            // Each code is typed in turn. type looks up the step fragment again every time, so it
            // reaches whichever step is showing.
            codes.forEach { code -> type(it, code) }
            check(it)
        }

    private fun type(configuration: CsgPinLockConfigurationActivity, code: String) {
        // single throws unless exactly one fragment is visible, so a step change that leaves two
        // steps shown fails here.
        val input = configuration.supportFragmentManager.fragments.single { !it.isHidden }.requireView()
            .findViewById<EditText>(R.id.pinlock_configuration_input)
        input.setText(code)
        // The done action submits the code as the keyboard would. The looper then runs whatever
        // the submission posted.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Unlike showsText, this does not run the looper first. It searches the window only as it
     * stands.
     */
    private fun shows(activity: Activity, text: String): Boolean =
        ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    /** Leaves the app and comes back to the settings screen; returns the lock screen it opened. */
    private fun comeBack(): Intent {
        // Old intents are cleared so that only the one started when returning is read.
        shadowOf(settings.get()).clearNextStartedActivities()
        settings.pause().stop()
        // Lets work posted with delays of up to five seconds during pause and stop run before
        // coming back.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        Thread.sleep(5) // past the default timeout (immediately) on the clock the lock reads
        settings.restart().resume()
        // The lock intent is taken and the queue cleared, so later reads see only newer intents.
        return shadowOf(settings.get()).nextStartedActivity.also { shadowOf(settings.get()).clearNextStartedActivities() }
    }

    /** One story, as the app's services live as long as the test process. */
    @Test
    fun pinSetInTheSettingsLocksTheAppAndItsKillCodeWipesIt() {
        // Switching the lock on asks for the configuration screen for result. configure answers
        // that request.
        settings.get().findViewById<View>(R.id.pin_lock_switch).performClick()
        // Traced: "1234" is entered, then "4321" as the confirmation gives the mismatch message
        // and the screen stays open. Typing "1234" again matches, and the screen must finish with
        // RESULT_OK.
        val configuration = configure("1234", "4321") {
            assertTrue(shows(it, it.getString(R.string.pin_lock_screen_mismatch_pin)))
            assertFalse(it.isFinishing)
            type(it, "1234")
        }
        assertEquals(Activity.RESULT_OK, shadowOf(configuration).resultCode)
        val salt = PrivateStorage.getString(PrivateKey.PIN_LOCK_SALT)!!
        // The stored code must be the Base64 of the SHA-256 hash of the salt, the PIN and the salt
        // again, with the salt read back from storage.
        assertEquals(Utils.getBase64String(Utils.getSHA256Hash(salt + "1234" + salt)), PrivateStorage.getString(PrivateKey.PIN_LOCK_CODE))

        // Returning after the timeout must start the lock screen.
        val lockIntent = comeBack()
        assertEquals(CsgPinLockActivity::class.java.name, lockIntent.component!!.className)
        over(CsgPinLockActivity::class.java, lockIntent) {
            // The lock screen checks the text as it is set, with no submit. "9999" gives the
            // incorrect-PIN toast and keeps the screen open, and "1234" finishes it.
            it.findViewById<EditText>(R.id.pin_lock_input).setText("9999")
            assertEquals(it.getString(R.string.pin_lock_screen_incorrect_pin), ShadowToast.getTextOfLatestToast())
            assertFalse(it.isFinishing)
            it.findViewById<EditText>(R.id.pin_lock_input).setText("1234")
            assertTrue(it.isFinishing)
        }

        // The kill switch asks for confirmation first. Accepting it and running the looper leads
        // to a new configuration request, which here is answered with one code, "5678".
        settings.get().findViewById<View>(R.id.pin_lock_kill_switch).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        configure("5678")
        // The lock screen is built straight from the intent, not through over, because entering
        // the kill code ends the flow instead of returning a result.
        val lock = Robolectric.buildActivity(CsgPinLockActivity::class.java, comeBack()).setup().get()
        // The wipe restarts the app, ending the process: its exit is stopped here.
        System.setSecurityManager(object : SecurityManager() {
            // checkPermission is overridden to do nothing, so installing this manager and other
            // permission checks pass. checkExit throws, turning the restart's exit into an
            // exception that runCatching absorbs.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        runCatching { lock.findViewById<EditText>(R.id.pin_lock_input).setText("5678") }
        // The security manager is removed again, so exit checks do not affect later code in the
        // same process.
        System.setSecurityManager(null)
        // After the wipe, registration must be cleared, the database closed and no database files
        // left. The application must also have started the startup activity again.
        assertFalse(GlobalStorage.getBoolean(GlobalKey.IS_REGISTER_COMPLETE))
        assertFalse(DBManager.isOpen())
        assertTrue(RuntimeEnvironment.getApplication().databaseList().isEmpty())
        val restart = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(CsgStartupActivity::class.java.name, restart.component!!.className)
    }
}
