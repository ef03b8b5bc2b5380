/*
 * Fades a view in while sliding it back to its laid-out position, or fades it out while sliding it
 * 100 pixels down, over duration milliseconds.
 */
package com.soltavia.csg4.utils.view.animation

import android.view.View
import android.view.ViewPropertyAnimator

/**
 * Slide animation.
 */
class CsgSlideUpVisibilityAnimation(@JvmField val duration: Long): CsgVisibilityAnimation {

    override fun show(view: View): ViewPropertyAnimator {
        val animator = view.animate()
        animator.setDuration(duration)
        animator.alpha(1.0f)
        animator.translationY(0f)

        return animator
    }

    override fun hide(view: View): ViewPropertyAnimator {
        val animator = view.animate()
        animator.setDuration(duration)
        animator.alpha(0.0f)
        // Positive Y is downward, so show, which sets translationY 0, slides a hidden view back
        // up.
        animator.translationY(100f)

        return animator
    }
}
