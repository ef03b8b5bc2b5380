/*
 * Declares the JNI entry points of the jitterbuffer-interop native library as static methods,
 * passing native objects as Long handles. The companion's init block loads the library when CSide
 * is first initialized, so it is loaded before any native call can run. Calls that return a
 * handle, such as binary_init, jitterbuffer_create and read_frame, feed the getters and
 * destructors for that kind of object. BinaryUtils shows one sequence: binary_init, binary_data
 * with memcpy, then memget and binary_destruct. No handle is checked here, so whatever Long is
 * passed goes straight to native code.
 */
package com.ralsalix.jitterbuffer

class CSide {
    companion object {
        /**
         * ref turns a JVM object into a Long and getref turns a Long back into an object; unref
         * takes such a Long.
         */
        @JvmStatic
        external fun getref(arg0: Long): Any

        /**
         * BinaryUtils hands the Long from this call to memcpy and memget as the location of a
         * binary's bytes, and uses binary_size as the length.
         */
        @JvmStatic
        external fun jitterbuffer_binary_data(arg0: Long): Long

        @JvmStatic
        external fun jitterbuffer_binary_destruct(arg0: Long)

        /**
         * Takes only a byte count, not data; the contents are written afterwards through memcpy.
         */
        @JvmStatic
        external fun jitterbuffer_binary_init(arg0: Long): Long

        @JvmStatic
        external fun jitterbuffer_binary_retain(arg0: Long): Long

        @JvmStatic
        external fun jitterbuffer_binary_size(arg0: Long): Long

        /**
         * Takes five Int parameters and returns the Long handle that the
         * jitterbuffer_jitterbuffer_* calls take.
         */
        @JvmStatic
        external fun jitterbuffer_jitterbuffer_create(
                arg0: Int,
                arg1: Int,
                arg2: Int,
                arg3: Int,
                arg4: Int
        ): Long

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_destroy(arg0: Long)

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_destruct(arg0: Long)

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_get_buffer_empty_count(arg0: Long): Int

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_get_buffering_count(arg0: Long): Int

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_get_discard_count(arg0: Long): Int

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_get_duplicate_frame_count(arg0: Long): Int

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_get_error_count(arg0: Long): Int

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_get_frame_too_old_count(arg0: Long): Int

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_get_frames_received(arg0: Long): Int

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_get_max_fill(arg0: Long): Int

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_get_missing_count(arg0: Long): Int

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_get_packet_write_attempts(arg0: Long): Int

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_get_read_okay_count(arg0: Long): Int

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_get_size(arg0: Long): Int

        /**
         * get_stats returns a Long, unlike the Int counters around it.
         */
        @JvmStatic
        external fun jitterbuffer_jitterbuffer_get_stats(arg0: Long): Long

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_get_target_size(arg0: Long): Int

        /**
         * Takes no handle, so it can be called before any jitterbuffer exists.
         */
        @JvmStatic
        external fun jitterbuffer_jitterbuffer_get_version(): Long

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_get_write_okay_count(arg0: Long): Int

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_is_null(arg0: Long): Boolean

        /**
         * read_frame returns a Long; the readresult_* calls take a Long and report get_result as
         * an Int and get_data as a Long.
         */
        @JvmStatic
        external fun jitterbuffer_jitterbuffer_read_frame(arg0: Long): Long

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_reset(arg0: Long)

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_retain(arg0: Long): Long

        /**
         * Takes 22 Long arguments and returns a Long; readresult_subclass below takes four.
         */
        @JvmStatic
        external fun jitterbuffer_jitterbuffer_subclass(
                arg0: Long,
                arg1: Long,
                arg2: Long,
                arg3: Long,
                arg4: Long,
                arg5: Long,
                arg6: Long,
                arg7: Long,
                arg8: Long,
                arg9: Long,
                arg10: Long,
                arg11: Long,
                arg12: Long,
                arg13: Long,
                arg14: Long,
                arg15: Long,
                arg16: Long,
                arg17: Long,
                arg18: Long,
                arg19: Long,
                arg20: Long,
                arg21: Long
        ): Long

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_weak_destruct(arg0: Long)

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_weak_lock(arg0: Long): Long

        @JvmStatic
        external fun jitterbuffer_jitterbuffer_weak_ptr(arg0: Long): Long

        /**
         * Takes the jitterbuffer handle, an Int and a Long, and returns an Int.
         */
        @JvmStatic
        external fun jitterbuffer_jitterbuffer_write_packet(arg0: Long, arg1: Int, arg2: Long): Int

        @JvmStatic
        external fun jitterbuffer_readresult_destruct(arg0: Long)

        @JvmStatic
        external fun jitterbuffer_readresult_get_data(arg0: Long): Long

        @JvmStatic
        external fun jitterbuffer_readresult_get_result(arg0: Long): Int

        @JvmStatic
        external fun jitterbuffer_readresult_retain(arg0: Long): Long

        @JvmStatic
        external fun jitterbuffer_readresult_subclass(
                arg0: Long,
                arg1: Long,
                arg2: Long,
                arg3: Long
        ): Long

        @JvmStatic
        external fun jitterbuffer_readresult_weak_destruct(arg0: Long)

        @JvmStatic
        external fun jitterbuffer_readresult_weak_lock(arg0: Long): Long

        @JvmStatic
        external fun jitterbuffer_readresult_weak_ptr(arg0: Long): Long

        /**
         * c_str returns raw bytes and string_init takes raw bytes, so any character decoding
         * happens on the JVM side.
         */
        @JvmStatic
        external fun jitterbuffer_string_c_str(arg0: Long): ByteArray

        @JvmStatic
        external fun jitterbuffer_string_destruct(arg0: Long)

        @JvmStatic
        external fun jitterbuffer_string_init(arg0: ByteArray): Long

        @JvmStatic
        external fun jitterbuffer_string_retain(arg0: Long): Long

        @JvmStatic
        external fun jitterbuffer_string_size(arg0: Long): Long

        /**
         * BinaryUtils sizes the target with binary_init(data.size) before this call, so the target
         * has room for the whole array.
         */
        @JvmStatic
        external fun memcpy(
            arg0: Long,
            arg1: ByteArray
        )

        /**
         * BinaryUtils passes binary_size as the second argument, so the returned array covers the
         * whole binary.
         */
        @JvmStatic
        external fun memget(
            arg0: Long,
            arg1: Long
        ): ByteArray

        @JvmStatic
        external fun prepare(
                arg0: Any,
                arg1: String?,
                arg2: String?
        ): Long

        @JvmStatic
        external fun ref(arg0: Any): Long

        @JvmStatic
        external fun unref(arg0: Long)

        /**
         * Runs on first access to CSide. System.loadLibrary maps the name to the platform file
         * (libjitterbuffer-interop.so on Android). If that file is missing it throws
         * UnsatisfiedLinkError, and the first access fails.
         */
        init {
            System.loadLibrary("jitterbuffer-interop")
        }
    }
}
