package com.soltavia.csg4.services.app_details

/**
 * What the app knows about its own build.
 */
interface CsgAppDetails {
    fun getVersionName(): String
    fun getFlavor(): FlavorType?
    fun getPackageName(): String
}
