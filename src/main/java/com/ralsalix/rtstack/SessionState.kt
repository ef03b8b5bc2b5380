/*
 * Session connection states, exchanged with native code by ordinal position.
 */
package com.ralsalix.rtstack

enum class SessionState {
	DISCONNECTED,
	CONNECTING,
	CONNECTED_TO_SERVER,
	CONNECTED_TO_CLIENT,
	DISCONNECTING,
}
