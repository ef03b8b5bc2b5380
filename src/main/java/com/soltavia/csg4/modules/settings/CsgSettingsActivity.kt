/*
 * Shows the settings screen, driven by a CsgSettingsPresenter that hands it CsgSettingsParameters.
 * bindListeners wires the profile row, sign-out card, connection switch and settings list to
 * callbacks carried by the parameters. applyParameters copies the texts, the connection state and
 * the profile picture into the views. Before any view is updated, applyParameters runs
 * handlePendingActions, which consumes requests stored on the parameters (a snackbar, an activity
 * to start and a dialog) and clears each one after use, so a later apply does not repeat it.
 */
package com.soltavia.csg4.modules.settings

import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soltavia.csg4.utils.CsgGlideUtils

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.soltavia.csg4.CsgSwitch
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.makeramen.RoundedImageView
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils
import com.prireto.sc3.utils.Utils

import android.graphics.drawable.Drawable

class CsgSettingsActivity : CsgActivity<CsgSettingsParameters>() {
    override fun getToolbar() = findViewById<Toolbar>(R.id.csg_basic_toolbar)

    override fun createPresenter(): CsgPresenter<CsgSettingsParameters> = CsgSettingsPresenter(this)

    override fun setupToolbar() {
        findViewById<Toolbar>(R.id.csg_basic_toolbar).title = getString(com.cellcrypt.nextgen.R.string.settings)
        // The navigation icon closes the screen by finishing this activity.
        findViewById<Toolbar>(R.id.csg_basic_toolbar).setNavigationOnClickListener { finish() }
    }

    override fun getLayoutId() = com.cellcrypt.nextgen.R.layout.csg_settings

    override fun bindListeners(parameters: CsgSettingsParameters) {
        findViewById<LinearLayout>(R.id.csg_settings_profile_layout).setOnClickListener {
            parameters.profileClickListener.invoke()
        }

        findViewById<CardView>(R.id.csg_settings_signout).setOnClickListener {
            parameters.signOutClickListener.invoke()
        }

        findViewById<CsgSwitch>(R.id.csg_settings_connection).setListener {
            parameters.connectionClickListener.invoke()
        }

        // The adapter is built from the item list and click callback that the parameters hold at
        // the moment listeners are bound.
        findViewById<RecyclerView>(R.id.csg_settings_list).apply {
            adapter = CsgSettingsAdapter(
                parameters.settingItemsList,
                parameters.settingItemClickListener
            )
            layoutManager = LinearLayoutManager(context)
        }
    }

    override fun applyParameters(parameters: CsgSettingsParameters) {
        handlePendingActions(parameters)

        findViewById<TextView>(R.id.csg_settings_name).text = parameters.name
        findViewById<TextView>(R.id.csg_settings_email).text = parameters.email
        findViewById<TextView>(R.id.csg_settings_status).text = parameters.status
        findViewById<TextView>(R.id.csg_settings_version).text = parameters.version
        findViewById<TextView>(R.id.csg_settings_fingerprint).text = parameters.fingerprint
        findViewById<TextView>(R.id.csg_settings_connection_text).text = parameters.connectionText
        findViewById<CsgSwitch>(R.id.csg_settings_connection).setValueSilently(parameters.connectionEnabled)

        // The background colour and initials are set before the image request starts, so the views
        // show them until Glide delivers a picture.
        findViewById<RoundedImageView>(R.id.csg_settings_image)
            .setImageResource(com.cellcrypt.nextgen.R.color.profile_picture_background)
        findViewById<TextView>(R.id.csg_settings_initial).text = Utils.getInitials(parameters.name)

        val builder: RequestBuilder<Drawable> =
            CsgGlideUtils.loadEncryptedImage(Glide.with(this), parameters.imageUrl, parameters.imageBytes)
        CsgGlideUtils.hideOnLoad(builder, findViewById<TextView>(R.id.csg_settings_initial))
            .into(findViewById<RoundedImageView>(R.id.csg_settings_image))
    }

    private fun handlePendingActions(parameters: CsgSettingsParameters) {
        // The coordinator layout is the receiver here, so this is the snackbar host, while the
        // startActivity calls still go to the activity.
        findViewById<CoordinatorLayout>(R.id.csg_settings_layout).run {
            parameters.snackbarMessage?.let {
                ArchiverUtils.showSnackbar(this, it)
                parameters.snackbarMessage = null
            }

            parameters.intent?.let {
                // A non-null requestCode selects startActivityForResult and is cleared only in
                // that branch, and the intent is cleared in either case.
                if (parameters.requestCode != null) {
                    startActivityForResult(it, parameters.requestCode!!)
                    parameters.requestCode = null
                } else {
                    startActivity(it)
                }
                parameters.intent = null
            }

            // The builder is shown once and then dropped, so the next apply does not open the
            // dialog again.
            parameters.dialogBuilder?.let {
                it.create().show()
                parameters.dialogBuilder = null
            }
        }
    }
}
