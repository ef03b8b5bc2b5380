package com.soltavia.csg4.services.user_api

/**
 * Has no members; any class implements it without adding code.
 */
interface CsgAuthenticator
