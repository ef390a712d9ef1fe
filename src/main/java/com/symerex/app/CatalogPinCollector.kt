package com.symerex.app

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/** While a pin is set, keeps it following the item on the current carousel page. */
private class CatalogPinCollector(
    private val items: List<Media>,
    private val count: Int,
    private val latestPin: State<String?>,
    private val updatePin: State<((String) -> Unit)?>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (latestPin.value != null) {
            // Modulo wraps the page onto items, e.g. page 7 with count 3 gives item 1; a zero
            // count throws.
            updatePin.value?.invoke(items[value % count].id)
        }
    }
}
