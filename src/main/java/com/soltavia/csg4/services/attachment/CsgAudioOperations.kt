/*
 * Reads an audio file's duration in milliseconds through MediaMetadataRetriever.
 */
package com.soltavia.csg4.services.attachment

import com.prireto.sc3.logging.Logger

import android.media.MediaMetadataRetriever
import android.net.Uri


import com.prireto.sc3.MainApplication

class CsgAudioOperations {
    fun getDuration(uri: Uri): Int {
        return try {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(MainApplication.getContext(), uri)
            // Any failure returns 0 after logging, including a missing duration value, which makes
            // toInt throw.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toInt()
        } catch (e: Exception) {
            Logger.log(javaClass.simpleName, "Cannot get duration of audio in: $uri")
            0
        }
    }
}
