/*
 * Wraps a native task handle. run and waitMicros forward _self to CSide, and finalize releases the
 * handle through _lock, which returns this.
 */
package com.ralsalix.vstats

class AsyncTaskFromC: AsyncTask {
  companion object {
  }

  var _self: Long

  constructor(handle: Long, retain: Boolean) {
    _self = if (retain) CSide.vstats_async_task_retain(handle) else handle
  }

  fun _retain() = CSide.vstats_async_task_retain(_self)

  override fun finalize() {
    CSide.vstats_async_task_destruct(_lock()._self)
  }

  override fun run() {
    CSide.vstats_async_task_run(_lock()._self)
  }

  override fun waitMicros(): Long {
    return CSide.vstats_async_task_wait_micros(_lock()._self)
  }

  override fun _lock(): AsyncTaskFromC {
    return this
  }
}
