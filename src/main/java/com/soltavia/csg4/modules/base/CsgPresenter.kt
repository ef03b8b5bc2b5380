package com.soltavia.csg4.modules.base

import android.content.Intent

/**
 * Holds a screen's parameters and acts on its events.
 */
abstract class CsgPresenter<P : CsgParameters<P>> {
    abstract val parameters: P

    open fun addObserver(observer: CsgObserver) {
        parameters.addObserver(observer)
    }

    open fun onResume() {}

    open fun onDestroy() {}

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
