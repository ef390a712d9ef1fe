package com.symerex.app

/**
 * Returns the media id unchanged; one shared instance serves every call.
 */
internal object TvHomeResultsMediaId : Function1<Media, String> {
    override fun invoke(item: Media): String = item.id
}
