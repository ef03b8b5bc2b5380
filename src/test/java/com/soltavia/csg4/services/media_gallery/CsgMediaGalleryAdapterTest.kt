/*
 * Checks that updateAttachments replaces the attachments the adapter shows, reading them back
 * through itemCount and getItemId.
 */
package com.soltavia.csg4.services.media_gallery

import com.soltavia.csg4.services.attachment.CsgAttachment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The media gallery's list (E10): media that arrive while it is open are shown. */
@RunWith(RobolectricTestRunner::class)
class CsgMediaGalleryAdapterTest {
    private fun media(vararg ids: Long) = ids.map { CsgAttachment().apply { id = it } }

    @Test
    fun anUpdateWithMoreOrOtherMediaIsShown() {
        val adapter = CsgMediaGalleryAdapter(media(1)) {}
        adapter.updateAttachments(media(1, 2))
        assertEquals(listOf(1L, 2L), (0 until adapter.itemCount).map { adapter.getItemId(it) })
        // An update that shares no id with the shown list must still replace it wholly, giving ids
        // 3 and 4 rather than 1 to 4.
        adapter.updateAttachments(media(3, 4))
        assertEquals(listOf(3L, 4L), (0 until adapter.itemCount).map { adapter.getItemId(it) })
    }
}
