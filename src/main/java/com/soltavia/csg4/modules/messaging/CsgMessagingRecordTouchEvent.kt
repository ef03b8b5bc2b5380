package com.soltavia.csg4.modules.messaging

/**
 * A touch on the record button: what happened and in which area the finger is.
 */
class CsgMessagingRecordTouchEvent(val type: CsgMessagingRecordTouchEventType, val location: CsgMessagingRecordTouchEventLocation)

enum class CsgMessagingRecordTouchEventType { PRESS, RELEASE, MOVE }

enum class CsgMessagingRecordTouchEventLocation { RECORD_AREA, CANCEL_AREA, LOCK_AREA }
