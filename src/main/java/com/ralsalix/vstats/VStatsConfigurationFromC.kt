/*
 * Wraps a native configuration pointer and owns one reference to it, taken or adopted in the
 * constructor and released in finalize. Each method sends its own pointer and its argument's
 * pointer through _lock()._self. It wraps the returned pointer with retain set to false, taking
 * over the reference that the native call returned.
 */
package com.ralsalix.vstats

class VStatsConfigurationFromC internal constructor(ptr: Long, retain: Boolean): VStatsConfiguration() {

  companion object

  var _self: Long = if (retain) CSide.vstats_vstatsconfiguration_retain(ptr) else ptr

  /**
   * This object is already native-backed, so no subclass is created.
   */
  override fun _lock(): VStatsConfigurationFromC {
    return this
  }

  /**
   * Returns an extra reference that the caller becomes responsible for releasing.
   */
  fun _retain(): Long { return CSide.vstats_vstatsconfiguration_retain(_self) }

  override fun finalize() { 
    CSide.vstats_vstatsconfiguration_destruct((this)._lock()._self)
  }
  
  override fun setThreadRunner( runner : ThreadRunner) : VStatsConfiguration  { 
     return VStatsConfigurationFromC(
      CSide.vstats_vstatsconfiguration_set_thread_runner(
        (this)._lock()._self,
        runner._lock()._self),
      false)
  }
  
  override fun setUiQueue( queue : AsyncQueue) : VStatsConfiguration  { 
     return VStatsConfigurationFromC(
      CSide.vstats_vstatsconfiguration_set_ui_queue(
        (this)._lock()._self,
        queue._lock()._self),
      false)
  }
  
  override fun getThreadRunner() : ThreadRunner  { 
     return ThreadRunnerFromC(
      CSide.vstats_vstatsconfiguration_get_thread_runner(
        (this)._lock()._self),
      false)
  }
  
  override fun getUiQueue() : AsyncQueue  { 
     return AsyncQueueFromC(
      CSide.vstats_vstatsconfiguration_get_ui_queue(
        (this)._lock()._self),
      false)
  }
  
  
}
