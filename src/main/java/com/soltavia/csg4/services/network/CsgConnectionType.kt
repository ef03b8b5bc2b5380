/*
 * Connection kinds; createTrustManager looks up a pinned key under each lowercased name.
 */
package com.soltavia.csg4.services.network

enum class CsgConnectionType {
    API,
    SWITCH,
    VAULT
}
