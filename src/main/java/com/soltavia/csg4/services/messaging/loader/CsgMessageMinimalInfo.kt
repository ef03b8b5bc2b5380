package com.soltavia.csg4.services.messaging.loader

/**
 * Just enough of an item to find the unread ones: its id and read flag.
 */
class CsgMessageMinimalInfo(val id: Long, val read: Boolean)
