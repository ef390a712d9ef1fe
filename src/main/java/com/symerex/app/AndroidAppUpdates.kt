package com.symerex.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val DOWNLOADING = "Descargando la actualización…"

/**
 * The update check (every 15 minutes, and on each [requestedCheck]) and the offer of a newer
 * version; accepting downloads the package and hands it to the system installer.
 */
@Composable
fun AndroidAppUpdates(enabled: Boolean, requestedCheck: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts at the current request, so the check at launch stays silent.
    val completedCheck = rememberSaveable { mutableIntStateOf(requestedCheck) }
    val check = remember { mutableStateOf<UpdateCheck?>(null) }
    val update = remember { mutableStateOf<AndroidUpdate?>(null) }
    val dismissedVersion = rememberSaveable { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(requestedCheck) {
        runUpdateCheckLoop(requestedCheck, completedCheck, check, update, dismissedVersion, message)
    }
    val offer = update.value?.takeIf { it.version != dismissedVersion.value }
    val status = check.value
    val text = when {
        !enabled -> return
        status == UpdateCheck.SEARCHING -> "Buscando actualizaciones…"
        status == UpdateCheck.CURRENT -> "Ocean TV está actualizada."
        status == UpdateCheck.FAILED -> "No se pudo comprobar si hay actualizaciones."
        offer != null -> message.value ?: "Nueva versión ${offer.version} disponible."
        else -> return
    }
    // Held above the phone's tab bar (64 dp), so its tabs stay usable while the panel shows.
    Box(Modifier.fillMaxSize().systemBarsPadding().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 80.dp), contentAlignment = Alignment.BottomCenter) {
        Surface(shape = RoundedCornerShape(16.dp)) {
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The text wraps, so both buttons keep their width.
                Text(text, Modifier.weight(1f, fill = false))
                if (status == null && offer != null) {
                    if (message.value != DOWNLOADING) {
                        TextButton(onClick = {
                            message.value = DOWNLOADING
                            scope.launch {
                                result { installUpdate(context, offer) }
                                    .onSuccess { message.value = null }
                                    .onFailure { message.value = "No se pudo descargar la actualización." }
                            }
                        }) { Text("Actualizar") }
                    }
                    TextButton(onClick = { dismissedVersion.value = offer.version }) { Text("Ahora no") }
                } else if (status != UpdateCheck.SEARCHING) {
                    TextButton(onClick = { check.value = null }) { Text("Cerrar") }
                }
            }
        }
    }
}

/** The update the service offers, or null when it is not newer than this app. */
internal suspend fun fetchAndroidUpdate(): AndroidUpdate? {
    val address = OceanNet.address("update") ?: throw IOException("OceanNet no está configurado.")
    val body = ByteArrayOutputStream()
    withContext(Dispatchers.IO) { openUpdate(address).use { readUpdateBody(it, body) } }
    val json = JSONObject(body.toString(Charsets.UTF_8.name()))
    val offered = AndroidUpdate(json.getString("version"), address.resolve(json.getString("url")))
    return offered.takeIf { isNewerVersion(it.version, OceanNet.appVersion().orEmpty()) }
}

/** Compares dotted versions part by part as numbers; a missing part counts as 0. */
internal fun isNewerVersion(offered: String, current: String): Boolean {
    val a = offered.split('.', '-').map { it.toIntOrNull() ?: 0 }
    val b = current.split('.', '-').map { it.toIntOrNull() ?: 0 }
    for (index in 0 until maxOf(a.size, b.size)) {
        val difference = a.getOrElse(index) { 0 } - b.getOrElse(index) { 0 }
        if (difference != 0) return difference > 0
    }
    return false
}

/** Downloads the package under cacheDir/updates/ (the UpdateFileProvider's path). */
internal suspend fun downloadUpdate(context: Context, update: AndroidUpdate): File = withContext(Dispatchers.IO) {
    val folder = File(context.cacheDir, "updates").apply { mkdirs() }
    val target = File(folder, "ocean-tv-update.apk")
    val pending = File(folder, "ocean-tv-update.apk.part")
    openUpdate(update.url).use { writeUpdateToFile(it, pending) }
    if (!pending.renameTo(target)) throw IOException("No se pudo guardar la actualización.")
    target
}

/** Copies at most [limit] bytes; a longer stream fails. */
internal suspend fun InputStream.copyUpdateData(output: OutputStream, limit: Long): Long = withContext(Dispatchers.IO) {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var total = 0L
    while (true) {
        ensureActive()
        val read = read(buffer)
        if (read < 0) break
        total += read
        if (total > limit) throw IOException("La actualización supera el tamaño permitido.")
        output.write(buffer, 0, read)
    }
    total
}

private fun openUpdate(address: URI): InputStream {
    val connection = address.toURL().openConnection() as HttpURLConnection
    connection.connectTimeout = 15_000
    connection.readTimeout = 30_000
    if (connection.responseCode !in 200..299) {
        connection.disconnect()
        throw IOException("HTTP ${connection.responseCode}")
    }
    return connection.inputStream
}
