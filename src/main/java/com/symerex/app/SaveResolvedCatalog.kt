/*
 * Stores the catalog under the resolved source in the model's storage.
 */
package com.symerex.app

internal suspend fun saveResolvedCatalog(
    model: OceanModel,
    resolved: Source,
    catalog: Catalog,
) {
    model.storage.saveCatalog(resolved, catalog)
}
