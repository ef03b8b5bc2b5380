/*
 * Holds one scroll request: target position, scroll style and offset.
 */
package com.soltavia.csg4.modules.messaging.presenters

data class CsgMessagingScrollRequest(
    val position: Int,
    val type: CsgMessagingScrollRequestType,
    val offset: Int
)
