/*
 * Shows a row of bullets that mirrors how many digits are typed, and checks the code once the
 * input reaches the stored PIN length. The kill code clears the data and restarts, a correct PIN
 * zeroes the background timestamp and closes the screen, and a wrong one shows a message and
 * empties the input.
 */
package com.soltavia.csg4.modules.applock

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.utils.CsgApplicationUtils

/**
 * The lock screen: one bullet per PIN digit; a full PIN unlocks, the kill code wipes the data.
 */
class CsgPinLockActivity : AppCompatActivity() {

    private val pinLock = CsgProvider.instance.pinLock()
    private val bulletAdapter = CsgBulletAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.csg_pin_lock)
        // The stored length decides both how many bullets are shown and when the code is checked.
        val pinSize = pinLock.privateStorage.getInt(PrivateKey.PIN_CODE_SIZE)

        findViewById<RecyclerView>(R.id.pin_lock_bullets).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = bulletAdapter
        }
        showBullets(pinSize, 0)

        val input = findViewById<EditText>(R.id.pin_lock_input)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                showBullets(pinSize, s.length)
                // The code is checked only at exactly the PIN length. Emptying the input after a
                // wrong code runs this watcher again with length 0, which redraws the bullets.
                if (s.length == pinSize) checkCode(input, s.toString())
            }
        })
    }

    private fun showBullets(size: Int, typed: Int) {
        // The second argument is true for indices below typed; for example, size 4 with typed 2
        // gives true, true, false, false.
        bulletAdapter.bullets = (0 until size).map { CsgBullet(it.toLong(), it < typed) }
        bulletAdapter.notifyDataSetChanged()
    }

    private fun checkCode(input: EditText, code: String) {
        when {
            // The kill code is tested before the PIN, so it wins even if it would also verify.
            pinLock.isKillCode(code) -> CsgApplicationUtils.clearDataAndRestart()
            pinLock.verifyPin(code) -> {
                pinLock.backgroundTimestamp = 0
                finish()
            }
            else -> {
                Toast.makeText(this, R.string.pin_lock_screen_incorrect_pin, Toast.LENGTH_SHORT).show()
                input.setText("")
            }
        }
    }

    // Back leaves the app rather than the lock screen.
    override fun onBackPressed() {
        moveTaskToBack(true)
    }
}
