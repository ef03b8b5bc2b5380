package com.soltavia.csg4.services.random_generator

interface CsgRandomGenerator {
    fun initEntropySources()

    fun generateRandomBytes(numBytes: Int): ByteArray
}
