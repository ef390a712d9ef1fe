/*
 * Holds featured title lists per media kind and converts them to and from JSON. fromJson caps each
 * list (10 live, 7 movie, 7 series, 8 home live) and leaves homeLive null when the home_live array
 * is absent, so toJson then writes no home_live key.
 */
package com.symerex.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Featured titles per media kind, with optional home-screen live picks and a live category. */
data class FeaturedSelection(
    val live: List<String> = emptyList(),
    val movie: List<String> = emptyList(),
    val series: List<String> = emptyList(),
    val homeLive: List<String>? = null,
    val liveCategory: String? = null,
) {
    fun titles(kind: MediaKind): List<String> = when (kind) {
        MediaKind.LIVE -> live
        MediaKind.MOVIE -> movie
        MediaKind.SERIES -> series
    }

    /**
     * A null liveCategory leaves live_category out, because org.json's put with a null value
     * removes the key.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("live", JSONArray(live))
        .put("movie", JSONArray(movie))
        .put("series", JSONArray(series))
        .apply { homeLive?.let { put("home_live", JSONArray(it)) } }
        .put("live_category", liveCategory)

    companion object {
        fun fromJson(json: JSONObject): FeaturedSelection =
            FeaturedSelection(
                live = json.readStrings("live", 10),
                movie = json.readStrings("movie", 7),
                series = json.readStrings("series", 7),
                homeLive = json.readStrings("home_live", 8).takeIf { json.optJSONArray("home_live") != null },
                liveCategory = json.text("live_category"),
            )

        /** Reads at most [max] string entries of the array [name], skipping non-string entries. */
        private fun JSONObject.readStrings(name: String, max: Int): List<String> {
            // A missing or non-array value gives an empty list.
            val values = optJSONArray(name) ?: return emptyList()
            return buildList {
                // Only the first max positions are scanned, so each skipped non-string entry
                // shortens the result: with max 7 and one number among the first seven entries, at
                // most 6 titles remain.
                for (index in 0 until minOf(max, values.length())) {
                    (values.opt(index) as? String)?.let(::add)
                }
            }
        }
    }
}
