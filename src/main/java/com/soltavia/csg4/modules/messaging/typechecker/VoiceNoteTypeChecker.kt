/*
 * Matches on the name alone, case-insensitively under Locale.US, e.g. "Memo_VN.M4A" passes but
 * "memo.m4a" does not.
 */
package com.soltavia.csg4.modules.messaging.typechecker

import com.prireto.sc3.modules.messaging.MessageType
import java.util.Locale

/**
 * Voice notes are recorded as <name>_vn.m4a.
 */
class VoiceNoteTypeChecker : CsgTypeChecker {
    override fun check(name: String, mimeType: String) = name.toLowerCase(Locale.US).endsWith("_vn.m4a")
    override fun type() = MessageType.VOICE_NOTE
}
