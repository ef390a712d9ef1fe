package com.symerex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadCatalog(
    source: Source,
    previous: OceanState,
): Pair<Source, Catalog> {
    // Started first so the directory lookup overlaps the catalog fetch.
    val directoryJob = async { featuredDirectory(source) }
    val fetchedCatalog = IptvClient(source).catalog()
    val directory = directoryJob.await()
    // Without a directory, keep the previous selection if the source is still the active one.
    val featured = if (directory == null) {
        previous.catalog.featured.takeIf { source.url() == previous.saved.active?.url() }
    } else {
        // A directory with no matching entry clears featured, unlike a missing directory.
        directory
            .firstOrNull { it.matches(source) }
            ?.featured
    }
    return source to fetchedCatalog.copy(featured = featured)
}
