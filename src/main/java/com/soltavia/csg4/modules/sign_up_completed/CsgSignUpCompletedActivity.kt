/*
 * Shows the screen reached after sign-up. Its resend button asks the server given in EXTRA_SERVER
 * to resend the verification e-mail for EXTRA_UID. The reply arrives on generalDispatcher and is
 * written into the message view on the UI thread. The listener lives from onCreate to onDestroy,
 * and the sign-in button opens CsgSignInActivity and closes this screen.
 */
package com.soltavia.csg4.modules.sign_up_completed

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cellcrypt.nextgen.R
import com.prireto.sc3.webservices.user.UserAPI
import com.prireto.sc3.webservices.user.UserApiResponses.Responses
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.user_api.UserApiImpl

/**
 * After sign-up: the account waits for its e-mail link; the e-mail can be sent again, then sign in.
 */
class CsgSignUpCompletedActivity : AppCompatActivity() {

    private val userApi get() = CsgProvider.instance.userApi() as UserApiImpl
    /**
     * Any code other than RESEND_VERIFICATION_SUCCESS shows the generic failure text, whichever
     * request it answers.
     */
    private val onResponse: (Responses) -> Unit = { code ->
        runOnUiThread {
            findViewById<TextView>(R.id.sign_up_completed_message).setText(
                if (code == Responses.RESEND_VERIFICATION_SUCCESS) R.string.verification_sent else R.string.error_request_failed)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.csg_sign_up_completed)
        userApi.generalDispatcher.addListener(onResponse)
        findViewById<Button>(R.id.sign_up_completed_resend).setOnClickListener {
            // getStringExtra returns null for an extra the starting intent left out, for example a
            // null uid from a sign-up response without one.
            UserAPI.instance.resendVerificationEmail(intent.getStringExtra(EXTRA_UID), intent.getStringExtra(EXTRA_SERVER))
        }
        findViewById<Button>(R.id.sign_up_completed_sign_in).setOnClickListener {
            startActivity(Intent(this, CsgSignInActivity::class.java))
            finish()
        }
    }

    override fun onDestroy() {
        userApi.generalDispatcher.removeListener(onResponse)
        super.onDestroy()
    }

    /**
     * Keys shared with CsgSignUpActivity, which writes both extras.
     */
    companion object {
        const val EXTRA_UID = "uid"
        const val EXTRA_SERVER = "server"
    }
}
