/*
 * Copies bytes between Kotlin arrays and native binary buffers. data reads the buffer's full size
 * into a new array; init allocates a buffer of the array's length and copies the bytes in.
 */
package com.ralsalix.vechoc

class BinaryUtils {
    companion object {
        @JvmStatic
        fun data(addr: _VechocBinary, destruct: Boolean) : ByteArray {
            try {
                return CSide.memget(CSide.vechoc_binary_data(addr), CSide.vechoc_binary_size(addr))
            }
            finally {
                // Runs in finally, so an owned buffer is freed even when the copy throws.
                if (destruct) {
                    CSide.vechoc_binary_destruct(addr)
                }
            }
        }
        
        
        @JvmStatic
        fun init(data: ByteArray) : Long {
            val _addr = CSide.vechoc_binary_init(data.size.toLong())
            CSide.memcpy(CSide.vechoc_binary_data(_addr), data)
            // The caller owns the returned buffer.
            return _addr
        }
    }
}
