/*
 * Animates a view in or out and returns its ViewPropertyAnimator so callers can extend it.
 */
package com.soltavia.csg4.utils.view.animation

import android.view.View
import android.view.ViewPropertyAnimator

/**
 * Visibility animation.
 */
interface CsgVisibilityAnimation {
    fun show(view: View): ViewPropertyAnimator
    fun hide(view: View): ViewPropertyAnimator
}
