/*
 * Provides call security info whose title, avatar and placeholder start null and can be set later,
 * plus a fixed call background color.
 */
package com.soltavia.csg4.services.call

import android.content.Context
import android.graphics.drawable.Drawable
import com.cellcrypt.nextgen.R
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgDefaultSecurityInfo(private val contactUid: String?) :
    CsgSecurityInfo,
    KoinComponent {

    private val context: Context by inject()

    private var displayName: String? = null

    override var title: String? = null

    override var avatar: Drawable? = null

    override var placeholder: Drawable? = null

    /**
     * This is read once at construction, so Koin must already provide a Context by then.
     */
    override val backgroundColor: Int =
        context.resources.getColor(R.color.call_background_color, null)

}
