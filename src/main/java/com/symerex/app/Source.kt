package com.symerex.app

import java.net.URI
import java.util.UUID
import org.json.JSONObject

/** Una fuente de IPTV configurada. Se serializa como JSON con toJson/fromJson. */
data class Source(
    val id: String = UUID.randomUUID().toString(),
    val mode: SourceMode = SourceMode.XTREAM,
    /** Dominio o URL del servidor (Xtream) o URL de la lista M3U. */
    val address: String = "",
    val username: String = "",
    val password: String = "",
    /** Nombre de la cuenta Iroman, si la hay. */
    val iromanName: String? = null,
    /** Dirección de la cuenta Iroman; si existe, url() la usa en lugar de address. */
    val iromanAddress: String? = null,
    /** Cuenta administrada (se muestra como "Cuenta OceanNet"). */
    val managed: Boolean = false
) {
    /** URL base canónica de la fuente, o null si no se puede determinar. */
    fun url(): URI? = baseUrl(iromanAddress ?: address)

    /** URL base de address, sin tener en cuenta iromanAddress. */
    fun accountUrl(): URI? = baseUrl(address)

    /** Indica si dos fuentes apuntan a la misma configuración (para no duplicar). */
    fun matchesServer(other: Source): Boolean {
        // Unmanaged sources that both have an Iroman name match on that name's key alone, ignoring
        // mode and address.
        if (!managed && !other.managed) {
            val oursIroman = iromanName
            val otherIroman = other.iromanName
            if (oursIroman != null && otherIroman != null) {
                return oursIroman.iromanKey() == otherIroman.iromanKey()
            }
            return mode == other.mode && url() == other.url()
        }
        // Reached when at least one side is managed: any two managed sources match, and a managed
        // one never matches an unmanaged one.
        return managed && other.managed
    }

    private fun baseUrl(source: String): URI? {
        val trimmed = source.trim()
        if (trimmed.isEmpty()) return null
        val normalized = if (trimmed.contains("://")) trimmed else "https://$trimmed"
        val parsed = normalized.httpUri() ?: return null
        val origin = "${parsed.scheme}://${parsed.rawAuthority}"
        // M3U conserva ruta y query; Xtream descarta la query y el script final
        // (player_api.php, get.php o xmltv.php) de la ruta.
        val path = parsed.rawPath.orEmpty().trimEnd('/')
        return if (mode == SourceMode.M3U) {
            URI.create(origin + (parsed.rawPath ?: "") + parsed.rawQuery?.let { "?$it" }.orEmpty())
        } else {
            val cut = if (path.substringAfterLast('/') in setOf(
                    "player_api.php", "get.php", "xmltv.php"
                )
            ) path.substringBeforeLast('/') else path
            URI.create(origin + cut)
        }
    }

    /** Nombre legible para listados. */
    val displayName: String
        get() = if (managed) {
            "Cuenta OceanNet"
        } else {
            // The port is shown only when the address gives one explicitly.
            iromanName ?: url()?.let { it.host + if (it.port >= 0) ":" + it.port else "" } ?: mode.label
        }

    /**
     * put drops null values, so managed=false is not written and fromJson reads the missing key
     * back as false.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("mode", mode.name).put("address", address)
        .put("username", username).put("password", password)
        .put("iromanName", iromanName).put("iromanAddress", iromanAddress)
        .put("managed", if (managed) true else null)

    companion object {
        // Missing required keys or an unknown mode name throw rather than falling back to
        // defaults.
        fun fromJson(json: JSONObject): Source = Source(
            id = json.getString("id"),
            mode = SourceMode.valueOf(json.getString("mode")),
            address = json.getString("address"),
            username = json.getString("username"),
            password = json.getString("password"),
            iromanName = json.text("iromanName"),
            iromanAddress = json.text("iromanAddress"),
            managed = json.optBoolean("managed", false)
        )
    }
}
