package com.symerex.app

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the app keeps between starts: the saved sources, each source's last catalog (a file per
 * source id), favourites, live views, movie progress and the adult PIN with its miss count and
 * retry time. JSON forms are those of Source, Media and FeaturedSelection.
 */
class OceanStorage(context: Context) {
    private val preferences = context.getSharedPreferences("ocean_storage", Context.MODE_PRIVATE)
    private val catalogs = File(context.filesDir, "catalogs")

    fun sources(): SavedSources {
        val json = JSONObject(preferences.getString("sources", null) ?: return SavedSources())
        val entries = json.optJSONArray("entries").records().map(Source::fromJson)
        return SavedSources(entries, json.text("active"))
    }

    fun saveSources(saved: SavedSources) {
        val json = JSONObject().put("entries", JSONArray(saved.entries.map(Source::toJson))).put("active", saved.activeId)
        preferences.edit().putString("sources", json.toString()).commit()
    }

    private fun catalogFile(source: Source) = File(catalogs, sha256(source.id) + ".json")

    fun catalog(source: Source): Catalog? {
        val file = catalogFile(source).takeIf { it.exists() } ?: return null
        val json = JSONObject(file.readText())
        return Catalog(
            items = json.optJSONArray("items").records().map(Media::fromJson),
            unavailable = json.optJSONArray("unavailable")?.let { names -> (0 until names.length()).map { MediaKind.valueOf(names.getString(it)) }.toSet() }.orEmpty(),
            featured = json.optJSONObject("featured")?.let(FeaturedSelection::fromJson),
        )
    }

    fun saveCatalog(source: Source, catalog: Catalog) {
        val json = JSONObject()
            .put("items", JSONArray(catalog.items.map(Media::toJson)))
            .put("unavailable", JSONArray(catalog.unavailable.map { it.name }))
            .put("featured", catalog.featured?.toJson())
        catalogs.mkdirs()
        // Written beside and renamed, so a stopped write never leaves half a catalog.
        val temporary = File(catalogs, catalogFile(source).name + ".tmp")
        temporary.writeText(json.toString())
        temporary.renameTo(catalogFile(source))
    }

    fun removeCatalog(source: Source) {
        catalogFile(source).delete()
    }

    val favorites: Set<String> get() = preferences.getStringSet("favorites", null).orEmpty().toSet()

    fun saveFavorites(favorites: Set<String>) {
        preferences.edit().putStringSet("favorites", favorites.toSet()).apply()
    }

    val liveViews: Map<String, Int>
        get() {
            val json = JSONObject(preferences.getString("live_views", null) ?: return emptyMap())
            return json.keys().asSequence().associateWith { json.optInt(it) }
        }

    fun saveLiveViews(views: Map<String, Int>) {
        preferences.edit().putString("live_views", JSONObject(views).toString()).apply()
    }

    /** The saved position in ms of the movie under [key]; 0 when none was saved. */
    fun movieProgress(key: String): Long = preferences.getLong("progress:$key", 0L)

    fun saveMovieProgress(key: String, position: Long) {
        preferences.edit().putLong("progress:$key", position).apply()
    }

    fun adultPIN(): String? = preferences.getString("adult_pin", null)

    fun saveAdultPIN(pin: String) {
        preferences.edit().putString("adult_pin", pin).apply()
    }

    val hasAdultPIN: Boolean get() = adultPIN() != null

    var adultPINAttempts: Int
        get() = preferences.getInt("adult_pin_attempts", 0)
        set(value) { preferences.edit().putInt("adult_pin_attempts", value).apply() }

    var adultRetryAfter: Long
        get() = preferences.getLong("adult_retry_after", 0L)
        set(value) { preferences.edit().putLong("adult_retry_after", value).apply() }
}
