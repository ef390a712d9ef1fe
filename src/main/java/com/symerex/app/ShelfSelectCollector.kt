package com.symerex.app

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors each emitted page back into the model as the selected shelf. */
private class ShelfSelectCollector(private val model: OceanModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The page must be a valid Shelf ordinal, or indexing throws.
        model.selectShelf(Shelf.entries[value])
    }
}
