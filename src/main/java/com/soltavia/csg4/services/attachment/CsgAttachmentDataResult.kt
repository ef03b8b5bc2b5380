package com.soltavia.csg4.services.attachment

/**
 * An encrypted file and the base64 key material that decrypts it.
 */
class CsgAttachmentDataResult(val path: String, val keyMaterial: String)
