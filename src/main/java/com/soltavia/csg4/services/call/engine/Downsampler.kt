/*
 * Holds the input and output rates for a downsampling, with no logic.
 */
package com.soltavia.csg4.services.call.engine

class Downsampler(val inputRate: Int, val outputRate: Int)
