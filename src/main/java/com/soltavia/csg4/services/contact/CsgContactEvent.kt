/*
 * Changes to a stored contact that listeners can be told of.
 */
package com.soltavia.csg4.services.contact

enum class CsgContactEvent {
    CONTACT_CREATED,
    CONTACT_UPDATED,
    CONTACT_DELETED
}
