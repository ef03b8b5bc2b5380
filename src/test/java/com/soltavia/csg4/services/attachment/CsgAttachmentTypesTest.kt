/*
 * Checks messageTypeOf, which maps a file name and mime type to a message type. The JPEG and MP4
 * samples give IMAGE and VIDEO. The voice-note name gives VOICE_NOTE even with surrounding spaces,
 * while another m4a name gives AUDIO, and a null name with a PDF type gives GENERIC_FILE.
 */
package com.soltavia.csg4.services.attachment

import com.prireto.sc3.modules.messaging.MessageType
import org.junit.Assert.assertEquals
import org.junit.Test

class CsgAttachmentTypesTest {

    @Test
    fun aFileIsSentAsTheFirstTypeItMatches() {
        assertEquals(MessageType.IMAGE, messageTypeOf("photo.jpg", "image/jpeg"))
        assertEquals(MessageType.VIDEO, messageTypeOf("clip.mp4", "video/mp4"))
        // A voice note is audio too: its name decides before its mime type.
        assertEquals(MessageType.VOICE_NOTE, messageTypeOf(" 1700_VN.m4a ", "audio/m4a"))
        assertEquals(MessageType.AUDIO, messageTypeOf("song.m4a", "audio/m4a"))
        assertEquals(MessageType.GENERIC_FILE, messageTypeOf(null, "application/pdf"))
    }
}
