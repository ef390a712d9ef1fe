/*
 * Keeps fixed pieces of screen content as object-level values, each built once through
 * composableLambdaInstance with a constant key and tracked set to false, then cast to the function
 * type its call site expects. The RowScope values fill row-shaped slots with a label, or an icon
 * plus label. The LazyItemScope values supply whole list items. No block reads its receiver or any
 * outside parameter, so one instance can be handed to every caller. ProgressText is a standalone
 * composable that the loading list item uses.
 */
package com.symerex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared, non-capturing composable lambdas used by the browser screen. */
@OptIn(ComposeCompilerApi::class)
@Suppress("unused", "UNCHECKED_CAST")
internal object ComposableSingletonsBrowserScreenKt {
    /**
     * Every key in this object is a distinct constant; the cast turns the returned lambda object
     * back into the plain composable function type callers take.
     */
    internal val `lambda$-1683589477`: @Composable () -> Unit = composableLambdaInstance(
        key = -1683589477,
        tracked = false,
        block = @Composable {
            IconShape(symbol = Symbol.SEARCH, tint = muted)
        },
    ) as @Composable () -> Unit

    /**
     * Only this label sets its colour, to activeTab; the other plain text labels here keep the
     * default text colour.
     */
    internal val `lambda$1697916033`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1697916033,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = "Ver más", color = activeTab)
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$2037056333`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 2037056333,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = "Opciones")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$-621575443`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = -621575443,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            Box(modifier = Modifier.padding(horizontal = Inset)) {
                NotificationPreferences()
            }
        },
    ) as @Composable LazyItemScope.() -> Unit

    internal val `lambda$-317011475`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -317011475,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = "Volver a explorar")
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * Loading list item, padded by Inset on all sides, unlike the preferences item above, which is
     * padded only horizontally.
     */
    internal val `lambda$1028704488`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 1028704488,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            Box(modifier = Modifier.padding(Inset)) {
                ProgressText(text = "Cargando catálogo\u2026")
            }
        },
    ) as @Composable LazyItemScope.() -> Unit

    /**
     * Icon and label sit in the receiving row; the label's 8 dp start padding, not row spacing,
     * makes the gap after the 18 dp icon.
     */
    internal val `lambda$229872968`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 229872968,
        tracked = false,
        block = @Composable { _: RowScope ->
            IconShape(symbol = Symbol.LIST, tint = accent, modifier = Modifier.size(18.dp))
            Text(text = "Ver catálogo completo", modifier = Modifier.padding(start = 8.dp))
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$-1215737758`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1215737758,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = "Ver todo")
        },
    ) as @Composable RowScope.() -> Unit
}

// A small spinner beside a status text, as the start panel shows while the catalog loads.
@Composable
internal fun ProgressText(text: String) {
    // spacedBy puts 12 dp between spinner and text, and vertical centering lines up the 20 dp
    // spinner with the middle of the text.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // No progress value is passed, so the spinner is indeterminate and keeps turning until
        // this composable leaves the screen.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        Text(text, color = muted)
    }
}
