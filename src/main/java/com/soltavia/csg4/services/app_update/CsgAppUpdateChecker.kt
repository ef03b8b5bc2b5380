/*
 * Decides whether a newer app version exists by fetching the latest version and parsing the
 * installed version name from the injected app details. A missing version on either side yields a
 * failed result; otherwise the two versions are compared field by field.
 */
package com.soltavia.csg4.services.app_update

import com.prireto.sc3.logging.Logger


import com.soltavia.csg4.services.app_details.CsgAppDetails

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Checks if the client app has a newer version available.
 */
internal class CsgAppUpdateChecker : KoinComponent {

    private val appDetails by inject<CsgAppDetails>()

    /**
     * Compares the current app version with the latest available one
     */
    suspend fun checkForUpdate(): CsgAppUpdateCheckResult {
        // A new fetcher is created on every check; this suspends while the latest version is
        // fetched.
        val appVersionFetcher = CsgAppVersionFetcher()
        val lastAppVersion = appVersionFetcher.fetchLastAppVersion()
        val currentAppVersion = getCurrentAppVersion()

        // A null from either source becomes CheckFailed with no exception attached.
        if (lastAppVersion == null || currentAppVersion == null) {
            return CsgAppUpdateCheckResult.CheckFailed()
        }

        // Compare major, then minor, then patch
        val appUpdateRequired = when {
            // Example: latest 3.140.0 against current 3.139.3 has equal majors and minor 140 >
            // 139, so an update is reported; latest 2.9.9 against current 3.0.0 gives false, so an
            // older remote version never triggers an update, and equal versions fall through to
            // patch and give UpToDate.
            lastAppVersion.major != currentAppVersion.major -> lastAppVersion.major > currentAppVersion.major
            lastAppVersion.minor != currentAppVersion.minor -> lastAppVersion.minor > currentAppVersion.minor
            else -> lastAppVersion.patch > currentAppVersion.patch
        }

        return if (appUpdateRequired) {
            CsgAppUpdateCheckResult.UpdateAvailable(
                currentVersion = currentAppVersion,
                lastVersion = lastAppVersion
            )
        } else {
            CsgAppUpdateCheckResult.UpToDate
        }
    }

    fun getCurrentAppVersion(): CsgAppVersion? {
        return try {
            // Parse errors surface as FedInvalidVersionFormatException, which is logged and mapped
            // to null; any other exception propagates to the caller.
            val versionName = appDetails.getVersionName()
            CsgAppVersion(versionName)
        } catch (e: FedInvalidVersionFormatException) {
            Logger.log(javaClass.simpleName, "Invalid current app version format: ${e.versionName}")
            null
        }
    }

}
