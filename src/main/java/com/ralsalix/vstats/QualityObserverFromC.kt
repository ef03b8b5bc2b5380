/*
 * Wraps a native observer handle as a QualityObserver and forwards onChange as the enum's ordinal,
 * so the native side must number qualities in the same order as CallQuality's constants.
 */
package com.ralsalix.vstats

class QualityObserverFromC(ptr: Long, retain: Boolean) : QualityObserver() {

      fun _retain() : Long {
        return CSide.vstats_qualityobserver_retain(_self)
      }

      override fun _lock() : QualityObserverFromC {
        return this
      }

      override fun onChange(mos: CallQuality): Unit {
        CSide.vstats_qualityobserver_on_change(_lock()._self, mos.ordinal)
      }

  var _self : Long = 0

  init {
      if (retain) {
          _self = CSide.vstats_qualityobserver_retain(ptr)
      } else {
          _self = ptr
      }
  }

  @Throws(Throwable::class)
  override fun finalize() {
      CSide.vstats_qualityobserver_destruct(_lock()._self)
  }

  public companion object {

  }

}
