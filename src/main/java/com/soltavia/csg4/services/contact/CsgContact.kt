package com.soltavia.csg4.services.contact

/**
 * A contact as the screens and services see it, built from its database row by
 * [CsgContactService.toContactSelect].
 */
open class CsgContact {
    var id: Long = 0
    var uid: String = ""
    var aliases: List<String> = emptyList()
    /** The alias shown and addressed: the last e-mail alias, else the first one. */
    var primaryAlias: String = ""
    var firstName: String = ""
    var lastName: String = ""
    var displayName: String = ""
    var profileImageUri: String? = null
    var profileImageHash: String? = null
    var profileImageKeyMaterial: ByteArray? = null
    var publicKey: ByteArray? = null
    var isRegularContact = false
    var isPeerVerified = false
    var isOnline = false
    var isPendingVideoCall = false
    var isExternalContact = false
    var isImportant = false
    var isGroup = false
    var isActive = true
    var restricted = false
    var state: Int = 0
    var contactDirection: String? = null
    var isTwoWay = false
    var canVideoCall = false
}
