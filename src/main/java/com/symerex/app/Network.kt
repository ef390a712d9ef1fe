package com.symerex.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [block], turning its exceptions (not cancellation) into a failed Result. */
inline fun <T> result(block: () -> T): Result<T> = try {
    Result.success(block())
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    Result.failure(error)
}

/** Lowercase hex SHA-256 of the UTF-8 text. */
fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

/** An absolute http(s) address from [value], resolved against [base] when relative; null otherwise. */
fun httpUri(value: String, base: URI? = null): URI? = runCatching {
    val uri = URI(value.trim())
    val absolute = if (base != null && !uri.isAbsolute) base.resolve(uri) else uri
    absolute.takeIf { it.scheme?.lowercase() in setOf("http", "https") && !it.host.isNullOrEmpty() }
}.getOrNull()

fun String.httpUri(): URI? = httpUri(this)

/** Percent-encodes one query value or path segment (spaces as %20). */
fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

/** The body of [uri] as text and the address it was finally read from, after redirects. */
suspend fun download(uri: URI): Pair<String, URI> = withContext(Dispatchers.IO) {
    val connection = uri.toURL().openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = true
        val code = connection.responseCode
        if (code !in 200..299) throw IptvFailure("El servidor respondió con un error ($code).")
        val body = connection.inputStream.use { it.readBytes().decodeToString() }
        body to connection.url.toURI()
    } finally {
        connection.disconnect()
    }
}

/** The text shown for a failed load: the provider's own message, or one for a network fault. */
fun Throwable.userMessage(): String = when (this) {
    is IptvFailure -> message ?: "No se pudo cargar el catálogo."
    is IOException -> "No se pudo conectar con el servidor. Revisa la dirección y tu conexión."
    else -> "No se pudo cargar el catálogo."
}
