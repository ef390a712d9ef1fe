/*
 * Key selector for the channel row returning the media id, so ids must be unique.
 */
package com.symerex.app

internal object TvHomeScreenMediaId : (Media) -> String {
    override fun invoke(item: Media): String = item.id
}
