package com.soltavia.csg4.services.message

/**
 * This interface declares no members.
 */
interface CsgMessageService
