/*
 * Models one media entry of kind LIVE, MOVIE or SERIES, derives flags and a cleaned title from its
 * fields, and converts it to and from org.json. fromJson reads the same keys that toJson writes,
 * and the kind is stored by its enum name.
 */
package com.symerex.app

import org.json.JSONObject

data class Media(
    val id: String,
    val title: String,
    val category: String,
    val kind: MediaKind,
    val artwork: String? = null,
    val playback: String? = null,
    val alternate: String? = null,
    val providerId: String? = null,
    val synopsis: String? = null,
    val adult: Boolean? = null,
    val addedAt: Double? = null
) {
    /**
     * The adult flag counts only when it is exactly true; otherwise a match of the adultTitle
     * regex in either the category or the title also marks the entry.
     */
    val isAdult: Boolean get() = adult == true || adultTitle.containsMatchIn(category) || adultTitle.containsMatchIn(title)
    /**
     * Because && binds tighter than ||, this is true for any MOVIE, for a SERIES with a
     * providerId, or for any kind with a playback value.
     */
    val canOpen: Boolean get() = kind == MediaKind.MOVIE || kind == MediaKind.SERIES && providerId != null || playback != null

    /**
     * For title "Evento® | 12 | Canal X | HD®", "Evento®" is a tag because it ends in ®, and "12"
     * follows it, so start reaches 2; "HD®" is dropped at the end, giving "Canal X".
     */
    val displayTitle: String
        get() {
            if (kind != MediaKind.LIVE || !title.contains('|')) return title
            val parts = title.split('|').map(String::trim).filter(String::isNotEmpty)
            var start = 0
            var evento = false
            // The loop guards keep at least one part, so an all-tag title still shows its last
            // part.
            while (start + 1 < parts.size && isTag(parts[start])) {
                evento = evento || parts[start].startsWith("evento", ignoreCase = true)
                start++
            }
            // After an "evento" tag, a numeric code belongs to the tags, not to the channel name.
            if (evento && start + 1 < parts.size && parts[start].toIntOrNull() != null) start++
            var end = parts.size
            // A part equal to the category is also treated as a tag at either end.
            while (end - 1 > start && isTag(parts[end - 1])) end--
            return parts.subList(start, end).joinToString(" | ").ifEmpty { title }
        }

    private fun isTag(value: String) = value.endsWith('®') || value.lowercase() in liveTitleTags || category.equals(value, ignoreCase = true)

    /**
     * org.json drops a key when put gets null, so null fields are left out.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("category", category)
        .put("kind", kind.name)
        .put("artwork", artwork)
        .put("playback", playback)
        .put("alternate", alternate)
        .put("providerId", providerId)
        .put("synopsis", synopsis)
        .put("adult", adult)
        .put("addedAt", addedAt)

    companion object {
        // A missing id, title, category or kind makes getString throw. An unknown kind name makes
        // valueOf throw. A non-boolean adult becomes null, and any numeric addedAt becomes a
        // Double.
        fun fromJson(json: JSONObject) = Media(
            id = json.getString("id"),
            title = json.getString("title"),
            category = json.getString("category"),
            kind = MediaKind.valueOf(json.getString("kind")),
            artwork = json.text("artwork"),
            playback = json.text("playback"),
            alternate = json.text("alternate"),
            providerId = json.text("providerId"),
            synopsis = json.text("synopsis"),
            adult = json.opt("adult") as? Boolean,
            addedAt = (json.opt("addedAt") as? Number)?.toDouble()
        )
    }
}
