/*
 * Parses a version string into three integers and throws FedInvalidVersionFormatException when it
 * has any other shape.
 */
package com.soltavia.csg4.services.app_update

/**
 * A version name of the form major.minor.patch.
 */
class CsgAppVersion(val versionName: String) {
    val major: Int
    val minor: Int
    val patch: Int

    init {
        // " 4.12.0 " gives 4, 12, 0; "4.12" fails the size check, and "4.x.0" fails because "x"
        // maps to null.
        val parts = versionName.trim().split(".").map { it.toIntOrNull() }
        if (parts.size != 3 || parts.any { it == null }) throw FedInvalidVersionFormatException(versionName)
        major = parts[0]!!
        minor = parts[1]!!
        patch = parts[2]!!
    }

    override fun toString() = versionName
}
