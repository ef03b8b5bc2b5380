/*
 * Collects the sign-up form, passes it to CsgAuthenticator.signUp, and reacts to replies that
 * arrive later through two UserApiImpl dispatchers. signUpDispatcher carries the sign-up result
 * and generalDispatcher carries other response codes. Both listeners are added in onCreate and
 * removed in onDestroy. Both wrap their work in runOnUiThread, so the views are touched on the
 * main thread whichever thread dispatches. A success opens CsgSignUpCompletedActivity with the
 * returned uid and the server, then closes this screen; any other code becomes text in the error
 * view.
 */
package com.soltavia.csg4.modules.sign_up

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cellcrypt.nextgen.R
import com.prireto.sc3.webservices.user.UserApiResponses.Responses
import com.soltavia.csg4.modules.sign_up_completed.CsgSignUpCompletedActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.user_api.CsgAuthenticator
import com.soltavia.csg4.services.user_api.UserApiImpl
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Sign up with name, e-mail, password and server; an accepted sign-up goes on to the screen that
 * asks for the e-mail's link, a refused one shows its message.
 */
class CsgSignUpActivity : AppCompatActivity(), KoinComponent {

    private val authenticator: CsgAuthenticator by inject()
    /**
     * Looked up on every access; the cast throws ClassCastException if the provider returns
     * another implementation.
     */
    private val userApi get() = CsgProvider.instance.userApi() as UserApiImpl
    /**
     * Kept in fields so the very same lambda instances are passed to addListener in onCreate and
     * removeListener in onDestroy.
     */
    private val onSignUp: (UserApiImpl.SignUpResponseEvent) -> Unit = { event -> runOnUiThread { onSignUpResponse(event) } }
    private val onResponse: (Responses) -> Unit = { code -> runOnUiThread { showError(errorMessage(code)) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.csg_sign_up)
        val server = findViewById<EditText>(R.id.sign_up_server)
        // Prefills the stored API URL, or the built-in default when none is stored.
        server.setText(GlobalStorage.getString(GlobalKey.API_URL) ?: getString(R.string.api_default_url))
        userApi.signUpDispatcher.addListener(onSignUp)
        userApi.generalDispatcher.addListener(onResponse)
        findViewById<Button>(R.id.sign_up_button).setOnClickListener {
            // Clears the last error; the outcome is shown only when onSignUp or onResponse fires.
            showError(null)
            authenticator.signUp(text(R.id.sign_up_first_name), text(R.id.sign_up_last_name), text(R.id.sign_up_email),
                text(R.id.sign_up_password), server.text.toString().trim())
        }
    }

    override fun onDestroy() {
        // Removed here so the dispatchers stop calling into this finished activity.
        userApi.signUpDispatcher.removeListener(onSignUp)
        userApi.generalDispatcher.removeListener(onResponse)
        super.onDestroy()
    }

    private fun onSignUpResponse(event: UserApiImpl.SignUpResponseEvent) {
        if (event.responseCode != Responses.SIGN_UP_SUCCESS) {
            showError(errorMessage(event.responseCode))
            return
        }
        // signUpResponse may be null, giving a null EXTRA_UID. The server is read from the field
        // again at response time, so an edit made while waiting is what gets passed on.
        startActivity(Intent(this, CsgSignUpCompletedActivity::class.java)
            .putExtra(CsgSignUpCompletedActivity.EXTRA_UID, event.signUpResponse?.uid)
            .putExtra(CsgSignUpCompletedActivity.EXTRA_SERVER, findViewById<EditText>(R.id.sign_up_server).text.toString().trim()))
        finish()
    }

    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()

    private fun showError(message: String?) {
        findViewById<TextView>(R.id.sign_up_error).text = message
    }

    /**
     * ERROR_CONNECTION_ERROR and ERROR_TIMEOUT share one message; every code not listed gets the
     * generic request-failed text.
     */
    private fun errorMessage(code: Responses): String = getString(when (code) {
        Responses.ERROR_MISSING_FIELDS -> R.string.error_missing_fields
        Responses.ERROR_ACCOUNT_EXISTS -> R.string.error_account_exists
        Responses.ERROR_INVALID_EMAIL -> R.string.error_invalid_email
        Responses.ERROR_INVALID_CERTIFICATE -> R.string.error_certificate
        Responses.ERROR_CONNECTION_ERROR, Responses.ERROR_TIMEOUT -> R.string.error_connection
        else -> R.string.error_request_failed
    })
}
