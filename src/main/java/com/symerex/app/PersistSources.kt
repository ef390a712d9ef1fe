/*
 * Writes the updated sources to the model's storage; nothing else.
 */
package com.symerex.app

private suspend fun persistSources(
    model: OceanModel,
    updated: SavedSources,
) {
    model.storage.saveSources(updated)
}
