/*
 * Maps a Media to its id string, for example for use as a key.
 */
package com.symerex.app

private object TvMediaId : (Media) -> String {
    override fun invoke(item: Media): String = item.id
}
