/*
 * Lets a Kotlin object act as a native echo canceller by giving native code four callbacks that
 * route back into it. The companion resolves four static callback methods by name when the class
 * loads. Native code calls them with a handle from CSide.ref, and each one looks the object up
 * with getref and calls the matching abstract method. _lock builds the native subclass on first
 * use, or again after the native object has died, and keeps only a weak pointer to it. finalize
 * releases that weak pointer.
 */
package com.ralsalix.vechoc

abstract class AcousticEchoCanceller {
    companion object{
        
        /**
         * Each handle is resolved once, when the class loads; the descriptor string must match the
         * impl method's JVM signature, here two longs returning void.
         */
        var _vtable_destruct = CSide.prepare(AcousticEchoCanceller::class.java, "_vtable_destruct_impl", "(JJ)V")
        
        var _vtable_recordedFrame = CSide.prepare(AcousticEchoCanceller::class.java, "_vtable_recordedFrame_impl", "(JJJ)J")
        
        var _vtable_playbackFrame = CSide.prepare(AcousticEchoCanceller::class.java, "_vtable_playbackFrame_impl", "(JJJ)Z")
        
        var _vtable_destroy = CSide.prepare(AcousticEchoCanceller::class.java, "_vtable_destroy_impl", "(JJ)V")
        
        
        // These helpers are looked up by name from native code through
        // CSide.prepare, so they must stay public and static.
        
        @JvmStatic
        fun _vtable_destruct_impl(ref: _VtableRef, data: _VtableData) {
            // Releases the handle made by CSide.ref(this) in _lock, so native code no longer holds
            // this object; data is ignored.
            CSide.unref(ref)
        }
        
        @JvmStatic
        fun _vtable_recordedFrame_impl(_ref: _VtableRef, _data: _VtableData, _arg0: _VtableArg): _VtableArg {
            // The input list stays owned by native code (destruct=false), while the result is
            // copied into a new native list that is handed back as a Long.
            return ListShortUtils.init((CSide.getref(_ref) as AcousticEchoCanceller).recordedFrame(ListShortUtils.at(_arg0, false)))
        }
        
        @JvmStatic
        fun _vtable_playbackFrame_impl(_ref: _VtableRef, _data: _VtableData, _arg0: _VtableArg): Boolean {
            // The Boolean result of the Kotlin implementation is returned directly to the native
            // caller.
            return (CSide.getref(_ref) as AcousticEchoCanceller).playbackFrame(ListShortUtils.at(_arg0, false))
        }
        
        @JvmStatic
        fun _vtable_destroy_impl(ref: _VtableRef, data: _VtableData) {
            (CSide.getref(ref) as AcousticEchoCanceller).destroy()
        }
    }
    
    abstract fun recordedFrame(frame: List<Short>): List<Short>
    
    abstract fun playbackFrame(frame: List<Short>): Boolean
    
    abstract fun destroy(): Unit
    
    /**
     * Weak pointer to the native subclass; it stays 0 until the first _lock.
     */
    var _weakSelf = 0L
    
    /**
     * Returns a wrapper around a live native object for this instance, creating one if needed.
     */
    open fun _lock() : AcousticEchoCancellerFromC {
        val existing = CSide.vechoc_acousticechocanceller_weak_lock(_weakSelf)
        // A nonzero result means the native object is still alive, so the wrapper takes its own
        // reference (retain=true).
        if (existing != 0L) {
            return AcousticEchoCancellerFromC(existing, true)
        }
        // Callback handles are passed in the order destruct, recordedFrame, playbackFrame,
        // destroy, matching CSide's parameter order.
        val subclass = CSide.vechoc_acousticechocanceller_subclass(CSide.ref(this), _vtable_destruct, _vtable_recordedFrame, _vtable_playbackFrame, _vtable_destroy)
        _weakSelf = CSide.vechoc_acousticechocanceller_weak_ptr(subclass)
        // The new subclass's reference is already owned, so it is adopted, not retained again.
        return AcousticEchoCancellerFromC(subclass, false)
    }
    
    open fun finalize() {
        CSide.vechoc_acousticechocanceller_weak_destruct(_weakSelf)
    }
}
