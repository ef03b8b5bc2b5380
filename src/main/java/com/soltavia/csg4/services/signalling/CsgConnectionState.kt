/*
 * Names five signalling connection states, including the user choosing to be offline.
 */
package com.soltavia.csg4.services.signalling

enum class CsgConnectionState {
  CONNECTED,
  CONNECTING,
  DISCONNECTED,
  NO_INTERNET,
  OFFLINE_BY_USER
}
