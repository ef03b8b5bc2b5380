/*
 * Loads the native interop library and declares every JNI entry point used by the wrappers. ref,
 * getref and unref map Kotlin objects to Long handles that native callbacks carry back. prepare
 * turns a static method name plus JVM descriptor into a callback handle. The other functions
 * mirror the native API for each type with retain, destruct and accessors, and the two
 * subclassable types also get subclass and weak-pointer calls. All native objects travel as Long;
 * the typealiases below only name their roles.
 */
package com.ralsalix.vechoc

class CSide {
    companion object {
        
        init {
            // Runs when the companion first initializes, before any external call; if loading
            // fails, UnsatisfiedLinkError makes that initialization fail.
            System.loadLibrary("vechoc-interop")
        }
        
        
        /**
         * Each handle from ref must be paired with one unref, which AcousticEchoCanceller does in
         * its destruct callback.
         */
        @JvmStatic external fun ref(instance: Any): Long
        
        @JvmStatic external fun getref(ref: Long): Any?
        
        @JvmStatic external fun unref(ref: Long): Unit
        
        /**
         * obj is the Class that declares the method; functionType is its JVM descriptor, such as
         * "(JJ)V".
         */
        @JvmStatic external fun prepare(obj: Any, functionName: String, functionType: String): Long
        
        
        @JvmStatic external fun vechoc_acousticechocanceller_destroy(ptr: Long)
        
        @JvmStatic external fun vechoc_acousticechocanceller_destruct(ptr: Long)
        
        @JvmStatic external fun vechoc_acousticechocanceller_playback_frame(ptr: Long, arg0: Long) : Boolean
        
        @JvmStatic external fun vechoc_acousticechocanceller_recorded_frame(ptr: Long, arg0: Long) : Long
        
        @JvmStatic external fun vechoc_acousticechocanceller_retain(ptr: Long) : Long
        
        /**
         * Takes the ref handle plus the four callback handles made by prepare.
         */
        @JvmStatic external fun vechoc_acousticechocanceller_subclass(ptr: Long, destruct: Long, recordedFrame: Long, playbackFrame: Long, destroy: Long) : Long
        
        /**
         * Returns 0 when no live object remains, which _lock checks before creating a new
         * subclass.
         */
        @JvmStatic external fun vechoc_acousticechocanceller_weak_lock(ptr: Long) : Long
        
        @JvmStatic external fun vechoc_acousticechocanceller_weak_destruct(ptr: Long)
        
        @JvmStatic external fun vechoc_acousticechocanceller_weak_ptr(ptr: Long) : Long
        
        /**
         * Copies size bytes starting at ptr into a new array.
         */
        @JvmStatic external fun memget(ptr: Long, size: Long) : ByteArray
        
        @JvmStatic external fun memcpy(ptr: Long, data: ByteArray)
        
        @JvmStatic external fun vechoc_binary_data(ptr: Long) : Long
        
        @JvmStatic external fun vechoc_binary_destruct(ptr: Long)
        
        @JvmStatic external fun vechoc_binary_init(size: Long) : Long
        
        @JvmStatic external fun vechoc_binary_retain(ptr: Long) : Long
        
        @JvmStatic external fun vechoc_binary_size(ptr: Long) : Long
        
        /**
         * Index is a Long, matching the Long size from vechoc_list_i16_size.
         */
        @JvmStatic external fun vechoc_list_i16_at(ptr: Long, arg0: Long) : Short
        
        @JvmStatic external fun vechoc_list_i16_destruct(ptr: Long)
        
        @JvmStatic external fun vechoc_list_i16_init() : Long
        
        @JvmStatic external fun vechoc_list_i16_push_back(ptr: Long, arg0: Short)
        
        @JvmStatic external fun vechoc_list_i16_retain(ptr: Long) : Long
        
        @JvmStatic external fun vechoc_list_i16_size(ptr: Long) : Long
        
        /**
         * The bytes are decoded as UTF-8 by StringUtils.c_str.
         */
        @JvmStatic external fun vechoc_string_c_str(ptr: Long) : ByteArray
        
        @JvmStatic external fun vechoc_string_destruct(ptr: Long)
        
        @JvmStatic external fun vechoc_string_init(cstr: ByteArray) : Long
        
        @JvmStatic external fun vechoc_string_retain(ptr: Long) : Long
        
        @JvmStatic external fun vechoc_string_size(ptr: Long) : Long
        
        @JvmStatic external fun vechoc_vechoc_create_acoustic_echo_canceller(ptr: Long, filterLength: Int, samplingRate: Int, channelCount: Int, echoMode: Int, frameSize: Int, returnProcessedFrame: Boolean) : Long
        
        @JvmStatic external fun vechoc_vechoc_destroy(ptr: Long)
        
        @JvmStatic external fun vechoc_vechoc_destruct(ptr: Long)
        
        @JvmStatic external fun vechoc_vechoc_get_instance() : Long
        
        @JvmStatic external fun vechoc_vechoc_retain(ptr: Long) : Long
        
        @JvmStatic external fun vechoc_vechoc_setup() : Long
        
        /**
         * Like the echo canceller subclass, but with three callbacks: getVersion,
         * createAcousticEchoCanceller and destroy.
         */
        @JvmStatic external fun vechoc_vechoc_subclass(ptr: Long, getVersion: Long, createAcousticEchoCanceller: Long, destroy: Long) : Long
        
        @JvmStatic external fun vechoc_vechoc_version() : Long
        
        @JvmStatic external fun vechoc_vechoc_weak_lock(ptr: Long) : Long
        
        @JvmStatic external fun vechoc_vechoc_weak_destruct(ptr: Long)
        
        @JvmStatic external fun vechoc_vechoc_weak_ptr(ptr: Long) : Long
        
    }
    
}

/**
 * All of these aliases are Long, so the compiler does not tell them apart; passing the wrong kind
 * of pointer still compiles.
 */
typealias _VechocAcousticEchoCanceller = Long

typealias _VechocAcousticEchoCancellerWeak = Long

typealias _VechocBinary = Long

typealias _VechocList_i16 = Long

typealias _VechocString = Long

typealias _VechocVechoc = Long

typealias _VechocVechocWeak = Long

typealias _DataPtr = Long

/**
 * The three _Vtable aliases type the parameters of the callbacks that native code invokes.
 */
typealias _VtableArg = Long

typealias _VtableData = Long

typealias _VtableRef = Long
