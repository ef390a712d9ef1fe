package com.symerex.app

import android.content.Context
import java.net.URI
import org.json.JSONObject

/**
 * The OceanNet service: its address is the app setting "oceannet_url" (SharedPreferences
 * "ocean_settings"); without it every call fails.
 */
internal object OceanNet {
    private var context: Context? = null

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /** The service's address for [path], or null when no address is set. */
    fun address(path: String): URI? =
        context?.getSharedPreferences("ocean_settings", Context.MODE_PRIVATE)
            ?.getString("oceannet_url", null)
            ?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
            ?.let { URI.create("$it/$path") }

    /** The versionName this app was built with. */
    fun appVersion(): String? = context?.let {
        it.packageManager.getPackageInfo(it.packageName, 0).versionName
    }
}

/**
 * The directory of provider servers with their featured selections, or null when the service
 * can't be reached. The directory is the same for every [source].
 */
internal suspend fun featuredDirectory(source: Source): List<IromanServer>? = result {
    val address = OceanNet.address("directory") ?: throw IptvFailure("No se pudo conectar con OceanNet.")
    val servers = JSONObject(download(address).first).getJSONArray("servers")
    (0 until servers.length()).mapNotNull { index ->
        val entry = servers.optJSONObject(index) ?: return@mapNotNull null
        IromanServer(
            name = entry.text("name") ?: return@mapNotNull null,
            address = entry.text("address") ?: return@mapNotNull null,
            featured = entry.optJSONObject("featured")?.let(FeaturedSelection::fromJson),
        )
    }
}.getOrNull()

/**
 * Routes an OceanNet account: tries it on the directory's servers (the one it is linked to first)
 * and loads the catalog of the first server that accepts it, with that server's featured selection.
 */
internal suspend fun connectManaged(
    account: Source,
    onLive: (suspend (Source, Catalog) -> Unit)?,
): Pair<Source, Catalog> {
    val directory = featuredDirectory(account) ?: throw IptvFailure("No se pudo conectar con OceanNet.")
    var failure: Throwable? = null
    for (server in directory.distinctBy { it.key }.sortedByDescending { it.matches(account) }) {
        val linked = server.link(account)
        val liveNotice: (suspend (Catalog) -> Unit)? = if (onLive == null) null else { live -> onLive(linked, live) }
        val response = result { IptvClient(linked).catalog(liveNotice) }
        response.onSuccess { return linked to it.copy(featured = server.featured) }
        // Any failure sends the account on to the next server; a rejection is the one reported.
        response.exceptionOrNull()?.let { if (failure == null || it is IptvRejected) failure = it }
    }
    throw failure ?: IptvRejected()
}
