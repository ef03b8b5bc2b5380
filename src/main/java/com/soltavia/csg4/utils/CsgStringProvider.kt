package com.soltavia.csg4.utils

/**
 * The app's strings by resource id.
 */
interface CsgStringProvider {
    fun getString(resourceId: Int): String
}
