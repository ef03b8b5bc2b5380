/*
 * Holds the send-log form's category and description plus a sentEvent that the activity observes
 * to reset the form.
 */
package com.soltavia.csg4.modules.settings.troubleshooting.send_log

import com.soltavia.csg4.modules.base.CsgParameters
import com.hadilq.liveevent.LiveEvent

class CsgSendLogParameters : CsgParameters<CsgSendLogParameters>() {
  val sentEvent: LiveEvent<Unit> = LiveEvent()
  var description = ""
  var category = ""
}
