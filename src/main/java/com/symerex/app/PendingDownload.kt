package com.symerex.app

import java.io.File
import java.io.InputStream

internal suspend fun writeUpdateToFile(stream: InputStream, pending: File) {
    pending.outputStream().buffered().use { output ->
        // Caps the downloaded package at 350 MiB.
        stream.copyUpdateData(output, 367001600L)
    }
}
