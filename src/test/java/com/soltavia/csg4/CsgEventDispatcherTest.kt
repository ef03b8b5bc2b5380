/*
 * Checks that dispatching to a key reaches only the listeners still registered under that key. The
 * lambda added to "a" and then removed by the same reference receives nothing, and the listener on
 * "b" is not called.
 */
package com.soltavia.csg4

import org.junit.Assert.assertEquals
import org.junit.Test

class CsgEventDispatcherTest {

    @Test
    fun dispatchReachesTheListenersOfItsKeyOnly() {
        val dispatcher = CsgEventDispatcher<String, Int>()
        val received = mutableListOf<String>()
        val removed: (Int) -> Unit = { received += "removed $it" }
        dispatcher.addListener("a", { received += "a $it" })
        dispatcher.addListener("b", { received += "b $it" })
        dispatcher.addListener("a", removed)
        dispatcher.removeListener("a", removed)

        dispatcher.dispatch("a", 1)

        assertEquals(listOf("a 1"), received)
    }
}
