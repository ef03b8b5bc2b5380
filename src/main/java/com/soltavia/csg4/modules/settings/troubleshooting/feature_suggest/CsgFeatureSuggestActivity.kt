/*
 * Shows the feature suggestion form and acts on the state its presenter leaves in a parameters
 * object. bindListeners shows the title and passes the typed description to the presenter's send
 * callback on each tap. applyParameters launches any pending intent, shows any pending snackbar
 * message and clears the description when asked, resetting each field once it has been used.
 */
package com.soltavia.csg4.modules.settings.troubleshooting.feature_suggest

import androidx.appcompat.widget.Toolbar
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.prireto.sc3.utils.ArchiverUtils
import kotlinx.android.synthetic.main.csg_feature_suggest.*

class CsgFeatureSuggestActivity : CsgActivity<CsgFeatureSuggestParameters>() {

  override fun getLayoutId(): Int {
    return R.layout.csg_feature_suggest
  }

  override fun setupToolbar() = with(csg_basic_toolbar) {
    title = getString(R.string.suggest_feature)
    setNavigationIcon(R.drawable.ic_arrow_back)
    setNavigationOnClickListener {
      finish()
    }
  }

  override fun getToolbar(): Toolbar =
    csg_basic_toolbar

  override fun createPresenter(): CsgPresenter<CsgFeatureSuggestParameters> =
    CsgFeatureSuggestPresenter(this)

  // When a request code is set, the inner let returns Unit, so the elvis fallback startActivity
  // runs only when requestCode is null. Each one-shot field is reset after use so that a later
  // call does not launch the intent or show the message again.
  override fun applyParameters(parameters: CsgFeatureSuggestParameters) {
    // Launch intent
    parameters.intent?.let { intent ->
      parameters.requestCode?.let { requestCode ->
        // A request code has been provided so call startActivityForResult
        startActivityForResult(intent, requestCode)

        // Reset parameters
        parameters.requestCode = null
      }

      // Start the activity without a request code
        ?: startActivity(intent)

      // Reset parameters
      parameters.intent = null
    }

    // Show a message if any
    feature_suggest_layout.let { coordinatorLayout ->
      parameters.snackbarMessage?.let { message ->
        ArchiverUtils.showSnackbar(coordinatorLayout, message)

        // Reset parameters
        parameters.snackbarMessage = null
      }
    }

    // Clear description
    if (parameters.clearDescription) {
      description_text.run {
        text.clear()
      }

      // Reset parameters
      parameters.clearDescription = false
    }
  }

  override fun bindListeners(parameters: CsgFeatureSuggestParameters) {
    // Screen Title
    screen_title.text = parameters.screenTitle

    // Send Button
    send_button.setOnClickListener {
      parameters.sendClickListener(getDescriptionText())
    }
  }

  private fun getDescriptionText(): String =
    description_text.text?.toString().orEmpty()
}
