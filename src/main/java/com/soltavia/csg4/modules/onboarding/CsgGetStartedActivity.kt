/*
 * Shows two buttons, each starting its own screen on top of this one: sign in opens
 * CsgSignInActivity and sign up opens CsgSignUpActivity. This activity never calls finish, so it
 * stays on the back stack beneath either screen.
 */
package com.soltavia.csg4.modules.onboarding

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.sign_in.CsgSignInActivity
import com.soltavia.csg4.modules.sign_up.CsgSignUpActivity

/**
 * First screen of an unregistered app: sign in or sign up.
 */
class CsgGetStartedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.csg_get_started)
        findViewById<Button>(R.id.get_started_sign_in).setOnClickListener {
            startActivity(Intent(this, CsgSignInActivity::class.java))
        }
        findViewById<Button>(R.id.get_started_sign_up).setOnClickListener {
            startActivity(Intent(this, CsgSignUpActivity::class.java))
        }
    }
}
