/*
 * Copies bytes across the native boundary. data reads size bytes from a binary's buffer and, if
 * destruct is set, frees the handle even when copying fails. init allocates a binary of the
 * array's length, fills it and returns the handle.
 */
package com.ralsalix.rtstack

class BinaryUtils private constructor() {
    companion object {
        @JvmStatic
        fun data(pointer: Long, destruct: Boolean): ByteArray {
            try {
                return CSide.memget(
                    CSide.rtstack_binary_data(pointer), CSide.rtstack_binary_size(
                        pointer
                    )
                )
            } finally {
                if (destruct) {
                    CSide.rtstack_binary_destruct(pointer)
                }
            }
        }

        @JvmStatic
        fun init(data: ByteArray): Long {
            val pointer: Long = CSide.rtstack_binary_init(data.size.toLong())
            CSide.memcpy(CSide.rtstack_binary_data(pointer), data)

            return pointer
        }
    }
}
