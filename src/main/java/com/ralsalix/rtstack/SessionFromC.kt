/*
 * Wraps a native session pointer as a Session, forwarding each method to the matching
 * rtstack_session function with _self and converting byte arrays through BinaryUtils.init.
 * retain_flag decides whether the constructor adds a native reference or adopts the caller's, and
 * finalize drops that reference when the object is collected.
 */
package com.ralsalix.rtstack

class SessionFromC(ptr: Long, retain_flag: Boolean): Session() {
	companion object {}
	
	var _self: Long;
	
	init {
		_self = if (retain_flag) CSide.rtstack_session_retain(ptr) else ptr;
	}
	
	/**
	 * Returns a separately retained pointer for the caller to own; _self keeps its own reference.
	 */
	fun _retain(): Long {
		return CSide.rtstack_session_retain(_self);
	}
	
	// ------------------------------------------------------------------------------------------
	
	override fun _lock(): SessionFromC {
		// Already backed by a native object, so no subclass is built.
		return this;
	}
	
	// ------------------------------------------------------------------------------------------
	
	override fun finalize() {
		CSide.rtstack_session_destruct(_lock()._self);
	}
	
	override fun destroy() {
		CSide.rtstack_session_destroy(_lock()._self);
	}
	
	override fun connect() {
		CSide.rtstack_session_connect(_lock()._self);
	}
	
	override fun end() {
		CSide.rtstack_session_end(_lock()._self);
	}
	
	override fun sendControlData(type: Byte, rtdata: ByteArray) {
		CSide.rtstack_session_send_control_data(_lock()._self, type, BinaryUtils.init(rtdata));
	}
	
	override fun sendStreamData(rtdata: ByteArray) {
		CSide.rtstack_session_send_stream_data(_lock()._self, BinaryUtils.init(rtdata));
	}
	
	override fun recvRawData(rtdata: ByteArray) {
		CSide.rtstack_session_recv_raw_data(_lock()._self, BinaryUtils.init(rtdata));
	}
	
	override fun tick() {
		CSide.rtstack_session_tick(_lock()._self);
	}
	
	override fun setRxKeepAliveTimeout(timeout_ms: Int) {
		CSide.rtstack_session_set_rx_keep_alive_timeout(_lock()._self, timeout_ms);
	}
	
	override fun getAverageJitterInMs(): Int {
		return CSide.rtstack_session_get_average_jitter_in_ms(_lock()._self);
	}
}
