/*
 * Runs the sign-in form. The server field starts with the stored API URL or the default string,
 * and both buttons clear the error line and pass trimmed field values, server included, to the
 * authenticator or the user API. Answers come back through callbacks and each one hops to the main
 * thread with runOnUiThread: dispatcher responses are turned into text by errorMessage,
 * authenticator failure shows a generic error, and success starts the microphone permission screen
 * and finishes this one. The dispatcher listeners added in onCreate are removed in onDestroy.
 */
package com.soltavia.csg4.modules.sign_in

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cellcrypt.nextgen.R
import com.prireto.sc3.webservices.user.UserApiResponses.Responses
import com.soltavia.csg4.modules.sign_in.mic_permission.CsgMicPermissionActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.user_api.CsgAuthenticator
import com.soltavia.csg4.services.user_api.CsgAuthenticatorImpl
import com.soltavia.csg4.services.user_api.UserApiImpl
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Sign in with e-mail, password and server; a failed answer shows its message, a completed sign-in
 * goes on to the microphone permission.
 */
class CsgSignInActivity : AppCompatActivity(), KoinComponent {

    private val authenticator: CsgAuthenticator by inject()
    /**
     * Looked up from the provider on every access rather than cached, and read as UserApiImpl to
     * reach its dispatchers.
     */
    private val userApi get() = CsgProvider.instance.userApi() as UserApiImpl
    /**
     * One stored lambda is used for both addListener and removeListener, so removal matches the
     * same instance.
     */
    private val onResponse: (Responses) -> Unit = { code -> runOnUiThread { showError(errorMessage(code)) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.csg_sign_in)
        val server = findViewById<EditText>(R.id.sign_in_server)
        server.setText(GlobalStorage.getString(GlobalKey.API_URL) ?: getString(R.string.api_default_url))
        // Both dispatchers share the same handler, so a response from either one lands in the
        // error line.
        userApi.responseDispatcher.addListener(onResponse)
        userApi.generalDispatcher.addListener(onResponse)
        (authenticator as CsgAuthenticatorImpl).onSuccess = {
            runOnUiThread {
                startActivity(Intent(this, CsgMicPermissionActivity::class.java))
                // Finishing takes the sign-in screen off the back stack.
                finish()
            }
        }
        (authenticator as CsgAuthenticatorImpl).onFailure = { runOnUiThread { showError(getString(R.string.error_sign_in_failed)) } }
        findViewById<Button>(R.id.sign_in_button).setOnClickListener {
            // Cleared before each request so an earlier answer is not left showing beside the new
            // one.
            showError(null)
            authenticator.signIn(text(R.id.sign_in_email), text(R.id.sign_in_password), server.text.toString().trim())
        }
        findViewById<Button>(R.id.sign_in_reset_password).setOnClickListener {
            showError(null)
            // The answer arrives through the dispatchers; a success is also routed through
            // showError.
            userApi.resetPassword(text(R.id.sign_in_email), server.text.toString().trim())
        }
    }

    /**
     * Listeners are removed before super.onDestroy, so no callback reaches this destroyed
     * activity.
     */
    override fun onDestroy() {
        userApi.responseDispatcher.removeListener(onResponse)
        userApi.generalDispatcher.removeListener(onResponse)
        super.onDestroy()
    }

    /**
     * Passwords are trimmed too, like every field read here.
     */
    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()

    private fun showError(message: String?) {
        findViewById<TextView>(R.id.sign_in_error).text = message
    }

    private fun errorMessage(code: Responses): String = getString(when (code) {
        Responses.ERROR_INVALID_CREDENTIALS -> R.string.error_invalid_credentials
        Responses.ERROR_MISSING_FIELDS -> R.string.error_missing_fields
        Responses.ERROR_EMAIL_NOT_VERIFIED -> R.string.error_email_not_verified
        Responses.ERROR_INVALID_CERTIFICATE -> R.string.error_certificate
        // Both network failures share one message, and any code not listed falls back to the
        // generic sign-in failure.
        Responses.ERROR_CONNECTION_ERROR, Responses.ERROR_TIMEOUT -> R.string.error_connection
        Responses.RESET_PASSWORD_SUCCESS -> R.string.reset_password_sent
        else -> R.string.error_sign_in_failed
    })
}
