/*
 * Loads detail content through a new IptvClient built from the given source or the page's source.
 */
package com.symerex.app

suspend fun movieSynopsis(source: Source, id: String): String? = IptvClient(source).synopsis(id)

suspend fun seriesEpisodes(page: Page.Details): List<Season> {
    // A null source or provider id throws IptvFailure before any client is built.
    val source = page.source ?: throw IptvFailure("El servidor de esta serie no est\u00e1 disponible.")
    val seriesId = page.item.providerId ?: throw IptvFailure("No hay episodios disponibles.")
    return IptvClient(source).episodes(seriesId)
}
