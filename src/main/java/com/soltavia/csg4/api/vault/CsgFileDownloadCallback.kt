/*
 * Streams an OkHttp download response into a file and reports the outcome through result, which
 * each path completes once. A failed call or an IO error ends as FAILED and is logged unless the
 * call was cancelled. A 404 or 410 ends as EXPIRED before any body is read. Progress is the bytes
 * received over the declared length.
 */
package com.soltavia.csg4.api.vault

import com.prireto.sc3.logging.Logger
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * Writes a vault download to destination, telling onProgress the percentage received (0-100), and
 * completes result: OK once written, EXPIRED when the vault no longer holds the file (404/410),
 * FAILED otherwise (a cancelled call too, without logging).
 */
class CsgFileDownloadCallback(
    private val destination: File,
    private val result: CompletableDeferred<CsgVaultDownloadResult>,
    private val onProgress: (Long) -> Unit,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (!call.isCanceled()) Logger.error(javaClass.simpleName, "Download failed", e)
        result.complete(CsgVaultDownloadResult.FAILED)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response and its body on every return, the early ones included.
        response.use {
            if (response.code == 404 || response.code == 410) {
                result.complete(CsgVaultDownloadResult.EXPIRED)
                return
            }
            if (!response.isSuccessful) {
                result.complete(CsgVaultDownloadResult.FAILED)
                return
            }
            try {
                val body = response.body!!
                val total = body.contentLength()
                var received = 0L
                val buffer = ByteArray(8192)
                body.byteStream().use { input ->
                    destination.outputStream().use { output ->
                        var count = input.read(buffer)
                        while (count != -1) {
                            output.write(buffer, 0, count)
                            received += count
                            // contentLength is -1 when the length is unknown, so progress is
                            // reported only for a known length; for example, 4096 of 16384 bytes
                            // gives 25.
                            if (total > 0) onProgress(received * 100 / total)
                            count = input.read(buffer)
                        }
                    }
                }
                // This runs after the loop so that a body of unknown or zero length still reports
                // completion.
                onProgress(100L)
                result.complete(CsgVaultDownloadResult.OK)
            } catch (e: IOException) {
                if (!call.isCanceled()) Logger.error(javaClass.simpleName, "Download failed", e)
                // A partly written file is removed so that it is not taken for a complete
                // download.
                destination.delete()
                result.complete(CsgVaultDownloadResult.FAILED)
            }
        }
    }
}
