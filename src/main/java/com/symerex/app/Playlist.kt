/*
 * Turns the text of an M3U list into Media entries and gives server names a key for comparison.
 * parsePlaylist reads the lines once and holds the last #EXTINF header until the next address line
 * uses it. That header supplies the name, category and logo, and the address path sets the kind.
 */
package com.symerex.app

import java.net.URI
import java.text.Normalizer

/** Words in a title or category that mark adult content. */
val adultTitle = Regex("""(?i)(\bxxx\b|\badult|\bporn|\berótic|\berotic|\+18\b|\b18\+)""")

/** Lowercase tags that providers add around live channel names ("HD", "ES", "24/7"...). */
val liveTitleTags = setOf(
    "hd", "fhd", "uhd", "sd", "4k", "hevc", "h265", "live", "en vivo", "24/7", "vip", "evento", "eventos",
    "latino", "latam", "es", "mx", "ar", "co", "cl", "pe", "us",
)

/** Key of an Iroman server name: accents, case, spaces and punctuation don't count. */
fun iromanKey(name: String): String =
    Normalizer.normalize(name, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase().filter(Char::isLetterOrDigit)

/**
 * The JVM name differs because this extension and the top-level function would otherwise both
 * compile to a static iromanKey(String) in the same class.
 */
@JvmName("iromanKeyOf")
fun String.iromanKey(): String = iromanKey(this)

/**
 * Captures key="value" pairs: group-title="Cine" gives group-title and Cine. A value can't hold a
 * quote.
 */
private val playlistAttribute = Regex("""([A-Za-z0-9_-]+)="([^"]*)"""")

/**
 * The entries of an M3U list: each #EXTINF line gives the name (after the comma that follows the
 * attributes), group-title and tvg-logo of the address on the next line. Addresses are resolved
 * against [base], the list's final address; /movie/ and /series/ paths are movies and series, the
 * rest live channels.
 */
fun parsePlaylist(text: String, base: URI): List<Media> {
    val items = mutableListOf<Media>()
    // The pending header. A second #EXTINF before any address replaces the first, while blank
    // lines and other # lines leave it in place.
    var info: String? = null
    for (raw in text.lineSequence()) {
        val line = raw.trim()
        when {
            line.startsWith("#EXTINF", ignoreCase = true) -> info = line
            line.isEmpty() || line.startsWith("#") -> Unit
            else -> {
                val header = info ?: continue
                // Cleared before the address is checked, so a rejected address still uses up its
                // header.
                info = null
                val url = httpUri(line, base) ?: continue
                val attributes = playlistAttribute.findAll(header).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
                // The name follows the first comma outside quoted attribute values.
                var quoted = false
                // For #EXTINF:-1 tvg-name="A,B",Canal the comma inside the quotes is passed over,
                // and the title is Canal.
                val comma = header.indices.firstOrNull { index ->
                    if (header[index] == '"') quoted = !quoted
                    !quoted && header[index] == ','
                }
                // With no comma, or nothing after it, tvg-name becomes the title, and an entry
                // with neither is dropped.
                val title = comma?.let { header.substring(it + 1).trim() }.orEmpty().ifEmpty { attributes["tvg-name"].orEmpty() }
                if (title.isEmpty()) continue
                val path = url.rawPath.orEmpty()
                // /movie/ is tested first, so a path holding both is a movie.
                val kind = when {
                    "/movie/" in path -> MediaKind.MOVIE
                    "/series/" in path -> MediaKind.SERIES
                    else -> MediaKind.LIVE
                }
                items += Media(
                    id = "m3u:$url",
                    title = title,
                    category = attributes["group-title"]?.trim()?.ifEmpty { null } ?: "Sin categoría",
                    kind = kind,
                    artwork = attributes["tvg-logo"]?.takeIf { it.isNotBlank() }?.let { httpUri(it, base) }?.toString(),
                    playback = url.toString(),
                )
            }
        }
    }
    // The same address listed twice is one entry (ids must be unique for the lists).
    return items.distinctBy { it.id }
}
