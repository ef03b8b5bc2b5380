package com.soltavia.csg4.services.app_details

open class CsgAppDetailsImpl : CsgAppDetails {
    open fun getVersionName(): String {
        // This must parse as a CsgAppVersion, or the update check returns CheckFailed.
        return "3.139.3"
    }

    open fun getFlavor(): FlavorType? {
        return FlavorType.LEGACY
    }

    open fun getPackageName(): String {
        return "com.cellcrypt.nextgen"
    }
}
