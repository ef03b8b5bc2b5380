/*
 * Lets the user file a log report with a category and description and send it by email, to a
 * chosen contact or to support. The send button opens a bottom sheet, and each option's listener
 * calls dispatchSendStrategy. That method reads the checked radio button and the description into
 * the presenter's parameters, then prepares an intent or calls the presenter's support upload.
 * applyParameters launches the pending intent or shows the pending snackbar, resetting each field,
 * and clears the form whenever sentEvent fires.
 */
package com.soltavia.csg4.modules.settings.troubleshooting.send_log

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.log.CsgExportLogFileCommand
import com.soltavia.csg4.modules.base.CsgActivity
import com.soltavia.csg4.modules.base.CsgPresenter
import com.soltavia.csg4.modules.contact_select.CsgContactSelectActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.prireto.sc3.utils.ArchiverUtils
import kotlinx.android.synthetic.main.csg_send_logs.*

class CsgSendLogActivity : CsgActivity<CsgSendLogParameters>() {

  override fun getLayoutId(): Int {
    return R.layout.csg_send_logs
  }

  override fun setupToolbar() = with(csg_basic_toolbar) {
    title = getString(R.string.send_log)
    setNavigationIcon(R.drawable.ic_arrow_back)
    setNavigationOnClickListener {
      finish()
    }
  }

  override fun getToolbar(): Toolbar =
    csg_basic_toolbar

  override fun createPresenter(): CsgPresenter<CsgSendLogParameters> =
    CsgSendLogPresenter(this)

  // Uses startActivityForResult when a request code is set and plain startActivity otherwise. It
  // then sets the intent, code and message to null so that each acts only once.
  override fun applyParameters(parameters: CsgSendLogParameters) {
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
    csg_send_log_layout.let { coordinatorLayout ->
      parameters.snackbarMessage?.let { message ->
        ArchiverUtils.showSnackbar(coordinatorLayout, message)

        // Reset parameters
        parameters.snackbarMessage = null
      }
    }

    // Clear feature description and reset category
    parameters.sentEvent.observe(this) {
      // Resets the form after a send: the text is emptied and other_radio is checked, which
      // dispatchSendStrategy maps to the other category.
      description_text.text.clear()
      radio_group.check(R.id.other_radio)
    }
  }

  override fun bindListeners(parameters: CsgSendLogParameters) {
    // Send Button
    send_button.setOnClickListener {
      onSendButtonClicked(this)
    }
  }

  // Maps a sheet option to a send strategy: kind 0 is EMAIL, 1 is CONTACT and 2 is SUPPORT. Any
  // other kind does nothing and leaves the dialog open.
  class BottomSheetOptionListener(
    private val kind: Int,
    private val activity: CsgSendLogActivity,
    private val dialog: BottomSheetDialog
  ) : View.OnClickListener {

    override fun onClick(view: View) {
      when (kind) {
        0 -> {
          dispatchSendStrategy(activity, CsgSendLogStrategy.EMAIL)
          dialog.dismiss()
        }
        1 -> {
          dispatchSendStrategy(activity, CsgSendLogStrategy.CONTACT)
          dialog.dismiss()
        }
        2 -> {
          dispatchSendStrategy(activity, CsgSendLogStrategy.SUPPORT)
          dialog.dismiss()
        }
      }
    }
  }

  companion object {
    private fun onSendButtonClicked(activity: CsgSendLogActivity) {
      activity.showSendOptions()
    }

    private fun dispatchSendStrategy(activity: CsgSendLogActivity, strategy: CsgSendLogStrategy) {
      // Force cast
      val presenter = activity.presenter as CsgSendLogPresenter

      // Extract data from view
      val category = when (activity.radio_group.checkedRadioButtonId) {
        // A group with no checked button reports -1, so it falls to the else branch and gives the
        // other category, like any unlisted id.
        R.id.backup_radio -> activity.getString(R.string.backup)
        R.id.call_radio -> activity.getString(R.string.call)
        R.id.contact_radio -> activity.getString(R.string.contact_or_group)
        R.id.media_radio -> activity.getString(R.string.media)
        R.id.message_radio -> activity.getString(R.string.message)
        else -> activity.getString(R.string.other)
      }
      val description = activity.description_text.text?.toString().orEmpty()

      // Update parameters
      with(presenter.parameters) {
        // Category and description are stored before the strategy runs, so each of the three paths
        // sees the current form values.
        this.category = category
        this.description = description
      }

      // Start sending
      when (strategy) {
        CsgSendLogStrategy.EMAIL -> {
          val logUri = CsgExportLogFileCommand().exportLog()
          val source = presenter.emailBody

          presenter.navigationIntents.value.createEmailChooserIntent(
            presenter.context,
            R.string.activity_log_email,
            R.string.activity_log_file,
            R.string.email_log,
            logUri,
            source
          ).let { intent ->
            when (intent) {
              null -> {
                presenter.parameters.snackbarMessage = presenter.context.getString(R.string.no_suitable_app)
              }
              else -> {
                // Request code 1040 is set with the intent, so applyParameters launches it with
                // startActivityForResult.
                presenter.pinLock.value.needsTimeoutCheck = true
                presenter.parameters.intent = intent
                presenter.parameters.requestCode = 1040
              }
            }
          }

          // Update observers
          presenter.parameters.notifyObservers()
        }
        CsgSendLogStrategy.CONTACT -> {
          // The contact picker is started for a result under request code 990, with the extra
          // passed as false.
          val intent = Intent(presenter.context, CsgContactSelectActivity::class.java).apply {
            putExtra("REMOVE_GROUP_FROM_SELECT_LIST", false)
          }
          presenter.parameters.apply {
            this.intent = intent
            this.requestCode = 990
          }
          presenter.parameters.notifyObservers()

        }
        CsgSendLogStrategy.SUPPORT -> {
          // No notifyObservers call here; any update is left to the presenter.
          presenter.sendLogsToSupport()
        }
      }
    }
  }

  private fun showSendOptions() {
    val dialog = BottomSheetDialog(this, 0)
    dialog.setContentView(R.layout.log_by_selector)
    // Each of the three options gets its own listener with its kind number. Because findViewById
    // is forced non-null, the layout must contain the email, contact and support_contact views or
    // this throws.
    dialog.findViewById<TextView>(R.id.email)!!.setOnClickListener(
      BottomSheetOptionListener(
        0,
        this,
        dialog
      )
    )
    dialog.findViewById<TextView>(R.id.contact)!!.setOnClickListener(
      BottomSheetOptionListener(
        1,
        this,
        dialog
      )
    )
    dialog.findViewById<TextView>(R.id.support_contact)!!.setOnClickListener(
      BottomSheetOptionListener(
        2,
        this,
        dialog
      )
    )
    dialog.show()
  }
}
