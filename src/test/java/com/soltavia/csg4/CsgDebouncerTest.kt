package com.soltavia.csg4

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test

class CsgDebouncerTest {

    @Test
    fun aBurstOfCallsRunsTheActionOnce() {
        val runs = AtomicInteger()
        val debouncer = CsgDebouncer(CoroutineScope(Dispatchers.Default), 200) { runs.incrementAndGet() }

        repeat(3) { debouncer() }
        Thread.sleep(1000)

        assertEquals(1, runs.get())
    }
}
