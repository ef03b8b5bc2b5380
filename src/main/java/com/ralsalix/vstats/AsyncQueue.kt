/*
 * Holds a weak native pointer that finalize frees, and leaves _lock to subclasses.
 */
package com.ralsalix.vstats

abstract class AsyncQueue {
  companion object {
  }

  var _weakSelf: Long = 0

  abstract fun _lock(): AsyncQueueFromC

  open fun finalize() {
    CSide.vstats_async_queue_weak_destruct(_weakSelf)
  }
}
