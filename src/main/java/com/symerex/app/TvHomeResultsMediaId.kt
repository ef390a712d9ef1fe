/*
 * Key selector returning the media id. Duplicate ids would give duplicate keys, which lazy layouts
 * reject.
 */
package com.symerex.app

internal object TvHomeResultsMediaId : (Media) -> String {
    override fun invoke(item: Media): String = item.id
}
