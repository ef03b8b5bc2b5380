/*
 * Styles of scroll request that the presenter can post to the list.
 */
package com.soltavia.csg4.modules.messaging.presenters

enum class CsgMessagingScrollRequestType {
    NORMAL,
    SNAP_TOP,
    SMOOTH
}
