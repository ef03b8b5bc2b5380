/*
 * Rows of the settings list, each with an id. A row is either a button that opens an activity
 * class, with a requiresPin flag defaulting to false, or a separator.
 */
package com.soltavia.csg4.services.setting

import android.app.Activity
import kotlin.reflect.KClass

/**
 * A row of the settings list.
 */
sealed class CsgSettingItem(val id: Int) {
    class Button(
        id: Int,
        val labelRes: Int,
        val iconRes: Int,
        val activityClass: KClass<out Activity>,
        val requiresPin: Boolean = false
    ) : CsgSettingItem(id)

    class Separator(id: Int) : CsgSettingItem(id)
}
