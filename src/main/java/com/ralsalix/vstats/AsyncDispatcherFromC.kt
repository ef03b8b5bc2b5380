/*
 * Wraps a native dispatcher handle. run sends the task's native handle, which it gets through the
 * task's _lock, so a Kotlin-only task first gets a native subclass.
 */
package com.ralsalix.vstats

class AsyncDispatcherFromC: AsyncDispatcher {
  companion object {
  }

  var _self: Long

  constructor(handle: Long, retain: Boolean) {
    _self = if (retain) CSide.vstats_async_dispatcher_retain(handle) else handle
  }

  fun _retain() = CSide.vstats_async_dispatcher_retain(_self)

  override fun finalize() {
    CSide.vstats_async_dispatcher_destruct(_lock()._self)
  }

  override fun run(task: AsyncTask) {
    CSide.vstats_async_dispatcher_run(_lock()._self, task._lock()._self)
  }

  override fun _lock(): AsyncDispatcherFromC {
    return this
  }
}
