/*
 * A RippleView whose ripple is centred and uses RIPPLE_LENGTH (150) as its duration when built
 * with XML attributes; the context-only constructor keeps the library defaults.
 */
package com.soltavia.csg4.components

import android.content.Context
import android.util.AttributeSet

import com.andexert.library.RippleView

class CsgRippleView : RippleView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        configureRipple()
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr,
    ) {
        configureRipple()
    }

    fun configureRipple() {
        setCentered(true)
        setRippleDuration(RIPPLE_LENGTH)
    }

    companion object {
        private const val RIPPLE_LENGTH = 150
    }
}
