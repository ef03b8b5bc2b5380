/*
 * Builds a composite input field by inflating a fixed layout into itself, moving any EditText
 * child declared in XML into the layout's card, and showing or hiding an error row and an info
 * icon on request. The error text colour can come from the csgErrorTextColor attribute at
 * construction. After that, callers drive the error and the icon through the setters, each of
 * which looks up its view by id.
 */
package com.soltavia.csg4.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.cellcrypt.nextgen.R
import com.prireto.sc3.R.styleable

/**
 * Text input with error message and an info icon.
 */
class CsgOnboardingTextInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Set only by addView when an EditText child arrives, so it stays null if none does.
     */
    var editText: EditText? = null

    init {
        inflate(context, R.layout.csg_onboarding_input_text_layout, this)

        if (attrs != null) {
            context.obtainStyledAttributes(attrs, styleable.CsgOnboardingTextInputLayout).apply {
                if (hasValue(styleable.CsgOnboardingTextInputLayout_csgErrorTextColor)) {
                    findViewById<TextView>(R.id.error_message)
                        .setTextColor(getColorStateList(styleable.CsgOnboardingTextInputLayout_csgErrorTextColor))
                }

                // The TypedArray must be recycled once read so the framework can reuse it.
                recycle()
            }
        }
    }

    override fun addView(
        child: View,
        index: Int,
        params: ViewGroup.LayoutParams?,
    ) {
        // EditText children go into the card at index 0, with their params copied into FrameLayout
        // params, while all other children get the normal ConstraintLayout handling.
        if (child is EditText) {
            findViewById<CardView>(R.id.input_frame)
                .addView(child, 0, params?.let { FrameLayout.LayoutParams(it) })
            editText = child
        } else {
            super.addView(child, index, params)
        }
    }

    fun setErrorMessage(errorMessage: String?) {
        // A blank string counts as no message, so "  " hides both the text and its frame.
        val errorVisibility = if (errorMessage.isNullOrBlank()) GONE else VISIBLE
        findViewById<TextView>(R.id.error_message).apply {
            text = errorMessage
            visibility = errorVisibility
        }
        findViewById<View>(R.id.error_frame).visibility = errorVisibility
    }

    fun setInfoIconClickListener(listener: () -> Unit) =
        findViewById<ImageView>(R.id.info_icon).setOnClickListener { listener() }

    fun setInfoIconEnabled(isEnabled: Boolean) {
        findViewById<ImageView>(R.id.info_icon).visibility = if (isEnabled) VISIBLE else GONE
    }
}
