package com.soltavia.csg4.services.connection

/**
 * This interface has no members. Callers cast to ConnectionControllerImpl to use it.
 */
internal interface CsgConnectionController
