package com.soltavia.csg4.utils

/**
 * Hands out the app's string resources.
 */
interface CsgStringProvider {
    fun getString(resourceId: Int): String
}
