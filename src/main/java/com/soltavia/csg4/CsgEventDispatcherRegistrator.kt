package com.soltavia.csg4

/**
 * Marker interface with two type parameters and no members to implement.
 */
interface CsgEventDispatcherRegistrator<K, T>
