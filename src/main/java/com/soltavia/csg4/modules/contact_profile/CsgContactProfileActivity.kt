/*
 * Looks up the contact by the uid under CONTACT_UID and closes at once if none is found. Otherwise
 * it fills the shared profile layout and adds one button per action through the local action
 * helper, in the order call, pin or unpin, hide, delete.
 */
package com.soltavia.csg4.modules.contact_profile

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.services.call.CsgCallServiceBridge
import com.soltavia.csg4.services.call.CsgStartCallResponse
import com.soltavia.csg4.services.contact.CsgContactService
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * A contact (CONTACT_UID): name and aliases; call, pin or unpin, hide, delete.
 */
class CsgContactProfileActivity : AppCompatActivity(), KoinComponent {
    private val contactService: CsgContactService by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uid = intent.getStringExtra("CONTACT_UID")
        val contact = contactService.findByUid(uid) ?: return finish()
        setContentView(R.layout.csg_profile_activity)
        findViewById<TextView>(R.id.profile_name).text = contact.displayName
        findViewById<TextView>(R.id.profile_details).text = contact.aliases.joinToString("\n")
        val actions = findViewById<LinearLayout>(R.id.profile_actions)
        // Appends a button to the actions row, so the order of the calls below is the order on
        // screen.
        fun action(label: Int, onClick: () -> Unit) = actions.addView(Button(this).apply {
            setText(label)
            setOnClickListener { onClick() }
        })
        action(R.string.pbx_extensions_context_call) {
            CsgCallServiceBridge().startCall(contact.uid, null, false) { response ->
                if (response is CsgStartCallResponse.Error) Toast.makeText(this, response.message, Toast.LENGTH_LONG).show()
            }
        }
        // Only one of pin and unpin is offered, chosen by isImportant; recreate() reruns onCreate
        // so the button flips to the other.
        if (contact.isImportant) action(R.string.contact_unpin) { contactService.unpinContact(contact.uid); recreate() }
        else action(R.string.contact_pin) { contactService.pinContact(contact.uid); recreate() }
        // After hide or delete the screen closes instead of being rebuilt.
        action(R.string.contact_hide) { contactService.hideContact(contact.uid); finish() }
        action(R.string.contact_delete) { contactService.deleteContact(contact.uid); finish() }
    }
}
