package com.prireto.sc3.identifiers

/**
 * A user or group id as the server hands it out.
 */
open class Uid(val value: String) {
    override fun toString() = value
    override fun equals(other: Any?) = other is Uid && other.javaClass == javaClass && other.value == value
    override fun hashCode() = value.hashCode()
}

/** The id of a person. */
class ContactUid(value: String) : Uid(value)

/** The id of a group. */
class GroupUid(value: String) : Uid(value)
