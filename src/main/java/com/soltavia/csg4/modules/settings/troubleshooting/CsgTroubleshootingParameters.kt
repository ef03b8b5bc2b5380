/*
 * Holds the troubleshooting screen's display state and the callbacks the activity invokes. Every
 * visibility and switch flag starts false, which hides cards and leaves switches off until they
 * are set.
 */
package com.soltavia.csg4.modules.settings.troubleshooting

import com.soltavia.csg4.modules.base.CsgParameters

class CsgTroubleshootingParameters : CsgParameters<CsgTroubleshootingParameters>() {

    lateinit var emailText: String

    var errorReportingEnabled: Boolean = false

    /**
     * Each callback must be set before its card or switch is tapped, or Kotlin throws on access.
     */
    lateinit var faqClickListener: () -> Unit
    lateinit var feedbackClickListener: () -> Unit
    lateinit var loggingClickListener: () -> Unit
    lateinit var sendLogClickListener: () -> Unit
    lateinit var errorReportingClickListener: () -> Unit
    lateinit var featureSuggestClickListener: () -> Unit
    var loggingEnabled: Boolean = false
    var loggingVisible: Boolean = false
    var sendLogVisible: Boolean = false
    var faqVisible: Boolean = false


    var errorReportingVisible: Boolean = false


}
