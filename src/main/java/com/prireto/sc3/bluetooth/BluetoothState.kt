/*
 * Whether the Bluetooth SCO audio link is currently connected.
 */
package com.prireto.sc3.bluetooth

enum class BluetoothState {
    UNPAIRED,
    PAIRED
}
