/*
 * Copies 16-bit sample lists between Kotlin and native code. at reads the size, then fetches each
 * element by index into a new Kotlin list and can free the native list. init creates an empty
 * native list and appends the elements in order; the caller owns the returned pointer.
 */
package com.ralsalix.vechoc

class ListShortUtils {
    companion object {
        @JvmStatic
        fun at(addr: _VechocList_i16, destruct: Boolean) : List<Short> {
            try {
                // The range is half-open: a size of 3 gives indices 0, 1 and 2, and a size of 0
                // gives an empty list.
                return (0L..<CSide.vechoc_list_i16_size(addr)).map { i ->
                    CSide.vechoc_list_i16_at(addr, i)
                }
            }
            finally {
                // Runs in finally, so an owned list is freed even when reading fails.
                if (destruct) {
                    CSide.vechoc_list_i16_destruct(addr)
                }
            }
        }
        
        
        @JvmStatic
        fun init(elements: List<Short>) : Long {
            val _addr = CSide.vechoc_list_i16_init()
            for (item in elements) {
                CSide.vechoc_list_i16_push_back(_addr, item)
            }
            return _addr
        }
    }
}
