/*
 * Renders a troubleshooting settings screen from a CsgTroubleshootingParameters object and sends
 * taps back through callbacks held in that same object. applyParameters pushes state into the
 * views. It first handles one-shot requests (an intent to launch, a snackbar message, a dialog
 * builder) and nulls each after use, so a later apply does not repeat it. It then sets the text,
 * card visibility and switch values. bindListeners attaches listeners that call the parameters'
 * callbacks, most of them through ClickRouter, and the presenter is built with this activity
 * passed in.
 */
package com.soltavia.csg4.modules.settings.troubleshooting

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.soltavia.csg4.utils.CsgViewUtils

import com.soltavia.csg4.CsgSwitch
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.prireto.sc3.R
import com.prireto.sc3.utils.ArchiverUtils

class CsgTroubleshootingActivity : CsgActivity<CsgTroubleshootingParameters>() {

    /**
     * Maps a fixed index to one callback: 0 FAQ, 1 feedback, 2 send log, 3 error reporting, 4
     * feature suggestion; any other index does nothing, because the when has no else branch.
     */
    class ClickRouter(
        private val index: Int,
        private val parameters: CsgTroubleshootingParameters
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            when (index) {
                0 -> parameters.faqClickListener()
                1 -> parameters.feedbackClickListener()
                2 -> parameters.sendLogClickListener()
                3 -> parameters.errorReportingClickListener()
                4 -> parameters.featureSuggestClickListener()
            }
        }
    }

    override fun applyParameters(parameters: CsgTroubleshootingParameters) {
        parameters.intent?.let {
            // A non-null requestCode means launch for a result, and the code is cleared after use:
            // code 7 gives startActivityForResult(intent, 7) and then null. Without a code the
            // intent starts plainly.
            parameters.requestCode.let { requestCode ->
                if (requestCode != null) {
                    startActivityForResult(it, requestCode)
                    parameters.requestCode = null
                } else {
                    startActivity(it)
                }
            }
            // Cleared in both branches, so each intent is launched once.
            parameters.intent = null
        }

        findViewById<CoordinatorLayout>(R.id.troubleshooting_layout).let { layout ->
            parameters.snackbarMessage?.let {
                ArchiverUtils.showSnackbar(layout, it)
                parameters.snackbarMessage = null
            }
        }

        parameters.dialogBuilder?.let {
            // Shown once, then dropped so that a later apply builds no second dialog.
            it.create().show()
            parameters.dialogBuilder = null
        }

        // emailText is lateinit, so this throws if it was never assigned before apply.
        findViewById<TextView>(R.id.email_log_description).text = parameters.emailText

        findViewById<CardView>(R.id.logging_card).visibility = CsgViewUtils.visibleOrGone(parameters.loggingVisible)
        findViewById<CsgSwitch>(R.id.logging_switch).setValueSilently(parameters.loggingEnabled)


        findViewById<CardView>(R.id.send_log_card).visibility = CsgViewUtils.visibleOrGone(parameters.sendLogVisible)
        findViewById<CardView>(R.id.faq_card).visibility = CsgViewUtils.visibleOrGone(parameters.faqVisible)

        findViewById<CardView>(R.id.error_reporting_card).visibility = CsgViewUtils.visibleOrGone(parameters.errorReportingVisible)

        findViewById<CsgSwitch>(R.id.error_reporting_switch).setValueSilently(parameters.errorReportingEnabled)
    }

    override fun createPresenter(): CsgPresenter<CsgTroubleshootingParameters> {
        return CsgTroubleshootingPresenter(this)
    }

    override fun getToolbar(): Toolbar {
        return findViewById(R.id.csg_basic_toolbar)
    }

    override fun setupToolbar() {
        findViewById<Toolbar>(R.id.csg_basic_toolbar).title = getString(com.cellcrypt.nextgen.R.string.troubleshooting)
        findViewById<Toolbar>(R.id.csg_basic_toolbar)
            .setNavigationIcon(R.drawable.ic_csg_back_arrow)
        // The back arrow closes the screen.
        findViewById<Toolbar>(R.id.csg_basic_toolbar).setNavigationOnClickListener {
            finish()
        }
    }

    override fun bindListeners(parameters: CsgTroubleshootingParameters) {
        findViewById<CardView>(R.id.faq_card).setOnClickListener(ClickRouter(0, parameters))
        findViewById<CardView>(R.id.feedback_card).setOnClickListener(ClickRouter(1, parameters))
        // The logging switch uses its own setListener rather than a ClickRouter, unlike the error
        // reporting switch below, which takes index 3.
        findViewById<CsgSwitch>(R.id.logging_switch).setListener {
            parameters.loggingClickListener()
        }
        findViewById<CardView>(R.id.send_log_card).setOnClickListener(ClickRouter(2, parameters))
        findViewById<CsgSwitch>(R.id.error_reporting_switch).setOnClickListener(
            ClickRouter(
                3,
                parameters
            )
        )
        findViewById<CardView>(R.id.feature_card).setOnClickListener(ClickRouter(4, parameters))

    }

    override fun getLayoutId(): Int {
        return com.cellcrypt.nextgen.R.layout.csg_troubleshooting_settings
    }

}
