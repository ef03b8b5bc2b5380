package com.soltavia.csg4.services.random_generator

/**
 * This interface declares no members, so callers use the implementation's own methods.
 */
interface CsgRandomGenerator
