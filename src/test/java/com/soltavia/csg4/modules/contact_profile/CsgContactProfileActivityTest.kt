/*
 * Checks pinning through the contact profile screen: pin() opens the profile for a uid and clicks
 * the action button labelled with the contact_pin string. After bob and then cid are pinned, the
 * repository lists cid alone under status 64 and bob alone under 256.
 */
package com.soltavia.csg4.modules.contact_profile

import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.settings.CsgSignedInAccount
import com.soltavia.csg4.services.CsgProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CsgContactProfileActivityTest {

    private fun pin(uid: String) {
        val intent = Intent(RuntimeEnvironment.getApplication(), CsgContactProfileActivity::class.java).putExtra("CONTACT_UID", uid)
        val profile = Robolectric.buildActivity(CsgContactProfileActivity::class.java, intent).setup().get()
        // The action row's children are all cast to Button, and single() fails unless exactly one
        // of them carries the pin label.
        val actions = profile.findViewById<LinearLayout>(R.id.profile_actions)
        (0 until actions.childCount).map { actions.getChildAt(it) as Button }
            .single { it.text == profile.getString(R.string.contact_pin) }.performClick()
    }

    /** Pinning a second contact turns the first into a favourite, in the database too. */
    @Test
    fun onlyTheLastPinnedContactKeepsThePriorityFlag() {
        // The signed-in account is stored before the provider's repository is used.
        CsgSignedInAccount.store()
        val repository = CsgProvider.instance.storageAgent().contactRepository
        repository.createContactFromRequest("uid-bob", "bob@example.com", "Bob")
        repository.createContactFromRequest("uid-cid", "cid@example.com", "Cid")
        pin("uid-bob")
        pin("uid-cid")
        // Status 64 holds only the contact pinned last.
        assertEquals(listOf("uid-cid"), repository.getContactsByStatus(64)!!.map { it.uid })
        assertEquals(listOf("uid-bob"), repository.getContactsByStatus(256)!!.map { it.uid })
    }
}
