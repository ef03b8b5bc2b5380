/*
 * Lets a Kotlin task be run and asked for its wait from native code. The companion registers a
 * destructor and the run and waitMicros callbacks once. When the weak pointer no longer resolves,
 * _lock builds a native subclass bound to this object. Native calls then reach the _impl methods,
 * which look the object up by handle and dispatch to it. finalize frees the weak pointer.
 */
package com.ralsalix.vstats

abstract class AsyncTask {
  companion object {
 /* static vtable */

    var _vtable_destruct: Long = CSide.prepare(AsyncTask::class.java, "_vtable_destruct_impl", "(JJ)V")

    var _vtable_run: Long = CSide.prepare(AsyncTask::class.java, "_vtable_run_impl", "(JJ)V")

    var _vtable_waitMicros: Long = CSide.prepare(AsyncTask::class.java, "_vtable_waitMicros_impl", "(JJ)J")

    @JvmStatic
    fun _vtable_destruct_impl(handle: Long, token: Long) {
      // Drops the reference that _lock took with CSide.ref when it built the subclass.
      CSide.unref(handle)
    }

    @JvmStatic
    fun _vtable_run_impl(handle: Long, token: Long) {
      (CSide.getref(handle) as AsyncTask).run()
    }

    @JvmStatic
    fun _vtable_waitMicros_impl(handle: Long, token: Long): Long {
      return (CSide.getref(handle) as AsyncTask).waitMicros()
    }
  }

  var _weakSelf: Long = 0

  // Returns a native handle for this object, creating a native subclass bound to it when none is alive.
  open fun _lock(): AsyncTaskFromC {
    val existing: Long = CSide.vstats_async_task_weak_lock(_weakSelf);
    if (existing == 0L) {
      val subclass: Long = CSide.vstats_async_task_subclass(CSide.ref(this), _vtable_destruct, _vtable_run, _vtable_waitMicros)
      _weakSelf = CSide.vstats_async_task_weak_ptr(subclass)
      return AsyncTaskFromC(subclass, true)
    }
    return AsyncTaskFromC(existing, true)
  }

  abstract fun run()

  abstract fun waitMicros(): Long

  open fun finalize() {
    CSide.vstats_async_task_weak_destruct(_weakSelf)
  }
}
