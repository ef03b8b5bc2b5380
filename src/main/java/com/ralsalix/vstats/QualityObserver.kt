/*
 * Lets Kotlin code receive call-quality changes from native code. _lock turns a Kotlin subclass
 * into a native subclass object whose destruct and onChange entries call the companion's static
 * methods. Those methods find the Kotlin object through getref. The weak pointer is cached so
 * later locks reuse the same native object while it lives.
 */
package com.ralsalix.vstats

public abstract class QualityObserver {

    var _weakSelf : Long = 0

    open fun _lock() : QualityObserverFromC {
        var self = CSide.vstats_qualityobserver_weak_lock(_weakSelf)
        // Create a strong ref if the weak one is dead.
        if (self == 0L) {
            self = CSide.vstats_qualityobserver_subclass(CSide.ref(this), _vtable_destruct, _vtable_onChange)
            // Cache the weak ref.
            _weakSelf = CSide.vstats_qualityobserver_weak_ptr(self)
            return QualityObserverFromC(self, true)
        }

        return QualityObserverFromC(self, true)
    }

    @Throws(Throwable::class)
    protected open fun finalize() {
        CSide.vstats_qualityobserver_weak_destruct(_weakSelf)
    }

    public abstract fun onChange(mos: CallQuality): Unit

  companion object {

    var _vtable_destruct : Long = CSide.prepare(QualityObserver::class.java, "_vtable_destruct_impl", "(JJ)V")

    // Called *only* on concrete QualityObservers.
    @Suppress("unused")
    @JvmStatic
    @JvmName("_vtable_destruct_impl")
    internal fun destruct(self: Long, ctx: Long) {
      CSide.unref(self)
    }

    var _vtable_onChange : Long = CSide.prepare(QualityObserver::class.java, "_vtable_onChange_impl", "(JJI)V")

    // Called *only* on concrete QualityObservers.
    @Suppress("unused")
    @JvmStatic
    @JvmName("_vtable_onChange_impl")
    internal fun onChange(self: Long, ctx: Long, quality: Int) {
      val ref = CSide.getref(self) as QualityObserver
      // The native side passes the quality as an ordinal, which values() maps back to a constant.
      // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
      ref.onChange(CallQuality.values()[quality])
    }

  }

}
