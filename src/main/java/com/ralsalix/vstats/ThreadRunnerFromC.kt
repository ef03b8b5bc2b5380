/*
 * Wraps a native thread-runner handle as a ThreadRunner. createThread passes the name as a new
 * native string from initString and passes the task's native handle from the task's own _lock.
 */
package com.ralsalix.vstats

class ThreadRunnerFromC(ptr: Long, retain: Boolean) : ThreadRunner() {

      fun _retain() : Long {
        return CSide.vstats_threadrunner_retain(_self)
      }

      override fun _lock() : ThreadRunnerFromC {
        return this
      }

      override fun createThread(name: String, task: AsyncTask): Boolean {
        return CSide.vstats_threadrunner_create_thread(_lock()._self, StringUtils.initString(name), task._lock()._self)
      }

  var _self : Long = 0

  init {
      if (retain) {
          _self = CSide.vstats_threadrunner_retain(ptr)
      } else {
          _self = ptr
      }
  }

  @Throws(Throwable::class)
  override fun finalize() {
      CSide.vstats_threadrunner_destruct(_lock()._self)
  }

  public companion object {

  }

}
