/*
 * Wraps a native async queue handle. The constructor flag decides whether it is retained or taken
 * over, and finalize releases it.
 */
package com.ralsalix.vstats

class AsyncQueueFromC: AsyncQueue {
  companion object {
  }

  var _self: Long

  constructor(handle: Long, retain: Boolean) {
    _self = if (retain) CSide.vstats_async_queue_retain(handle) else handle
  }

  fun _retain() = CSide.vstats_async_queue_retain(_self)

  override fun finalize() {
    CSide.vstats_async_queue_destruct(_lock()._self)
  }

  override fun _lock(): AsyncQueueFromC {
    return this
  }
}
