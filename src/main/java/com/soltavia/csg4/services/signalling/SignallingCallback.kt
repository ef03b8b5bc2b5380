package com.soltavia.csg4.services.signalling

/**
 * Declares no members; SignallingImpl holds it as a nullable callback.
 */
interface SignallingCallback {
}
