package com.soltavia.csg4

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/**
 * A switch whose listener hears the user's changes only; values set from code stay silent.
 */
class CsgSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwitchCompat(context, attrs) {

    private var listener: ((Boolean) -> Unit)? = null
    private var silent = false

    init {
        setOnCheckedChangeListener { _, isChecked -> if (!silent) listener?.invoke(isChecked) }
    }

    fun setListener(listener: (Boolean) -> Unit) {
        this.listener = listener
    }

    fun setValueSilently(value: Boolean) {
        silent = true
        isChecked = value
        silent = false
    }
}
