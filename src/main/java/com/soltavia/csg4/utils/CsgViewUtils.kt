package com.soltavia.csg4.utils

import android.view.View

object CsgViewUtils {
    /** The visibility of a view shown when [visible], otherwise taking no room. */
    @JvmStatic
    fun visibleOrGone(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE
}
