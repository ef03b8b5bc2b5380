/*
 * Shows the user's own profile screen from one shared parameters object and sends taps back
 * through callbacks stored on it. createPresenter supplies the presenter whose parameters the
 * other methods use, and applyParameters redraws the texts and picture from those parameters.
 * Pending one-shot requests (an intent, snackbar, toast or dialog) are run in applyParameters and
 * then set to null, so applying the same parameters again does not repeat them. The shared-media
 * tap stores an intent on those parameters and calls notifyObservers.
 */
package com.soltavia.csg4.modules.settings.my_profile

import android.content.Intent
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.soltavia.csg4.utils.CsgGlideUtils

import com.bumptech.glide.Glide
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.media_gallery.CsgMediaGalleryActivity
import com.makeramen.RoundedImageView
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.utils.Utils

import kotlinx.android.synthetic.main.csg_my_profile.*

class CsgMyProfileActivity : CsgActivity<CsgMyProfileParameters>() {

    override fun applyParameters(parameters: CsgMyProfileParameters) {
        // Consume any pending navigation, snackbar, toast and dialog requests
        if (parameters.intent != null) {
            // With a request code, the activity is started for a result and the code is cleared
            // too, so a later intent without a code does not reuse a stale one.
            if (parameters.requestCode != null) {
                startActivityForResult(parameters.intent!!, parameters.requestCode!!)
                parameters.requestCode = null
            } else {
                startActivity(parameters.intent)
            }
            // The intent is cleared in both branches, so re-applying the same parameters never
            // launches the activity twice.
            parameters.intent = null
        }

        if (parameters.snackbarMessage != null) {
            // The snackbar is anchored to the my_profile_layout CoordinatorLayout, which the
            // layout must contain.
            ArchiverUtils.showSnackbar(findViewById<CoordinatorLayout>(R.id.my_profile_layout), parameters.snackbarMessage!!)
            parameters.snackbarMessage = null
        }
        if (parameters.toastMessage != null) {
            // toastDuration goes straight to Toast.makeText, so it must be a Toast length
            // constant.
            Toast.makeText(this, parameters.toastMessage, parameters.toastDuration).show()
            parameters.toastMessage = null
        }
        if (parameters.dialogBuilder != null) {
            parameters.dialogBuilder!!.create().show()
            parameters.dialogBuilder = null
        }

        // fingerprint is nullable, and a null value leaves the text view empty.
        findViewById<TextView>(R.id.fingerprint_text).text = parameters.fingerprint

        // name, status and aliases are lateinit, so reading them before they are set throws
        // UninitializedPropertyAccessException.
        findViewById<TextView>(R.id.name_text).text = parameters.name

        findViewById<TextView>(R.id.status_text).text = parameters.status

        findViewById<TextView>(R.id.aliases_text).text = parameters.aliases

        val image = findViewById<RoundedImageView>(R.id.my_profile_image)
        // The image is reset to the background colour before each load, so an earlier picture does
        // not stay in place.
        image.setImageResource(com.cellcrypt.nextgen.R.color.profile_picture_background)

        val initial = findViewById<TextView>(R.id.my_profile_initial)
        // The initials view sits over the image and is passed to hideOnLoad with the load request
        // below.
        initial.text = Utils.getInitials(parameters.name)

        val manager = Glide.with(this)
        val builder = CsgGlideUtils.loadEncryptedImage(manager, parameters.imageUrl, parameters.imageData)
        CsgGlideUtils.hideOnLoad(builder, initial)
                .into(image)
    }

    override fun createPresenter(): CsgPresenter<CsgMyProfileParameters> {
        return CsgMyProfilePresenter(this)
    }

    // The cast succeeds because createPresenter returns a CsgMyProfilePresenter.
    val profilePresenter: CsgMyProfilePresenter
        get() = super.presenter as CsgMyProfilePresenter


    override fun getToolbar(): Toolbar? {
        return findViewById(R.id.csg_basic_toolbar)
    }

    override fun setupToolbar() {
        csg_basic_toolbar.title = getString(com.cellcrypt.nextgen.R.string.my_profile)
        csg_basic_toolbar.setNavigationIcon(R.drawable.ic_csg_back_arrow)

        csg_basic_toolbar.setNavigationOnClickListener { finish() }
    }

    override fun bindListeners(parameters: CsgMyProfileParameters) {
        edit_name.setOnClickListener { parameters.editNameClickListener() }
        edit_status.setOnClickListener { parameters.editStatusClickListener() }
        fingerprint_text.setOnClickListener { parameters.fingerprintClickListener() }
        my_profile_image.setOnClickListener { parameters.pictureClickListener() }
        // The initials view overlays the picture, so tapping either view runs the same callback.
        my_profile_initial.setOnClickListener { parameters.pictureClickListener() }
        shared_media.setOnClickListener {

            // The gallery is not started here; the intent is stored on the shared parameters so
            // applyParameters starts and clears it like any other pending request.
            profilePresenter.parameters.intent = Intent(this, CsgMediaGalleryActivity::class.java)
            profilePresenter.parameters.notifyObservers()

        }
    }

    override fun getLayoutId(): Int {
        return com.cellcrypt.nextgen.R.layout.csg_my_profile
    }

}
