package com.soltavia.csg4.services.contact

/**
 * It has no members, so implementing it requires no methods.
 */
interface CsgContactService
