package com.soltavia.csg4.services.application

/**
 * Application wide events
 */
interface CsgApplicationEventHandler
