/*
 * A panel offering camera, gallery and file attachment choices, which starts hidden and is shown
 * or hidden through an animation. Picking a choice reports its type to onSelectListener and then
 * hides the panel. Tapping the panel itself only calls onCloseListener.
 */
package com.soltavia.csg4.modules.messaging

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.soltavia.csg4.utils.CsgViewUtils
import com.soltavia.csg4.utils.view.animation.CsgSlideUpVisibilityAnimation
import com.soltavia.csg4.utils.view.animation.CsgVisibilityAnimation
import com.prireto.sc3.R

class CsgAttachmentSelectorView(
        context: Context,
        attrs: AttributeSet): LinearLayout(context, attrs) {

    /**
     * Lazy so that the lookups run on first use, which init reaches only after inflating the
     * layout.
     */
    private val viewsByType by lazy {
        mapOf<AttachmentSelectType, View>(
                AttachmentSelectType.CAMERA to findViewById(R.id.camera),
                AttachmentSelectType.GALLERY to findViewById(R.id.gallery),
                AttachmentSelectType.FILES to findViewById(R.id.files)
        )
    }

    var onCloseListener: () -> Unit = { }

    var onSelectListener: (AttachmentSelectType) -> Unit = { }

    var visibilityAnimation: CsgVisibilityAnimation = CsgSlideUpVisibilityAnimation(100)

    init {
        View.inflate(context, com.cellcrypt.nextgen.R.layout.attachment_selector, this)

        // Starts gone and transparent, so the first toggleVisibility call shows it through the
        // animation.
        visibility = View.GONE
        alpha = 0f

        setOnClickListener { onCloseListener() }
        setupOnSelect(viewsByType)
    }

    private fun setupOnSelect(viewsByType: Map<AttachmentSelectType, View>) {
        for ((type, view) in viewsByType) {
            view.setOnClickListener {
                onSelectListener(type)
                toggleVisibility()
            }
        }
    }

    fun toggleVisibility() {
        if (visibility == View.VISIBLE) {
            // GONE is applied only after the hide animation ends, and VISIBLE before the show
            // animation starts, so both animations run on screen.
            visibilityAnimation.hide(this).withEndAction { visibility = View.GONE }
        } else {
            visibilityAnimation.show(this).withStartAction { visibility = View.VISIBLE }
        }
    }

    fun setItemVisibility(type: AttachmentSelectType, visible: Boolean) {
        viewsByType[type]?.apply {
            setVisibility(CsgViewUtils.visibleOrGone(visible))
        }
    }
}
