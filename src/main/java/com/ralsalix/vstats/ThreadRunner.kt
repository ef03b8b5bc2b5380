package com.ralsalix.vstats

/**
 * Native code asks this runner to start threads through createThread.
 */
public abstract class ThreadRunner {

    var _weakSelf : Long = 0

    open fun _lock() : ThreadRunnerFromC {
        var self = CSide.vstats_threadrunner_weak_lock(_weakSelf)
        // Create a strong ref if the weak one is dead.
        if (self == 0L) {
            // The native wrapper keeps this object alive until _vtable_destruct unrefs it.
            self = CSide.vstats_threadrunner_subclass(CSide.ref(this), _vtable_destruct, _vtable_createThread)
            // Cache the weak ref.
            _weakSelf = CSide.vstats_threadrunner_weak_ptr(self)
            // The new subclass's reference is already owned, so it is adopted, not retained again.
            return ThreadRunnerFromC(self, false)
        }

        return ThreadRunnerFromC(self, true)
    }

    @Throws(Throwable::class)
    protected open fun finalize() {
        CSide.vstats_threadrunner_weak_destruct(_weakSelf)
    }

    public abstract fun createThread(name: String, task: AsyncTask): Boolean

  companion object {

    var _vtable_destruct : Long = CSide.prepare(ThreadRunner::class.java, "_vtable_destruct_impl", "(JJ)V")

    // Called *only* on concrete ThreadRunners.
    @Suppress("unused")
    @JvmStatic
    @JvmName("_vtable_destruct_impl")
    internal fun destruct(self: Long, ctx: Long) {
      CSide.unref(self)
    }

    var _vtable_createThread : Long = CSide.prepare(ThreadRunner::class.java, "_vtable_createThread_impl", "(JJJJ)Z")

    // Called *only* on concrete ThreadRunners.
    @Suppress("unused")
    @JvmStatic
    @JvmName("_vtable_createThread_impl")
    internal fun createThread(self: Long, ctx: Long, name: Long, func: Long): Boolean {
      val ref = CSide.getref(self) as ThreadRunner
      // The name stays owned by the native caller (destruct=false). The task is retained so its
      // Kotlin wrapper can outlive this call.
      return ref.createThread(StringUtils.c_str(name,false), AsyncTaskFromC(func, true))
    }

  }

}
