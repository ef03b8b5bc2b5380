/*
 * Bridges a Kotlin session implementation and a native session object in both directions. The
 * companion registers each static _impl entry point with CSide.prepare once, when the class loads.
 * _lock passes those handles to rtstack_session_subclass, so native calls reach the entry points,
 * which resolve the ref handle and call the abstract method. _lock keeps only a weak native
 * pointer in _weakSelf, and finalize releases it, while create wraps a natively created session as
 * SessionFromC.
 */
package com.ralsalix.rtstack

abstract class Session {
	companion object {
		@JvmStatic
		fun create(ptr: Long, observer: SessionObserver): Session {
			// The observer is locked first so native code receives its native counterpart; the
			// returned session pointer is adopted without an extra retain.
			return SessionFromC(CSide.rtstack_session_create(ptr, observer._lock()._self), false)
		}
		
		// ------------------------------------------------------------------------------------------
		
		var _vtable_destruct: Long;
		var _vtable_destroy: Long;
		var _vtable_connect: Long;
		var _vtable_end: Long;
		var _vtable_sendControlData: Long;
		var _vtable_sendStreamData: Long;
		var _vtable_recvRawData: Long;
		var _vtable_tick: Long;
		var _vtable_setRxKeepAliveTimeout: Long;
		var _vtable_getAverageJitterInMs: Long;
		init {
			_vtable_destruct = CSide.prepare(Session::class.java, "_vtable_destruct_impl", "(JJ)V");
			_vtable_destroy = CSide.prepare(Session::class.java, "_vtable_destroy_impl", "(JJ)V");
			_vtable_connect = CSide.prepare(Session::class.java, "_vtable_connect_impl", "(JJ)V");
			_vtable_end = CSide.prepare(Session::class.java, "_vtable_end_impl", "(JJ)V");
			_vtable_sendControlData = CSide.prepare(Session::class.java, "_vtable_sendControlData_impl", "(JJBJ)V");
			_vtable_sendStreamData = CSide.prepare(Session::class.java, "_vtable_sendStreamData_impl", "(JJJ)V");
			_vtable_recvRawData = CSide.prepare(Session::class.java, "_vtable_recvRawData_impl", "(JJJ)V");
			_vtable_tick = CSide.prepare(Session::class.java, "_vtable_tick_impl", "(JJ)V");
			_vtable_setRxKeepAliveTimeout = CSide.prepare(Session::class.java, "_vtable_setRxKeepAliveTimeout_impl", "(JJI)V");
			_vtable_getAverageJitterInMs = CSide.prepare(Session::class.java, "_vtable_getAverageJitterInMs_impl", "(JJ)I");
		}
		
		// Static entry points called from native code through the vtable entries prepared above.
		@JvmStatic
		fun _vtable_destruct_impl(ptr: Long, unused: Long) {
			// Releases the ref handle that _lock took with CSide.ref.
			CSide.unref(ptr);
		}
		
		@JvmStatic
		fun _vtable_destroy_impl(ptr: Long, unused: Long) {
			// Each forwarding entry point resolves the handle back to a Session and calls the
			// matching abstract method; a handle for another type fails the cast.
			CSide.getref(ptr).let { it as Session }.destroy();
		}
		@JvmStatic
		fun _vtable_connect_impl(ptr: Long, unused: Long) {
			CSide.getref(ptr).let { it as Session }.connect();
		}
		@JvmStatic
		fun _vtable_end_impl(ptr: Long, unused: Long) {
			CSide.getref(ptr).let { it as Session }.end();
		}
		@JvmStatic
		fun _vtable_sendControlData_impl(ptr: Long, unused: Long, type: Byte, rtdata: Long) {
			// Native buffers arrive as handles and are turned into a ByteArray by BinaryUtils.data
			// before the Kotlin method sees them.
			CSide.getref(ptr).let { it as Session }.sendControlData(type, BinaryUtils.data(rtdata, false));
		}
		@JvmStatic
		fun _vtable_sendStreamData_impl(ptr: Long, unused: Long, rtdata: Long) {
			CSide.getref(ptr).let { it as Session }.sendStreamData(BinaryUtils.data(rtdata, false));
		}
		@JvmStatic
		fun _vtable_recvRawData_impl(ptr: Long, unused: Long, rtdata: Long) {
			CSide.getref(ptr).let { it as Session }.recvRawData(BinaryUtils.data(rtdata, false));
		}
		@JvmStatic
		fun _vtable_tick_impl(ptr: Long, unused: Long) {
			CSide.getref(ptr).let { it as Session }.tick();
		}
		@JvmStatic
		fun _vtable_setRxKeepAliveTimeout_impl(ptr: Long, unused: Long, timeout_ms: Int) {
			CSide.getref(ptr).let { it as Session }.setRxKeepAliveTimeout(timeout_ms);
		}
		@JvmStatic
		fun _vtable_getAverageJitterInMs_impl(ptr: Long, unused: Long): Int {
			return CSide.getref(ptr).let { it as Session }.getAverageJitterInMs();
		}
	}
	
	// ------------------------------------------------------------------------------------------
	
	open fun finalize() {
		CSide.rtstack_session_weak_destruct(_weakSelf);
	}
	
	open fun _lock(): SessionFromC {
		val obj = CSide.rtstack_session_weak_lock(_weakSelf);
		// A nonzero result means the native subclass made earlier still exists, so it is wrapped
		// again instead of building a second one.
		if (obj != 0L) {
			return SessionFromC(obj, true);
		}
		
		// Otherwise a fresh ref handle for this object is paired with the vtable entries, and the
		// weak pointer stored below lets later calls find the same native object.
		val ref: Long = CSide.ref(this);
		val subclass: Long = CSide.rtstack_session_subclass(ref,
			_vtable_destruct,
			_vtable_destroy,
			_vtable_connect,
			_vtable_end,
			_vtable_sendControlData,
			_vtable_sendStreamData,
			_vtable_recvRawData,
			_vtable_tick,
			_vtable_setRxKeepAliveTimeout,
			_vtable_getAverageJitterInMs);
		_weakSelf = CSide.rtstack_session_weak_ptr(subclass);
		return SessionFromC(subclass, true);
	}
	
	/**
	 * Stays zero until the first _lock call.
	 */
	var _weakSelf: Long = 0;
	
	// ------------------------------------------------------------------------------------------
	
	abstract fun destroy();
	abstract fun connect();
	abstract fun end();
	abstract fun sendControlData(type: Byte, rtdata: ByteArray): Unit;
	abstract fun sendStreamData(rtdata: ByteArray): Unit;
	abstract fun recvRawData(rtdata: ByteArray): Unit;
	abstract fun tick(): Unit;
	abstract fun setRxKeepAliveTimeout(timeout_ms: Int): Unit;
	abstract fun getAverageJitterInMs(): Int;
}
