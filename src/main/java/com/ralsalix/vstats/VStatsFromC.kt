/*
 * Wraps a native object whose operations finish asynchronously and exposes them as suspend
 * functions. Each call creates a CompletableDeferred and passes a handle to it, along with a
 * prepared callback, to native code, then suspends in await. The matching companion callback looks
 * up the deferred by that handle and completes it with the result or an error message. It frees
 * the handle in a finally block, so each handle is released exactly once per callback.
 */
package com.ralsalix.vstats

import kotlinx.coroutines.CompletableDeferred

class VStatsFromC internal constructor(ptr: Long, retain: Boolean): VStats(null) {

  var _self: Long = if (retain) CSide.vstats_vstats_retain(ptr) else ptr

  override fun _lock(): VStatsFromC {
    return this
  }

  fun _retain(): Long { return CSide.vstats_vstats_retain(_self) }

  override fun finalize() { 
    CSide.vstats_vstats_destruct((this)._lock()._self)
  }
  
  override suspend fun createCallSession(configuration : CallSessionConfiguration) : CallSession {
      val _deferred = CompletableDeferred<CallSession>()
      // The deferred's handle is the callback's context, and only the callback unrefs it.
      CSide.vstats_vstats_create_call_session(
        (this)._lock()._self,
        configuration._lock()._self,
        CSide.ref(_deferred), createCallSession_async_cb)
      // If the callback completed the deferred exceptionally, await rethrows that exception here
      // in the caller.
      return _deferred.await()
      
  }
  
  override suspend fun destroy()  {
      val _deferred = CompletableDeferred<Unit>()
      CSide.vstats_vstats_destroy(
        (this)._lock()._self,
        CSide.ref(_deferred), destroy_async_cb)
      _deferred.await()
      
  }
  
  
  companion object {
    
    var destroy_async_cb: Long = CSide.prepare(VStatsFromC::class.java, "destroy_async_cb_impl", "(JJ)V")
    
    // Called from native code to complete the pending destroy() call
    @JvmStatic
    fun destroy_async_cb_impl( _deferredRef: Long,  _errorPtr: Long) {
      try {
        val _deferred = CSide.getref(_deferredRef) as CompletableDeferred<Unit>
        // A zero error pointer means success. Otherwise the native message becomes the text of an
        // Exception.
        if (_errorPtr == 0L) {
          
          _deferred.complete(Unit)
          
        } else {
          
          _deferred.completeExceptionally(Exception(StringUtils.c_str(_errorPtr, false)))
          
        }
      } finally {
        // Runs even when the cast or the completion throws, so the handle is never leaked.
        CSide.unref(_deferredRef)
      }
    }
    
    var createCallSession_async_cb: Long = CSide.prepare(VStatsFromC::class.java, "createCallSession_async_cb_impl", "(JJJ)V")
    
    // Called from native code to complete the pending createCallSession() call
    @JvmStatic
    fun createCallSession_async_cb_impl( _deferredRef: Long,  _errorPtr: Long,  _resPtr: Long) {
      try {
        val _deferred = CSide.getref(_deferredRef) as CompletableDeferred<CallSession>
        if (_errorPtr == 0L) {
          // With true, the session wrapper retains its own reference to the result pointer.
          val __res = CallSessionFromC(_resPtr, true)
          _deferred.complete(__res)
          
        } else {
          
          _deferred.completeExceptionally(Exception(StringUtils.c_str(_errorPtr, false)))
          
        }
      } finally {
        CSide.unref(_deferredRef)
      }
    }
    
    
  }
  
}
