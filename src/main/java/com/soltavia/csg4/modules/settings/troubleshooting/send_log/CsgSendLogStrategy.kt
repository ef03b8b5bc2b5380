/*
 * The three send paths, one per option in the send bottom sheet.
 */
package com.soltavia.csg4.modules.settings.troubleshooting.send_log

enum class CsgSendLogStrategy {
  EMAIL,
  CONTACT,
  SUPPORT
}
