package com.symerex.app

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

// Moves focus to the first result once it is shown.
internal class TvHomeResultsFocusFirst(
    private val firstResult: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused. requestFocus fails if firstResult is not yet attached to a tile.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        firstResult.requestFocus()
    }
}
