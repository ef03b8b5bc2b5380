package com.prireto.sc3.commons

/** Whether the proximity sensor sees something close (the ear during a call) or not. */
enum class ProximityType {
    NEAR,
    FAR
}
