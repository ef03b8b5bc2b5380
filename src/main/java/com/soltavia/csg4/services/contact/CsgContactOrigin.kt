package com.soltavia.csg4.services.contact

/**
 * How a contact came to be stored.
 */
enum class CsgContactOrigin {
    LOCAL_CREATION,
    CONTACT_REQUEST
}
