/*
 * Declares the JNI entry points for sessions, session observers, strings, binaries, raw memory and
 * a JVM object registry. Every native object is passed as a Long handle. Kotlin wrappers pair a
 * retained or adopted handle with one destruct, and use weak_ptr, weak_lock and weak_destruct to
 * hold a subclass object without owning it. The native library is loaded in the companion's init.
 * If it cannot be found, System.loadLibrary throws UnsatisfiedLinkError and CSide fails to
 * initialize.
 */
package com.ralsalix.rtstack

class CSide {
    companion object {
        @JvmStatic external fun rtstack_session_tick(pointer: Long)
        @JvmStatic external fun rtstack_session_destruct(pointer: Long)
        @JvmStatic external fun rtstack_session_create(pointer: Long, arg: Long): Long
        @JvmStatic external fun rtstack_session_weak_lock(pointer: Long): Long
        /**
         * Creates a native session subclass from a registry handle and ten callback pointers
         * produced by prepare, following the same pattern as the three-entry read result subclass.
         */
        @JvmStatic external fun rtstack_session_subclass(
            pointer: Long,vtable1: Long,vtable2: Long,vtable3: Long,vtable4: Long,vtable5: Long
            ,vtable6: Long,vtable7: Long,vtable8: Long,vtable9: Long,vtable10: Long
        ): Long
        /**
         * Returns a weak handle to a subclass object. weak_lock later turns it back into a strong
         * handle, or 0, and weak_destruct frees it.
         */
        @JvmStatic external fun rtstack_session_weak_ptr(pointer: Long): Long
        @JvmStatic external fun rtstack_session_weak_destruct(pointer: Long)
        @JvmStatic external fun rtstack_session_retain(pointer: Long): Long
        @JvmStatic external fun rtstack_session_recv_raw_data(pointer: Long, data: Long)
        @JvmStatic external fun rtstack_session_send_stream_data(pointer: Long, data: Long)
        /**
         * type is passed as a single Byte, so control data types are limited to the Byte range.
         */
        @JvmStatic external fun rtstack_session_send_control_data(pointer: Long, type: Byte, data: Long)
        @JvmStatic external fun rtstack_session_destroy(pointer: Long)
        @JvmStatic external fun rtstack_session_set_rx_keep_alive_timeout(pointer: Long, timeout: Int)
        @JvmStatic external fun rtstack_session_end(pointer: Long)
        @JvmStatic external fun rtstack_session_connect(pointer: Long)
        @JvmStatic external fun rtstack_session_get_average_jitter_in_ms(pointer: Long): Int

        @JvmStatic external fun rtstack_sessionobserver_on_state_changed(pointer: Long, state: Int)
        @JvmStatic external fun rtstack_sessionobserver_retain(pointer: Long): Long
        @JvmStatic external fun rtstack_sessionobserver_on_tx_data(pointer: Long, data: Long): Boolean
        @JvmStatic external fun rtstack_sessionobserver_destruct(pointer: Long)
        @JvmStatic external fun rtstack_sessionobserver_on_error(pointer: Long, error: Int)
        @JvmStatic external fun rtstack_sessionobserver_on_control_data(
            pointer: Long, index: Int, type: Byte, data: Long
        )
        @JvmStatic external fun rtstack_sessionobserver_on_stream_data(pointer: Long, index: Int, data: Long)
        @JvmStatic external fun rtstack_sessionobserver_weak_lock(pointer: Long): Long
        /**
         * Builds an observer subclass from a registry handle and six callback pointers.
         */
        @JvmStatic external fun rtstack_sessionobserver_subclass(
            pointer: Long,vtable1: Long,vtable2: Long,vtable3: Long,vtable4: Long,vtable5: Long
            ,vtable6: Long
        ): Long
        @JvmStatic external fun rtstack_sessionobserver_weak_ptr(pointer: Long): Long
        @JvmStatic external fun rtstack_sessionobserver_weak_destruct(pointer: Long)

        @JvmStatic external fun rtstack_string_retain(pointer: Long): Long
        @JvmStatic external fun rtstack_string_destruct(pointer: Long)
        @JvmStatic external fun rtstack_string_c_str(pointer: Long): ByteArray
        @JvmStatic external fun rtstack_string_size(pointer: Long): Long
        @JvmStatic external fun rtstack_string_init(data: ByteArray): Long

        @JvmStatic external fun rtstack_binary_size(pointer: Long): Long
        @JvmStatic external fun rtstack_binary_retain(pointer: Long): Long
        @JvmStatic external fun rtstack_binary_init(size: Long): Long
        @JvmStatic external fun rtstack_binary_data(pointer: Long): Long
        @JvmStatic external fun rtstack_binary_destruct(pointer: Long)

        /**
         * memget copies size bytes from a native address into a new array. memcpy writes the whole
         * array to a native address, which must have room for data.size bytes.
         */
        @JvmStatic external fun memget(pointer: Long, size: Long): ByteArray
        @JvmStatic external fun memcpy(pointer: Long, data: ByteArray)

        /**
         * Resolves a static method by name and JNI descriptor into a callback pointer for a
         * subclass vtable.
         */
        @JvmStatic external fun prepare(obj: Any, name: String, signature: String): Long
        /**
         * ref turns a JVM object into a Long handle that getref resolves back to it. unref
         * releases the handle, as the destruct callbacks do.
         */
        @JvmStatic external fun ref(obj: Any): Long
        @JvmStatic external fun unref(pointer: Long)
        @JvmStatic external fun getref(pointer: Long): Any

        init {
            System.loadLibrary("rtstack-interop")
        }
    }
}
