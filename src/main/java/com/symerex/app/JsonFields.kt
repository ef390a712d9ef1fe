package com.symerex.app

import org.json.JSONArray
import org.json.JSONObject

/** The value of [name] as text: strings and numbers; null when missing, JSON null or blank. */
fun JSONObject.text(name: String): String? = when (val value = opt(name)) {
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> null
}?.takeIf { it.isNotBlank() }

/** The value of [name] when it is a single value (string, number, boolean), trimmed; ids and timestamps come either way. */
fun JSONObject.scalar(name: String): String? = text(name)?.trim()

/** The objects of a JSON array; anything else has none. */
fun Any?.records(): List<JSONObject> =
    if (this is JSONArray) (0 until length()).mapNotNull { optJSONObject(it) } else emptyList()

/** The description of a movie or series, under the names providers use for it. */
fun JSONObject?.summary(): String? = this?.let { it.text("plot") ?: it.text("description") ?: it.text("overview") }

/** A provider's time, in seconds since 1970, given as a number or numeric text. */
fun String?.providerDate(): Double? = this?.toDoubleOrNull()?.takeIf { it > 0 }

/** Providers mark adult entries with is_adult = 1 / "1" / true. */
fun JSONObject.markedAdult(): Boolean = scalar("is_adult")?.lowercase() in setOf("1", "true")
