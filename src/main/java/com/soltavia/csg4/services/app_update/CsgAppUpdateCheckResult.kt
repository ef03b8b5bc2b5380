/*
 * Models the three outcomes of an update check: up to date, an available update carrying both
 * versions, or a failure whose cause is optional.
 */
package com.soltavia.csg4.services.app_update

sealed class CsgAppUpdateCheckResult {
    object UpToDate : CsgAppUpdateCheckResult()
    class UpdateAvailable(
        /**
         * Current install version
         */
        val currentVersion: CsgAppVersion,
        /**
         * Latest available version
         */
        val lastVersion: CsgAppVersion
    ) : CsgAppUpdateCheckResult()
    class CheckFailed(val e: Exception? = null) : CsgAppUpdateCheckResult()
}
