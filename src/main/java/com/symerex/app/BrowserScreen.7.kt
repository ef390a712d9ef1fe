package com.symerex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Horizontal inset shared by the section page rows.
internal val Inset = 20.dp

// Carousel of suggested live channels; only the focused row keeps its selection
// while the category list is closed.
@Composable
private fun LazyItemScope.SuggestedChannels(
    channels: List<Media>,
    focused: Boolean,
    state: OceanState,
    sectionKey: String,
    model: OceanModel,
    categoriesOpen: MutableState<Boolean>
) {
    CatalogCarousel(
        "Te puede gustar",
        channels,
        focused && !categoriesOpen.value,
        state.pinnedChannels[sectionKey],
        { channelId -> model.pinChannel(sectionKey, channelId) }
    ) { channel, selected ->
        LiveHero(
            channel,
            Modifier,
            selected && focused,
            state.livePreviewMuted,
            model::toggleLivePreviewMuted,
            { model.open(channel, true, channels) }
        )
    }
}

@Composable
private fun LazyItemScope.FeaturedLiveHero(
    media: Media,
    focused: Boolean,
    state: OceanState,
    model: OceanModel,
    channels: List<Media>
) {
    LiveHero(
        media,
        Modifier.padding(horizontal = Inset),
        focused,
        state.livePreviewMuted,
        model::toggleLivePreviewMuted,
        { model.open(media, true, channels) }
    )
}

// Row of category chips, led by an "all" chip that selects no category.
private fun LazyListScope.categoryRowItems(
    categories: List<String>,
    selectedCategory: String?,
    otherSelection: Boolean,
    onSelect: (String?) -> Unit
) {
    item {
        // The "all" chip lights only when no category and no other selection is active, so it
        // never shows alongside another highlighted choice.
        Category("Todos", selectedCategory == null && !otherSelection, { onSelect(null) })
    }
    // Category names are used as keys, so they must be distinct or the list throws.
    items(categories, key = { it }) { category ->
        Category(category, category == selectedCategory, { onSelect(category) })
    }
}

// Full-page list of categories; a null entry stands for "all".
@Composable
private fun CategoryListPage(
    categories: List<String>,
    selectedCategory: String?,
    onSelect: (String?) -> Unit,
    categoriesOpen: MutableState<Boolean>
) {
    Column {
        PageBar("Categor\u00edas", { categoriesOpen.value = false })
        LazyColumn(contentPadding = PaddingValues(Inset, 4.dp)) {
            val entries = listOf(null) + categories
            // Keys are prefixed so that a category literally named "all" cannot collide with the
            // null entry's key; lazy lists throw on duplicate keys.
            items(entries, key = { if (it == null) "all" else "category:$it" }) { category ->
                Category(category ?: "Todos", category == selectedCategory, {
                    onSelect(category)
                    // The page closes only after the selection has been handed to onSelect.
                    categoriesOpen.value = false
                })
            }
        }
    }
}
