/*
 * Lists every screen the app can show as one sealed set of page types, so a when over Page can
 * cover all cases.
 */
package com.symerex.app

sealed interface Page {
    data object Login : Page
    data object Browser : Page
    data object Options : Page
    /**
     * Both the source and the IromanServer may be null.
     */
    data class Server(val source: Source?, val iroman: IromanServer? = null) : Page
    data class Details(val item: Media, val source: Source?) : Page
    /**
     * Player keeps the page it was opened from in previous; the defaults give windowed, non-live,
     * non-adult playback with no channel list.
     */
    data class Player(
        val title: String,
        val url: String,
        val alternate: String?,
        val previous: Page,
        val fullscreen: Boolean = false,
        val live: Boolean = false,
        val adult: Boolean = false,
        val progressKey: String? = null,
        val channels: List<Media> = emptyList(),
        val channelId: String? = null,
    ) : Page
}
