/*
 * Opens the system image picker at once and has no layout of its own. The picked image is
 * encrypted, stored and announced before the screen closes.
 */
package com.prireto.sc3.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.prireto.sc3.utils.Utils
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.user_details.UserDetailsImpl
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage

/**
 * Picks the user's profile picture: the chosen image is stored encrypted, its path and key
 * material become USER_AVATAR_PATH and USER_AVATAR_KEY_MATERIAL, and the profile screens reload.
 */
class ProfilePictureActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on first creation, so a recreated activity waits for the pending result
        // instead of opening a second picker.
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICTURE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The value is null for another request code, a cancel or no returned uri. The chain then
        // does nothing, and the activity just finishes.
        val picture = data?.data?.takeIf { requestCode == REQUEST_PICTURE && resultCode == RESULT_OK }
        // use closes the picked stream after encryptStream has read it.
        picture?.let { contentResolver.openInputStream(it) }?.use { CsgProvider.instance.attachmentService().encryptStream(it) }?.let {
            PrivateStorage.setString(PrivateKey.USER_AVATAR_PATH, it.path)
            // The key material is stored as Base64 text because private storage keeps strings.
            PrivateStorage.setString(PrivateKey.USER_AVATAR_KEY_MATERIAL, Utils.getBase64String(it.keyMaterial))
            (CsgProvider.instance.userDetails() as UserDetailsImpl).profileEvents.dispatch(true)
        }
        finish()
    }

    companion object {
        private const val REQUEST_PICTURE = 1
    }
}
