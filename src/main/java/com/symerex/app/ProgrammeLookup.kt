/*
 * Fetches the current programme for one media item through a new IptvClient on each call.
 */
package com.symerex.app

internal class ProgrammeLookup(
    private val source: Source,
    private val item: Media,
) : suspend () -> LiveProgramme? {
    override suspend fun invoke(): LiveProgramme? = IptvClient(source).currentProgramme(item)
}
