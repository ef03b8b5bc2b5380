package com.prireto.sc3.commons

import com.soltavia.csg4.CsgSimpleEventDispatcher

/** The older layer's name for [CsgSimpleEventDispatcher]. */
typealias EventDispatcher<T> = CsgSimpleEventDispatcher<T>
