package com.symerex.stubs

// Stands in for an IPTV provider (none can be reached here): an Xtream Codes server with its
// player_api.php, its M3U list (get.php) and its stream addresses. Every answer is computed from the
// JSON data file given (read again on each request):
// {"users": [{"username", "password", "status"}],
//  "categories": {"live": [{"category_id", "category_name"}], "vod": [...], "series": [...]},
//  "live": [{"stream_id", "name", "category_id", ...}], "vod": [{"stream_id", "name", "category_id",
//  "container_extension", "plot", "duration_secs", ...}], "series": [{"series_id", "name", "category_id", "plot",
//  "episodes": {"1": [{"id", "episode_num", "title", "container_extension", "duration_secs"}]}}],
//  "epg": {"<stream_id>": [{"title", "from", "to"}]}}   (from/to: seconds relative to now)
// GET /player_api.php?username&password[&action=...] -> the account check (user_info) or the action's
// answer; GET /get.php?username&password -> the M3U list of every live channel, movie and episode;
// GET /{live|movie|series}/USER/PASS/ID.EXT -> some bytes of the stream (a movie or episode with
// duration_secs tells it in the X-Content-Duration header); 404 for unknown ones.

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class ProviderServer(private val dataFile: File, port: Int = 0) : LocalServer(port) {
    fun start(): ProviderServer = apply { listen() }

    override fun answer(exchange: HttpExchange) {
        val data = JSONObject(dataFile.readText())
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        val user = user(data, query["username"], query["password"])
        when {
            path.endsWith("/player_api.php") -> send(exchange, 200, playerApi(data, user, query).toString(), "application/json")
            path.endsWith("/get.php") ->
                if (user == null) send(exchange, 401, "", "text/plain")
                else send(exchange, 200, playlist(data, query["username"]!!, query["password"]!!), "audio/x-mpegurl")
            else -> stream(exchange, data, path.trim('/').split('/').map(::decode))
        }
    }

    private fun user(data: JSONObject, username: String?, password: String?): JSONObject? =
        objects(data.optJSONArray("users")).firstOrNull { it.optString("username") == username && it.optString("password") == password }

    private fun playerApi(data: JSONObject, user: JSONObject?, query: Map<String, String>): Any {
        if (user == null) return JSONObject().put("user_info", JSONObject().put("auth", 0))
        val categories = data.optJSONObject("categories") ?: JSONObject()
        return when (val action = query["action"]) {
            // This stub's user_info carries only username, auth and status, and its server_info
            // only url and server_protocol. A real Xtream Codes panel also sends fields such as
            // exp_date, max_connections and active_cons, along with the server's port and current
            // time.
            null -> JSONObject()
                .put("user_info", JSONObject().put("username", user.optString("username")).put("auth", 1)
                    .put("status", user.optString("status", "Active")))
                .put("server_info", JSONObject().put("url", "127.0.0.1").put("server_protocol", "http"))
            "get_live_categories" -> categories.optJSONArray("live") ?: JSONArray()
            "get_vod_categories" -> categories.optJSONArray("vod") ?: JSONArray()
            "get_series_categories" -> categories.optJSONArray("series") ?: JSONArray()
            "get_live_streams" -> list(data, "live", query["category_id"])
            "get_vod_streams" -> list(data, "vod", query["category_id"])
            "get_series" -> list(data, "series", query["category_id"])
            "get_vod_info" -> objects(data.optJSONArray("vod")).firstOrNull { it.optString("stream_id") == query["vod_id"] }
                ?.let { movie -> JSONObject().put("info", JSONObject().put("name", movie.optString("name")).put("plot", movie.opt("plot")))
                    .put("movie_data", withoutKeys(movie, "plot")) }
                ?: JSONObject().put("info", JSONArray()).put("movie_data", JSONArray())
            "get_series_info" -> objects(data.optJSONArray("series")).firstOrNull { it.optString("series_id") == query["series_id"] }
                ?.let { series -> JSONObject().put("info", withoutKeys(series, "episodes")).put("episodes", series.optJSONObject("episodes") ?: JSONObject()) }
                ?: JSONObject().put("info", JSONArray()).put("episodes", JSONArray())
            "get_short_epg" -> {
                val now = System.currentTimeMillis() / 1000
                val limit = query["limit"]?.toIntOrNull() ?: 4
                val id = query["stream_id"].orEmpty()
                // Programmes that have not ended yet, in order, titles Base64-encoded as providers send them.
                val listings = objects(data.optJSONObject("epg")?.optJSONArray(id))
                    .map { Triple(it.optString("title"), now + it.optLong("from"), now + it.optLong("to")) }
                    .filter { it.third > now }.sortedBy { it.second }.take(limit)
                    .map { (title, start, stop) ->
                        JSONObject().put("epg_id", id).put("title", Base64.getEncoder().encodeToString(title.toByteArray()))
                            .put("start_timestamp", start.toString()).put("stop_timestamp", stop.toString())
                    }
                JSONObject().put("epg_listings", JSONArray(listings))
            }
            else -> JSONObject().put("error", "unknown action $action")
        }
    }

    private fun list(data: JSONObject, section: String, category: String?): JSONArray = JSONArray(
        objects(data.optJSONArray(section))
            .filter { category == null || it.optString("category_id") == category }
            .map { withoutKeys(it, "episodes") }
    )

    private fun playlist(data: JSONObject, username: String, password: String): String {
        val names = (data.optJSONObject("categories") ?: JSONObject()).let { categories ->
            listOf("live", "vod", "series").flatMap { objects(categories.optJSONArray(it)) }
                .associate { it.optString("category_id") to it.optString("category_name") }
        }
        fun entry(name: String, category: String?, logo: String?, url: String) =
            "#EXTINF:-1 tvg-name=\"$name\" tvg-logo=\"${logo.orEmpty()}\" group-title=\"${names[category].orEmpty()}\",$name\n$url\n"
        val base = "$address/"
        val account = "${encode(username)}/${encode(password)}"
        return buildString {
            append("#EXTM3U\n")
            objects(data.optJSONArray("live")).forEach {
                append(entry(it.optString("name"), it.optString("category_id"), it.optString("stream_icon", null),
                    "${base}live/$account/${it.optString("stream_id")}.ts"))
            }
            objects(data.optJSONArray("vod")).forEach {
                append(entry(it.optString("name"), it.optString("category_id"), it.optString("stream_icon", null),
                    "${base}movie/$account/${it.optString("stream_id")}.${it.optString("container_extension", "mp4")}"))
            }
            objects(data.optJSONArray("series")).forEach { series ->
                val seasons = series.optJSONObject("episodes") ?: JSONObject()
                seasons.keys().asSequence().sorted().forEach { season ->
                    objects(seasons.optJSONArray(season)).forEach {
                        append(entry("${series.optString("name")} S$season E${it.optString("episode_num")}", series.optString("category_id"),
                            series.optString("cover", null), "${base}series/$account/${it.optString("id")}.${it.optString("container_extension", "mp4")}"))
                    }
                }
            }
        }
    }

    private fun stream(exchange: HttpExchange, data: JSONObject, parts: List<String>) {
        val (kind, username, password, file) = parts.takeIf { it.size == 4 } ?: return send(exchange, 404, "", "text/plain")
        val id = file.substringBeforeLast('.')
        val item = when (kind) {
            "live" -> objects(data.optJSONArray("live")).firstOrNull { it.optString("stream_id") == id }
            "movie" -> objects(data.optJSONArray("vod")).firstOrNull { it.optString("stream_id") == id }
            "series" -> objects(data.optJSONArray("series")).firstNotNullOfOrNull { series ->
                val seasons = series.optJSONObject("episodes") ?: JSONObject()
                seasons.keys().asSequence().firstNotNullOfOrNull { season -> objects(seasons.optJSONArray(season)).firstOrNull { it.optString("id") == id } }
            }
            else -> null
        }
        if (item == null || user(data, username, password) == null) return send(exchange, 404, "", "text/plain")
        item.opt("duration_secs")?.let { exchange.responseHeaders.add("X-Content-Duration", it.toString()) }
        // A few kilobytes standing for the stream, the same for the same address.
        send(exchange, 200, "$kind/$id ".repeat(4096 / (kind.length + id.length + 2) + 1), "video/mp2t")
    }

    private fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    private fun withoutKeys(json: JSONObject, vararg keys: String): JSONObject =
        JSONObject(json.toString()).apply { keys.forEach { remove(it) } }

    private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private fun send(exchange: HttpExchange, status: Int, body: String, type: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }
}
