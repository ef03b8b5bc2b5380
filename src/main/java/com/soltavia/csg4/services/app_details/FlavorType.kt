package com.soltavia.csg4.services.app_details

/**
 * The build flavour; only FEDERAL builds offer the update check.
 */
enum class FlavorType(val code: String) {
    FEDERAL("federal"),
    LEGACY("legacy")
}
