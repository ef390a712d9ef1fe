package com.symerex.app

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Writes into the caller's buffer, after any bytes already in it.
 */
internal suspend fun readUpdateBody(stream: InputStream, buffer: ByteArrayOutputStream) {
    // Caps the update metadata response at 96 KiB.
    stream.copyUpdateData(buffer, 98304L)
}
