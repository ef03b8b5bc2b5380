package com.soltavia.csg4.modules.settings.troubleshooting.feature_suggest

import com.soltavia.csg4.modules.base.CsgParameters

/**
 * notifyObservers does nothing until an observer has been added.
 */
class CsgFeatureSuggestParameters : CsgParameters<CsgFeatureSuggestParameters>() {
  var screenTitle = ""
  var clearDescription = false
  /**
   * Must be assigned before bindListeners wires the send button. The presenter sets it in its init
   * block.
   */
  lateinit var sendClickListener: (String) -> Unit
}
