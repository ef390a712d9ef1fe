package com.symerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
private fun SearchFieldDecoration(
    queryState: MutableState<String>,
    visibleCountState: MutableState<Int>,
    style: TextStyle,
    field: @Composable () -> Unit
) {
    // Delegating to the caller's MutableState means writes in the clear action update state the
    // caller owns and trigger recomposition.
    var query by queryState
    var visibleCount by visibleCountState
    Row(
        modifier = Modifier
            .heightIn(min = 46.dp)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconShape(Symbol.SEARCH, HomeInk, Modifier.size(22.dp))
        // Weight 1 lets the field take the width left between the search icon and the clear
        // button.
        Box(modifier = Modifier.weight(1f)) {
            // Placeholder shown only while the query is empty
            if (query.isEmpty()) {
                Text("Buscar en Ocean TV", style = style.copy(color = HomeMuted))
            }
            // The field is drawn after the placeholder, so it sits on top of it within the Box.
            field()
        }
        if (query.isNotEmpty()) {
            ActionIcon(
                "Limpiar b\u00fasqueda",
                Symbol.CLOSE,
                {
                    // Emptying the query also brings the placeholder back and removes this clear
                    // button on the next recomposition.
                    query = ""
                    // Clearing the search also resets how many items are shown
                    visibleCount = 60
                },
                HomeInk,
                Color.Transparent
            )
        }
    }
}

@Composable
private fun LazyItemScope.NoticeItem(
    message: String,
    state: OceanState,
    model: OceanModel
) {
    Notice(message, state.loading, model::refresh, true)
}
