package com.symerex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class CategoryListContent(
    private val items: List<String?>,
    private val listCategory: String?,
    private val selectFilter: (String?) -> Unit,
    private val showingCategories: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, it: Int) {
        val item = items[it]
        val selected = item == listCategory
        // clickable comes before padding, so the padding is also tappable. The 50dp minimum height
        // keeps each row easy to tap.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .clickable(
                    role = Role.Button,
                    onClick = {
                        selectFilter(item)
                        showingCategories.value = false
                    },
                )
                .semantics { this.selected = selected }
                .padding(horizontal = 4.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = item ?: "Todos",
                modifier = Modifier.weight(1f),
                color = if (selected) accent else Color.White,
            )
            if (selected) {
                // Only the selected row gets the check mark.
                IconShape(Symbol.CHECK, accent, Modifier.size(18.dp))
            }
        }
        // Every row has a divider below it, the last row too.
        HorizontalDivider(color = border)
    }
}
