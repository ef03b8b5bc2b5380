package com.soltavia.csg4.services.support

/**
 * The contact that receives logs sent to support.
 */
data class CsgSupportContact(val uid: String?, val name: String?)
