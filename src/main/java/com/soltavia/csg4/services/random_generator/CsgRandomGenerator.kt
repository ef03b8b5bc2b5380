/*
 * Contract for producing a byte array of a requested length.
 */
package com.soltavia.csg4.services.random_generator

interface CsgRandomGenerator {
    fun generateRandomBytes(numBytes: Int): ByteArray
}
