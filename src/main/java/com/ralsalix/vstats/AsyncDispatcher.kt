package com.ralsalix.vstats

abstract class AsyncDispatcher {
  companion object {
    @JvmStatic
    fun queue(dispatcher: AsyncDispatcher): AsyncQueue {
      // _lock may create a native subclass bound to a Kotlin dispatcher before asking for its
      // queue.
      return AsyncQueueFromC(CSide.vstats_async_dispatcher_queue(dispatcher._lock()._self), false)
    }

 /* static vtable */

    var _vtable_destruct: Long = CSide.prepare(AsyncDispatcher::class.java, "_vtable_destruct_impl", "(JJ)V")

    /**
     * The third long is the native task handle.
     */
    var _vtable_run: Long = CSide.prepare(AsyncDispatcher::class.java, "_vtable_run_impl", "(JJJ)V")

    @JvmStatic
    fun _vtable_destruct_impl(handle: Long, token: Long) {
      CSide.unref(handle)
    }

    /**
     * The task handle is retained so the wrapper keeps its own reference after the callback
     * returns.
     */
    @JvmStatic
    fun _vtable_run_impl(handle: Long, token: Long, task: Long) {
      (CSide.getref(handle) as AsyncDispatcher).run(AsyncTaskFromC(task, true))
    }
  }

  var _weakSelf: Long = 0

  // Returns a native handle for this object, creating a native subclass bound to it when none is alive.
  open fun _lock(): AsyncDispatcherFromC {
    val existing: Long = CSide.vstats_async_dispatcher_weak_lock(_weakSelf);
    if (existing == 0L) {
      // CSide.ref keeps this dispatcher reachable until native calls _vtable_destruct_impl.
      val subclass: Long = CSide.vstats_async_dispatcher_subclass(CSide.ref(this), _vtable_destruct, _vtable_run)
      _weakSelf = CSide.vstats_async_dispatcher_weak_ptr(subclass)
      // The new subclass's reference is already owned, so it is adopted, not retained again.
      return AsyncDispatcherFromC(subclass, false)
    }
    return AsyncDispatcherFromC(existing, true)
  }

  abstract fun run(task: AsyncTask)

  open fun finalize() {
    CSide.vstats_async_dispatcher_weak_destruct(_weakSelf)
  }
}
