/*
 * Reads a stream or response body fully into memory, throwing IllegalArgumentException once the
 * total would pass a byte limit.
 */
package com.jalvedor.app

import java.io.ByteArrayOutputStream
import java.io.InputStream

import okhttp3.ResponseBody

internal fun InputStream.readBoundedBytes(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(4096)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // The check runs before writing, so exactly limit bytes pass; with limit 5000, reads of
        // 4096 and 4096 throw at 8192.
        if (output.size() + read > limit) {
            throw IllegalArgumentException("Input too large")
        }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

internal fun ResponseBody.readBoundedText(limit: Long): String =
    byteStream().use { input ->
        input.readBoundedBytes(limit.toInt()).toString(Charsets.UTF_8)
    }
