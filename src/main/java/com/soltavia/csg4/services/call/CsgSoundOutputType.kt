/*
 * Where a call's sound plays: internal speaker, loudspeaker or Bluetooth.
 */
package com.soltavia.csg4.services.call

enum class CsgSoundOutputType {
    INTERNAL_SPEAKER,
    LOUDSPEAKER,
    BLUETOOTH
}
