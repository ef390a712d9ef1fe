/*
 * Loads a media catalogue from an IPTV provider, either by downloading and parsing an M3U playlist
 * or by querying an Xtream-style player_api.php endpoint. For Xtream sources, catalog
 * authenticates first and then loads every MediaKind section at the same time. Each section
 * fetches its stream list and its category list together. Every API call goes through request,
 * which adds the credentials as query parameters and parses the body as JSON, while stream URLs
 * carry the same credentials as path segments. Problems are raised as IptvFailure or IptvRejected,
 * with messages meant to be shown to the user.
 */
package com.symerex.app

import android.util.Base64
import java.net.URI
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class IptvClient(private val source: Source) {
    /**
     * This is a getter, so each access reads source.url() again; a missing URL throws IptvFailure
     * at the first call that builds a request.
     */
    private val base: URI
        get() = source.url() ?: throw IptvFailure("Introduce una URL HTTP o HTTPS válida.")

    suspend fun catalog(onLive: (suspend (Catalog) -> Unit)? = null): Catalog = withContext(Dispatchers.Default) {
        if (source.mode == SourceMode.M3U) {
            // The playlist is parsed against the URL returned with the text, not the configured
            // one.
            val (text, finalUrl) = download(base)
            val items = parsePlaylist(text, finalUrl)
            if (items.isEmpty()) throw IptvFailure("La lista no contiene contenido disponible.")
            return@withContext Catalog(items)
        }

        // The username must not be blank, but the password only has to be non-empty, so a
        // whitespace-only password is accepted.
        if (source.username.isBlank() || source.password.isEmpty()) {
            throw IptvFailure("Introduce el usuario y la contraseña del proveedor.")
        }
        val auth = request()
        val user = (auth as? JSONObject)?.optJSONObject("user_info")
        // The string "1", Int 1, Long 1 and true all count as authenticated; a missing user_info
        // or any other value is rejected.
        val authenticated = listOf<Any?>("1", 1, 1L, true).contains(user?.opt("auth"))
        // A missing status field counts as active.
        val active = user?.text("status")?.equals("active", true) ?: true
        if (!authenticated || !active) throw IptvRejected()

        val results = coroutineScope {
            // Each section is wrapped in result, so one failing kind does not cancel the others.
            val loads = MediaKind.entries.map { kind ->
                async { kind to result { section(kind) } }
            }
            // Publish live channels early when at least one of them is playable and not adult.
            onLive?.let { notify ->
                val live = loads[MediaKind.LIVE.ordinal].await().second.getOrNull()
                if (live.orEmpty().any { it.playback != null && !it.isAdult }) notify(Catalog(live.orEmpty()))
            }
            loads.map { it.await() }
        }
        val items = results.flatMap { it.second.getOrNull().orEmpty() }
        // If nothing loaded, the first section error in entry order is rethrown; the generic
        // message is used only when every section succeeded but was empty.
        if (items.isEmpty()) throw results.firstNotNullOfOrNull { it.second.exceptionOrNull() }
            ?: IptvFailure("El servidor no devolvió contenido disponible.")
        // The kinds that failed are passed on. For example, if LIVE and MOVIE load but SERIES
        // throws, the result is Catalog(items, {SERIES}).
        Catalog(items, results.filter { it.second.isFailure }.map { it.first }.toSet())
    }

    suspend fun synopsis(id: String): String? {
        // A response that is not a JSON object gives null; otherwise the summary is taken from
        // info, then movie_data, then the top level.
        val value = request("get_vod_info", "vod_id" to id) as? JSONObject ?: return null
        return value.optJSONObject("info").summary()
            ?: value.optJSONObject("movie_data").summary()
            ?: value.summary()
    }

    internal suspend fun currentProgramme(channel: Media, now: Instant = Instant.now()): LiveProgramme? {
        val id = channel.providerId ?: return null
        if (source.mode != SourceMode.XTREAM || channel.kind != MediaKind.LIVE) return null
        val json = request("get_short_epg", "stream_id" to id, "limit" to "4") as? JSONObject
            ?: return null
        val listings = json.optJSONArray("epg_listings")?.records() ?: return null
        return listings.firstNotNullOfOrNull { listing ->
            val encodedTitle = listing.text("title") ?: return@firstNotNullOfOrNull null
            val start = listing.scalar("start_timestamp").providerDate()?.let { Instant.ofEpochSecond(it.toLong()) }
            val end = listing.scalar("stop_timestamp").providerDate()?.let { Instant.ofEpochSecond(it.toLong()) }
            // A listing matches when start <= now < end. For example, with start 100 and stop 200,
            // now = 200 is skipped.
            if (start == null || end == null || now < start || now >= end) return@firstNotNullOfOrNull null
            // Titles may be Base64-encoded; fall back to the raw text when decoding yields nothing usable.
            val title = runCatching {
                // With throwOnInvalidSequence, malformed UTF-8 throws inside runCatching. Decoded
                // text that is blank or contains control characters is also dropped, so a plain
                // title that happens to decode to binary keeps its raw form.
                Base64.decode(encodedTitle, Base64.DEFAULT).decodeToString(throwOnInvalidSequence = true)
            }.getOrNull()?.takeIf { value -> value.isNotBlank() && value.all { !it.isISOControl() } }
                ?: encodedTitle
            LiveProgramme(title, start, end)
        }
    }

    @Throws(IptvFailure::class)
    suspend fun episodes(id: String): List<Season> {
        val value = request("get_series_info", "series_id" to id) as? JSONObject
        val source = value?.opt("episodes")
        // Seasons come either from object keys or from array positions numbered from 1.
        val seasons = when (source) {
            is JSONObject -> source.keys().asSequence().map { it to source.opt(it) }.toList()
            is JSONArray -> (0 until source.length()).map { (it + 1).toString() to source.opt(it) }
            else -> emptyList()
        }
        return seasons.mapNotNull { (number, values) ->
            val items = values.records().mapNotNull { episode ->
                val episodeID = episode.scalar("id") ?: return@mapNotNull null
                // A missing or non-numeric episode_num becomes 0, which also produces the default
                // title "Episodio 0".
                val order = episode.scalar("episode_num")?.toIntOrNull() ?: 0
                Episode(episodeID, episode.text("title") ?: "Episodio $order", order,
                    streamUrl(MediaKind.SERIES, episodeID, episode.text("container_extension") ?: "mp4"))
            }.sortedBy { it.number }
            if (items.isEmpty()) null else Season(number, items)
        }.sortedWith(compareBy({ it.number.toIntOrNull() ?: Int.MAX_VALUE }, { it.number }))
            .also { if (it.isEmpty()) throw IptvFailure("El servidor no devolvió episodios.") }
    }

    private suspend fun section(kind: MediaKind): List<Media> = coroutineScope {
        val action = if (kind == MediaKind.SERIES) "get_series" else "get_${kind.command}_streams"
        // If the categories fail to load, the map is empty and every title gets "Sin categoría". A
        // failure of the stream list itself still propagates.
        val categories = async {
            result { request("get_${kind.command}_categories").records() }
                .getOrDefault(emptyList())
                .mapNotNull { category -> category.scalar("category_id")?.let { it to category } }
                .toMap()
        }
        val records = request(action).records()
        val categoryNames = categories.await()
        records.mapNotNull { record ->
            val id = record.scalar(if (kind == MediaKind.SERIES) "series_id" else "stream_id") ?: return@mapNotNull null
            val title = record.text("name") ?: return@mapNotNull null
            val category = categoryNames[record.scalar("category_id")]
            val playback = when (kind) {
                // Live channels play as m3u8, with the ts URL of the same stream as the alternate.
                MediaKind.LIVE -> streamUrl(kind, id, "m3u8")
                MediaKind.MOVIE -> streamUrl(kind, id, record.text("container_extension") ?: "mp4")
                MediaKind.SERIES -> null
            }
            val direct = record.text("direct_source")?.let { httpUri(it, base) }?.toString()
            val fallback = when (kind) {
                MediaKind.LIVE -> streamUrl(kind, id, "ts")
                // For movies, direct_source is the alternate only when it differs from the built
                // URL.
                MediaKind.MOVIE -> direct?.takeUnless { it == playback }
                MediaKind.SERIES -> null
            }
            Media(
                id = "${kind.path}:$id",
                title = title,
                category = category?.text("category_name") ?: "Sin categoría",
                kind = kind,
                artwork = (record.text("stream_icon") ?: record.text("cover"))?.let { httpUri(it, base) }?.toString(),
                playback = if (kind == MediaKind.SERIES) null else playback ?: direct,
                alternate = fallback,
                providerId = id,
                synopsis = record.summary(),
                adult = record.markedAdult() || category?.markedAdult() == true,
                addedAt = record.scalar("added").providerDate() ?: record.scalar("last_modified").providerDate()
            )
        }
    }

    private fun streamUrl(kind: MediaKind, id: String, extension: String): String {
        // The username, the password and the combined "id.extension" each pass through encode as
        // separate path segments.
        return "$base/${kind.path}/${encode(source.username)}/${encode(source.password)}/${encode("$id.${extension}")}"
    }

    private suspend fun request(action: String? = null, vararg query: Pair<String, String>): Any {
        val parameters = listOfNotNull(
            "username" to source.username,
            "password" to source.password,
            if (action != null) "action" to action else null
        ) + query
        // Only the body of the download is used.
        val body = download(URI.create("$base/player_api.php?${parameters.joinToString("&") { "${it.first}=${encode(it.second)}" }}")).first
        val value = try {
            body.let(::JSONTokener).nextValue()
        } catch (error: Exception) {
            // Any parse error becomes the same IptvFailure, and the original exception is not
            // kept.
            throw IptvFailure("La respuesta del servidor no tiene el formato esperado.")
        }
        return value!!
    }
}
