package com.soltavia.csg4.modules.contacts

/**
 * A row of the contacts list, as [com.soltavia.csg4.services.contact.CsgContactLoader] reads it.
 */
class CsgContactItem(
    val id: Long,
    val initialAlias: String,
    val uid: String,
    val name: String,
    val profileImageUri: String?,
    val direction: String,
    val profileImageKeyMaterial: ByteArray?,
    val isFlagged: Boolean,
    val isNormal: Boolean,
    val isEnabled: Boolean
) {
    var isFirstEnabled = false
    var isFirstDisabled = false
}
