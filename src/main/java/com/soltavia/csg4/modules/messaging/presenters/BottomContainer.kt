package com.soltavia.csg4.modules.messaging.presenters

/**
 * Which bar the bottom of the messaging screen shows.
 */
enum class BottomContainer {
    CHAT, VOICE_NOTE_RECORD, VOICE_NOTE_PREVIEW
}
