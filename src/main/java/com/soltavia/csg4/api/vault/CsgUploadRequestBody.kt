/*
 * Feeds an in-memory byte array to OkHttp in 8192-byte chunks and reports the percentage sent
 * after each write.
 */
package com.soltavia.csg4.api.vault

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * The bytes of an upload, written in chunks; onProgress gets the id and the percentage sent (0-100).
 */
class CsgUploadRequestBody(
    private val bytes: ByteArray,
    private val id: Long,
    private val onProgress: (Long, Long) -> Unit,
) : RequestBody() {

    override fun contentType() = "application/octet-stream".toMediaType()

    override fun contentLength() = bytes.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        var offset = 0
        while (offset < bytes.size) {
            val count = minOf(CHUNK_SIZE, bytes.size - offset)
            sink.write(bytes, offset, count)
            offset += count
            // The multiplication is done in Long before dividing so large files don't overflow;
            // for example, 8192 of 20000 bytes gives 40.
            onProgress(id, offset * 100L / bytes.size)
        }
        // An empty body never enters the loop, so completion is reported here.
        if (bytes.isEmpty()) onProgress(id, 100L)
    }

    companion object {
        private const val CHUNK_SIZE = 8192
    }
}
