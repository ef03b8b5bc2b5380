package com.soltavia.csg4.services.attachment

/**
 * An encrypted file and the key material that decrypts it.
 */
class CsgAttachmentDataResult(val path: String, val keyMaterial: ByteArray)
