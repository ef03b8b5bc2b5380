/*
 * Lets Kotlin code observe a native session: native callbacks reach the static _impl entry points,
 * which resolve the ref handle to the observer and call its abstract handler. The vtable handles
 * are prepared once in the companion's init and passed to rtstack_sessionobserver_subclass by
 * _lock. _lock builds that native subclass only when the weak pointer in _weakSelf no longer
 * resolves. Session.create calls _lock to get the native pointer it hands to the new session.
 */
package com.ralsalix.rtstack

abstract class SessionObserver {
	companion object {
		var _vtable_destruct: Long;
		var _vtable_onTxData: Long;
		var _vtable_onStreamData: Long;
		var _vtable_onControlData: Long;
		var _vtable_onError: Long;
		var _vtable_onStateChanged: Long;
		init {
			_vtable_destruct = CSide.prepare(SessionObserver::class.java, "_vtable_destruct_impl", "(JJ)V");
			// onTxData is the only entry returning a value, descriptor Z, so the handler's Boolean
			// goes back to native code.
			_vtable_onTxData = CSide.prepare(SessionObserver::class.java, "_vtable_onTxData_impl", "(JJJ)Z");
			_vtable_onStreamData = CSide.prepare(SessionObserver::class.java, "_vtable_onStreamData_impl", "(JJIJ)V");
			_vtable_onControlData = CSide.prepare(SessionObserver::class.java, "_vtable_onControlData_impl", "(JJIBJ)V");
			_vtable_onError = CSide.prepare(SessionObserver::class.java, "_vtable_onError_impl", "(JJI)V");
			_vtable_onStateChanged = CSide.prepare(SessionObserver::class.java, "_vtable_onStateChanged_impl", "(JJI)V");
		}
		
		// Static entry points called from native code through the vtable entries prepared above.
		@JvmStatic
		fun _vtable_destruct_impl(ptr: Long, unused: Long) {
			// Releases the ref handle taken by _lock once native code drops the subclass.
			CSide.unref(ptr);
		}
		@JvmStatic
		fun _vtable_onTxData_impl(ptr: Long, unused: Long, rtdata: Long): Boolean {
			return CSide.getref(ptr).let { it as SessionObserver }.onTxData(BinaryUtils.data(rtdata, false));
		}
		@JvmStatic
		fun _vtable_onStreamData_impl(ptr: Long, unused: Long, stream: Int, rtdata: Long) {
			CSide.getref(ptr).let { it as SessionObserver }.onStreamData(stream, BinaryUtils.data(rtdata, false));
		}
		@JvmStatic
		fun _vtable_onControlData_impl(ptr: Long, unused: Long, stream: Int, type: Byte, rtdata: Long) {
			CSide.getref(ptr).let { it as SessionObserver }.onControlData(stream, type, BinaryUtils.data(rtdata, false));
		}
		@JvmStatic
		fun _vtable_onError_impl(ptr: Long, unused: Long, errorCode: Int) {
			// The code indexes Error in declaration order; a value outside 0 until the number of
			// constants throws ArrayIndexOutOfBoundsException.
			CSide.getref(ptr).let { it as SessionObserver }.onError(Error.values()[errorCode]);
		}
		@JvmStatic
		fun _vtable_onStateChanged_impl(ptr: Long, unused: Long, state: Int) {
			// Same ordinal mapping: 2 selects CONNECTED_TO_SERVER, and any value above 4 or below
			// 0 throws.
			CSide.getref(ptr).let { it as SessionObserver }.onStateChanged(SessionState.values()[state]);
		}
	}
	
	// ------------------------------------------------------------------------------------------
	
	open fun finalize() {
		CSide.rtstack_sessionobserver_weak_destruct(_weakSelf);
	}
	
	open fun _lock(): SessionObserverFromC {
		// A live native subclass is wrapped with an extra retain so the wrapper holds its own
		// reference.
		val obj = CSide.rtstack_sessionobserver_weak_lock(_weakSelf);
		if (obj != 0L) {
			return SessionObserverFromC(obj, true);
		}
		
		val ref: Long = CSide.ref(this);
		val subclass: Long = CSide.rtstack_sessionobserver_subclass(ref, _vtable_destruct, _vtable_onTxData, _vtable_onStreamData, _vtable_onControlData, _vtable_onError, _vtable_onStateChanged);
		_weakSelf = CSide.rtstack_sessionobserver_weak_ptr(subclass);
		// The new subclass's reference is already owned, so it is adopted, not retained again.
		return SessionObserverFromC(subclass, false);
	}
	
	var _weakSelf: Long = 0;
	
	// ------------------------------------------------------------------------------------------
	
	abstract fun onTxData(rtdata: ByteArray): Boolean;
	abstract fun onStreamData(stream: Int, rtdata: ByteArray): Unit;
	abstract fun onControlData(stream: Int, type: Byte, rtdata: ByteArray): Unit;
	abstract fun onError(error: Error): Unit;
	abstract fun onStateChanged(state: SessionState): Unit;
}
