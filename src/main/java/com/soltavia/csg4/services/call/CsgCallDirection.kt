/*
 * Whether the local user placed the call or received it.
 */
package com.soltavia.csg4.services.call

enum class CsgCallDirection {
    INCOMING,
    OUTGOING
}
