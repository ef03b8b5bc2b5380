/*
 * Profile screen state: display values set by the presenter, plus tap callbacks that the activity
 * binds to its views.
 */
package com.soltavia.csg4.modules.settings.my_profile

import com.soltavia.csg4.modules.base.CsgParameters

class CsgMyProfileParameters : CsgParameters<CsgMyProfileParameters>() {

    var imageUrl: String? = null
    /**
     * Raw image bytes, passed with imageUrl to the encrypted image loader.
     */
    var imageData: ByteArray? = null
    lateinit var name: String
    lateinit var aliases: String
    var fingerprint: String? = null
    lateinit var status: String
    lateinit var editNameClickListener: () -> Unit
    lateinit var editStatusClickListener: () -> Unit
    lateinit var fingerprintClickListener: () -> Unit
    lateinit var pictureClickListener: () -> Unit
}
