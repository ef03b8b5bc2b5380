/*
 * Decides what happens when a feature suggestion is sent and reports the outcome by writing fields
 * of its parameters object and calling notifyObservers. An empty description yields a warning
 * message. Otherwise an email chooser intent is prepared, or a no-app message is set if no intent
 * can be built. Any activity result clears the description.
 */
package com.soltavia.csg4.modules.settings.troubleshooting.feature_suggest

import android.content.Context
import android.content.Intent
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.modules.base.CsgObserver
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.utils.CsgNavigationUtils

class CsgFeatureSuggestPresenter(
  private val context: Context
) : CsgPresenter<CsgFeatureSuggestParameters>() {

  override val parameters = CsgFeatureSuggestParameters()

  init {
    parameters.screenTitle =
      String.format(context.getString(R.string.share_your_idea), context.getString(R.string.app_name))
    parameters.sendClickListener = ::onSendClick
  }

  override fun addObserver(observer: CsgObserver) {
    parameters.addObserver(observer)
  }

  private fun onSendClick(description: String) {
    when {
      // Only the exact empty string is rejected, so a description made only of spaces goes on to
      // the email chooser.
      description.isEmpty() ->
        parameters.run {
          snackbarMessage = context.getString(R.string.describe_feature_empty)
        }
      else ->
        CsgNavigationUtils.createEmailChooserIntent(
          context,
          R.string.feedback_email,
          R.string.feature_suggestion,
          R.string.feature_suggestion,
          null,
          description
        ).let { intent ->
          when (intent) {
            null -> {
              parameters.snackbarMessage = context.getString(R.string.no_suitable_app)
            }
            else -> {
              CsgProvider.instance.pinLock().needsTimeoutCheck = true
              parameters.intent = intent
              parameters.requestCode = 1040
            }
          }
        }
    }

    // Update observers
    parameters.notifyObservers()
  }


  /**
   * requestCode, resultCode and data are ignored, so even a cancelled email chooser clears the
   * form.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    parameters.clearDescription = true

    // Update observer
    parameters.notifyObservers()
  }
}
