package com.symerex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

private val Inset = 20.dp

/**
 * Every action that changes the filter or the query also resets limit to 60, so paging restarts
 * from the first page of the new result set.
 */
private fun LazyListScope.dashboardColumn(
    state: OceanState,
    model: OceanModel,
    limit: MutableState<Int>,
    query: MutableState<String>,
    filter: MutableState<DashboardFilter>,
    catalog: List<Media>,
    premieres: List<Media>,
    visible: List<Media>,
    recents: List<RecentMedia>,
    featured: Media?,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    forceDark: Boolean
) {
    item {
        LazyRow(
            contentPadding = PaddingValues(horizontal = Inset, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The fixed keys share this LazyRow with the recent ids. LazyRow keys must be unique,
            // so no recent may use "premieres" or "series" as its id.
            item(key = "premieres") {
                DashboardShortcut(
                    label = "Estrenos",
                    symbol = Symbol.FILM,
                    media = premieres.firstOrNull(),
                    active = filter.value == DashboardFilter.PREMIERES,
                    onClick = {
                        filter.value = DashboardFilter.PREMIERES
                        query.value = ""
                        limit.value = 60
                    }
                )
            }
            item(key = "series") {
                DashboardShortcut(
                    label = "Series",
                    symbol = Symbol.SERIES,
                    media = featured,
                    active = filter.value == DashboardFilter.SERIES,
                    onClick = {
                        filter.value = DashboardFilter.SERIES
                        query.value = ""
                        limit.value = 60
                    }
                )
            }
            items(recents, key = { it.id }) { recent ->
                DashboardRecentShortcut(
                    recent = recent,
                    onClick = {
                        val value = recent.value.trim()
                        if (value.startsWith("http://") ||
                            value.startsWith("https://") ||
                            value.startsWith("rtmp://")
                        ) {
                            // Values starting with http, https or rtmp play directly, resuming at
                            // the saved progress. A blank title falls back to the address itself.
                            model.player.play(
                                url = value,
                                title = recent.title.ifBlank { value },
                                startPosition = recent.progress
                            )
                        } else {
                            // Any other value goes through openMedia, which does not start
                            // playback.
                            model.openMedia(value, autoPlay = false, source = "DASHBOARD")
                        }
                    }
                )
            }
        }
    }

    item {
        val style = MaterialTheme.typography.bodyLarge.copy(color = HomeInk)
        // Typing resets paging just as the shortcuts and the clear button do.
        BasicTextField(
            value = query.value,
            onValueChange = {
                query.value = it
                limit.value = 60
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Inset, vertical = 6.dp)
                .clip(CircleShape)
                .background(HomeSurface)
                .border(1.dp, HomeLine, CircleShape),
            textStyle = style,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onSearch = {
                    keyboard?.hide()
                    focus.clearFocus()
                }
            ),
            singleLine = true,
            cursorBrush = SolidColor(ActiveTab),
            decorationBox = { innerTextField ->
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(OceanIcon(Symbol.SEARCH), null)
                    Box(modifier = Modifier.weight(1f)) {
                        // The placeholder shares the Box with the text field and is drawn only
                        // while the query is empty, so the two never overlap visible text.
                        if (query.value.isEmpty()) {
                            Text("Buscar…", style = style)
                        }
                        innerTextField()
                    }
                    if (query.value.isNotEmpty()) {
                        IconButton(
                            onClick = {
                                query.value = ""
                                limit.value = 60
                            }
                        ) {
                            Icon(OceanIcon(Symbol.CLOSE), null)
                        }
                    }
                }
            }
        )
    }

    // The notice sits between the search field and the results and is shown only when state.notice
    // is non-null.
    state.notice?.let { latestNotice ->
        item { noticeItem(latestNotice, state, model) }
    }

    // An empty catalog and an empty filter result get different messages, so the user knows
    // whether to reload or to change the search.
    if (visible.isEmpty()) {
        item {
            EmptyState(
                if (catalog.isEmpty()) "Sin contenido" else "Sin resultados",
                if (catalog.isEmpty()) "Recarga el catálogo." else "Prueba otro título o filtro.",
                true
            )
        }
    } else {
        // Items are revealed in pages of 60.
        val visibleBlocks = visible.take(limit.value)
        // Keys come from Media.id, so duplicate ids in visible would make the lazy list throw.
        items(visibleBlocks, key = { it.id }) { block ->
            val progress = model.player.positionMs(block.url, state.media)
            // Only a strictly positive position counts as progress; zero means unwatched.
            val hasProgress = progress > 0L
            DashboardMediaCard(
                item = block,
                title = block.title,
                typeLabel = block.kind.label,
                forceDark = forceDark,
                position = progress,
                hasProgress = hasProgress,
                onClick = {
                    if (block.kind == MediaKind.SERIES) {
                        model.openSeries(block)
                    } else {
                        model.select(block, autoPlay = true)
                    }
                }
            )
        }

        // The button shows only while items are hidden. Each tap adds 60; with 130 items the limit
        // goes 60, 120, 180, and the button disappears after the second tap.
        if (visible.size > limit.value) {
            item {
                TextButton(
                    onClick = { limit.value = limit.value + 60 },
                    modifier = Modifier.padding(horizontal = Inset)
                ) { Text("Mostrar más") }
            }
        }
    }

}
