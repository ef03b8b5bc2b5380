/*
 * Bridges an entry holding packet loss, latency and jitter between Kotlin and a native library
 * reached through CSide. A Kotlin subclass implements the six accessors. When native code needs
 * that subclass, _lock wraps it in a native subclass object whose function table points at the
 * companion's static _impl methods. Those methods look the Kotlin object back up through getref
 * and forward each call to it. The create method instead asks the native side for a new entry and
 * wraps the returned handle without retaining it again.
 */
package com.ralsalix.vstats

public abstract class InputEntry {

    public abstract fun getPacketLoss() : Int
    public abstract fun setPacketLoss(packetLoss : Int) : InputEntry
    public abstract fun getLatency() : Long
    public abstract fun setLatency(latency : Long) : InputEntry
    public abstract fun getJitter() : Long
    public abstract fun setJitter(jitter : Long) : InputEntry

    /**
     * Weak native pointer to this object's native subclass. It is zero until the first _lock, and
     * _lock replaces it whenever the weak lock finds the old one dead.
     */
    var _weakSelf : Long = 0


      open fun _lock() : InputEntryFromC {
        var self = CSide.vstats_inputentry_weak_lock(_weakSelf)
        // Create a strong ref if the weak one is dead.
        if (self == 0L) {
            self = CSide.ref(this)
            // Registers the Kotlin object as the native subclass's context, along with one table
            // pointer per method prepared in the companion. The arguments are positional, so this
            // order is bound to vstats_inputentry_subclass's parameter list.
            self = CSide.vstats_inputentry_subclass(self, _vtable_destruct, _vtable_getJitter, _vtable_getLatency, _vtable_getPacketLoss, _vtable_setJitter, _vtable_setLatency, _vtable_setPacketLoss)
            // Cache the weak ref.
            _weakSelf = CSide.vstats_inputentry_weak_ptr(self)
            // Both branches wrap with retain=true, so each returned wrapper takes its own
            // reference and releases it in its finalize.
            return InputEntryFromC(self, true)
        }

        return InputEntryFromC(self, true)
      }

      @Throws(Throwable::class)
      protected open fun finalize() {
        // Releases only the cached weak pointer; strong references are released by the
        // InputEntryFromC wrappers' finalize.
        CSide.vstats_inputentry_weak_destruct(_weakSelf)
      }

  public companion object {

      @JvmStatic
      public fun create(): InputEntry {
        val self = CSide.vstats_inputentry_create()
        return InputEntryFromC(self, false)
      }

    /**
     * prepare registers the named static method under its JVM descriptor, here two longs in and no
     * result. The Long it returns is passed as a table entry in _lock.
     */
    var _vtable_destruct : Long = CSide.prepare(InputEntry::class.java, "_vtable_destruct_impl", "(JJ)V")

    // Called *only* on concrete InputEntries.
    @Suppress("unused")
    @JvmStatic
    @JvmName("_vtable_destruct_impl")
    internal fun destruct(self: Long, ctx: Long) {
        // Drops the reference that CSide.ref took in _lock, once the native subclass is destroyed.
        CSide.unref(self)
    }

    var _vtable_getPacketLoss : Long = CSide.prepare(InputEntry::class.java, "_vtable_getPacketLoss_impl", "(JJ)I")

    // Called *only* on concrete InputEntries.
    @Suppress("unused")
    @JvmStatic
    @JvmName("_vtable_getPacketLoss_impl")
    internal fun getPacketLoss(self: Long, ctx: Long): Int {
      val ref = CSide.getref(self) as InputEntry
      return ref.getPacketLoss()
    }

    var _vtable_getLatency : Long = CSide.prepare(InputEntry::class.java, "_vtable_getLatency_impl", "(JJ)J")

    // Called *only* on concrete InputEntries.
    @Suppress("unused")
    @JvmStatic
    @JvmName("_vtable_getLatency_impl")
    internal fun getLatency(self: Long, ctx: Long): Long {
      val ref = CSide.getref(self) as InputEntry
      return ref.getLatency()
    }

    var _vtable_getJitter : Long = CSide.prepare(InputEntry::class.java, "_vtable_getJitter_impl", "(JJ)J")

    // Called *only* on concrete InputEntries.
    @Suppress("unused")
    @JvmStatic
    @JvmName("_vtable_getJitter_impl")
    internal fun getJitter(self: Long, ctx: Long): Long {
      val ref = CSide.getref(self) as InputEntry
      return ref.getJitter()
    }

    var _vtable_setPacketLoss : Long = CSide.prepare(InputEntry::class.java, "_vtable_setPacketLoss_impl", "(JJI)J")

    // Called *only* on concrete InputEntries.
    @Suppress("unused")
    @JvmStatic
    @JvmName("_vtable_setPacketLoss_impl")
    internal fun setPacketLoss(self: Long, ctx: Long, packetloss: Int): Long {
      val ref = CSide.getref(self) as InputEntry
      // The setter's result may be a different object. _lock gives it a native handle, and _retain
      // adds the reference the native caller receives, since the wrapper from _lock releases its
      // own reference on finalize.
      return ref.setPacketLoss(packetloss)._lock()._retain()
    }

    var _vtable_setLatency : Long = CSide.prepare(InputEntry::class.java, "_vtable_setLatency_impl", "(JJJ)J")

    // Called *only* on concrete InputEntries.
    @Suppress("unused")
    @JvmStatic
    @JvmName("_vtable_setLatency_impl")
    internal fun setLatency(self: Long, ctx: Long, latency: Long): Long {
      val ref = CSide.getref(self) as InputEntry
      return ref.setLatency(latency)._lock()._retain()
    }

    var _vtable_setJitter : Long = CSide.prepare(InputEntry::class.java, "_vtable_setJitter_impl", "(JJJ)J")

    // Called *only* on concrete InputEntries.
    @Suppress("unused")
    @JvmStatic
    @JvmName("_vtable_setJitter_impl")
    internal fun setJitter(self: Long, ctx: Long, jitter: Long): Long {
      val ref = CSide.getref(self) as InputEntry
      return ref.setJitter(jitter)._lock()._retain()
    }

  }

}
