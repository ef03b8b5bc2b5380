package com.soltavia.csg4.modules.base

import android.app.AlertDialog
import android.content.Intent
import android.widget.Toast

/**
 * State a presenter hands to its screen. The intent, messages and dialog are one-shot: the screen
 * acts on them and sets them back to null.
 */
abstract class CsgParameters<P : CsgParameters<P>> {
    var intent: Intent? = null
    var requestCode: Int? = null
    var snackbarMessage: String? = null
    var toastMessage: String? = null
    var toastDuration: Int = Toast.LENGTH_SHORT
    var dialogBuilder: AlertDialog.Builder? = null

    protected var observer: CsgObserver? = null

    fun addObserver(observer: CsgObserver) {
        this.observer = observer
    }

    open fun notifyObservers() {
        observer?.onParametersChanged(this)
    }
}
