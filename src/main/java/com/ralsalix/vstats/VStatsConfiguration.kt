/*
 * Bridges a configuration object between Kotlin and native code in both directions. create() wraps
 * a configuration built natively, while a Kotlin subclass gets a native counterpart from _lock(),
 * whose vtable entries call back into the companion's _impl functions. Each _impl function looks
 * up the Kotlin object by its handle, wraps the incoming native pointers, calls the abstract
 * method and returns a retained native pointer. _weakSelf lets repeated _lock() calls reuse one
 * native counterpart while it lives, and finalize releases that weak pointer.
 */
package com.ralsalix.vstats

abstract class VStatsConfiguration {

  companion object {

    @JvmStatic
    fun create(): VStatsConfiguration = 
    VStatsConfigurationFromC(
      CSide.vstats_vstatsconfiguration_create(),
      false)
    
    // Native handles of the vtable entries used when this class is subclassed on the Kotlin side
    var _vtable_destruct: Long = CSide.prepare(VStatsConfiguration::class.java, "_vtable_destruct_impl", "(JJ)V")
    var _vtable_setThreadRunner: Long = CSide.prepare(VStatsConfiguration::class.java, "_vtable_setThreadRunner_impl", "(JJJ)J")
    var _vtable_setUiQueue: Long = CSide.prepare(VStatsConfiguration::class.java, "_vtable_setUiQueue_impl", "(JJJ)J")
    var _vtable_getThreadRunner: Long = CSide.prepare(VStatsConfiguration::class.java, "_vtable_getThreadRunner_impl", "(JJ)J")
    var _vtable_getUiQueue: Long = CSide.prepare(VStatsConfiguration::class.java, "_vtable_getUiQueue_impl", "(JJ)J")
    
    @JvmStatic
    fun _vtable_destruct_impl(ref: Long, extra: Long ) {
      // Releases the handle that _lock() passed to the subclass call, dropping the native side's
      // hold on this Kotlin object.
      CSide.unref(ref)
    }
    
    @JvmStatic
    fun _vtable_setThreadRunner_impl(ref: Long, extra: Long ,_runnerPtr : Long) :Long{
      val _self_ref = CSide.getref(ref) as VStatsConfiguration
      
      // With true, the wrapper takes its own reference, so the pointer the native caller passed in
      // stays valid for that caller.
      val _runner = ThreadRunnerFromC(
        _runnerPtr,
        true)
      
      // _lock() turns any implementation into a native-backed wrapper, and _retain() adds the
      // reference handed back to the native caller. The other three _impl functions return their
      // results the same way.
      return _self_ref.setThreadRunner(_runner)
      ._lock()
      ._retain()
    }
    
    @JvmStatic
    fun _vtable_setUiQueue_impl(ref: Long, extra: Long ,_queuePtr : Long) :Long{
      val _self_ref = CSide.getref(ref) as VStatsConfiguration
      
      val _queue = AsyncQueueFromC(
        _queuePtr,
        true)
      
      return _self_ref.setUiQueue(_queue)
      ._lock()
      ._retain()
    }
    
    @JvmStatic
    fun _vtable_getThreadRunner_impl(ref: Long, extra: Long) :Long{
      val _self_ref = CSide.getref(ref) as VStatsConfiguration
      
      return _self_ref.getThreadRunner()
      ._lock()
      ._retain()
    }
    
    @JvmStatic
    fun _vtable_getUiQueue_impl(ref: Long, extra: Long) :Long{
      val _self_ref = CSide.getref(ref) as VStatsConfiguration
      
      return _self_ref.getUiQueue()
      ._lock()
      ._retain()
    }
    
    
    
  }

  /**
   * Zero means no native counterpart has been made yet. A weak pointer lets this Kotlin object
   * find its counterpart without keeping it alive.
   */
  var _weakSelf: Long = 0

  // Returns the native object for this instance, creating a native subclass on first use
  open fun _lock(): VStatsConfigurationFromC {
    val _maybe = CSide.vstats_vstatsconfiguration_weak_lock(_weakSelf)
    // A zero result means no counterpart exists or it has been destroyed, so a new native subclass
    // is built around a handle to this object.
    if(_maybe == 0L) {
      // The vtable handles go in the order destruct, getUiQueue, getThreadRunner, setUiQueue,
      // setThreadRunner. This order must match the native subclass parameters, not the order the
      // members are declared here.
      val _self = 
      CSide.vstats_vstatsconfiguration_subclass(
        CSide.ref(this),
        _vtable_destruct,
        _vtable_getUiQueue,
        _vtable_getThreadRunner,
        _vtable_setUiQueue,
        _vtable_setThreadRunner)
      _weakSelf = CSide.vstats_vstatsconfiguration_weak_ptr(_self)
      // Both branches retain, so each returned wrapper owns a reference that its own finalize
      // releases.
      return VStatsConfigurationFromC(_self, true)
    } else {
      return VStatsConfigurationFromC(_maybe, true)
    }
  }

  abstract fun setThreadRunner( runner : ThreadRunner) : VStatsConfiguration
  abstract fun setUiQueue( queue : AsyncQueue) : VStatsConfiguration
  abstract fun getThreadRunner() : ThreadRunner
  abstract fun getUiQueue() : AsyncQueue

  
  open fun finalize() {
    CSide.vstats_vstatsconfiguration_weak_destruct(_weakSelf)
  }
  
}
