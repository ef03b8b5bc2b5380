/*
 * Wraps a native echo canceller pointer held in _self. Each override converts its Kotlin list into
 * a native list and forwards the call to CSide on that pointer. _lock returns this, so no new
 * native subclass is built for an object that is already native, and finalize releases the held
 * reference.
 */
package com.ralsalix.vechoc

class AcousticEchoCancellerFromC(pointer: Long, retain: Boolean) : AcousticEchoCanceller() {
    companion object{ }
    
    /**
     * retain=true takes a new native reference; false adopts the one the caller passes in.
     */
    var _self: Long = if (retain) CSide.vechoc_acousticechocanceller_retain(pointer) else pointer
    
    /**
     * Gives the caller an extra reference that the caller then owns.
     */
    fun _retain() : Long {
        return CSide.vechoc_acousticechocanceller_retain(_self)
    }
    
    override fun recordedFrame(frame: List<Short>): List<Short> {
        // The returned native list is owned here, so it is freed after copying (destruct=true).
        return ListShortUtils.at(CSide.vechoc_acousticechocanceller_recorded_frame(_lock()._self, ListShortUtils.init(frame)), true)
    }
    
    override fun playbackFrame(frame: List<Short>): Boolean {
        return CSide.vechoc_acousticechocanceller_playback_frame(_lock()._self, ListShortUtils.init(frame))
    }
    
    override fun destroy(): Unit {
        CSide.vechoc_acousticechocanceller_destroy(_lock()._self)
    }
    
    override fun _lock() : AcousticEchoCancellerFromC {
        return this
    }
    
    override fun finalize() {
        CSide.vechoc_acousticechocanceller_destruct(_lock()._self)
    }
}
