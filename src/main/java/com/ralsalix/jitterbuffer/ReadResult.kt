/*
 * Lets a Kotlin subclass supply data and result to native code. _lock builds a native subclass
 * object whose three vtable entries call the static _impl functions with the handle from
 * CSide.ref(this). It then keeps only a weak handle, so later calls can reach that object while it
 * lives. finalize releases the weak handle.
 */
package com.ralsalix.jitterbuffer

abstract class ReadResult {
    var _weakSelf: Long = 0

    abstract val data: ByteArray
    abstract val result: Result

    // Registers this object as a native subclass on first use, then reuses the weak handle.
    open fun _lock(): ReadResultFromC {
        // A zero result means there is no object to reuse, so a new native subclass is built
        // below.
        var self: Long = CSide.jitterbuffer_readresult_weak_lock(_weakSelf)

        if (self == 0.toLong()) {
            self = CSide.jitterbuffer_readresult_subclass(
                CSide.ref(this),
                _vtable_destruct,
                _vtable_getData,
                _vtable_getResult
            )
            _weakSelf = CSide.jitterbuffer_readresult_weak_ptr(self)

            // The new subclass's reference is already owned, so it is adopted, not retained again.
            return ReadResultFromC(self, false)
        } else {
            // The existing object is retained, so the returned wrapper owns its own reference and
            // can destruct it independently.
            return ReadResultFromC(self, true)
        }
    }

    open fun finalize() {
        CSide.jitterbuffer_readresult_weak_destruct(_weakSelf)
    }

    companion object {
        var _vtable_destruct: Long = 0
        var _vtable_getData: Long = 0
        var _vtable_getResult: Long = 0

        init {
            _vtable_destruct = CSide.prepare(
                ReadResult::class.java,
                "_vtable_destruct_impl",
                "(JJ)V"
            )
            _vtable_getData = CSide.prepare(
                ReadResult::class.java,"_vtable_getData_impl",
                "(JJ)J"
            )
            _vtable_getResult = CSide.prepare(
                ReadResult::class.java,"_vtable_getResult_impl",
                "(JJ)I"
            )
        }

        @JvmStatic
        fun _vtable_destruct_impl(self: Long, pointer: Long) {
            // Releases the handle that CSide.ref created in _lock, when native code destroys the
            // subclass object.
            CSide.unref(self)
        }

        @JvmStatic
        fun _vtable_getData_impl(self: Long, pointer: Long): Long {
            // self is the handle from CSide.ref(this), so getref yields the very Kotlin object
            // that was registered.
            val instance: ReadResult = CSide.getref(self) as ReadResult
            return BinaryUtils.init(
                instance.data
            )
        }

        @JvmStatic
        fun _vtable_getResult_impl(self: Long, pointer: Long): Int {
            val instance: ReadResult = CSide.getref(self) as ReadResult
            // Native code receives the ordinal, so Result's declaration order defines these codes.
            return instance.result.ordinal
        }
    }
}
