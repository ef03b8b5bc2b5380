/*
 * Wraps a native read result handle. init adopts or retains it, and finalize destructs it. data
 * copies the bytes and frees the returned binary, while result maps the native code to Result by
 * ordinal.
 */
package com.ralsalix.jitterbuffer

class ReadResultFromC internal constructor(pointer: Long, retain: Boolean) : ReadResult() {
    var _self: Long = 0

    init {
        _self = if (retain) CSide.jitterbuffer_readresult_retain(pointer) else pointer
    }

    fun _retain(): Long {
        return CSide.jitterbuffer_readresult_retain(_self)
    }

    override fun finalize() {
        CSide.jitterbuffer_readresult_destruct(_lock()._self)
    }

    override val data: ByteArray
        get() = BinaryUtils.data(
            CSide.jitterbuffer_readresult_get_data(_lock()._self), true
        )
    override val result: Result
        get() = Result.values()[CSide.jitterbuffer_readresult_get_result(_lock()._self)]

    override fun _lock(): ReadResultFromC {
        return this
    }

    companion object
}
