/*
 * Runs sign-up and sign-in against a local server, driving the real activities and building each
 * next screen from the intent the previous one started. Because JUnit makes a new instance per
 * test, each test gets its own server. signUp must run before signIn in a test, since it creates
 * the account on the server and marks it verified. The helpers fill fields and click, then poll
 * with waitFor, which idles the main looper between checks while replies are awaited in real time.
 * The first test replaces the server field, so stopServer stops whichever server is current.
 */
package com.soltavia.csg4.modules.sign_in

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.cellcrypt.nextgen.R
import com.prireto.sc3.webservices.user.requests.UserAPIRequestSendSignUp
import com.prireto.sc3.webservices.user.structs.UserAPISignUp
import com.soltavia.csg4.modules.onboarding.CsgGetStartedActivity
import com.soltavia.csg4.modules.settings.CsgSettingsActivity
import com.soltavia.csg4.modules.sign_in.mic_permission.CsgMicPermissionActivity
import com.soltavia.csg4.modules.sign_up.CsgSignUpActivity
import com.soltavia.csg4.modules.sign_up_completed.CsgSignUpCompletedActivity
import com.soltavia.csg4.modules.splash.CsgStartupActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.database.DBManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class CsgSignInActivityTest {

    /**
     * Port 0 lets the server take any free port. The field is a var because the first test swaps
     * in a new server on the same port.
     */
    private var server = StandInServer.start(0)
    private val email = "ana@example.com"

    @After
    fun stopServer() = server.stop()

    @Test
    fun newUserSignsUpSignsInToHomeTabsAndRenamesProfileWithKeysPinned() {
        signUp()
        val signIn = signIn("secret1")
        // Sign-in must lead to the microphone permission screen and leave the account database
        // open with the signed-up email.
        val next = waitForStarted(signIn)
        assertEquals(CsgMicPermissionActivity::class.java.name, next.component!!.className)
        assertTrue(DBManager.isOpen())
        assertEquals(email, CsgProvider.instance.userDetails().getValidEmail())

        // With RECORD_AUDIO granted, the permission screen built from the sign-in intent starts
        // the next screen at once. That intent builds the startup activity, which must show the
        // home tabs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = Robolectric.buildActivity(CsgMicPermissionActivity::class.java, next).setup().get()
        val home = Robolectric.buildActivity(CsgStartupActivity::class.java, shadowOf(mic).nextStartedActivity).setup().get()
        assertNotNull(home.findViewById(R.id.home_tabs))

        // The settings header shows the fingerprint the sign-up sent, in clean groups of four.
        val settings = Robolectric.buildActivity(CsgSettingsActivity::class.java).setup().get()
        val fingerprint = settings.findViewById<TextView>(R.id.csg_settings_fingerprint).text.toString()
        // The header must equal the fingerprint the server recorded at sign-up. The regex requires
        // at least two upper-case hex groups of four separated by single spaces, for example 0A1B
        // 2C3D.
        assertEquals(server.accounts[email]!!.fingerprint, fingerprint)
        assertTrue(fingerprint.matches(Regex("[0-9A-F]{4}( [0-9A-F]{4})+")))

        CsgProvider.instance.userDetails().setFullName("Ana Lopez")
        // The new name reaches the server later, so the test polls until the server's stored last
        // name changes.
        waitFor { server.accounts[email]!!.lastName == "Lopez" }

        // Another server at the same address (its own keys, trusted by the host) is refused.
        server.stop()
        // server.url() is read from the stopped server before the field is reassigned, so the new
        // server takes the same port the app already uses.
        server = StandInServer.start(java.net.URI(server.url()).port)
        val again = signIn("secret1")
        // The sign-in must fail with the certificate error in the sign-in error field.
        waitFor { error(again).isNotEmpty() }
        assertEquals(again.getString(R.string.error_certificate), error(again))
    }

    @Test
    fun wrongPasswordAndEmptyFieldShowTheirErrors() {
        signUp()
        val signIn = signIn("wrong")
        waitFor { error(signIn).isNotEmpty() }
        assertEquals(signIn.getString(R.string.error_invalid_credentials), error(signIn))

        // waitFor ends as soon as the field is non-empty. The assert therefore holds only if the
        // field shows the missing-fields message by that time.
        signIn.findViewById<EditText>(R.id.sign_in_password).setText("")
        signIn.findViewById<TextView>(R.id.sign_in_button).performClick()
        waitFor { error(signIn).isNotEmpty() }
        assertEquals(signIn.getString(R.string.error_missing_fields), error(signIn))
    }

    /** An error status with an empty body ends the sign-up with its failure message. */
    @Test
    fun signUpErrorWithEmptyBodyShowsTheFailure() {
        val signUp = Robolectric.buildActivity(CsgSignUpActivity::class.java).setup().get()
        // The request's error callback is called directly with a 500 status and an empty body. The
        // failure message is expected on the sign-up screen built just above.
        UserAPIRequestSendSignUp(UserAPISignUp("", arrayOf(), email, "", "Ana", ""), server.url())
            .onErrorResponse(VolleyError(NetworkResponse(500, ByteArray(0), false, 0, emptyList())))
        val error = signUp.findViewById<TextView>(R.id.sign_up_error)
        waitFor { error.text.isNotEmpty() }
        assertEquals(signUp.getString(R.string.error_request_failed), error.text.toString())
    }

    private fun signUp() {
        // Goes from the get-started screen to sign-up through its button's intent, fills name,
        // email, password and server, and requires the completion screen to start.
        val start = Robolectric.buildActivity(CsgGetStartedActivity::class.java).setup().get()
        start.findViewById<TextView>(R.id.get_started_sign_up).performClick()
        val signUp = Robolectric.buildActivity(CsgSignUpActivity::class.java, shadowOf(start).nextStartedActivity).setup().get()
        fill(signUp, R.id.sign_up_first_name to "Ana", R.id.sign_up_email to email, R.id.sign_up_password to "secret1",
            R.id.sign_up_server to server.url())
        signUp.findViewById<TextView>(R.id.sign_up_button).performClick()
        assertEquals(CsgSignUpCompletedActivity::class.java.name, waitForStarted(signUp).component!!.className)
        server.accounts[email]!!.verified = true // the user follows the e-mail's link
    }

    /**
     * Returns right after the click without waiting, so callers poll for the error text or the
     * next intent.
     */
    private fun signIn(password: String): Activity {
        val signIn = Robolectric.buildActivity(CsgSignInActivity::class.java).setup().get()
        fill(signIn, R.id.sign_in_email to email, R.id.sign_in_password to password, R.id.sign_in_server to server.url())
        signIn.findViewById<TextView>(R.id.sign_in_button).performClick()
        return signIn
    }

    private fun fill(activity: Activity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }

    private fun error(activity: Activity) = activity.findViewById<TextView>(R.id.sign_in_error).text.toString()

    /**
     * The intent is kept in a local inside the condition, because Robolectric's
     * nextStartedActivity removes the intent it returns.
     */
    private fun waitForStarted(activity: Activity): Intent {
        var intent: Intent? = null
        waitFor { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /**
     * Polls for up to 30 seconds of wall time, idling the main looper before each check and
     * sleeping 20 ms between tries. On timeout it throws an AssertionError, which fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
