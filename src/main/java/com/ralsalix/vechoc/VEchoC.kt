/*
 * Lets native code call into a Kotlin VEchoC, and exposes VEchoC's static native entry points. The
 * companion registers three callbacks with CSide.prepare. _lock hands native code a subclass built
 * from those callbacks and a reference to this object. Native calls come back through the _impl
 * methods, which look the object up by handle and dispatch to the abstract methods. _weakSelf
 * keeps only a weak pointer, so a new subclass is made once the old one is gone.
 */
package com.ralsalix.vechoc

abstract class VEchoC {
  companion object {
    @JvmStatic
    fun getInstance(): VEchoC {
      return VEchoCFromC(CSide.vechoc_vechoc_get_instance(), false)
    }

    @JvmStatic
    fun setup(): String? {
      return StringUtils.c_str(CSide.vechoc_vechoc_setup(), true)
    }

    @JvmStatic
    fun version(): String? {
      return StringUtils.c_str(CSide.vechoc_vechoc_version(), true)
    }

 /* static vtable */

    var _vtable_destruct: Long = CSide.prepare(VEchoC::class.java, "_vtable_destruct_impl", "(JJ)V")

    /**
     * The descriptor must match the _impl method's parameters: two longs, five ints and a boolean,
     * returning a long.
     */
    var _vtable_createAcousticEchoCanceller: Long = CSide.prepare(VEchoC::class.java, "_vtable_createAcousticEchoCanceller_impl", "(JJIIIIIZ)J")

    var _vtable_destroy: Long = CSide.prepare(VEchoC::class.java, "_vtable_destroy_impl", "(JJ)V")

    @JvmStatic
    fun _vtable_destruct_impl(handle: Long, token: Long) {
      CSide.unref(handle)
    }

    @JvmStatic
    fun _vtable_createAcousticEchoCanceller_impl(handle: Long, token: Long, sampleRate: Int, sampleCount: Int, channels: Int, streamDelayCount: Int, aggressiveness: Int, highPassFilter: Boolean): Long {
      // The int is an ordinal into Aggressiveness.values(), so a value out of range throws before
      // any canceller is created.
      return (CSide.getref(handle) as VEchoC).createAcousticEchoCanceller(sampleRate, sampleCount, channels, streamDelayCount, Aggressiveness.values()[aggressiveness], highPassFilter)._lock()._retain()
    }

    @JvmStatic
    fun _vtable_destroy_impl(handle: Long, token: Long) {
      (CSide.getref(handle) as VEchoC).destroy()
    }
  }

  var _weakSelf: Long = 0

  // Returns a native handle for this object, creating a native subclass bound to it when none is alive.
  open fun _lock(): VEchoCFromC {
    val existing: Long = CSide.vechoc_vechoc_weak_lock(_weakSelf);
    if (existing == 0L) {
      val subclass: Long = CSide.vechoc_vechoc_subclass(CSide.ref(this), _vtable_destruct, _vtable_createAcousticEchoCanceller, _vtable_destroy)
      _weakSelf = CSide.vechoc_vechoc_weak_ptr(subclass)
      return VEchoCFromC(subclass, true)
    }
    return VEchoCFromC(existing, true)
  }

  abstract fun createAcousticEchoCanceller(sampleRate: Int, sampleCount: Int, channels: Int, streamDelayCount: Int, aggressiveness: Aggressiveness, highPassFilter: Boolean): AcousticEchoCanceller

  abstract fun destroy()

  open fun finalize() {
    CSide.vechoc_vechoc_weak_destruct(_weakSelf)
  }
}
