package com.soltavia.csg4.services.call

import android.graphics.drawable.Drawable

/**
 * What the call screen shows about a call's security.
 */
interface CsgSecurityInfo {
    val title: String?
    val avatar: Drawable?
    val placeholder: Drawable?
    val backgroundColor: Int
}
