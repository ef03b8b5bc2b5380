/*
 * Returns hard-coded build details: version "3.139.3", the LEGACY flavor and a fixed package name;
 * the class is open so subclasses can override them.
 */
package com.soltavia.csg4.services.app_details

open class CsgAppDetailsImpl : CsgAppDetails {
    override fun getVersionName(): String {
        return "3.139.3"
    }

    override fun getFlavor(): FlavorType? {
        return FlavorType.LEGACY
    }

    override fun getPackageName(): String {
        return "com.cellcrypt.nextgen"
    }
}
