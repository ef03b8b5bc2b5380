/*
 * Stages of a group creation: in progress, created, or failed.
 */
package com.soltavia.csg4.services.group

enum class CsgGroupCreationEvent {
    CREATING,
    CREATED,
    FAILED
}
