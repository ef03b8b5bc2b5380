/*
 * Exposes one shared CsgProvider through the companion; @JvmField makes it a plain static field
 * for Java callers.
 */
package com.soltavia.csg4.services

class CsgProvider : CsgDefaultProvider() {

    companion object {
        @JvmField
        val instance = CsgProvider()
    }

}
