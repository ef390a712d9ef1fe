/*
 * Downloads the update, then hands the file to the system package installer through a FileProvider
 * content URI.
 */
package com.symerex.app

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider

internal suspend fun installUpdate(context: Context, target: AndroidUpdate) {
    val file = downloadUpdate(context, target)
    // The authority must match a declared provider, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.updates",
        file,
    )
    context.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
    )
}
