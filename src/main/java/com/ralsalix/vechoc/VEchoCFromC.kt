/*
 * Wraps a native VEchoC handle so it can stand in for a VEchoC; each call forwards _self to CSide,
 * and _lock returns this, so no native subclass is built.
 */
package com.ralsalix.vechoc

class VEchoCFromC: VEchoC {
  companion object {
  }

  var _self: Long

  constructor(handle: Long, retain: Boolean) {
    // A true flag adds a native reference, while false takes over the caller's reference.
    _self = if (retain) CSide.vechoc_vechoc_retain(handle) else handle
  }

  fun _retain() = CSide.vechoc_vechoc_retain(_self)

  override fun createAcousticEchoCanceller(sampleRate: Int, sampleCount: Int, channels: Int, streamDelayCount: Int, aggressiveness: Aggressiveness, highPassFilter: Boolean): AcousticEchoCanceller = AcousticEchoCancellerFromC(CSide.vechoc_vechoc_create_acoustic_echo_canceller(_lock()._self, sampleRate, sampleCount, channels, streamDelayCount, aggressiveness.ordinal, highPassFilter), false)

  override fun destroy() {
    CSide.vechoc_vechoc_destroy(_lock()._self)
  }

  override fun finalize() {
    CSide.vechoc_vechoc_destruct(_lock()._self)
  }

  override fun _lock(): VEchoCFromC {
    return this
  }
}
