/*
 * Wraps a native observer pointer as a SessionObserver, forwarding each callback to the matching
 * rtstack_sessionobserver function with _self. Byte arrays go through BinaryUtils.init and enums
 * are sent as their ordinal, the inverse of the index lookup in SessionObserver's entry points, so
 * enum order must match on both sides.
 */
package com.ralsalix.rtstack

class SessionObserverFromC(ptr: Long, retain_flag: Boolean): SessionObserver() {
	companion object {}
	
	var _self: Long;
	
	init {
		// true adds a native reference; false adopts the one the caller already owns.
		_self = if (retain_flag) CSide.rtstack_sessionobserver_retain(ptr) else ptr;
	}
	
	fun _retain(): Long {
		return CSide.rtstack_sessionobserver_retain(_self);
	}
	
	// ------------------------------------------------------------------------------------------
	
	override fun _lock(): SessionObserverFromC {
		return this;
	}
	
	// ------------------------------------------------------------------------------------------
	
	override fun finalize() {
		CSide.rtstack_sessionobserver_destruct(_lock()._self);
	}
	
	override fun onTxData(rtdata: ByteArray): Boolean {
		return CSide.rtstack_sessionobserver_on_tx_data(_lock()._self, BinaryUtils.init(rtdata));
	}
	
	override fun onStreamData(stream: Int, rtdata: ByteArray) {
		CSide.rtstack_sessionobserver_on_stream_data(_lock()._self, stream, BinaryUtils.init(rtdata));
	}
	
	override fun onControlData(stream: Int, type: Byte, rtdata: ByteArray) {
		CSide.rtstack_sessionobserver_on_control_data(_lock()._self, stream, type, BinaryUtils.init(rtdata));
	}
	
	override fun onError(error: Error) {
		CSide.rtstack_sessionobserver_on_error(_lock()._self, error.ordinal);
	}
	
	override fun onStateChanged(state: SessionState) {
		CSide.rtstack_sessionobserver_on_state_changed(_lock()._self, state.ordinal);
	}
	
}
