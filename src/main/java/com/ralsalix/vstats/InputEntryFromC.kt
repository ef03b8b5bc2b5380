/*
 * Wraps a native entry handle so it can be used as an InputEntry. Each getter reads through the
 * handle, and each setter wraps the handle that the native call returns without retaining it
 * again. Finalize releases the wrapper's own reference.
 */
package com.ralsalix.vstats

class InputEntryFromC(ptr: Long, retain: Boolean) : InputEntry() {

    override fun getPacketLoss() : Int {
      return CSide.vstats_inputentry_get_packet_loss(_lock()._self)
    }

    override fun setPacketLoss(packetLoss : Int) : InputEntry {
      return InputEntryFromC(CSide.vstats_inputentry_set_packet_loss(_lock()._self, packetLoss), false)
    }

    override fun getLatency() : Long {
      return CSide.vstats_inputentry_get_latency(_lock()._self)
    }

    override fun setLatency(latency : Long) : InputEntry {
      return InputEntryFromC(CSide.vstats_inputentry_set_latency(_lock()._self, latency), false)
    }

    override fun getJitter() : Long {
      return CSide.vstats_inputentry_get_jitter(_lock()._self)
    }

    override fun setJitter(jitter : Long) : InputEntry {
      return InputEntryFromC(CSide.vstats_inputentry_set_jitter(_lock()._self, jitter), false)
    }

      fun _retain() : Long {
        return CSide.vstats_inputentry_retain(_self)
      }

      /**
       * Already backed by a native handle, so it is its own lock and no native subclass is built.
       */
      override fun _lock() : InputEntryFromC {
        return this
      }

  var _self : Long = 0

  init {
      // retain=true takes an extra reference for a borrowed handle; false adopts a reference the
      // caller already owns.
      if (retain) {
          _self = CSide.vstats_inputentry_retain(ptr)
      } else {
          _self = ptr
      }
  }

  @Throws(Throwable::class)
  override fun finalize() {
      CSide.vstats_inputentry_destruct(_lock()._self)
  }

  public companion object {

  }

}
